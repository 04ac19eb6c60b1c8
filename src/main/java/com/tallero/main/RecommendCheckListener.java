/*
 * Checkbox click handler that enables the given button while the box is ticked and disables it
 * when unticked; the clicked view must be a CheckBox.
 */
package com.tallero.main;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

class RecommendCheckListener implements View.OnClickListener {
	final RecommendAppActivity activity;
	final Button button;

	RecommendCheckListener(RecommendAppActivity activity, Button button) {
		this.activity = activity;
		this.button = button;
	}

	@Override
	public void onClick(View v) {
		button.setEnabled(((CheckBox) v).isChecked());
	}
}
