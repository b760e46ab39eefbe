/*
 * Starts animation resources on a view and does nothing when the view is null; the delete
 * animation always keeps its end state, while zoom-out keeps it only when asked.
 */
package com.camera.anim;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import milero.activity.R;

public class AnimationHelper {
	public static void startZoomOut( Context context, View v, boolean fillAfter )
	{
		if( v != null )
		{
			Animation anim = AnimationUtils.loadAnimation( context, R.anim.zoomout);
			// With fillAfter true, the view stays in the animation's final state after it ends.
			anim.setFillAfter(fillAfter);
			v.startAnimation(anim);
		}
	}

	public static void startDeleteAnimation ( Context context, View v )
	{
		if( v != null )
		{
			Animation anim = AnimationUtils.loadAnimation( context, R.anim.delete_anim);
			anim.setFillAfter(true);
			v.startAnimation(anim);
		}
	}
}
