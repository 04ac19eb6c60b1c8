/*
 * Reads a fixed-column text sentence into position, speed, heading, level, scale and percent when
 * constructed, then answers list-row calls from those fields and from columns re-read out of the
 * stored sentence. A scale outside 0 to 200 sets parseStatus to STATUS_ERROR, and levelRow then
 * gives no row. getSource rebuilds the date and time from columns 4 to 18 of the sentence and
 * shifts it by the requested hours.
 */
package app.track;

import app.util.DataUtils;
import app.util.ListItemInfo;

import java.util.Calendar;
import java.util.Locale;

public class CompactReport extends DeviceInfoBuilder
{
public static int STATUS_OK = 1, STATUS_ERROR = 2, MAX_LIMIT= 200;
public int parseStatus;

public CompactReport(long pDate, String pTxt){
	timestamp = pDate;
	sentence = new String(pTxt);

	double lat = DataUtils.parseDoubleRange(pTxt, 18, 29);
	double lng = DataUtils.parseDoubleRange(pTxt, 29, 40);

	// Position takes longitude first, then latitude.
	position= new Position((float)lng, (float)lat, 4326);

	speed = DataUtils.parseIntRange(sentence, 40, 43, 16, 0);    
	heading= DataUtils.parseIntRange(pTxt, 43, 46, 16, 0);
	level = DataUtils.parseIntRange(pTxt, 46, 49, 16, 0);
	scale = DataUtils.parseIntRange(pTxt, 49, 51, 16, 0);
	parseStatus = STATUS_OK;
	// A limit outside 0 to 200 is reset to 0 and parseStatus becomes STATUS_ERROR, which makes
	// levelRow return null.
	if(scale<0||scale>MAX_LIMIT){
		scale = 0;
		parseStatus = STATUS_ERROR;
	}	
	percent = DataUtils.parseIntRange(pTxt, 51, 53, 16, 0);

	kind = 5;
	symbol = 'l';

	status = 'A';
	valid = false;
	mode = -1;
	subLevel = -1;
			}

			private int getExtraValue(){
				return DataUtils.parseIntRange(sentence, 53, 55, 16, 0);
			}

			@Override
			public ListItemInfo dateRow(String pTitle, int pHours){
				return new ListItemInfo(pTitle, getSource(pHours));
			}

			@Override
			public ListItemInfo levelRow(String pTitle, String pFmt1, String pFmt2){
				if(parseStatus==STATUS_ERROR) return null;
				return new ListItemInfo(pTitle, String.format(pFmt1, String.valueOf(scale)));
			}

			@Override
			public String getSource(int pHours){
				//hours - offset to UTC+hours
				Calendar c = Calendar.getInstance();
				// The month column counts from 1 and Calendar months count from 0, hence the -1
				// here and the +1 when formatting. Milliseconds left over from getInstance do not
				// matter because the output stops at seconds.
				c.set(DataUtils.parseIntRange(sentence, 4, 8, 10, 0), DataUtils.parseIntRange(sentence, 8, 10, 10, 0)-1, DataUtils.parseIntRange(sentence, 10, 12, 10, 0),
						DataUtils.parseIntRange(sentence, 12, 14, 10, 0), DataUtils.parseIntRange(sentence, 14, 16, 10, 0), DataUtils.parseIntRange(sentence, 16, 18, 10, 0));
				// Calendar.add carries into day, month and year, so 23:30 plus 2 hours prints
				// 01:30 with the next day's date.
				c.add(Calendar.HOUR_OF_DAY, pHours);
				return String.format(Locale.US, "%02d:%02d:%02d GMT%+d %02d.%02d.%04d", 
						c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND), pHours,
						c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH)+1, c.get(Calendar.YEAR));
			}

			@Override
			public ListItemInfo rangeRow(String pTitle){
				// A percent above 100 hides the row by returning null.
				if(percent > 100) return null;
				return new ListItemInfo(pTitle, String.valueOf(percent)+"%");
			}

			@Override
			public ListItemInfo tempRow(String pTitle){
				// The extra value from columns 53 to 55 is read twice; a value above 100 gives
				// null, otherwise it is passed to formatBar.
				return getExtraValue() > 100 ? null : new ListItemInfo(pTitle, formatBar(getExtraValue(), false));
			}

			@Override
			public ListItemInfo pressureRow(String pTitle){
				return new ListItemInfo(pTitle, String.valueOf(level));
			}
}
