/*
 * Positive-button listener for DeleteConfirmDialog that notifies the host first and then dismisses
 * the dialog.
 */
package com.tallero.ui.dialogs;

import android.content.DialogInterface;

class DeleteConfirmListener implements DialogInterface.OnClickListener
{
	final DeleteConfirmDialog dialog;
	
	DeleteConfirmListener(DeleteConfirmDialog dialog)
	{
		this.dialog = dialog;
	}
	
	@Override
	public void onClick(DialogInterface dlg, int which)
	{
		dialog.notifyConfirmed();
		dialog.dismiss();
	}
}
