/*
 * Refreshes the target panel's elapsed-time text and the menu icons, then reposts
 * canvas.tickRunnable on the canvas handler after 500 ms, so the tick repeats until removed.
 */
package com.tallero.main;

/** Periodic canvas tick, reposted every 500 ms. */
class CanvasTickRunnable implements Runnable {
	final CanvasActivity canvas;
	private long startTime;
	private long lastTime;
	
	CanvasTickRunnable(CanvasActivity activity) {
		canvas = activity;
		startTime = System.currentTimeMillis();
		lastTime = 0L;
	}
	
	@Override
	public void run() {
		canvas.targetPanel.updateElapsedText();
		canvas.menuIcons.refreshIcons();

		canvas.handler.postDelayed(canvas.tickRunnable, 500L);
	}
}
