/*
 * Three paths run through the activity. Row data flows from getLandmarks into the adapter, and row
 * toggles come back through onToggled, which may pick a landmark and close. Menu items open
 * dialogs whose results reach onDialogResult through a DialogHandler bound to each tag. Requests
 * leave through sendRequest, which records the answer key in pendingKey and starts handleMessage
 * polling; polling ends when the answer appears or when the processing dialog clears pendingKey.
 */
package com.tallero.ui.activities;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;

import app.billing.BillingRequest;
import app.billing.DeviceRequests;
import app.billing.NetResult;
import app.session.ChatSession;
import app.track.FeatureDevice;
import app.track.LandmarkStore;
import app.util.IntentFactory;
import com.tallero.adapters.LandmarksListAdapter;
import com.tallero.main.ContactInfo;
import com.tallero.main.DeviceEdit2Activity;
import com.tallero.main.ErrorDialogText;
import com.tallero.main.R;
import com.tallero.main.TalleRoApplication;
import com.tallero.ui.dialogs.DeleteConfirmDialog;
import com.tallero.ui.dialogs.ImportDialog;
import com.tallero.ui.dialogs.MessageDialog;
import com.tallero.ui.dialogs.ProcessingDialog;
import com.tallero.ui.dialogs.SendToFriendDialog;
import com.tallero.ui.dialogs.ShareChoiceDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Lists the session's landmarks. Tapping a row while nothing is selected puts the store cursor on
 * that landmark and returns RESULT_OK, so the map shows it. A long press or the icon selects rows
 * to edit (one), share or delete; import asks for a group code. Requests wait for their answer
 * under a session property while a ProcessingDialog counts down.
 */
public class LandmarksListActivity extends AppCompatActivity
	implements HostActivity, Handler.Callback,
	LandmarksListAdapter.LandmarkSource, LandmarksListAdapter.OnItemToggleListener
{
	private static final int MENU_IMPORT = 1, MENU_EDIT = 2, MENU_SHARE = 3, MENU_DELETE = 4;
	/**
	 * Request code for the edit screen; only this code returning with RESULT_OK reloads the list.
	 */
	private static final int REQUEST_EDIT = 10;
	private static final int MSG_POLL = 1;
	private static final String TAG_SHARE = "share", TAG_SEND = "send", TAG_IMPORT = "import",
		TAG_DELETE = "delete", TAG_PROCESSING = "processing", TAG_MESSAGE = "message";
	
	/**
	 * Built with this activity as callback, so scheduled polls arrive in handleMessage on the
	 * thread that created the activity.
	 */
	private final Handler handler = new Handler(this);
	private LandmarksListAdapter adapter;
	// The session property that answers the pending request, or null when nothing is awaited.
	private String pendingKey;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		RecyclerView list = new RecyclerView(this);
		list.setLayoutManager(new LinearLayoutManager(this));
		adapter = new LandmarksListAdapter(ViewModelProviders.of(this), this, this);
		list.setAdapter(adapter);
		setContentView(list);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setTitle(R.string.menu_landmarks);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}
	
	@Override
	protected void onDestroy()
	{
		// Dropping every queued message keeps a pending poll from running after the activity is
		// gone.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	@Override
	public List<LandmarksListAdapter.Landmark> getLandmarks()
	{
		Vector landmarks = TalleRoApplication.getSession().landmarkStore.getLandmarks();
		List<LandmarksListAdapter.Landmark> list = new ArrayList<>(landmarks.size());
		// Rows keep the store's order, so a row position is the landmark's index in the store.
		for (int i = 0; i < landmarks.size(); i++)
		{
			FeatureDevice landmark = (FeatureDevice)landmarks.elementAt(i);
			// The name carries the feature id, which is what the PUTDEV requests send.
			list.add(new LandmarksListAdapter.Landmark(landmark.featureId, landmark.getFeatureName(),
				String.valueOf(landmark.size()), R.drawable.dr_landmarks));
		}
		return list;
	}
	
	@Override
	public void onToggled(int index, int location, boolean selected)
	{
		// A toggle with location 1 that leaves exactly one row selected picks that landmark. For
		// example, with nothing selected, a location-1 tap on row 3 makes the count 1, so the
		// store cursor moves to 3 and the activity finishes with RESULT_OK; with another row
		// already selected the count is 2, and only the menu is refreshed.
		if (location == 1 && selected && adapter.getSelectedCount() == 1)
		{
			adapter.clearSelection();
			TalleRoApplication.getSession().landmarkStore.setCursor(index);
			setResult(RESULT_OK);
			finish();
			return;
		}
		// Every other toggle refreshes the menu, so onPrepareOptionsMenu matches the new selection
		// count.
		supportInvalidateOptionsMenu();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		menu.add(Menu.NONE, MENU_IMPORT, 1, R.string.devicelist_menu_import);
		menu.add(Menu.NONE, MENU_EDIT, 2, R.string.devicelist_actionmode_edit);
		menu.add(Menu.NONE, MENU_SHARE, 3, R.string.devicelist_actionmode_share);
		menu.add(Menu.NONE, MENU_DELETE, 4, R.string.devicelist_actionmode_delete);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// For example, two selected rows hide Edit but show Share and Delete, and none leaves only
		// Import.
		int selected = adapter.getSelectedCount();
		// Edit needs exactly one selected landmark, share and delete at least one.
		menu.findItem(MENU_EDIT).setVisible(selected == 1);
		menu.findItem(MENU_SHARE).setVisible(selected > 0);
		menu.findItem(MENU_DELETE).setVisible(selected > 0);
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case android.R.id.home:
			finish();
			return true;
		case MENU_IMPORT:
			new ImportDialog().show(getSupportFragmentManager(), TAG_IMPORT);
			return true;
		case MENU_EDIT:
			// The single selected position goes out as the landmark index; a RESULT_OK answer
			// comes back under REQUEST_EDIT.
			startActivityForResult(IntentFactory.createEditLandmarkIntent(this,
				adapter.getSelectedPositions().get(0)), REQUEST_EDIT);
			return true;
		case MENU_SHARE:
			new ShareChoiceDialog().show(getSupportFragmentManager(), TAG_SHARE);
			return true;
		case MENU_DELETE:
			new DeleteConfirmDialog().show(getSupportFragmentManager(), TAG_DELETE);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_EDIT && resultCode == RESULT_OK)
			reloadList();
	}
	
	private void reloadList()
	{
		adapter.reload(this);
		supportInvalidateOptionsMenu();
	}
	
	@Override
	public Handler getDialogHandler(String tag)
	{
		// A new handler on each call, bound to the asking dialog's tag, is how onDialogResult
		// tells the dialogs apart.
		return new DialogHandler(tag);
	}
	
	/**
	 * Hands each message a dialog sends to onDialogResult together with the dialog's tag.
	 */
	private class DialogHandler extends Handler
	{
		private final String tag;
		
		DialogHandler(String tag)
		{
			this.tag = tag;
		}
		
		@Override
		public void handleMessage(Message msg)
		{
			onDialogResult(tag, msg);
		}
	}
	
	final void onDialogResult(String tag, Message msg)
	{
		// The iterator is made up front, but only the share-to-collection and send-to-number
		// requests consume it.
		Iterator<String> ids = adapter.getSelectedTitles().iterator();
		// The friend paths reopen SendToFriendDialog under TAG_SEND, prefilled with
		// DeviceEdit2Activity.formatPhone(null) or the picked contact's phone, so its next result
		// comes back to the send branch. A typed number is trimmed and passed through the
		// account's internationalNumber before the request is built.
		if (TAG_SHARE.equals(tag))
		{
			// 3 collection, 2 friend, 1 export.
			if (msg.what == 3)
				sendRequest(DeviceRequests.createPutDeviceWithDrid(ids), "s2c");
			else if (msg.what == 2)
				showSendToFriend(DeviceEdit2Activity.formatPhone(null));
			else if (msg.what == 1)
				startActivity(IntentFactory.createExportIntent(this));
		}
		else if (TAG_SEND.equals(tag))
		{
			// 2 typed number, 3 picked contact (asked again with its number), 4 nothing picked.
			if (msg.what == 2)
				sendRequest(DeviceRequests.createPutDeviceForRecipient(ids,
						TalleRoApplication.getAccountStore().account.internationalNumber(((String)msg.obj).trim())), "s2f");
			else if (msg.what == 3)
				showSendToFriend(((ContactInfo)msg.obj).phone);
			else if (msg.what == 4)
				showSendToFriend(DeviceEdit2Activity.formatPhone(null));
		}
		else if (TAG_IMPORT.equals(tag))
		{
			// msg.obj carries the group code, and the answer key "im" is what makes handleMessage
			// reload the list.
			sendRequest(DeviceRequests.createGetDevice((String)msg.obj), "im");
		}
		else if (TAG_DELETE.equals(tag))
		{
			deleteSelected();
		}
		else if (TAG_PROCESSING.equals(tag))
		{
			// 1 the wait ran out, 2 cancelled: either way the answer is no longer awaited.
			pendingKey = null;
			// Clearing pendingKey also stops polling, because handleMessage drops MSG_POLL once
			// the key is null; only a timeout is reported, and a cancel passes silently.
			if (msg.what == 1)
				showMessage(getString(R.string.dialog_error_title), getString(R.string.operation_failed_timeout));
		}
	}
	
	private void showSendToFriend(String number)
	{
		SendToFriendDialog.newInstance(number).show(getSupportFragmentManager(), TAG_SEND);
	}
	
	private void showMessage(String title, String message)
	{
		// Tagged TAG_MESSAGE, which onDialogResult has no branch for, so anything this dialog
		// reports is ignored.
		MessageDialog.newInstance(new MessageDialog.MessageArgs(title, message))
			.show(getSupportFragmentManager(), TAG_MESSAGE);
	}
	
	private void deleteSelected()
	{
		LandmarkStore store = TalleRoApplication.getSession().landmarkStore;
		// Rows follow store order, so each selected position indexes this Vector directly. With
		// positions 1 and 4 in ascending order, 4 goes before 1; in the other order, removing 1
		// would shift the old 4 down to 3.
		Vector landmarks = store.getLandmarks();
		List<Integer> positions = adapter.getSelectedPositions();
		// Highest position first, so the lower positions still point at their landmarks.
		for (int i = positions.size() - 1; i >= 0; i--)
			landmarks.removeElementAt(positions.get(i));
		store.markDirty();
		reloadList();
	}
	
	/**
	 * The request builders return null when there is nothing to send; then nothing happens.
	 */
	private void sendRequest(BillingRequest request, String key)
	{
		if (request == null)
			return;
		// Cleared first, so an answer left by an earlier request is not taken for this one.
		TalleRoApplication.getSession().removeProperty(key);
		TalleRoApplication.sendRequest(request);
		adapter.clearSelection();
		supportInvalidateOptionsMenu();
		// Setting pendingKey arms the poll; a result from the processing dialog under
		// TAG_PROCESSING is the only other way to disarm it.
		pendingKey = key;
		ProcessingDialog.newInstance(0, 20000).show(getSupportFragmentManager(), TAG_PROCESSING);
		// The first poll runs 250 ms later and each miss schedules the next, so an answer arriving
		// after 1.1 s is seen on the fifth poll, at 1.25 s.
		handler.sendEmptyMessageDelayed(MSG_POLL, 250);
	}
	
	/**
	 * Polls every 250 ms for the pending answer. It closes the countdown, reloads the list after an
	 * import and shows the answer's text.
	 */
	@Override
	public boolean handleMessage(Message msg)
	{
		// A poll after pendingKey was cleared returns without rescheduling, which is how a
		// cancelled or timed-out wait ends the loop.
		if (msg.what != MSG_POLL || pendingKey == null)
			return false;
		ChatSession session = TalleRoApplication.getSession();
		if (!session.hasProperty(pendingKey))
		{
			handler.sendEmptyMessageDelayed(MSG_POLL, 250);
			return true;
		}
		NetResult result = (NetResult)session.getProperty(pendingKey);
		// Read before pendingKey is cleared just below, since the key decides whether the list
		// reloads.
		boolean imported = "im".equals(pendingKey);
		pendingKey = null;
		// dismissAllowingStateLoss is used because a poll can fire after the activity state is
		// saved, when a plain dismiss would throw.
		DialogFragment processing = (DialogFragment)getSupportFragmentManager().findFragmentByTag(TAG_PROCESSING);
		if (processing != null)
			processing.dismissAllowingStateLoss();
		if (imported)
			reloadList();
		if (result != null)
		{
			ErrorDialogText text = new ErrorDialogText(getResources(), result, false);
			showMessage(text.title, text.message);
		}
		return true;
	}
}
