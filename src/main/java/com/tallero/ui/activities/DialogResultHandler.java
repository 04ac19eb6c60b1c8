/*
 * Handler adapter that drops each incoming message's content and forwards only the fixed what to
 * the target, so several dialog buttons map to one signal.
 */
package com.tallero.ui.activities;

import android.os.Handler;
import android.os.Message;

/**
 * Turns any message from a dialog into the single message what on target.
 */
public class DialogResultHandler extends Handler
{
	private final Handler target;
	private final int what;
	
	public DialogResultHandler(Handler target, int what)
	{
		this.target = target;
		this.what = what;
	}
	
	@Override
	public void handleMessage(Message msg)
	{
		target.sendEmptyMessage(what);
	}
}
