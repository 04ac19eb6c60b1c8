/*
 * Starts the splash screen's permission sequence at step 0 when run; SplashActivity.onCreate posts
 * it with a one-second delay.
 */
package com.tallero.main;

class SplashPermissionRunnable implements Runnable 
{
	final SplashActivity activity;
	
	SplashPermissionRunnable(SplashActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void run() 
	{
		activity.requestPermissionStep(0);
	}
}
