/*
 * Collects a date, a time of day and a length in half-hour steps, then requests a device's track
 * for that window and closes with RESULT_OK. DateField and TimeField keep the chosen numbers and
 * show them as text in their EditText. onCreate sets both to one minute after the current time,
 * and the pickers built in onCreateDialog open on whatever those numbers are. The seek bar label
 * and the submitted duration both pass through progressToMinutes, so the length shown is the
 * length sent.
 */
package com.tallero.main;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

public class DeviceRouteActivity extends android.support.v7.app.AppCompatActivity
  implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

  /**
   * Month is zero-based, as Calendar supplies it, because setDate hands it straight to the Date
   * constructor.
   */
  class DateField {
    public int year;
    public int month;
    public int day;
    public final EditText inputField;

    public DateField(EditText inputField) {
      this.inputField = inputField;
    }

    public void setDate(int year, int month, int day) {
      this.year = year;
      this.month = month;
      this.day = day;
      // The deprecated Date constructor counts years from 1900, hence the subtraction; the text
      // follows the device's date format.
      final String displayDate = android.text.format.DateFormat.getDateFormat(
          getApplicationContext()).format(new Date(year - 1900, month, day));
      inputField.setText(displayDate);
    }

    public void setDate(Calendar date) {
      setDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date
          .get(Calendar.DAY_OF_MONTH));
    }
  }

  class TimeField {
    public int hour;
    public int minute;
    public final EditText inputField;

    public TimeField(EditText inputField) {
      this.inputField = inputField;
    }

    public void setTime(int hour, int minute) {
      this.hour = hour;
      this.minute = minute;
      // Minutes are zero-padded and hours are not, so 9 and 5 show as "9:05".
      final String displayTime = String.format("%d:%02d", hour, minute);
      inputField.setText(displayTime);
    }

    public void setTime(Calendar date) {
      setTime(date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE));
    }
  }

  private String devicePhone;
  DateField dateField;
  TimeField timeField;
  private TextView lengthValueView;

  private TimePickerDialog.OnTimeSetListener timeListener =
    new DeviceRouteTimeSetListener(
      this);
  private DatePickerDialog.OnDateSetListener dateListener =
    new DeviceRouteDateSetListener(
      this);

  /**
   * Builds the instant in the default time zone and drops the milliseconds; it takes the same
   * 1900-based year and zero-based month as DateField.
   */
  private long toEpochSeconds(int year, int month, int day, int hour, int minute) {
    return (new Date(year - 1900, month, day, hour, minute)).getTime() / 1000; 
  }

  /**
   * Splits minutes into hours and a remainder, e.g. 90 gives "1 h, 30 min". A length of zero shows
   * as "2 min", the same floor that submitRoute applies.
   */
  private String formatDuration(int value) {
    final int hours = value / 60;
    final int minutes = value - hours * 60;
    if (hours == 0) {
      return String.format("%d min", minutes == 0 ? 2 : minutes);
    }
    else {
      return String.format("%d h, %d min", hours, minutes);
    }
  }

  // each seek bar step is 30 minutes
  private int progressToMinutes(int value) {
    return value * 30;
  }

  private void submitRoute() {

    final long startTime =
      toEpochSeconds(dateField.year, dateField.month, dateField.day,
          timeField.hour, timeField.minute);
    // Progress 0 would give 0 minutes, so Math.max raises it to 2; progress 3 gives 90.
    final int durationMinutes =
      Math.max(2, progressToMinutes(((SeekBar)findViewById(R.id.deviceroute_lengthmins)).getProgress()));

    // The time sent combines both fields, so the time field's value enters the start time passed
    // here.
    TalleRoApplication.sendTrackRequest(devicePhone, startTime, durationMinutes);
    setResult(Activity.RESULT_OK);
    finish();
  }

  @Override
  public void onClick(View src) {
    switch (src.getId()) {
    case R.id.deviceroute_load:
      submitRoute();
      break;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    final Intent intent = this.getIntent();
    this.devicePhone = intent.getStringExtra("phone");
    intent.getStringExtra("name");

    setContentView(R.layout.deviceroute);

    setTitle(R.string.deviceroute_title);

    dateField = new DateField((EditText)findViewById(R.id.deviceroute_date));
    dateField.inputField.setOnClickListener(new DeviceRouteDateClickListener(
        this));
    timeField =
      new TimeField((EditText)findViewById(R.id.deviceroute_endtime));
    timeField.inputField.setOnClickListener(new DeviceRouteTimeClickListener(
        this));

    SeekBar sb = (SeekBar)findViewById(R.id.deviceroute_lengthmins);
    sb.setOnSeekBarChangeListener(this);
    lengthValueView = (TextView)findViewById(R.id.deviceroute_lengthvalue);
    lengthValueView.setText(formatDuration(progressToMinutes(sb.getProgress())));

    // Both fields start from the same moment, one minute ahead of now.
    Calendar cal = Calendar.getInstance();
    cal.add(Calendar.MINUTE, 1);
    dateField.setDate(cal);
    timeField.setTime(cal);

    findViewById(R.id.deviceroute_load).setOnClickListener(this);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
    // date picker dialog
    case 1:
      // Opens on the date dateField holds when the dialog is created.
      return new DatePickerDialog(
          this,
          R.style.TalleRoThemePicker,
          dateListener,
          dateField.year,
          dateField.month,
            dateField.day);

    // time picker dialog
    case 3:
      // The final true makes the picker 24-hour, matching the H:MM text that TimeField writes.
      return new TimePickerDialog(this, R.style.TalleRoThemePicker, timeListener,
        timeField.hour, timeField.minute, true);
    }

    // Any other id has no dialog.
    return null;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem opt) {
    switch (opt.getItemId()) {
    case android.R.id.home:
      finish();
      return true;
    }

    return false;
  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    // Keeps the label in step while dragging, e.g. progress 4 shows "2 h, 0 min".
    lengthValueView.setText(formatDuration(progressToMinutes(progress)));
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {
  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {
  }

}
