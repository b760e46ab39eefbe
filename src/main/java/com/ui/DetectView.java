package com.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * An empty full-size view that reports when the space it is given changes size, for example after
 * a rotation or a split-screen change. The first layout is not reported.
 */
public class DetectView extends View {

	public interface OnDetectListener {
		void onSizeChanged();
	}

	private OnDetectListener listener;

	public DetectView(Context context) {
		this(context, null);
	}

	public DetectView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnDetectListener(OnDetectListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (listener != null && (oldw != 0 || oldh != 0) && (w != oldw || h != oldh)) {
			listener.onSizeChanged();
		}
	}
}
