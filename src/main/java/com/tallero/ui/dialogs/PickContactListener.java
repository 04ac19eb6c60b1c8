/*
 * Neutral-button listener for SendToFriendDialog that gets or creates the ContactPickerFragment,
 * tied to this dialog's tag, starts the contact picker, then dismisses the dialog.
 */
package com.tallero.ui.dialogs;

import android.content.DialogInterface;

class PickContactListener implements DialogInterface.OnClickListener
{
	final SendToFriendDialog dialog;
	
	PickContactListener(SendToFriendDialog dialog)
	{
		this.dialog = dialog;
	}
	
	@Override
	public void onClick(DialogInterface dlg, int which)
	{
		SendToFriendDialog.ContactPickerFragment
			fragment = dialog.findOrCreateFragment(dialog.getTag());
		if (fragment != null)
			fragment.launchPicker();
		dialog.dismiss();
	}
}
