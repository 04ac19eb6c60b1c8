package com.tallero.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.session.ChatSession;
import app.track.ServiceAccount;
import app.util.QueryParser;

/**
 * Starts communication with the server and after the other party has sent data 
 * reports the result back to the user.
 */
public class AccountNumberChangeActivity extends AppCompatActivity implements View.OnClickListener, Runnable {
  
  /**
   * Contains the status parsed from the server's response.
   */
  class ChangeResult {
    /**
     * The status is "st" from the first segment of the reply. It is 0 when the key or the segment
     * is missing.
     */
    public final int status;
    public ChangeResult(String result) {
      QueryParser qp = new QueryParser(result);
      if(qp.nextSegment()) {
        status = qp.getInt("st", 0);
      } else {
        status = 0;
      }
    }
  }
  
  private Handler handler = new AccountNumberChangeHandler(this);
  private EditText phoneNumberInput;
  private Thread thread;
  
  /**
   * Sends the phone number to the server. The response will be awaited in a background thread.
   * @param number The phone number of the user.
   */
  private void submitNumber(final String number) {
    TalleRoApplication.getSession().removeProperty("nc");
    TalleRoApplication.sendReset(number);
    showStatus(null);
    // Kept so onDestroy can interrupt the wait.
    thread = new Thread(this);
    thread.start();
  }

  /**
   * When called with null parameter a progress bar will be displayed. Else
   * the given status text will be shown. 
   * @param text The status text to show.
   */
  void showStatus(final String text) {

    if(text==null) {
      ((ProgressBar)findViewById(R.id.accountnumberchange_inprogress)).setVisibility(View.VISIBLE);
      ((TextView)findViewById(R.id.accountnumberchange_status)).setVisibility(View.GONE);
    } else {
      ((ProgressBar)findViewById(R.id.accountnumberchange_inprogress)).setVisibility(View.GONE);
      ((TextView)findViewById(R.id.accountnumberchange_status)).setText(text);
      ((TextView)findViewById(R.id.accountnumberchange_status)).setVisibility(View.VISIBLE);
    }
  }
  
  final void showStatusResource(final int resourceId) {
    showStatus(getResources().getString(resourceId));
  }
  
  /**
   * Listens to clicks on the start button. If the phone number is entered 
   * correctly, a request to the server will be sent. The response from 
   * the server will be awaited in a background thread. 
   * If the phone number is too short the user will be notified.
   */
  @Override
  public void onClick(View v) {
    if(v.getId()==R.id.accountnumberchange_start) {
      final String phoneNumber = ServiceAccount.normalizeNumber("", phoneNumberInput.getText().toString());
      // An empty number passes and is submitted. Lengths from 1 to 7 are refused; for example, a
      // normalized "+49123" of 6 characters shows the too-short dialog.
      if(phoneNumber.length()!=0&&phoneNumber.length()<8) {
        showDialog(R.string.registration_dialog_phonenumberistooshort);
      } else {
        submitNumber(phoneNumber);
      }
    }
  }

  /**
   * See base class for more information.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.accountnumberchange);
    ActionBar supportActionBar = getSupportActionBar();
    supportActionBar.setTitle(R.string.accountnumberchange_title);
    supportActionBar.setDisplayHomeAsUpEnabled(true);

    phoneNumberInput = (EditText)findViewById(R.id.accountnumberchange_phonenumber);
    // Prefilled with "+" and the calling code for the device's country.
    phoneNumberInput.setText("+"+ServiceAccount.callingCodeOf(TalleRoApplication.getCountryCode()));

    ((Button)findViewById(R.id.accountnumberchange_start)).setOnClickListener(this);

    // An empty status hides the progress bar and shows an empty text.
    showStatus("");
  }

  @Override
  protected Dialog onCreateDialog(int which) {
    AlertDialog.Builder builder;
    // Only the success message gets AccountNumberChangeFinishListener. Any other id is shown as a
    // message with AccountNumberChangeCancelListener.
    if(which!=R.string.accountnumberchange_dialog_successful) {
      builder = new AlertDialog.Builder(this);
      builder.setTitle(R.string.dialog_info_title);
      builder.setMessage(which);
      builder.setPositiveButton(R.string.menu_ok, new AccountNumberChangeCancelListener(this));
    } else {
      builder = new AlertDialog.Builder(this);
      builder.setTitle(R.string.dialog_info_title);
      builder.setMessage(which);
      builder.setPositiveButton(R.string.menu_ok, new AccountNumberChangeFinishListener(this));
    }
    return builder.create();
  }

  /**
   * If the home menu item has been selected the activity will be closed.
   * @return True if the home menu item has been selected, else false.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch(item.getItemId()) {
    case android.R.id.home:
      finish();
      return true;
    default:
      return false;
    }
  }

  /**
   * Handles a request to the server. This thread waits for the server response and
   * notifies the according handler.
   */
  @Override
  public void run() {
    ChatSession app = TalleRoApplication.getSession();
    long beginTime = System.currentTimeMillis();
    // Polls "nc" every 250 ms for up to 20000 ms.
    long timeout = 20000L;
    long remainTime = timeout-(System.currentTimeMillis()-beginTime);
    boolean interrupted = false;
    while(!app.hasProperty("nc")&&remainTime>0) {
      try {
        Thread.sleep(250);
      } catch(InterruptedException e) {
        interrupted = true; // possible cause: user left activity
      }
      remainTime = timeout-(System.currentTimeMillis()-beginTime);
    }
    // Nothing is sent after an interrupt, so an activity that was left gets no message.
    if(!interrupted) {
      // send message
      ChangeResult result = null;
      String value = (String)app.getProperty("nc");
      if(value!=null) result = new ChangeResult(value);
      // 23487 is sent when no reply arrived in time. Otherwise the parsed status is sent, which is
      // 0 when absent.
      handler.sendEmptyMessage((result!=null)?result.status:23487);
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if(thread != null) {
      try {
        // Wakes the polling thread from its sleep so it stops without posting a result.
        thread.interrupt();
      } catch(Exception ignored) {
      }
    }
  }
}
