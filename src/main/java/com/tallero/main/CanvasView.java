/*
 * Surface view that passes surface lifecycle, key, touch and pinch input to a CanvasThread created
 * in the constructor, which does the drawing. Surface creation starts rendering on the thread,
 * destruction pauses it, and size changes are passed on. Single-pointer touches go to the thread
 * as down, move and up events. Multi-pointer events go to a scale detector whose listener turns
 * each pinch step into a viewport change around the moving focus point. The other public methods
 * delegate to the thread or return it.
 */
package com.tallero.main;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.track.MapSettings;
import app.track.Position;

public class CanvasView extends SurfaceView implements SurfaceHolder.Callback {

	private ScaleGestureDetector scaleDetector;
	private int focusX;
	private int focusY;

	private int lastKeyCode = 0;

	private CanvasThread thread;
		
	public CanvasView(Context context, AttributeSet attrs) {
		super(context, attrs);
	
		// register our interest in hearing about changes to our surface
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);

		// create our rendering thread
		thread = new CanvasThread(holder, context);
		
		
		// The detector receives only events with more than one pointer, as onTouchEvent routes
		// them.
		scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		setFocusable(true);
	}

	public void requestStop() {
    	thread.requestStop();
	}
	
	public void setAzimuth(int azimuth, int accuracy) {
		if (thread != null) {
			thread.setAzimuth(azimuth, accuracy);
		}
	}
	
	public void stopRendering() {
		thread.pause();
	}
	
	public void startRendering() {
		thread.begin();
	}
	
	public void reloadMap() {
		thread.reloadMap();
	}
	
	public void resetSequence() {
		thread.resetSequence();
	}
	
	public void clearSelection() {
		if (thread != null) {
	    	// Passes -1, -1 to the thread as the touch point.
	    	thread.recordTouch(-1, -1);
		}
	}
	
	public MapSettings getMapDb() {
		return thread.getFrame();
	}
	

	public CanvasThread getThread() {
		return thread;
	}
	
	
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// Example: a step factor of 1.1 gives 0.1 * 1.8 = 0.18, so the viewport factor is
			// 0.82. A step of 0.9 gives 1.18.
			float scaleFactor = detector.getScaleFactor()-1.f;
			float boost = 1.8f;
			scaleFactor *= boost;
			int x = (int)detector.getFocusX();
			int y = (int)detector.getFocusY();
			// The offsets are the previous focus minus the new one. A focus moving 10 px right
			// passes -10 for x.
			thread.setViewport(1.f-scaleFactor, focusX-x, focusY-y);
			focusX = x;
			focusY = y;
			return true;
		}
		
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			// Records the starting focus so the first onScale step measures its offset from where
			// the pinch began.
			focusX = (int)detector.getFocusX();
	        focusY = (int)detector.getFocusY();
			return true;
		}
		
		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			// Ends the thread's touch handling when the pinch finishes.
			thread.cancelTouch();
		}
	}
	
	/* Callback invoked when the Surface has been created and is ready to be
	 * used.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		thread.begin();
	}
	
	/* Callback invoked when the surface dimensions change. */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// pass this event to the CanvasThread ...
		thread.setSurfaceSize(width, height);
	}

	/*
	 * Callback invoked when the Surface has been destroyed and must no longer
	 * be touched.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		thread.pause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		if (lastKeyCode != keyCode) {
			lastKeyCode = keyCode;
		}
		return thread.handleKey(keyCode, msg);
	} 	

	@Override
    public boolean onKeyUp(int keyCode, KeyEvent msg) {
		// Passes 0 to the thread instead of the released key code.
		return thread.clearKey(0, msg);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Multi-pointer events go only to the scale detector, and the single-pointer cases below
		// are not reached for them.
		if (ev.getPointerCount() > 1) {
			if (scaleDetector.onTouchEvent(ev)) {
				return true;
			}
			return super.onTouchEvent(ev);
		}
		boolean result = false;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			result = thread.onTouchDown((int)ev.getX(), (int)ev.getY());
			break;
        case MotionEvent.ACTION_MOVE:
        	result = thread.recordTouch((int)ev.getX(), (int)ev.getY());
            break;
        case MotionEvent.ACTION_UP:
        	result = thread.onTouchEnd((int)ev.getX(), (int)ev.getY());
            break;
		// Actions other than down, move and up, such as cancel, are left to SurfaceView.
		default: return super.onTouchEvent(ev);
		}

		return result;
	}

	public void setHandler(Handler h) {
		thread.setHandler(h);
	}

	public void setPosition(Position target) {
		if (thread != null) {
			thread.setPendingTask(target);
		}
	}
	
	public void setScale(int scale) {
		thread.setZoom(scale);
	}
	
	public void settingsChanged(int mapDbId) {
		thread.settingsChanged(mapDbId);
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
	}
}
