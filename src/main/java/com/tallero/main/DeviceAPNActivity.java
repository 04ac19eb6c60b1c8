package com.tallero.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import app.track.DeviceStore;
import app.track.ServiceAccount;
import app.track.TrackedDevice;
import app.track.TrackerCommand;
import app.util.DataUtils;

/**
 * Sets a device's APN, either from the operator list for its number or as typed text, then sends
 * it to the device as a command.
 */
public class DeviceAPNActivity extends android.support.v7.app.AppCompatActivity
	implements View.OnClickListener, AdapterView.OnItemSelectedListener {

	private String phoneNumber, accountKey;
	private String[] networkCodes, apnValues;
	private EditText apnEditText;
	private Spinner networkSpinner;
	
	@Override
	public void onCreate ( Bundle savedInstanceState ) {
		super.onCreate ( savedInstanceState );
		setContentView ( R.layout.deviceapn );
		ActionBar actionBar = getSupportActionBar ();
		actionBar.setTitle ( R.string.deviceapn_title );
		actionBar.setDisplayHomeAsUpEnabled ( true );
		
		Intent intent = getIntent ();
		phoneNumber = intent.getStringExtra ( "phone" );
		boolean isSpecial = TrackedDevice.isSpecialPrefix ( phoneNumber );
		apnEditText = (EditText) findViewById ( R.id.deviceapn_apnvalue );
		networkSpinner = (Spinner) findViewById ( R.id.deviceapn_network );
		
		ServiceAccount account = TalleRoApplication.getAccountStore ().account;
		networkCodes = account.operatorCodesFor ( isSpecial );
		apnValues = account.apnNamesFor ( isSpecial );
		accountKey = account.login;
		String valueFromDevice = null;
		int selection = -1;
		
		DeviceStore store = TalleRoApplication.getSession ().contacts;
		TrackedDevice device = store.findDevice ( phoneNumber );
		((TextView) findViewById ( R.id.deviceapn_info )).setText(
				getResources ().getString ( R.string.deviceapn_info,
						device.getDisplayName () ) );
		valueFromDevice = device.getTag ();
		
		if ( networkCodes.length > 0 ) {
			String[] names = account.operatorNamesFor ( isSpecial );
			// Entry 0 becomes a prompt rather than an operator, which is why only positions above
			// 0 fill in an APN.
			names [ 0 ] = getResources ().getString ( R.string.deviceapn_network );
			// The device tag holds either an operator code or a typed APN (see onClick). Here it
			// picks the matching operator, or -1 if none matches.
			selection = DataUtils.indexOfString ( valueFromDevice, networkCodes );
			networkSpinner.setVisibility ( View.VISIBLE );
			ArrayAdapter<String> networkAdapter = new ArrayAdapter<String> (
					this, android.R.layout.simple_spinner_item,
					names );
			networkAdapter.setDropDownViewResource (
					android.R.layout.simple_spinner_dropdown_item );
	        
			networkSpinner.setAdapter ( networkAdapter );
			networkSpinner.setOnItemSelectedListener ( this );
			// An unmatched tag (-1) leaves the spinner on the prompt entry.
			networkSpinner.setSelection ( Math.max ( 0, selection ) );
		} else
			networkSpinner.setVisibility ( View.GONE );
		
		// When a real operator matched, the field starts empty and is filled when the spinner
		// reports its selection. Otherwise the stored tag is shown as a typed APN.
		String defaultValue = ( selection > 0 ) ? "" : valueFromDevice;
		((EditText) findViewById ( R.id.deviceapn_apnvalue )).setText ( defaultValue );
		((Button) findViewById ( R.id.deviceapn_submit )).setOnClickListener ( this );
	}
	
	@Override
	public boolean onOptionsItemSelected ( MenuItem item ) {
		switch ( item.getItemId () ) {
		case android.R.id.home:
			finish ();
			return true;
		default:
			return false;
		}
	}
	
	private void applyApnValue ( int position ) {
		if ( position > 0 && position < apnValues.length )
			apnEditText.setText ( apnValues [ position ] );
	}

	@Override
	public void onClick ( View view ) {
		if ( view.getId () != R.id.deviceapn_submit ) return;
		
		String editedValue = apnEditText.getText ().toString ();
		String saveToDevice = null;
		String valueFromNetwork = null;
		
		if ( networkCodes.length > 0 ) {
			int selection = networkSpinner.getSelectedItemPosition ();
			// Position 0 also indexes both arrays, so apnValues must be at least as long as
			// networkCodes.
			saveToDevice = networkCodes [ selection ];
			valueFromNetwork = apnValues [ selection ];
		}
		// Text equal to the operator's APN stores the operator code as the tag. Any other text is
		// stored as the tag itself, so onCreate can restore either case.
		if ( ( valueFromNetwork != null )
				&& ( valueFromNetwork.compareTo ( editedValue ) == 0 ) )
			editedValue = valueFromNetwork;
		else
			saveToDevice = editedValue;
		
		// An empty APN sends nothing, and the screen stays open.
		if ( editedValue.length () > 0 ) {
			DeviceStore store = TalleRoApplication.getSession ().contacts;
			TrackedDevice device = store.findDevice ( phoneNumber );
			if ( device != null ) {
				// The tag is saved before sending, so it is kept even when the send fails.
				device.setTag ( saveToDevice );
				store.markDirty ();
				TrackerCommand commandApn = device.createCommand (
						210, accountKey, editedValue, false );
				TrackerCommand commandPlus = device.createCommand (
						207, accountKey, "60", false );
				// In this branch the second command is not sent here. It is parked in the session
				// and sent by onResume, and the screen stays open.
				if ( TalleRoApplication.isTrue () ) {
						TalleRoApplication.sendSms ( this, commandApn );
						CheckBox checkbox = (CheckBox) findViewById ( R.id.deviceapn_startplus );
						if ( checkbox.isChecked () )
							TalleRoApplication.getSession ().callState = commandPlus;
				} else if ( TalleRoApplication.isSmsAllowed ( this, this, commandApn ) ) {
						CheckBox checkbox = (CheckBox) findViewById ( R.id.deviceapn_startplus );
						if ( checkbox.isChecked () )
							TalleRoApplication.isSmsAllowed ( this, this, commandPlus );
						Toast.makeText ( this, R.string.deviceinfo_messagesent,
								Toast.LENGTH_SHORT ).show ();
						finish ();
				} else Toast.makeText ( this, R.string.deviceinfo_failedtosendmessage,
							Toast.LENGTH_SHORT ).show ();
			}
		}
	}
	
	@Override
	public void onItemSelected ( AdapterView<?> parent, View view, int position,
			long id ) {
		if ( parent.getId () == R.id.deviceapn_network
				&& position > 0 )
			applyApnValue ( position );
	}

	@Override
	public void onNothingSelected ( AdapterView<?> parent ) {}
	
	@Override
	public void onRequestPermissionsResult ( int requestCode,
			String permissions[], int[] grantResults ) {
		if ( requestCode == 790 )
			TalleRoApplication.onPermissionsResult ( requestCode, permissions, grantResults );
	}
	
	@Override
	protected void onResume () {
		super.onResume ();
		if ( TalleRoApplication.getSession ().callState != null ) {
			TalleRoApplication.sendSms ( this, TalleRoApplication.getSession ().callState );
			// Cleared after sending so a later resume does not send it again.
			TalleRoApplication.getSession ().callState = null;
		}
	}
}
