/*
 * Keeps the map activity and its drawer for a drawer listener that overrides no callback, so every
 * drawer event gets the empty SimpleDrawerListener default.
 */
package com.tallero.main;

import android.support.v4.widget.DrawerLayout;

/**
 * Drawer listener of the map screen. The drawer arrow is driven by DrawerSlideListener and the
 * items are rebuilt by refreshDrawer, so the drawer's events need no further handling here.
 */
class CanvasDrawerListener extends DrawerLayout.SimpleDrawerListener {
	final CanvasActivity activity;
	final DrawerLayout drawer;

	CanvasDrawerListener(CanvasActivity activity, DrawerLayout drawer) {
		this.activity = activity;
		this.drawer = drawer;
	}
}
