/*
 * Builds the ordered list of labelled rows for one device's info screen and serves them through
 * RowProvider. The constructor asks the device's DeviceInfoBuilder for one row per field, using
 * localized labels from Resources. It keeps each non-null row in call order and may append rows
 * built from ChannelInfo. Every getter indexes that list by adapter position, so a position
 * outside 0..getCount()-1 makes Vector.elementAt throw.
 */
package com.tallero.main;

import android.content.res.Resources;

import app.license.ChannelInfo;
import app.track.DeviceInfoBuilder;
import app.track.TrackedDevice;
import app.util.ListItemInfo;

import java.util.Vector;

public class DeviceInfoRows implements RowProvider {
	/**
	 * Rows in display order; 20 is only the starting capacity, and the Vector grows past it if
	 * needed.
	 */
	final Vector<ListItemInfo> rows = new Vector<ListItemInfo>(20);

	public DeviceInfoRows(Resources resources, TrackedDevice device,
			int zoneOffset, int sequence, boolean bluetoothReceiver,
			boolean receiverConnected, ChannelInfo channelInfo) {
		// True only for a Bluetooth receiver that is not connected. It goes to the odometer,
		// bark-time and LED rows.
		boolean restricted = bluetoothReceiver && !receiverConnected;
		// device.state supplies every data row, and its kind field decides which of them are
		// built.
		DeviceInfoBuilder info = device.state;
		// This row is added in every case. With kind -1 it is the only device row.
		addRow(info.textRow("", resources.getString(R.string.deviceinfo_list_nodata)));
		// With kind -1 every data row is skipped. Only the channel rows below can follow.
		if (info.kind != -1) {
			// Any builder call may return null, which addRow drops, so getCount can be lower than
			// the number of calls made here.
			addRow(info.textRowWith(resources.getString(R.string.deviceinfo_list_elapsedtime), resources.getString(R.string.app_days)));
			addRow(info.dateRow(resources.getString(R.string.deviceinfo_list_locatetime), zoneOffset));
			addRow(info.distanceLabelRow(resources.getString(R.string.deviceinfo_list_odometer), restricted));
			addRow(info.levelRow(resources.getString(R.string.deviceinfo_list_barks), resources.getString(R.string.deviceinfo_list_barksformat_noplus), resources.getString(R.string.deviceinfo_list_barksformat_plus)));
			addRow(info.statusRow(resources.getString(R.string.deviceinfo_list_barktimes), resources.getString(R.string.deviceinfo_list_barktimesformat_nototal), resources.getString(R.string.deviceinfo_list_barktimesformat_total), restricted));
			addRow(info.rangeRow(resources.getString(R.string.deviceinfo_list_battery)));
			addRow(info.tempRow(resources.getString(R.string.deviceinfo_list_gsmsignal)));
			// The plus interval row is left out exactly when restricted is true.
			if (!bluetoothReceiver || receiverConnected) {
				addRow(info.distanceRow(resources.getString(R.string.deviceinfo_list_plusinterval)));
			}
			addRow(info.indexedRow(resources.getString(R.string.deviceinfo_list_powermode), resources.getStringArray(R.array.datagps_powermode_items), resources.getIntArray(R.array.datagps_powermode_values)));
			addRow(info.pressureRow(resources.getString(R.string.deviceinfo_list_alertradius)));
			addRow(info.trendRow(resources.getString(R.string.deviceinfo_list_setled), resources.getStringArray(R.array.datagps_setled_items), resources.getIntArray(R.array.datagps_setled_values), restricted));
			addRow(info.gustRow(resources.getString(R.string.deviceinfo_list_temperature)));
			addRow(info.extraRow(resources.getString(R.string.deviceinfo_list_satellites)));
			addRow(info.speedRow(resources.getString(R.string.deviceinfo_list_speedkmh), resources.getString(R.string.deviceinfo_list_speedformat)));
			addRow(info.ageRow(resources.getString(R.string.deviceinfo_list_latitude)));
			addRow(info.valueRow(resources.getString(R.string.deviceinfo_list_longitude)));
			addRow(info.detailRow(resources.getString(R.string.deviceinfo_list_rssi)));
			// The channel's major number and code name reach the builder only when
			// bluetoothReceiver is true and channelInfo is non-null; otherwise -1 and null are
			// passed. The double negation reduces to that test and does not look at
			// receiverConnected.
			addRow(info.makeCodeRow(sequence, resources.getString(R.string.deviceinfo_list_SWversion), !(!bluetoothReceiver || channelInfo == null)? channelInfo.major : -1, !(!bluetoothReceiver || channelInfo == null)? channelInfo.getCodeName() : null));
		}
		// Channel rows appear only for a Bluetooth receiver that is connected and has channel
		// info.
		if (bluetoothReceiver && receiverConnected && channelInfo != null) {
			// The builder's version row was skipped for kind -1, so only in that case is a version
			// row built from ChannelInfo.
			if (info.kind == -1) {
				addRow(channelInfo.buildMessage(sequence, resources.getString(R.string.deviceinfo_list_SWversion)));
			}
			addRow(channelInfo.buildTextMessage(resources.getString(R.string.deviceinfo_list_vhfbtreceiverbattery_title)));
			addRow(channelInfo.formatMessage(resources.getString(R.string.deviceinfo_list_vhfbtdatachannel_title), resources.getString(R.string.deviceinfo_list_vhfbtdatachannel_message)));
		}
	}

	@Override
	public String getTitle(int position) {
		return rows.elementAt(position).title;
	}

	/**
	 * A null row is dropped silently, so a builder result can be passed without checking it.
	 */
	public void addRow(ListItemInfo item) {
		if (item != null) {
			rows.add(item);
		}
	}

	@Override
	public int getTextColor(int position) {
		// Every row uses opaque white. This int equals -1, which ItemListAdapter treats as no
		// color, so the title keeps its current color.
		return 0xffffffff;
	}

	@Override
	public int getSecondIconIndex(int position) {
		// ItemListAdapter fills the star only for 1, so these rows always show the border star.
		return 0;
	}

	@Override
	public int getIconIndex(int position) {
		// A positive row index gives icon 1 and any other gives icon 0; ItemListAdapter uses this
		// value as an index into its bitmap array.
		return rows.elementAt(position).index > 0 ? 1 : 0;
	}

	@Override
	public String getSubtitle(int position) {
		return "";
	}

	@Override
	public String getDetail(int position) {
		return rows.elementAt(position).description;
	}

	@Override
	public String getFooter(int position) {
		// No footer, so ItemListAdapter.getSelectedFooters collects null for each selected row.
		return null;
	}

	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public Object getItem(int position) {
		return rows.elementAt(position);
	}

	@Override
	public int getItemId(int position) {
		// The row's index is also the id that ItemListAdapter.getItemId reports for this position.
		return rows.elementAt(position).index;
	}
}
