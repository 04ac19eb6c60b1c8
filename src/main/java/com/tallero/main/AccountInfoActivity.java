package com.tallero.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.session.ChatSession;
import app.util.ListItemInfo;

/**
 * Provides account information access. On refresh a thread waits for the
 * account data from the server.
 */
public class AccountInfoActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, Runnable {
  
  AppLicenseStore user;
  ProgressDialog progressDialog;
  ListView listView;
  private Handler handler = new AccountInfoHandler(this);
  
  /**
   * Reacts on a click on the "refresh" option menu item. It requests and waits 
   * for account information from the server.
   */
  final void refresh() {
    // The old "ai" is removed before the request goes out. The waiting thread then only ends early
    // on a fresh reply, and a quick reply cannot be erased.
    TalleRoApplication.getSession().removeProperty("ai");
    // Indeterminate and not cancelable, so it stays until run() dismisses it.
    progressDialog = ProgressDialog.show(this, getResources().getString(R.string.dialog_loading), "", true, false);
    TalleRoApplication.sendGetInfo();
    // The wait runs off the UI thread and reports back through handler.
    new Thread(this).start();
  }

  /**
   * Opens the browser and navigates to the user's account pages on the 
   * internet with the help of an intent.
   */
  private void openWebPage() {
    Intent internetIntent = new Intent(Intent.ACTION_VIEW);
    internetIntent.setData(Uri.parse(TalleRoApplication.mypagesUrl(null)));
    startActivity(internetIntent);
  }

  /**
   * Reaction on intent response. If the registration has finished successfully
   * the activity will be closed.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode,resultCode,data);
    // The same value keys the update dialog in onCreateDialog and both registration requests. A
    // successful registration closes this screen.
    if(requestCode == 23899) {
      if(resultCode == Activity.RESULT_OK) finish();
    }
  }

  /**
   * See base class for more information.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.accountinfo);
    ActionBar supportActionBar = getSupportActionBar();
    supportActionBar.setTitle(R.string.accountinfo_title);
    supportActionBar.setDisplayHomeAsUpEnabled(true);

    user = TalleRoApplication.getAccountStore();

    listView = (ListView)findViewById(R.id.account_settings);
    listView.setAdapter(new IconListAdapter(this,R.layout.listitem_icontext2,new int[] {
        R.drawable.li_info,R.drawable.li_edit },0,new AccountInfoRowProvider(getResources(),user)));
    listView.setItemsCanFocus(false);
    listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    listView.setOnItemClickListener(this);

    // The busy flag is set before the prompt, so the update question is asked only once while the
    // flag stays set.
    if(TalleRoApplication.getSession().busy == false) {
      TalleRoApplication.getSession().busy = true;
      showDialog(23899);
    }
  }

  @Override
  protected Dialog onCreateDialog(int which) {
    AlertDialog.Builder builder;
    // Any other id is used as a string resource for the message, with a single OK button.
    if(which != 23899) {
      builder = new AlertDialog.Builder(this)
          .setTitle(R.string.dialog_info_title)
          .setMessage(which)
          .setNegativeButton(R.string.menu_ok, new AccountInfoCancelListener(this));
    } else {
      builder = new AlertDialog.Builder(this)
          .setTitle(R.string.dialog_info_title)
          .setMessage(R.string.accountinfo_dialog_update)
          .setPositiveButton(R.string.menu_yes, new AccountInfoRefreshListener(this))
          .setNegativeButton(R.string.menu_no, new AccountInfoDismissListener(this));
    }
    return builder.create();
  }

  /**
   * See base class for more information.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.accountinfo, menu);
    // Ordering is hidden for unlicensed accounts, and number change for accounts that are not
    // fully active.
    if(!user.account.isLicensed()) {
      MenuItem orderItem = menu.findItem(R.id.accountinfo_menu_order);
      if(orderItem!=null) orderItem.setVisible(false);
    }
    if(!user.account.isFullyActive()) {
      MenuItem changeNumItem = menu.findItem(R.id.accountinfo_menu_numberchange);
      if(changeNumItem!=null) changeNumItem.setVisible(false);
    }
    return true;
  }

  /**
   * Reaction on click events on the list rows. Based on the index of an
   * item, the appropriate action will be triggered.
   */
  @Override
  public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
    ListItemInfo listItemInfo = (ListItemInfo)parent.getItemAtPosition(pos);
    if(listItemInfo!=null) {
      // Indexes other than these two are ignored.
      switch(listItemInfo.index) {
      case 2062: // register
        startActivityForResult(new Intent(this, RegistrationActivity.class), 23899);
        break;
      case 2081: // order
        startActivity(new Intent(this, AccountOrderActivity.class));
        break;
      }
    }
  }

  /**
   * Reaction on option menu item selection. If the menu item matches one of the items of the 
   * option menu the according action will be called.
   * @return True if the option menu item could be found, else false.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch(item.getItemId()) {
    case R.id.accountinfo_menu_mypages:
      openWebPage();
      return true;
    case R.id.accountinfo_menu_refresh:
      refresh();
      return true;
    case R.id.accountinfo_menu_register:
      startActivityForResult(new Intent(this, RegistrationActivity.class), 23899);
      return true;
    case R.id.accountinfo_menu_order:
      startActivity(new Intent(this, AccountOrderActivity.class));
      return true;
    case R.id.accountinfo_menu_numberchange:
      startActivity(new Intent(this, AccountNumberChangeActivity.class));
      return true;
    case android.R.id.home:
      finish();
      return true;
    }
    return false;
  }

  /**
   * Waits for the server response and notifies the according handler.
   */
  @Override
  public void run() {
    ChatSession app = TalleRoApplication.getSession();
    long beginTime = System.currentTimeMillis();
    // Polls every 250 ms for up to 20000 ms. For example, about 5 s in, roughly 15000 is sent.
    long timeout = 20000L;
    long remainTime = timeout-(System.currentTimeMillis()-beginTime);
    boolean interrupted = false;
    while(!app.hasProperty("ai") && remainTime>0) {
      try {
        Thread.sleep(250);
      } catch(InterruptedException e) {
        interrupted = true;
      }
      // remainTime never exceeds 20000 here, so the cast to int loses nothing.
      if(!interrupted) handler.sendEmptyMessage((int)remainTime);
      remainTime = timeout-(System.currentTimeMillis()-beginTime);
    }
    if(progressDialog!=null) progressDialog.dismiss();
    // -1 ends the wait whether the reply came or the time ran out. Only the "ai" property tells
    // which.
    if(!interrupted) handler.sendEmptyMessage(-1);
  }
}
