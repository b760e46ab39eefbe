/*
 * A pull-down list header whose inflated container starts at zero height and is revealed by
 * setting that height, while setState switches the hint text and progress bar among normal, ready
 * and loading.
 */
package com.ui.xlistview;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import milero.activity.R;

public class XListViewHeader extends LinearLayout {
	private LinearLayout container;
	private View progressBar;
	private TextView hintTextView;
	// 0 = normal, 1 = ready, 2 = loading
	private int state = 0;

	private Animation rotateUpAnimation;
	private Animation rotateDownAnimation;

	private final int rotateDuration = 180;

	public XListViewHeader(Context context) {
		super(context);
		initView(context);
	}


	private void initView(Context context) {
		// Height 0 keeps the header hidden until setVisiableHeight grows it.
		LayoutParams lp = new LayoutParams(
				LayoutParams.MATCH_PARENT, 0);
		container = (LinearLayout) LayoutInflater.from(context).inflate(
				R.layout.xlistview_header, null);
		addView(container, lp);
		
		
		
		// Keeps the container at this layout's bottom edge.
		setGravity(Gravity.BOTTOM);

		hintTextView = (TextView) findViewById(R.id.xlistview_header_hint_textview);
		progressBar = findViewById(R.id.xlistview_header_progressbar);

		// Both turn half a circle about the view's centre over rotateDuration ms, and fillAfter
		// holds the final pose after they end.
		rotateUpAnimation = new RotateAnimation(0.0f, -180.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		rotateUpAnimation.setDuration(rotateDuration);
		rotateUpAnimation.setFillAfter(true);
		rotateDownAnimation = new RotateAnimation(-180.0f, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		rotateDownAnimation.setDuration(rotateDuration);
		rotateDownAnimation.setFillAfter(true);
	}

	public void setState(int state) {
		// Repeating the current state does nothing, so the text is reset only on a real change.
		if (state == this.state)
			return;

		if (state == 2) {
			progressBar.setVisibility(View.VISIBLE);
		} else {
			progressBar.setVisibility(View.INVISIBLE);
		}

		// A value other than 0, 1 or 2 hides the progress bar, leaves the text and is still
		// stored.
		switch (state) {
		case 0:
			if (this.state == 1) {
			}
			if (this.state == 2) {
			}
			hintTextView.setText(R.string.xlistview_header_hint_normal);
			break;
		case 1:
			if (this.state != 1) {
				hintTextView.setText(R.string.xlistview_header_hint_ready);
			}
			break;
		case 2:
			hintTextView.setText(R.string.xlistview_header_hint_loading);
			break;
		}

		this.state = state;
	}

	public void setVisiableHeight(int height) {
		// Negative heights are clamped to 0 rather than rejected.
		if (height < 0)
			height = 0;
		LayoutParams lp = (LayoutParams) container
				.getLayoutParams();
		lp.height = height;
		container.setLayoutParams(lp);
	}

	public int getVisiableHeight() {
		// Returns the height from the last layout pass, which can differ from a height just set
		// until the next layout.
		return container.getHeight();
	}

}
