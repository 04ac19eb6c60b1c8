/*
 * Builds a read-only information dialog whose title, message and optional hint come from an
 * InfoArgs that newInstance packs into the fragment arguments, so they are rebuilt with the
 * fragment. A non-empty hint is shown as the text of a numeric EditText, added with padding
 * through DialogViews. The single OK button only closes the dialog, and nothing is reported to the
 * host.
 */
package com.tallero.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;

import app.ui.chrome.DialogViews;
import com.tallero.main.R;

public class InfoDialog extends DialogFragment
{
	public static InfoDialog newInstance(InfoArgs args)
	{
		Bundle bundle = new Bundle();
		bundle.putString("29047 0ihok", args.title);
		bundle.putString("129407 0ihpo", args.message);
		bundle.putString("po u903y gjolk", args.hint);
		InfoDialog fragment = new InfoDialog();
		fragment.setArguments(bundle);
		return fragment;
	}
	
	@NonNull
	@Override public Dialog onCreateDialog(@Nullable Bundle savedInstanceState)
	{
		Context context = getContext();
		AlertDialog.Builder adb = new AlertDialog.Builder(context);
		// Without arguments, for example when the fragment is made with the no-argument
		// constructor instead of newInstance, the dialog still appears with only the OK button and
		// the info icon.
		if (getArguments() != null)
		{
			Bundle args = getArguments();
			adb.setTitle(args.getString("29047 0ihok"));
			adb.setMessage(args.getString("129407 0ihpo"));
			String hint = args.getString("po u903y gjolk");
			if (!TextUtils.isEmpty(hint))
			{
				EditText editText = new EditText(context);
				editText.setInputType(InputType.TYPE_CLASS_NUMBER);
				editText.setText(hint);
				DialogViews.addPaddedView(adb, editText);
			}
		}
		adb.setNegativeButton(R.string.menu_ok, null);
		adb.setIcon(android.R.drawable.ic_dialog_info);
		return adb.create();
	}
	
	public static class InfoArgs
	{
		final String title, message, hint;
		public InfoArgs(String title, String message, String hint)
		{
			this.title = title; this.message = message; this.hint = hint;
		}
	}
}
