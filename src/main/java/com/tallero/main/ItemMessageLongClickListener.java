/*
 * Forwards a long press on a row's message area to the adapter's listener, using the position
 * fixed at bind time. It then plays long-press haptic feedback and returns true, so no click
 * follows.
 */
package com.tallero.main;

import android.view.HapticFeedbackConstants;
import android.view.View;

class ItemMessageLongClickListener implements View.OnLongClickListener {
    final ItemListAdapter adapter;
    final int position;

    ItemMessageLongClickListener(ItemListAdapter itemListAdapter, int n) {
        this.adapter = itemListAdapter;
        this.position = n;
    }

    @Override
    public boolean onLongClick(View view) {
        adapter.listener.onMessageLongClick(position);
        view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        return true;
    }
}
