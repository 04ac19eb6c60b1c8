/*
 * Shows the session settings in three tab panels and writes edits back on save. onCreate fills
 * each control from TalleRoApplication.getSession() and adds tabs whose tags pick the visible
 * panel. saveSettings reads the same controls, validates the map id, stores the values into the
 * session and returns the map id as the activity result. Spinner positions are translated through
 * integer resource arrays in both directions, so loading and saving must agree on each array and
 * on the meaning of each position. Dialogs are managed by id, and any id other than the three
 * fixed ones is a string resource shown as an error.
 */
package com.tallero.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;
import app.gps.MarkerIcons;
import app.track.MapSettings;
import app.util.DataUtils;

public class SettingsActivity extends AppCompatActivity 
                            implements ActionBar.TabListener, AdapterView.OnItemClickListener, View.OnClickListener
{	
	/**
	 * Turns a spinner position into its stored value; for example, position 2 with values {0, 5,
	 * 10} gives 10.
	 */
	private int getArrayValue(int values[], int index)
	{
		return values[index];
	}
	
	/**
	 * Shows exactly the panel whose id equals the tab tag and hides the other two. The tag is a
	 * boxed Integer, so equals compares it by value with the autoboxed panel id.
	 */
	private void updateTabVisibility(Object tab)
	{
		findViewById(R.id.settings_tab_map).setVisibility(
				tab.equals(R.id.settings_tab_map) ? View.VISIBLE : View.GONE);
		
		findViewById(R.id.settings_tab_myposition).setVisibility(
				tab.equals(R.id.settings_tab_myposition) ? View.VISIBLE : View.GONE);
		
		findViewById(R.id.settings_tab_display).setVisibility(
				tab.equals(R.id.settings_tab_display) ? View.VISIBLE : View.GONE);
	}
	
	private ActionBar.Tab createTab(int id, int titleId)
	{
		ActionBar.Tab tab = getSupportActionBar().newTab();
		
		// The tab's tag is the id of the panel it shows
		tab.setTag(Integer.valueOf(id));
		tab.setText(titleId);
		// Every tab reports to this activity, so one onTabSelected handles panel switching for all
		// three.
		tab.setTabListener(this);
		
		return tab;
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) 
	{
	}
	
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) 
	{
		// Selecting a tab shows its panel and hides the others, which is why unselect and reselect
		// need no work.
		updateTabVisibility(tab.getTag());
	}
	
	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) 
	{
	}
	
	@Override
	public void onItemClick(AdapterView<?> list, View item, int position, long id) 
	{
		// Only confirms the tap; saveSettings reads the chosen icon from each gallery's selected
		// position.
		Toast.makeText(this, R.string.app_iconselected, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Reads every control and translates positions into stored values, then writes them into the
	 * session in groups. Finishes the activity with the map id as its result.
	 */
	private void saveSettings()
	{
		EditText control = null;
		Spinner spinner = null;
		
		MessageTextProvider settings = TalleRoApplication.getSession();
		
		control = (EditText)findViewById(R.id.settingsmap_mapdbid);
		int mapDbId = DataUtils.parseIntOr(control.getText().toString(), 10, settings.profile.mapDbId);
		
		// Validation runs before anything is written, so an invalid id leaves the session
		// unchanged. The error dialog's id is the message string id, which onCreateDialog's
		// default case turns into an error box.
		if ( MapSettings.isValidMapDbId(mapDbId) == false )
		{
			showDialog(R.string.settingsmap_error_invalidmapdbid);
			return;
		}
		
		spinner = (Spinner)findViewById(R.id.settingsmap_optionaldata);
		int optionalDataValues[] = getResources().getIntArray(R.array.settingsmap_optionaldatavalues);
		// Position lookups like this one need the spinner entries and the values array to have the
		// same length and order.
		int optionalData = getArrayValue(optionalDataValues, spinner.getSelectedItemPosition());
		
		control = (EditText)findViewById(R.id.settingsplus_mypassword);
		String password = control.getText().toString();
		
		// Password and optional data are assigned as fields directly; the later groups go through
		// session setters.
		settings.code = password;
		settings.optionalData = optionalData;
		
		spinner = (Spinner)findViewById(R.id.settingsmyposition_keepvisible);
		int keepVisibleValues[] = getResources().getIntArray(R.array.settingsmyposition_keepvisiblevalues);
		int keepVisible = getArrayValue(keepVisibleValues, spinner.getSelectedItemPosition());
		
		spinner = (Spinner)findViewById(R.id.settingsmyposition_gpsautostart);
		// Position 0 means off and any other position means on. This matches onCreate, which
		// selects 1 when autostart is on.
		boolean enableGpsAutoStart = spinner.getSelectedItemPosition() == 0 ? false : true;
		settings.setGpsAutoStart(enableGpsAutoStart, keepVisible);
		
		spinner = (Spinner)findViewById(R.id.settingsdisplay_showactiveonly);
		// The mapping is reversed here: position 0 means show active only. This matches onCreate,
		// which selects 0 when showActiveOnly is true.
		boolean showActiveOnly = spinner.getSelectedItemPosition() == 0;
		
		spinner = (Spinner)findViewById(R.id.settingsdisplay_panemapbuttonshide);
		int buttonsHideValues[] = getResources().getIntArray(R.array.settingsdisplay_buttonshidevalues);
		int buttonsHide = getArrayValue(buttonsHideValues, spinner.getSelectedItemPosition());
		
		// A fixed 9 is passed for this option; no control on this screen supplies it.
		int minutesToShowTarget = 9;
		
		spinner = (Spinner)findViewById(R.id.settingsdisplay_silentmode);
		// Only position 1 stores silent mode 1; every other position stores 0. This mirrors
		// onCreate's selection.
		int silentMode = spinner.getSelectedItemPosition() == 1 ? 1 : 0;

		Gallery gallery = (Gallery)findViewById(R.id.settingsdisplay_icon);
		// The gallery position is stored as the icon index. On load, MarkerIcons.toIconIndex maps
		// the stored display icon back to a position.
		int iconIndex = gallery.getSelectedItemPosition();
		
		spinner = (Spinner)findViewById(R.id.settingsdisplay_usealtbarkingcolor);
		boolean useAltBarkingColor = spinner.getSelectedItemPosition() == 1;
		
		spinner = (Spinner)findViewById(R.id.settingsdisplay_orientation);
		int orientationValues[] = getResources().getIntArray(R.array.settingsdisplay_orientationvalues);
		int orientation = getArrayValue(orientationValues, spinner.getSelectedItemPosition());
		
		spinner = (Spinner)findViewById(R.id.settingsdisplay_trackwidth);
		int wideTrackValues[] = getResources().getIntArray(R.array.settingsdisplay_trackwidthvalues);
		int trackWidth = getArrayValue(wideTrackValues, spinner.getSelectedItemPosition());
		
		// All display options are applied in one call, and the arguments must stay in this order.
		settings.setDisplayOptions(showActiveOnly, buttonsHide, minutesToShowTarget, 
				    orientation, silentMode, iconIndex, useAltBarkingColor, trackWidth);
		
		gallery = (Gallery)findViewById(R.id.settingsmyposition_icon);
		iconIndex = gallery.getSelectedItemPosition();
		control = (EditText)findViewById(R.id.settingsmyposition_tracksize);
		int trackSize = DataUtils.parseIntOr(control.getText().toString(), 10, settings.ownTrack.maxSize);
		// Any parsed size below 1, such as 0 or -3, is raised to 1.
		trackSize = Math.max(1, trackSize);
		
		// This screen always passes a minute index of 0.
		int minuteIndex = 0;
		settings.ownTrack.configure(iconIndex, trackSize, minuteIndex);
		
		Intent data = new Intent();
		// The caller gets -1 when the id equals the profile's current id, otherwise the new id;
		// this method never updates the profile's id itself.
		data.putExtra("mapdbid", mapDbId == settings.profile.mapDbId ? -1 : mapDbId);
		setResult(RESULT_OK, data);
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    
	    setContentView(R.layout.settings);

	    ActionBar actionBar = getSupportActionBar();
	    
	    actionBar.setTitle(R.string.menu_settings);
	    actionBar.setDisplayHomeAsUpEnabled(true);
	    
	    Button button = null;
	    
	    button = (Button)findViewById(R.id.settingsmap_mapmgmt);
	    button.setOnClickListener(this);
	    
	    ImageButton imageButton = (ImageButton)findViewById(R.id.settingsmap_changemapdbid);
	    imageButton.setOnClickListener(this);
	    
	    // Both galleries show the same bitmap array from the application, each through its own
	    // adapter.
	    Bitmap bitmaps[] = TalleRoApplication.getBitmaps();
	    
	    Gallery gallery = (Gallery)findViewById(R.id.settingsmyposition_icon);
	    gallery.setAdapter(new GalleryImageAdapter(this, bitmaps));
		gallery.setOnItemClickListener(this);
		
		Gallery displayGallery = (Gallery)findViewById(R.id.settingsdisplay_icon);
	    displayGallery.setAdapter(new GalleryImageAdapter(this, bitmaps));

		displayGallery.setOnItemClickListener(this);
		
		int index = -1;
		MessageTextProvider settings = TalleRoApplication.getSession();
		
        ((EditText)findViewById(R.id.settingsplus_mypassword)).setText(settings.code);
        ((EditText)findViewById(R.id.settingsmap_mapdbid)).setText(String.valueOf(settings.profile.mapDbId));
        
        index = DataUtils.indexOfInt(settings.optionalData, getResources().getIntArray(R.array.settingsmap_optionaldatavalues));
        // Any negative index from indexOfInt is clamped to 0, which selects the first spinner
        // entry; each lookup below is clamped the same way.
        index = Math.max(0, index);
        ((Spinner)findViewById(R.id.settingsmap_optionaldata)).setSelection(index);
        
        ((EditText)findViewById(R.id.settingsmyposition_tracksize)).setText(String.valueOf(settings.ownTrack.maxSize));
        ((Spinner)findViewById(R.id.settingsmyposition_gpsautostart)).setSelection(settings.gpsAutoStart ? 1 : 0);

        index = DataUtils.indexOfInt(settings.keepVisible, getResources().getIntArray(R.array.settingsmyposition_keepvisiblevalues));
        ((Spinner)findViewById(R.id.settingsmyposition_keepvisible)).setSelection(Math.max(0, index));
        
        gallery.setSelection(MarkerIcons.toIconIndex(settings.ownTrack.code, 16));
        
        ((Spinner)findViewById(R.id.settingsdisplay_showactiveonly)).setSelection(settings.showActiveOnly ? 0 : 1);
        
        index = DataUtils.indexOfInt(settings.orientation, getResources().getIntArray(R.array.settingsdisplay_orientationvalues));
        ((Spinner)findViewById(R.id.settingsdisplay_orientation)).setSelection(Math.max(0, index));
        
        ((Spinner)findViewById(R.id.settingsdisplay_silentmode)).setSelection(settings.silentMode == 1 ? 1 : 0);
        
        ((Spinner)findViewById(R.id.settingsdisplay_usealtbarkingcolor)).setSelection(settings.altBarkingColor ? 1 : 0);
        
        // The buttons-hide spinner is positioned from settings.interval, while saveSettings sends
        // the chosen value through setDisplayOptions.
        index = DataUtils.indexOfInt(settings.interval, getResources().getIntArray(R.array.settingsdisplay_buttonshidevalues));
        ((Spinner)findViewById(R.id.settingsdisplay_panemapbuttonshide)).setSelection(Math.max(0, index));
    	
        index = DataUtils.indexOfInt(settings.trackWidth, getResources().getIntArray(R.array.settingsdisplay_trackwidthvalues));
        ((Spinner)findViewById(R.id.settingsdisplay_trackwidth)).setSelection(Math.max(0, index));
        
        displayGallery.setSelection(MarkerIcons.toIconIndex(settings.displayIcon, 0));
        
        // Tab navigation mode
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
	    
        // The two arrays are parallel: entry i of tabItems is the panel id used as the tab tag,
        // and entry i of tabTitles is that tab's title.
        int tabItems[] = { R.id.settings_tab_map, R.id.settings_tab_myposition, R.id.settings_tab_display };
        int tabTitles[] = 
        { 
        	R.string.settingsmap_tab_title,
        	R.string.settingsmyposition_tab_title, 
        	R.string.settingsdisplay_tab_title 
        };
        
        for (int i = 0; i < tabItems.length; i++)
	    {
	    	ActionBar.Tab tab = createTab(tabItems[i], tabTitles[i]);
	    	
	    	// Adding the first tab selects it, so onTabSelected shows the map panel and hides the
	    	// rest without further calls.
	    	actionBar.addTab(tab);
	    }
	}
	
	@Override
	public void onClick(View view)
	{
		// Both buttons on the map panel share this handler and are told apart by view id.
		int itemId = view.getId();
		
		if ( itemId == R.id.settingsmap_changemapdbid  )
		{
			// Opens the map id picker that onCreateDialog builds for id 11111.
			showDialog(11111);
		}
		else if ( itemId == R.id.settingsmap_mapmgmt )
		{
			startActivity( new Intent(this, MapMgmtActivity.class) );
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) 
	{	
		AlertDialog.Builder builder = null;
		
		switch (id)
		{	
			case 11111:
				{					
					// The current text of the id field is read when the dialog is built.
					EditText mapDbIdControl = (EditText)findViewById(R.id.settingsmap_mapdbid);
					String mapDbId = mapDbIdControl.getText().toString();
					int checkedItem = -1;
					boolean spService = TalleRoApplication.getAccountStore().spService;
					int values = 0;
					// Items and values come from the same pair of arrays, chosen by the account's
					// spService flag, so labels and ids stay aligned.
					int items = spService ? 
						    R.array.settingsmap_sp_mapdbid_items : 
						    R.array.settingsmap_up_mapdbid_items;
					
					values = spService ? 
							R.array.settingsmap_sp_mapdbid_values :
							R.array.settingsmap_up_mapdbid_values;
					
					// The field text is looked up among the string values. Text matching the third
					// value checks entry 2, and a negative result checks entry 0.
					checkedItem = Math.max(0, DataUtils.indexOfString(mapDbId, getResources().getStringArray(values)));
					
					builder = new AlertDialog.Builder(this)
							    .setTitle("")
								.setSingleChoiceItems(items, checkedItem, new SettingsMapIdChoiceListener(this))								
								.setNegativeButton(R.string.menu_cancel, new SettingsCancelListener(this));
									
					return builder.create();
				}
				
			case 11112:
			    return new AlertDialog.Builder(this)
						.setTitle(R.string.dialog_info_title)
						.setMessage(R.string.dialog_vhfbt_reset)
					    .setPositiveButton(R.string.menu_ok, 
				    		new VhfbtResetDialogListener(this))
						.setNegativeButton(R.string.menu_cancel, new SettingsDismissListener(this))
						.create();
			
			case 11113:
				return new AlertDialog.Builder(this)
			            .setTitle(R.string.vhfbt_canvas_activatetitle)
				        .setMessage(R.string.vhfbt_canvas_activatemessage)
				        .setPositiveButton(R.string.menu_ok, new VhfbtStartResultListener(this))
				        .setNegativeButton(R.string.menu_cancel, new NoOpSettingsClickListener(this))
				        .create();
				
			default:
				{
					// Any other id is used as a string resource id for the message, as
					// saveSettings does with its validation error.
					builder = new AlertDialog.Builder(this);
					
					builder.setTitle(R.string.dialog_error_title);
					builder.setMessage(id);
					builder.setPositiveButton(R.string.menu_ok, new NoOpSettingsDismissListener(this));
					
					return builder.create();
				}
		}
	}
	
	/**
	 * Runs before each showing of a managed dialog; the three fixed dialogs need no refresh here.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		switch (id)
		{
			case 11111:
			case 11112:
			case 11113:
				break;
				
			default:
				{
					// Error dialogs use their message string id as dialog id
					AlertDialog alertDialog = (AlertDialog)dialog;
					// The cast requires every other id to have been built by onCreateDialog's
					// default case, which always returns an AlertDialog.
					alertDialog.setMessage( getResources().getString(id) );
				}
			
				break;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		
		getMenuInflater().inflate(R.menu.settings, menu);
		MenuItem item = null;
		
		boolean isTrueFlag = TalleRoApplication.isTrueFlag();
		boolean _licensed = TalleRoApplication.isLicensed();

		item = menu.findItem(R.id.settings_menu_vhfbt_reset);
		// Reset appears only when the flag is set and the app is licensed, and activate only when
		// the flag is set and it is not. At most one is shown, and neither is shown when the flag
		// is clear.
		item.setVisible( isTrueFlag && _licensed );
		
		item = menu.findItem(R.id.settings_menu_vhfbt_activate);
		item.setVisible( isTrueFlag && !_licensed );
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		// Stays -1 for home and save, which are handled directly and return true without opening a
		// dialog.
		int dialogId = -1;
		
		if ( itemId == android.R.id.home )
		{
			finish();
		}
		else if ( itemId == R.id.settings_menu_save )
		{
			saveSettings();
		}
		else if (itemId == R.id.settings_menu_vhfbt_reset )
		{
			dialogId = 11112;
		}
		else if ( itemId == R.id.settings_menu_vhfbt_activate )
		{
			dialogId = 11113;
		}
		else
		{
			// Unhandled items return false so normal menu processing can continue.
			return false;
		}
		
		if ( dialogId < 0 )
		{
			return true;
		}
		
		showDialog(dialogId);
		return true;
	}
}
