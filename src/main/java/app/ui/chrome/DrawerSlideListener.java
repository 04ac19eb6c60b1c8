package app.ui.chrome;

import a.b.g.c.a.b_2;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

/**
 * Forwards the drawer position to slideCallback as a fraction: 0 when closed, 1 when opened, and
 * the raw slide offset while dragging.
 */
public class DrawerSlideListener implements DrawerLayout.DrawerListener {

	private final DrawerLayout drawerLayout;
	private final View contentView;
	private final b_2 slideCallback;

	public DrawerSlideListener(DrawerLayout drawerLayout, View contentView, b_2 slideCallback) {
		this.drawerLayout = drawerLayout;
		this.contentView = contentView;
		this.slideCallback = slideCallback;
		drawerLayout.a(this);
		isDrawerOpen();
	}

	public boolean isDrawerOpen() {
		return drawerLayout.i(contentView);
	}

	@Override
	public void onDrawerClosed(View drawerView) {
		slideCallback.c(0.0f);
	}

	@Override
	public void onDrawerOpened(View drawerView) {
		slideCallback.c(1.0f);
	}

	@Override
	public void onDrawerSlide(View drawerView, float slideOffset) {
		slideCallback.c(slideOffset);
	}

	@Override
	public void onDrawerStateChanged(int newState) {
	}
}
