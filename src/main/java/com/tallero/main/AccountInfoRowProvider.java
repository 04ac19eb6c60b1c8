/*
 * Builds a fixed list of account detail rows, each a title and a value, from the stored license
 * account and its info, once, in the constructor. The RowProvider getters then serve those rows to
 * a list adapter. Activated accounts get phone, license-type and optional password rows; other
 * accounts get a dash and a shortened password. Plan, gateway and per-SIM status rows follow when
 * their data is present. Every getter indexes the same vector, so valid positions run from 0 to
 * getCount() - 1.
 */
package com.tallero.main;

import android.content.res.Resources;

import java.util.Vector;

import app.track.AccountInfo;
import app.track.ServiceAccount;
import app.util.DataUtils;
import app.util.DelimitedPair;
import app.util.ListItemInfo;

public class AccountInfoRowProvider implements RowProvider {
   /**
    * Filled only by the constructor through addRow; 20 is just the initial capacity.
    */
   final Vector<ListItemInfo> rows;

   public AccountInfoRowProvider(Resources resources, AppLicenseStore licenseStore) {
      this.rows = new Vector<>(20);
      ServiceAccount account = licenseStore.account;
      // info is dereferenced on every path below, so account.info must not be null.
      AccountInfo info = account.info;
      if(account.isActivated()) {
         this.addRow(new ListItemInfo(resources.getString(R.string.accountinfo_list_phone), account.login));
         // The value is urlFor(false), two spaces, then the full password and the country name in
         // parentheses, separated by a slash.
         this.addRow(new ListItemInfo(resources.getString(R.string.accountinfo_list_licensetype), licenseStore.urlFor(false) + "  (" + account.password + "/" + account.countryName() + ")"));
         // An empty stored password produces no row at all rather than a row with an empty value.
         if(info.password.length() > 0) {
            this.addRow(new ListItemInfo(resources.getString(R.string.accountinfo_list_mypagespassword), info.password));
         }
      } else {
         this.addRow(new ListItemInfo(resources.getString(R.string.accountinfo_list_phone), "-"));
         // Unactivated accounts show DataUtils.takeLast(password, 10) instead of the full
         // password, and the positive index 2062 makes getIconIndex return 1 for this row.
         this.addRow(new ListItemInfo(2062, resources.getString(R.string.accountinfo_list_licensetype), licenseStore.urlFor(false) + "  (" + DataUtils.takeLast(account.password, 10) + "/" + account.countryName() + ")"));
      }

      if(info.plan.length() > 0) {
         // The positive index 2081 also gives this row icon 1.
         this.addRow(new ListItemInfo(2081, resources.getString(R.string.accountinfo_list_plusvaliduntil), info.plan));
      }

      if(info.gateway.length() > 0) {
         this.addRow(new ListItemInfo(resources.getString(R.string.accountinfo_list_exgatewayenableduntil), info.gateway));
      }

      // SIM names come from info.simDps and their enabled-until values from info.simEus, split on
      // "," and paired by position; the loop reads pairs 0, 1, 2 and so on.
      DelimitedPair simPairs = new DelimitedPair(info.simDps, info.simEus, ",");
      int index = 0;

      String simName;
      String status;
      do {
         simName = simPairs.getFirstPart(index);
         String enabledUntil = simPairs.getSecondPart(index);
         // This return is the way out of the loop. After a row is added, simName is known to be
         // non-null and status holds a resource string, so the while test never stops it.
         if(simName == null || enabledUntil == null) {
            return;
         }

         // Only the exact value "-" marks a disabled SIM; any other string, including an empty
         // one, is shown as the enabled-until value.
         if(enabledUntil.compareTo("-") != 0) {
            status = resources.getString(R.string.accountinfo_list_ucsim_status_enabled, enabledUntil);
         } else {
            status = resources.getString(R.string.accountinfo_list_ucsim_status_disabled);
         }

         this.addRow(new ListItemInfo(resources.getString(R.string.accountinfo_list_ucsim_status_title, simName), status));
         ++index;
      } while(simName != null && status != null);

   }

   /**
    * Dropping null rows keeps the vector free of nulls, so the getters can dereference any
    * element.
    */
   private void addRow(ListItemInfo row) {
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
      // A row with a positive index gets icon 1 and any other row gets icon 0; here that is the
      // license-type row of an unactivated account and the plan row.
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
      // The id is the position itself, whereas DeviceInfoRowProvider returns each row's own index.
      return position;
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
