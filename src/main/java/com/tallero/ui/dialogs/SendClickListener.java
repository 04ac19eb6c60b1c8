/*
 * OK-button listener for SendToFriendDialog that passes the field's text, untrimmed, to
 * deliverText and then dismisses the dialog.
 */
package com.tallero.ui.dialogs;

import android.content.DialogInterface;

class SendClickListener implements DialogInterface.OnClickListener
{
	final SendToFriendDialog dialog;
	
	SendClickListener(SendToFriendDialog dialog)
	{
		this.dialog = dialog;
	}
	
	@Override
	public void onClick(DialogInterface dlg, int which)
	{
		dialog.deliverText(dialog.input.getText().toString());
		dialog.dismiss();
	}
}
