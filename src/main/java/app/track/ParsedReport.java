/*
 * Checks and decodes a fixed-column packet string of at least 84 characters in the static parse
 * method. parse returns null on any failed check or thrown exception, and the private constructor
 * leaves it as the only way to create one from other classes. Optional trailing columns extend the
 * packet: revision at 84 to 86, status code at 78 to 80 (read only once the text reaches 88
 * characters), and a date at 88 to 94. Each getter checks the length first and otherwise falls
 * back to a default. linkKind, copied from pKind, decides whether the receiver-only threshold and
 * rssi detail rows appear and whether the rssi bucket is computed.
 */
package app.track;

import android.text.format.DateFormat;

import app.util.DataUtils;
import app.util.ListItemInfo;

import java.util.Date;
import java.util.TimeZone;

public class ParsedReport extends DeviceInfoBuilder {
public int serial, hour, minute, second, interval, sequence, count;
// 1 when read from the receiver's own packet (with rssi), 0 when it came from the server
public int linkKind;

private ParsedReport(){
	
}

private int getTrailingValue(){
	// Gives 0 for server-sourced reports or short text, else columns 86 to 88. makeCodeRow uses it
	// when no positive status code is passed.
	return (linkKind==0||sentence.length()<88) ? 0 : DataUtils.parseIntRange(sentence, 86, 88, 16, -1);
}


/**
 * Joins the tx, rx and co parts, each only when positive or non-null, e.g. status 12 and revision
 * 5 give "tx:1.012  rx:1.005  ". With nothing to show the result is null.
 */
public static ListItemInfo buildSummaryRow(int pCode, String pTitle, int pStatusCode, int pRevision, String pValues){
	StringBuffer sb = new StringBuffer(30);
	if(pStatusCode>0)
		sb.append(String.format("tx:1.%1$03d  ", pStatusCode));
	if(pRevision>0)
		sb.append(String.format("rx:1.%1$03d  ", pRevision));
	if(pValues!=null)
		sb.append(String.format("co:%1$s", pValues));
	if(sb.length()>0)
		return new ListItemInfo(pTitle, sb.toString());
	return null;
}

public static ParsedReport parse(long pTimestamp, String pTxt, int pKind){
	if(pTxt==null) return null;
	int len = pTxt.length();
	if(len<84) return null;
	// Columns 8 to 10 give a character code that must be 'A', 'V' or 'v'; it is stored as status.
	char c = (char)DataUtils.parseIntRange(pTxt, 8, 10, 16, 0);
	if(c!='A'&&c!='V'&&c!='v') return null;
	int sts = DataUtils.parseIntRange(pTxt, 80, 82, 16, 0);
	// Bit 4 of the value at columns 80 to 82 must be set, e.g. 0x0C passes and 0x08 is rejected.
	if((sts&4)!=4) return null;
	ParsedReport pv = null;
	int hr = DataUtils.parseIntRange(pTxt, 44, 46, 16, -1);
	int mn  = DataUtils.parseIntRange(pTxt, 46, 48, 16, -1);
	int sc  = DataUtils.parseIntRange(pTxt, 48, 50, 16, -1);
	// The time fields fall back to -1, so unreadable ones fail this range check.
	if(hr<0||hr>=24||mn<0||mn>=60||sc<0||sc>=60) return null;

	float lat = Position.parseHexCoordinate(pTxt, 22, 30, 0);
	float lng = Position.parseHexCoordinate(pTxt, 30, 38, 0);
	// Coordinates must lie strictly inside ±90 and ±180. A NaN also fails because every comparison
	// with NaN is false.
	if(!(lat>-90&&lat<90&&lng>-180&&lng<180)) return null;
	try{
		pv = new ParsedReport();
		pv.linkKind = pKind;
		pv.timestamp = pTimestamp;
		pv.sentence = new String(pTxt);//time GPS
		pv.rssi = DataUtils.parseIntRange(pTxt, 2, 4, 16, 0);
		pv.status = c;
		// A fix of exactly 0,0 is stored as no position.
		pv.position = (lat==0.0f&&lng==0.0f) ? null : new Position(lng, lat, 4326);
		// The course value is doubled and then wrapped at 360, since * and % bind left to right,
		// e.g. 200 gives 400 % 360 = 40.
		pv.heading = 2*DataUtils.parseIntRange(pTxt, 38, 40, 16, 0)%360;//course
		pv.speed = DataUtils.parseIntRange(pTxt, 40, 42, 16, 0)*1853/1000;//speed
		pv.kind = 6;
		pv.symbol = 'l';
		pv.flags = 0;
		pv.valid = pKind == 1;
		pv.level = 30;
		pv.mode = -1;
		pv.serial = DataUtils.parseIntRange(pTxt, 12, 20, 16, 0);
		pv.hour = hr;
		pv.minute = mn;
		pv.second = sc;
		pv.scale = DataUtils.parseIntRange(pTxt,42, 44, 16, 0);
		pv.subLevel = DataUtils.parseIntRange(pTxt, 50, 52, 16, -1);
		// A sub level above scale becomes -1, and formatWithLimit then uses the one-value format.
		if(pv.subLevel>pv.scale) pv.subLevel = -1;
		pv.interval = DataUtils.parseIntRange(pTxt, 56, 60, 16, 0)*10;
		pv.sequence = DataUtils.parseIntRange(pTxt, 60, 64, 16, 0);
		pv.count = DataUtils.parseIntRange(pTxt, 64, 66, 16, 0);
		// The raw value at columns 66 to 68 is reduced to a percent step by classifyQuality.
		pv.percent = classifyQuality(DataUtils.parseIntRange(pTxt, 66, 68, 16, 0));
		pv.flags =  sts;
		pv.extFlags =  DataUtils.parseIntRange(pTxt, 82, 84, 16, 0);
	}catch(Exception e){pv = null;}
	return pv;     
}


/**
 * Maps a raw reading to one of six steps, e.g. 140 gives 100, 130 gives 75, 36 gives 20 and 35
 * gives 5.
 */
public static int classifyQuality(int pRaw){
	if(pRaw>132){ 
		return 100;
	}else if(pRaw>122){
		return 75;
	}else if(pRaw>81){
		return 50;
	}else if(pRaw>60){
		return 30;
	}else if(pRaw>=36){
		return 20;
	}
	return 5;
}



public static ParsedReport parseDefault(long pTimestamp, String pTxt){
	return parse(pTimestamp, pTxt, 0); 
}

public static String toText(int n){
	return String.valueOf(n);
}

@Override
public boolean isSupported(){
	// Supported only when the status code is at least 10; text shorter than 88 characters gives 0
	// and so is unsupported.
	return getStatusCode()>=10;
}

public String getSerialText(){
	return toText(serial);
}

public int getRevision(){
	return sentence.length()<86 ? -1 : DataUtils.parseIntRange(sentence, 84, 86, 16, -1);
}

public int getStatusCode(){
	return sentence.length()<88 ? 0 : DataUtils.parseIntRange(sentence, 78, 80, 16, -1);
}

private String formatWithLimit(String pFmt1, String pFmt2){
	if(subLevel>=0)
		return String.format(pFmt2, String.valueOf(scale), String.valueOf(subLevel), "3");
	return String.format(pFmt1, String.valueOf(scale));
}

private String formatWithCounts(String pFmt1, String pFmt2){
	// The two counts at columns 70 to 74 and 74 to 78 are passed to pFmt2 as ints, not strings.
	// Text shorter than 82 characters shows "-".
	if(sentence.length()>=82){	
		int m2 = DataUtils.parseIntRange(sentence, 70, 74, 16, 0);
		int m3 = DataUtils.parseIntRange(sentence, 74, 78, 16, 0);
		return String.format(pFmt2, m2, m3);
	}
	return "-";
}




@Override
public ListItemInfo makeCodeRow(int type, String pTitle, int pStatusCode, String pValues){
	// A positive pStatusCode replaces the trailing value as the rx part of the summary.
	int cd = (pStatusCode>0? pStatusCode : getTrailingValue());
	return buildSummaryRow(type, pTitle, getStatusCode(), cd, pValues);
}

@Override
public ListItemInfo dateRow(String pTitle, int pHours){
	return new ListItemInfo(pTitle, getSource(pHours));
}

@Override
public ListItemInfo levelRow(String pTitle, String pFormat1, String pFormat2){
	return new ListItemInfo(pTitle, formatWithLimit(pFormat1, pFormat2)); 
}

@Override
public ListItemInfo statusRow(String pTitle, String pFormat1, String pFormat2, boolean pWriteEnabled){
	return new ListItemInfo(ifValid(pWriteEnabled ? 0 : 355), pTitle, formatWithCounts(pFormat1,  pFormat2));
}

@Override
public ListItemInfo distanceLabelRow(String pTitle, boolean pWriteEnabled){
	return new ListItemInfo(ifValid(pWriteEnabled ? 0 : 208), pTitle, DataUtils.formatDistance(interval));
}

@Override
public ListItemInfo trendRow(String pTitle, String[] pRange, int[] pValues, boolean pWriteEnabled){
	int fl = getTrend();
	// Text shorter than 82 characters gives trend -1, shown as "?"; values missing from pValues
	// show pRange[0].
	String tx = (fl<0) ? "?" :  pRange[Math.max(DataUtils.indexOfInt(fl, pValues), 0)];
	return new ListItemInfo(ifValid(pWriteEnabled ? 0 : 0x14a), pTitle, tx);
}
@Override
public String getSource(int pHours){
	String txt;
	// Text longer than 93 characters carries a date at columns 88 to 94, with the year counted
	// from 2000; pHours is used only in the else branch.
	if(sentence.length()>93){
		int y = DataUtils.parseIntRange(sentence, 88, 90, 16, -1)+2000;
		int mo = DataUtils.parseIntRange(sentence, 90, 92, 16, -1);
		int d = DataUtils.parseIntRange(sentence, 92, 94, 16, -1);
		Date tmp = new Date(y-1900, mo-1, d, hour, minute, second);
		// The default time zone's offset is in whole hours, truncated toward zero, e.g. +5:30
		// gives 5. The Date constructor rolls an overflowing hour forward, so 22 plus 3 shows 01
		// on the next day.
		int tzOffset = TimeZone.getDefault().getOffset(tmp.getTime())/3600000;
		Date loc = new Date(y-1900, mo-1, d, hour+tzOffset, minute, second);//with offset       
		// A negative offset prints its own minus sign, so only offsets of 0 or more get "+", e.g.
		// "GMT-3" and "GMT+2".
		txt = new StringBuilder().append((String)DateFormat.format("dd.MM.yyyy HH:mm:ss", loc)).append(tzOffset < 0 ? " GMT" : " GMT+").append(tzOffset).toString();
	}else{
		// Without a date only the time is shown, shifted by pHours and wrapped into 0 to 23. For
		// example, hour 23 with +2 gives (23+2+24)%24 = 1, and hour 1 with -3 gives 22.
		txt = new StringBuilder().append(String.format("%02d:%02d:%02d", (hour+pHours+24)%24, minute, second)).append(pHours < 0 ? " GMT" : " GMT+").append(pHours).toString();
	}
	return txt;
}

@Override
public ListItemInfo rangeRow(String pTitle){
	return new ListItemInfo(pTitle, formatBar(percent, true));
}

@Override
public ListItemInfo pressureRow(String pTitle){
	if(linkKind==1){
		// Only receiver packets (linkKind 1) show a threshold row.
		return new ListItemInfo(ifValid(0x17d), pTitle, String.valueOf(getThreshold()));
	}
	return null;
}

@Override
public ListItemInfo detailRow(String pTitle){
	if(linkKind==1)
		return new ListItemInfo(pTitle, "rssi: "+String.valueOf(rssi)+", rptr: "+String.valueOf(DataUtils.parseIntRange(sentence, 4, 8, 16, 0))); 
	return null;
}

@Override
public ListItemInfo extraRow(String pTitle){
	return new ListItemInfo(pTitle, String.valueOf(count));
}

@Override
public ListItemInfo gustRow(String pTitle){
	return null;
}
/**
 * Quality level (0-7)
 */

@Override
public int getPrecision(){  
	int len = sentence.length();
	// The flag bits 0x20, 0x40 and 0x80 add up to a 0 to 7 level, e.g. 0x20 and 0x80 set give 5.
	// Text shorter than 82 characters gives 2.
	return len<82 ? 2 : flagSet(0x20) * 1 + flagSet(0x40) * 2 + flagSet(0x80) * 4;
}

@Override
public int getWindRaw(){
	return getStatusCode()>=10 ? DataUtils.parseIntRange(sentence, 52, 54, 16, -1) : -1;
}

@Override
public int getThreshold(){
	// Unsupported reports fall back to 3 for receiver packets and 30 otherwise.
	return isSupported() ? DataUtils.parseIntRange(sentence, 54, 56, 16, 0) : (linkKind == 1 ? 3 : 30);
}

@Override
public int getTrend(){
	return sentence.length()>=82 ? flagSet(0x10) : -1;
}

@Override
public String formatSequence(){
	return String.format("%04d", sequence);
}

@Override
public int getRssiBucket(){
	// Bucket 4 for rssi 1 to 20, 3 below 95, 2 below 105, 1 below 112, and 0 otherwise or for rssi
	// of 0 or less. Server packets, or reports where hasNoPosition is true, give -1.
	return (linkKind == 1 && !hasNoPosition()) ? 
			(rssi <= 0 ? 0 :
				(rssi <= 20 ? 4 : 
					(rssi < 95 ? 3 : 
						(rssi < 105 ? 2 : (rssi < 112 ? 1 : 0))))) : 
						-1;
}

@Override
public boolean isStrongSignal(){
	return rssi > 0&& rssi<=20;
}
}
