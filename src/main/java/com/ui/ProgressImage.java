package com.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The spinning wheel shown while a capture is being saved.
 */
public class ProgressImage extends ProgressBar {

	public ProgressImage(Context context) {
		this(context, null);
	}

	public ProgressImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		setIndeterminate(true);
	}
}
