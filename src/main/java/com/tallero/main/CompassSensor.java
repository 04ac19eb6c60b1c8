/*
 * Computes a compass heading from low-pass filtered accelerometer and magnetometer readings and
 * pushes it to a CanvasView. register subscribes to both sensors and sets the receiver, and
 * unregister drops the subscriptions. onAccuracyChanged records the latest accuracy, and
 * onSensorChanged folds each reading into its filtered vector, derives the azimuth in whole
 * degrees from 0 to 359, and forwards it with that accuracy only when it differs by more than 2
 * degrees from the last value sent.
 */
package com.tallero.main;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.WindowManager;

public class CompassSensor implements SensorEventListener {

    private CanvasView listener;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private Sensor magnetometer;
    private Display display;
    /**
     * Filtered vectors start at zero; the heading is always computed from these, never from the
     * raw event.
     */
    private float[] lastAccel = new float[3];
    private float[] lastMagnet = new float[3];
    private int azimuth = 0;
    /**
     * Starts at 0, so a first heading of 1 or 2 degrees is not reported, while 358 is.
     */
    private int lastAzimuth = 0;
    /**
     * Stays medium until onAccuracyChanged reports a value, and is sent along with every heading.
     */
    private int accuracy = SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM;

    public CompassSensor(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }

    public void unregister() {
        // Removes this object from both sensors; the CanvasView reference stays set.
        sensorManager.unregisterListener(this);
    }

    public void register(CanvasView listener) {
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_NORMAL);
        // Until this is called listener is null, and headings are computed but not sent.
        this.listener = listener;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Accuracy from either sensor overwrites the one stored value, so it reflects whichever
        // sensor reported last.
        switch (sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
            case Sensor.TYPE_MAGNETIC_FIELD:
                this.accuracy = accuracy;
                break;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Each reading adds 3% to 97% of the old value: old 0 and reading 9.8 give 0.294, and a
        // steady reading is half reached after about 23 events.
        final float alphaMagAvg = 0.97f;
        final float alphaMag = 1 - alphaMagAvg;
        // Filtered vectors and both azimuth fields are read and written only under this object's
        // lock.
        synchronized (this) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                lastAccel[0] = alphaMagAvg * lastAccel[0] + alphaMag * event.values[0];
                lastAccel[1] = alphaMagAvg * lastAccel[1] + alphaMag * event.values[1];
                lastAccel[2] = alphaMagAvg * lastAccel[2] + alphaMag * event.values[2];
            }
            if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                lastMagnet[0] = alphaMagAvg * lastMagnet[0] + alphaMag * event.values[0];
                lastMagnet[1] = alphaMagAvg * lastMagnet[1] + alphaMag * event.values[1];
                lastMagnet[2] = alphaMagAvg * lastMagnet[2] + alphaMag * event.values[2];
            }
            float[] r = new float[9];
            float[] i = new float[9];
            // Returns false when the vectors cannot give a rotation, for example while both are
            // still zero, and that event then sends nothing.
            if (SensorManager.getRotationMatrix(r, i, lastAccel, lastMagnet)) {
                float[] orientation = new float[3];
                SensorManager.getOrientation(r, orientation);
                // orientation[0] is in radians between -π and π; the int cast truncates toward
                // zero, so -90.7° becomes -90.
                azimuth = (int) Math.toDegrees(orientation[0]);
                // Maps negatives into range: -90 + 360 = 270 and 270 % 360 = 270, while 45 gives
                // 405 % 360 = 45.
                azimuth = (azimuth + 360) % 360;
                // The difference is not wrapped around 360, so a move from 359 to 1 counts as 358
                // and is reported.
                if (Math.abs(lastAzimuth - azimuth) > 2) {
                    if (listener != null) {
                        listener.setAzimuth(azimuth, accuracy);
                    }
                    // Updated only when sent, so slow drift adds up: 10, 11, 12 send nothing, and
                    // 13 is reported.
                    lastAzimuth = azimuth;
                }
            }
        }
    }

}
