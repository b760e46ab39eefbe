package com.camera.anim;

/**
 * An immutable pair of values. The same two values are readable as first/second and as a/b.
 */
public class IntPair {
	public final Object first;
	public final Object second;
	public final Object a;
	public final Object b;

	public IntPair(Object first, Object second) {
		this.first = first;
		this.second = second;
		this.a = first;
		this.b = second;
	}
}
