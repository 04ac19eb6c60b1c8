package app.track;

import app.util.ListItemInfo;

public class EmptyReport extends DeviceInfoBuilder{
	
/**
 * Sets no fields. The time text is empty, and speed and day index are zero.
 */
public EmptyReport(){
}
@Override
public ListItemInfo newTextRow(String pTitle, String pText){
	return new ListItemInfo(pTitle, pText);
}

@Override
public String formatTime(int pHours){
	return "";
}

@Override
public int getSpeedValue(){
	return 0;
}

@Override
public int getDayIndex(){
	return 0;
}


}
