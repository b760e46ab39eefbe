/*
 * Switches the collage editor's bottom area between six thumbnail strips and a frame view. The
 * constructor finds views in the activity and builds each ThumbnailStrip from a pair of layout
 * ids; switchToMode maps a button id to the view to show, reports the chosen strip's current index
 * to the listener for background modes, swaps the previous and current views, and posts a message
 * that hides all other panels after twice the animation duration. hideAllPanels reads currentView,
 * so it relies on a switchToMode call that picked a view.
 */
package milero.activity.collage;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import milero.activity.R;
import milero.activity.collage.EditPanel.EmptyAnimationListener;
import milero.activity.collage.EditPanel.EditListener;

public class EditModeController {
	private Activity activity;

	private View categoryLayout, editLayout, frameView;
	private ThumbnailStrip templatePanel, sizePanel, stylePanel, colorPanel, patternPanel, freedomPanel;

	/**
	 * Set only for the template, size and frame modes; other modes keep the earlier value.
	 */
	private int panelIndex;
	private int offset = 0;
	private int position = 0;
	private int pendingType = 0;
	private int previousType, currentType;
	/**
	 * 200 ms; the delayed hide message waits twice this, 400 ms.
	 */
	private long animDuration = 200l;
	private EditListener listener;
	private View currentView, previousView;

	/**
	 * Message codes: 0 shows the edit frame, 1 refreshes, 2 hides all panels but the current one.
	 */
	private Handler messageHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				showEditFrame();
				break;
			case 1:
				refresh();
				break;
			case 2:
				hideAllPanels();
			default:
				break;
			}
			return true;
		}
	});

	public EditModeController(Activity activity) {
		this.activity = activity;

		categoryLayout = activity.findViewById(R.id.collage_bottom_category_layout);
		editLayout = activity.findViewById(R.id.collage_edit_layout);
		frameView = activity.findViewById(R.id.edit_view_frame_view);
		templatePanel = new ThumbnailStrip(activity, R.id.edit_view_template_view, R.id.edit_view_template_container);
		sizePanel= new ThumbnailStrip(activity, R.id.edit_view_size_view, R.id.edit_view_size_container);
		stylePanel= new ThumbnailStrip(activity, R.id.edit_view_style_bg_view, R.id.edit_view_style_bg_container);
		colorPanel= new ThumbnailStrip(activity, R.id.edit_view_color_bg_view, R.id.edit_view_color_bg_container);
		patternPanel= new ThumbnailStrip(activity, R.id.edit_view_image_bg_view, R.id.edit_view_image_bg_container);
		freedomPanel= new ThumbnailStrip(activity, R.id.edit_view_freedom_bg_view, R.id.edit_view_freedom_bg_container);
	}

	/**
	 * Drops only the activity reference; the views already looked up stay held.
	 */
	public void detach() {
		activity = null;
	}

	public void setListener(EditListener listener) {
		this.listener = listener;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getPosition() {
		return position;
	}

	public void setPanelVisibility(int visibility) {
		editLayout.setVisibility(visibility);
	}

	/**
	 * Re-runs switchToMode with the current type, so previousType becomes equal to currentType and
	 * the delayed hide is posted again.
	 */
	public void setPendingType(int type) {
		pendingType = type;
		switchToMode(currentType);
	}

	private void showEditFrame() {
		editLayout.setVisibility(View.VISIBLE);
		hideAllPanels();
	}

	private void refresh() {
		hideAllPanels();
	}

	/**
	 * The template strip becomes INVISIBLE and so keeps its layout space, while the rest become
	 * GONE; currentView must be non-null when this runs.
	 */
	private void hideAllPanels() {
		templatePanel.setVisibility(View.INVISIBLE);
		sizePanel.setVisibility(View.GONE);
		colorPanel.setVisibility(View.GONE);
		patternPanel.setVisibility(View.GONE);
		stylePanel.setVisibility(View.GONE);
		freedomPanel.setVisibility(View.GONE);
		frameView.setVisibility(View.GONE);
		currentView.setVisibility(View.VISIBLE);
	}

	public void switchToMode(int type) {
		previousType = currentType;
		currentType = type;
		// previousView is only replaced when a view was already current, so on the first switch it
		// stays null and swapViews does nothing.
		if (currentView != null) {
			previousView = currentView;
		}
		switch (type) {
		case R.id.collage_edit_template:
			panelIndex = 0;
			currentView = templatePanel.getScrollView();
			break;
		case R.id.collage_edit_size:
			panelIndex = 1;
			currentView = sizePanel.getScrollView();
			break;
		case R.id.collage_edit_style:
		case R.id.erect_edit_style:
			currentView = stylePanel.getScrollView();
			if (listener != null) {
				listener.onStyleBgPicked(stylePanel.getCurrentIndex());
			}
			break;
		case R.id.collage_edit_pattern:
		case R.id.erect_edit_pattern:
			currentView = patternPanel.getScrollView();
			if (listener != null) {
				listener.onImageBgPicked(patternPanel.getCurrentIndex());
			}
			break;
		case R.id.collage_edit_color:
		case R.id.erect_edit_color:
			currentView = colorPanel.getScrollView();
			if (listener != null) {
				listener.onColorBgPicked(colorPanel.getCurrentIndex());
			}
			break;
		case R.id.collage_edit_frame:
		case R.id.erect_edit_frame:
			panelIndex = 3;
			currentView = frameView;
			break;
		case R.id.freedom_edit_pattern:
			currentView = freedomPanel.getScrollView();
			break;
		case R.id.freedom_edit_template:
			panelIndex = 0;
			currentView = templatePanel.getScrollView();
			break;
		// An unknown id leaves currentView unchanged, so the swap and delayed hide still run on
		// the old view, which ends up visible.
		default:
			;
		}

		if (currentView != null) {
			swapViews();

			// hide the other panels once the switch has settled
			Message msg = new Message();
			msg.what = 2;
			msg.arg1 = -1;
			messageHandler.sendMessageDelayed(msg, animDuration * 2);
		}
	}

	/**
	 * Needs both views: the old one becomes invisible before the new one is shown.
	 */
	private void swapViews() {
		if (previousView != null) {
			previousView.setVisibility(View.INVISIBLE);
			currentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Index 0 slides in from one width to the left; any other index slides out to the left and
	 * reports onSlideFinished(false) at once.
	 */
	public void slideToPanel(int index) {
		fadeToPanel(index);
		float fromX, toX;
		EmptyAnimationListener listener = new EmptyAnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				onSlideFinished(true);
			}
		};
		if (index == 0) {
			fromX = -1.0f;
			toX = 0f;
		} else {
			onSlideFinished(false);
			fromX = 0f;
			toX = -1.0f;
		}
		Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, fromX, Animation.RELATIVE_TO_SELF, toX,
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);

		anim.setDuration(animDuration);
		anim.setAnimationListener(listener);
	}

	private void onSlideFinished(boolean show) {
	}

	/**
	 * Index 0 fades in from 0 to 1; any other index fades out from 1 to 0.
	 */
	private void fadeToPanel(int index) {
		float toAlpha = 0, fromAlpha = 1.0f;
		if (index == 0) {
			toAlpha = 1.0f;
			fromAlpha = 0f;
		}
		Animation anim = new AlphaAnimation(fromAlpha, toAlpha);
		anim.setDuration(animDuration);
		anim.setAnimationListener(new EmptyAnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
	}

}
