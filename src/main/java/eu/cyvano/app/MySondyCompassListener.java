/*
 * Turns sensor events into compass headings for the activity. A rotation vector event yields a
 * heading directly. Otherwise accelerometer and magnetometer readings are stored on the activity
 * and combined once both have arrived. Events are dropped while mySondyCompassActive is false.
 */
package eu.cyvano.app;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public final class MySondyCompassListener implements SensorEventListener {

    public final MainActivity activity;

    public MySondyCompassListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Stores the accuracy status converted to degrees by sensorAccuracyToDegrees.
        activity.mySondyBearingAccuracyDegrees = activity.sensorAccuracyToDegrees(accuracy);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (!activity.mySondyCompassActive || event == null || event.sensor == null) return;
        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            float[] rotationMatrix = new float[9];
            SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
            activity.dispatchMySondyHeadingFromRotation(rotationMatrix, "rotation_vector");
            return;
        }
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // At most the first three values (x, y, z) are copied into the activity's buffer.
            System.arraycopy(event.values, 0, activity.mySondyAccelerometer, 0, Math.min(event.values.length, 3));
            activity.hasMySondyAccelerometer = true;
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(event.values, 0, activity.mySondyMagnetometer, 0, Math.min(event.values.length, 3));
            activity.hasMySondyMagnetometer = true;
        }
        // No heading can be computed until each sensor has reported once; after that, every event
        // from either sensor recomputes the heading with the latest pair.
        if (!activity.hasMySondyAccelerometer || !activity.hasMySondyMagnetometer) return;
        float[] rotationMatrix = new float[9];
        float[] inclinationMatrix = new float[9];
        // getRotationMatrix returns false when the readings give no usable orientation, for
        // example near free fall, and then no heading is sent.
        if (SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, activity.mySondyAccelerometer, activity.mySondyMagnetometer)) {
            activity.dispatchMySondyHeadingFromRotation(rotationMatrix, "accelerometer_magnetometer");
        }
    }
}
