/*
 * On a click, computes the tag plus progress of the seek bar, as the confirm listener does, and
 * passes it to sendIndexedValue with false.
 */
package com.tallero.main;

import android.content.DialogInterface;
import android.widget.SeekBar;

class DeviceInfoSeekRevertListener implements DialogInterface.OnClickListener {
   final DeviceInfoActivity activity;
   final SeekBar seekBar;

   DeviceInfoSeekRevertListener(DeviceInfoActivity activity, SeekBar seekBar) {
      this.activity = activity;
      this.seekBar = seekBar;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      // the seek bar's tag holds the minimum value
      int value = ((Integer)this.seekBar.getTag()).intValue() + this.seekBar.getProgress();
      // The false flag is the only difference from DeviceInfoSeekConfirmListener.
      this.activity.sendIndexedValue(value, false);
   }
}
