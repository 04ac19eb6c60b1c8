/*
 * Dialog button handler for RecommendAppActivity whose click body is empty and changes no state.
 */
package com.tallero.main;

import android.content.DialogInterface;

class RecommendNoOpListener implements DialogInterface.OnClickListener {
	final RecommendAppActivity activity;

	RecommendNoOpListener(RecommendAppActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
}
