/*
 * Report without sentence data: text rows echo title and text, source is empty, count and sector
 * index are zero.
 */
package app.track;

import app.util.ListItemInfo;

public class EmptyReport extends DeviceInfoBuilder{
	
public EmptyReport(){
}
@Override
public ListItemInfo textRow(String pTitle, String pText){
	return new ListItemInfo(pTitle, pText);
}

@Override
public String getSource(int pHours){
	return "";
}

@Override
public int getCount(){
	return 0;
}

@Override
public int getSectorIndex(){
	return 0;
}


}
