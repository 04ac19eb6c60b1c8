/*
 * Asks for a number in an EditText and posts the trimmed entry to the host activity's handler for
 * this tag, as message code 1 with the string as its object. onCreateDialog builds the field and
 * restores the text and selection that onSaveInstanceState stored, so a recreated dialog keeps
 * what was typed. ImportClickListener reads the shared input field when OK is pressed and calls
 * deliverText.
 */
package com.tallero.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.widget.EditText;

import com.tallero.main.R;
import com.tallero.ui.activities.HostActivity;

public class ImportDialog extends DialogFragment
{
	/**
	 * Set in onCreateDialog; onSaveInstanceState and ImportClickListener both read it, so they
	 * depend on the dialog having been created first.
	 */
	EditText input;
	
	private static void restoreState(EditText editText, @Nullable Bundle savedInstanceState)
	{
		String value = null;
		int start = 0, end = 0;
		// Without saved state, value stays null and the field starts empty, so the zero selection
		// is never applied.
		if (savedInstanceState != null)
		{
			value = savedInstanceState.getString("093257y oh");
			start = savedInstanceState.getInt(";kg poui jpgj;");
			end = savedInstanceState.getInt("p21p9047 0859");
		}
		if (value != null)
		{
			editText.setText(value);
			editText.setSelection(start, end);
		}
	}
	
	@NonNull
	@Override public Dialog onCreateDialog(@Nullable Bundle savedInstanceState)
	{
		AlertDialog.Builder adb = new AlertDialog.Builder(getContext());
		adb.setTitle(R.string.devicelist_dialog_importtitle);
		adb.setMessage(R.string.devicelist_dialog_import);
		EditText editText = new EditText(getContext());
		editText.setInputType(InputType.TYPE_CLASS_NUMBER);
		restoreState(editText, savedInstanceState);
		input = editText;
		adb.setView(editText);
		adb.setPositiveButton(R.string.menu_ok, new ImportClickListener(this));
		adb.setNegativeButton(R.string.menu_cancel, null);
		return adb.create();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString("093257y oh", input.getText().toString());
		int start = input.getSelectionStart();
		int end = input.getSelectionEnd();
		outState.putInt(";kg poui jpgj;", start);
		outState.putInt("p21p9047 0859", end);
	}
	
	final void deliverText(String text)
	{
		try
		{
			final HostActivity activity = (HostActivity)getActivity();
			final Handler host = (activity != null) ? activity.getDialogHandler(getTag()) : null;
			if (host != null)
				Message.obtain(host, 1, text).sendToTarget();
		}
		catch (ClassCastException ignored) {}
	}
}
