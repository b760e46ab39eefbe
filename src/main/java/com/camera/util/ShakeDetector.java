package com.camera.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Reports accelerometer movement with gravity removed: a low-pass filter tracks gravity, and its
 * difference from each reading is the movement.
 */
public class ShakeDetector implements SensorEventListener
{
	public interface ShakeListener
	{
		/// Shake movement has been detected. Units are m/s^2.
		void onShake(float shake, boolean isShake);
	}

	private SensorManager sensorManager;
	private ShakeListener listener;
	private boolean registered;
	private boolean firstReading;
	private float gravityX;
	private float gravityY;
	private float gravityZ;
	/**
	 * Weight of each new reading in the gravity estimate. For example, with gravity at 9.8 and a
	 * reading of 10.8, gravity becomes 0.1*10.8 + 0.9*9.8 = 9.9 and the reported movement is 0.9.
	 */
	private final float alpha = 0.1f;

	public ShakeDetector(Context context)
	{
		super();
		sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
	}

	public void setListener(ShakeListener listener)
	{
		this.listener = listener;
	}

	/// Start detecting shakes.
	public void start()
	{
		if (!registered)
		{
			registered = true;
			Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
		}
		// The filter is reset on every call, even when already registered, so the next reading
		// seeds gravity again.
		gravityX = 0;
		gravityY = 0;
		gravityZ = 0;
		firstReading = true;
	}

	/// Stop detecting shakes, and stop sending events to the listener.
	public void stop()
	{
		if (registered)
		{
			registered = false;
			Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			sensorManager.unregisterListener(this, sensor);
		}
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}

	/// Is called by the SensorManager when new sensor values are available.
	/// Processes the new data and calls the listener method.
	public void onSensorChanged(SensorEvent event)
	{
		float X = event.values[SensorManager.DATA_X];
		float Y = event.values[SensorManager.DATA_Y];
		float Z = event.values[SensorManager.DATA_Z];
		// Seeding with the first reading makes its movement zero instead of the full gravity
		// value.
		if (firstReading)
		{
			// Initialise the low-pass filter with sensible values.
			gravityX = X;
			gravityY = Y;
			gravityZ = Z;
			firstReading = false;
		}

		// Calculate low-pass filtered values extracting the constant force component.
		gravityX = alpha * X + (1 - alpha) * gravityX;
		gravityY = alpha * Y + (1 - alpha) * gravityY;
		gravityZ = alpha * Z + (1 - alpha) * gravityZ;

		// Calculate high-pass filtered values extracting the variable force, which might indicate a shake.
		float highPassX = X - gravityX;
		float highPassY = Y - gravityY;
		float highPassZ = Z - gravityZ;

		// pythagorus
		float ABC = (float)Math.sqrt(highPassX*highPassX + highPassY*highPassY + highPassZ*highPassZ);

		// Report the magnitude, flagged when all raw components are positive.
		if (listener != null)
		{
			if (X > 0 && Y > 0 && Z > 0)
			{
				listener.onShake( ABC, true );
			}
			else
			{
				listener.onShake( ABC, false );
			}
		}
	}
}
