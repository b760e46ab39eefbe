/*
 * Holds a rectangle and an integer weight for a focus region. Two areas are equal when their
 * rectangles and weights match, and two null rectangles count as equal.
 */
package com.camera;

import android.graphics.Rect;

public final class FocusArea {
	public Rect area;
	public int weight;
	
	public FocusArea(int left, int top, int right, int bottom, int weight) {
		this.area = new Rect(left, top, right, bottom);
		this.weight = weight;
	}
	
	@Override
	public boolean equals(Object object) {
		if (object instanceof FocusArea) {
			FocusArea a = (FocusArea) object;
			return (this.area == null ? a.area == null : this.area.equals(a.area)) && this.weight == a.weight;
		}
		return false;
	}
}
