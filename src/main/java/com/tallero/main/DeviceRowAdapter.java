/*
 * Exposes a DeviceList as a RowProvider so that ItemListAdapter can show devices. Each getter
 * reads the device at the given position from the inherited devices list. Title text color depends
 * on highlight, battery and visibility. The star reflects priority 4, the icon index is the
 * device's code, and the footer is its phone.
 */
package com.tallero.main;

import app.track.DeviceList;
import app.track.TrackedDevice;

/**
 * daySuffix is the day unit of the age shown in each row's detail line.
 */
public class DeviceRowAdapter extends DeviceList implements RowProvider {
    private final String daySuffix;
    private final int textColor;

    public DeviceRowAdapter(DeviceList deviceList, String daySuffix, int textColor) {
        super(deviceList);
        this.daySuffix = daySuffix;
        // textColor is used only for devices that are visible and not highlighted.
        this.textColor = textColor;
    }

    @Override
    public String getTitle(int position) {
        return this.devices.get(position).getDisplayName();
    }

    @Override
    public int getTextColor(int position) {
        TrackedDevice device = this.devices.get(position);
        // A highlighted device is red with enough battery and green without. Other devices use
        // textColor when visible and grey when not.
        if (device.state.isHighlighted()) {
            if (device.isBatteryEnough()) {
                return 0xffff0000;
            }
            return 0xff2e8b57;
        }
        else if (device.visible) {
            return textColor;
        }
        else {
            return 0xff888888;
        }
    }

    @Override
    public int getSecondIconIndex(int position) {
        // Only priority 4 returns 1, which ItemListAdapter draws as a filled star; every other
        // priority gets the border star.
        return (this.devices.get(position).priority == 4) ? 1 : 0;
    }

    @Override
    public int getIconIndex(int position) {
        // The device code is used directly as the bitmap index. ItemListAdapter sets no image when
        // the code is negative or past the end of its array.
        return this.devices.get(position).code;
    }

    @Override
    public String getSubtitle(int position) {
        return "";
    }

    @Override
    public String getDetail(int position) {
        TrackedDevice item = this.devices.get(position);
        // The detail line is the age text built by the device state with the day unit appended.
        return item.state.ageText(this.daySuffix);
    }

    @Override
    public String getFooter(int position) {
        // The phone is what ItemListAdapter.getSelectedFooters returns for each selected device
        // row.
        return this.devices.get(position).phone;
    }

    @Override
    public int getCount() {
        return this.devices.size();
    }

    @Override
    public Object getItem(int position) {
        return this.devices.get(position);
    }

    @Override
    public int getItemId(int position) {
        // All rows report id 0, so ids do not tell devices apart.
        return 0;
    }
}
