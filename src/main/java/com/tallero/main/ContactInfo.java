/*
 * Reads a picked phone contact into an immutable name and number pair. createPickIntent builds the
 * picker request for phone entries. fromContactUri queries a contact URI for the first row's
 * display name and number, runs the number through the account's internationalNumber and prefixes
 * '+'. A null URI, an empty result or an exception yields null.
 */
package com.tallero.main;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import app.util.AppLog;

public class ContactInfo {

    public final String phone;
    public final String name;

    private ContactInfo(String number, String name) {
        // If internationalNumber returns X, phone becomes "+X"; the account store must already
        // hold an account when this runs.
        phone = "+" + TalleRoApplication.getAccountStore().account.internationalNumber(number);
        this.name = name;
    }

    public static Intent createPickIntent() {
        Intent phoneCompose = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        phoneCompose.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        return phoneCompose;
    }

    public static ContactInfo fromContactUri(ContentResolver cr, Uri data) {
        Cursor c = null;
        // A null URI returns null without touching the ContentResolver.
        if (data != null) {
            try {
                ContactInfo ci = null;
                c = cr.query(data, new String[]{
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER
                }, null, null, null);
                // A null cursor or no rows leaves ci null; only the first row is read when several
                // match.
                if (c != null && c.moveToFirst()) {
                    int pc = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                    int nc = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                    String number = c.getString(pc);
                    String name = c.getString(nc);
                    ci = new ContactInfo(number, name);
                }
                return ci;
            } catch (SecurityException se) {
                return null;
            } catch (Exception e) {
                AppLog.error("ContactInfo", "exp", e);
                return null;
            } finally {
                // Runs on every path, including the early returns, so the cursor is always closed
                // once opened.
                if (c != null) {
                    c.close();
                }
            }
        }
        return null;
    }
}
