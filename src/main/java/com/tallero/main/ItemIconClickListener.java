/*
 * Forwards a click on a row's icon area to the adapter's ItemActionListener, using the position
 * captured when the row was bound.
 */
package com.tallero.main;

import android.view.View;

class ItemIconClickListener implements View.OnClickListener {
    final ItemListAdapter adapter;
    final int position;

    ItemIconClickListener(ItemListAdapter itemListAdapter, int n) {
        this.adapter = itemListAdapter;
        this.position = n;
    }

    @Override
    public void onClick(View view) {
        adapter.listener.onIconClick(position);
    }
}
