package app.track;

import app.util.DataUtils;
import app.util.ListItemInfo;

import java.util.Vector;

public class VectorReport extends DeviceInfoBuilder
{
public VectorReport(long pDate, String pTxt, int pType){
	Vector v = DataUtils.splitToVector(pTxt, "_");
	// fields up to index 11 are read below
	if(v.size()<12) return;
	// With fewer than 12 fields, every member, raw included, keeps its default.
	timestamp = pDate;
	raw = new String(pTxt);

	// Field 6 is latitude and field 7 longitude; fields 8 and 9 form the suffix below.
	double lng = Position.parseDegrees(((String)v.elementAt(7)));
	double lat = Position.parseDegrees((String)v.elementAt(6));
	position = new Position((float)lng, (float)lat, 4326);

	speed = DataUtils.parseIntRange((String)v.elementAt(10), 0, 3, 10, 0);
	heading= DataUtils.parseIntRange((String)v.elementAt(11), 0, 3, 10, 0);
	type = pType;
	symbol =  'l';
	fixIndicator = 'A';
	flags = 0;
	limit = 0;
	enabled = false;
	value=0;
	level = DataUtils.parseIntRange((String)v.elementAt(3), 0, 3, 10, 0);;

	mode = -1;
	suffix = (String)v.elementAt(8)+" "+(String)v.elementAt(9)+" GMT+0";
	threshold = -1;    
			}

			@Override
			public ListItemInfo newLevelRow(String pTitle){
				return new ListItemInfo(pTitle, String.valueOf(level)+"%");
			}

}
