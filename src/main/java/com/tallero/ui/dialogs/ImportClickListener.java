/*
 * OK-button listener for ImportDialog that trims surrounding whitespace from the typed text,
 * passes it to deliverText, then dismisses the dialog.
 */
package com.tallero.ui.dialogs;

import android.content.DialogInterface;

class ImportClickListener implements DialogInterface.OnClickListener
{
	final ImportDialog dialog;
	
	ImportClickListener(ImportDialog dialog)
	{
		this.dialog = dialog;
	}
	
	@Override
	public void onClick(DialogInterface dlg, int which)
	{
		dialog.deliverText(dialog.input.getText().toString().trim());
		dialog.dismiss();
	}
}
