/*
 * Builds the intents used to pick a phone contact, open export, add or edit a landmark, list
 * landmarks, and view a payment page. Most are plain explicit intents; the payment intent builds
 * its URL from the account store's API address through QueryBuilder.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.track.ApiRequest;
import com.tallero.main.TalleRoApplication;
import com.tallero.main.ExportActivity;
import com.tallero.main.LandmarkEditActivity;
import com.tallero.ui.activities.LandmarksListActivity;

public final class IntentFactory {

	public static Intent createPickContactIntent() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("vnd.android.cursor.dir/phone_v2");
		return intent;
	}

	public static Intent createExportIntent(Context context) {
		return new Intent(context, ExportActivity.class);
	}

	public static Intent createEditLandmarkIntent(Context context, int id) {
		Intent intent = new Intent(context, LandmarkEditActivity.class);
		intent.setAction(Intent.ACTION_EDIT);
		// Carries the landmark id under a fixed extra key; the insert intent instead sets a
		// boolean under a different key.
		intent.putExtra("98yr3kjbvg", id);
		return intent;
	}

	public static Intent createPayIntent(String email) {
		ApiRequest request = TalleRoApplication.getAccountStore();
		// The builder's own base URL takes effect in toUrl(null). The email is URL-encoded, and
		// the command part is then appended unchanged after an '&'.
		QueryBuilder query = new QueryBuilder(request.account.apiUrl());
		query.addEncodableParam("me", email, true);
		query.addRawPart(request.buildCommand("PAY"));
		String url = query.toUrl(null);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		return intent;
	}

	public static Intent createInsertLandmarkIntent(Context context) {
		Intent intent = new Intent(context, LandmarkEditActivity.class);
		intent.setAction(Intent.ACTION_INSERT);
		intent.putExtra("o982674o h", true);
		return intent;
	}

	public static Intent createLandmarksListIntent(Context context) {
		return new Intent(context, LandmarksListActivity.class);
	}
}
