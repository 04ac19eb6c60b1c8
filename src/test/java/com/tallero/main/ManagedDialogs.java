/*
 * Shadows Activity for the runners that load it, replacing ShadowActivity's handling of managed
 * dialogs. Each @Implementation forwards straight to the real Activity method through
 * Shadow.directlyOn, so the framework's own creation, preparation and bookkeeping of dialogs
 * applies.
 */
package com.tallero.main;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Activity-managed dialogs as Android runs them: Robolectric's ShadowActivity.showDialog calls
 * onPrepareDialog before the dialog is created (its views are not there yet); Android's own
 * showDialog creates it first. Tests of screens that prepare their dialogs' fields use this.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {

	/**
	 * The shadowed activity, injected by Robolectric; every forwarded call runs on it.
	 */
	@RealObject
	private Activity activity;

	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		// directlyOn runs Activity's own code and bypasses this shadow, so the call does not
		// recurse back into this method.
		return Shadow.directlyOn(activity, Activity.class, "showDialog", ClassParameter.from(int.class, id),
				ClassParameter.from(Bundle.class, args));
	}

	@Implementation
	protected void removeDialog(int id) {
		// Removing and dismissing also go to the real Activity, so they act on the dialogs its
		// real showDialog created and recorded.
		Shadow.directlyOn(activity, Activity.class, "removeDialog", ClassParameter.from(int.class, id));
	}

	@Implementation
	protected void dismissDialog(int id) {
		Shadow.directlyOn(activity, Activity.class, "dismissDialog", ClassParameter.from(int.class, id));
	}
}
