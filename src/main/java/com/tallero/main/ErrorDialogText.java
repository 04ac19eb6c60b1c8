/*
 * Builds the title and message for a network result. The title is the result's own message when
 * set, otherwise a string chosen by category. The message is the payload for sticky results,
 * optionally prefixed by the title, else a string chosen by error code with the code and payload
 * appended unless the code is 200.
 */
package com.tallero.main;

import android.content.res.Resources;

import app.billing.NetResult;

public class ErrorDialogText {
    public final String title;
    public final String message;

    public ErrorDialogText(Resources res, NetResult r, boolean prefixTitle) {
        title = buildTitle(res, r);
        message = buildMessage(res, r, prefixTitle);
    }

    /**
     * Category 2 gives the error title, 3 the alert title, and any other category the info title.
     */
    private String buildTitle(Resources res, NetResult r) {
        String title = null;
        if (r.message != null) {
            title = r.message;
        } else {
            switch (r.category) {
                case 2:
                    title = res.getString(R.string.dialog_error_title);
                    break;

                case 3:
                    title = res.getString(R.string.dialog_alert_title);
                    break;

                default:
                    title = res.getString(R.string.dialog_info_title);
                    break;
            }
        }

        return title;
    }

    private String buildMessage(Resources res, NetResult r, boolean prefixTitle) {
        String m = null;

        // Sticky results show the payload. prefixTitle prefixes the title, e.g. "Title : payload".
        if (r.sticky) {
            if (prefixTitle) {
                m = buildTitle(res, r) + " : " + r.payload;
            } else {
                m = r.payload;
            }
        } else {
            // Only codes 990 and 999 have their own strings; every other code uses the generic
            // alert message.
            int messageId = R.string.dialog_alert_message;
            switch (r.errorCode) {
                case 990:
                    messageId = R.string.dialog_error_httpmessage;
                    break;

                case 999:
                    messageId = R.string.dialog_error_generalmessage;
                    break;

                default:
                    break;
            }

            String serverMessage = null;
            // Code 404 with payload "x" appends " (404 x)"; a null payload gives " (404 )", and
            // code 200 appends nothing.
            if (r.errorCode != 200) {
                serverMessage = " (" + String.valueOf(r.errorCode) + " "
                        + ((r.payload == null) ? "" : r.payload) + ")";
            }

            m = res.getString(messageId);
            if (serverMessage != null) {
                m += serverMessage;
            }
        }

        return m;
    }

}
