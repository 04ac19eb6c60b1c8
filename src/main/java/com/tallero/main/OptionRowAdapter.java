/*
 * Shows a Vector of DrawingItem as rows for ItemListAdapter. Each row's title is the item's
 * subtitle, its detail is the prefix plus the suffix chosen by the item's level, and a positive
 * level selects icon 1.
 */
package com.tallero.main;

import app.track.DrawingItem;

import java.util.Vector;

public class OptionRowAdapter implements RowProvider {
    private final Vector<DrawingItem> items;
    private final String[] suffixes;
    private final String prefix;

    public OptionRowAdapter(Vector items, String[] suffixes, String prefix) {
        // The raw Vector is cast without checking its elements; an element that is not a
        // DrawingItem throws ClassCastException when a getter reads it.
        this.items = (Vector<DrawingItem>) items;
        this.suffixes = suffixes;
        this.prefix = prefix;
    }

    @Override
    public String getTitle(int position) {
        return items.elementAt(position).subtitle;
    }

    @Override
    public int getTextColor(int position) {
        // This value equals -1, which ItemListAdapter skips, so titles keep their current color.
        return 0xffffffff;
    }

    @Override
    public int getSecondIconIndex(int position) {
        return 0;
    }

    @Override
    public int getIconIndex(int position) {
        return items.elementAt(position).level > 0 ? 1 : 0;
    }

    @Override
    public String getSubtitle(int position) {
        return "";
    }

    @Override
    public String getDetail(int position) {
        int level = items.elementAt(position).level;
        // level indexes suffixes directly, so it must lie in 0..suffixes.length-1: level 2 gives
        // prefix + suffixes[2], and a negative level throws.
        return prefix + suffixes[level];
    }

    @Override
    public String getFooter(int position) {
        return null;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.elementAt(position);
    }

    @Override
    public int getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }
}
