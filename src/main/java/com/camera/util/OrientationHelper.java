/*
 * Turns raw sensor angles into a rotation snapped to a quarter turn plus an offset, and notifies
 * registered listeners whenever that rotation changes. Listeners receive the old and new values
 * before the stored rotation is updated.
 */
package com.camera.util;

import android.content.Context;
import android.view.OrientationEventListener;

import java.util.ArrayList;
import java.util.Iterator;

public class OrientationHelper extends OrientationEventListener
{
	/// Degrees added to the rotation computed from the sensor orientation.
	private int offset = 0;
	private int rotation;
	private ArrayList listeners = new ArrayList();

	public interface RotationListener
	{
		void onRotationChanged(int prevRotation, int newRotation);
	}

	public OrientationHelper(Context context, int rate)
	{
		super(context, rate);
	}

	public void setOffset(int offset)
	{
		this.offset = offset;
	}

	public int getRotation()
	{
		return rotation;
	}

	public void addListener(RotationListener listener)
	{
		if (!listeners.contains(listener))
		{
			listeners.add(listener);
		}
	}

	public void removeListener(RotationListener listener)
	{
		listeners.remove(listener);
	}

	public void onOrientationChanged(int orientation)
	{
		if (orientation == ORIENTATION_UNKNOWN)
		{
			return;
		}
		// Ignore angles close to the diagonals to avoid flickering between rotations.
		if ((orientation > 40 && orientation < 50) ||
			(orientation > 130 && orientation < 140) ||
			(orientation > 220 && orientation < 230) ||
			(orientation > 310 && orientation < 320))
		{
			return;
		}
		// Rounds to the nearest quarter turn. Orientation 100 gives 145/90 = 1, so 90 plus the
		// offset. Orientation 350 gives 395/90 = 4, so 360, which the next line folds to 0.
		int angle = offset + 90 * ((orientation + 45) / 90);
		// Adding 360 before the modulo keeps the result in 0..359 for offsets down to -360.
		angle = (angle + 360) % 360;
		if (angle != rotation)
		{
			for (Iterator i=listeners.iterator(); i.hasNext();)
			{
				RotationListener listener = (RotationListener)i.next();
				if (listener != null)
				{
					listener.onRotationChanged(rotation, angle);
				}
			}
			rotation = angle;
		}
	}
}
