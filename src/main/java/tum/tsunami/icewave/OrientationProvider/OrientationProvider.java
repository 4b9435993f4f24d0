package tum.tsunami.icewave.OrientationProvider;

import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.List;

import tum.tsunami.icewave.Math.Quaternion;

/**
 * Listens to the sensors in sensorList and keeps the phone's latest orientation as a quaternion.
 * The sensor thread writes it while the game thread reads it, so both go through syncToken.
 */
public abstract class OrientationProvider implements SensorEventListener {

    protected final Object syncToken = new Object();
    /**
     * This object is never replaced, only rewritten under syncToken. Readers copy it out through
     * getQuaternion.
     */
    protected final Quaternion currentOrientationQuaternion = new Quaternion();
    protected final List<Sensor> sensorList = new ArrayList<Sensor>();
    protected final SensorManager sensorManager;

    public OrientationProvider(SensorManager sensorManager) {
        this.sensorManager = sensorManager;
    }

    public void start() {
        for (Sensor sensor : sensorList)
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
    }

    public void stop() {
        for (Sensor sensor : sensorList)
            sensorManager.unregisterListener(this, sensor);
    }

    /**
     * Copying under the lock gives all four components from one sample, never a mix of two.
     */
    public void getQuaternion(Quaternion quaternion) {
        synchronized (syncToken) {
            quaternion.set(currentOrientationQuaternion);
        }
    }

    /**
     * Accuracy changes are ignored.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
