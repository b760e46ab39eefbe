package com.camera.anim;

/**
 * An immutable pair of values.
 */
public class IntPair {
	public final Object first;
	public final Object second;

	public IntPair(Object first, Object second) {
		this.first = first;
		this.second = second;
	}
}
