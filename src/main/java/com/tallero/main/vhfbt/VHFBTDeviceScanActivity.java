/*
 * Runs a Bluetooth scan screen in which a FallbackScanner wraps two discovery strategies. Their
 * found devices and status codes are handed to tasks on the UI thread, and a list adapter shows
 * each device with its name, address, type icon and signal level. Scanning starts on resume after
 * the list is cleared, and stops on pause, on the menu's stop item or when a device is tapped.
 * Tapping a device stores it and finishes with RESULT_OK; leaving any other way, or refusing the
 * Bluetooth enable request, ends with the RESULT_CANCELED set in onCreate.
 */
package com.tallero.main.vhfbt;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.bluetooth.discovery.DiscoveredDevice;
import app.bluetooth.discovery.DiscoveryListener;
import app.bluetooth.discovery.DiscoveryStrategy;

import com.tallero.main.TalleRoApplication;
import com.tallero.main.R;

import java.util.ArrayList;

/**
 * Lists devices found by two discovery strategies, scan types 1 and 2, and hands the picked one to
 * TalleRoApplication.
 */
public class VHFBTDeviceScanActivity extends android.support.v7.app.AppCompatActivity implements AdapterView.OnItemClickListener, DiscoveryListener {
    DeviceListAdapter deviceAdapter;
    FallbackScanner scanner;
    private Handler handler;

    /**
     * Holds the devices in arrival order, with the position used as item id; entries are matched
     * by address.
     */
    class DeviceListAdapter extends BaseAdapter {
        private ArrayList<DiscoveredDevice> devices = new ArrayList<>();
        private LayoutInflater inflater;

        public DeviceListAdapter() {
            this.inflater = VHFBTDeviceScanActivity.this.getLayoutInflater();
        }

        /**
         * Picks one of four signal bars by strictly-greater thresholds: -70 gives level_4, -80
         * gives level_3, -90 gives level_2, and -95 or lower gives level_1.
         */
        private int rssiLevelDrawable(int rssi) {
            return rssi > -75 ? R.drawable.level_4 :
                    rssi > -85 ? R.drawable.level_3 :
                            rssi > -95 ? R.drawable.level_2 :
                                    R.drawable.level_1;
        }

        public DiscoveredDevice getDevice(int i) {
            return this.devices.get(i);
        }

        /**
         * Clears the list and tells the ListView at once, so stale rows vanish before new results
         * arrive.
         */
        public void clearDevices() {
            this.devices.clear();
            notifyDataSetChanged();
        }

        // A device seen again by another scan type replaces its earlier entry
        public void addOrUpdateDevice(DiscoveredDevice discoveredDevice) {
            String str = discoveredDevice.name;
            if (str != null) {
                str.toUpperCase();
            }
            // Searches for an exact address match and stops at the first hit, so at most one entry
            // per address is touched.
            int size = this.devices.size();
            boolean alreadyListed = false;
            int i = 0;
            while (true) {
                if (i >= size) {
                    break;
                } else if (this.devices.get(i).address.compareTo(discoveredDevice.address) == 0) {
                    // Same address with a different type drops the old entry and appends the new
                    // one at the end. Same address and type keeps the first object, so a later
                    // rssi or name is not shown.
                    if (this.devices.get(i).type != discoveredDevice.type) {
                        this.devices.remove(i);
                    } else {
                        alreadyListed = true;
                    }
                    break;
                } else {
                    i++;
                }
            }
            // A new address is appended; this method does not itself call notifyDataSetChanged.
            if (!alreadyListed) {
                this.devices.add(discoveredDevice);
            }
        }

        public int getCount() {
            return this.devices.size();
        }

        public Object getItem(int i) {
            return this.devices.get(i);
        }

        public long getItemId(int i) {
            return i;
        }

        /**
         * Reuses a recycled row through the holder stored in its tag, inflating and wiring a new
         * row only when none is given.
         */
        public View getView(int i, View view, ViewGroup viewGroup) {
            DeviceViewHolder deviceViewHolder;
            if (view == null) {
                view = this.inflater.inflate(R.layout.vhfbtdevicediscoveryitem, null);
                deviceViewHolder = new DeviceViewHolder();
                deviceViewHolder.icon = (ImageView) view.findViewById(R.id.deviceicon);
                deviceViewHolder.rssiIcon = (ImageView) view.findViewById(R.id.devicerssi);
                deviceViewHolder.addressText = (TextView) view.findViewById(R.id.deviceaddress);
                deviceViewHolder.nameText = (TextView) view.findViewById(R.id.devicename);
                view.setTag(deviceViewHolder);
            } else {
                deviceViewHolder = (DeviceViewHolder) view.getTag();
            }
            DiscoveredDevice discoveredDevice = this.devices.get(i);
            String str = discoveredDevice.name;
            if (str == null || str.length() <= 0) {
                deviceViewHolder.nameText.setText(R.string.vhfbt_unknown_device);
            } else {
                deviceViewHolder.nameText.setText(str);
            }
            deviceViewHolder.addressText.setText(discoveredDevice.address);
            // Type 2 devices get the LE icon, all other types the classic icon.
            deviceViewHolder.icon.setImageResource(discoveredDevice.type == 2 ? R.drawable.li_vhfbt_le : R.drawable.li_vhfbt);
            deviceViewHolder.rssiIcon.setImageResource(rssiLevelDrawable(discoveredDevice.rssi));
            return view;
        }
    }

    static class DeviceViewHolder {
        TextView addressText;
        ImageView icon;
        TextView nameText;
        ImageView rssiIcon;

        DeviceViewHolder() {
        }
    }

    private static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Clearing first keeps results of an earlier scan out of the list.
     */
    private void startScan() {
        this.deviceAdapter.clearDevices();
        this.scanner.startScan();
    }

    private void stopScan() {
        this.scanner.stopScan();
    }

    /**
     * Only the status code is passed on, to a task run on the UI thread; the discovery type is
     * dropped.
     */
    @Override
    public void onScanStatus(int discoveryType, int code) {
        runOnUiThread(new ScanStateTask(this, code));
    }

    @Override
    public void onDeviceFound(DiscoveredDevice discoveredDevice) {
        // Null devices are ignored; others are handed to a task on the UI thread.
        if (discoveredDevice != null) {
            runOnUiThread(new DeviceUpdateTask(this, discoveredDevice));
        }
    }

    /**
     * Request 1 is the Bluetooth enable request from onResume; if the user refuses it, the screen
     * closes with its default cancelled result.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != 1 || resultCode != RESULT_CANCELED) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            finish();
        }
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.vhfbt_discovery_title);
        actionBar.setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.vhfbtdevicediscovery);
        this.deviceAdapter = new DeviceListAdapter();
        ListView listView = (ListView) findViewById(R.id.vhfbt_devices);
        listView.setAdapter(this.deviceAdapter);
        listView.setOnItemClickListener(this);
        listView.setItemsCanFocus(false);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Cancelled is the default result, so any exit other than picking a device reports
        // cancellation.
        setResult(RESULT_CANCELED);
        this.handler = new Handler();
        // Bonded devices are shown unless the session's hidden flag is set; both strategies get
        // the same setting and share this handler and listener.
        boolean showBonded = !TalleRoApplication.getSession().hidden;
        // The type 1 strategy goes first and acts as the primary for startScan and
        // isPrimaryAvailable.
        this.scanner = new FallbackScanner(DiscoveryStrategy.create(this, this.handler, this, 1, showBonded), DiscoveryStrategy.create(this, this.handler, this, 2, showBonded));
        // Before Lollipop a notice dialog is shown whose id is the message string.
        if (!isLollipopOrLater()) {
            showDialog(R.string.vhfbt_discovery_dialog_notrecommended);
        }
    }

    /**
     * Every dialog id is taken as the message string resource; OK goes to a DialogDismissListener.
     */
    protected Dialog onCreateDialog(int id) {
        return new AlertDialog.Builder(this).setTitle(R.string.dialog_info_title).setMessage(id).setPositiveButton(R.string.menu_ok, new DialogDismissListener(this)).create();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.vhfbtdevicediscovery, menu);
        // Menu items follow the scanner's state at build time: while scanning, stop is shown and
        // refresh spins; otherwise scan is shown.
        if (this.scanner.isScanning()) {
            menu.findItem(R.id.vhfbt_menu_stop).setVisible(true);
            menu.findItem(R.id.vhfbt_menu_scan).setVisible(false);
            menu.findItem(R.id.vhfbt_menu_refresh).setActionView(R.layout.actionbar_indeterminate_progress);
        } else {
            menu.findItem(R.id.vhfbt_menu_stop).setVisible(false);
            menu.findItem(R.id.vhfbt_menu_scan).setVisible(true);
            menu.findItem(R.id.vhfbt_menu_refresh).setActionView(null);
        }
        return true;
    }

    public void onItemClick(AdapterView adapterView, View view, int position, long id) {
        DiscoveredDevice device = this.deviceAdapter.getDevice(position);
        if (device != null) {
            // Scanning stops before the device is stored and the screen finishes with RESULT_OK.
            stopScan();
            TalleRoApplication.setRecord(device);
            setResult(RESULT_OK);
            finish();
        }
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == android.R.id.home) {
            finish();
        } else if (itemId == R.id.vhfbt_menu_scan) {
            startScan();
        } else if (itemId == R.id.vhfbt_menu_stop) {
            stopScan();
        }
        // Every item, known or not, is reported as handled.
        return true;
    }

    protected void onPause() {
        super.onPause();
        // Stopping and clearing here pairs with onResume, which starts a fresh scan each time the
        // screen returns.
        stopScan();
        this.deviceAdapter.clearDevices();
    }

    protected void onResume() {
        super.onResume();
        // If the primary strategy is unavailable the system enable dialog is requested; the scan
        // still starts right after.
        if (!this.scanner.isPrimaryAvailable()) {
            startActivityForResult(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"), 1);
        }
        startScan();
    }
}
