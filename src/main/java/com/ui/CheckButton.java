package com.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * The on/off switch of the settings screens.
 */
public class CheckButton extends CheckBox {

	public CheckButton(Context context) {
		super(context);
	}

	public CheckButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CheckButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Drops the listener and the drawables, so that nothing the screen set on this button keeps
	 * the screen alive after it closes.
	 */
	public void release() {
		setOnCheckedChangeListener(null);
		setButtonDrawable(null);
		setBackground(null);
	}
}
