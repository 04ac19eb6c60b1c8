/*
 * Puts an inflated title image into the action bar as its custom view and switches between showing
 * that image and the text title.
 */
package app.ui.chrome;

import android.content.Context;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tallero.main.R;

public class ToolbarTitleHelper {

	private final ActionBar actionBar;

	public ToolbarTitleHelper(Context context, ActionBar actionBar, Toolbar toolbar) {
		this.actionBar = actionBar;
		// Inflated against the toolbar only for layout params and not attached, because
		// setCustomView adds it.
		View v = LayoutInflater.from(context).inflate(R.layout.title_image, toolbar, false);
		actionBar.setCustomView(v, new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.START));
		setTitleImageShown(true);
	}

	public void setTitleImageShown(boolean shown) {
		// Acts only when the custom-view flag differs from the requested state; showing the image
		// hides the text title, and hiding it brings the title back.
		if (actionBar != null && ((actionBar.getDisplayOptions() & ActionBar.DISPLAY_SHOW_CUSTOM) != 0) != shown) {
			actionBar.setDisplayShowTitleEnabled(!shown);
			actionBar.setDisplayShowCustomEnabled(shown);
		}
	}
}
