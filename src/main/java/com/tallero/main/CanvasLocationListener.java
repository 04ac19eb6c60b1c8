/*
 * Forwards location events to the canvas activity: each new fix goes to handleLocation, a disabled
 * provider shows the GPS-disabled notice, enabling does nothing, and status changes are only
 * logged as provider name followed by status code.
 */
package com.tallero.main;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;

class CanvasLocationListener implements LocationListener {
	final CanvasActivity activity;
	CanvasLocationListener(CanvasActivity activity) {
		this.activity = activity;
	}
	@Override public void onLocationChanged(Location location) {
		activity.handleLocation(location);
	}
	@Override public void onProviderDisabled(String provider) {
		activity.showGpsDisabled();
	}
	@Override public void onProviderEnabled(String provider) {
		// nothing
	}
	@Override public void onStatusChanged(String provider, int status, Bundle extras) {
		Log.d("GPS", provider + String.valueOf(status));
	}
}
