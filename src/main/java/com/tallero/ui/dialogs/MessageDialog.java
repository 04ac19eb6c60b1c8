/*
 * Builds an alert-style message dialog. newInstance stores a MessageArgs title and message in the
 * fragment arguments, and onCreateDialog reads them back, so the text survives when the framework
 * recreates the fragment. The dialog shows the theme's alert icon and a single OK button.
 */
package com.tallero.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;

import com.tallero.main.R;

public class MessageDialog extends DialogFragment
{
	public static MessageDialog newInstance(MessageArgs args)
	{
		Bundle bundle = new Bundle();
		bundle.putString("0[t8 yjhjl4", args.title);
		bundle.putString("4-0781 5-u", args.message);
		MessageDialog fragment = new MessageDialog();
		fragment.setArguments(bundle);
		return fragment;
	}
	
	@NonNull
	@Override public Dialog onCreateDialog(@Nullable Bundle savedInstanceState)
	{
		AlertDialog.Builder adb = new AlertDialog.Builder(getContext());
		if (getArguments() != null)
		{
			Bundle args = getArguments();
			adb.setTitle(args.getString("0[t8 yjhjl4"));
			adb.setMessage(args.getString("4-0781 5-u"));
		}
		// OK sits in the negative slot with no listener, so closing the dialog reports nothing to
		// the host.
		adb.setNegativeButton(R.string.menu_ok, null);
		adb.setIconAttribute(android.R.attr.alertDialogIcon);
		return adb.create();
	}
	
	public static class MessageArgs
	{
		final String title, message;
		public MessageArgs(String title, String message)
		{
			this.title = title; this.message = message;
		}
	}
}
