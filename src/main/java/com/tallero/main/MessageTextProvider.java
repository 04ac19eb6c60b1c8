/*
 * Maps numeric message codes from the chat session layer to localized strings from the app's
 * resources, and routes session callbacks to TalleRoApplication. getText picks a string resource
 * by code and fills its format with the given arguments. formatText finds a display label by
 * pairing a string array with an int array of matching values, both chosen by key through
 * getStringArrayResource and getIntArrayResource. Account info is handed on through saveOptions,
 * an expired user triggers a new info request, and error text goes to registration handling.
 */
package com.tallero.main;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import app.session.ChatSession;
import app.track.AccountInfo;
import app.util.DataUtils;

public class MessageTextProvider extends ChatSession {

    public boolean hotspotsShown = false;
    /**
     * Source of every string and array returned here, so the text follows the locale of these
     * Resources.
     */
    private final Resources resources;

    /**
     * No lookup happens until getText, formatText or an array getter is called.
     */
    public MessageTextProvider(Resources resources) {
        this.resources = resources;
    }

    /**
     * Create a string using message code and object array
     *
     * @param code    Message code. Determines which resource and formatting to use.
     * @param args    Array of objects needed to fill message format.
     * @return the message text, or null for an unknown code
     */
    @Override
    @SuppressLint({"StringFormatMatches", "StringFormatInvalid"})
    public String getText(int code, Object... args) {
        // Every case and the default assign result, so the single return below always has a value.
        String result;
        switch (code) {
            // Cases passing args call Resources.getString with format arguments, which uses
            // String.format: too few arguments for the placeholders throws, and extra ones are
            // ignored.
            case 10000:
                result = resources.
                        getString(R.string.dogpsdata_dialog_notrack, args);
                break;
            case 10001:
                result = resources.
                        getString(R.string.dogpsdata_dialog_badtrack, args);
                break;
            case 10002:
                result = resources.
                        getString(R.string.dogpsdata_dialog_trackloaded, args);
                break;
            case 10003:
                result = resources.
                        getString(R.string.dogpsdata_dialog_chatmessagesent, args);
                break;
            case 10004:
                // Cases like this one ignore args entirely, so arguments passed with such codes
                // are dropped and the plain string is returned.
                result = resources.getString(R.string.app_days);
                break;
            case 10005:
                result = resources.getString(R.string.dogpsdata_dialog_chatprivatemessage);
                break;
            case 10006:
                result = resources.getString(R.string.dogpsdata_dialog_err_smserror);
                break;
            case 10007:
                result = resources.
                        getString(R.string.dogpsdata_dialog_err_devicenotfound, args);
                break;
            case 10008:
                result = resources.
                        getString(R.string.dogpsdata_dialog_locrequestreceived, args);
                break;
            case 10009:
                result = resources.getString(R.string.dogpsdata_dialog_err_liteisadmin);
                break;
            case 10010:
                result = resources.getString(R.string.dogpsdata_dialog_activationcomplete);
                break;
            case 10011:
                result = resources.
                        getString(R.string.dogpsdata_dialog_landmarkreceived, args);
                break;
            case 10012:
                result = resources.
                        getString(R.string.dogpsdata_dialog_apnchanged, args);
                break;
            case 10013:
                // 10013 and 10017 give listener and admin data texts, filled from args in the same
                // way.
                result = resources.getString(R.string.dogpsdata_dialog_listenersdata, args);
                break;
            case 10014:
                // 10014 and 10016 return the same textdata string, so the two codes read alike.
                result = resources.getString(R.string.dogpsdata_dialog_textdata, args);
                break;
            case 10015:
                result = resources.
                        getString(R.string.dogpsdata_dialog_unknownsms, args);
                break;
            case 10016:
                result = resources.getString(R.string.dogpsdata_dialog_textdata, args);
                break;
            case 10017:
                result = resources.
                        getString(R.string.dogpsdata_dialog_adminsdata, args);
                break;
            // The numbering has gaps: 10018, 10019 and 10022 have no case and fall through to
            // null.
            case 10020:
                result = resources.
                        getString(R.string.dogpsdata_dialog_locrequestreceived_nodata, args);
                break;
            case 10021:
                result = resources.getString(R.string.dogpsdata_dialog_devicedatareceived, args);
                break;
            case 10023:
                result = resources.
                        getString(R.string.dogpsdata_dialog_dataisold, args);
                break;
            case 10024:
                result = resources.
                        getString(R.string.dogpsdata_dialog_dataisnull, args);
                break;
            case 10025:
                result = resources.
                        getString(R.string.dogpsdata_dialog_datanotyetvalid, args);
                break;
            case 10026:
                // 10026 and the alert codes from 10030 to 10032 fill their alert text from args.
                result = resources.getString(R.string.dogpsdata_dialog_batteryalert_desc, args);
                break;
            case 10030:
                result = resources.
                        getString(R.string.dogpsdata_dialog_barkalert, args);
                break;
            case 10031:
                result = resources.
                        getString(R.string.dogpsdata_dialog_alertradiusalert, args);
                break;
            case 10032:
                result = resources.
                        getString(R.string.dogpsdata_dialog_standalert, args);
                break;
            case 10033:
                result = resources.
                        getString(R.string.dogpsdata_dialog_alertradiusset, args);
                break;
            // Codes 10034 to 10055 come in on/off or set pairs for device settings, each
            // formatting its own string with args.
            case 10034:
                result = resources.
                        getString(R.string.dogpsdata_dialog_smstrackingseton, args);
                break;
            case 10035:
                result = resources.
                        getString(R.string.dogpsdata_dialog_smstrackingsetoff, args);
                break;
            case 10040:
                result = resources.
                        getString(R.string.dogpsdata_dialog_powermodeset, args);
                break;
            case 10041:
                result = resources.
                        getString(R.string.dogpsdata_dialog_barkalertset, args);
                break;
            case 10042:
                result = resources.
                        getString(R.string.dogpsdata_dialog_plusseton, args);
                break;
            case 10043:
                result = resources.
                        getString(R.string.dogpsdata_dialog_plussetoff, args);
                break;
            case 10050:
                result = resources.
                        getString(R.string.dogpsdata_dialog_odometerset, args);
                break;
            case 10051:
                result = resources.
                        getString(R.string.dogpsdata_dialog_sensitivityset, args);
                break;
            case 10052:
                result = resources.
                        getString(R.string.dogpsdata_dialog_mptpseton, args);
                break;
            case 10053:
                result = resources.
                        getString(R.string.dogpsdata_dialog_mptpsetoff, args);
                break;
            case 10054:
                result = resources.
                        getString(R.string.dogpsdata_dialog_standalertseton, args);
                break;
            case 10055:
                result = resources.
                        getString(R.string.dogpsdata_dialog_standalertsetoff, args);
                break;
            // 10080 returns the same resource AccountInfoHandler shows as its success dialog, so
            // both places use the same wording.
            case 10080:
                result = resources.getString(R.string.accountinfo_dialog_ok);
                break;
            case 10090:
                result = resources.getString(R.string.drawinglist_dialog_drawingsloaded);
                break;
            // 10100 is the only drawing list code here that takes args; 10090, 10110 and 10111
            // return fixed text.
            case 10100:
                result = resources.getString(R.string.drawinglist_dialog_landmarksend2server, args);
                break;
            case 10110:
                result = resources.getString(R.string.drawinglist_dialog_accessaddfailed);
                break;
            case 10111:
                result = resources.getString(R.string.drawinglist_dialog_accessadded);
                break;
            case 10120:
                // 10120 and 10121 report device list export and import, and 11520 is the import
                // variant that also names a sender through args.
                result = resources.getString(R.string.devicelist_dialog_exported, args);
                break;
            case 10121:
                result = resources.getString(R.string.devicelist_dialog_imported, args);
                break;
            case 10190:
                result = resources.getString(R.string.dogpsdata_dialog_datastore_notavailable);
                break;
            case 10200:
                result = resources.
                        getString(R.string.dogpsdata_dialog_devicecommandsent, args);
                break;
            case 10210:
                result = resources.
                        getString(R.string.dogpsdata_dialog_plusautoon, args);
                break;
            case 10211:
                result = resources.
                        getString(R.string.dogpsdata_dialog_plusautooff, args);
                break;
            // Codes from 11000 up cover registration failure, external location requests, firmware
            // download, wizard steps and sending a device to a friend.
            case 11000:
                result = resources.
                        getString(R.string.registration_failed_generic, args);
                break;
            case 11001:
                result = resources.
                        getString(R.string.dogpsdata_dialog_ext_locdatarequested, args);
                break;
            case 11002:
                result = resources.
                        getString(R.string.dogpsdata_dialog_ext_locdatarequested_noresponse, args);
                break;
            case 11500:
                result = resources.getString(R.string.vhfbt_firmware_download_ok, args);
                break;
            case 11501:
                result = resources.
                        getString(R.string.vhfbt_wizard_deviceadded, args);
                break;
            case 11502:
                result = resources.
                        getString(R.string.vhfbt_wizard_passwordchanged, args);
                break;
            case 11510:
                result = resources.
                        getString(R.string.devicelist_dialog_send2friend_submit_ok, args);
                break;
            case 11511:
                result = resources.
                        getString(R.string.devicelist_dialog_send2friend_submit_failed_usernotfound, args);
                break;
            case 11520:
                result = resources.
                        getString(R.string.devicelist_dialog_imported_sender, args);
                break;
            default:
                // Unlisted codes, such as 10056 to 10079 or any negative value, give null, so
                // callers must check before showing the text.
                result = null;
        }
        return result;
    }

    /**
     * Hands the account info to the application
     */
    @Override
    public void onAccountInfo(AccountInfo ai) {
        TalleRoApplication.saveOptions(ai);
    }

    /**
     * CanvasThread posts 2063 every 30 minutes. The account info held for the user is then out
     * of date, so it is asked for again; the INFO reply comes back through onAccountInfo.
     */
    public void onUserExpired() {
        TalleRoApplication.sendGetInfo();
    }

    /**
     * Returns the item whose matching value equals index, or an empty string
     */
    @Override
    public String formatText(int valuesResId, int entriesResId, int index) {
        // The empty string is returned for an unknown key, a missing match or a position outside
        // the values array.
        String result = "";
        String[] values = getStringArrayResource(valuesResId);
        int[] entries = getIntArrayResource(entriesResId);
        // Only keys 10060 and 10061 resolve; any other key makes an array null, and the result
        // stays empty.
        if ((values != null) && (entries != null)) {
            // For values {"A","B","C"} and entries {1,5,9}, index 5 matches the second entry and
            // "B" is returned.
            index = DataUtils.indexOfInt(index, entries);
            // Guards against the two arrays having different lengths, where a match in entries
            // could point past the end of values.
            if ((index >= 0) && (index < values.length)) {
                result = values[index];
            }
        }
        return result;
    }

    /**
     * Returns the string array for the given key
     *
     * @param key Code that identifies the string array resource.
     * @return String Array, or null for an unknown key
     */
    public String[] getStringArrayResource(int key) {
        // Only the power mode labels are known; they pair with the values that getIntArrayResource
        // returns for 10061.
        switch (key) {
            case 10060:
                return resources.getStringArray(R.array.datagps_powermode_items);
            default:
                return null;
        }
    }

    /**
     * Returns the int array for the given key
     *
     * @param key Code that identifies the int array resource.
     * @return Int Array, or null for an unknown key
     */
    public int[] getIntArrayResource(int key) {
        // Holds the matching codes for the labels under 10060, in the same order.
        switch (key) {
            case 10061:
                return resources.getIntArray(R.array.datagps_powermode_values);
            default:
                return null;
        }
    }

    /**
     * Every error string from the session goes to handleRegistration, whatever step raised it.
     */
    @Override
    public void showError(String error) {
        TalleRoApplication.handleRegistration(error);
    }
}
