/*
 * Lists the session's drawings and offers per-drawing actions from a long-press menu: send to
 * collection, add access and delete access. After a request goes out, showProgress opens a modal
 * progress dialog and starts run on a worker thread. That thread polls the session for a reply for
 * up to 30 seconds and reports through DrawingListHandler. The reply is kept in drawings, which
 * onPrepareDialog uses for dialog 101. selectedDrawing carries the long-pressed row into the
 * dialogs and the access request.
 */
package com.tallero.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import app.billing.NetResult;
import app.session.ChatSession;
import app.track.DrawingItem;

public class DrawingListActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, Runnable {
	/**
	 * Receives the countdown messages and the final -1 message sent by run.
	 */
	private Handler handler = new DrawingListHandler(this);
	/**
	 * Row chosen in the last context-menu action; cleared once an access grant has been sent.
	 */
	DrawingItem selectedDrawing = null;

	/**
	 * Both values are captured once in onCreate and decide which context-menu items appear.
	 */
	private boolean canSendToCollection;
	private int mapSrid;
	ProgressDialog progressDialog;
	ListView listView;
	/**
	 * Reply from the last poll in run, or null if the poll timed out. It is written by the worker
	 * thread and read in onPrepareDialog.
	 */
	private NetResult drawings;

	/**
	 * Each call starts a new polling thread. The dialog is indeterminate and cannot be cancelled
	 * by the user.
	 */
	final void showProgress(int titleId) {
		progressDialog = ProgressDialog.show(this, getResources().getString(titleId), "", true, false);
		new Thread(this).start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 20000 is the request code used to start DrawingAccessActivity. Its extras are forwarded
		// as a drawing-attach request, with level falling back to 0 if it is absent.
		if (requestCode == 20000 && resultCode == RESULT_OK && data != null) {
			TalleRoApplication.sendDrawingAttach(data.getStringExtra("drid"), data.getStringExtra("phone"),
					data.getStringExtra("name"), data.getIntExtra("level", 0));
			showProgress(R.string.dialog_processing);
			// Cleared after sending so later dialogs do not carry this drawing's title.
			selectedDrawing = null;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// Set before the switch so the dialogs and DrawingAccessActivity see the row that was
		// long-pressed.
		selectedDrawing = (DrawingItem) listView.getAdapter().getItem(info.position);
		switch (item.getItemId()) {
			case 10040:
				showDialog(10040);
				return true;

			case 10030:
				Intent intent = new Intent(this, DrawingAccessActivity.class);
				// The drawing's title goes out as "drid" and comes back unchanged in the access
				// result.
				intent.putExtra("drid", selectedDrawing.title);
				startActivityForResult(intent, 20000);
				return true;

			case 10020:
				showDialog(10020);
				return true;

			default:
				return false;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.drawinglist);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.drawings_title);
		actionBar.setDisplayHomeAsUpEnabled(true);
		// A collection is offered only when the session has a group id.
		canSendToCollection = TalleRoApplication.getSession().groupId != null;
		mapSrid = TalleRoApplication.getSession().profile.getSrid();
		listView = (ListView) findViewById(R.id.drawings);
		// Rows come from the session's transfer items, shown with two row icons and the
		// access-level description strings.
		listView.setAdapter(new IconListAdapter(this, R.layout.listitem_icontext1, new int[] {
				R.drawable.li_info, R.drawable.li_edit }, 0, new OptionRowAdapter(
				TalleRoApplication.getSession().transfers.items, getResources().getStringArray(R.array.drawings_accessleveldescs), getResources().getString(R.string.drawings_accessleveldesc))));
		
		listView.setItemsCanFocus(false);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		registerForContextMenu(listView);

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (v.getId() == R.id.drawings) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			DrawingItem item = (DrawingItem) listView.getAdapter().getItem(info.position);
			menu.setHeaderTitle(item.subtitle);
			// Send-to-collection is offered only when a collection exists, the level is positive,
			// and the drawing's srid (item.width) equals the map's.
			if (canSendToCollection && DrawingItem.isPositive(item.level) && mapSrid == item.width) {
				menu.add(0, 10040, 0, R.string.drawinglist_menu_send2collection);
			}
			// Add-access appears when isAtLeastTwo holds for the level, and delete-access appears
			// when isThree does not. A row can therefore offer none, some or all three items.
			if (DrawingItem.isAtLeastTwo(item.level)) {
				menu.add(0, 10030, 0, R.string.drawinglist_menu_addaccess);
			}
			if (!DrawingItem.isThree(item.level)) {
				menu.add(0, 10020, 0, R.string.drawinglist_menu_delaccess);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
	AlertDialog.Builder builder;
	// An id with no matching case leaves builder null, so no dialog is created for it.
	builder = null;
		switch (id) {
			case 101:
				// The title and message set here are overwritten in onPrepareDialog before each
				// showing.
				builder = new AlertDialog.Builder(this).setTitle("aaa").setMessage("bbb")
						.setNegativeButton(R.string.menu_ok, new DrawingListDismissListener(this));
				break;

			case 10040:
				builder = new AlertDialog.Builder(this);
				builder.setTitle("xxx");
				builder.setMessage(R.string.drawinglist_dialog_send2collection);

				// The text field is handed to the OK listener together with the activity.
				EditText input = new EditText(this);
				input.setInputType(InputType.TYPE_CLASS_TEXT);
				builder.setView(input);

				builder.setPositiveButton(R.string.menu_ok, new DrawingListSendLandmarkListener(this, input));
				builder.setNegativeButton(R.string.menu_cancel, new DrawingListNoopListener(this));
				break;

			case 10020:
				builder = new AlertDialog.Builder(this).setTitle(R.string.dialog_info_title)
						.setMessage(R.string.drawinglist_dialog_deletecollectionaccess)
						.setPositiveButton(R.string.menu_ok, new DrawingListDeleteListener(this))
						.setNegativeButton(R.string.menu_cancel, new DrawingListCancelListener(this));
				break;
		}
		return null != builder?builder.create():null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.drawinglist, menu);
		return true;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;

			case R.id.drawinglist_menu_refresh:
				TalleRoApplication.sendGetDrawings();
				showProgress(R.string.dialog_loading);
				return true;
		}
		return false;
	}

	/**
	 * Runs before every showing of a managed dialog, while onCreateDialog runs once per id, so
	 * text that changes per showing is set here.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		AlertDialog alert = (AlertDialog) dialog;
		switch (id) {
			case 101:
				String message;
				// With a reply, ErrorDialogText supplies the title and message; with null, meaning
				// the poll timed out, a fixed error text is shown.
				if (drawings != null) {
					ErrorDialogText dialogtext = new ErrorDialogText(getResources(), drawings, false);
					alert.setTitle(dialogtext.title);
					message = dialogtext.message;
				} else {
					alert.setTitle(R.string.dialog_error_title);
					message = getResources().getString(R.string.drawinglist_dialog_errorgettingdrawings);
				}
				alert.setMessage(message);
				break;

			case 10020:
			case 10030:
			case 10040:
				// Titles the dialog with the selected drawing's subtitle when a drawing is
				// selected.
				if (selectedDrawing != null) {
					alert.setTitle(selectedDrawing.subtitle);
				}
				break;
		}
	}

	@Override
	public void run() {
		ChatSession session = TalleRoApplication.getSession();
		// Polls every 250 ms for up to 30 seconds and stops early once pollMessage returns a
		// non-null result.
		long start = System.currentTimeMillis();
		long stop = start + 30000L;

		long remaining = stop - System.currentTimeMillis();
		while (true) {
			drawings = session.pollMessage(true);
			// The poll comes before the time check, so at least one poll is made even when no time
			// is left.
			if (drawings != null || remaining <= 0L)
				break;
			// An interrupt only cuts the sleep short; the loop still runs until a result arrives
			// or time runs out.
			try {
				Thread.sleep(250L);
			} catch (InterruptedException e) {
			}
			// The message code is the milliseconds left, for example about 18000 after 12 seconds
			// have passed.
			handler.sendEmptyMessage((int) remaining);
			remaining = stop - System.currentTimeMillis();
		}
		// Sent once after the loop, whether a result arrived or the time ran out.
		handler.sendEmptyMessage(-1);
	}
}
