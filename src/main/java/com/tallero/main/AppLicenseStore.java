/*
 * Loads and saves the account, option data and device id in the "AppSettings" shared preferences,
 * on top of ApiRequest. buildQuery is the entry point. It takes the account from "accdata", or
 * from legacy keys guarded by a hash, and reconciles productId with the stored "devid". It then
 * installs the account and options through setAccount and setInfo. saveAccount and saveOptions
 * write new data back and update the same inherited state; saveAccount also drops "regdata"
 * together with lastResponse.
 */
package com.tallero.main;

import android.content.SharedPreferences;

import app.track.AccountInfo;
import app.track.ApiRequest;
import app.track.ServiceAccount;
import app.util.DataUtils;

public class AppLicenseStore extends ApiRequest {
   // prefix of device ids generated locally
   private static String devIdPrefix = "9999";

   public AppLicenseStore(String deviceId, boolean flag, String primary, String secondary, int level) {
      // With no device id supplied, a new one is made from the "9999" prefix plus
      // System.currentTimeMillis(), so a clock value of 123 would give "9999123". buildQuery may
      // later replace such an id with the stored one.
      super(deviceId == null ? buildCommonParams() : deviceId, flag, primary, secondary, level);
   }

   /**
    * Null input and ids shorter than 10 characters give null. Ids longer than 18 characters are
    * cut to their first 18, and lengths 10 to 18 pass unchanged.
    */
   public static String trimDevId(String devId) {
      if(devId == null) {
         devId = null;
      } else if(devId.length() < 10) {
         devId = null;
      } else if(devId.length() > 18) {
         devId = devId.substring(0, 18);
      }

      return devId;
   }

   private static boolean hasDevIdPrefix(String devId) {
      boolean hasPrefix;
      // A null id never counts as having the prefix.
      if(devId != null && devId.startsWith(devIdPrefix)) {
         hasPrefix = true;
      } else {
         hasPrefix = false;
      }

      return hasPrefix;
   }

   private static String buildCommonParams() {
      return devIdPrefix + String.valueOf(System.currentTimeMillis());
   }

   private void saveDevId(String devId) {
      SharedPreferences.Editor editor = TalleRoApplication.getPrefsEditor("AppSettings");
      editor.putString("devid", devId);
      // apply() writes in the background, unlike the commit() calls in saveOptions and
      // saveAccount.
      editor.apply();
   }

   /**
    * The legacy keys are read only when loadAccountData returns null.
    */
   private ServiceAccount currentLicense() {
      ServiceAccount account = this.loadAccountData();
      if(account == null) {
         account = this.loadLegacyLicense();
      }

      return account;
   }

   private AccountInfo loadOptions() {
      SharedPreferences prefs = TalleRoApplication.getPrefs("AppSettings");
      // When "optdata" is present it is parsed with its "optts" time, which defaults to now.
      // Otherwise an AccountInfo is built from the separate "opt_*" keys, each defaulting to an
      // empty string or 0.
      String optData = prefs.getString("optdata", "");
      AccountInfo info;
      if(optData.length() > 0) {
         info = AccountInfo.fromString(prefs.getLong("optts", System.currentTimeMillis()), optData);
      } else {
         info = new AccountInfo(null, prefs.getLong("opt_timestamp", 0L), prefs.getString("opt_netpassword", ""), prefs.getString("opt_licensevaliduntil", ""), prefs.getString("opt_plusvaliduntil", ""), prefs.getString("opt_trvaliduntil", ""), prefs.getString("opt_mapdbs", ""), prefs.getString("opt_mapdb_credits", ""), prefs.getString("opt_gatewayenableduntil", ""), "", "");
      }

      return info;
   }

   private ServiceAccount loadLegacyLicense() {
      SharedPreferences prefs = TalleRoApplication.getPrefs("AppSettings");
      // -1 means no legacy license was stored; any stored value of 0 or more is tried.
      int license = prefs.getInt("lic", -1);
      ServiceAccount account = null;
      if(license >= 0) {
         long checksum = prefs.getLong("ch", 0L);
         // A missing password or login defaults to productId, the country to 2 when spService is
         // set and 1 otherwise, and the database to 510.
         String password = prefs.getString("pw", this.productId);
         String version = prefs.getString("ver", "LITEPP");
         long expires = prefs.getLong("ex", 0L);
         long timestamp = prefs.getLong("ts", 0L);
         // legacy entries are only accepted when the stored checksum matches
         if(checksum == DataUtils.hashString(password + version + String.valueOf(expires) + String.valueOf(timestamp))) {
            String login = prefs.getString("lo", this.productId);
            String country = String.valueOf(prefs.getInt("co", this.spService?2:1));
            int db = prefs.getInt("db", 510);
            account = new ServiceAccount(null, license, password, login, version, country, db, timestamp, expires, null);
         }
      }

      return account;
   }

   private ServiceAccount loadAccountData() {
      SharedPreferences prefs = TalleRoApplication.getPrefs("AppSettings");
      // lastResponse is refreshed from storage on every account load, null when absent.
      this.lastResponse = prefs.getString("regdata", null);
      return ServiceAccount.parse(prefs.getString("accdata", ""));
   }

   private String loadDevId() {
      String devId = TalleRoApplication.getPrefs("AppSettings").getString("devid", "");
      // An empty stored id is treated as no id.
      if(devId.length() <= 0) {
         devId = null;
      }

      return devId;
   }

   public void saveOptions(AccountInfo info) {
      // Null info is ignored. Otherwise the in-memory info is set first, then info.id is stored as
      // "optdata" with the current time; commit() blocks and its result is discarded.
      if(info != null) {
         this.setInfo(info);
         SharedPreferences.Editor editor = TalleRoApplication.getPrefsEditor("AppSettings");
         editor.putLong("optts", System.currentTimeMillis());
         editor.putString("optdata", info.id);
         editor.commit();
      }

   }

   public boolean saveAccount(ServiceAccount account) {
      boolean saved = false;
      // Only an account with status 100 is written; null or any other status returns false without
      // touching storage.
      if(account != null && account.status == 100) {
         // Any exception during the write is swallowed, leaving saved false and the in-memory
         // account unchanged.
         try {
            SharedPreferences.Editor editor = TalleRoApplication.getPrefsEditor("AppSettings");
            // Saving pins the current productId as "devid" and empties "optdata", so loadOptions
            // falls back to the "opt_*" keys until saveOptions runs again.
            editor.putString("devid", this.productId);
            editor.putLong("accts", System.currentTimeMillis());
            editor.putString("accdata", account.sessionId);
            editor.putLong("optts", System.currentTimeMillis());
            editor.putString("optdata", "");
            editor.remove("regdata");
            // lastResponse is cleared both in storage and in memory.
            this.lastResponse = null;
            saved = editor.commit();
         } catch (Exception e) {
         }

         // The in-memory account is replaced only after commit() reports success.
         if(saved) {
            this.setAccount(account);
         }
      }

      return saved;
   }

   /**
    * Does nothing when there is no current license. If productId carries the local "9999" prefix
    * and a stored id exists, productId takes the stored id. The account and options are installed
    * only when no id was stored, in which case the current id is saved first, or when productId
    * matches the stored id. A productId without the prefix that differs from the stored id leaves
    * both unset.
    */
   public void buildQuery() {
      ServiceAccount account = this.currentLicense();
      if(account != null) {
         String storedDevId = this.loadDevId();
         if(storedDevId != null && hasDevIdPrefix(this.productId)) {
            this.productId = storedDevId;
         }

         if(storedDevId == null || this.productId.equals(storedDevId)) {
            if(storedDevId == null) {
               this.saveDevId(this.productId);
            }

            this.setAccount(account);
            this.setInfo(this.loadOptions());
         }
      }

   }
}
