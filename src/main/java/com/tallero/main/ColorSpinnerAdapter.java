/*
 * Supplies spinner rows that each show one entry of the colors array as a background swatch, with
 * an optional text label that can take the place of the first swatch.
 */
package com.tallero.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class ColorSpinnerAdapter extends BaseAdapter {

    Context context;
    String text;
    int[] colors;
    LayoutInflater inflater;

    public ColorSpinnerAdapter(Context context, String text, int[] colors) {
        this.context = context;
        this.text = text;
        this.colors = colors;
        this.inflater = LayoutInflater.from(this.context);
    }

    @Override
    public int getCount() {
        // One row per color entry, so an empty array gives an empty spinner.
        return this.colors.length;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    @SuppressLint("ViewHolder")
    public View getView(int position, View view, ViewGroup viewgroup) {
        // A new row is inflated on every call and the passed-in view is never reused.
        view = inflater.inflate(R.layout.colorspinner, null);
        TextView textview = (TextView) view.findViewById(R.id.colorview);
        // The label replaces the swatch only on row 0, only when text is non-null and that entry
        // is negative; otherwise the entry is painted as the background.
        if ((position == 0) && (text != null) && (colors[position] < 0)) {
            textview.setText(text);
        } else {
            textview.setBackgroundColor(colors[position]);
        }
        return view;
    }
}
