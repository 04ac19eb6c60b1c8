/*
 * On a click, adds the seek bar's progress to the Integer in its tag and passes the sum to
 * sendIndexedValue with true; for example, tag 5 and progress 3 send 8.
 */
package com.tallero.main;

import android.content.DialogInterface;
import android.widget.SeekBar;

class DeviceInfoSeekConfirmListener implements DialogInterface.OnClickListener {
   final DeviceInfoActivity activity;
   final SeekBar seekBar;

   DeviceInfoSeekConfirmListener(DeviceInfoActivity activity, SeekBar seekBar) {
      this.activity = activity;
      this.seekBar = seekBar;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      // the seek bar's tag holds the minimum value
      int value = ((Integer)this.seekBar.getTag()).intValue() + this.seekBar.getProgress();
      // The true flag is the only difference from DeviceInfoSeekRevertListener.
      this.activity.sendIndexedValue(value, true);
   }
}
