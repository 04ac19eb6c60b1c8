/*
 * Shows a confirmation dialog and, when the user confirms, posts message code 1 to the handler the
 * host activity returns for this fragment's tag. The positive button goes through
 * DeleteConfirmListener, which calls notifyConfirmed and then dismisses; Cancel only closes the
 * dialog and sends nothing.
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

import com.tallero.main.R;
import com.tallero.ui.activities.HostActivity;

public class DeleteConfirmDialog extends DialogFragment
{
	@NonNull
	@Override
	public Dialog onCreateDialog(@Nullable Bundle savedInstanceState)
	{
		AlertDialog.Builder adb = new AlertDialog.Builder(getContext());
		adb.setTitle(R.string.dialog_info_title);
		adb.setMessage(R.string.dialog_delete);
		adb.setPositiveButton(R.string.menu_ok, new DeleteConfirmListener(this));
		adb.setNegativeButton(R.string.menu_cancel, null);
		return adb.create();
	}
	
	final void notifyConfirmed()
	{
		try
		{
			final HostActivity activity = (HostActivity)getActivity();
			// Nothing is sent when the fragment has no activity, the activity is not a
			// HostActivity, or the activity has no handler for this tag.
			final Handler host = (activity != null) ? activity.getDialogHandler(getTag()) : null;
			if (host != null)
				Message.obtain(host, 1).sendToTarget();
		}
		catch (ClassCastException ignored) {}
	}
}
