/*
 * While the bar moves, shows its Integer tag plus the current progress in the TextView; for
 * example, tag 10 and progress 4 shows "14". The tag must be set before the first progress
 * callback. The touch start and stop callbacks do nothing.
 */
package com.tallero.main;

import android.widget.SeekBar;
import android.widget.TextView;

class DeviceInfoSeekProgressListener implements SeekBar.OnSeekBarChangeListener {
   final DeviceInfoActivity activity;
   final TextView valueView;

   DeviceInfoSeekProgressListener(DeviceInfoActivity activity, TextView valueView) {
      this.activity = activity;
      this.valueView = valueView;
   }

   @Override
   public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      int value = ((Integer)seekBar.getTag()).intValue() + progress;
      this.valueView.setText(String.valueOf(value));
   }

   @Override
   public void onStartTrackingTouch(SeekBar seekBar) {
   }

   @Override
   public void onStopTrackingTouch(SeekBar seekBar) {
   }
}
