/*
 * Runs the form for adding or editing a tracked device. onCreate builds the tabs, icon gallery and
 * spinners, reads the intent extras, and fills the form either from a stored device or from the
 * extras. Choosing a device type goes through applyDeviceType and applyTypeFields, which retitle
 * and reformat the phone and password fields. The save menu item first calls needsR10Confirmation,
 * which may show a yes/no dialog, and otherwise calls saveDevice. saveDevice validates the fields,
 * updates or adds the device in the session's DeviceStore, and returns a result intent with wizard
 * flags. originalPhone and originalPassword, set in onCreate, tell saveDevice whether it is
 * editing a device and what changed.
 */
package com.tallero.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.text.InputFilter;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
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
import app.track.DeviceInfoBuilder;
import app.track.DeviceStore;
import app.track.TrackedDevice;
import app.util.DataUtils;

public class DeviceEditActivity extends
		android.support.v7.app.AppCompatActivity implements
		ActionBar.TabListener, AdapterView.OnItemClickListener, View.OnClickListener,
		AdapterView.OnItemSelectedListener
{
	/**
	 * Request code for the contact picker started from the menu; onActivityResult acts only on
	 * this code.
	 */
	private final static int CONTACTPICK_REQUEST_CODE = 10050;

	/**
	 * Device found by the intent's phone extra, or the demo subscription; it stays null when the
	 * form is for a new device.
	 */
	TrackedDevice device = null;

	/**
	 * Phone of the device being edited, set only when onCreate found a device. Null makes
	 * saveDevice add a new device; otherwise saveDevice uses it to skip the duplicate check for an
	 * unchanged phone and to re-register a device whose phone changed.
	 */
	String originalPhone = null;
	String originalPassword = null;
	boolean fromSearchWizard = false;
	
	/**
	 * Report string from the "devicedata" extra. When it is non-null, saveDevice parses it with
	 * deviceDataTimestamp and applies it to the saved device.
	 */
	String deviceData;
	long deviceDataTimestamp;

	/**
	 * Plain array lookup; a spinner position past the end of the values array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private int valueAt(int[] values, int index) {
		return values[index];
	}

	/**
	 * Sets titles, input classes, the password length filter and default texts for a device type.
	 * Group-zero types get a phone-class field with a "+" number. Types 6 and 7 get numeric IDs
	 * that default to "1" and "3". Any other type gets a text ID and a 12-character password. In
	 * every branch the password default is sPassword, or "0000" when it is null.
	 */
	public static void applyTypeFields(int type, TextView t_phoneTitle, EditText phoneValue, TextView t_passwordTitle, EditText passwordValue, String sPhone, String sPassword) {

		String phoneDefault = null;
		String passwordDefault = sPassword;
		int phoneType=EditorInfo.TYPE_CLASS_PHONE;
		int passwordType = EditorInfo.TYPE_CLASS_NUMBER;
		int passwordLength = 4;
		
		// Fields are rewritten only when the phone field's input type changes. Reselecting a type
		// with the same input class returns early and leaves the typed phone and password as they
		// are; types 6 and 7 share a class, so they set their titles before that return.
		int pt = phoneValue.getInputType();

		// The group-zero default runs through toPlusPhone, so a missing or non-numeric phone
		// becomes "+" followed by the account calling code.
		if (TrackedDevice.isGroupZero(type)) {

			if ((pt == EditorInfo.TYPE_CLASS_PHONE))
			{
				//value is good
				return;
			}

			t_phoneTitle.setText(R.string.deviceedit_phone);
			t_passwordTitle.setText(R.string.deviceedit_password);

			phoneDefault = toPlusPhone(sPhone);

			phoneType= EditorInfo.TYPE_CLASS_PHONE;

			passwordType = EditorInfo.TYPE_CLASS_NUMBER;
			if (passwordDefault == null) passwordDefault = "0000";

		} else if (type==6)
		{
			//VHF device
			t_phoneTitle.setText(R.string.deviceedit_deviceid_vhfbt);
			t_passwordTitle.setText(R.string.deviceedit_password_vhfbt);

			if (pt == EditorInfo.TYPE_CLASS_NUMBER)
			{
				//value is good
				return;
			}

			// Example: type 6 with sPhone null shows "1", and with sPhone "42" shows "42".
			phoneDefault = (sPhone == null) ? "1" : sPhone;

			phoneType= EditorInfo.TYPE_CLASS_NUMBER;

			passwordType = EditorInfo.TYPE_CLASS_NUMBER;
			if (passwordDefault == null) passwordDefault = "0000";

		} else if (type==7)
		{
			t_phoneTitle.setText(R.string.deviceedit_deviceid);
			t_passwordTitle.setText(R.string.deviceedit_password);

			if (pt==EditorInfo.TYPE_CLASS_NUMBER)
			{
				//value is good
				return;
			}
			
			//set default
			phoneDefault = (sPhone == null) ? "3" : sPhone;
			
			//set phone input type
			phoneType = EditorInfo.TYPE_CLASS_NUMBER; 

			//set password input type
			passwordType = EditorInfo.TYPE_CLASS_NUMBER;
			if (passwordDefault == null) passwordDefault = "0000";

		} else
		{
			if ((pt == EditorInfo.TYPE_CLASS_TEXT)) return;

			t_phoneTitle.setText(R.string.deviceedit_deviceid_trlive);
			t_passwordTitle.setText(R.string.deviceedit_password_trlive);

			phoneDefault = (sPhone==null)?"":sPhone;

			phoneType = EditorInfo.TYPE_CLASS_TEXT;
			passwordType = EditorInfo.TYPE_CLASS_TEXT;
			// This is the only branch that widens the password limit from 4 to 12 characters.
			passwordLength = 12;
			if (passwordDefault == null) passwordDefault = "0000";

		}

		phoneValue.setText(phoneDefault);
		phoneValue.setInputType(phoneType);

		passwordValue.setInputType(passwordType);
		// The new filter array replaces any earlier filters. TextView.setText also runs text
		// through the filters, so a 6-character sPassword under the 4-character limit is shown cut
		// to its first 4 characters.
		passwordValue.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
						passwordLength) });

		passwordValue.setText(passwordDefault);
	}

	/**
	 * Maps the type spinner position to a type value and passes it to applyTypeFields. fillForm
	 * calls this with the device's phone and password, while onItemSelected passes nulls, so
	 * defaults then apply only if the field's input class changes.
	 */
	private void applyDeviceType(int deviceTypeSelPosition, String phone,
			String password)
	{

		int deviceType = valueAt(getResources().getIntArray(R.array.deviceedit_devicetypevalues),
				deviceTypeSelPosition);

		TextView t_phoneTitle = (TextView) findViewById(R.id.deviceedit_phone_title);
		EditText t_phone = (EditText) findViewById(R.id.deviceedit_phone);
		TextView t_passwordTitle = (TextView) findViewById(R.id.deviceedit_password_title);
		EditText t_password = (EditText) findViewById(R.id.deviceedit_password);
		applyTypeFields(deviceType, t_phoneTitle, t_phone, t_passwordTitle, t_password, phone, password);

		//telephone field is shown only for device type 7
		((TextView) findViewById(R.id.deviceedit_telephone_title))
				.setVisibility((deviceType==7) ? View.VISIBLE
						: View.GONE);
		((EditText) findViewById(R.id.deviceedit_telephone))
				.setVisibility((deviceType==7) ? View.VISIBLE
						: View.GONE);
	}

	private void fillForm(int deviceType, String phone, String password,
			String devicename, int devicebarklimit, boolean devicevisible,
			int deviceonline, int devicetracksize, boolean devicefavorite,
			int deviceicon, int devicecolor, String telephone)
	{
		// A negative index, meaning the type is not in the values array, is clamped to 0, so an
		// unknown type selects the first entry. If the spinner then reports this selection,
		// onItemSelected passes nulls, but the input class is already set, so applyTypeFields
		// returns before overwriting the filled phone and password.
		final int typeIndex = Math.max(0, DataUtils.indexOfInt(
				deviceType, getResources().getIntArray(R.array.deviceedit_devicetypevalues)));

		// devicetype
		applyDeviceType(typeIndex, phone, password);
		((Spinner) findViewById(R.id.deviceedit_devicetype))
				.setSelection(typeIndex);

		// devicename
		if (devicename == null) devicename = "";
		((EditText) findViewById(R.id.deviceedit_name)).setText(devicename);

		// barktime
		((EditText) findViewById(R.id.deviceedit_barklimit)).setText(String
				.valueOf(devicebarklimit));

		// devicevisible
		((Spinner) findViewById(R.id.deviceedit_visible))
				.setSelection(devicevisible ? 1 : 0);

		// devicetracksize
		((EditText) findViewById(R.id.deviceedit_tracksize)).setText(String
				.valueOf(devicetracksize));

		// devicefavorite
		((CheckBox) findViewById(R.id.deviceedit_favorite))
				.setChecked(devicefavorite);

		// deviceicon
		int galIdx = MarkerIcons.toIconIndex(deviceicon, (deviceType == 2) ? 12
				: 3);
		((Gallery) findViewById(R.id.deviceedit_icon)).setSelection(galIdx);

		// devicecolor
		int colorcode_idx = Math.max(0, DataUtils.indexOfInt(devicecolor,
				CanvasRenderer.PALETTE));
		((Spinner) findViewById(R.id.deviceedit_trackcolor))
				.setSelection(colorcode_idx);

		// devicetelephone
		((EditText) findViewById(R.id.deviceedit_telephone)).setText(telephone);

	}

	/**
	 * The favorite checkbox reflects isPriorityFour, matching saveDevice, which stores 4 for a
	 * favorite and 2 otherwise.
	 */
	private void fillFromDevice(TrackedDevice device)
	{
		fillForm(device.deviceType, device.phone, device.password, device.name,
				device.barkLimit, device.visible, device.plugged, device.maxSize,
				device.isPriorityFour(), device.code, device.color,
				toPlusPhone(device.telephone));
	}

	/**
	 * Exactly one of the two tab layouts is visible at a time.
	 */
	private void showTab(boolean isTab1Selected)
	{
		((LinearLayout) findViewById(R.id.deviceedit_tab_base))
				.setVisibility(isTab1Selected ? View.VISIBLE : View.GONE);
		((LinearLayout) findViewById(R.id.deviceedit_tab_extra))
				.setVisibility(isTab1Selected ? View.GONE : View.VISIBLE);
	}

	/**
	 * Input that isNumericId accepts is kept and prefixed with "+". Any other input is replaced by
	 * the account's calling code, so the field starts with the country prefix for the user to
	 * complete.
	 */
	public static String toPlusPhone(String rawPhone)
	{
		String phone = rawPhone;
		if (!DataUtils.isNumericId(phone))
		{
			//gets country code + blank phone number
			phone = TalleRoApplication.getAccountStore().account.callingCode();
		}
		return "+" + phone;
	}

	/**
	 * Returns true only when the selected type is group zero and not 7, and the phone, in
	 * international form, has the special prefix. In that case the save item shows the
	 * confirmation dialog instead of saving.
	 */
	private boolean needsR10Confirmation()
	{
		int deviceType = DeviceEditActivity.this
				.valueAt(getResources().getIntArray(R.array.deviceedit_devicetypevalues),
						((Spinner) findViewById(R.id.deviceedit_devicetype))
								.getSelectedItemPosition());
		
		if (!TrackedDevice.isGroupZero(deviceType)) return false;
		
		String rawPhone = ((EditText) findViewById(R.id.deviceedit_phone))
				.getText().toString().trim();
		String phone = TalleRoApplication.getAccountStore().account.internationalNumber(rawPhone);

		if (deviceType == 7) return false;

		if (!TrackedDevice.isSpecialPrefix(phone)) return false;
		
		return true;
	}
	
	/**
	 * Checks run in order: phone or ID, password, duplicate, name. Each failure shows a dialog
	 * whose id is the message string and returns before anything is stored.
	 */
	final void saveDevice()
	{

		int deviceType = DeviceEditActivity.this
				.valueAt(getResources().getIntArray(R.array.deviceedit_devicetypevalues),
						((Spinner) findViewById(R.id.deviceedit_devicetype))
								.getSelectedItemPosition());

		//phone number or device ID
		String phone;
		String rawPhone = ((EditText) findViewById(R.id.deviceedit_phone))
				.getText().toString().trim();

		if (TrackedDevice.isGroupZero(deviceType))
		{
			phone = TalleRoApplication.getAccountStore().account.internationalNumber(rawPhone);
			
			// Group-zero types need an international number of at least 7 characters.
			if (phone.length() < 7)
			{
				showDialog(R.string.deviceedit_error_phoneempty);
				return;
			}
		} else
		{
			// Other types keep only the alphanumeric characters and need at least one.
			phone = DataUtils.filterAlphanumeric(rawPhone, true);

			if (phone.length() < 1)
			{
				showDialog(R.string.deviceedit_error_deviceidempty);
				return;
			}
		}

		//password
		String password = DataUtils.filterAlphanumeric(((EditText) findViewById(R.id.deviceedit_password))
				.getText().toString().trim(), true);
		// A password must be non-empty and exactly 4 characters, except for type 5. Example:
		// "12345" is rejected for type 0, while type 5 accepts it.
		if (password.length() < 1
				|| ((password.length() != 4) && (deviceType != 5)))
		{
			showDialog(R.string.deviceedit_error_passwordempty);
			return;
		}

		//add device to application
		DeviceStore oDeviceStore = TalleRoApplication.getSession().contacts;

		// When the phone is unchanged, the duplicate check is skipped, so editing a device does
		// not collide with its own entry.
		if ((originalPhone == null || originalPhone.compareTo(phone) != 0)
				&& oDeviceStore.findDevice(phone) != null)
		{
			showDialog(R.string.deviceedit_error_devicealreadyexists);
			return;
		}

		//devicename
		String name = ((EditText) findViewById(R.id.deviceedit_name))
				.getText().toString().trim();
		// Names must be 1 to 10 characters after trimming.
		if (name.length() < 1 || name.length() > 10)
		{
			showDialog(R.string.deviceedit_error_nameempty);
			return;
		}

		//tracksize
		int tracksize = Math.max(2, DataUtils.parseIntOr(((EditText) findViewById(R.id.deviceedit_tracksize)).getText().toString(), 10, 100));

        //barklimit
        int barklimit = Math.max(1, DataUtils.parseIntOr(((EditText) findViewById(R.id.deviceedit_barklimit)).getText().toString(), 10, 5));

		//visible
		boolean visible = ((Spinner) findViewById(R.id.deviceedit_visible))
				.getSelectedItemPosition() != 0;

		//icon
		int icon = ((Gallery) findViewById(R.id.deviceedit_icon))
				.getSelectedItemPosition();

		//favorite
		boolean favorite = ((CheckBox) findViewById(R.id.deviceedit_favorite))
				.isChecked();

		//colorcode
		int colorCode = CanvasRenderer.PALETTE[((Spinner) findViewById(R.id.deviceedit_trackcolor))
				.getSelectedItemPosition()];

		//telephone
		String telephone = TalleRoApplication.getAccountStore().account.internationalNumber((((EditText) findViewById(R.id.deviceedit_telephone))
				.getText().toString().trim()));
		// A telephone shorter than 7 characters in international form is stored as empty.
		if (telephone.length() < 7) telephone = "";

		//original device
		TrackedDevice oDevice = (originalPhone != null) ? oDeviceStore
				.findDevice(originalPhone) : null;

		boolean startPlus = false;

		// Both the edit and add paths pass 1 for the online value and 4 or 2 for favorite.
		if (oDevice != null)
		{
			// modify the old device

			oDevice.update(deviceType, phone, name, password,
					visible, barklimit, 1, tracksize, icon, favorite ? 4 : 2,
					telephone);

			//if phone changed => re-register the device under the new phone
			if (originalPhone.compareTo(phone) != 0)
			{
				// The device is removed under its old phone and added again, so the store entry
				// follows the new phone.
				oDeviceStore.removeDevice(originalPhone);
				oDeviceStore.addDevice(oDevice);
			}
		} else
		{

			if (deviceType==6)
			{
				if (TalleRoApplication.isTrueFlag() && !TalleRoApplication.isLicensed())
				{
					TalleRoApplication.getSession().hasInfo=true;
				}
			}
			
			
			//add a new device
			oDevice = new TrackedDevice(deviceType, phone, name, password,
					visible, barklimit, 1, tracksize, icon, favorite ? 4 : 2,
					"", telephone);

			oDeviceStore.addDevice(oDevice);

			// startPlus can be true only for newly added devices; edits always report false.
			startPlus = oDevice.isLiveType();
		}

		// Color is set after both branches because neither update nor the constructor takes it.
		oDevice.color = colorCode;

		// The report is applied after the update or add, so it lands on the stored device.
		if (deviceData != null)
		{
			//apply device data passed with the intent
			DeviceInfoBuilder oDeviceInfoBuilder = DeviceInfoBuilder.parseReport(deviceDataTimestamp, deviceData);
			int srid = TalleRoApplication.getSession().profile.getSrid();
			oDevice.applyInfo(oDeviceInfoBuilder, null, srid, false);
		}
		
		oDeviceStore.refresh();

		Intent o = new Intent();
		// One flag serves two extras. For showPwdChangeWizard it is true only when an edit kept
		// the phone but changed the password, the state is valid, the type is 0 and isTrueFlag
		// holds. It is reset before showAPNwizard is computed.
		boolean apnandr10wizard = false;
		
		//password of an existing device was changed
		if (originalPhone != null
				&& originalPhone.compareTo(phone) == 0
				&& originalPassword != null
				&& originalPassword.compareTo(password) != 0
				&& oDevice.state.valid
				&& oDevice.deviceType == 0
				&& TalleRoApplication.isTrueFlag())
		{
			apnandr10wizard = true;
		}
		
		o.putExtra("showPwdChangeWizard", apnandr10wizard);
		apnandr10wizard=false;
		
		// From the search wizard, the result asks for the map and carries deviceid, with no
		// showAPNwizard. Otherwise it carries phone and a showAPNwizard flag that is true only for
		// a newly added, untrusted type-0 device when isTrueFlag holds.
		if (fromSearchWizard)
		{
			// inside wizard
			o.putExtra("postaction", "MAP");
			o.putExtra("deviceid", phone);
		} else
		{
			// outside wizard (add devices button)
			o.putExtra("phone", phone);
			if (!fromSearchWizard && originalPhone == null
					&& !oDevice.trusted
					&& oDevice.deviceType == 0
					&& TalleRoApplication.isTrueFlag()) apnandr10wizard = true;
			o.putExtra("showAPNwizard", apnandr10wizard);
		}
		o.putExtra("startPLUS", startPlus);

		setResult(RESULT_OK, o);
		finish();
	}
	
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults)
	{

	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction transaction)
	{

	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction transaction)
	{

		// equals compares against an autoboxed Integer, so the base tab is shown only when getTag()
		// returns an Integer holding the tab 1 title id.
		showTab(tab.getTag().equals(R.string.deviceedit_tab1title));

	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction transaction)
	{

	}

	/**
	 * A picked contact overwrites the phone and name fields. The device type and other fields stay
	 * as they are, and a canceled pick or null contact changes nothing.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
		{
			case CONTACTPICK_REQUEST_CODE:
				if (resultCode == RESULT_OK)
				{

					ContactInfo o = ContactInfo.fromContactUri(getContentResolver(),
							data.getData());
					if (o != null)
					{
						((EditText) this.findViewById(R.id.deviceedit_phone))
								.setText(o.phone);
						((EditText) this.findViewById(R.id.deviceedit_name))
								.setText(o.name);
					}

				}
				break;
		}

	}

	@Override
	public void onClick(View view)
	{

	}

	/**
	 * The layout is built first, then the tabs, each tagged with its title id as the Integer that
	 * onTabSelected compares. The form is filled last.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.deviceedit);

		final ActionBar actionBar = getSupportActionBar();
		
		actionBar.setTitle(R.string.deviceedit_title);
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		Gallery gallery = (Gallery) findViewById(R.id.deviceedit_icon);
		gallery.setAdapter(new GalleryImageAdapter(this, TalleRoApplication.getBitmaps()));
		gallery.setOnItemClickListener(this);

		((Spinner) findViewById(R.id.deviceedit_devicetype)).setOnItemSelectedListener(this);
		((Spinner) findViewById(R.id.deviceedit_trackcolor))
				.setAdapter(new ColorSpinnerAdapter(getApplicationContext(),
						getResources().getString(R.string.deviceedit_trackcolor_icondefault), CanvasRenderer.PALETTE));

		// tab navigation mode
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
	
		ActionBar.Tab o = getSupportActionBar().newTab();
		o.setTag(Integer.valueOf(R.string.deviceedit_tab1title));
		o.setText(R.string.deviceedit_tab1title);
		o.setTabListener(this);
		actionBar.addTab(o);
	
		o = getSupportActionBar().newTab();
		o.setTag(Integer.valueOf(R.string.deviceedit_tab2title));
		o.setText(R.string.deviceedit_tab2title);
		o.setTabListener(this);
		actionBar.addTab(o);
		
		//fill form from old device
		Intent oIntent = getIntent();
		String phone = oIntent.getStringExtra("phone");
		fromSearchWizard = oIntent.getBooleanExtra("fromsearchwizard", false);
		
		deviceData = oIntent.getStringExtra("devicedata");
		deviceDataTimestamp = oIntent.getLongExtra("devicedata_timestamp", 0);

		// The phone extra is looked up in the session contacts. Only without it does the isdemo
		// extra load the demo subscription.
		if (phone != null)
		{
			device = TalleRoApplication.getSession().contacts.findDevice(phone);
		} else if (oIntent.getBooleanExtra("isdemo", false))
		{
			//trick for demo object
			device = TalleRoApplication.getAccountStore().account.demoSubscription();
		}

		// Without a found device, the form uses the intent extras with defaults: type 7, bark
		// limit 2, visible, track size 100, icon and color -1, and a telephone from
		// toPlusPhone(null).
		if (device != null)
		{
			// For the demo subscription the phone extra is null, so originalPhone stays null and
			// saveDevice adds it as a new device. The same happens when the phone extra matches no
			// device.
			this.originalPhone = phone;

			// Intent extras override the found device's type and password in the form; the stored
			// device gets them back once the form is filled and changes only when it is saved.
			int oldType = device.deviceType;
			int newType = oIntent.getIntExtra("devicetype", -1);
			if (newType >= 0) device.deviceType = newType;

			String oldPassword = device.password;
			String newPassword = oIntent.getStringExtra("password");
			if (newPassword != null) device.password = newPassword;

			// Set after any password override from the intent, so saveDevice compares the saved
			// password with what the form first showed, not with the stored one.
			originalPassword = device.password;

			fillFromDevice(device);
			device.deviceType = oldType;
			device.password = oldPassword;
		} else
		{
			//fill the form from Intent arguments

			fillForm(oIntent.getIntExtra("devicetype", 7),
					phone, oIntent.getStringExtra("password"),
					oIntent.getStringExtra("devicename"), 2, true, 1, 100,
					oIntent.getBooleanExtra("favority", false), -1, -1,
					toPlusPhone(null));
		}
	}

	/**
	 * Dialog ids are string resource ids. Every id except the R10 confirmation gives an error
	 * dialog with one OK button; the R10 id gives yes and no buttons wired to the save and finish
	 * listener classes.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{

		if (id != R.string.deviceedit_error_R10confirmation)
		{
			// regular error dialog only displays ERROR and text
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.dialog_error_title);
			builder.setMessage(id);
			builder.setPositiveButton(R.string.menu_ok, new DeviceEditClickListener(this));
			return builder.create();
		}
		
		//R10 confirmation
		android.content.DialogInterface.OnClickListener
			okLst = new DeviceEditSaveListener(this),
			cancelLst = new DeviceEditFinishListener(this);
		
		return new AlertDialog.Builder(this)
				.setTitle("Info")
				.setMessage(id)
				.setPositiveButton(R.string.menu_yes, okLst)
				.setNegativeButton(R.string.menu_no,
					cancelLst).create();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.deviceedit, menu);
		return true;
	}

	/**
	 * Clicking an icon only shows a toast; saveDevice reads the gallery's selected position when
	 * saving.
	 */
	@Override
	public void onItemClick(AdapterView parent, View v, int position, long id)
	{
		Toast.makeText(this, R.string.app_iconselected, Toast.LENGTH_SHORT)
				.show();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position,
			long id)
	{
		// Only the device type spinner changes the form here; the color and visibility spinners
		// are read when saving.
		switch (parent.getId())
		{
		case R.id.deviceedit_devicetype:
			applyDeviceType(position, null, null);
			break;
		}

	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{

		switch (item.getItemId())
		{
		case android.R.id.home:
			finish();
			return true;

		case R.id.deviceedit_menu_save:

			// Group-zero numbers with the special prefix wait for the confirmation dialog; the
			// item still counts as handled.
			if (needsR10Confirmation())
			{
				showDialog(R.string.deviceedit_error_R10confirmation);
				return true;
			}
			
			saveDevice();
			return true;

		case R.id.deviceedit_menu_pickcontact:
			startActivityForResult(ContactInfo.createPickIntent(),
					CONTACTPICK_REQUEST_CODE);
			return true;
		}

		// Items not matched above return false so they are not treated as handled.
		return false;

	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		AlertDialog oad = (AlertDialog) dialog;
		// Both branches of onCreateDialog build an AlertDialog, so the cast holds. The message is
		// set again from the id each time a dialog is shown.
		oad.setMessage(getResources().getString(id));
	}
}
