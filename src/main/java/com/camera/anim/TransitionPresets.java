package com.camera.anim;

import java.util.HashMap;

import milero.activity.R;

/// Preset transition animations for switching between screens.
public final class TransitionPresets
{
	public enum Screen { SETTING_ABOUT, HOME_ABOUT };

	// Maps each screen to a pair of transitions; each transition is a pair of animation resources.
	private static final HashMap transitions = new HashMap();

	public static final IntPair activityOpen = new IntPair
		(
			R.anim.activity_open_in_anim,
			R.anim.activity_open_out_anim
		);

	public static final IntPair activityClose = new IntPair
		(
			R.anim.activity_close_in_anim,
			R.anim.activity_close_out_anim
		);

	/**
	 * Only the incoming side animates here; the other stays put.
	 */
	public static final IntPair fadeZoomIn = new IntPair
	(
			R.anim.fade_zoom_in,
			R.anim.stable
	);

	public static final IntPair fadeZoomOut = new IntPair
	(
			R.anim.stable,
			R.anim.fade_zoom_out
	);
	
	/**
	 * Every Screen constant needs an entry here; getTransition dereferences the looked-up pair
	 * without a null check.
	 */
	static
	{
		transitions.put(Screen.SETTING_ABOUT, new IntPair(activityOpen, activityClose));
		transitions.put(Screen.HOME_ABOUT, new IntPair(fadeZoomIn, fadeZoomOut));
	}

	/// Returns a pair defining the transition animations that apply to the given screen.
	/// If entering is true, the second transition of the screen's pair is returned, otherwise the first.
	public static IntPair getTransition(Screen screen, boolean entering)
	{
		IntPair pair = (IntPair)transitions.get(screen);
		// Both elements of the mapped pair are themselves IntPairs, hence the casts.
		return entering ? (IntPair)pair.second : (IntPair)pair.first;
	}
}
