/*
 * Builds the detail rows for the session's current track once, at construction, and serves them
 * through RowProvider. The track's TrackedDevice status supplies a DeviceInfoBuilder. The builder
 * is refreshed and then asked for up to six rows in a fixed order, each titled from a string
 * resource; a seventh row can come from the session's channelInfo. Request-only devices outside
 * special mode get restricted rows and no interval row. getItemId returns each row's own index
 * rather than its position.
 */
package com.tallero.main;

import android.content.res.Resources;

import java.util.Vector;

import app.license.ChannelInfo;
import app.session.ChatSession;
import app.track.DeviceInfoBuilder;
import app.track.TrackBase;
import app.track.TrackedDevice;
import app.util.ListItemInfo;

public class DeviceInfoRowProvider implements RowProvider {
   /**
    * Filled by the constructor and the public addRow; null rows are never stored.
    */
   final Vector<ListItemInfo> rows;

   /**
    * A null track yields no rows; a null status or builder kind -1 yields one no-data row.
    */
   public DeviceInfoRowProvider(Resources resources, ChatSession session) {
      this.rows = new Vector<>(20);
      TrackBase track = session.getCurrentList();
      if(track != null) {
         TrackedDevice device = track.getStatus();
         if(device == null) {
            this.addRow(new ListItemInfo("", resources.getString(R.string.deviceinfo_list_nodata)));
         } else {
            DeviceInfoBuilder builder = device.state;
            if(builder.kind == -1) {
               this.addRow(builder.textRow("", resources.getString(R.string.deviceinfo_list_nodata)));
            } else {
               // refresh runs only when kind is not -1, and before any row is taken from the
               // builder.
               builder.refresh();
               boolean requestOnly = device.isRequestOnly();
               boolean restricted = false;
               boolean specialMode;
               ChannelInfo channelInfo;
               // Special mode is checked, and channelInfo read, only for request-only devices;
               // other devices are never restricted and never get the channel row.
               if(requestOnly) {
                  specialMode = TalleRoApplication.isSpecialMode();
                  // restricted ends up true exactly when the device is request-only and special
                  // mode is off.
                  if(requestOnly && !specialMode) {
                     restricted = true;
                  }
                  channelInfo = session.channelInfo;
               } else {
                  channelInfo = null;
                  specialMode = false;
               }

               // This condition equals !restricted: the interval row shows for normal devices and
               // for request-only devices in special mode.
               if(!requestOnly || specialMode) {
                  this.addRow(builder.distanceRow(resources.getString(R.string.deviceinfo_list_plusinterval)));
               }

               // The odometer, status and trend rows receive the restricted flag; the temperature
               // and range rows do not.
               this.addRow(builder.distanceLabelRow(resources.getString(R.string.deviceinfo_list_odometer), restricted));
               this.addRow(builder.statusRow(resources.getString(R.string.deviceinfo_list_barktimes), resources.getString(R.string.deviceinfo_list_barktimesformat_nototal), resources.getString(R.string.deviceinfo_list_barktimesformat_total), restricted));
               this.addRow(builder.trendRow(resources.getString(R.string.deviceinfo_list_setled), resources.getStringArray(R.array.datagps_setled_items), resources.getIntArray(R.array.datagps_setled_values), restricted));
               this.addRow(builder.tempRow(resources.getString(R.string.deviceinfo_list_gsmsignal)));
               this.addRow(builder.rangeRow(resources.getString(R.string.deviceinfo_list_battery)));
               // Needs a request-only device, special mode and a non-null channelInfo; a null
               // result from buildTextMessage would be dropped by addRow.
               if(requestOnly && specialMode && channelInfo != null) {
                  this.addRow(channelInfo.buildTextMessage(resources.getString(R.string.deviceinfo_list_vhfbtreceiverbattery_title)));
               }

            }
         }
      }
   }

   public void addRow(ListItemInfo row) {
      if(row != null) {
         this.rows.add(row);
      }

   }

   @Override
   public int getCount() {
      return this.rows.size();
   }

   @Override
   public String getDetail(int position) {
      return this.rows.elementAt(position).description;
   }

   @Override
   public String getFooter(int position) {
      return null;
   }

   @Override
   public int getIconIndex(int position) {
      int iconIndex;
      // Rows with a positive index get icon 1 and all others icon 0.
      if(this.rows.elementAt(position).index > 0) {
         iconIndex = 1;
      } else {
         iconIndex = 0;
      }

      return iconIndex;
   }

   @Override
   public Object getItem(int position) {
      return this.rows.elementAt(position);
   }

   @Override
   public int getItemId(int position) {
      // The id is the row's stored index rather than its position.
      return this.rows.elementAt(position).index;
   }

   @Override
   public int getSecondIconIndex(int position) {
      return 0;
   }

   @Override
   public String getSubtitle(int position) {
      return "";
   }

   @Override
   public int getTextColor(int position) {
      // -1 makes IconListAdapter keep the layout's title color.
      return -1;
   }

   @Override
   public String getTitle(int position) {
      return this.rows.elementAt(position).title;
   }
}
