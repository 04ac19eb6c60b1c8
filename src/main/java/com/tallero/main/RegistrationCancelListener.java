/*
 * Cancel button handler for RegistrationActivity dialogs; its click body is empty and changes no
 * state.
 */
package com.tallero.main;

import android.content.DialogInterface;

class RegistrationCancelListener implements DialogInterface.OnClickListener {
	final RegistrationActivity activity;

	RegistrationCancelListener(RegistrationActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
}
