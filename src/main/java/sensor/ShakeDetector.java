/*
 * Turns accelerometer readings into a running shake count. A reading above 2.7 g adds one shake
 * only if it comes at least 500 ms after the last counted shake, and the listener then gets the
 * new count. A gap of more than 3 s resets the count to zero first. All readings are dropped while
 * no listener is set.
 */
package sensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

/**
 * Counts shakes of the accelerometer; a pause of 3 s starts the count again.
 */
public class ShakeDetector implements SensorEventListener {
    public interface ShakeListener {
        void onShake(int count);
    }

    private static final float SHAKE_THRESHOLD_GRAVITY = 2.7F;
    // Readings closer than this belong to the same shake.
    private static final long SHAKE_SLOP_TIME_MS = 500;
    private static final long SHAKE_COUNT_RESET_TIME_MS = 3000;

    private ShakeListener listener;
    private long shakeTimestamp;
    private int shakeCount;

    public void setOnShakeListener(ShakeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (listener == null) {
            return;
        }
        float gX = event.values[0] / SensorManager.GRAVITY_EARTH;
        float gY = event.values[1] / SensorManager.GRAVITY_EARTH;
        float gZ = event.values[2] / SensorManager.GRAVITY_EARTH;
        // Magnitude in units of gravity: a phone at rest reads about 1, so only a hard jolt passes
        // 2.7.
        double gForce = Math.sqrt(gX * gX + gY * gY + gZ * gZ);
        if (gForce > SHAKE_THRESHOLD_GRAVITY) {
            long now = SystemClock.elapsedRealtime();
            if (shakeTimestamp + SHAKE_SLOP_TIME_MS > now) {
                return;
            }
            // Example: the last shake was at 1000 ms and this one is at 4500 ms. Since 1000 + 3000
            // = 4000 < 4500, the count restarts and the listener gets 1.
            if (shakeTimestamp + SHAKE_COUNT_RESET_TIME_MS < now) {
                shakeCount = 0;
            }
            shakeTimestamp = now;
            shakeCount++;
            listener.onShake(shakeCount);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
