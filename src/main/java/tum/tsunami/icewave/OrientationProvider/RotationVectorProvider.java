/*
 * Feeds each rotation-vector sensor event into the shared orientation quaternion that
 * OrientationProvider hands out to readers.
 */
package tum.tsunami.icewave.OrientationProvider;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

/**
 * The orientation from the rotation-vector sensor.
 */
public class RotationVectorProvider extends OrientationProvider {

    /**
     * A scratch buffer reused for every event and touched only inside onSensorChanged, before the
     * locked copy.
     */
    private final float[] quaternion = new float[4];

    public RotationVectorProvider(SensorManager sensorManager) {
        super(sensorManager);
        sensorList.add(sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR));
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // w comes first
        SensorManager.getQuaternionFromVector(quaternion, event.values);
        synchronized (syncToken) {
            // Index 0 is mapped to w and indices 1 to 3 to x, y, z; writing all four under
            // syncToken keeps getQuaternion from copying a mix of old and new components.
            currentOrientationQuaternion.setXYZW(quaternion[1], quaternion[2], quaternion[3], quaternion[0]);
        }
    }
}
