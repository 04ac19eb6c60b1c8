/*
 * Extends the map view with a compass overlay and with pointer handling. The constructor connects
 * the base view to the application's sync and session objects using zoom-button bitmaps and a tile
 * bitmap, then builds the compass from four bitmaps. A drag either claims a map item on its first
 * point or pans by the distance from the previous point. The release then updates the route,
 * passes azimuth and accuracy to the compass and finishes the gesture. layout keeps the compass
 * anchored to the view origin, and setHighlightTrack points it at the highlighted track.
 */
package com.tallero.main;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import app.gps.BitmapHolder;
import app.gps.CanvasRenderer;
import app.gps.NinePatchSprite;
import app.map.view.CompassOverlay;
import app.map.view.MapView;
import app.map.view.ViewConfig;
import app.track.TrackBase;

/**
 * Map view with a compass overlay that is shown only while model.minutesToShowTarget is 9. It also turns
 * pointer drags into pans or hits on map items.
 */
public class CompassMapOverlay extends MapView {

	
	/**
	 * Passed together to ViewConfig; entry i of zoomStates pairs with entry i of zoomIds, so both
	 * arrays keep the same length of three.
	 */
	private static final int[] zoomStates = {-1, -999, -1};
	private static final int[] zoomIds = {2075, 2051, 2076};

	
	private final CompassOverlay compass;	
	private boolean showCompass = false;

	/**
	 * Previous drag point. A lastX of -1 means there is no origin, so the next drag is handled as
	 * a first touch.
	 */
	private int lastX = -1;
	private int lastY = -1;


	/**
	 * hitCode comes from findHit and hitIndex from getHitIndex(hitCode). Both stay set until
	 * clearHit, and while hitIndex is set every drag is ignored.
	 */
	private int hitIndex = -1;
	private int hitCode = -1;
	/**
	 * Set by each drag that no hit claims, so the next release calls finishRelease exactly once.
	 */
	private boolean pendingRelease = false;
		

	public CompassMapOverlay(Context context, boolean hideToolbar) {
		super(TalleRoApplication.getSync(), TalleRoApplication.getSession(),
				new ViewConfig(
						BitmapHolder.fromResource(context.getResources(),R.drawable.map_zoom_disabled),
						BitmapHolder.fromResource(context.getResources(),R.drawable.map_zoom_enabled),
						zoomStates, zoomIds, TalleRoApplication.getSession().interval), 
						BitmapHolder.fromResource(context.getResources(),R.drawable.uc_tile),
						false);

		Resources res = context.getResources();
		showCompass = model.minutesToShowTarget == 9;
		
		compass = new CompassOverlay(BitmapFactory.decodeResource (res, R.drawable.compass_target_accurate),
				BitmapFactory.decodeResource (res, R.drawable.compass_target_inaccurate),
				BitmapFactory.decodeResource (res, R.drawable.compass_accurate),
				BitmapFactory.decodeResource (res, R.drawable.compass_inaccurate),
				new Paint(Paint.ANTI_ALIAS_FLAG), 2070);

		NinePatchSprite[] levelSprites = {
				NinePatchSprite.fromResource(res, R.drawable.level_1),
				NinePatchSprite.fromResource(res, R.drawable.level_2),
				NinePatchSprite.fromResource(res, R.drawable.level_3),
				NinePatchSprite.fromResource(res, R.drawable.level_4),
				NinePatchSprite.fromResource(res, R.drawable.level_5_admin)
				};
		
		readPreferences();
	}

	@Override
	public void scrollBy(float factor, int dx, int dy) {
		lastX = -1; // reset drag origin
		super.scrollBy(factor, dx, dy);
	}
	
	@Override
	public void layout(int dx, int dy, int rw, int rh, CanvasRenderer g) {
		g.getRadius();
		super.layout(dx, dy, rw, rh, g);
		// The compass is anchored 3 right and 10 down from the origin, and this runs after the
		// base view is laid out.
		compass.setPosition(originX + 3, originY + 10);
		
	}

	public void drawOverlay(CanvasRenderer g, boolean showOwner, boolean renderTargets) {
			super.draw(g, showOwner, renderTargets, true, hitCode);

			// Drawn after the base map so that it sits on top, and skipped while the compass has
			// no target.
			if (showCompass && compass.target != null) {
				compass.draw(g);
			}
	}	
	
	@Override
	public void setHighlightTrack(TrackBase track) {
		super.setHighlightTrack(track);
		compass.update(track);
	}

	/**
	 * Returns true only for a first touch that lands on an item, and that touch leaves lastX at
	 * -1. Later moves pan by the difference from the previous point: going from (100,50) to
	 * (90,55) pans by (10,-5). A point with x of -1 skips panning but is still stored as the
	 * origin.
	 */
	public boolean onPointerDrag(int x, int y) {
		if (hitIndex != -1) {
			return false;
		}
		if (lastX == -1) {
			hitCode = findHit(x, y);
			if(hitCode != -1){
				hitIndex = getHitIndex(hitCode);
			}

			if (hitIndex != -1) {
				return true;
			}
		}
		else if (x != -1) {
			int byX = lastX - x;
			int byY = lastY - y;
			if (byX != 0 || byY != 0) {
				panBy(byX, byY);
			}
		}
		lastX = x;
		lastY = y;
		pendingRelease = true;
		return false;
	}

	public boolean onPointerRelease(int azimuth, int accuracy) {
		boolean handled = super.updateRoute(true);
		
		// connState 104 passes true as the last onTouch argument; any other state passes false.
		if (model.connState == 104) {
			compass.onTouch(azimuth, accuracy, true);
		} else {
			compass.onTouch(azimuth, accuracy, false);
		}
		if (pendingRelease) {
			pendingRelease = false;
			finishRelease();
		}

		return handled;
	}
	
	public int getHitIndex() {
		return hitIndex; 
	}
	
	/**
	 * Until this is called after a hit has been handled, onPointerDrag ignores all input.
	 */
	public void clearHit(){
		hitIndex = -1;
		hitCode = -1;
	}

	public void readPreferences() {
		boolean enabled = model.showActiveOnly;
	}
	
	public void refresh() {
		super.resetView(model.gridMode, model.interval);
		// showCompass is checked again so that a change to minutesToShowTarget takes effect on refresh.
		showCompass = model.minutesToShowTarget == 9;
	}

	/**
	 * The heading comes from the model's own track state, not from the azimuth given to
	 * onPointerRelease.
	 */
	public void syncCompass() {
		compass.setHeading(model.ownTrack.state.heading);
	}
	
}
