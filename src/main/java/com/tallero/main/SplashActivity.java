/*
 * Shows a full-screen splash, then after a one-second delay asks for runtime permissions one at a
 * time before opening the map canvas. requestPermissionStep checks and requests each permission,
 * and onRequestPermissionsResult moves to the next step whatever the user answered. The canvas
 * therefore opens even when a permission is refused.
 */
package com.tallero.main;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.view.WindowManager;

public class SplashActivity extends android.support.v7.app.AppCompatActivity 
{	
	// Step 0 asks for storage, step 1 for SMS, step 2 opens the map
	final void requestPermissionStep(int step)
	{
		int requestCode = 0;
		String requestPermission = null;

		// Example: with storage granted and SMS missing, step 0 falls through to step 1 and
		// requests code 791. Its result then calls step 2, which starts the canvas.
		if ( step == 0 &&
		     android.support.v4.content.ContextCompat.checkSelfPermission(this, requestPermission = Manifest.permission.WRITE_EXTERNAL_STORAGE) 
		     		!= PackageManager.PERMISSION_GRANTED )
		{
			requestCode = 789;
		}
		else
		{
			// Each granted check advances the step, so a single call reaches startCanvas when
			// nothing needs asking.
			step = step == 0 ? 1 : step;
			
			if ( step == 1 &&
			     android.support.v4.content.ContextCompat.checkSelfPermission(this, requestPermission = Manifest.permission.RECEIVE_SMS) 
			     		!= PackageManager.PERMISSION_GRANTED )
			{
				requestCode = 791;
			}
			else
			{
				step = step == 1 ? 2 : step;
				
				if ( step == 2 )
				{
					startCanvas();
				}
			}
		}
		
		// A request is sent only when a check failed. A non-null requestPermission alone is not
		// enough, because a check that passed also assigns it.
		if ( requestCode > 0 && requestPermission != null )
		{
			String Permissions[] = { requestPermission };
			
			ActivityCompat.requestPermissions(this, Permissions, requestCode);
		}
	}
	
	private void startCanvas()
	{
		getWindow().setFlags(
			    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, 
			    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		
		Intent intent = new Intent(this, CanvasActivity.class);
	    // Clearing the task leaves no splash screen to return to from the canvas.
	    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | 
	    		Intent.FLAG_ACTIVITY_NEW_TASK);
	    startActivity(intent);
	    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    
	    getWindow().setFlags(
	    			WindowManager.LayoutParams.FLAG_FULLSCREEN,
	    			WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    
	    setContentView(R.layout.splash);
	    
	    Handler handler = new Handler();
	    // The Handler is tied to the main thread's looper, so step 0 runs there one second after
	    // creation.
	    handler.postDelayed( new SplashPermissionRunnable(this), 1000 );
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// For the storage request, device info is sent only when the permission was granted, and
		// step 1 follows either way; any other code goes straight to step 2.
		if ( requestCode == 789 )
		{
			if ( ( grantResults.length > 0 ) && 
					( grantResults[0] == PackageManager.PERMISSION_GRANTED ) ) 
			{
				TalleRoApplication.sendDeviceInfo();
			}
			
			requestPermissionStep(1);
		}
		else
		{
			requestPermissionStep(2);
		}
	}
}
