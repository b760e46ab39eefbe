package com.camera;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * This uses the devices onboard {@link SensorManager} to report the motion of the device.
 * 
 */
public class MotionDetector implements SensorEventListener {
	public interface MotionListener {
		public void onMotion(float value, boolean occur);
	}
	
	private static final String tag = MotionDetector.class.getSimpleName();
	
	private SensorManager sensorManager;
	private boolean registered;
	private boolean firstEvent;
	private float filteredX, filteredY, filteredZ;
	/**
	 * This is the weight of each new sample in the running average. A value of 0.1 means about a
	 * tenth of each reading is blended in.
	 */
	private final float smoothing = 0.1f;
	
	private MotionListener listener;
	
	/**
	 * Constructor.
	 * 
	 * @param context the app or activity context.
	 */
	public MotionDetector(Context context) {
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}
		
	public void setListener(MotionListener listener) {
		this.listener = listener;
	}

	/**
	 * Detector is no longer needed.
	 */
	public void release() {
		// The manager is dropped here, so start must not be called after release.
		setListener(null);
		stop();
		sensorManager = null;
		listener = null;
	}
	
	/**
	 * Registers this detector to receive motion related sensor events.
	 */
	public void start() {
		if (!registered) {
			registered = true;
			sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
		}
		// The filter is reset on every start, even when already registered, so the next event
		// seeds it.
		filteredX = filteredY = filteredZ = 0f;
		firstEvent = true;
	}
	
	/**
	 * Unregisters this detector so it is no longer receiving motion related sensor events.
	 */
	public void stop() {
		if(registered) {
			registered = false;
			sensorManager.unregisterListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
		}
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// not used
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];

		// Seeding with the first sample stops the average from starting at zero, which would
		// report a large motion.
		if(this.firstEvent) {
			this.filteredX = x;
			this.filteredY = y;
			this.filteredZ = z;
			this.firstEvent = false;
		}

		// This is an exponential average. For example, a filtered value of 9.0 and a sample of
		// 10.0 give 9.1.
		this.filteredX = this.filteredX * (1 - this.smoothing) + x * this.smoothing;
		this.filteredY = this.filteredY * (1 - this.smoothing) + y * this.smoothing;
		this.filteredZ = this.filteredZ * (1 - this.smoothing) + z * this.smoothing;

		// Each sample minus its running average leaves only recent change. The slowly varying
		// part, such as gravity, is removed.
		float dX = x - this.filteredX;
		float dY = y - this.filteredY;
		float dZ = z - this.filteredZ;

		float sum = (float) Math.sqrt(dX * dX + dY * dY + dZ * dZ);
		
		if(this.listener != null) {
			// occur is true only when all three axes read positive.
			if(x > 0f && y > 0f && z > 0f) {
				this.listener.onMotion(sum, true);
			} else {
				this.listener.onMotion(sum, false);
			}
		}
	}
}
