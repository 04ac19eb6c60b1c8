package com.tallero.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import app.gps.CanvasRenderer;
import app.gps.MarkerIcons;
import app.session.ChatSession;
import app.track.Assignment;
import app.track.DeviceStore;
import app.track.TrackedDevice;
import app.util.DataUtils;

/**
 * Edits a device across three tab layouts. It waits on a worker thread for the device
 * configuration ("dc") to arrive in the session.
 */
public class DeviceEdit2Activity extends android.support.v7.app.AppCompatActivity
	implements ActionBar.TabListener, AdapterView.OnItemClickListener, Runnable {
	
	private int deviceType;
	private String deviceId, postAction;
	private MessageTextProvider manager;
	boolean refreshing = false, knownDevice = true;
	Thread worker = null;
	private Handler handler = new DeviceEdit2Handler ( this );
	
	private String phoneOrDefault ( String phone, String defaultPhone ) {
        phone = TalleRoApplication.getAccountStore ().account.internationalNumber ( phone );
        // Numbers shorter than 7 characters after conversion fall back to the default. For
        // example, "12345" returns defaultPhone.
        return ( phone.length () < 7 ) ? defaultPhone : phone;
    }
	
	@Override
	protected void onCreate ( Bundle savedInstanceState ) {
		super.onCreate ( savedInstanceState );
		setContentView ( R.layout.deviceedit2 );
		manager = TalleRoApplication.getSession ();
		
		Intent intent = getIntent ();
		deviceId = intent.getStringExtra ( "deviceid" );
		// Type 7 is used when the caller passes no type.
		deviceType = intent.getIntExtra ( "devicetype", 7 );
		postAction = intent.getStringExtra ( "postaction" );
		
		ActionBar supportBar = getSupportActionBar ();
		supportBar.setDisplayHomeAsUpEnabled ( true );
		
		Gallery gallery = (Gallery) findViewById ( R.id.deviceedit2_icon );
		gallery.setAdapter ( new GalleryImageAdapter ( this, TalleRoApplication.getBitmaps () ) );
		gallery.setOnItemClickListener ( this );
		Spinner spinner = (Spinner) findViewById ( R.id.deviceedit2_trackcolor );
		spinner.setAdapter ( new ColorSpinnerAdapter ( getApplicationContext (),
				getResources ().getString ( R.string.deviceedit_trackcolor_icondefault ),
				CanvasRenderer.PALETTE ) );
		
		supportBar.setNavigationMode ( ActionBar.NAVIGATION_MODE_TABS );
		ActionBar.Tab tab1 = getSupportActionBar ().newTab ();
		tab1.setTag ( Integer.valueOf ( R.string.deviceedit_tab1title ) );
		tab1.setText ( R.string.deviceedit_tab1title );
		tab1.setTabListener ( this );
		supportBar.addTab ( tab1 );
		ActionBar.Tab tab2 = getSupportActionBar ().newTab ();
		tab2.setTag ( Integer.valueOf ( R.string.deviceedit_tab2title ) );
		tab2.setText ( R.string.deviceedit_tab2title );
		tab2.setTabListener ( this );
		supportBar.addTab ( tab2 );
		ActionBar.Tab tab3 = getSupportActionBar ().newTab ();
		tab3.setTag ( Integer.valueOf ( R.string.deviceedit2_tab3title ) );
		tab3.setText ( R.string.deviceedit2_tab3title );
		tab3.setTabListener ( this );
		supportBar.addTab ( tab3 );
		
		loadDevice ( deviceId, deviceType );
		loadFromSession ();
    	// If no valid configuration is in the session yet, request one from the device.
    	if ( !loadFromSession () )
    		startRefresh ( deviceId, deviceType );
	}
	
	private void setField ( EditText edit, String text, boolean enabled ) {
        edit.setEnabled ( enabled );
        edit.setText ( text );
	}
	
	private void fillFields ( TrackedDevice device ) {
		fillForm ( device.phone, device.deviceType, device.name, device.barkLimit,
				device.visible, device.plugged, device.maxSize, device.isPriorityFour (),
				device.code, device.color, formatPhone ( device.telephone ) );
	}
	
	private void loadDevice ( String phoneNumber, int deviceType ) {
        DeviceStore store = TalleRoApplication.getSession ().contacts;
        TrackedDevice device = store.findDevice ( phoneNumber );
        // An unknown device gets defaults: empty name, bark limit 2, visible, track size 100,
        // favorite, icon and color -1. knownDevice=false later lets the session data overwrite its
        // icon, name and telephone.
        boolean unknown = ( device == null );
        if ( !unknown )
            fillFields ( device );
        else
            fillForm ( phoneNumber, deviceType, "", 2, true,
            		1, 100, true, -1, -1, formatPhone ( null ) );
        knownDevice = !unknown;
	}
	
	private void fillForm ( String phone, int typeNumber,
			String name, int barkLimit,
	        boolean visible, int plugged, int trackSize, boolean favorite,
	        int icon, int trackColor, String telephone ) {
	    setActionBarTitle ( phone, typeNumber );
	    ((EditText)findViewById ( R.id.deviceedit2_name ))
	    	.setText ( ( name == null ) ? "" : name );
	    ((EditText)findViewById ( R.id.deviceedit2_barklimit ))
	    	.setText ( String.valueOf ( barkLimit ) );
	    ((Spinner)findViewById ( R.id.deviceedit2_visible ))
	    	.setSelection ( visible ? 1 : 0 );
	    ((EditText)findViewById ( R.id.deviceedit2_tracksize ))
	    	.setText ( String.valueOf ( trackSize ) );
	    ((CheckBox)findViewById ( R.id.deviceedit2_favorite ))
	    	.setChecked ( favorite );
	    int iconIndex = MarkerIcons.toIconIndex ( icon, 3 );
	    ((Gallery)findViewById ( R.id.deviceedit2_icon )) 
	    	.setSelection ( iconIndex );
	    // A color missing from the palette gives -1, and the spinner falls back to its first
	    // entry.
	    int colorIndex = DataUtils.indexOfInt ( trackColor, CanvasRenderer.PALETTE );
	    ((Spinner)findViewById ( R.id.deviceedit2_trackcolor ))
	    	.setSelection ( Math.max ( 0, colorIndex ) );
	    ((EditText)findViewById ( R.id.deviceedit2_telephone ))
	    	.setText ( telephone );
	}
	
	/**
	 * A numeric base is used as is, so "123" gives "+123". Anything else gives "+" plus the
	 * account's calling code.
	 */
	public static String formatPhone ( String base ) {
        String countryCode = ( !DataUtils.isNumericId ( base ) ) ?
                TalleRoApplication.getAccountStore ().account.callingCode () : base;
        return "+" + countryCode;
    }
	
	private void setActionBarTitle ( String phone, int typeNumber ) {
	    if ( phone != null )
	    	getSupportActionBar ().setTitle ( TrackedDevice.buildTitle ( phone,
	    			getDeviceTypeName ( typeNumber ) ) );
	}
	
	private String formatPhoneNumber ( String base ) {
	    return TalleRoApplication.getAccountStore ().account.withPlus ( base );
	}
	
	private void startRefresh ( String phoneNumber, int type ) {
	    if ( phoneNumber == null )
	        return; //insanity check
	    refreshing = true;
	    supportInvalidateOptionsMenu ();
	    // The old "dc" is removed first so the worker waits for a fresh one, not a stale one.
	    manager.removeProperty ( "dc" );
	    TalleRoApplication.sendDeviceConfig ( phoneNumber,
	            "", type );
	    worker = new Thread ( this );
	    worker.start ();
	}
	
	private String nicknameOrDefault ( String nickname ) {
        boolean nullOrEmpty = ( nickname == null ) ||
                ( nickname.length () < 1 );
        if ( nullOrEmpty )
            nickname = getResources ()
            		.getString ( R.string.deviceedit2_nickname_default );
        return nickname;
    }
	
	private String getDeviceTypeName ( int deviceTypeNumber ) {
	    int index = DataUtils.indexOfInt ( deviceTypeNumber,
	            getResources ().getIntArray ( R.array.deviceedit_devicetypevalues ) );
	    return ( index < 0 ) ? "" : getResources ()
	    		.getStringArray ( R.array.deviceedit_devicetypes ) [ index ];
	}
	
	// shows the layout of the selected tab and hides the other two
	private void showTab ( int tabNumber ) {
	    int layoutId = R.id.deviceedit2_tab_base;
	    int visibility = View.GONE;
	    int i = 0;
	    // i runs 1..3 inside the body. Layouts go base, extra, manage, and the one at index i-1
	    // equal to tabNumber (0-based) becomes visible.
	    while ( i++ < 3 ) {
	        if ( i - 1 == tabNumber )
	            visibility = View.VISIBLE;
	        ((LinearLayout)findViewById ( layoutId ))
	            .setVisibility ( visibility );
	        layoutId = ( i == 1 ) ? R.id.deviceedit2_tab_extra : R.id.deviceedit2_tab_manage;
	        visibility = View.GONE;
	    }
	}
	
	private boolean isSessionReady () {
	    Assignment dc = (Assignment)manager.getProperty ( "dc" );
	    return ( dc != null ) && dc.isValid ();
	}
	
	private void saveDevice () {
	    if ( deviceId == null )
	        return; //insanity check
	    String deviceName = ((EditText)findViewById ( R.id.deviceedit2_name ))
	        .getText ().toString ().trim ();
	    deviceName = TrackedDevice.validateName ( deviceName );
	    // A null result from validateName means the name is rejected.
	    if ( deviceName == null ) {
	        showDialog ( R.string.deviceedit_error_nameempty );
	        return;
	    }
	    String adminPass = null;
	    String pass = null;
	    // Password fields are read and checked only when a valid configuration is present.
	    // Otherwise pass stays null.
	    if ( isSessionReady () ) {
	        pass =
	            TrackedDevice.normalizePassword ( deviceType,
	                ((EditText)findViewById ( R.id.deviceedit2_password ))
	            	.getText ().toString () );
	        if ( pass == null ) {
	            showDialog ( R.string.deviceedit_error_passwordempty );
	            return;
	        }
	        adminPass =
	            TrackedDevice.normalizePassword ( deviceType,
	                ((EditText)findViewById ( R.id.deviceedit2_passwordadmin ))
	            	.getText ().toString () );
	        if ( adminPass == null ) {
	            showDialog ( R.string.deviceedit_error_passwordempty );
	            return;
	        }
	    }
	    // Track size is never below 2, and the bark limit never below 1.
	    int trackSize = Math.max ( 2,
	        DataUtils.parseIntOr ( ((EditText)findViewById ( R.id.deviceedit2_tracksize ))
	        	.getText ().toString (),
	        	10, 100 ) );
	    int barkLimit = Math.max ( 1,
	        DataUtils.parseIntOr ( ((EditText)findViewById ( R.id.deviceedit2_barklimit ))
	        	.getText ().toString (),
	        	10, 5 ) );
	    boolean visible =
	        ( ((Spinner)findViewById ( R.id.deviceedit2_visible ))
	        	.getSelectedItemPosition () != 0 );
	    int selection =
	    	((Gallery)findViewById ( R.id.deviceedit2_icon ))
	    	.getSelectedItemPosition ();
	    boolean favorite =
	        ((CheckBox)findViewById ( R.id.deviceedit2_favorite ))
	            .isChecked ();
	    // The spinner position indexes PALETTE directly, so the adapter entries must line up with
	    // PALETTE.
	    int trackColor = CanvasRenderer.PALETTE[
	            ((Spinner)findViewById ( R.id.deviceedit2_trackcolor ))
	            .getSelectedItemPosition () ];
	    String telephone = ((EditText)findViewById ( R.id.deviceedit2_telephone ))
	            .getText ().toString ().trim ();
	    telephone = TalleRoApplication.getAccountStore ().account.internationalNumber ( telephone );
	    // Numbers shorter than 7 characters after conversion are stored as empty.
	    if ( telephone.length () < 7 )
	        telephone = "";
	    DeviceStore store = TalleRoApplication.getSession ().contacts;
	    TrackedDevice device = store.findDevice ( deviceId );
	    if ( device != null ) {
	        // Without a password from the session, the device keeps its existing one.
	        pass = ( pass == null ) ? device.password : pass;
	        device.update ( deviceType, deviceId, deviceName,
	                pass,
	                visible, barkLimit, 1,
	                trackSize, selection, 
	                favorite ? 4 : 2, telephone );
	        store.markDirty ();
	    } else {
	        device = new TrackedDevice ( deviceType, deviceId,
	                deviceName, pass, visible, barkLimit,
	                1, trackSize, selection, 
	                favorite ? 4 : 2, "", telephone );
	        store.addDevice ( device );
	    }
	    device.color = trackColor;
	    if ( isSessionReady () ) {
	        Assignment dc = (Assignment)manager.getProperty ( "dc" );
	        device.applyInfo ( dc.toState (), null, manager.profile.getSrid (), false );
	        // The first admin phone defaults to null, and the other two default to "".
	        String addr1 = phoneOrDefault ( ((TextView)findViewById ( R.id.deviceedit2_adminphone1 ))
	            .getText ().toString (), null );
	        String addr2 = phoneOrDefault ( ((EditText)findViewById ( R.id.deviceedit2_adminphone2 ))
	            .getText ().toString (), "" );
	        String addr3 = phoneOrDefault ( ((EditText)findViewById ( R.id.deviceedit2_adminphone3 ))
	            .getText ().toString (), "" );
	        // The update is sent to the device only when matches returns true.
	        if ( dc.matches ( pass, adminPass,
                    addr1, addr2, addr3 ) ) {
	            TalleRoApplication.sendDeviceUpdate ( deviceId, pass,
	                adminPass, addr1, addr2, addr3,
	                deviceName, selection, telephone );
	        }
	    }
	    // The configuration is dropped so the next edit starts with no leftover "dc".
	    manager.removeProperty ( "dc" );
	    Intent data = new Intent ();
	    data.putExtra ( "deviceid", deviceId );
        data.putExtra ( "postaction", postAction );
	    setResult ( RESULT_OK, data );
	    finish ();
	}
	
	final boolean loadFromSession () {
		// Refreshing the menu here keeps the retrieve item in step with isSessionReady.
		supportInvalidateOptionsMenu ();
	    Assignment dc = (Assignment)manager.getProperty ( "dc" );
	    if ( ( dc == null ) || !dc.isValid () )
	        return false;
	    setActionBarTitle ( deviceId, deviceType );
	    setField ( (EditText)findViewById ( R.id.deviceedit2_password ), dc.pass, true );
	    setField ( (EditText)findViewById ( R.id.deviceedit2_passwordadmin ), dc.addr, true );
	    String addr1 = dc.addr1;
	    // An admin number shorter than 5 characters is replaced by the account login. That field
	    // is shown read-only.
	    if ( ( addr1 == null ) || ( addr1.length () < 5 ) )
	        addr1 = TalleRoApplication.getAccountStore ().account.login;
	    setField ( (EditText)findViewById ( R.id.deviceedit2_adminphone1 ),
	    		formatPhoneNumber ( addr1 ), false );
	    setField ( (EditText)findViewById ( R.id.deviceedit2_adminphone2 ),
	    		formatPhoneNumber ( dc.addr2 ), true );
	    setField ( (EditText)findViewById ( R.id.deviceedit2_adminphone3 ),
	    		formatPhoneNumber ( dc.addr3 ), true );
	    // Icon, name and telephone come from the device only for devices not already in the store.
	    if ( !knownDevice ) {
	        ((Gallery)findViewById ( R.id.deviceedit2_icon ))
	            .setSelection ( MarkerIcons.toIconIndex ( dc.icon, 3 ) );
	        String nickname = nicknameOrDefault ( dc.name );
	        ((EditText)findViewById ( R.id.deviceedit2_name ))
	            .setText ( nickname );
	        ((EditText)findViewById ( R.id.deviceedit2_telephone ))
        		.setText ( formatPhoneNumber ( dc.tel ) );
	    }
	    return true;
	}
	
	@Override
	public void onTabReselected ( ActionBar.Tab tab, FragmentTransaction transaction ) {}
	
	@Override
	public void onTabSelected ( ActionBar.Tab tab, FragmentTransaction transaction ) {
		showTab ( tab.getPosition () );
	}
	
	@Override
	public void onTabUnselected ( ActionBar.Tab tab, FragmentTransaction transaction ) {}
	
	@Override
	public void onItemClick ( AdapterView parent, View v, int position, long id ) {
		Toast.makeText ( this, R.string.app_iconselected, Toast.LENGTH_SHORT ).show ();
	}
	
	@Override
	public boolean onOptionsItemSelected ( MenuItem item ) {
		switch ( item.getItemId () ) {
		case android.R.id.home:
			finish ();
			return true;
		case R.id.deviceedit2_menu_save:
			saveDevice ();
			return true;
		case R.id.deviceedit2_menu_retrieve:
			startRefresh ( deviceId, deviceType );
			return true;
		default:
			return false;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu ( Menu menu ) {
		super.onCreateOptionsMenu ( menu );
		MenuInflater inflater = getMenuInflater ();
		inflater.inflate ( R.menu.deviceedit2, menu );		
		// While refreshing, save and retrieve are hidden behind a progress view. Otherwise save
		// needs a device id, and retrieve shows only when there is no valid configuration.
		if ( refreshing ) {
			menu.findItem ( R.id.deviceedit2_menu_refresh )
				.setActionView ( R.layout.actionbar_indeterminate_progress );
			menu.findItem ( R.id.deviceedit2_menu_save )
				.setVisible ( false );
			menu.findItem ( R.id.deviceedit2_menu_retrieve )
				.setVisible ( false );
		} else {
		    menu.findItem ( R.id.deviceedit2_menu_refresh )
		    	.setActionView ( null );
		    menu.findItem ( R.id.deviceedit2_menu_save ) 
		    	.setVisible ( ( deviceId != null ) );
		    menu.findItem ( R.id.deviceedit2_menu_retrieve )
		        .setVisible ( !isSessionReady () );
		}
	    return true;
	}
	
	@Override
	protected void onDestroy () {
		super.onDestroy ();
		if ( worker != null ) {
			try {
				worker.interrupt ();
			} catch ( Exception e ) {}
		}
	}	
	
	@Override
	protected Dialog onCreateDialog ( int id ) {
	    AlertDialog.Builder builder = new AlertDialog.Builder ( this );
	    builder.setTitle ( R.string.dialog_error_title );
	    builder.setMessage ( id );
	    builder.setPositiveButton ( R.string.menu_ok, new DeviceEdit2CancelListener ( this ) );
	    return builder.create ();
	}
	
	@Override
	protected void onPrepareDialog ( int id, Dialog dialog ) {
	    AlertDialog d = (AlertDialog)dialog;
	    // The dialog id is also its message string resource, so the message is set again each time
	    // the cached dialog is shown.
	    d.setMessage ( getResources ().getString ( id ) );
	}
	
	@Override
	public void run () {
		ChatSession session = TalleRoApplication.getSession ();
		// Polls every 250 ms for up to 20 seconds, about 80 checks.
		long timeOutAt = System.currentTimeMillis () + 20 * 1000; //20 seconds
		long remaining = timeOutAt - System.currentTimeMillis ();
		boolean stopped = false;
		while ( !session.hasProperty ( "dc" )
				&& remaining > 0 && !stopped ) {
			try {
				Thread.sleep ( 250 ); //ms
			} catch ( InterruptedException e ) {
				stopped = true;
			}
			remaining = timeOutAt - System.currentTimeMillis ();
		}
		refreshing = false;
		// After an interrupted sleep, no result is posted.
		if ( !stopped ) {
			Assignment dc = (Assignment) session.getProperty ( "dc" );
			// -8 is posted when no configuration arrived before the timeout.
			handler.sendEmptyMessage ( ( dc != null ) ? dc.status : -8 );
		}
	}
}
