/*
 * Runs a two-step phone registration. Step one picks a country and number; submit clears the
 * session property "rd", sends the request and starts a worker that waits up to 20 seconds for
 * "rd", then posts a status to messageHandler. Step two is shown while "rd" exists. It checks a
 * typed security code against the parsed server data, then saves the account and reinitializes the
 * session. updateStepVisibility derives which step is visible purely from whether "rd" is present.
 */
package com.tallero.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import app.session.ChatSession;
import app.track.ServiceAccount;
import app.util.DataUtils;

public class RegistrationActivity
    extends android.support.v7.app.AppCompatActivity
    implements View.OnClickListener, AdapterView.OnItemSelectedListener, Runnable {

  private Spinner countrySpinner;
  private EditText phoneNumber;

  /**
   * Parallel to the country spinner's entries; an empty string at a position means no real country
   * is chosen.
   */
  private String[] countryIds;

  /**
   * Kept so onDestroy can interrupt the wait started by the latest submit.
   */
  Thread workerThread = null;
  private Handler messageHandler = new RegistrationHandler(this);

  /**
   * "rd" is cleared before sending, so run() only sees the reply to this request and step one
   * stays visible meanwhile.
   */
  private void submitRegistration(String countryID, String recommendKey, String phoneNumber) {
    TalleRoApplication.getSession().removeProperty("rd");

    TalleRoApplication.sendRegistration(countryID, recommendKey, phoneNumber);

    showStatus(null);
    workerThread = new Thread(this);
    workerThread.start();
  }

  /**
   * A null argument shows the progress spinner and hides the status text. Any string, including
   * "", hides the spinner and shows the text.
   */
  void showStatus(String s) {

    if (s == null) {
      ((ProgressBar) findViewById(R.id.registration_inprogress)).setVisibility(View.VISIBLE);
      ((TextView) findViewById(R.id.registration_status)).setVisibility(View.GONE);

    } else {
      ((ProgressBar) findViewById(R.id.registration_inprogress)).setVisibility(View.GONE);
      ((TextView) findViewById(R.id.registration_status)).setText(s);
      ((TextView) findViewById(R.id.registration_status)).setVisibility(View.VISIBLE);
    }
  }

  /**
   * An index outside countryIds yields just "+", so the phone field never ends up empty.
   */
  private String countryPrefix(int selectedIndex) {
    if (selectedIndex >= 0 && selectedIndex < countryIds.length) {
      return "+" + ServiceAccount.callingCodeOf(countryIds[selectedIndex]);
    }
    return "+";
  }

  /**
   * Step one is shown while "rd" is absent, and step two once the server reply is stored.
   */
  final void updateStepVisibility() {
    ChatSession sess = TalleRoApplication.getSession();
    boolean confirmed = sess.hasProperty("rd");
    ((LinearLayout) findViewById(R.id.registration_step1)).setVisibility(confirmed == false ? View.VISIBLE : View.GONE);
    ((LinearLayout) findViewById(R.id.registration_step2)).setVisibility(confirmed == false ? View.GONE : View.VISIBLE);
  }

  final void showStatusResource(int resId) {
    showStatus(getResources().getString(resId));
  }

  @Override
  public void onClick(View v) {
    int itemId = v.getId();
    if (itemId == R.id.registration_submit) {
      // countryIds is indexed directly by the spinner position, so the string array and the
      // spinner entries must stay the same length.
      String countryId = countryIds[countrySpinner.getSelectedItemPosition()];
      if (countryId.length() == 0) {
        showDialog(R.string.registration_dialog_countrynotselected);
        return;
      }

      // Registration always sends the fixed key "DEFAULT".
      String recommendKey = "DEFAULT";

      String phone = phoneNumber.getText().toString();
      phone = ServiceAccount.normalizeNumber("", phone);

      // Normalized numbers under 8 characters are rejected, and no request is sent.
      if (phone.length() < 8) {
        showDialog(R.string.registration_dialog_phonenumberistooshort);

      } else {
        submitRegistration(countryId, recommendKey, phone);
      }

    } else if (itemId == R.id.registration_confirm) {
      // confirm security code
      String secutityCode = ((EditText) findViewById(R.id.registration_securitycode)).getText().toString().trim();
      // Only digits are kept. For example, "12 34-5" becomes "12345", which passes the five-digit
      // minimum.
      String numericCode = DataUtils.filterChars(secutityCode, "0123456789", false);

      if (numericCode.length() < 5) {
        showDialog(R.string.registration_dialog_invalidsecuritycode);
        return;
      }

      ServiceAccount serverData = ServiceAccount.parse((String) TalleRoApplication.getSession().getProperty("rd"));
      // If "rd" is missing or unparseable, only the steps are refreshed, which returns the screen
      // to step one.
      if (serverData != null) {
        if (serverData.endsWithTimestamp(numericCode) == false) {
          showDialog(R.string.registration_dialog_invalidsecuritycode);

        } else {
          int statusDialog;
          boolean saved = TalleRoApplication.getAccountStore().saveAccount(serverData);
          // "rd" is removed only after a successful save, so a failed save leaves step two open
          // for another try.
          if (saved == true) {
            TalleRoApplication.getSession().removeProperty("rd");
            TalleRoApplication.initSession();
            statusDialog = R.string.registration_dialog_successful;

          } else {
            statusDialog = R.string.registration_failed_failedtosavedata;
          }

          showDialog(statusDialog);
        }

      } else {
        updateStepVisibility();
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.registration);

    android.support.v7.app.ActionBar actionBar = getSupportActionBar();
    actionBar.setTitle(R.string.registration_title);
    actionBar.setDisplayHomeAsUpEnabled(true);

    countryIds = getResources().getStringArray(R.array.registration_countryid_values);
    ServiceAccount serverData = TalleRoApplication.getAccountStore().account;

    Button btnSubmit = (Button) findViewById(R.id.registration_submit);
    btnSubmit.setOnClickListener(this);

    Button btnConfirm = (Button) findViewById(R.id.registration_confirm);
    btnConfirm.setOnClickListener(this);

    CheckBox chkAccept = (CheckBox) findViewById(R.id.registration_accepttco);
    chkAccept.setOnClickListener(new RegistrationCheckListener(this, btnSubmit));

    phoneNumber = (EditText) findViewById(R.id.registration_phonenumber);

    countrySpinner = (Spinner) findViewById(R.id.registration_country);
    // A negative index (country code not in the list) is clamped to the first entry.
    int selectedIndex = DataUtils.indexOfString(TalleRoApplication.getCountryCode(), getResources().getStringArray(R.array.registration_countryid_values));
    selectedIndex = Math.max(0, selectedIndex);
    countrySpinner.setSelection(selectedIndex);
    countrySpinner.setOnItemSelectedListener(this);

    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    TextView lbeEULALink = (TextView) findViewById(R.id.registration_tcolink);
    lbeEULALink.setLinksClickable(true);
    lbeEULALink.setMovementMethod(LinkMovementMethod.getInstance());
    String eula = getResources().getString(R.string.registration_tcolink);
    lbeEULALink.setText(Html.fromHtml(eula));

    // The screen starts with the spinner hidden, and the visible step follows any "rd" still in
    // the session.
    showStatus("");
    updateStepVisibility();
  }

  /**
   * The dialog id doubles as its message resource. Only the success message gets
   * RegistrationFinishListener; all others get RegistrationCancelListener.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    AlertDialog.Builder builder;
    android.content.DialogInterface.OnClickListener buttonClickListener;

    switch (id) {
      case R.string.registration_dialog_successful:
        builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_info_title);
        builder.setMessage(id);
        buttonClickListener = new RegistrationFinishListener(this);
        break;

      default:
        builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_info_title);
        builder.setMessage(id);
        buttonClickListener = new RegistrationCancelListener(this);
        break;
    }

    builder.setPositiveButton(R.string.menu_ok, buttonClickListener);
    return builder.create();
  }

  /**
   * No items are added here; returning true still lets the menu display.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    return true;
  }

  @Override
  protected void onDestroy() {
    // The interrupt stops the worker from posting a status to this destroyed activity.
    super.onDestroy();
    if (workerThread != null) {
      try {
        workerThread.interrupt();

      } catch (Exception ex) {
        // ignored
      }
    }
  }

  /**
   * Choosing a country replaces the whole phone field with that country's "+" prefix, discarding
   * any digits already typed.
   */
  @Override
  public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    switch (parent.getId()) {
      case R.id.registration_country:
        phoneNumber.setText(countryPrefix(position));
        break;

      default:
        break;
    }
  }

  @Override
  public void onNothingSelected(AdapterView<?> parent) {
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        return true;

      default:
        return false;
    }
  }

  /**
   * Checks for "rd" every 250 ms for at most 20 seconds. An interrupted sleep does not leave the
   * loop; it only suppresses the message at the end.
   */
  @Override
  public void run() {
    ChatSession chatSession = TalleRoApplication.getSession();
    long t = System.currentTimeMillis();
    long timeout = t + 20_000L;
    boolean interrupted = false;

    t = timeout - System.currentTimeMillis();
    while (chatSession.hasProperty("rd") == false && t > 0) {
      try {
        Thread.sleep(250);

      } catch (InterruptedException ex) {
        interrupted = true;
      }
      t = timeout - System.currentTimeMillis();
    }

    if (interrupted == false) {
      ServiceAccount resp = ServiceAccount.parse((String) chatSession.getProperty("rd"));
      // If "rd" is missing or unparseable, 23487 is sent; otherwise the parsed status is sent.
      messageHandler.sendEmptyMessage(resp != null ? resp.status : 23487);
    }
  }

}
