/*
 * Feeds a Gallery with one new ImageView per entry of the bitmap array. Each view is a square of
 * 64 density-independent pixels, with the bitmap centered and not scaled.
 */
package com.tallero.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

public class GalleryImageAdapter extends BaseAdapter {
    private final Bitmap[] bitmaps;
    private final Context context;
    private final int imageSize;

    public GalleryImageAdapter(Context context, Bitmap[] bitmaps) {
        this.context = context;
        this.bitmaps = bitmaps;
        // 64 dp converted to pixels, for example 128 at density 2.0; the cast truncates fractions,
        // so 1.5 gives 96 and 1.33 gives 85.
        this.imageSize = (int) (64.0f * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public int getCount() {
        return bitmaps.length;
    }

    @Override
    public Object getItem(int position) {
        // The item is the position itself, not the bitmap.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, final View view, final ViewGroup viewGroup) {
        // A new ImageView is built on every call; the passed-in view is never reused.
        ImageView img = new ImageView(context);
        img.setImageBitmap(bitmaps[position]);
        img.setLayoutParams(new Gallery.LayoutParams(imageSize, imageSize));
        img.setScaleType(ImageView.ScaleType.CENTER);
        return img;
    }
}
