/*
 * Item listener for ShareChoiceDialog: tapping position 1 sends itemIds[1], which is 2; a position
 * outside the array sends nothing, and the dialog is dismissed in both cases.
 */
package com.tallero.ui.dialogs;

import android.content.DialogInterface;

class ShareChoiceListener implements DialogInterface.OnClickListener
{
	final ShareChoiceDialog dialog;
	
	ShareChoiceListener(ShareChoiceDialog dialog)
	{
		this.dialog = dialog;
	}
	
	@Override
	public void onClick(DialogInterface dlg, int which)
	{
		if (which >= 0 && which < dialog.itemIds.length)
			dialog.notifyChoice(dialog.itemIds[which]);
		dialog.dismiss();
	}
}
