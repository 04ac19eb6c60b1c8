/*
 * Builds a report from a sentence split on "_". Fields 6 and 7 give latitude and longitude, fields
 * 10 and 11 give speed and heading, and field 3 gives the percent. Fields 8 and 9 form the fixed
 * source text that getSource returns. With fewer than 12 fields the constructor returns before
 * assigning anything.
 */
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
	timestamp = pDate;
	sentence = new String(pTxt);

	// Each field is parsed by parseDms, and longitude goes first into Position.
	double lng = Position.parseDms(((String)v.elementAt(7)));
	double lat = Position.parseDms((String)v.elementAt(6));
	position = new Position((float)lng, (float)lat, 4326);

	speed = DataUtils.parseIntRange((String)v.elementAt(10), 0, 3, 10, 0);
	heading= DataUtils.parseIntRange((String)v.elementAt(11), 0, 3, 10, 0);
	kind = pType;
	symbol =  'l';
	status = 'A';
	flags = 0;
	scale = 0;
	valid = false;
	level=0;
	percent = DataUtils.parseIntRange((String)v.elementAt(3), 0, 3, 10, 0);;

	mode = -1;
	source = (String)v.elementAt(8)+" "+(String)v.elementAt(9)+" GMT+0";
	subLevel = -1;    
			}

			@Override
			public ListItemInfo rangeRow(String pTitle){
				return new ListItemInfo(pTitle, String.valueOf(percent)+"%");
			}

			// The date and time text of the sentence, already in GMT+0
			@Override
			public String getSource(int pHours){
				// A null source, which occurs when the constructor returned early, shows as an
				// empty string.
				return source == null ? "" : source;
			}

}
