/*
 * Opens the canvas activity's setting dialog for a tapped list entry, using the ListItemInfo that
 * the adapter holds at the tapped position.
 */
package com.tallero.main;

import android.view.View;
import android.widget.AdapterView;
import app.util.ListItemInfo;

class CanvasItemClickListener implements AdapterView.OnItemClickListener
{
    final CanvasActivity.TargetPanelUpdater itemOwner;
    final CanvasActivity activity;
    
    CanvasItemClickListener(CanvasActivity.TargetPanelUpdater itemOwner, CanvasActivity activity)
    {
        this.itemOwner = itemOwner;
        this.activity = activity;
    }
    
    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) 
    {
        // The adapter's item must be a ListItemInfo or the cast fails; a null item is skipped and
        // opens no dialog.
        ListItemInfo info = (ListItemInfo)adapter.getItemAtPosition(pos);

        if ( info != null )
        {
            // info.index, not pos, is passed on.
            activity.showSettingDialog(info.index);
        }
    }
}
