/*
 * Mirrors a drawer's movement onto an arrow drawable. The constructor registers this listener with
 * the drawer layout; from then on, slide offsets drive the drawable's progress, and close and open
 * pin it to 0 and 1.
 */
package app.ui.chrome;

import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

public class DrawerSlideListener implements DrawerLayout.DrawerListener {

	private final DrawerLayout drawerLayout;
	private final View contentView;
	private final DrawerArrowDrawable slideCallback;

	public DrawerSlideListener(DrawerLayout drawerLayout, View contentView, DrawerArrowDrawable slideCallback) {
		this.drawerLayout = drawerLayout;
		this.contentView = contentView;
		this.slideCallback = slideCallback;
		drawerLayout.addDrawerListener(this);
		isDrawerOpen();
	}

	public boolean isDrawerOpen() {
		return drawerLayout.isDrawerOpen(contentView);
	}

	@Override
	public void onDrawerClosed(View drawerView) {
		slideCallback.setProgress(0.0f);
	}

	@Override
	public void onDrawerOpened(View drawerView) {
		slideCallback.setProgress(1.0f);
	}

	@Override
	public void onDrawerSlide(View drawerView, float slideOffset) {
		// slideOffset runs from 0 when closed to 1 when fully open, so the arrow tracks the drag
		// continuously.
		slideCallback.setProgress(slideOffset);
	}

	@Override
	public void onDrawerStateChanged(int newState) {
	}
}
