/*
 * Keeps purchases that are not yet finished in SharedPreferences and in a map keyed by each
 * purchase's first SKU. Each entry is stored as the purchase's original JSON under the SKU, plus
 * an int under SKU + ".status": 1 when added and 2 once consumed. The constructor reloads the
 * saved entries, so the map and the preferences start out in step.
 */
package app.billing;

import android.content.SharedPreferences;

import com.tallero.main.TalleRoApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

class PendingPurchases
{
    private final SharedPreferences prefs;
    private final Map<String, com.android.billingclient.api.Purchase> pendingById;

    PendingPurchases()
    {
        pendingById = new HashMap<>(3);
        prefs = TalleRoApplication.getPrefs("pendings");
        for (com.android.billingclient.api.Purchase p : loadPending()) {
            // When two saved purchases share a first SKU, the one loaded later replaces the
            // earlier one.
            pendingById.put(p.getSkus().get(0), p);
        }
    }

    /**
     * Only keys that have a matching ".status" key are parsed, which also skips the status keys
     * themselves. A JSONException ends the loop, keeping the purchases parsed before it.
     */
    private List<com.android.billingclient.api.Purchase> loadPending() {
        List<com.android.billingclient.api.Purchase> list = new ArrayList<>(3);
        Map<String, ?> all = prefs.getAll();

        try {
            for (String k : all.keySet()) {
                if (all.containsKey(k + ".status")) {
                    String v = (String)all.get(k);
                    list.add(new com.android.billingclient.api.Purchase(v, null));
                }
            }
        } catch (JSONException ex) {
            // ignore parse errors
        }
        return list;
    }

    int size() {
        return pendingById.size();
    }

    /**
     * A purchase whose first SKU is already held is refused, and the stored entry stays unchanged.
     */
    boolean add(com.android.billingclient.api.Purchase purchase) {
        String id = purchase.getSkus().get(0);
        if (pendingById.containsKey(id)) {
            return false;
        }
        prefs.edit()
                .putString(id, purchase.getOriginalJson())
                .putInt(id + ".status", 1)
                .apply();
        pendingById.put(id, purchase);
        return true;
    }

    /**
     * Only the saved status changes; the purchase stays in the map until remove.
     */
    boolean markConsumed(String id) {
        if (pendingById.containsKey(id)) {
            prefs.edit().putInt(id + ".status", 2).apply();
            return true;
        }
        return false;
    }

    /**
     * Returns the map's live key set, so it changes as entries are added or removed.
     */
    Set<String> keys() {
        return pendingById.keySet();
    }

    boolean remove(String id) {
        if (pendingById.containsKey(id)) {
            // Both preference keys are removed, so the entry is not reloaded next time.
            prefs.edit().remove(id).remove(id + ".status").apply();
            pendingById.remove(id);
            return true;
        }
        return false;
    }

    com.android.billingclient.api.Purchase get(String id) {
        return pendingById.get(id);
    }

    String getData(String id) {
        com.android.billingclient.api.Purchase p = pendingById.get(id);
        return p != null ? p.getPurchaseToken() : null;
    }

    /**
     * Reads the saved status rather than the map; an unknown id defaults to 1, which gives false.
     */
    boolean isConsumed(String id) {
        return prefs.getInt(id + ".status", 1) == 2;
    }
}
