/*
 * Dialog button handler that finishes RegistrationActivity and reports RESULT_OK to the activity
 * that started it for a result.
 */
package com.tallero.main;

import android.app.Activity;
import android.content.DialogInterface;

class RegistrationFinishListener implements DialogInterface.OnClickListener {
	final RegistrationActivity activity;

	RegistrationFinishListener(RegistrationActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.setResult(Activity.RESULT_OK);
		activity.finish();
	}
}
