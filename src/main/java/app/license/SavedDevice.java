/*
 * Stores a chosen device's type, address and state and moves them between Intent extras and
 * SharedPreferences under the same three keys. VhfbtController persists it through save and
 * fromPreferences, and markConnected sets state to 1, which isActive checks.
 */
package app.license;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

public class SavedDevice {
    final public int type;
    final public String address;
    public int state;

    public SavedDevice(int t, String a, int s) {
        type = t;
        // The address must be non-null; the factories only call this after checking it.
        address = new String(a);
        state = s;
    }

    /**
     * Copies another record, so a later change to state on one does not affect the other.
     */
    public SavedDevice(SavedDevice srec) {
        type = srec.type;
        address = new String(srec.address);
        state = srec.state;
    }

    public static SavedDevice fromIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return null;
        }
        int type = bundle.getInt("vhfbt_dv_ty", 0);
        String address = bundle.getString("vhfbt_dv_ad");
        int state = bundle.getInt("vhfbt_dv_st", 0);
        // Missing int extras default to 0; without extras or an address the result is null.
        return address != null? new SavedDevice(type, address, state): null;
    }

    public static SavedDevice fromPreferences(SharedPreferences prefs) {
        int type = prefs.getInt("vhfbt_dv_ty", 0);
        int state = prefs.getInt("vhfbt_dv_st", 0);
        String address = prefs.getString("vhfbt_dv_ad", null);
        return address != null? new SavedDevice(type, address, state): null;
    }

    public static void save(SharedPreferences.Editor editor, SavedDevice sr) {
        if (sr != null) {
            editor.putInt("vhfbt_dv_ty", sr.type);
            editor.putString("vhfbt_dv_ad", sr.address);
            editor.putInt("vhfbt_dv_st", sr.state);
        } else {
            editor.remove("vhfbt_dv_ty");
            editor.remove("vhfbt_dv_ad");
            editor.remove("vhfbt_dv_st");
        }
    }

    public boolean isActive() {
        return state == 1;
    }

    public Intent addToIntent(Intent intent) {
        intent.putExtra("vhfbt_dv_ty", type);
        intent.putExtra("vhfbt_dv_ad", address);
        intent.putExtra("vhfbt_dv_st", state);
        return intent;
    }
}
