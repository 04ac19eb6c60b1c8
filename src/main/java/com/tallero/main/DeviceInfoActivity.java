/*
 * Shows one tracked device, found by the "phone" extra, as a list of settings rows plus an options
 * menu, and turns the user's choices into device commands. A row click or menu item becomes an
 * action code in handleAction, which opens another activity, a seek bar, or a managed dialog whose
 * id is the action code; onCreateDialog builds the dialog once, and onPrepareDialog fills it with
 * fresh device values before each showing. The dialog buttons pass the typed or chosen value to
 * sendMessage, which sends it to the server, by SMS, queued with a location request, or through
 * the application's VHFBT helpers. The field pendingAction ties each open dialog to the command it
 * will send, and confirmCode guards factory reset and firmware actions. Capability flags read once
 * in onCreate decide which menu items appear and how some actions are remapped.
 */
package com.tallero.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import app.license.ChannelInfo;
import app.license.ReceiverCommand;
import app.session.ChatSession;
import app.track.ApiRequest;
import app.track.DeviceInfoBuilder;
import app.track.TrackedDevice;
import app.track.TrackerCommand;
import app.util.DataUtils;
import app.util.ListItemInfo;
import com.tallero.main.vhfbt.VHFBTCountryActivity;

/**
 * Settings rows route their clicks through onItemClick into the same handleAction used by the
 * options menu.
 */
public class DeviceInfoActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /**
     * Set by the factory reset type dialog when its second choice (index 1) is checked; for action
     * 395 sendMessage then sends CLEARROUTES instead of an empty text.
     */
    boolean clearRoutes;
    /**
     * Copied from the device in onCreate; selects the menu set in onCreateOptionsMenu and remaps
     * action 207 in handleAction (type 6 to 381, type 7 to 390).
     */
    private int deviceType;
    /**
     * Gates the extra menu items for device types 0, 1 and 7; type 6 is gated by appConnected
     * instead.
     */
    private boolean menuEnabled;
    /**
     * Key used to look the device up again in onPrepareDialog and sendMessage, and passed as an
     * extra to the child activities.
     */
    private String phone;
    /**
     * Account login of the user, given to createCommand as the sender of every built command.
     */
    private String sender;
    /**
     * Code the user must type back for actions 395, 315 and 316; replaced in onPrepareDialog on
     * each showing and compared in sendMessage.
     */
    private String confirmCode;
    /**
     * Device found in onCreate; onPrepareDialog and sendMessage look it up again through phone,
     * while dialog presets and firmware sends read this copy.
     */
    private TrackedDevice device;
    /**
     * Action the open dialog belongs to. handleAction, onCreateDialog and onPrepareDialog set it;
     * sendSelectedValue, sendIndexedValue and sendMessage read it to pick value tables and the
     * command.
     */
    private int pendingAction;
    /**
     * Negative means the bark sensitivity menu opens choice dialog 209; zero or more opens the
     * seek bar through action 382.
     */
    private int sensitivityCapability;
    /**
     * Passed to DevicePlusAutoActivity, and must be above zero for sendMessage to queue a command
     * with a location request instead of sending SMS.
     */
    private int plusInterval;
    /**
     * Zero means no firmware item; otherwise 315 or 316, used both as the row id for
     * DeviceInfoRows and as the action of the update firmware menu item.
     */
    private int firmwareUpdateId;
    private boolean hasNaksu;
    private boolean hasLed;
    private boolean isAdmin;
    private boolean hasGps;
    private boolean hasOdometer;
    /**
     * Adds the SMS neutral buttons to dialogs; when false, sendMessage always takes the non-SMS
     * path because autoMode becomes true.
     */
    private boolean smsEnabled;
    private boolean canFactoryReset;
    /**
     * Routes sendMessage through its VHFBT branch and enables the admin-range checks in
     * handleAction.
     */
    private boolean vhfbtMode;
    /**
     * Only set in VHFBT mode; without it a type 6 device shows none of its extra menu items.
     */
    private boolean appConnected;
    /**
     * Copy of appConnected taken in onCreate; handleAction swaps the dialog for an out-of-range
     * notice when it is false in VHFBT mode.
     */
    private boolean connectedSession;
    /**
     * Only assigned in VHFBT mode, so it stays null otherwise; the channel and repeater dialogs
     * read it.
     */
    private ChannelInfo vhfbtInfo;
    /**
     * Count taps on the two hidden rows; onItemClick lets the third tap through and resets the
     * counter to zero.
     */
    private int zeroTapCount = 0, debugTapCount = 0;
    /**
     * Toggled by a debug command containing FW or ADMIN; when true the RX and TX firmware menu
     * items open the file name dialogs instead of the default firmware flow.
     */
    private boolean fwUploadMode;

    public DeviceInfoActivity() {
        hasOdometer = false;
    }

    /**
     * Shared builder for single-choice dialogs: OK sends the checked row with preferGprs true, SMS
     * (present only when smsEnabled) sends it with preferGprs false, and Cancel only closes the
     * dialog.
     */
    private AlertDialog.Builder createBaseBuilder(final int title, final int checkedItem) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(title)
                .setPositiveButton(R.string.menu_ok, new DialogInterface.OnClickListener() {
                    @Override public void onClick(final DialogInterface dialog, final int whichButton) {
                        // getCheckedItemPosition gives ListView.INVALID_POSITION (-1) when no row
                        // is checked; the range check in sendSelectedValue then sends the fallback
                        // text instead of a table value.
                        sendSelectedValue(((AlertDialog) dialog).getListView().getCheckedItemPosition(), true);
                    }
                })
                .setNegativeButton(R.string.menu_cancel, new DialogInterface.OnClickListener() {
                    @Override public void onClick(final DialogInterface dialog, final int whichButton) {
                        // Do Nothing.
                    }
                });
        if (smsEnabled) {
            builder.setNeutralButton("SMS", new DialogInterface.OnClickListener() {
                @Override public void onClick(final DialogInterface dialog, final int whichButton) {
                    sendSelectedValue(((AlertDialog) dialog).getListView().getCheckedItemPosition(), false);
                }
            });
        }
        return builder;
    }

    /**
     * Null check lets the same calls run against a menu that lacks some of the ids.
     */
    private void showMenuItem(Menu menu, int id) {
        final MenuItem item = menu.findItem(id);
        if (item != null) {
            item.setVisible(true);
        }
    }

    /**
     * Maps a stored device value to its row in an int resource table. For a table {10, 30, 60},
     * value 30 gives row 1, while 45 is not found and gives valueNotFoundIndex.
     */
    public int findValueIndex(final int valuesResourceId, final int value, final int valueNotFoundIndex) {
        final int index = DataUtils.indexOfInt(value, getResources().getIntArray(valuesResourceId));
        return index < 0 ? valueNotFoundIndex : index;
    }

    public int findValueIndexOrZero(final int valuesResourceId, final int value) {
        return findValueIndex(valuesResourceId, value, 0);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == 10010) {
            finish();
        }
    }

    @Override
    public void onCreate(final Bundle state) {
        super.onCreate(state);
        final ApiRequest request = TalleRoApplication.getAccountStore();
        setContentView(R.layout.deviceinfo);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        final ChatSession session = TalleRoApplication.getSession();
        final Intent intent = getIntent();
        phone = intent.getStringExtra("phone");
        // The account login becomes the sender of every command built later.
        sender = request.account.login;
        device = session.contacts.findDevice(phone);
        if (device == null) {
            finish();
            return;
        }
        deviceType = device.deviceType;
        // Each capability flag below is read once here; later changes to the device state do not
        // alter the menu until the activity is recreated.
        canFactoryReset = device.state.flagSet(0x80) == 1;
        menuEnabled = device.state.isValid();
        hasGps = device.isRequestType();
        smsEnabled = device.isRunning();
        hasOdometer = device.state.isExtended();
        hasNaksu = device.state.isSpecial();
        hasLed = device.state.hasWind();
        isAdmin = device.state.isFormattedCode();
        sensitivityCapability = device.state.getWindRaw();
        if (device.state.kind == DeviceInfoBuilder.TYPE_6) {
            // A VHFBT state chooses between the two firmware actions depending on
            // isAirborne(). 0 means no firmware item.
            firmwareUpdateId = device.state.isAirborne() ? 316 : 315;
        } else {
            firmwareUpdateId = 0;
        }
        plusInterval = device.state.getDistance();
        vhfbtMode = device.isRequestOnly();
        // Connection status and channel data are only read for VHFBT devices, so in other modes
        // appConnected and connectedSession stay false and vhfbtInfo stays null.
        if (vhfbtMode) {
            appConnected = TalleRoApplication.isSpecialMode();
            connectedSession = appConnected;
            vhfbtInfo = session.channelInfo;
        }
        actionBar.setTitle(device.getDisplayName());
        // Fill items
        final ListView list = (ListView) findViewById(R.id.device_settings);
        // Rows are built from the device, the session slot index, the firmware action id and the
        // VHFBT flags; each row's ListItemInfo.index is the action code that onItemClick hands to
        // handleAction.
        final IconListAdapter adapter = new IconListAdapter(this, R.layout.listitem_icontext2, new int[] { R.drawable.li_info, R.drawable.li_edit }, 0, new DeviceInfoRows(getResources(), device, session.slotIndex, firmwareUpdateId, vhfbtMode, appConnected, vhfbtInfo));
        list.setAdapter(adapter);
        list.setItemsCanFocus(false);
        // Single choice mode keeps the tapped row marked while its dialog is open.
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setOnItemClickListener(this);
        TalleRoApplication.setAnalyticsScreen(this, DeviceInfoActivity.class.getSimpleName());
    }

    @Override
    protected Dialog onCreateDialog(final int action) {
        pendingAction = action;
        switch (action) {
        case -50002: // Debug command
            return createInputDialogWithSms(R.string.deviceinfo_dialog_title, R.string.deviceinfo_dialog_vhfbt_debugcmd, InputType.TYPE_CLASS_TEXT, null, false);
        case -50000:
            return new AlertDialog.Builder(this).setTitle("Info").setMessage("Message").setPositiveButton(R.string.menu_ok, new DialogInterface.OnClickListener() {
                @Override public void onClick(final DialogInterface dialog, final int buttonClicked) {
                    // Do Nothing.
                }
            }
            ).create();
        case 330: // Set LED
            // Preselects the row whose value in datagps_setled_values equals the device's current
            // getTrend() value, or row 0 when none matches.
            return createChoiceDialogById(R.string.deviceinfo_dialog_setledtitle, R.array.datagps_setled_items, findValueIndexOrZero(R.array.datagps_setled_values, device.state.getTrend()));
        case 350: // Change password
            // The length filter allows at most four digits; sendMessage then pads shorter input
            // with leading zeros to exactly four.
            return createInputDialog(R.string.deviceinfo_dialog_title, R.string.deviceinfo_dialog_vhfbt_changepassword, InputType.TYPE_CLASS_NUMBER, new InputFilter[] { new InputFilter.LengthFilter(4) });
        case 355: // Reset bark times
            return createInputDialogWithSms(R.string.deviceinfo_dialog_title, R.string.deviceinfo_dialog_vhfbt_resetbarktimes, 0, null, false);
        case 390:
            // Row 4 is preselected when the current distance value is not in the table.
            return createChoiceDialogById(R.string.deviceinfo_dialog_plusintervaltitle, R.array.datagps_plusinterval2_items, findValueIndex(R.array.datagps_plusinterval2_values, device.state.getDistance(), 4));
        case 395: // Factory reset confirmation
            return createInputDialogWithSms(R.string.deviceinfo_dialog_factoryresettitle, R.string.deviceinfo_dialog_factoryreset, InputType.TYPE_CLASS_NUMBER, null, false);
        case 397: // Change #visitor call Acceptable
            // The lookup uses 3 minus the flag, so a flagSet(16) result of 1 looks up value 2 in
            // the table.
            return createChoiceDialogById(R.string.deviceinfo_dialog_visitorcallstitle, R.array.datagps_visitorcalls_items, findValueIndexOrZero(R.array.datagps_visitorcalls_values, 3 - device.state.flagSet(16)));
        case R.id.deviceinfo_menu_factoryreset:
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.deviceinfo_dialog_factoryreset_typetitle)
                    .setPositiveButton(R.string.menu_ok, new DialogInterface.OnClickListener() {
                        @Override public void onClick(final DialogInterface dialog, final int whichButton) {
                            final ListView lv = ((AlertDialog) dialog).getListView();
                            // The second choice asks for routes to be cleared as well; either way
                            // the confirmation code dialog 395 follows.
                            clearRoutes = lv.getCheckedItemPosition() == 1;
                            showDialog(395);
                        }
                    }
                    )
                    .setNegativeButton(R.string.menu_cancel, new DialogInterface.OnClickListener() {
                        @Override public void onClick(final DialogInterface dialog, final int whichButton) {
                            // Do Nothing.
                        }
                    }
                    )
                    .setSingleChoiceItems(R.array.deviceinfo_factoryreset_items, 0, null).create();
        case 315:
        case 316: // Firmware update, needs confirmation
            // The SMS button is offered only outside VHFBT mode, and only when smsEnabled.
            return createInputDialogWithSms(R.string.deviceinfo_dialog_title, R.string.deviceinfo_menu_updatefirmware, InputType.TYPE_CLASS_NUMBER, null, !vhfbtMode);
        case 370:
        case 371: {
            // The checked row is the current power value's position in the channel list; when it
            // is absent the negative index leaves no row checked.
            final int[] channels = vhfbtInfo.getChannels();
            if (channels != null) {
                return createChoiceDialog(R.string.deviceinfo_dialog_title, formatChannelMessages(channels), DataUtils.indexOfInt(vhfbtInfo.power, channels));
            }
        }
        // falls through: no channels known yet
        case 1120004:
            return new AlertDialog.Builder(this).setTitle(R.string.dialog_info_title)
                    .setMessage(R.string.deviceinfo_dialog_vhfbt_txshouldbeupdatedfirst)
                    .setPositiveButton(R.string.menu_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Confirming this notice starts the TX firmware send for this device's
                            // phone.
                            TalleRoApplication.sendFirmwareInfo(device.phone, "TX001.hex");
                        }
                    })
                    .setNegativeButton(R.string.menu_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Do Nothing.
                        }
                    }).create();
        case 380:
            return createChoiceDialogById(R.string.deviceinfo_dialog_vhfbt_repeatermodetitle_channels, R.array.vhfbt_repeatermode_items, 0);
        case 381:
            // Preselects the current send interval from getThreshold(), defaulting to row 0.
            return createChoiceDialogById(R.string.deviceinfo_dialog_plusintervaltitle, R.array.vhfbt_sendinterval_items, findValueIndex(R.array.vhfbt_sendinterval_values, device.state.getThreshold(), 0));
        case 200:
            return createInputDialog(R.string.deviceinfo_menu_setalertradius, R.string.deviceinfo_dialog_setalertradius, InputType.TYPE_CLASS_NUMBER, null);
        case 201: // Change Power Mode
            return createChoiceDialogById(R.string.deviceinfo_dialog_powermodetitle, R.array.datagps_powermode_items, findValueIndexOrZero(R.array.datagps_powermode_values, device.state.getSectorIndex()));
        case 202:
            return createInputDialog(R.string.deviceinfo_menu_setsmstracking, R.string.deviceinfo_dialog_setautotracking, InputType.TYPE_CLASS_NUMBER, null);
        case 203:
            return createInputDialog(R.string.deviceinfo_menu_setbarkalert, R.string.deviceinfo_dialog_setbarkalert, InputType.TYPE_CLASS_NUMBER, null);
        case 204:
            return createInputDialog(R.string.deviceinfo_dialog_title, R.string.deviceinfo_dialog_addcaller, InputType.TYPE_CLASS_PHONE, null);
        case 205:
            return createInputDialog(R.string.deviceinfo_dialog_title, R.string.deviceinfo_dialog_removecaller, InputType.TYPE_CLASS_PHONE, null);
        case 206: // Reset Caller List
            return createChoiceDialogById(R.string.deviceinfo_dialog_resetcallerstitle, R.array.datagps_resetcallers_items, 0);
        case 207:
            return createChoiceDialogById(R.string.deviceinfo_dialog_plusintervaltitle, R.array.datagps_plusinterval_items, findValueIndex(R.array.datagps_plusinterval_values, device.state.getDistance(), 4));
        case 208:
            return createInputDialog(R.string.deviceinfo_menu_setodometer, R.string.deviceinfo_dialog_setodometer, InputType.TYPE_CLASS_NUMBER, null);
        case 209:
            // Row 2 is preselected when the current precision value is not in the table.
            return createChoiceDialogById(R.string.deviceinfo_dialog_barksensititle, R.array.datagps_barksensi_items, findValueIndex(R.array.datagps_barksensi_values, device.state.getPrecision(), 2));
        case 215: // Set Stand Alert
            return createInputDialog(R.string.deviceinfo_dialog_title, R.string.deviceinfo_dialog_standalert, InputType.TYPE_CLASS_NUMBER, null);
        case 216: // Get Caller List
            // Input type 0 means no text field is added, so the OK button sends an empty message.
            return createInputDialog(R.string.deviceinfo_dialog_querycallerstitle, R.string.deviceinfo_dialog_querycallers, 0, null);
        case 217: // Enable mpTp
            return createChoiceDialogById(R.string.deviceinfo_dialog_mptptitle, R.array.datagps_mptp_items, findValueIndexOrZero(R.array.datagps_mptp_values, device.state.flagSet(4)));
        case 218: // Change Visitor SMS
            return createChoiceDialogById(R.string.deviceinfo_dialog_visitorsmstitle, R.array.datagps_visitorsms_items, findValueIndexOrZero(R.array.datagps_visitorsms_values, device.state.flagSet(32)));
        case 300: // Query Admin list
            return createInputDialog(R.string.deviceinfo_dialog_queryadminstitle, R.string.deviceinfo_dialog_queryadmins, 0, null);
        case 301: // Add Admin
            return createInputDialog(R.string.deviceinfo_dialog_title, R.string.deviceinfo_dialog_addadmin, InputType.TYPE_CLASS_PHONE, null);
        case 302: // Delete Admin
            return createInputDialog(R.string.deviceinfo_dialog_title, R.string.deviceinfo_dialog_removeadmin, InputType.TYPE_CLASS_PHONE, null);
        case 1120002:
            return new AlertDialog.Builder(this).setTitle(R.string.dialog_info_title)
                    .setMessage(R.string.deviceinfo_dialog_vhfbt_collar_outside_adminrange)
                    .setPositiveButton(R.string.menu_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .create();
        case 1120003: // The collar is outside of the administration range, the data channel can still be set
            // This notice can lead on to the channel dialog 371 even though the collar is out of
            // range.
            return new AlertDialog.Builder(this).setTitle(R.string.dialog_info_title)
                    .setMessage(R.string.deviceinfo_dialog_vhfbt_setdatachannel_collar_outside_adminrange)
                    .setPositiveButton(R.string.menu_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showDialog(371);
                        }
                    })
                    .setNegativeButton(R.string.menu_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Do Nothing.
                        }
                    }).create();
        case R.id.deviceinfo_menu_vhfbt_playtoneondata:
            // Row 1 (yes) is preselected when the session's needsUpdate flag is set;
            // sendSelectedValue maps rows 0 and 1 to the values 0 and 1.
            return createChoiceDialogById(R.string.deviceinfo_dialog_vhfbt_playtoneondata_title, R.array.app_noyeslist, !TalleRoApplication.getSession().needsUpdate ? 0 : 1);
        case R.id.deviceinfo_menu_vhfbt_repeatermode: {
            // The message names the current power channel when channels are known, otherwise a
            // no-channel text; OK then opens the repeater mode choice 380.
            final String message = vhfbtInfo.hasChannels()
                    ? getResources().getString(R.string.deviceinfo_dialog_vhfbt_repeatermodemessage_channel, Integer.valueOf(vhfbtInfo.power))
                    : getResources().getString(R.string.deviceinfo_dialog_vhfbt_repeatermodemessage_nochannel);
            return new AlertDialog.Builder(this).setTitle(R.string.dialog_info_title)
                    .setMessage(message)
                    .setPositiveButton(R.string.menu_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showDialog(380);
                        }
                    })
                    .setNegativeButton(R.string.menu_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Do Nothing.
                        }
                    }).create();
        }
        case R.id.deviceinfo_menu_vhfbt_standingalert:
            // The stored alert time is preselected only when the stored alert device equals this
            // phone parsed as a decimal number; otherwise value 0 is looked up.
            return createChoiceDialogById(R.string.deviceinfo_dialog_vhfbt_standingalert_title, R.array.vhfbt_standingalert_items, findValueIndexOrZero(R.array.vhfbt_standingalert_values,
                    DataUtils.parseIntOr(phone, 10, 0) == TalleRoApplication.getSession().standingAlertDevice ? TalleRoApplication.getSession().standingAlertTime : 0));
        case R.id.deviceinfo_menu_vhfbt_updatefirmware_rx:
            return createInputDialogWithSms(R.string.deviceinfo_menu_updatefirmware, R.string.deviceinfo_dialog_vhfbt_updatefirmware_rx, InputType.TYPE_CLASS_TEXT, null, false);
        case R.id.deviceinfo_menu_vhfbt_updatefirmware_tx:
            return createInputDialogWithSms(R.string.deviceinfo_menu_updatefirmware, R.string.deviceinfo_dialog_vhfbt_updatefirmware_tx, InputType.TYPE_CLASS_TEXT, null, false);
        default:
            return null;
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        final ChatSession session = TalleRoApplication.getSession();
        final TrackedDevice dev = session.contacts.findDevice(phone);
        if (dev == null) {
            return;
        }
        final ApiRequest request = TalleRoApplication.getAccountStore();
        final String me = request.account.login;
        pendingAction = id;
        EditText et;
        String value;
        switch (id) {
        case -50000:
            ((AlertDialog) dialog).setMessage(dev.state.sentence);
            return;
        case 200:
            et = (EditText) ((AlertDialog) dialog).findViewById(20002);
            // Input fields are found through the id 20002 given to them in
            // createInputDialogWithSms.
            value = String.valueOf(dev.state.level);
            break;
        case 208:
            ((AlertDialog) dialog).setMessage(getResources().getString(R.string.deviceinfo_dialog_setodometer));
            et = (EditText) ((AlertDialog) dialog).findViewById(20002);
            // The odometer field always starts at 0, not at the device's current reading.
            value = "0";
            break;
        case 350:
            et = (EditText) ((AlertDialog) dialog).findViewById(20002);
            // Reads the password from the device copy taken in onCreate, not from the fresh lookup
            // above.
            value = device.password;
            break;
        // Clearing the field forces the user to type the new code; sendMessage compares the
        // trimmed input with confirmCode exactly.
        case 395:
            // New confirmation code the user has to type in
            confirmCode = String.valueOf(DataUtils.randomOffset(1000, 8999));
            ((AlertDialog) dialog).setMessage(getResources().getString(R.string.deviceinfo_dialog_factoryreset, confirmCode));
            ((EditText) ((AlertDialog) dialog).findViewById(20002)).setText("");
            return;
        case 301:
        case 302:
        case 204:
        case 205:
            et = (EditText) ((AlertDialog) dialog).findViewById(20002);
            // Caller and admin fields start with a plus sign followed by the user's own login.
            value = "+" + me;
            break;
        case 315:
        case 316:
            // Same four-digit code scheme as 395, drawn by randomOffset(1000, 8999). Each showing
            // replaces the code, so a code from an earlier showing no longer matches.
            confirmCode = String.valueOf(DataUtils.randomOffset(1000, 8999));
            ((AlertDialog) dialog).setMessage(getResources().getString(R.string.deviceinfo_dialog_updatefirmware, confirmCode));
            ((EditText) ((AlertDialog) dialog).findViewById(20002)).setText("");
            return;
        case 202:
            ((AlertDialog) dialog).setMessage(getResources().getString(R.string.deviceinfo_dialog_setautotracking));
            et = (EditText) ((AlertDialog) dialog).findViewById(20002);
            // The field starts with the device's current count from its state.
            value = String.valueOf(dev.state.getCount());
            break;
        case 203:
            ((AlertDialog) dialog).setMessage(getResources().getString(R.string.deviceinfo_dialog_setbarkalert));
            et = (EditText) ((AlertDialog) dialog).findViewById(20002);
            value = String.valueOf(dev.state.scale);
            break;
        case R.id.deviceinfo_menu_vhfbt_updatefirmware_rx:
            et = (EditText) ((AlertDialog) dialog).findViewById(20002);
            // Default file names; sendMessage accepts only names starting with RX or TX for the
            // matching side.
            value = "RX001.hex";
            break;
        case R.id.deviceinfo_menu_vhfbt_updatefirmware_tx:
            et = (EditText) ((AlertDialog) dialog).findViewById(20002);
            value = "TX001.hex";
            break;
        default:
            return;
        }
        et.setText(value);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.deviceinfo, menu);
        switch (deviceType) {
        case 0:
            if (!menuEnabled) {
                break;
            }
            showMenuItem(menu, R.id.deviceinfo_menu_overflow);
            showMenuItem(menu, R.id.deviceinfo_menu_setpowermode);
            showMenuItem(menu, R.id.deviceinfo_menu_setsmstracking);
            showMenuItem(menu, R.id.deviceinfo_menu_addcaller);
            showMenuItem(menu, R.id.deviceinfo_menu_deletecaller);
            showMenuItem(menu, R.id.deviceinfo_menu_resetcallers);
            showMenuItem(menu, R.id.deviceinfo_menu_setplusinterval);
            showMenuItem(menu, R.id.deviceinfo_menu_setodometer);
            showMenuItem(menu, R.id.deviceinfo_menu_querycallers);
            showMenuItem(menu, R.id.deviceinfo_menu_setbarksensitivity);
            showMenuItem(menu, R.id.deviceinfo_menu_setapn);
            showMenuItem(menu, R.id.deviceinfo_menu_enablemptp);
            showMenuItem(menu, R.id.deviceinfo_menu_visitorsms);
            showMenuItem(menu, R.id.deviceinfo_menu_setalertradius); 			// Set Geofence Fence
            showMenuItem(menu, R.id.deviceinfo_menu_setbarkalert); 				// Set Bark Alert Interval
            showMenuItem(menu, R.id.deviceinfo_menu_setstandalert);
            if (isAdmin) {
                showMenuItem(menu, R.id.deviceinfo_menu_queryadmins); 			// Query Admins
                showMenuItem(menu, R.id.deviceinfo_menu_addadmin); 				// Add Admin
                showMenuItem(menu, R.id.deviceinfo_menu_deleteadmin); 			// Delete Admin
            }
            if (hasOdometer) {
                showMenuItem(menu, R.id.deviceinfo_menu_setplusauto); 			// Set LocatePlus Automatic
            }
            if (hasNaksu) {
                showMenuItem(menu, R.id.deviceinfo_menu_setnaksu); 				// Set Naksu
            }
            if (hasLed) {
                showMenuItem(menu, R.id.deviceinfo_menu_setled); 				// LED
            }
            // The firmware item appears only when onCreate chose action 315 or 316.
            if (firmwareUpdateId != 0) {
                showMenuItem(menu, R.id.deviceinfo_menu_updatefirmware);            // Update Firmware
            }
            break;
        case 1:
            if (!menuEnabled) {
                break;
            }
            showMenuItem(menu, R.id.deviceinfo_menu_overflow);
            showMenuItem(menu, R.id.deviceinfo_menu_setalertradius);
            showMenuItem(menu, R.id.deviceinfo_menu_setpowermode);
            showMenuItem(menu, R.id.deviceinfo_menu_setsmstracking);
            showMenuItem(menu, R.id.deviceinfo_menu_setbarkalert);
            showMenuItem(menu, R.id.deviceinfo_menu_addcaller);
            showMenuItem(menu, R.id.deviceinfo_menu_deletecaller);
            showMenuItem(menu, R.id.deviceinfo_menu_resetcallers);
            break;
        case 6:
            // Type 6 checks appConnected rather than menuEnabled.
            if (!appConnected) {
                break;
            }
            showMenuItem(menu, R.id.deviceinfo_menu_overflow);
            showMenuItem(menu, R.id.deviceinfo_menu_setodometer);				// Set Odometer
            showMenuItem(menu, R.id.deviceinfo_menu_vhfbt_resetbarktimes);		// Reset Bark Counter
            showMenuItem(menu, R.id.deviceinfo_menu_setbarksensitivity); 		// Set Bark Sensitivity
            showMenuItem(menu, R.id.deviceinfo_menu_setled);					// Set LED
            showMenuItem(menu, R.id.deviceinfo_menu_vhfbt_changepassword);		// Change Password
            showMenuItem(menu, R.id.deviceinfo_menu_vhfbt_updatefirmware_tx);		// Update Firmware TX
            showMenuItem(menu, R.id.deviceinfo_menu_vhfbt_updatefirmware_rx); 		// Update Firmware RX
            showMenuItem(menu, R.id.deviceinfo_menu_vhfbt_playtoneondata);
            showMenuItem(menu, R.id.deviceinfo_menu_vhfbt_standingalert);
            // The plus interval item for type 6 is shown only when the device state reports
            // isSupported().
            if (device.state.isSupported()) {
                showMenuItem(menu, R.id.deviceinfo_menu_setplusinterval); 		// Set RoR+ interval
            }
            // Channel, repeater and localize items need channel info, which exists only in VHFBT
            // mode.
            if (vhfbtInfo != null) {
                if (vhfbtInfo.hasChannels()) {
                    showMenuItem(menu, R.id.deviceinfo_menu_vhfbt_setdatachannel);
                }
                if (vhfbtInfo.isNewVersion()) {
                    showMenuItem(menu, R.id.deviceinfo_menu_vhfbt_repeatermode);
                }
                showMenuItem(menu, R.id.deviceinfo_menu_vhfbt_localize);
            }
            break;
        case 7:
            if (!menuEnabled) {
                break;
            }
            showMenuItem(menu, R.id.deviceinfo_menu_overflow);
            showMenuItem(menu, R.id.deviceinfo_menu_setalertradius);
            showMenuItem(menu, R.id.deviceinfo_menu_setpowermode);
            showMenuItem(menu, R.id.deviceinfo_menu_setbarkalert);
            showMenuItem(menu, R.id.deviceinfo_menu_setplusinterval);
            showMenuItem(menu, R.id.deviceinfo_menu_setodometer);
            showMenuItem(menu, R.id.deviceinfo_menu_setbarksensitivity);
            showMenuItem(menu, R.id.deviceinfo_menu_vhfbt_resetbarktimes);
            showMenuItem(menu, R.id.deviceinfo_menu_setstandalert);
            showMenuItem(menu, R.id.deviceinfo_menu_visitorsms);
            showMenuItem(menu, R.id.deviceinfo_menu_setplusauto);
            showMenuItem(menu, R.id.deviceinfo_menu_setled);
            showMenuItem(menu, R.id.deviceinfo_menu_visitorcalls);
            showMenuItem(menu, R.id.deviceinfo_menu_updatefirmware);
            // Factory reset appears only when onCreate found the matching state flag set to 1.
            if (canFactoryReset) {
                showMenuItem(menu, R.id.deviceinfo_menu_factoryreset);
            }
            break;
        }
        return true;
    }

    /**
     * Single dispatcher for row clicks and menu items; it always returns false. Actions that need
     * no dialog start an activity or send at once, listed ones open the dialog with the same id,
     * and unknown codes do nothing.
     */
    private boolean handleAction(int action, final int value) {
        // The plus interval menu shares action 207, but VHFBT and type 7 devices use their own
        // tables, so it is remapped before pendingAction is stored.
        if (action == 207) {
            if (deviceType == 6) {
                action = 381;
            } else if (deviceType == 7) {
                action = 390;
            }
        }
        // Stored before the switch because the seek bar and the direct sends below read
        // pendingAction afterwards.
        pendingAction = action;
        int dialogId = action;
        switch (action) {
        case 230: { // Routes
            final Intent intent = new Intent(this, DeviceRouteActivity.class);
            intent.putExtra("phone", phone);
            intent.putExtra("name", device.getDisplayName());
            startActivityForResult(intent, 10010);
            return false;
        }
        case 231: { // Call the device
            String number = null;
            if (device != null) {
                // Without a phone number nothing is dialled.
                number = device.getPhoneNumber(null);
            }
            if (number == null) {
                return false;
            }
            final Intent intent = new Intent("android.intent.action.DIAL");
            intent.setData(Uri.parse("tel:+" + number));
            startActivity(intent);
            return false;
        }
        case 382:
            // The seek bar starts from the current wind value converted to percent and spans -50
            // to 50; the SMS button is added when smsEnabled.
            showSeekBarDialog(DeviceInfoBuilder.toPercent(device.state.getWindRaw()), -50, 50, true);
            return false;
        case 250:
            // These two send an empty text right away; neither needs confirmation, so sendMessage
            // builds the command at once.
            sendMessage("", false);
            return false;
        case 310:
            sendMessage("", true);
            return false;
        case 304: {
            final Intent plusInt = new Intent(this, DevicePlusAutoActivity.class);
            plusInt.putExtra("phone", phone);
            plusInt.putExtra("plusinterval", plusInterval);
            startActivityForResult(plusInt, 10018);
            return false;
        }
        case 210: {
            final Intent intent = new Intent(this, DeviceAPNActivity.class);
            intent.putExtra("phone", phone);
            startActivityForResult(intent, 10014);
            return false;
        }
        case R.id.deviceinfo_menu_vhfbt_localize:
            startActivity(new Intent(this, VHFBTCountryActivity.class));
            return false;
        case 315:
        case 350:
        case R.id.deviceinfo_menu_vhfbt_updatefirmware_tx:
            // These need the collar within the administration range
            if (vhfbtMode && !connectedSession) {
                dialogId = 1120002;
            }
            break;
        case 371:
            if (vhfbtMode && !connectedSession) {
                dialogId = 1120003;
            }
            break;
        case 316:
        case 381:
        case -50002:
        case -50000:
        case 330:
        case 355:
        case 390:
        case 397:
        case R.id.deviceinfo_menu_factoryreset:
        case 1120004:
        case 200:
        case 201:
        case 202:
        case 203:
        case 204:
        case 205:
        case 206:
        case 207:
        case 208:
        case 209:
        case 215:
        case 216:
        case 217:
        case 218:
        case 300:
        case 301:
        case 302:
        case R.id.deviceinfo_menu_vhfbt_playtoneondata:
        case R.id.deviceinfo_menu_vhfbt_repeatermode:
        case R.id.deviceinfo_menu_vhfbt_standingalert:
        case R.id.deviceinfo_menu_vhfbt_updatefirmware_rx:
            // Each listed code opens the dialog with the same id, which onCreateDialog and
            // onPrepareDialog then handle.
            break;
        default:
            // Reached for -1 from unmatched menu items and for firmwareUpdateId 0, so those do
            // nothing.
            return false;
        }
        showDialog(dialogId);
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        switch (itemId) {
        case android.R.id.home:
            finish();
            return true;
        case R.id.deviceinfo_menu_addcaller: // ADD CALLER
            return handleAction(204, -1);
        case R.id.deviceinfo_menu_deletecaller: // DELETE CALLER
            return handleAction(205, -1);
        case R.id.deviceinfo_menu_resetcallers: // RESET CALLERS
            return handleAction(206, -1);
        case R.id.deviceinfo_menu_querycallers: // QUERY CALLERS
            return handleAction(216, -1);
        case R.id.deviceinfo_menu_setpowermode: // CHANGE POWER MODE
            return handleAction(201, -1);
        case R.id.deviceinfo_menu_setalertradius: // ALARM RADIUS
            return handleAction(200, -1);
        case R.id.deviceinfo_menu_setodometer: // Set Odometer
            return handleAction(208, -1);
        case R.id.deviceinfo_menu_setplusinterval: // Set RoR+ interval
            return handleAction(207, -1);
        case R.id.deviceinfo_menu_setsmstracking: // SMS CONFIGURATION
            return handleAction(202, -1);
        case R.id.deviceinfo_menu_setbarkalert:
            return handleAction(203, -1);
        case R.id.deviceinfo_menu_setbarksensitivity:
            // Chooses between the seek bar (382) and the choice list (209) from the value read in
            // onCreate.
            return handleAction(sensitivityCapability >= 0 ? 382 : 209, -1);
        case R.id.deviceinfo_menu_setstandalert:
            return handleAction(215, -1);
        case R.id.deviceinfo_menu_setnaksu: // NAKSU
            return handleAction(310, -1);
        case R.id.deviceinfo_menu_enablemptp: // mpTP ENABLE/DISABLE
            return handleAction(217, -1);
        case R.id.deviceinfo_menu_visitorsms: // SMS CONFIGURATION: All/Off/Unknown
            return handleAction(218, -1);
        case R.id.deviceinfo_menu_visitorcalls: // #visitor calls acceptable
            return handleAction(397, -1);
        case R.id.deviceinfo_menu_setapn: // APN
            return handleAction(210, -1);
        case R.id.deviceinfo_menu_setled: // SET LED
            return handleAction(330, -1);
        case R.id.deviceinfo_menu_queryadmins:
            return handleAction(300, -1);
        case R.id.deviceinfo_menu_addadmin: // ADD ADMIN
            return handleAction(301, -1);
        case R.id.deviceinfo_menu_deleteadmin: // DELETE ADMIN
            return handleAction(302, -1);
        case R.id.deviceinfo_menu_setplusauto: // Set LocatePlus Automatic
            return handleAction(304, -1);
        case R.id.deviceinfo_menu_updatefirmware:
            // Uses 315 or 316 as chosen in onCreate; 0 falls to the default in handleAction and
            // does nothing.
            return handleAction(firmwareUpdateId, -1);
        case R.id.deviceinfo_menu_factoryreset:
        case R.id.deviceinfo_menu_vhfbt_localize:
        case R.id.deviceinfo_menu_vhfbt_playtoneondata:
        case R.id.deviceinfo_menu_vhfbt_repeatermode:
        case R.id.deviceinfo_menu_vhfbt_standingalert:
            return handleAction(itemId, -1);
        case R.id.deviceinfo_menu_vhfbt_resetbarktimes:
            return handleAction(355, -1);
        case R.id.deviceinfo_menu_vhfbt_setdatachannel:
            return handleAction(371, -1);
        case R.id.deviceinfo_menu_vhfbt_changepassword:
            return handleAction(350, -1);
        case R.id.deviceinfo_menu_vhfbt_updatefirmware_rx:
            // In normal mode RX first shows notice 1120004, whose OK sends the TX firmware; in
            // admin upload mode the RX file name dialog opens.
            return handleAction(fwUploadMode ? itemId : 1120004, -1);
        case R.id.deviceinfo_menu_vhfbt_updatefirmware_tx:
            // In normal mode TX goes through confirmation dialog 315; in admin upload mode the TX
            // file name dialog opens.
            return handleAction(fwUploadMode ? itemId : 315, -1);
        default:
            return handleAction(-1, -1);
        }
    }

    /**
     * Plain input dialog with the SMS button allowed, though it still appears only when
     * smsEnabled.
     */
    private AlertDialog createInputDialog(final int titleId, final int messageId, final int inputType, final InputFilter[] inputFilters) {
        return createInputDialogWithSms(titleId, messageId, inputType, inputFilters, true);
    }

    private AlertDialog createInputDialogWithSms(final int titleId, final int messageId, final int inputType, final InputFilter[] inputFilters, boolean allowSms) {
        // The caller's request and the device capability must both allow SMS.
        allowSms = allowSms && smsEnabled;
        final AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(titleId)
                .setMessage(messageId)
                .setPositiveButton(R.string.menu_ok, new DialogInterface.OnClickListener() {
                    @Override public void onClick(final DialogInterface dialog, final int whichButton) {
                        // Without a text field (input type 0) null is passed, and sendMessage
                        // treats it as an empty text.
                        final EditText et = (EditText) ((AlertDialog) dialog).findViewById(20002);
                        sendMessage(et != null ? et.getText().toString() : null, true);
                    }
                }
                )
                .setNegativeButton(R.string.menu_cancel, new DialogInterface.OnClickListener() {
                    @Override public void onClick(final DialogInterface dialog, final int whichButton) {
                        // Do Nothing.
                    }
                });
        if (allowSms) { // Optional SMS button for some devices
            builder.setNeutralButton("SMS", new DialogInterface.OnClickListener() {
                @Override public void onClick(final DialogInterface dialog, final int whichButton) {
                    final EditText et = (EditText) ((AlertDialog) dialog).findViewById(20002);
                    sendMessage(et != null ? et.getText().toString() : null, false);
                }
            }
            );
        }
        // The field gets id 20002 because the buttons and onPrepareDialog find it by that id.
        if (inputType != 0) {
            final LinearLayout scroll = new LinearLayout(this);
            scroll.setOrientation(LinearLayout.VERTICAL);
            final LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Margins passed to setMargins are in pixels.
            lparam.setMargins(50, 10, 50, 10);
            final EditText input = new EditText(this);
            input.setId(20002);
            input.setInputType(inputType);
            input.setLayoutParams(lparam);
            if (inputFilters != null) {
                input.setFilters(inputFilters);
            }
            scroll.addView(input);

            builder.setView(scroll);
        }
        return builder.create();
    }

    /**
     * Single-choice dialog from a string array built at runtime, used for the channel list.
     */
    private AlertDialog createChoiceDialog(final int titleResourceId, final String[] items, final int checkedItem) {
        return createBaseBuilder(titleResourceId, checkedItem)
                .setSingleChoiceItems(items, checkedItem, null).create();
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int index, final long id) {
        final ListItemInfo selection = (ListItemInfo) parent.getItemAtPosition(index);
        if (selection == null) {
            return;
        }
        final int action = selection.index;
        // Among non-positive codes only -50000 and -50002 do anything, and each needs three taps
        // in a row on its own counter.
        if (action <= 0) {
            // Hidden commands open after three taps
            if (action == -50000) {
                zeroTapCount++;
                if (zeroTapCount <= 2) {
                    return;
                }
                zeroTapCount = 0;
            } else {
                if (action != -50002) {
                    return;
                }
                debugTapCount++;
                if (debugTapCount <= 2) {
                    return;
                }
                debugTapCount = 0;
            }
        }
        handleAction(action, -1);
    }

    /**
     * Turns a chosen row into the value text for pendingAction. Most actions map the row through
     * an int table; 380 builds a tag from the current power and the chosen mode; other actions
     * send the fallback, an empty text.
     */
    void sendSelectedValue(final int position, final boolean preferGprs) {
        int[] values = null;
        String fallback = "";
        switch (pendingAction) {
        case 201:
            values = getResources().getIntArray(R.array.datagps_powermode_values);
            break;
        case 209:
            values = getResources().getIntArray(R.array.datagps_barksensi_values);
            break;
        case 330:
            values = getResources().getIntArray(R.array.datagps_setled_values);
            break;
        case 390:
            values = getResources().getIntArray(R.array.datagps_plusinterval2_values);
            break;
        case 397:
            values = getResources().getIntArray(R.array.datagps_visitorcalls_values);
            break;
        case R.id.deviceinfo_menu_vhfbt_playtoneondata:
            values = new int[] { 0, 1 };
            break;
        case R.id.deviceinfo_menu_vhfbt_standingalert:
            values = getResources().getIntArray(R.array.vhfbt_standingalert_values);
            break;
        case 206:
            values = getResources().getIntArray(R.array.datagps_resetcallers_values);
            break;
        case 207:
            values = getResources().getIntArray(R.array.datagps_plusinterval_values);
            break;
        case 217:
            values = getResources().getIntArray(R.array.datagps_mptp_values);
            break;
        case 218:
            values = getResources().getIntArray(R.array.datagps_visitorsms_values);
            break;
        case 370:
        case 371:
            values = vhfbtInfo.getChannels();
            break;
        case 380:
            final int[] modes = getResources().getIntArray(R.array.vhfbt_repeatermode_values);
            // Indexes the mode table without a range check on position.
            fallback = ReceiverCommand.buildTag(vhfbtInfo.power, modes[position]);
            break;
        case 381:
            values = getResources().getIntArray(R.array.vhfbt_sendinterval_values);
            break;
        default:
            break;
        }
        // For action 201 with a table {0, 1, 2}, row 2 sends "2"; a row of -1 or past the end
        // sends the fallback instead.
        final boolean isDismiss = sendMessage(values != null && position >= 0 && position < values.length ? String.valueOf(values[position]) : fallback, preferGprs);
        if (isDismiss) {
            // Dropping the cached dialog makes the next showDialog rebuild it, so its preselection
            // reflects the new value.
            removeDialog(pendingAction);
        }
    }

    void sendIndexedValue(final int position, final boolean preferGprs) {
        // 382 translates the linear percentage into the skewed scale
        final boolean isDismiss = sendMessage(String.valueOf(pendingAction == 382 ? DeviceInfoBuilder.fromPercent(position) : position), preferGprs);
        if (isDismiss) {
            removeDialog(pendingAction);
        }
    }

    private AlertDialog createChoiceDialogById(final int title, final int itemsId, final int selection) {
        return createBaseBuilder(title, selection).setSingleChoiceItems(itemsId, selection, null).create();
    }

    /**
     * Factory reset and both firmware actions need the typed code to match confirmCode.
     */
    private boolean needsConfirmation(final int action) {
        return action == 395 || action == 315 || action == 316;
    }

    /**
     * Sends the value typed or chosen in the current dialog as a command for the pending action.
     * @return true if the dialog may be dismissed, false otherwise.
     */
    boolean sendMessage(final String message, final boolean preferGprs) {

        // The device is looked up again by phone; if it is gone nothing is sent and false keeps
        // the dialog cached.
        final ChatSession session = TalleRoApplication.getSession();
        final TrackedDevice dev = session.contacts.findDevice(phone);
        boolean firmwareSent = false;
        if (dev == null) {
            return false;
        }
        // Input is trimmed before the code check, so with confirmCode "4521" the text " 4521 "
        // passes, while "452" is refused and only shows the invalid code toast.
        String msg = message == null ? "" : message.trim();
        // Some actions need the confirmation code shown in the dialog
        final boolean allow = !needsConfirmation(pendingAction)
                || (confirmCode != null && confirmCode.length() > 1 && msg.compareTo(confirmCode) == 0);
        boolean dismisscmd = true;
        int toast = 0;
        // VHFBT devices never use SMS or the location queue; their commands go out through the
        // application helpers in this branch.
        if (allow && vhfbtMode) {
            // Without the special connection only the debug command proceeds; everything else
            // shows a toast and returns true without sending.
            if (!TalleRoApplication.isSpecialMode() && pendingAction != -50002) {
                Toast.makeText(this, R.string.deviceinfo_dialog_vhfbt_notconnected, Toast.LENGTH_SHORT).show();
                return true;
            }
            switch (pendingAction) {
            case 315:
                // The TX firmware send targets this device's phone, while the RX send passes null
                // as the target.
                TalleRoApplication.sendFirmwareInfo(device.phone, "TX001.hex");
                firmwareSent = true;
                break;
            case 316:
                TalleRoApplication.sendFirmwareInfo(null, "RX001.hex");
                firmwareSent = true;
                break;
            case R.id.deviceinfo_menu_vhfbt_playtoneondata:
                // Stores the choice as a session flag; any value other than 1, or text that does
                // not parse, clears it.
                TalleRoApplication.getSession().needsUpdate = DataUtils.parseIntOr(msg, 10, 0) == 1;
                toast = R.string.deviceinfo_settingchanged;
                break;
            case R.id.deviceinfo_menu_vhfbt_standingalert:
                // Only one device can hold the standing alert; choosing it here replaces any
                // earlier device and time.
                TalleRoApplication.getSession().standingAlertDevice = DataUtils.parseIntOr(device.phone, 10, 0);
                TalleRoApplication.getSession().standingAlertTime = DataUtils.parseIntOr(msg, 10, 0);
                toast = R.string.deviceinfo_settingchanged;
                break;
            case R.id.deviceinfo_menu_vhfbt_updatefirmware_rx:
            case R.id.deviceinfo_menu_vhfbt_updatefirmware_tx:
                // The file must be a .hex file for the matching side
                final boolean validName = (msg.length() == 0 || msg.contains(".hex"))
                        && (pendingAction == R.id.deviceinfo_menu_vhfbt_updatefirmware_rx && msg.startsWith("RX")
                        || pendingAction == R.id.deviceinfo_menu_vhfbt_updatefirmware_tx && msg.startsWith("TX"));
                // With the RX item, "RX002.hex" is sent; "TX001.hex" or an empty text is refused
                // because the name must start with the matching prefix.
                if (validName) {
                    TalleRoApplication.sendFirmwareInfo(pendingAction == R.id.deviceinfo_menu_vhfbt_updatefirmware_rx ? null : device.phone, msg);
                    firmwareSent = true;
                } else {
                    toast = R.string.deviceinfo_dialog_vhfbt_updatefirmware_invalidfilename;
                }
                break;
            default:
                // Debug text is matched by case-insensitive substrings: FW or ADMIN toggle the
                // upload mode, LOG flips the session's quiet flag, RPI flips bit 0 of the repeater
                // mode.
                if (pendingAction == -50002) {
                    String text = null;
                    if (msg.toUpperCase().contains("FW") || msg.toUpperCase().contains("ADMIN")) {
                        fwUploadMode = !fwUploadMode;
                        text = "FW upload mode changed to " + (!fwUploadMode ? "NORMAL" : "ADMIN");
                    } else if (msg.toUpperCase().contains("LOG")) {
                        TalleRoApplication.getSession().quiet = !TalleRoApplication.getSession().quiet;
                        text = "Logging  " + (TalleRoApplication.getSession().quiet ? "ON" : "OFF");
                    } else if (msg.toUpperCase().contains("RPI")) {
                        int modeValue = TalleRoApplication.getSession().repeaterMode;
                        // Toggle the repeater info bit
                        if ((modeValue & 1) > 0) {
                            modeValue &= ~1;
                        } else {
                            modeValue |= 1;
                        }
                        TalleRoApplication.getSession().repeaterMode = modeValue;
                        text = "Repeater Info mode Changed";
                    }
                    if (text != null) {
                        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
                        // A recognised debug text shows its own toast and returns before any
                        // command is built.
                        return false;
                    }
                }
                if (pendingAction == 350) {
                    // The password always has four digits
                    final String padded = "0000" + msg;
                    // Keeps the last four characters of the padded text: "7" becomes "0007", and
                    // "12345" becomes "2345".
                    msg = padded.substring(padded.length() - 4);
                    dev.setPasswordChanged(true);
                }
                // VHFBT commands are always built with autoMode true, and the text goes to
                // updateLicense; a text containing "null" counts as a failed build.
                final String commandText = dev.createCommand(pendingAction, sender, msg, true).text;
                if (commandText != null && !commandText.contains("null")) {
                    TalleRoApplication.updateLicense(commandText);
                    toast = R.string.deviceinfo_gprscommandsent;
                } else {
                    toast = R.string.deviceinfo_failedtosendmessage;
                }
                break;
            }
        } else if (!allow) {
            toast = R.string.deviceinfo_error_invalidconfirmationcode;
            // A wrong code sends nothing, so the screen stays open and the dog is kept.
            dismisscmd = false;
        } else {
            // Without SMS support the command is always queued; with it, queueing needs an OK
            // press, GPS, a positive plus interval and a code that TrackerCommand recognises. For
            // example, pressing the SMS button sets preferGprs false and forces SMS.
            final boolean autoMode = !smsEnabled || preferGprs && hasGps && plusInterval > 0 && TrackerCommand.isKnownCode(pendingAction);
            // Factory reset carries only the routes choice; the typed confirmation code is not
            // part of the command.
            final String cmdMessage = pendingAction == 395 ? (clearRoutes ? "CLEARROUTES" : "") : msg;
            final TrackerCommand cmd = dev.createCommand(pendingAction, sender, cmdMessage, autoMode);
            if (cmd.text == null || cmd.text.contains("null")) {
                toast = R.string.deviceinfo_failedtosendmessage;
                dismisscmd = false;
            } else if (!autoMode) {
                if (TalleRoApplication.isTrue()) {
                    // When TalleRoApplication.isTrue() holds, no toast is set for the SMS path.
                    TalleRoApplication.sendSms(this, cmd);
                } else if (TalleRoApplication.isSmsAllowed(this, this, cmd)) {
                    toast = R.string.deviceinfo_messagesent;
                } else {
                    toast = R.string.deviceinfo_failedtosendmessage;
                }
            } else { // queue it for the next GPS update
                // The command text goes out prefixed with "cmd:" together with a location request,
                // instead of being sent directly.
                TalleRoApplication.locate(1, 40, 0, "cmd:" + cmd.text);
                toast = R.string.deviceinfo_gprscommandsent;
            }
        }
        // Paths that set no toast, such as the isTrue SMS path, show nothing here.
        if (toast != 0) {
            Toast.makeText(this, toast, Toast.LENGTH_SHORT).show();
        }
        // dismisscmd is false after a wrong confirmation code, or a command that could not be built
        // for SMS or the server. For 395 the result carries the phone under "deletephone" and the
        // screen closes. After a firmware send it also closes. Any other action returns here and
        // the screen stays open.
        if (dismisscmd || firmwareSent) {
            if (pendingAction == 395) {
                final Intent intent = new Intent();
                intent.putExtra("deletephone", phone);
                setResult(RESULT_OK, intent);
            } else if (!firmwareSent) {
                return dismisscmd;
            }
            finish();
        }
        return dismisscmd;
    }

    /**
     * Builds a fresh, unmanaged slider dialog on each call, so it relies on pendingAction set
     * earlier by handleAction rather than on onCreateDialog.
     */
    public void showSeekBarDialog(int start, final int min, final int max, final boolean forceSMS) {
        final boolean smsButton = forceSMS && smsEnabled;
        // A start outside the range is replaced by the midpoint: with -50 to 50, a start of 80
        // becomes 0.
        if (start < min || start > max) {
            start = (min + max) / 2;
        }
        // Inflate layout
        final View view = getLayoutInflater().inflate(R.layout.seekbardialog, null);
        final TextView value = (TextView) view.findViewById(R.id.seekbarvalue);
        final SeekBar bar = (SeekBar) view.findViewById(R.id.seekbar);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // OK sends the slider value with preferGprs true through DeviceInfoSeekConfirmListener.
        builder.setView(view)
                .setPositiveButton(R.string.menu_ok, new DeviceInfoSeekConfirmListener(bar))
                .setNegativeButton(R.string.menu_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do Nothing.
                    }
                })
                .setTitle(R.string.deviceinfo_dialog_barksensititle);
        if (smsButton) {
            // The SMS button sends the same value with preferGprs false.
            builder.setNeutralButton("SMS", new DeviceInfoSeekRevertListener(bar));
        }
        // The tag holds the minimum, the progress is relative to it
        bar.setTag(Integer.valueOf(min));
        // The bar runs from 0 to max minus min; with -50 to 50 and start 10, the bar max is 100
        // and the progress is 60.
        bar.setMax(max - min);
        value.setText(String.valueOf(start));
        bar.setProgress(start - min);
        bar.setOnSeekBarChangeListener(new DeviceInfoSeekProgressListener(value));
        builder.create();
        builder.show();
    }

    /**
     * SMS button handler for the slider dialog: rebuilds the shown value from the stored minimum
     * plus progress and sends it without preferring the server.
     */
    public class DeviceInfoSeekRevertListener implements DialogInterface.OnClickListener {
        private SeekBar bar;

        public DeviceInfoSeekRevertListener(SeekBar b) {
            bar = b;
        }

        @Override
        public void onClick(final DialogInterface dialog, final int whichButton) {
            // With minimum -50 and progress 75 the value sent is 25.
            final int v = (Integer) bar.getTag();
            sendIndexedValue(v + bar.getProgress(), false);
        }
    }

    /**
     * Keeps the label in step with the slider by adding the minimum stored in the bar's tag to the
     * progress.
     */
    public class DeviceInfoSeekProgressListener implements SeekBar.OnSeekBarChangeListener {
        private TextView value;

        public DeviceInfoSeekProgressListener(TextView value) {
            this.value = value;
        }

        @Override
        public void onProgressChanged(final SeekBar bar, final int progress, final boolean fromTouch) {
            // The tag must be set before progress changes, which showSeekBarDialog does before
            // calling setProgress.
            final int min = ((Integer) bar.getTag()).intValue();
            this.value.setText(String.valueOf(min + progress));
        }

        @Override
        public void onStartTrackingTouch(final SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(final SeekBar seekBar) {
        }
    }

    /**
     * OK button handler for the slider dialog: sends minimum plus progress, preferring the server
     * over SMS.
     */
    public class DeviceInfoSeekConfirmListener implements DialogInterface.OnClickListener {
        private final SeekBar bar;

        public DeviceInfoSeekConfirmListener(SeekBar b) {
            bar = b;
        }

        @Override
        public void onClick(final DialogInterface dialog, final int whichButton) {
            final int v = (Integer) bar.getTag();
            sendIndexedValue(v + bar.getProgress(), true);
        }
    }

    /**
     * Formats each data channel with the channel list message.
     * @param channelArray The channels to format.
     * @return The formatted messages, one per channel.
     */
    public String[] formatChannelMessages(final int[] channelArray) {
        // The resource string must take one integer; each channel number fills it in turn, in the
        // same order as the channel list, so row positions match sendSelectedValue.
        final String format = getResources().getString(R.string.deviceinfo_list_vhfbtdatachannel_message);
        final int size = channelArray.length;
        final String[] messageArray = new String[size];
        for (int i = 0; i < size; i++) {
            messageArray[i] = String.format(format, Integer.valueOf(channelArray[i]));
        }
        return messageArray;
    }
}
