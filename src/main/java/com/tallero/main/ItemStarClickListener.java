/*
 * Passes a click on a row's star to the adapter's ItemActionListener, with the position captured
 * when the row was bound.
 */
package com.tallero.main;

import android.view.View;

class ItemStarClickListener implements View.OnClickListener {
    final ItemListAdapter adapter;
    final int position;

    ItemStarClickListener(ItemListAdapter itemListAdapter, int n) {
        this.adapter = itemListAdapter;
        this.position = n;
    }

    @Override
    public void onClick(View view) {
        adapter.listener.onStarClick(position);
    }
}
