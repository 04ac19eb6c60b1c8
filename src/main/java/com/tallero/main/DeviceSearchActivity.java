/*
 * Asks for a device id, plus a password while that section is shown, then requests the device's
 * configuration and waits for the answer on a background thread. startSearch clears the session's
 * "dc" property, sends the request and starts run, which polls until "dc" appears. run passes the
 * outcome to the Handler as a message. The message carries the result's status, or a fixed code
 * when no result arrived within 20 seconds.
 */
package com.tallero.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.session.ChatSession;
import app.track.Assignment;
import app.util.DataUtils;

public class DeviceSearchActivity extends android.support.v7.app.AppCompatActivity
  implements View.OnClickListener, Runnable {

  String deviceId = null;
  String password = null;

  /**
   * From the "devicetype" extra, 7 when absent; it is sent with the request and picks the hint for
   * the id field.
   */
  private int deviceType;
  private AppLicenseStore accountStore;
  private Handler handler = new ScanResultHandler(this);

  private void startSearch(String deviceId, String password) {
    if (deviceId == null) {
      return;
    }
    this.deviceId = deviceId;
    // A password of one character or none is kept as null in the field, but the argument as given
    // is what gets sent.
    this.password = password.length() > 1 ? password : null;
    // Clearing the old result first keeps run from taking an earlier answer for this one.
    TalleRoApplication.getSession().removeProperty("dc");
    TalleRoApplication.sendDeviceConfig(deviceId,password,deviceType);
    (new Thread(this)).start();
  }

  void setPasswordVisible(boolean value) {
    LinearLayout section = (LinearLayout)findViewById(R.id.devicesearch_password_section);
    section.setVisibility(value ? View.VISIBLE : View.GONE);
    if (value) {
      ((EditText)findViewById(R.id.devicesearch_password)).requestFocus();
    }
  }

  /**
   * Null shows the progress bar; any other text, even empty, hides it and shows the text instead.
   */
  void showStatus(String value) {

    if (value == null) {
      ((ProgressBar)findViewById(R.id.devicesearch_inprogress)).setVisibility(View.VISIBLE);
      ((TextView)findViewById(R.id.devicesearch_status)).setVisibility(View.GONE);
    }
    else {
      ((ProgressBar)findViewById(R.id.devicesearch_inprogress)).setVisibility(View.GONE);
      ((TextView)findViewById(R.id.devicesearch_status)).setText(value);
      ((TextView)findViewById(R.id.devicesearch_status)).setVisibility(View.VISIBLE);
    }
  }

  final void showError(int resId) {
    showStatus(getResources().getString(resId));
  }

  final boolean isPasswordSectionVisible() {
    LinearLayout section = (LinearLayout)findViewById(R.id.devicesearch_password_section);
    return section.getVisibility() == View.VISIBLE;
  }

  @Override
  public void onClick(View src) {
    switch (src.getId()) {

    case R.id.devicesearch_retrieve:
      String deviceIdValue = DataUtils.filterAlphanumeric(((EditText)findViewById(R.id.devicesearch_deviceid)).getText().toString().trim(),false);
      String password = ((EditText)findViewById(R.id.devicesearch_password)).getText().toString().trim();
      boolean passwordVisible = isPasswordSectionVisible();

      // After filtering, ids shorter than five characters are rejected; a password shorter than
      // four is rejected only while its section is visible.
      if (deviceIdValue.length() < 5) {
        showError(R.string.devicesearch_error_deviceidempty);
      }
      else if (passwordVisible && password.length() < 4) {
        showError(R.string.devicesearch_error_passwordempty);
      }
      else {
        // Ids starting with 0 go through the account's internationalNumber before the search
        // starts.
        if (deviceIdValue.startsWith("0")) {
          deviceIdValue = accountStore.account.internationalNumber(deviceIdValue);
        }
        startSearch(deviceIdValue,password);
      }

      break;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.devicesearch);

    setTitle(R.string.devicesearch_title);
    setFinishOnTouchOutside(false);

    Intent intent = getIntent();
    this.deviceType = intent.getIntExtra("devicetype", 7);
    this.accountStore = TalleRoApplication.getAccountStore();

    // Empty text hides the progress bar and leaves a blank status line.
    showStatus("");

    EditText et = (EditText)findViewById(R.id.devicesearch_deviceid);
    et.setHint(this.deviceType == 7 ? R.string.devicesearch_deviceid : R.string.devicesearch_deviceid_or_phonenumber);

    findViewById(R.id.devicesearch_retrieve).setOnClickListener(this);

    setPasswordVisible(false);
  }

  @Override
  public void run() {
    ChatSession chatSession = TalleRoApplication.getSession();

    // wait up to 20 seconds for the search result
    long t = System.currentTimeMillis() + 20000;
    while (true) {
      long remaining = t - System.currentTimeMillis();
      // The check comes before the first sleep, so an answer already present ends the wait at
      // once.
      if (chatSession.hasProperty("dc") || remaining <= 0) {
        break;
      }
      try {
        Thread.sleep(250);
      }
      catch (InterruptedException interruptedexception) {
      }
    }

    Assignment result = (Assignment)chatSession.getProperty("dc");
    // With no result object, the fixed code 0x5bbf is sent in place of a status.
    this.handler.sendEmptyMessage(result != null ? result.status : 0x5bbf);
  }

}
