/*
 * Lets the user recommend the app to a phone number and shows the server's verdict. A submit
 * clears the session property "ra", sends the recommendation and starts a worker thread running
 * run(). That thread polls for "ra" for up to 20 seconds and posts a numeric result code to
 * RecommendHandler. The handler, on the main thread, turns the code into status text or a dialog.
 * The worker holds no UI references and reaches the activity only through the handler.
 */
package com.tallero.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.session.ChatSession;
import app.track.ServiceAccount;
import app.util.IntentFactory;
import app.util.QueryParser;

import java.lang.ref.WeakReference;

public class RecommendAppActivity
    extends android.support.v7.app.AppCompatActivity
    implements View.OnClickListener, Runnable {

  private EditText senderName;
  private EditText recipientPhone;

  /**
   * Replaced on every submit; kept so onDestroy can interrupt the wait still in progress.
   */
  Thread workerThread = null;

  /**
   * Built while the activity is constructed on the main thread, so it binds to the main looper and
   * its messages reach the UI thread.
   */
  private final RecommendHandler messageHandler = new RecommendHandler(this);

  /**
   * Maps result codes from run() to UI feedback. It holds the activity weakly, so a pending
   * message does not keep a finished activity in memory.
   */
  private static class RecommendHandler
      extends Handler {

    private final WeakReference<RecommendAppActivity> activityRef;

    public RecommendHandler(RecommendAppActivity activity) {
      activityRef = new WeakReference<>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
      RecommendAppActivity activity = activityRef.get();
      // The activity may already have been collected by the time a late message arrives; the code
      // is then dropped.
      if (activity == null) {
        return;
      }

      switch (msg.what) {

        case 200:
          // success
          activity.showStatus("");
          activity.showDialog(R.string.recommendapp_status_ok);
          break;

        case 901:
          // invalid account
          activity.showStatusResource(R.string.recommendapp_status_invalidaccount);
          break;

        case 902:
          // user already exists
          activity.showStatusResource(R.string.recommendapp_status_useralreadyexists);
          break;

        case 903:
          // phone already recommended
          activity.showStatusResource(R.string.recommendapp_status_alreadyrecommended);
          break;

        case 905:
          // maximum count recommended
          activity.showStatusResource(R.string.recommendapp_status_maxcountrecommended);
          break;

        case 908:
          // campaign not available
          activity.showStatusResource(R.string.recommendapp_status_campaignnotavailable);
          break;

        // 999 is what RecommendResponse yields when the reply cannot be parsed, has the wrong
        // command or lacks "st".
        case 999:
          activity.showStatusResource(R.string.operation_failed_timeout);
          break;

        // 23487 is what run() sends when no "ra" reply appeared within 20 seconds.
        case 23487:
          activity.showStatusResource(R.string.operation_failed_timeout);
          break;

        // Any other code is formatted into the generic failure text; for example, 904 fills
        // operation_failed_generic with 904.
        default:
          activity.showStatus(activity.getResources().getString(R.string.operation_failed_generic, msg.what));
          break;
      }
    }

  }

  /**
   * A null argument means a request is in flight: the spinner shows and the status text hides. Any
   * string, even "", hides the spinner and shows that text.
   */
  private void showStatus(String s) {
    if (s == null) {
      ((ProgressBar) findViewById(R.id.recommendapp_inprogress)).setVisibility(View.VISIBLE);
      ((TextView) findViewById(R.id.recommendapp_status)).setVisibility(View.GONE);

    } else {
      ((ProgressBar) findViewById(R.id.recommendapp_inprogress)).setVisibility(View.GONE);
      ((TextView) findViewById(R.id.recommendapp_status)).setText(s);
      ((TextView) findViewById(R.id.recommendapp_status)).setVisibility(View.VISIBLE);
    }
  }

  private void showStatusResource(int resId) {
    showStatus(getResources().getString(resId));
  }

  /**
   * "ra" is removed before sending, so the poll in run() cannot pick up a reply left over from an
   * earlier submit.
   */
  private void submitRecommendation(String sender, String recipient) {
    TalleRoApplication.getSession().removeProperty("ra");

    TalleRoApplication.sendRecommendation(sender, recipient);

    showStatus(null);
    workerThread = new Thread(this);
    workerThread.start();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // A cancelled picker gives a result other than RESULT_OK and is ignored. In the 10050 case, a
    // contact without a usable phone entry leaves the field as it was.
    if (resultCode == RESULT_OK) {
      switch (requestCode) {
        case 10050:
          // select phone number from contact book
          Uri contactData = data.getData();
          ContactInfo pickedContact = ContactInfo.fromContactUri(getContentResolver(), contactData);
          if (pickedContact != null) {
            ((EditText) findViewById(R.id.recommendapp_recipientphone)).setText(pickedContact.phone);
          }
          break;

        default:
          break;
      }
    }
  }

  @Override
  public void onClick(View v) {
    int itemId = v.getId();
    if (itemId == R.id.recommendapp_submit) {
      String sender = senderName.getText().toString();
      String recipient = recipientPhone.getText().toString();
      // The length check below applies to the normalized number, not to the raw text.
      recipient = ServiceAccount.normalizeNumber("", recipient);

      // Normalized numbers shorter than 8 characters are rejected with a dialog, and nothing is
      // sent.
      if (recipient.length() < 8) {
        showDialog(R.string.registration_dialog_phonenumberistooshort);

      } else {
        submitRecommendation(sender, recipient);
      }

    } else if (itemId == R.id.recommendapp_pickcontact) {
      Intent intent = IntentFactory.createPickContactIntent();
      startActivityForResult(intent, 10050);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.recommendapp);

    android.support.v7.app.ActionBar actionBar = getSupportActionBar();
    actionBar.setTitle(R.string.recommendapp_title);
    actionBar.setDisplayHomeAsUpEnabled(true);

    Button btnSubmit = (Button) findViewById(R.id.recommendapp_submit);
    btnSubmit.setOnClickListener(this);

    ImageButton pickContact = (ImageButton) findViewById(R.id.recommendapp_pickcontact);
    pickContact.setOnClickListener(this);

    CheckBox chkAccept = (CheckBox) findViewById(R.id.recommendapp_accepttco);
    chkAccept.setOnClickListener(new RecommendCheckListener(this, btnSubmit));

    recipientPhone = (EditText) findViewById(R.id.recommendapp_recipientphone);
    // The recipient field starts with "+" and the calling code of the stored account.
    recipientPhone.setText("+" + TalleRoApplication.getAccountStore().account.callingCode());

    senderName = (EditText) findViewById(R.id.recommendapp_sendername);

    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    TextView lbeEULALink = (TextView) findViewById(R.id.recommendapp_tcolink);
    lbeEULALink.setLinksClickable(true);
    lbeEULALink.setMovementMethod(LinkMovementMethod.getInstance());
    String eula = getResources().getString(R.string.recommendapp_tcolink);
    lbeEULALink.setText(Html.fromHtml(eula));

    // The first call passes "" so the screen opens with the spinner hidden and an empty status
    // line.
    showStatus("");
  }

  /**
   * Dialog ids are string resource ids and also serve as the message. Only the success message
   * gets RecommendFinishListener; every other message gets RecommendNoOpListener.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    AlertDialog.Builder builder;
    android.content.DialogInterface.OnClickListener buttonClickListener;

    switch (id) {
      case R.string.recommendapp_status_ok:
        builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_info_title);
        builder.setMessage(id);
        buttonClickListener = new RecommendFinishListener(this);
        break;

      default:
        builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_info_title);
        builder.setMessage(id);
        buttonClickListener = new RecommendNoOpListener(this);
        break;
    }

    builder.setPositiveButton(R.string.menu_ok, buttonClickListener);
    return builder.create();
  }

  @Override
  protected void onDestroy() {
    // The interrupt keeps the worker from posting a result to this finished activity.
    super.onDestroy();
    if (workerThread != null) {
      try {
        workerThread.interrupt();

      } catch (Exception ex) {
        // ignored
      }
    }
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
   * Polls the session every 250 ms until "ra" appears or 20 seconds pass. An interrupt during a
   * sleep does not end the loop early; it only stops the final message from being sent.
   */
  @Override
  public void run() {
    ChatSession chatSession = TalleRoApplication.getSession();
    long t = System.currentTimeMillis();
    long timeout = t + 20_000L;
    boolean interrupted = false;

    t = timeout - System.currentTimeMillis();
    while (chatSession.hasProperty("ra") == false && t > 0) {
      try {
        Thread.sleep(250);

      } catch (InterruptedException ex) {
        interrupted = true;
      }
      t = timeout - System.currentTimeMillis();
    }

    if (interrupted == false) {
      RecommendResponse resp = null;
      String rr = (String) chatSession.getProperty("ra");
      if (rr != null) {
        resp = new RecommendResponse(rr);
      }
      // If no reply arrived, 23487 is sent; otherwise the parsed result code is sent.
      messageHandler.sendEmptyMessage(resp != null ? resp.resultCode : 23487);
    }
  }

  /**
   * Reads the result code from the server reply. The code comes from "st", defaulting to 999, only
   * when the first segment's "cmd" is RECAPPRECV. Every other shape gives 999.
   */
  class RecommendResponse {

    final int resultCode;

    RecommendResponse(String serverResponse) {
      QueryParser parser = new QueryParser(serverResponse);
      if (parser.nextSegment()) {
        String cmd = parser.getParamOrDefault("cmd", "AAA");
        if (cmd.compareTo("RECAPPRECV") == 0) {
          resultCode = parser.getInt("st", 999);

        } else {
          resultCode = 999;
        }
      } else {
        resultCode = 999;
      }
    }

  }

}
