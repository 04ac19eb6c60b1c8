/*
 * Lets the user pick a speed-range option and a bark-limit option for one device and sends them
 * together as one command. onCreate records the account login and the device phone from the
 * launching Intent. Choosing any speed-range entry except the first shows the submit panel. The
 * submit button or the matching menu item then runs submitCommand, which builds the text from the
 * two spinners' value arrays.
 */
package com.tallero.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

public class DevicePlusAutoActivity extends android.support.v7.app.AppCompatActivity implements AdapterView.OnItemSelectedListener, View.OnClickListener {

  /**
   * Login of the current account, read once in onCreate and handed to createCommand.
   */
  private String accountKey;
  /**
   * Taken from the "phone" Intent extra and used to find the device in the session contacts.
   */
  private String devicePhone;

  /**
   * Any positive value shows the panel and zero or less hides it, so a spinner position can be
   * passed in directly.
   */
  private void setSubmitPanelVisible(int value) {
    LinearLayout panel = (LinearLayout)findViewById(R.id.deviceplusauto_submitpanel);
    panel.setVisibility(value > 0 ? View.VISIBLE : View.GONE);
  }

  private void submitCommand() {

    // The spinner position indexes a parallel value array, so its entries must line up with the
    // spinner's displayed entries.
    String template = getResources().getStringArray(R.array.deviceplusauto_speedrange_values)[((Spinner)findViewById(R.id.deviceplusauto_speedrange)).getSelectedItemPosition()];
    // An empty value for the chosen speed range means there is nothing to send, so it returns
    // without any message.
    if (template == null || template.length() == 0) {
      return;
    }

    String barkLimit = getResources().getStringArray(R.array.deviceplusauto_barklimit_values)[((Spinner)findViewById(R.id.deviceplusauto_barklimit)).getSelectedItemPosition()];
    // Every "##" in the template takes the bark-limit value, e.g. "AB##C" with "12" becomes
    // "AB12C", five characters, which passes the check below.
    String value = template.replace("##", barkLimit);
    if (value == null || value.length() < 5) {
      Toast.makeText(this, R.string.deviceinfo_failedtosendmessage, Toast.LENGTH_SHORT).show();
      return;
    }

    // The created command's text is passed on with a "cmd:" prefix. The activity closes only after
    // that call returns.
    TalleRoApplication.locate(1,40,0,"cmd:" + TalleRoApplication.getSession().contacts.findDevice(devicePhone).createCommand(304, accountKey, value, true).text);
    Toast.makeText(this, R.string.deviceinfo_gprscommandsent, Toast.LENGTH_SHORT).show();
    finish();
  }

  @Override
  public void onClick(View src) {
    if (src.getId() == R.id.deviceplusauto_submit) {
      submitCommand();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.deviceplusauto);

    android.support.v7.app.ActionBar bar = getSupportActionBar();
    bar.setTitle(R.string.deviceplusauto_title);
    bar.setDisplayHomeAsUpEnabled(true);

    accountKey = TalleRoApplication.getAccountStore().account.login;

    Intent intent = getIntent();
    devicePhone = intent.getStringExtra("phone");

    ((Spinner)findViewById(R.id.deviceplusauto_speedrange)).setOnItemSelectedListener(this);
    ((Button)findViewById(R.id.deviceplusauto_submit)).setOnClickListener(this);
  }

  @Override
  public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
    if (parent.getId() == R.id.deviceplusauto_speedrange) {
      // Position 0 hides the submit panel and any later entry shows it.
      setSubmitPanelVisible(pos);
    }
  }

  @Override
  public void onNothingSelected(AdapterView<?> parent) {
    setSubmitPanelVisible(0);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem opt) {

    switch (opt.getItemId()) {
    // The menu item shares the button's id, so both submit paths run the same code.
    case R.id.deviceplusauto_submit:
      submitCommand();
      return true;

    case android.R.id.home:
      finish();
      return true;
    }

    return false;
  }

}
