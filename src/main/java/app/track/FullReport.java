/*
 * Reads a fixed-column text sentence into the shared report fields in the constructor, then builds
 * list rows from those fields and from columns re-read out of the stored sentence on each call.
 * The constructor reads column 136 unconditionally, so the text must be at least 137 characters
 * long. mode, taken from columns 58 and 104, decides whether the active-only values appear: wind,
 * trend, sub level and the first count in status rows. The date columns 114 to 120 and the time
 * columns 1 to 7 feed both getTimestamp and getSource. The tag at columns 144 to 146 drives the
 * special, airborne and formatted-code checks.
 */
package app.track;

import app.util.DataUtils;
import app.util.ListItemInfo;

public class FullReport extends DeviceInfoBuilder
{
public FullReport(long pDate, String pTxt, int pType){
	String lonTxt;
	// sentence must be set before the date check below, because getTimestamp reads the stored text, not
	// pTxt.
	sentence = new String(pTxt);

	// A date of 512 asks for the time taken from the sentence instead. That time is capped at now,
	// and the -1 from a zero month or day falls back to now.
	if(pDate == 0x200){ // 512 
		pDate = Math.min(getTimestamp(), System.currentTimeMillis());
		if(pDate<0) pDate = System.currentTimeMillis();
	}
	timestamp = pDate;
	lonTxt = pTxt.substring(17, 27);
	String latTxt = pTxt.substring(8, 17);
	// Latitude comes from columns 8 to 17 and longitude from columns 17 to 27. A latitude
	// beginning with four zeros leaves position null; Position takes longitude first.
	position = (latTxt.startsWith("0000")) ? null : new Position(Position.parseHemisphereCoordinate(lonTxt, false),  Position.parseHemisphereCoordinate(latTxt, true), 4326);

	speed = DataUtils.parseIntRange(pTxt, 27, 30, 10, 0) * 1853/1000; //knots to km/h

	heading = DataUtils.parseIntRange(pTxt, 30, 33, 10, 0);


	kind = pType;

	symbol = pTxt.charAt(33);
	status = pTxt.charAt(7);
	// flags is read only when the text reaches index 139 and that character is not '*'; otherwise
	// it is 0.
	flags = pTxt.length() > 139 ? ( pTxt.charAt(139) == '*' ? 0 : DataUtils.parseIntRange(pTxt, 139, 141, 16, 0)) : 0;
	scale = DataUtils.parseIntRange(pTxt, 48, 50, 16, 0);
	valid = (pTxt.charAt(136) == '1');
	level = DataUtils.parseIntRange(pTxt, 129, 133, 16, 0);
	// 2 = extended, 1 = normal, 0 = inactive
	mode = (pTxt.charAt(58) == '*' ? ((pTxt.charAt(104) == '1') ?  2 : 1) : 0);

	int v = DataUtils.parseIntRange(pTxt, 36, 39, 10, 0);
	// Readings under 100 are rescaled before percentOf, e.g. 42 becomes 42*10-7 = 413.
	if(v<100) v = v*10-7;
	percent = percentOf(v);


	// The '*' test looks at column 140 while the value is read from columns 141 to 143; a text of
	// 140 characters or fewer gives 0.
	extFlags = pTxt.length() > 140 ? ( pTxt.charAt(140) == '*' ? 0 : DataUtils.parseIntRange(pTxt, 141, 143, 16, 0) ) : 0;
	// -1 means no threshold. formatWithLimit uses the two-value format only when this is 0 or
	// more. A threshold above scale is dropped below.
	subLevel = (isActive() && level < 60 && pTxt.charAt(105) != '*' ) ? DataUtils.parseIntRange(pTxt, 105, 107, 16, 0) : -1;
	if(subLevel>scale) subLevel = -1;
}

private String autoSuffix(){
	// Adds " (Auto)" when flagSet(0x10) is 1; pressureRow appends it to the level.
	return( (flagSet(0x10)==1) ? " (Auto)" : "");
}


@Override 
public boolean isExtended(){ 
	return (mode == 2);
}

@Override
public boolean isAirborne(){
	String tm;
	tm = getTag();
	// getTag returns an empty string for sentences shorter than 146 characters, so those are never
	// airborne.
	return tm.startsWith("2")||tm.startsWith("3");
}

@Override
public boolean isSupported(){
	return true;
}

public long getTimestamp(){
	int year, month, day, hour, minute, second;

	year= DataUtils.parseIntRange(sentence, 118, 120, 10, 0);

	// Two-digit years pivot at 50: 49 gives 2049 and 50 gives 1950. A zero month or day returns
	// -1, which the constructor replaces with the current time.
	year = year < 50 ? year+2000 : year + 1900;
	month= DataUtils.parseIntRange(sentence, 116, 118, 10, 0);
	day= DataUtils.parseIntRange(sentence, 114, 116, 10, 0);
	if(year==0||month==0||day==0) return -1;

	hour = DataUtils.parseIntRange(sentence, 1, 3, 10, 0);
	minute = DataUtils.parseIntRange(sentence, 3, 5, 10, 0);
	second = DataUtils.parseIntRange(sentence, 5, 7, 10, 0);
	return localDate(year, month, day, hour, minute, second).getTime(); 
}

@Override
public int getCount(){ 
	return DataUtils.parseIntRange(sentence, 51, 54, 10, 0);
}

@Override
public int getSectorIndex(){
	return DataUtils.parseIntRange(sentence, 50, 51, 10, 0);
}

@Override
public int getTempRaw(){
	return DataUtils.parseIntRange(sentence, 112, 114, 16, 0);
}

@Override
public int getDistance(){
	// The column value is multiplied by 10, e.g. 125 becomes 1250; distanceRow appends "m".
	return DataUtils.parseIntRange(sentence, 39, 43, 10, 0)*10;
}

@Override
public int getWindRaw(){
	// Inactive reports give -1 without reading the columns.
	return (mode==2||mode==1) ? DataUtils.parseIntRange(sentence, 101, 103, 16, -1) : -1;
}

@Override
public int getTrend(){
	// The trend is 1 only when hasWind holds and column 103 gives a value above 0; otherwise it is
	// 0.
	return (hasWind()&&(DataUtils.hexDigitValue(sentence.charAt(103), 0)>0) ? 1 : 0);
}

@Override
public int getPrecision(){
	return DataUtils.parseIntRange(sentence, 137, 139, 10, 2);
}

@Override
public String getSource(int hours){
	int year, month, day, hour, minute, second;
	year= DataUtils.parseIntRange(sentence, 118, 120, 10, 0);

	year = year < 50 ? year+2000 : year + 1900;
	month= DataUtils.parseIntRange(sentence, 116, 118, 10, 0);
	day= DataUtils.parseIntRange(sentence, 114, 116, 10, 0);
	// Returns an empty string rather than a date when month or day is zero.
	if(year==0||month==0||day==0) return "";

	hour = DataUtils.parseIntRange(sentence, 1, 3, 10, 0);
	minute = DataUtils.parseIntRange(sentence, 3, 5, 10, 0);
	second = DataUtils.parseIntRange(sentence, 5, 7, 10, 0);
	return formatDate(year, month, day, hour, minute, second);
}

public String getDistanceText(){
	// An empty result for columns 120 to 126 shows as "0m". Otherwise a '.' at index 124 selects
	// "km" and any other character selects "m".
	String v = DataUtils.substringSkippingChar(sentence, '0', 120, 126);
	if (v.length() == 0)
		return "0m";
	else
		return String.format("%s%s", v, (sentence.charAt(124) == '.' ? "km" : "m"));
}

private String formatCodeC(){
	String v = DataUtils.substringSkippingChar(sentence, '0', 126, 129);
	// A null result shows as "-" and an empty one as "0"; both get the "  C" suffix.
	if (v == null) v = "-";
	else if (v.length() == 0)
		v = "0";
	return v+"  C";
}

private String formatWithLimit(String pFmt1, String pFmt2){
	// With a sub level of 0 or more, pFmt2 receives scale, sub level and level as strings;
	// otherwise pFmt1 receives scale only.
	if(subLevel>=0)
		return String.format(pFmt2, String.valueOf(scale), String.valueOf(subLevel), String.valueOf(level));
	return String.format(pFmt1, String.valueOf(scale));
}

private String formatWithCounts(String pFmt1, String pFmt2){
	// The count from columns 133 to 136 is shown only when scale is 5 or more, else "0". Active
	// reports also put the count from columns 107 to 111 first, into pFmt2.
	String lt2 = (scale>=5 ? String.valueOf(DataUtils.parseIntRange(sentence, 133, 136, 16, 0)) : "0" );
	return (isActive() ? 
			String.format(pFmt2, String.valueOf(DataUtils.parseIntRange(sentence, 107, 111, 16, 0)), lt2) : 
			String.format(pFmt1, lt2));
}

private int getSubtype(){
	return DataUtils.parseIntRange(sentence, 34, 36, 10, 0);
}

@Override
public boolean isPrimary(){
	return mode==1;
}

@Override
public boolean isPrimaryAndSpecial(){
	return mode == 1 && isSpecial();
}


public String getTag(){
	return (sentence.length()<146)? "" : sentence.substring(144, 146);
}

@Override
public boolean isSpecial(){
	String tg = getTag();
	// Special needs a positive flagSet(0x80) and a tag other than "0C" and "0D"; a short
	// sentence's empty tag passes the tag test.
	return (flagSet(0x80)>0) && //special enable
	(tg.compareTo("0C")!=0) && (tg.compareTo("0D")!=0);// not 0C and 0D                                                                                        
}

@Override
public boolean isFormattedCode(){
	String tm = getTag();
	// Any two-character tag not starting with 8, C, U, 2 or 3 qualifies; the empty tag of a short
	// sentence fails the length test.
	return (tm!=null) && (tm.length()>1) && 
	!tm.startsWith("8") &&
	!tm.startsWith("C") &&
	!tm.startsWith("U") &&			
	!tm.startsWith("2")&&
	!tm.startsWith("3");
}

/**
 * True only when active and char 103 gives a value other than the -1 fallback.
 * trendRow returns null otherwise.
 */
@Override
public boolean hasWind(){
	if(!isActive()) return false;
	return (DataUtils.hexDigitValue((sentence.charAt(103)), -1)!=-1);
}

public boolean isActive(){
	return mode == 2 || mode == 1;
}
@Override
public boolean isOn(){
	return mode == 1 || mode == 2;
}

@Override
public ListItemInfo dateRow(String pTitle, int pHours){
	return new ListItemInfo(pTitle, getSource(pHours));    
}

@Override
public ListItemInfo levelRow(String pTitle, String pFmt1, String pFmt2){
	return new ListItemInfo(pTitle, formatWithLimit(pFmt1, pFmt2));
}

@Override
public ListItemInfo statusRow(String pTitle, String pFmt1, String pFmt2, boolean pWriteEnabled){
	return new ListItemInfo(pTitle, formatWithCounts(pFmt1,  pFmt2));
}

@Override
public ListItemInfo distanceLabelRow(String pTitle, boolean pWriteEnabled){
	return new ListItemInfo(ifValid(0xd0), pTitle, getDistanceText());
}

@Override
public ListItemInfo indexedRow(String pTitle, String[] pRange, int[] pValues){
	// The sector index is looked up in pValues, and a negative lookup result falls back to
	// pRange[0].
	return new ListItemInfo(ifValid(0xc9), pTitle, pRange[Math.max(DataUtils.indexOfInt(getSectorIndex(), pValues), 0)]);
}

@Override
public ListItemInfo trendRow(String pTitle, String[] pRange, int[] pValues, boolean pPrimary){
	if(hasWind())
		return new ListItemInfo(ifValid(0x14a), pTitle, pRange[Math.max(DataUtils.indexOfInt(getTrend(), pValues), 0)]);
	return null;
}


@Override
public ListItemInfo textRowWith(String pTitle, String pFormat){
	// Shows the time elapsed between the report timestamp and now, formatted with pFormat.
	return new ListItemInfo(pTitle, DataUtils.formatDuration(System.currentTimeMillis() - timestamp, pFormat));
}

@Override
public ListItemInfo rangeRow(String pTitle){
	return new ListItemInfo(ifValid(0xc9), pTitle, formatBar(percent, true));
}

@Override
public ListItemInfo distanceRow(String pTitle){
	return new ListItemInfo(ifValid(0xcf), pTitle, String.valueOf(getDistance())+"m");
}

@Override
public ListItemInfo gustRow(String pTitle){
	return new ListItemInfo(pTitle, formatCodeC());
}

@Override
public ListItemInfo tempRow(String pTitle){
	return new ListItemInfo(pTitle, describeLevel(getSubtype()));
}

@Override
public ListItemInfo makeCodeRow(int type, String pTitle, int flags, String value){
	// Only types 0x13B and 0x13C pass through ifValid. Both branches show the tag, and the flags
	// and value arguments do not affect the row.
	if(type==0x13B||type==0x13C)
		return new ListItemInfo(ifValid(type), pTitle, this.getTag());
	return new ListItemInfo(pTitle, getTag());
}
@Override
public ListItemInfo pressureRow(String pTitle){
	return new ListItemInfo(ifValid(0xc8), pTitle, String.valueOf(level)+autoSuffix());
}

}
