/*
 * Shows the tracked devices from the session's contacts in a filtered RecyclerView and lets the
 * user pick one, returned as "selectedphone" in the activity result, or add, edit, delete, share,
 * import and export devices through menus, a multi-select action mode and managed dialogs. Numeric
 * action codes from menus and callers all go through handleDeviceAction, which opens editor or
 * search screens whose results come back in onActivityResult. The session field devicePhone
 * carries the target phone from an action to the dialog built or prepared for it. loadDevice
 * starts run on a worker thread that polls the session for a result, stores it in pendingItem and
 * posts a message id to the handler, and onPrepareDialog then fills dialogs 170 and 171 from it.
 * In select-only mode every editing path is skipped, leaving only picking.
 */
package com.tallero.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import app.session.ChatSession;
import app.track.Assignment;
import app.track.DeviceList;
import app.track.TrackedDevice;
import app.track.TrackerCommand;
import app.billing.NetResult;
import app.gps.MarkerIcons;
import app.util.IntentFactory;

import java.util.List;

public class DeviceListActivity extends android.support.v7.app.AppCompatActivity
		implements android.widget.AdapterView.OnItemSelectedListener, ItemListAdapter.ItemActionListener, Runnable
{
	/**
	 * Dialog ids are passed to showDialog and switched on in onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_DELETE = 101;
	private static final int DIALOG_EXPORT = 102;
	private static final int DIALOG_APN_SETTINGS = 108;
	private static final int DIALOG_IMPORT = 160;
	/**
	 * Request codes tell apart the edit and search screen results in onActivityResult.
	 */
	private static final int REQUEST_CODE_DEVICE_EDIT = 100;
	private static final int REQUEST_CODE_SEARCH_DEVICE = 110;
	private static final int REQUEST_CODE_DEVICE_EDIT2 = 120;
	/**
	 * Posted to the handler by run when no result is found for pendingKey after polling.
	 */
	private static final int MESSAGE_SERVEROPERATIONERROR = 23487;
	/**
	 * Read from the "selectonly" intent extra; when true, the options menu, star toggles, long
	 * presses, icon taps and handleDeviceAction are all skipped.
	 */
	private boolean selectOnly;
	private ChatSession app;
	private Spinner filterSpinner;
	/**
	 * Holds the saved filter spinner position and the recent phones; its serialized form is passed
	 * to listNearby with every list build.
	 */
	private RecentPhoneStore filterPrefs;
	private ActionModeCallback actionModeCallback;
	/**
	 * Non-null only while selection mode is active: set in toggleSelectionMode and cleared in
	 * onDestroyActionMode.
	 */
	private android.support.v7.view.ActionMode actionMode;
	private ProgressDialog progressDialog;

	/**
	 * Receives message ids posted by run from the worker thread.
	 */
	private Handler handler = new DeviceListHandler(this);
	/**
	 * Set from the contact picker result (request code 10050) and used to prefill the phone in the
	 * export dialog.
	 */
	private ContactInfo pickedContact = null;
	private RecyclerView recyclerView;
	ItemListAdapter adapter;
	private static final int DIALOG_CHANGEPASSWORD = 111;
	private static final int DIALOG_SHARE = 112;
	/**
	 * Session property key that run polls for; set by loadDevice and cleared once read.
	 */
	private String pendingKey;
	/**
	 * Result read by run and used by onPrepareDialog for dialogs 170 and 171; null means nothing
	 * arrived.
	 */
	private NetResult pendingItem;

	/**
	 * Does nothing when no action mode is open, so it is safe to call outside selection mode.
	 */
	private void setMenuItemVisible(int resId, boolean visible)
	{
		if (actionMode == null) return;

		Menu menu = actionMode.getMenu();
		MenuItem item = menu.findItem(resId);
		if (item != null)
			item.setVisible(visible);
	}

	private void showMenuItem(Menu menu, int id)
	{
		MenuItem i = menu.findItem(id);
		if (i != null) i.setVisible(true);
	}

	/**
	 * Central dispatch for action codes; returns true when handled and false in select-only mode
	 * or for unknown codes, which onOptionsItemSelected passes back to the framework. Codes 10001,
	 * 10002 and 20201 leave the switch and open an editor below. For 10002 device must be
	 * non-null, since its phone and password are read.
	 */
	private boolean handleDeviceAction(int action, TrackedDevice device, int deviceTypeInt, String postaction)
	{
		if (selectOnly) return false;

		Intent i;
		switch (action)
		{
		// search for a device
		case 2087:
			// The search result is handled under REQUEST_CODE_SEARCH_DEVICE in onActivityResult.
			i = new Intent(DeviceListActivity.this, DeviceSearchActivity.class);
			i.putExtra("devicetype", deviceTypeInt);
			startActivityForResult(i, REQUEST_CODE_SEARCH_DEVICE);
			return true;

		// add, edit or add the demo device
		case 10001:
		case 10002:
		case 20201:
			// Break rather than return so the editor launch after the switch runs.
			break;

		// delete
		case 10003:
			// The phone is kept in the session's devicePhone so that onPrepareDialog and the dialog
			// listeners can find the device later.
			app.devicePhone = new String(device.phone);
			showDialog(DIALOG_DELETE);
			return true;

		// send device data, needs access to the contacts
		case 10005:
			app.devicePhone = new String(device.phone);
			// Without contacts permission, asks for it with request code 793;
			// onRequestPermissionsResult shows the export dialog when that code returns.
			if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.READ_CONTACTS") != 0)
			{
				ActivityCompat.requestPermissions(this, new String[] { "android.permission.READ_CONTACTS" }, 793);
				return true;
			}
			showDialog(DIALOG_EXPORT);
			return true;

		case 10030:
			showDialog(DIALOG_IMPORT);
			return true;

		case 10031:
			i = IntentFactory.createExportIntent(this);
			startActivity(i);
			return true;

		default:
			return false;
		}

		// A type 7 device with valid state is edited in DeviceEdit2Activity; the "dc" property is
		// removed first because onActivityResult reads it after a search. Menu actions pass a null
		// device, so only action mode edits reach this branch.
		if (device != null && device.deviceType == 7 && device.state.valid)
		{
			app.removeProperty("dc");
			i = new Intent(DeviceListActivity.this, DeviceEdit2Activity.class);
			i.putExtra("deviceid", device.phone);
			i.putExtra("devicetype", device.deviceType);
			startActivityForResult(i, REQUEST_CODE_DEVICE_EDIT2);
			return true;
		}

		// Example: 10002 sends the device's phone and password, 20201 sends isdemo, and 10001 from
		// the type 5 menu item sends devicetype 5.
		i = new Intent(this, DeviceEditActivity.class);
		if (action == 10002)
		{
			i.putExtra("phone", device.phone);
			i.putExtra("password", device.password);
		}
		else if (action == 20201)
			i.putExtra("isdemo", true);
		else
			i.putExtra("devicetype", deviceTypeInt);
		i.putExtra("groupfilter", "");
		// "MAP" makes the editor's result select the device and finish this screen in
		// onActivityResult.
		if (postaction != null) i.putExtra("postaction", postaction);
		startActivityForResult(i, REQUEST_CODE_DEVICE_EDIT);
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		// In select-only mode no items are inflated, but true is still returned so the home button
		// keeps working.
		if (selectOnly) return true;
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.devicelist, menu);

		// The add-demo item is hidden when the account has no demo subscription.
		if (TalleRoApplication.getAccountStore().account.demoSubscription() == null)
		{
			MenuItem i = menu.findItem(R.id.devicelist_menu_adddemo);
			if (i != null) i.setVisible(false);
		}

		if (!selectOnly && TalleRoApplication.isTrueFlag())
			showMenuItem(menu, R.id.devicelist_menu_vhfbt_aviuswizard);
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Defaults to the search action, so the type 7 and generic items open the search screen
		// with device type 7 or -1. Unknown items set -1, which handleDeviceAction rejects with
		// false.
		int action = 2087;
		int deviceTypeValue = 0;

		switch (item.getItemId())
		{
		case android.R.id.home:
			finish();
			return true;

		case R.id.devicelist_menu_add_type0:
			action = 10001;
			break;

		case R.id.devicelist_menu_add_type2:
			deviceTypeValue = 2;
			action = 10001;
			break;

		case R.id.devicelist_menu_add_type5:
			deviceTypeValue = 5;
			action = 10001;
			break;

		case R.id.devicelist_menu_add_type6:
			deviceTypeValue = 6;
			action = 10001;
			break;

		case R.id.devicelist_menu_add_type7:
			deviceTypeValue = 7;
			break;

		case R.id.devicelist_menu_add_type_generic:
			deviceTypeValue = -1;
			break;

		case R.id.devicelist_menu_adddemo:
			action = 20201;
			break;

		case R.id.devicelist_menu_export:
			action = 10031;
			break;

		case R.id.devicelist_menu_import:
			action = 10030;
			break;

		case R.id.devicelist_menu_vhfbt_aviuswizard:
			// Sets the session's frozen flag and closes without setting a result.
			app.frozen = true;
			finish();
			return true;

		default:
			action = -1;
			break;
		}

		return handleDeviceAction(action, null, deviceTypeValue, null);
	}

	/**
	 * Order matters: groupId and pendingItem are cleared before the worker starts, so run picks
	 * dialog 170 only if groupId is set again while it waits, and onPrepareDialog never shows an
	 * old result. The progress dialog is indeterminate and cannot be cancelled.
	 */
	void loadDevice(String phone)
	{
		pendingKey = phone;
		TalleRoApplication.getSession().groupId = null;
		pendingItem = null;
		progressDialog = ProgressDialog.show(this, getResources().getString(R.string.dialog_loading), "", true, false);
		new Thread(this).start();
	}

	/**
	 * Outside select-only mode the phone also becomes the current contact and is added to the
	 * recents before the result is returned.
	 */
	private void returnSelectedPhone(String phone)
	{
		Intent i = new Intent();
		i.putExtra("selectedphone", phone);
		if (!selectOnly)
		{
			TalleRoApplication.getSession().contacts.setCurrentId(phone);
			filterPrefs.addRecent(phone);
		}
		setResult(Activity.RESULT_OK, i);
		finish();
	}

	private void clearSelection()
	{
		if (actionMode != null)
			actionMode.finish();
	}
	
	/**
	 * The selected keys are read before clearSelection, because ending the action mode calls
	 * adapter.startSelectionMode and posts an end-of-selection runnable.
	 */
	final void deleteSelectedDevices()
	{
		List<String> selected = adapter.getSelectedFooters();
		TalleRoApplication.getSession().contacts.removeDevices(selected);
		clearSelection();
		refreshList();
	}

	/**
	 * Looks up the device stored in devicePhone and builds command 311 with the account login and
	 * an empty body. If isTrue, it goes through sendSms; otherwise the result of isSmsAllowed
	 * chooses the toast text. Nothing happens if no device matches.
	 */
	final void sendMessage()
	{
		TrackedDevice device = TalleRoApplication.getSession().contacts.findDevice(app.devicePhone);
		if (device != null)
		{
			final String body = "";
			TrackerCommand cmd = device.createCommand(311, TalleRoApplication.getAccountStore().account.login, body, true);
			if (TalleRoApplication.isTrue())
				TalleRoApplication.sendSms(this, cmd);
			else
			{
				int messageResourceId;
				if(TalleRoApplication.isSmsAllowed(this, this, cmd))
					messageResourceId = R.string.deviceinfo_messagesent;
				else
					messageResourceId = R.string.deviceinfo_failedtosendmessage;
				
				Toast.makeText(this, messageResourceId, Toast.LENGTH_SHORT).show();
			}
		}
	}

	void shareDevices(String recipient)
	{
		// The keys are captured before the selection is cleared, for the same reason as in
		// deleteSelectedDevices.
		List<String> selected = adapter.getSelectedFooters();
		TalleRoApplication.getSession().removeProperty("ex");
		TalleRoApplication.sendDevicePlaces(selected, recipient);
		clearSelection();
	}

	/**
	 * Example: with two rows selected the title reads "2" and edit is hidden; deselecting one
	 * shows edit again; deselecting the last ends the action mode. Callers make sure actionMode is
	 * non-null before this runs.
	 */
	private void updateSelection(int position)
	{
		adapter.toggleSelection(position);
		int selected = adapter.getSelectedCount();
		if (selected == 0)
			actionMode.finish();
		else
		{
			setMenuItemVisible(R.id.devicelist_actionmode_edit, selected == 1);
			actionMode.setTitle(String.valueOf(selected));
			actionMode.invalidate();
		}
	}

	/**
	 * The first selection opens the action mode; later calls only toggle rows.
	 */
	private void toggleSelectionMode(int position)
	{
		if (actionMode == null)
		{
			actionMode = startSupportActionMode(actionModeCallback);
		}
		updateSelection(position);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.devicelist);
		final android.support.v7.app.ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.devicelist_title);
		actionBar.setDisplayHomeAsUpEnabled(true);

		final Intent intent = getIntent();
		selectOnly = intent.getBooleanExtra("selectonly", false);
		app = TalleRoApplication.getSession();

		filterSpinner = (Spinner) findViewById(R.id.devicelist_filter);
		filterPrefs = TalleRoApplication.getRecentPhones();

		// The saved spinner position is restored before the first list build, because
		// selectedFilterType reads the spinner.
		filterSpinner.setSelection(filterPrefs.filterType);
		DeviceList devices = app.contacts.listNearby(selectedFilterType(), filterPrefs.serialize());
		MarkerIcons res = TalleRoApplication.getMarkerIcons();

		recyclerView = (RecyclerView) findViewById(R.id.device_list);

		int textColor = getResources().getColor(R.color.listitem_header);
		
		String days = getResources().getString(R.string.app_days);

		DeviceRowAdapter rows = new DeviceRowAdapter(devices, days, textColor);

		adapter = new ItemListAdapter(this, R.layout.recycleritem1, res.bitmaps, res.icons, rows, this);
		LinearLayoutManager lm = new LinearLayoutManager(getApplicationContext());
		recyclerView.setLayoutManager(lm);
		recyclerView.setItemAnimator(new android.support.v7.widget.DefaultItemAnimator());
		recyclerView.addItemDecoration(new android.support.v7.widget.DividerItemDecoration(this, android.support.v7.widget.DividerItemDecoration.VERTICAL));
		recyclerView.setAdapter(adapter);

		actionModeCallback = new ActionModeCallback();

		// The listener is attached only after setAdapter, since onItemSelected calls refreshList,
		// which reads the RecyclerView's adapter.
		filterSpinner.setOnItemSelectedListener(this);

		// The "daw" extra defaults to -100, meaning no action. Negative values and 7 open the
		// search screen with that type; any other value opens the editor with postaction "MAP".
		// Example: 5 calls handleDeviceAction(10001, null, 5, "MAP"). In select-only mode that
		// call returns false and nothing opens.
		final int action = intent.getIntExtra("daw", -100);
		if (action != -100)
		{
			if (action < 0 || action == 7)
			{
				Intent i = new Intent(DeviceListActivity.this, DeviceSearchActivity.class);
				i.putExtra("devicetype", action);
				i.putExtra("ftu", false);
				startActivityForResult(i, REQUEST_CODE_SEARCH_DEVICE);
			}
			else
			{
				handleDeviceAction(10001, null, action, "MAP");
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int dialogName)
	{
		// Called once per dialog id; per-show content is set in onPrepareDialog.
		Dialog result = null;
		switch (dialogName)
		{
		case DIALOG_CHANGEPASSWORD:
			result = new AlertDialog.Builder(this).setTitle(R.string.dialog_info_title)
					.setMessage(R.string.devicelist_dialog_passwordchanged)
					.setPositiveButton(R.string.menu_ok, new DeviceListSendCommandListener(this))
					.setNegativeButton(R.string.menu_cancel, new NoOpDeviceListDismissListener(this)).create();
			break;

		case DIALOG_SHARE:
			result = new AlertDialog.Builder(this).setTitle(R.string.devicelist_dialog_sharetitle)
					.setMessage(R.string.devicelist_dialog_sharemessage)
					.setPositiveButton(R.string.menu_exportdevices, new DeviceListExportListener(this))
					.setNeutralButton(R.string.menu_send2friend, new DeviceListShowDialogListener(this))
					.setNegativeButton(R.string.menu_cancel, new DeviceListShareCancelListener(this)).create();
			break;

		case DIALOG_IMPORT:
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(R.string.devicelist_dialog_importtitle);
			alert.setMessage(R.string.devicelist_dialog_import);
			LinearLayout group = new LinearLayout(this);
			group.setOrientation(LinearLayout.VERTICAL);
			final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.setMargins(50, 10, 50, 10);
			final EditText input = new EditText(this);
			input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_NORMAL);
			input.setLayoutParams(lp);
			group.addView(input);
			alert.setView(group);

			alert.setPositiveButton(R.string.menu_ok, new DeviceImportListener(this, input));

			alert.setNegativeButton(R.string.menu_cancel, new DeviceListNoOpListener(this));
			result = alert.create();
			break;

		// Dialogs 170 and 171 are built with placeholder text that onPrepareDialog replaces; 170
		// also gets a numeric field with id 23482, which onPrepareDialog finds by that id.
		case 170:
		case 171:
			AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle("title").setMessage("message")
					.setNegativeButton(R.string.menu_ok, new DeviceListDismissListener(this));
			if (dialogName == 170)
			{
				LinearLayout vl = new LinearLayout(this);
				vl.setOrientation(LinearLayout.VERTICAL);
				final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				params.setMargins(50, 10, 50, 10);
				final EditText userGroup = new EditText(this);
				userGroup.setId(23482);
				userGroup.setInputType(InputType.TYPE_CLASS_NUMBER);
				userGroup.setLayoutParams(params);
				vl.addView(userGroup);
				builder.setView(vl);
			}
			result = builder.create();
			break;

		case DIALOG_APN_SETTINGS:
			result = new AlertDialog.Builder(this).setTitle(R.string.devicelist_dialog_setAPNtitle).setMessage(R.string.devicelist_dialog_setAPNmessage)
					.setPositiveButton(R.string.devicelist_dialog_setAPNbuttontext, new DeviceApnListener(this))
					.setNegativeButton(R.string.menu_cancel, new NoOpDialogListener(this)).create();
			break;

		case DIALOG_DELETE:
			result = new AlertDialog.Builder(this).setTitle(R.string.dialog_info_title).setMessage(R.string.dialog_delete) //
					.setPositiveButton(R.string.menu_ok, new DeviceListDeleteListener(this)) //
					.setNegativeButton(R.string.menu_cancel, new NoOpDeviceListClickListener(this)) //
					.create();
			break;

		case DIALOG_EXPORT:
			alert = new AlertDialog.Builder(this);
			alert.setTitle(R.string.menu_send2friend);
			alert.setMessage(R.string.devicelist_dialog_senddevicedata);
			group = new LinearLayout(this);
			group.setOrientation(LinearLayout.VERTICAL);
			final LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			lp2.setMargins(50, 10, 50, 10);
			final EditText input1 = new EditText(this);
			input1.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_CLASS_PHONE);
			input1.setLayoutParams(lp2);
			// Prefilled with the picked contact's phone, or "+" followed by the account login when
			// no contact was picked.
			final String phoneNumber = pickedContact != null ? pickedContact.phone
					: ("+" + TalleRoApplication.getAccountStore().account.login);
			input1.setText(phoneNumber);
			group.addView(input1);
			alert.setView(group);

			alert.setPositiveButton(R.string.menu_ok, new DeviceSmsListener(this, input1));
			alert.setNeutralButton(R.string.deviceedit_menu_pickcontact, new DeviceListStartListener(this));
			alert.setNegativeButton(R.string.menu_cancel, new DeviceListSendCancelListener(this));
			result = alert.create();
			break;

		default:
			// Any other id is used as a string resource id for the message of a plain info dialog.
			result = new AlertDialog.Builder(this).setTitle(R.string.dialog_info_title).setMessage(dialogName)
					.setPositiveButton(R.string.menu_ok, new DeviceListCancelListener(this)).create();
			break;
		}

		return result;
	}

	@Override
	protected void onPrepareDialog(int dialogName, Dialog dialog)
	{
		switch (dialogName)
		{
		case 170:
		case 171:
			// Text comes from pendingItem through ErrorDialogText; the group field of 170 shows
			// app.groupId, or is empty when it is null. Without a result, a generic server error
			// title and message are used.
			final AlertDialog alert = (AlertDialog) dialog;
			if (pendingItem != null)
			{
				ErrorDialogText errorDialogText = new ErrorDialogText(getResources(), pendingItem, false);
				alert.setTitle(errorDialogText.title);
				alert.setMessage(errorDialogText.message);
				if (dialogName == 170)
				{
					EditText userGroup = (EditText) alert.findViewById(23482);
					String groupId = app.groupId;
					userGroup.setText(groupId != null ? groupId : "");
				}
			}
			else
			{
				alert.setTitle(R.string.dialog_error_title);
				alert.setMessage(getResources().getString(R.string.dialog_serveroperationerror));
			}
			break;

		case DIALOG_DELETE:
			// The title shows the device stored in devicePhone, if it still exists.
			TrackedDevice contact = app.contacts.findDevice(app.devicePhone);
			if (contact != null) ((AlertDialog) dialog).setTitle(contact.getDisplayName());
			break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// 790 is forwarded to the application; 793 is the contacts request made in
		// handleDeviceAction.
		if (requestCode == 790)
			TalleRoApplication.onPermissionsResult(requestCode, permissions, grantResults);
		else if (requestCode == 793)
			showDialog(DIALOG_EXPORT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
		{
		case REQUEST_CODE_DEVICE_EDIT2:
			if (resultCode == Activity.RESULT_OK && data != null)
			{
				// plusTracking only moves from 0 to 1; any other value is kept.
				if (data.getBooleanExtra("startPLUS", false))
				{
					if (app.plusTracking == 0)
						app.plusTracking = 1;
				}
				String how = data.getStringExtra("postaction");
				// "MAP" does what returnSelectedPhone does, but without the select-only check, and
				// ends this screen with the device id as the result.
				if (how != null && how.compareTo("MAP") == 0)
				{
					String deviceId = data.getStringExtra("deviceid");
					Intent i = new Intent();
					i.putExtra("selectedphone", deviceId);
					app.contacts.setCurrentId(deviceId);
					filterPrefs.addRecent(deviceId);
					setResult(Activity.RESULT_OK, i);
					finish();
				}
				else
				{
					refreshList();
				}
			}
			return;
		case REQUEST_CODE_DEVICE_EDIT:
			if (resultCode == Activity.RESULT_OK && data != null)
			{
				if (data.getBooleanExtra("startPLUS", false))
				{
					if (app.plusTracking == 0)
						app.plusTracking = 1;
				}

				String how = data.getStringExtra("postaction");
				if (how != null && how.compareTo("MAP") == 0)
				{
					String deviceId = data.getStringExtra("deviceid");
					Intent i = new Intent();
					i.putExtra("selectedphone", deviceId);
					app.contacts.setCurrentId(deviceId);
					filterPrefs.addRecent(deviceId);
					setResult(Activity.RESULT_OK, i);
					finish();
				}
				else
				{
					refreshList();

					// The APN wizard takes precedence over the password wizard; each stores the
					// phone in devicePhone for the dialog listeners.
					if (data.getBooleanExtra("showAPNwizard", false))
					{
						app.devicePhone = new String(data.getStringExtra("phone"));
						showDialog(DIALOG_APN_SETTINGS);
					}
					else if (data.getBooleanExtra("showPwdChangeWizard", false))
					{
						app.devicePhone = new String(data.getStringExtra("phone"));
						showDialog(DIALOG_CHANGEPASSWORD);
					}
				}
			}
			break;

		// Result of the contact picker: the picked contact is stored and the export dialog is
		// shown again.
		case 10050:
			if (resultCode == Activity.RESULT_OK && data != null)
			{
				ContentResolver cr = getContentResolver();
				Uri uri = data.getData();
				pickedContact = ContactInfo.fromContactUri(cr, uri);

				showDialog(DIALOG_EXPORT);
			}
			break;

		case REQUEST_CODE_SEARCH_DEVICE:
			if (resultCode == Activity.RESULT_OK && data != null)
			{
				// Acts only when the session holds an Assignment under "dc". A finished one opens
				// DeviceEdit2Activity with "MAP"; otherwise the editor is prefilled from it, with
				// getPassOr falling back to the "usedpassword" extra.
				if (app.hasProperty("dc"))
				{
					Assignment a = (Assignment) app.getProperty("dc");
					if (a.isDone())
					{
						Intent i = new Intent(DeviceListActivity.this, DeviceEdit2Activity.class);
						i.putExtra("deviceid", data.getStringExtra("deviceid"));
						i.putExtra("devicetype", a.type);
						i.putExtra("postaction", "MAP");
						startActivityForResult(i, REQUEST_CODE_DEVICE_EDIT2);
					}
					else
					{

						Intent i = new Intent(DeviceListActivity.this, DeviceEditActivity.class);
						i.putExtra("phone", a.phone);
						i.putExtra("password", a.getPassOr(data.getStringExtra("usedpassword")));
						i.putExtra("devicetype", a.type);
						i.putExtra("devicename", a.name);
						i.putExtra("devicedata", a.date);
						i.putExtra("devicedata_timestamp", a.expiresAt);
						i.putExtra("favority", a.isComplete());
						i.putExtra("fromsearchwizard", true);
						startActivityForResult(i, REQUEST_CODE_DEVICE_EDIT);
					}
				}
			}
			break;
		}
	}

	/**
	 * Maps the spinner position to a value from devicelist_filter_values; no selection (-1) or a
	 * position past the array gives 0.
	 */
	private int selectedFilterType()
	{
		int[] filters = getResources().getIntArray(R.array.devicelist_filter_values);
		int pos = filterSpinner.getSelectedItemPosition();
		return pos >= 0 && pos < filters.length ? filters[pos] : 0;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
	{
		if (parent.getId() == R.id.devicelist_filter)
		{
			// Stores the position, not the mapped value, which matches the setSelection call in
			// onCreate.
			filterPrefs.setFilterType(filterSpinner.getSelectedItemPosition());
			refreshList();
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
	}

	/**
	 * Rebuilds the rows from the session's contacts and swaps them into the existing adapter
	 * instead of creating a new one.
	 */
	private void refreshList()
	{
		DeviceList devices = TalleRoApplication.getSession().contacts.listNearby(selectedFilterType(), filterPrefs.serialize());
		Resources resources = getResources();
		DeviceRowAdapter rows = new DeviceRowAdapter(devices, resources.getString(R.string.app_days), resources.getColor(R.color.listitem_header));
		ItemListAdapter listAdapter = (ItemListAdapter) recyclerView.getAdapter();
		listAdapter.setDataSource(rows);
		listAdapter.notifyDataSetChanged();
	}

	@Override
	public void onStarClick(int position)
	{
		// Flips the priority flag and saves the contacts at once, so the change survives leaving
		// the screen.
		if (selectOnly) return;
		TrackedDevice device = (TrackedDevice) adapter.getItem(position);
		final boolean newValue = !device.isPriorityFour();
		device.setPriorityFour(newValue);
		TalleRoApplication.getSession().saveContacts();
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onMessageClick(int position)
	{
		// While any row is selected, a tap toggles that row; otherwise the row's key is returned
		// as the selection. Selection never starts in select-only mode, so there a tap always
		// returns.
		int selected = adapter.getSelectedCount();
		if (selected > 0)
			toggleSelectionMode(position);
		else
		{
			String key = adapter.getFooter(position);
			returnSelectedPhone(key);
		}
	}

	@Override
	public void onMessageLongClick(int position)
	{
		if (selectOnly) return;
		toggleSelectionMode(position);
	}

	@Override
	public void onIconClick(int position)
	{
		if (selectOnly) return;
		toggleSelectionMode(position);
	}

	@Override
	public void run()
	{
		// Polls every 250 ms for up to 20000 ms. Example: a result stored 1100 ms after the start
		// is found at the check near 1250 ms. An interrupt only sets a flag and the loop goes on;
		// then no message is posted at all.
		final ChatSession session = TalleRoApplication.getSession();

		int timeout = 20000;
		long now = System.currentTimeMillis();
		long maxtime = now + timeout;
		boolean interrupted = false;
		// wait up to the timeout for the server result to arrive
		do
		{
			if (session.hasProperty(pendingKey) || maxtime - now <= 0) break;
			try
			{
				Thread.sleep(250);
			}
			catch (InterruptedException e)
			{
				interrupted = true;
			}
			now = System.currentTimeMillis();
		} while (true);

		if (progressDialog != null)
			progressDialog.dismiss();

		if (!interrupted)
		{
			pendingItem = (NetResult) session.getProperty(pendingKey);
			pendingKey = null;
			if (pendingItem != null)
			{
				// These ids match dialogs 170 and 171 in onCreateDialog: 170 when the session's
				// groupId was set while waiting, 171 otherwise.
				handler.sendEmptyMessage(session.groupId != null ? 170 : 171);
			}
			else
				handler.sendEmptyMessage(MESSAGE_SERVEROPERATIONERROR);
		}
	}
	
	/**
	 * Drives the multi-select action mode over the device list.
	 */
	class ActionModeCallback implements android.support.v7.view.ActionMode.Callback
	{
		final DeviceListActivity activity = DeviceListActivity.this;

		private ActionModeCallback()
		{
		}

		@Override
		public void onDestroyActionMode(android.support.v7.view.ActionMode mode)
		{
			// Clearing actionMode lets the next long press open a new mode; the end-of-selection
			// runnable is posted so it runs after the current callbacks finish.
			adapter.startSelectionMode();
			actionMode = null;
			recyclerView.post(new DeviceListEndSelectionRunnable(this));
		}

		@Override
		public boolean onCreateActionMode(android.support.v7.view.ActionMode mode, Menu menu)
		{
			MenuInflater mi = mode.getMenuInflater();
			mi.inflate(R.menu.devicelist_actionmode, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(android.support.v7.view.ActionMode mode, Menu menu)
		{
			// Returning false leaves the menu unchanged here; item visibility is set through
			// setMenuItemVisible instead.
			return false;
		}

		@Override
		public boolean onActionItemClicked(android.support.v7.view.ActionMode mode, MenuItem item)
		{
			switch (item.getItemId())
			{
			case R.id.devicelist_actionmode_delete:
				showDialog(DIALOG_DELETE);
				return true;
				
			case R.id.devicelist_actionmode_edit:
				// Editing needs exactly one selection; the selection is cleared even when no
				// device matches the key.
				List<String> selected = adapter.getSelectedFooters();
				if (selected.size() == 1)
				{
					TrackedDevice contact = TalleRoApplication.getSession().contacts.findDevice(selected.get(0));
					if (contact != null)
						handleDeviceAction(10002, contact, -1, null);
					clearSelection();
				}
				return true;

			case R.id.devicelist_actionmode_share:
				showDialog(DIALOG_SHARE);
				return true;

			default:
				return false;
			}
		}
	}
}
