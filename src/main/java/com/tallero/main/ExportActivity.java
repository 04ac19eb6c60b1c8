/*
 * Export screen where the user ticks devices, landmarks or both and then confirms. Confirming
 * sends a place update, then a worker thread waits up to 30 seconds for the session to gain an
 * "ex" property. Countdown ticks and the end signal go to ExportMessageHandler. Dialog 170 shows
 * the text built from result, or a generic failure if result is null.
 */
package com.tallero.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import app.billing.NetResult;
import app.session.ChatSession;

public class ExportActivity extends AppCompatActivity implements View.OnClickListener, Runnable {
	private Handler handler = new ExportMessageHandler(this);
	private CheckBox devicesCheckBox;
	private CheckBox landmarksCheckBox;
	private Button confirmButton;

	NetResult result;

	ProgressDialog progressDialog;

	private void startExport() {
		// Reset so a result from an earlier export is not shown for this one.
		result = null;
		progressDialog = ProgressDialog.show(this, getResources().getString(R.string.dialog_processing), "", true,
				false);
		new Thread(this).start();
	}

	@Override
	public void onClick(View v) {
		// Every click on either box or on the button lands here; with neither box ticked, the
		// button is disabled.
		if (!devicesCheckBox.isChecked() && !landmarksCheckBox.isChecked()) {
			confirmButton.setEnabled(false);
		} else {
			// A disabled view receives no clicks, so a click reaching the else branch comes from a
			// checkbox. That click only re-enables the button, and a later click on the button
			// starts the export.
			if (confirmButton.isEnabled()) {
				if (v.getId() == R.id.export_confirm) {
					// Cleared before sending so the wait in run ends only on an "ex" property set
					// after this request.
					TalleRoApplication.getSession().removeProperty("ex");
					TalleRoApplication.sendPlaceUpdate(null, devicesCheckBox.isChecked(), landmarksCheckBox.isChecked());
					startExport();
				}
			} else {
				confirmButton.setEnabled(true);
			}

		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.export);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.export_title);
		actionBar.setDisplayHomeAsUpEnabled(true);

		confirmButton = (Button) findViewById(R.id.export_confirm);
		devicesCheckBox = (CheckBox) findViewById(R.id.export_devices);
		landmarksCheckBox = (CheckBox) findViewById(R.id.export_landmarks);

		confirmButton.setOnClickListener(this);
		devicesCheckBox.setOnClickListener(this);
		landmarksCheckBox.setOnClickListener(this);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs are built once per id, so the text chosen here stays for later showings.
		if (id == 170) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setNegativeButton(R.string.menu_ok, new ExportDialogClickListener(this));

			if (result != null) {
				ErrorDialogText dialogText = new ErrorDialogText(getResources(), result, false);
				builder.setTitle(dialogText.title);
				builder.setMessage(dialogText.message);

				String groupId = TalleRoApplication.getSession().groupId;
				// When the session has a group id, it is shown in an editable text field below the
				// message.
				if (groupId != null) {
					EditText input = new EditText(this);
					input.setText(groupId);
					builder.setView(input);
				}
				// Consumed here so it is not shown again.
				result = null;
			} else {
				builder.setTitle(R.string.dialog_error_title);
				// The generic failure text is formatted with the code 999.
				builder.setMessage(getResources().getString(R.string.operation_failed_generic, 999));
			}
			return builder.create();
		}
		return null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
		}
		return false;
	}

	@Override
	public void run() {
		ChatSession session = TalleRoApplication.getSession();

		long now = System.currentTimeMillis();
		long timeout = now + 30000L;

		long delta = timeout - System.currentTimeMillis();
		while (true) {
			// Stops once the "ex" property appears or 30 seconds pass, checking every 250 ms.
			if (session.hasProperty("ex") || delta <= 0L)
				break;

			try {
				Thread.sleep(250L);
			} catch (InterruptedException e) {
			}

			// The milliseconds left are sent as the message code, and -1 follows after the loop.
			handler.sendEmptyMessage((int)delta);
			delta = timeout - System.currentTimeMillis();
		}
		handler.sendEmptyMessage(-1);
	}
}
