/*
 * Drives the app from its launcher screen to the map screen in one test and reports what a user
 * would see there. Both permissions are granted first, and the intent the splash starts is
 * replayed into a CanvasActivity. The map's SurfaceView then gets its surface callbacks by hand.
 * After about three seconds of real and looper time, the window is drawn into a bitmap and one
 * frame of the map overlay is drawn, through reflection, into the SurfaceView's rectangle. The
 * drawer rows and any open dialog are printed; find and printTexts walk the view tree depth-first.
 */
package com.tallero.main;

import static org.robolectric.Shadows.shadowOf;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command (README): the stand-ins on loopback, the app pointed at them, the launcher's
 * SplashActivity through to CanvasActivity; prints the screen's visible texts and writes
 * target/start.png. Run with `mvn -q test -Dtest=Launch`.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void start() throws Exception {
		// With both permissions already held, the splash has nothing to ask, unlike the
		// one-at-a-time requests SplashActivityTest drives.
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECEIVE_SMS);
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// One second of looper time lets the splash's pending work run; without it
		// getNextStartedActivity would find no intent.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		Activity screen = Robolectric.buildActivity(CanvasActivity.class, next).setup().get();
		CanvasView map = find(screen.getWindow().getDecorView(), CanvasView.class);
		// The system creates the map's surface; here the test host does.
		SurfaceHolder holder = shadowOf(map).getFakeSurfaceHolder();
		// Each registered callback gets surfaceCreated and then surfaceChanged with the view's
		// laid-out size, the order the platform uses.
		for (SurfaceHolder.Callback callback : shadowOf(map).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, PixelFormat.RGBA_8888, map.getWidth(), map.getHeight());
		}
		// Thirty rounds of a 100 ms sleep plus 100 ms of looper time give background threads about
		// 3 s, while the main-thread messages they post still run.
		for (int i = 0; i < 30; i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		}
		System.out.println("On screen: " + screen.getClass().getName() + " \"" + screen.getTitle() + "\"");
		printTexts(screen.getWindow().getDecorView());
		View root = screen.getWindow().getDecorView();
		// Sized from the laid-out decor view; Bitmap.createBitmap throws if either size is zero.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		// A SurfaceView's content is not part of the window: draw one frame of the map thread in its place.
		int[] at = new int[2];
		map.getLocationInWindow(at);
		// Translating and then clipping makes the overlay, which draws from its own origin, land
		// exactly on the map's rectangle without painting over the rest of the window.
		canvas.translate(at[0], at[1]);
		canvas.clipRect(0, 0, map.getWidth(), map.getHeight());
		// -1 is opaque white as an ARGB int, so the map area starts blank instead of showing the
		// window pixels beneath it.
		canvas.drawColor(-1);
		Object thread = map.getThread();
		Object renderer = field(thread, "renderer");
		// Pointing the renderer's public canvas field at the test canvas makes the overlay's
		// drawing end up in the bitmap.
		renderer.getClass().getField("canvas").set(renderer, canvas);
		Object overlay = field(thread, "overlay");
		// The method is found by its exact parameter types and invoked once with true and false,
		// so one frame is drawn.
		overlay.getClass().getMethod("drawOverlay", renderer.getClass(), boolean.class, boolean.class)
				.invoke(overlay, renderer, true, false);
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to target/start.png");
		android.widget.ListAdapter drawer = ((android.widget.ListView) screen.findViewById(R.id.mapcanvas_drawer)).getAdapter();
		System.out.println("Drawer (" + drawer.getCount() + " rows):");
		for (int i = 0; i < drawer.getCount(); i++)
			System.out.println("  " + ((app.drawer.DrawerItem) drawer.getItem(i)).title);
		// Robolectric keeps returning the latest dialog after it is dismissed, so isShowing is
		// checked before anything is printed.
		android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing())
			System.out.println("Dialog over the map: " + shadowOf((android.app.AlertDialog) dialog).getTitle() + " / "
					+ shadowOf((android.app.AlertDialog) dialog).getMessage());
	}

	/**
	 * getDeclaredField searches only the object's own runtime class, private fields included; a
	 * field inherited from a superclass throws NoSuchFieldException.
	 */
	private static Object field(Object owner, String name) throws Exception {
		java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/**
	 * Pre-order search: the view itself is tested before its children, the first match in child
	 * order wins, and null means nothing matched.
	 */
	static <T> T find(View view, Class<T> type) {
		if (type.isInstance(view))
			return type.cast(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	/**
	 * A view that is not VISIBLE hides its whole subtree, so nothing below it is printed; empty
	 * texts are skipped.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
