/*
 * Lets the user write a message to a tracked device and browse earlier messages, switching between
 * a compose panel and a message list through two action-bar tabs. onCreate picks the message to
 * edit in this order: the session's pending current message, then a copy of the last message when
 * the phone extra is "reply" and that message has mode 1, then a notification built for the given
 * or selected contact, then a blank one. showResponse copies the chosen message into the form, and
 * the change-target button and the list's Reply item refill it the same way. sendMessage reads the
 * form back, stores it as the session's current message, calls TalleRoApplication.locate and
 * closes.
 */
package com.tallero.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import app.track.Response;
import app.track.ResponseHistory;
import app.track.TrackedDevice;

public class ChatActivity extends android.support.v7.app.AppCompatActivity 
	implements android.support.v7.app.ActionBar.TabListener, View.OnClickListener {

	/**
	 * Shared with the session through pendingChats, so a message set as current here outlives this
	 * activity and also feeds the message list.
	 */
	private ResponseHistory history;
	private ListView messageList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.chat);  

		android.support.v7.app.ActionBar ab = getSupportActionBar();
		ab.setTitle(R.string.chat_title);
		ab.setDisplayHomeAsUpEnabled(true);
	    
	    history = TalleRoApplication.getSession().pendingChats;
        Response r = history.getCurrent();
        // A current message already pending in the session wins over the intent extras; the rest
        // of this block runs only when there is none.
        if (r == null) {
	        String phone = getIntent().getStringExtra("phone");
	        
	        // check if reply mode
	        if (phone != null && 
	        		phone.compareTo("reply") == 0) {
				Response last = history.getLast(); // get last message
				
				if (last != null) {
					// Only a last message with mode 1 is copied. For any other mode phone is
					// cleared as well, so the fallback below uses the session's current contact
					// instead of the literal "reply"; with no last message at all, phone stays
					// "reply" and goes to findDevice as is.
					if (last.mode == 1) {
						r = new Response(last);
					}
					else {
						r = null;
						phone = null;
					}
				}
	        }

	        // Fallback: a notification for the contact, or an empty enabled message with mode 0
	        // when findDevice returns null.
	        if (r == null) {
	        	if (phone == null) {
			        phone = TalleRoApplication.getSession().contacts.currentId;
		        }

		        TrackedDevice rd = TalleRoApplication.getSession().contacts.findDevice(phone);
		        if (rd != null) {
		        	r = rd.createNotification(0);
		        }
		        else {
			        r = new Response(true, System.currentTimeMillis(), "", "", "", 0, false);
		        }
	        }
        }
        // r is non-null here on every path, which showResponse needs because it reads r's fields
        // without a check.
        showResponse(r);
		Button button = (Button)findViewById(R.id.chat_send);
		button.setOnClickListener(this);		

		ImageButton change = (ImageButton)findViewById(R.id.chat_changetarget);
		change.setOnClickListener(this);
        
        messageList = (ListView)findViewById(R.id.chat_tab_messages);
        // The adapter gets two row icons, incoming and outgoing, plus a row provider over the same
        // history and a label string from resources.
        messageList.setAdapter (new IconListAdapter(this, R.layout.listitem_icontext3, new int[] {R.drawable.li_in, R.drawable.li_out}, 0, 
        		new ListRowProvider(history, getResources().getString(R.string.dogpsdata_dialog_chatprivatemessage))));
        messageList.setItemsCanFocus(true);
        // Registers the list so that a long press calls onCreateContextMenu with this ListView as
        // the view.
        registerForContextMenu(messageList);
       	messageList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
       	
       	// Adding the first tab selects it, which runs onTabSelected and showTab, so the compose
       	// panel is shown and the list is hidden from the start.
       	ab.setNavigationMode(android.support.v7.app.ActionBar.NAVIGATION_MODE_TABS);
		ab.addTab(createTab (R.id.chat_tab_writemessage, R.string.chat_tab1title));
		ab.addTab(createTab (R.id.chat_tab_messages, R.string.chat_tab2title));
	}

	/**
	 * Text goes to the phone field, label to the name field and suffix to the body. The type
	 * spinner and its title are shown only when enabled is set; otherwise they are hidden and
	 * reset to position 0, and sendMessage reads that visibility back as the enabled flag.
	 */
	private void showResponse(Response r) {
		((TextView)findViewById(R.id.chat_targetphone)).setText(r.text);
		((TextView)findViewById(R.id.chat_targetname)).setText(r.label);
		((EditText)findViewById(R.id.chat_message)).setText(r.suffix);
		Spinner spinner = (Spinner)findViewById(R.id.chat_messagetype);
		if (r.enabled) {
			((TextView)findViewById(R.id.chat_messagetypetitle)).setVisibility(View.VISIBLE);
			spinner.setVisibility(View.VISIBLE);
			spinner.setSelection(r.mode);
		}
		else {
			((TextView)findViewById(R.id.chat_messagetypetitle)).setVisibility(View.GONE);
			spinner.setVisibility(View.GONE);
			spinner.setSelection(0);
		}
	}
	
	/**
	 * id is a tab tag holding a boxed view id, so equals is used instead of ==. When id matches
	 * one of the two panel ids, that panel is made visible and the other is hidden.
	 */
	private void showTab(Object id) {
		// no tab given: toggle between the two tabs
		if (id == null) {
			id = findViewById(R.id.chat_tab_writemessage).getVisibility() == View.VISIBLE ?
	        		R.id.chat_tab_messages :
	        			R.id.chat_tab_writemessage;
		}
		
        findViewById(R.id.chat_tab_writemessage)
        	.setVisibility(id.equals(R.id.chat_tab_writemessage) ? View.VISIBLE : View.GONE);
        
        findViewById(R.id.chat_tab_messages)
				.setVisibility(id.equals(R.id.chat_tab_messages) ? View.VISIBLE : View.GONE);		
	}
	
	private android.support.v7.app.ActionBar.Tab createTab(int id, int text) {
		android.support.v7.app.ActionBar.Tab tab =  getSupportActionBar().newTab();
		// The tag holds the panel's view id, which onTabSelected passes straight to showTab.
		tab.setTag(Integer.valueOf(id));
		tab.setText(text);
		tab.setTabListener(this);
		return tab;
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
        	// 10000 is the request code used when the change-target button opens
        	// DeviceListActivity; a returned phone that matches no device leaves the form
        	// unchanged.
        	case 10000:
        		if (resultCode == RESULT_OK && data != null) {
        			TrackedDevice td = TalleRoApplication.getSession().contacts.findDevice(data.getStringExtra("selectedphone"));
        			if (td != null) {
        				showResponse(td.createNotification(0));
        			}
        		}
        	break;
        }
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.chat_changetarget:
				Intent intent = new Intent(this, DeviceListActivity.class);
				intent.putExtra("selectonly", true);
				startActivityForResult(intent, 10000);
				break;
			case R.id.chat_send:
				sendMessage();
				break;
		}
	}
	
	/**
	 * The mode is the spinner position, and the enabled flag is whether the spinner is visible.
	 * When Response.create returns null, nothing is stored and the activity stays open.
	 */
	private void sendMessage() {
		Response d = Response.create (
				((TextView)findViewById(R.id.chat_targetphone)).getText().toString().trim(),
				((TextView)findViewById(R.id.chat_targetname)).getText().toString().trim(),
				((EditText)findViewById(R.id.chat_message)).getText().toString().trim(),
				((Spinner)findViewById(R.id.chat_messagetype)).getSelectedItemPosition(),
				((Spinner)findViewById(R.id.chat_messagetype)).getVisibility() == View.VISIBLE);
		
		if (d != null) {
			history.setCurrent(d);
			TalleRoApplication.locate (1, 10, 0, null);
			finish();
		}
	}	
	
	@Override
	public void onTabReselected(android.support.v7.app.ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabSelected(android.support.v7.app.ActionBar.Tab tab, FragmentTransaction ft) {
		showTab(tab.getTag());	
	}

	@Override
	public void onTabUnselected(android.support.v7.app.ActionBar.Tab tab, FragmentTransaction ft) {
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
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		switch(v.getId()) {
			case R.id.chat_tab_messages:
				// Only one item is added, so onContextItemSelected treats any selection as Reply
				// without checking the item id.
				menu.add(0, 10005, 0, "Reply");
				break;
		}
		
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Loads a copy of the pressed row's message into the form, then selects tab 0, the compose
		// tab, so that the form is visible.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		Response r = (Response)messageList.getAdapter().getItem(info.position);

		showResponse(new Response(r));
		android.support.v7.app.ActionBar ab = getSupportActionBar();
		ab.selectTab(ab.getTabAt(0));
		return true;
	}
}
