/*
 * Form screen for granting another phone access to a drawing. The drawing id arrives as the "drid"
 * extra, and the user enters a phone, a name and a level. Pressing grant returns these to the
 * caller in a RESULT_OK intent. Nothing is sent from here; the caller acts on the result.
 */
package com.tallero.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

public class DrawingAccessActivity extends AppCompatActivity implements View.OnClickListener {
	private EditText phoneInput;
	private String drawingId;

	/**
	 * Rejects a phone that is empty after trimming by showing an error dialog, and the screen
	 * stays open. Otherwise it packs the fields into the result and finishes.
	 */
	private void sendResult() {
		String phone = phoneInput.getText().toString().trim();
		if (TextUtils.isEmpty(phone)) {
			showDialog(R.string.deviceedit_error_phoneempty);
			return;
		}

		// Finish activity and send new drawing attach request
		Intent result = new Intent();
		result.putExtra("drid", drawingId);
		// The phone is converted to international form. The name is only trimmed, and an empty
		// name is accepted.
		result.putExtra("phone", TalleRoApplication.getAccountStore().account.internationalNumber(phone));
		result.putExtra("name", ((EditText) findViewById(R.id.drawinglistaccess_name)).getText().toString().trim());
		// Level is the spinner's position index, not a value looked up from its items.
		result.putExtra("level", ((Spinner) findViewById(R.id.drawinglistaccess_level)).getSelectedItemPosition());
		setResult(RESULT_OK, result);
		finish();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The dialog id doubles as the string resource shown as the message, as with
		// deviceedit_error_phoneempty.
		return new AlertDialog.Builder(this).setTitle(R.string.dialog_error_title).setMessage(id)
				.setPositiveButton(R.string.menu_ok, null).create();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.drawinglistaccess_grant) {
			sendResult();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		drawingId = intent.getStringExtra("drid");
		setContentView(R.layout.drawinglistaccess);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(R.string.drawinglistaccess_title);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		phoneInput = (EditText) findViewById(R.id.drawinglistaccess_phone);
		// Pre-filled with "+" and the account's calling code, so the field is not empty even
		// before the user types anything.
		phoneInput.setText("+" + TalleRoApplication.getAccountStore().account.callingCode());

		View button = findViewById(R.id.drawinglistaccess_grant);
		button.setOnClickListener(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			finish();
			return true;
		}
		return false;
	}
}
