/*
 * Lists three share actions as single-choice items and posts the chosen action's id, with no
 * object, to the host activity's handler for this fragment's tag. initItems runs on each
 * onCreateDialog, so the labels come from the current resources. ShareChoiceListener maps the
 * tapped position to an id through itemIds.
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

public class ShareChoiceDialog extends DialogFragment
{
	int[] itemIds;
	private String[] itemLabels;
	
	private void initItems()
	{
		itemLabels = new String[]{getResources().getString(R.string.drawinglist_menu_send2collection),
			getResources().getString(R.string.menu_send2friend),
			getResources().getString(R.string.devicelist_menu_export)};
		// Matches itemLabels by position: the first label maps to 3, the second to 2 and the third
		// to 1.
		itemIds = new int[]{3, 2, 1};
	}
	
	@NonNull
	@Override public Dialog onCreateDialog(@Nullable Bundle savedInstanceState)
	{
		initItems();
		AlertDialog.Builder adb = new AlertDialog.Builder(getContext());
		adb.setTitle(R.string.dialog_share_landmarks_title);
		adb.setSingleChoiceItems(itemLabels, -1, new ShareChoiceListener(this));
		adb.setNegativeButton(R.string.menu_cancel, null);
		return adb.create();
	}
	
	final void notifyChoice(int chosenId)
	{
		try
		{
			final HostActivity activity = (HostActivity)getActivity();
			final Handler host = (activity != null) ? activity.getDialogHandler(getTag()) : null;
			if (host != null)
				Message.obtain(host, chosenId).sendToTarget();
		}
		catch (ClassCastException ignored) {}
	}
}
