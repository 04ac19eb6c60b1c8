/*
 * Shows an indeterminate progress dialog that counts down a fixed duration and then reports to the
 * host activity's handler. newInstance stores a type and a duration in the arguments. On each
 * resume, startCountdown sets a deadline in a Storage ViewModel and starts a self-reposting tick
 * through handleMessage, which updates the remaining-time text until the deadline passes. The
 * dialog then posts code 1 and dismisses itself; cancelling posts code 2 instead, and both carry
 * the stored type as arg1.
 */
package com.tallero.ui.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProviders;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;

import app.util.AppLog;
import app.util.DataUtils;
import com.tallero.main.R;
import com.tallero.ui.activities.HostActivity;

public class ProcessingDialog extends DialogFragment
	implements Handler.Callback
{
	private final Handler handler;
	private ProgressDialog mDialog;
	
	public ProcessingDialog()
	{
		AppLog.warning("ProcessingDialog", "ctor");
		handler = new Handler(this);
	}
	
	public static ProcessingDialog newInstance(int type, int durationMillis)
	{
		Bundle args = new Bundle();
		args.putInt("-04 u2ptjup", type);
		args.putInt("12409y7 oihorfg", durationMillis);
		ProcessingDialog dialog = new ProcessingDialog();
		dialog.setArguments(args);
		return dialog;
	}
	
	@NonNull
	@Override
	public Dialog onCreateDialog(@Nullable Bundle savedInstanceState)
	{
		AppLog.warning("ProcessingDialog", "onCreateDialog");
		ProgressDialog mDialog = new ProgressDialog(getContext());
		mDialog.setTitle(R.string.dialog_processing);
		mDialog.setMessage("");
		mDialog.setIndeterminate(true);
		mDialog.setCancelable(true);
		this.mDialog = mDialog;
		return mDialog;
	}
	
	@Override
	public void onCancel(DialogInterface dialog)
	{
		AppLog.warning("ProcessingDialog", "onCancel");
		notifyHost(2);
		super.onCancel(dialog);
	}
	
	@Override
	public void onPause()
	{
		AppLog.warning("ProcessingDialog", "onPause");
		// Drops pending ticks so that no dismiss or host message happens while paused; onResume
		// restarts them against the same deadline.
		if (handler != null) handler.removeCallbacksAndMessages(null);
		super.onPause();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		startCountdown();
	}
	
	// The deadline is kept in a ViewModel so it survives configuration changes
	private void startCountdown()
	{
		Storage storage = ViewModelProviders.of(this).get("po;fu ", Storage.class);
		// Only the first resume sets the deadline, so a rotation or a pause and resume continues
		// the same countdown instead of restarting it.
		if (storage.deadline == null)
		{
			Bundle args = getArguments();
			if (args == null)
				throw new AssertionError("ProcessDialog must be created via the static create() method");
			// Negative durations count as zero, and 250 ms is added, so a 3000 ms duration gives a
			// deadline 3250 ms from now.
			int durationMillis = Math.max(args.getInt("12409y7 oihorfg"), 0);
			storage.deadline = System.currentTimeMillis()+durationMillis+250;
			storage.type = args.getInt("-04 u2ptjup");
		}
		// The first tick runs after 10 ms; each later tick reposts itself 250 ms apart.
		handler.sendEmptyMessageDelayed(1, 10);
	}
	
	/**
	 * Posts resultCode with the stored type as arg1 and 0 as arg2, and does nothing without a
	 * HostActivity or a handler for this tag.
	 */
	private void notifyHost(int resultCode)
	{
		try
		{
			final HostActivity activity = (HostActivity)getActivity();
			final Handler host = (activity != null) ? activity.getDialogHandler(getTag()) : null;
			if (host != null)
				Message.obtain(host, resultCode,
					ViewModelProviders.of(this).get("po;fu ", Storage.class).type, 0)
				.sendToTarget();
		}
		catch (ClassCastException ignored) {}
	}
	
	@Override
	public boolean handleMessage(Message msg)
	{
		switch (msg.what)
		{
		case 1:
			long remaining = ViewModelProviders.of(this).get("po;fu ", Storage.class)
				.deadline-System.currentTimeMillis();
			// With 1000 ms left the text is refreshed and another tick is queued; at 0 or below
			// the host gets code 1 and the dialog closes.
			if (remaining > 0)
			{
				mDialog.setMessage(DataUtils.formatDuration(remaining, null));
				handler.sendEmptyMessageDelayed(1, 250);
			}
			else
			{
				notifyHost(1);
				dismiss();
			}
			return true;
		}
		return false;
	}
	
	public static class Storage extends ViewModel
	{
		Long deadline;
		Integer type;
		
		public Storage() {}
	}
}
