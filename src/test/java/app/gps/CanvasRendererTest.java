/*
 * Checks that drawLine antialiases. A 3-pixel black line from (0,3) to (40,17) on a 40 by 40
 * bitmap must leave at least one pixel with alpha strictly between 0 and 255, which only a
 * smoothed edge produces.
 */
package app.gps;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.tallero.main.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CanvasRendererTest {

	/** A black route line is drawn smoothed, as its label's text is. */
	@Test
	public void lineIsSmoothedLikeItsLabel() {
		CanvasRenderer renderer = new CanvasRenderer(1f, null);
		// An ARGB_8888 bitmap starts fully transparent, so every nonzero alpha comes from the
		// line.
		Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		renderer.canvas = new Canvas(bitmap);
		renderer.drawLine(0, 3, 40, 17, renderer.newStyle(-1, 3f, Color.BLACK, Color.BLACK, 8));
		boolean partial = false;
		for (int x = 0; x < 40; x++)
			for (int y = 0; y < 40; y++) {
				int alpha = Color.alpha(bitmap.getPixel(x, y));
				partial |= alpha > 0 && alpha < 255;
			}
		assertTrue(partial);
	}
}
