/*
 * Wraps a view in a fresh vertical container so it gets side margins before becoming an alert
 * dialog's content.
 */
package app.ui.chrome;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public final class DialogViews {

	public static void addPaddedView(AlertDialog.Builder builder, View view) {
		LinearLayout container = new LinearLayout(view.getContext());
		container.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams lp =
				new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Margins are raw pixels (left and right 50, top and bottom 10), not scaled for screen
		// density.
		lp.setMargins(50, 10, 50, 10);
		view.setLayoutParams(lp);
		container.addView(view);
		builder.setView(container);
	}
}
