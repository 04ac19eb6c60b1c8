/*
 * Lets the user enter a coordinate pair and returns it as a position when the point lies inside
 * the session profile's extent. onCreate fills the two fields from the x, y and srs intent extras
 * and remembers srs, converting 900913 values to longitude and latitude for display. On the move
 * button the inputs are read first as longitude and latitude in degrees, and only if that fails,
 * and the profile SRID is non-zero, as raw values in that SRID. The result is transformed to the
 * remembered srs and returned as x, y and srs extras; invalid or out-of-extent input shows a
 * status message instead.
 */
package com.tallero.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import app.track.Position;
import app.util.DataUtils;

public class CoordinateActivity extends android.support.v7.app.AppCompatActivity implements View.OnClickListener {
	private EditText latInput;
	private EditText lonInput;
	private TextView statusView;
	/**
	 * SRID of the incoming coordinates, set by setCoordinates; parsed positions are transformed
	 * back into it before they are returned.
	 */
	int srs;
	

	/**
	 * Float.MIN_VALUE marks failure throughout. A leading S, W or minus sign negates the result,
	 * and every character other than a digit or dot becomes a space, so the pieces read as
	 * degrees, minutes and seconds. For "W 12 30 36": 12 + 30/60 + 36/3600 = 12.51, negated to
	 * -12.51. More than three pieces, or a result outside min..max, fails.
	 */
	private float parseCoordinate (String str, float min, float max) {
		str = str.trim();
		boolean negative = false;
		if ("SW-".indexOf(str.charAt(0)) >= 0) {
			negative = true;
		}
		String sep = " ";
		str = DataUtils.filterCharsWithReplacement(str, "0123456789.", true, sep.charAt(0)).trim();
		String comps[] = str.split(sep);
		int c = comps.length;
		
		float d = Float.MIN_VALUE, m = Float.MIN_VALUE, s = Float.MIN_VALUE;
		switch (c){
		case 3:
			d = DataUtils.parseFloatOr(comps[0], Float.MIN_VALUE);
			m = DataUtils.parseFloatOr(comps[1], Float.MIN_VALUE);
			s = DataUtils.parseFloatOr(comps[2], Float.MIN_VALUE);
			break;
		case 2:
			d = DataUtils.parseFloatOr(comps[0], Float.MIN_VALUE);
			m = DataUtils.parseFloatOr(comps[1], Float.MIN_VALUE);
			s = 0;		
			break;
		case 1:
			d = DataUtils.parseFloatOr(str, Float.MIN_VALUE);
			m = 0;
			s = 0;
			break;
		}
		
		if (d == Float.MIN_VALUE || m == Float.MIN_VALUE || s == Float.MIN_VALUE) return Float.MIN_VALUE;
		float f = d + (m / 60) + (s / 3600);
		if (negative) f = -f;
		
		if (f < min || f > max) return Float.MIN_VALUE;
	
		return f;
	}
	
	private Position parseLonLat(String lonInput, String latInput) {
		float lon = parseCoordinate(lonInput, -180, 180);
		// Latitude is limited to -85..85, not -90..90, and the result is tagged with SRID 4326.
		float lat = parseCoordinate(latInput, -85, 85);
		if (lon == Float.MIN_VALUE || lat == Float.MIN_VALUE)
			return null;
		return new Position (lon, lat, 4326);
	}
	
	/**
	 * Both inputs must parse as plain floats before anything else is tried. A longitude/latitude
	 * reading wins, and raw values in srs are used only when that reading fails and srs is
	 * non-zero.
	 */
	private Position parseCoordinates (String latInput, String lonInput, int srs) {
		
		float x = DataUtils.parseFloatOr(latInput, Float.MIN_VALUE);
		float y = DataUtils.parseFloatOr(lonInput, Float.MIN_VALUE);
		if (x == Float.MIN_VALUE || y == Float.MIN_VALUE)
			return null;
		
		Position p = parseLonLat(lonInput, latInput); // check for lat / lon
		
		if (p == null) {
			// no lat / lon, check if srs given
			if (srs != 0) 
				p = makePoint(lonInput, latInput, srs);
		}			
		return Position.transform(p, this.srs);
	}
	
	/**
	 * 900913 values are shown as longitude and latitude. Other non-4326 systems are shown cut to
	 * whole units, so 1234.7 displays as 1234. 4326 values are shown unchanged.
	 */
	private void setCoordinates(float x, float y, int srs) {
			this.srs = srs; // backup		

			if (srs == 900913) {
				// convert to lat / lon for display
				lonInput.setText(String.valueOf(Position.xToLongitude(x)));
				float ny = Position.yToLatitude(y);
				latInput.setText(String.valueOf(ny));
			}
			else if (srs != 4326) {
				lonInput.setText(String.valueOf((int)x));
				latInput.setText(String.valueOf((int)y));
			}
			else {
				lonInput.setText(String.valueOf(x));
				latInput.setText(String.valueOf(y));
			}
	}
	
	private Position makePoint(String x, String y, int srs) {
		float fx = DataUtils.parseFloatOr(x, Float.MIN_VALUE);
		float fy = DataUtils.parseFloatOr(y, Float.MIN_VALUE);
		if (fx == Float.MIN_VALUE || fy == Float.MIN_VALUE)
			return null;

		return (new Position(fx, fy, srs));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.coordinate);  

        setTitle(R.string.coordinate_menutitle);
        lonInput = ((EditText)findViewById(R.id.coordinate_sourcelon));
        latInput = ((EditText)findViewById(R.id.coordinate_sourcelat));
        statusView = (TextView)findViewById(R.id.coordinate_status);
        
        Intent i = getIntent();
        // Missing extras default to 0, so with no srs both fields show 0 through the whole-unit
        // branch.
        setCoordinates(i.getFloatExtra("x", 0), i.getFloatExtra("y", 0), i.getIntExtra("srs", 0));
        
        ((Button)findViewById(R.id.coordinate_moveto)).setOnClickListener(this);
	}
	
	@Override
	public void onClick (View v) {
		if (v.getId() == R.id.coordinate_moveto) {
			// The inputs are upper-cased so that a lower-case s or w prefix also marks a negative
			// value.
			Position p = parseCoordinates (latInput.getText().toString().trim().toUpperCase(), lonInput.getText().toString().trim().toUpperCase(), TalleRoApplication.getSession().profile.getSrid());
			if (p == null) {
				statusView.setText(R.string.coordinate_dialog_invalidlatlon);
				return;
			}
			if (TalleRoApplication.getSession().profile.isWithinExtent(p)) {
				// Uses the same x, y and srs extra names that onCreate reads.
				Intent i = new Intent();
				i.putExtra("x", p.longitude);
				i.putExtra("y", p.latitude);
				i.putExtra("srs", p.srid);
				setResult(RESULT_OK, i);
				finish();
			} else {
				statusView.setText(R.string.coordinate_dialog_outofextent);
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case android.R.id.home:
	        finish();
	        return true;
	    }
	    return false;
	}
}
