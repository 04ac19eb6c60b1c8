/*
 * Builds device billing requests whose responses go to the application session. createGetDevice
 * sends a GETDEV command with fixed parameters. createPutDevice adds landmark data for the given
 * ids and then a PUTDEV command, and the recipient and drid variants build on it, each adding one
 * parameter. Every PUTDEV builder returns null when no request should be sent, so callers must
 * check the result.
 */
package app.billing;

import android.text.TextUtils;

import app.util.AppLog;
import com.tallero.main.TalleRoApplication;

import java.util.Iterator;

public final class DeviceRequests {
    public static BillingRequest createGetDevice(String gid) {
        BillingRequest bqRequester = new BillingRequest(
                getRequestSink(),
                40,
                false, 0
        );

        bqRequester.addRawPart(TalleRoApplication.getAccountStore().buildCommand("GETDEV"));
        bqRequester.addParam("gid", gid);
        bqRequester.addParam("sod", "567");
        bqRequester.addParam("dts", "dl");
        return bqRequester;
    }

    public static BillingRequest createPutDevice(Iterator<String> ids) {
        BillingRequest bqRequester = new BillingRequest(
                getRequestSink(),
                40,
                false, 0
        );
        // Landmarks are added first; if addLandmarks reports failure, no command is added and null
        // is returned, and both wrapping variants pass that null on.
        if (!TalleRoApplication.getSession().landmarkStore.addLandmarks(bqRequester, ids)) {
            AppLog.warning("HttpRequests", "no landmarks, no http request");
            return null;
        }
        bqRequester.addRawPart(TalleRoApplication.getAccountStore().buildCommand("PUTDEV"));
        return bqRequester;
    }

    public static BillingRequest createPutDeviceForRecipient(Iterator<String> ids, String recipient) {
        // This is checked before createPutDevice, so an empty or null recipient stops the build
        // before any landmarks are added.
        if (TextUtils.isEmpty(recipient)) {
            AppLog.warning("HttpRequests", "recipient is null, no http request");
            return null;
        }
        BillingRequest bqRequester = createPutDevice(ids);
        if (bqRequester == null) {
            return null;
        }
        bqRequester.addParam("rp", recipient);
        return bqRequester;
    }

    private static ResponseListener getRequestSink() {
        return TalleRoApplication.getSession();
    }

    public static BillingRequest createPutDeviceWithDrid(Iterator<String> ids) {
        BillingRequest bq = createPutDevice(ids);
        if (bq == null) {
            return null;
        }
        bq.addParam("drid", "0");
        return bq;
    }
}
