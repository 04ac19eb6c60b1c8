/*
 * Forwards a click on a row's message area to the adapter's listener, with the position that was
 * fixed when the row was bound.
 */
package com.tallero.main;

import android.view.View;

class ItemMessageClickListener implements View.OnClickListener {
    final ItemListAdapter adapter;
    final int position;

    ItemMessageClickListener(ItemListAdapter itemListAdapter, int n) {
        this.adapter = itemListAdapter;
        this.position = n;
    }

    @Override
    public void onClick(View view) {
        adapter.listener.onMessageClick(position);
    }
}
