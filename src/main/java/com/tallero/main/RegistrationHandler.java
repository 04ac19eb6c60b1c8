/*
 * Turns message codes from the registration work into status text on RegistrationActivity, except
 * code 100, which refreshes which registration step is visible.
 */
package com.tallero.main;

import android.os.Handler;
import android.os.Message;

class RegistrationHandler extends Handler {
	final RegistrationActivity activity;

	RegistrationHandler(RegistrationActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
			case 100:
				activity.updateStepVisibility();
				break;

			// -9 and 23487 both report a timeout.
			case -9:
			case 23487:
				activity.showStatusResource(R.string.operation_failed_timeout);
				break;

			// 0 is handled the same as 906 and shows the license-expired text.
			case 0:
			case 906:
				activity.showStatusResource(R.string.registration_failed_licenseexpired);
				break;

			case 903:
				activity.showStatusResource(R.string.registration_failed_invalidaccount);
				break;

			case 904:
				activity.showStatusResource(R.string.registration_failed_invalidphone);
				break;

			case 905:
				activity.showStatusResource(R.string.registration_failed_invalidplatform);
				break;

			case 907:
				activity.showStatusResource(R.string.registration_failed_liteppnotavailable);
				break;

			case 908:
				activity.showStatusResource(R.string.registration_failed_failedtosavedata);
				break;

			// Unlisted codes show the generic failure text with the code filled in; for example,
			// 912 gives the generic message formatted with 912.
			default:
				activity.showStatus(
						activity.getResources()
.getString(R.string.operation_failed_generic, msg.what));
				break;
		}
	}
}
