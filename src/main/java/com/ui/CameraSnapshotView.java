package com.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

/**
 * The black frame shown over the preview for the moment a shot is taken.
 */
public class CameraSnapshotView extends View {

	public CameraSnapshotView(Context context) {
		this(context, null);
	}

	public CameraSnapshotView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.BLACK);
	}

	public void showSnapshot() {
		setVisibility(View.VISIBLE);
	}

	public void hideSnapshot() {
		setVisibility(View.GONE);
	}
}
