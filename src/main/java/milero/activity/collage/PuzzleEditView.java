/*
 * Draws a fan of round action buttons that spring out from a touch point on a collage cell and
 * retract back into it. positionAt records the point and creates every button stacked there. The
 * caller then sets the parent view and visibility flags and calls layoutButtons, which pushes each
 * button along an arc that opens toward the board's middle and starts animateIn. Clicks are
 * debounced and reported as action codes through EditListener. animateOut pulls the buttons back
 * and, once the last has finished, asks the listener to dismiss.
 */
package milero.activity.collage;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.camera.anim.ApplicationUtils;
import milero.activity.R;

public class PuzzleEditView extends FrameLayout {

	public PuzzleEditView(Context context) {
		super(context);
		// hideHandler runs on the main looper and calls editListener.onDismiss, so setEditListener
		// must have been called before animateOut's final message arrives.
		hideHandler = new Handler(context.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				editListener.onDismiss();
				super.handleMessage(msg);
			}
		};
		this.context = context;
	}

	/**
	 * The bounds cap the width and height that getPlace uses. If their product is not positive,
	 * the parent's own size is used.
	 */
	public PuzzleEditView(Context context, int boundWidth, int boundHeight, int topOffset) {
		this(context);
		this.boundWidth = boundWidth;
		this.boundHeight = boundHeight;
		this.topOffset = topOffset;
	}

	private Context context;
	private int cellLeft;
	private int cellTop;
	private View parentView;
	private EditListener editListener;
	private ImageView addButton;
	ImageView deleteButton;
	ImageView repickButton;
	ImageView rotateButton;
	ImageView flipHorizontalButton;
	ImageView flipVerticalButton;
	/**
	 * Both sizes start in dp and are scaled to pixels in place by layoutButtons and addButtons.
	 * Each of those methods must run once per view, since a second call would multiply the value
	 * again.
	 */
	private int buttonOffset = 80;
	private int buttonSize = 40;
	private int boundWidth, boundHeight, topOffset;
	/**
	 * busy is set on a click and cleared by debounceHandler 400 ms later, and clicks in between
	 * are ignored. This handler binds to the looper of the thread that builds the view.
	 */
	boolean busy;
	private Handler debounceHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			busy = false;
			return true;
		}
	});
	/**
	 * These flags choose the arc arrangement in layoutButtons; verticalExpand false also hides the
	 * delete button.
	 */
	private boolean horizontalExpand = true;
	private boolean verticalExpand = true;

	/**
	 * x and y are relative to the cell, so adding its margins gives the point in the board's
	 * space. The buttons are created here, so this must precede layoutButtons and both animations.
	 */
	public void positionAt(CollageCell cellView, float x, float y) {
		FrameLayout.LayoutParams relocateParam = (FrameLayout.LayoutParams) cellView.getLayoutParams();
		cellLeft = (int) (relocateParam.leftMargin + x);
		cellTop = (int) (relocateParam.topMargin + y);
		addButtons();
	}

	public void setParentView(View parentView) {
		this.parentView = parentView;
	}

	public void setEditListener(EditListener editListener) {
		this.editListener = editListener;
	}

	public void setDeleteHidden(boolean hidden) {
		this.verticalExpand = !hidden;
	}

	public void setHorizontalHidden(boolean hidden) {
		this.horizontalExpand = !hidden;
	}

	Handler hideHandler;

	/**
	 * Each dx/dy pair is a button's distance from the touch point on an arc of radius
	 * buttonOffset, and the quadrant later sets the signs. Example at density 2: the offset is
	 * 160, cos 30° gives 138 and sin 30° gives 80, so by default repick lands 138 right and 80
	 * down in quadrant 0.
	 */
	public void layoutButtons() {
		buttonOffset *= ApplicationUtils.getDensity();
		int dxDelete, dxRepick, dxRotate, dxFlipH, dxFlipV;
		int dyDelete, dyRepick, dyRotate, dyFlipH, dyFlipV;
		dxDelete = buttonOffset;
		dxRepick = (int) ((buttonOffset) * Math.cos(Math.PI / 6));
		dxRotate = (int) ((buttonOffset) * Math.sin(Math.PI / 6));
		dxFlipH = (int) ((buttonOffset) * Math.sin(Math.PI / 6));
		dxFlipV = (int) ((buttonOffset) * Math.cos(Math.PI / 6));
		dyDelete = 0;
		dyRepick = (int) ((buttonOffset) * Math.sin(Math.PI / 6));
		dyRotate = (int) ((buttonOffset) * Math.cos(Math.PI / 6));
		dyFlipH = buttonOffset;
		dyFlipV = buttonOffset;
		if (!horizontalExpand) {
			// Delete, repick, flipH and flipV lie at 0°, 30°, 60° and 90° of the arc, and rotate
			// stays at the touch point.
			if (verticalExpand) {
				dxDelete = buttonOffset;
				dxRepick = (int) ((buttonOffset) * Math.cos(Math.PI / 6));
				dxFlipH = (int) ((buttonOffset) * Math.sin(Math.PI / 6));
				dxFlipV = 0;
				dyDelete = 0;
				dyRepick = (int) ((buttonOffset) * Math.sin(Math.PI / 6));
				dyRotate = 0;
				dyFlipH = (int) ((buttonOffset) * Math.cos(Math.PI / 6));
				dyFlipV = buttonOffset;
				dxRotate=0;
			}else{
				// Repick, flipH and flipV take 90°, 45° and 0°, while delete (hidden) and rotate
				// keep zero offset.
				dxDelete = 0;
				dxRepick = 0;
				dxRotate = 0;
				dxFlipH = (int) ((buttonOffset) * Math.sin(Math.PI / 4));
				dxFlipV = buttonOffset;
				dyDelete = 0;
				dyRepick = buttonOffset;
				dyRotate = 0;
				dyFlipH = (int) ((buttonOffset) * Math.sin(Math.PI / 4));
				dyFlipV = 0;
			}
		} else {
			if (verticalExpand) {
				// Delete, repick and rotate keep the 0°, 30° and 60° defaults, and both flip
				// buttons move straight down by buttonOffset.
				dxFlipH = 0;
				dxFlipV = 0;
			} else {
				// Repick, rotate and flipH take 0°, 45° and 90°, while flipV stays at the touch
				// point and delete is hidden.
				dxDelete = buttonOffset;
				dxRepick = buttonOffset;
				dxRotate = (int) (buttonOffset * Math.sin(Math.PI / 4));
				dxFlipH = 0; 
				dxFlipV = 0;
				dyDelete = 0;
				dyRepick = 0;
				dyRotate = (int) (buttonOffset * Math.cos(Math.PI / 4));
				dyFlipH = buttonOffset;
				dyFlipV = 0; 
			}
		}

		// Quadrant 0 adds both offsets, 1 negates x, 2 negates y and 3 negates both, so the fan
		// opens away from the cell's corner of the board. The margins start at the touch point set
		// in addButtons. dyDelete is 0 in every branch, so its sign never matters.
		int place = getPlace();
		FrameLayout.LayoutParams deleteParam = (LayoutParams) deleteButton.getLayoutParams();
		FrameLayout.LayoutParams repickParam = (LayoutParams) repickButton.getLayoutParams();
		FrameLayout.LayoutParams rotateParam = (LayoutParams) rotateButton.getLayoutParams();
		FrameLayout.LayoutParams flipHParam = (LayoutParams) flipHorizontalButton.getLayoutParams();
		FrameLayout.LayoutParams flipVParam = (LayoutParams) flipVerticalButton.getLayoutParams();

		switch (place) {
		case 0:
			deleteParam.leftMargin = deleteParam.leftMargin + dxDelete;
			repickParam.leftMargin = repickParam.leftMargin + dxRepick;
			rotateParam.leftMargin = rotateParam.leftMargin + dxRotate;
			flipHParam.leftMargin = flipHParam.leftMargin + dxFlipH;
			flipVParam.leftMargin = flipVParam.leftMargin + dxFlipV;
			deleteParam.topMargin = deleteParam.topMargin + dyDelete;
			repickParam.topMargin = repickParam.topMargin + dyRepick;
			rotateParam.topMargin = rotateParam.topMargin + dyRotate;
			flipHParam.topMargin = flipHParam.topMargin + dyFlipH;
			flipVParam.topMargin = flipVParam.topMargin + dyFlipV;
			break;
		case 1:
			deleteParam.leftMargin = deleteParam.leftMargin - dxDelete;
			repickParam.leftMargin = repickParam.leftMargin - dxRepick;
			rotateParam.leftMargin = rotateParam.leftMargin - dxRotate;
			flipHParam.leftMargin = flipHParam.leftMargin - dxFlipH;
			flipVParam.leftMargin = flipVParam.leftMargin - dxFlipV;
			deleteParam.topMargin = deleteParam.topMargin + dyDelete;
			repickParam.topMargin = repickParam.topMargin + dyRepick;
			rotateParam.topMargin = rotateParam.topMargin + dyRotate;
			flipHParam.topMargin = flipHParam.topMargin + dyFlipH;
			flipVParam.topMargin = flipVParam.topMargin + dyFlipV;
			break;
		case 2:
			deleteParam.leftMargin = deleteParam.leftMargin + dxDelete;
			repickParam.leftMargin = repickParam.leftMargin + dxRepick;
			rotateParam.leftMargin = rotateParam.leftMargin + dxRotate;
			flipHParam.leftMargin = flipHParam.leftMargin + dxFlipH;
			flipVParam.leftMargin = flipVParam.leftMargin + dxFlipV;
			deleteParam.topMargin = deleteParam.topMargin + dyDelete;
			repickParam.topMargin = repickParam.topMargin - dyRepick;
			rotateParam.topMargin = rotateParam.topMargin - dyRotate;
			flipHParam.topMargin = flipHParam.topMargin - dyFlipH;
			flipVParam.topMargin = flipVParam.topMargin - dyFlipV;
			break;
		case 3:
			deleteParam.leftMargin = deleteParam.leftMargin -dxDelete;
			repickParam.leftMargin = repickParam.leftMargin - dxRepick;
			rotateParam.leftMargin = rotateParam.leftMargin - dxRotate;
			flipHParam.leftMargin = flipHParam.leftMargin -dxFlipH;
			flipVParam.leftMargin = flipVParam.leftMargin -dxFlipV;
			deleteParam.topMargin = deleteParam.topMargin + dyDelete;
			repickParam.topMargin = repickParam.topMargin - dyRepick;
			rotateParam.topMargin = rotateParam.topMargin - dyRotate;
			flipHParam.topMargin = flipHParam.topMargin - dyFlipH;
			flipVParam.topMargin = flipVParam.topMargin - dyFlipV;
			break;
		}

		deleteButton.setLayoutParams(deleteParam);
		repickButton.setLayoutParams(repickParam);
		rotateButton.setLayoutParams(rotateParam);
		flipHorizontalButton.setLayoutParams(flipHParam);
		flipVerticalButton.setLayoutParams(flipVParam);
		animateIn(300);
	}

	/**
	 * Each translation starts at the distance back to the touch point and ends at 0, so a button
	 * flies out from the point to the margins just set, overshooting before it settles. Start
	 * offsets of 0, 30, 60 and 120 ms stagger the buttons.
	 */
	public void animateIn(long duration) {
		FrameLayout.LayoutParams deleteParam = (LayoutParams) deleteButton.getLayoutParams();
		FrameLayout.LayoutParams repickParam = (LayoutParams) repickButton.getLayoutParams();
		FrameLayout.LayoutParams rotateParam = (LayoutParams) rotateButton.getLayoutParams();
		FrameLayout.LayoutParams flipHParam = (LayoutParams) flipHorizontalButton.getLayoutParams();
		FrameLayout.LayoutParams flipVParam = (LayoutParams) flipVerticalButton.getLayoutParams();

		Animation rotateAnim = AnimationUtils.loadAnimation(context, R.anim.rotate_90);
		addButton.startAnimation(rotateAnim);
		// A hidden delete button is set GONE instead of animated, so it neither shows nor takes
		// clicks.
		if (verticalExpand) {
			Animation translate = createTranslation(cellLeft - deleteParam.leftMargin, 0, cellTop - deleteParam.topMargin, 0, duration,
					new OvershootInterpolator());
			Animation rotate = createRotation(180, duration);
			// AnimationSet(false) lets the translation keep its own overshoot interpolator instead
			// of sharing one with the rotation.
			AnimationSet set = new AnimationSet(false);
			set.addAnimation(rotate);
			set.addAnimation(translate);
			set.setStartOffset(0);
			deleteButton.startAnimation(set);
		} else {
			deleteButton.setVisibility(View.GONE);
		}
		Animation translate = createTranslation(cellLeft - repickParam.leftMargin, 0, cellTop - repickParam.topMargin, 0, duration,
				new OvershootInterpolator());
		Animation rotate = createRotation(180, duration);
		AnimationSet set = new AnimationSet(false);
		set.addAnimation(rotate);
		set.addAnimation(translate);
		set.setStartOffset(0 + 30);
		repickButton.startAnimation(set);

		translate = createTranslation(cellLeft - rotateParam.leftMargin, 0, cellTop - rotateParam.topMargin, 0, duration, new OvershootInterpolator());
		rotate = createRotation(180, duration);
		set = new AnimationSet(false);
		set.addAnimation(rotate);
		set.addAnimation(translate);
		set.setStartOffset(0 + 60);
		rotateButton.startAnimation(set);
		translate = createTranslation(cellLeft - flipHParam.leftMargin, 0, cellTop - flipHParam.topMargin, 0, duration, new OvershootInterpolator());
		rotate = createRotation(90, duration);
		set = new AnimationSet(false);
		set.addAnimation(rotate);
		set.addAnimation(translate);
		set.setStartOffset(0 + 120);
		flipHorizontalButton.startAnimation(set);
		translate = createTranslation(cellLeft - flipVParam.leftMargin, 0, cellTop - flipVParam.topMargin, 0, duration, new OvershootInterpolator());
		rotate = createRotation(90, duration);
		set = new AnimationSet(false);
		set.addAnimation(rotate);
		set.addAnimation(translate);
		set.setStartOffset(0 + 120);
		flipVerticalButton.startAnimation(set);
	}

	/**
	 * No-op base so the exit animations need to override only onAnimationEnd.
	 */
	abstract class EmptyAnimationListener implements Animation.AnimationListener {

		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {

		}
	}

	/**
	 * Each button travels from its margin back to the touch point with an anticipating pull-back
	 * and is set GONE when its set ends. Every set has the same duration, and flipV starts last at
	 * 180 ms, so its end marks the end of the whole exit.
	 */
	public void animateOut(long duration) {
		FrameLayout.LayoutParams deleteParam = (LayoutParams) deleteButton.getLayoutParams();
		FrameLayout.LayoutParams repickParam = (LayoutParams) repickButton.getLayoutParams();
		FrameLayout.LayoutParams rotateParam = (LayoutParams) rotateButton.getLayoutParams();
		FrameLayout.LayoutParams flipHParam = (LayoutParams) flipHorizontalButton.getLayoutParams();
		FrameLayout.LayoutParams flipVParam = (LayoutParams) flipVerticalButton.getLayoutParams();

		Animation rotateAnim = AnimationUtils.loadAnimation(context, R.anim.rotate_90);
		addButton.startAnimation(rotateAnim);
		if (verticalExpand) {
			Animation translate = createTranslation(0, cellLeft - deleteParam.leftMargin, 0, cellTop - deleteParam.topMargin, duration,
					new AnticipateInterpolator());
			Animation rotate = createRotation(180, duration);
			AnimationSet set = new AnimationSet(false);
			set.addAnimation(rotate);
			set.addAnimation(translate);
			set.setStartOffset(0);
			set.setAnimationListener(new EmptyAnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					deleteButton.setVisibility(View.GONE);
				}
			});
			deleteButton.startAnimation(set);
		} else {
			deleteButton.setVisibility(View.GONE);
		}
		Animation translate = createTranslation(0, cellLeft - repickParam.leftMargin, 0, cellTop - repickParam.topMargin, duration,
				new AnticipateInterpolator());
		Animation rotate = createRotation(180, duration);
		AnimationSet set = new AnimationSet(false);
		set.addAnimation(rotate);
		set.addAnimation(translate);
		set.setStartOffset(0 + 30);
		set.setAnimationListener(new EmptyAnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				repickButton.setVisibility(View.GONE);
			}
		});
		repickButton.startAnimation(set);

		translate = createTranslation(0, cellLeft - rotateParam.leftMargin, 0, cellTop - rotateParam.topMargin, duration, new AnticipateInterpolator());
		rotate = createRotation(180, duration);
		set = new AnimationSet(false);
		set.addAnimation(rotate);
		set.addAnimation(translate);
		set.setStartOffset(0 + 60);
		set.setAnimationListener(new EmptyAnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				rotateButton.setVisibility(View.GONE);
			}
		});
		rotateButton.startAnimation(set);

		translate = createTranslation(0, cellLeft - flipHParam.leftMargin, 0, cellTop - flipHParam.topMargin, duration, new AnticipateInterpolator());

		rotate = createRotation(180, duration);
		set = new AnimationSet(false);
		set.addAnimation(rotate);
		set.addAnimation(translate);
		set.setStartOffset(0 + 120);
		set.setAnimationListener(new EmptyAnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				flipHorizontalButton.setVisibility(View.GONE);
			}
		});
		flipHorizontalButton.startAnimation(set);

		translate = createTranslation(0, cellLeft - flipVParam.leftMargin, 0, cellTop - flipVParam.topMargin, duration, new AnticipateInterpolator());
		rotate = createRotation(180, duration);
		set = new AnimationSet(false);
		set.addAnimation(rotate);
		set.addAnimation(translate);
		set.setStartOffset(0 + 180);
		set.setAnimationListener(new EmptyAnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				flipVerticalButton.setVisibility(View.GONE);
				// The dismiss message goes out 50 ms after the last button hides; onDismiss
				// removes this view through the controller.
				hideHandler.sendEmptyMessageDelayed(0, 50);
			}
		});
		flipVerticalButton.startAnimation(set);
	}

	/**
	 * Deltas are pixels relative to the view's laid-out position. With a null interpolator the
	 * animation keeps its default one.
	 */
	private Animation createTranslation(float fromX, float toX, float fromY, float toY, long duration, Interpolator interpolator) {
		Animation translate = new TranslateAnimation(fromX, toX, fromY, toY);
		if (null != interpolator) {
			translate.setInterpolator(interpolator);
		}
		translate.setDuration(duration);
		return translate;
	}

	private Animation createRotation(float degrees, long duration) {
		// Spins from the given angle back to 0 about the button's own centre, with the pivot at
		// half its width and height.
		RotateAnimation rotate = new RotateAnimation(degrees, 0, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
		rotate.setDuration(duration);
		return rotate;
	}

	/**
	 * Every button starts as a buttonSize square at the touch point, and layoutButtons later moves
	 * five of them outward. The add button is added last, so it draws on top of the others while
	 * they are stacked beneath it.
	 */
	private void addButtons() {
		buttonSize *= ApplicationUtils.getDensity();
		deleteButton = new ImageView(context);
		deleteButton.setBackgroundResource(R.drawable.btn_puzzle_edit_bg_black);
		deleteButton.setImageResource(R.drawable.puzzle_edit_delete);
		deleteButton.setId(R.id.puzzle_edit_delete);
		LayoutParams param = new FrameLayout.LayoutParams(buttonSize, buttonSize);
		param.gravity = Gravity.TOP;
		param.leftMargin = cellLeft;
		param.topMargin = cellTop;
		addView(deleteButton, param);

		repickButton = new ImageView(context);
		repickButton.setBackgroundResource(R.drawable.btn_puzzle_edit_bg_black);
		repickButton.setImageResource(R.drawable.puzzle_edit_repick);
		repickButton.setId(R.id.puzzle_edit_repick);
		param = new FrameLayout.LayoutParams(buttonSize, buttonSize);
		param.gravity = Gravity.TOP;
		param.leftMargin = cellLeft;
		param.topMargin = cellTop;
		addView(repickButton, param);

		rotateButton = new ImageView(context);
		rotateButton.setBackgroundResource(R.drawable.btn_puzzle_edit_bg_black);
		rotateButton.setImageResource(R.drawable.puzzle_edit_rotate_anticlockwise_90);
		rotateButton.setId(R.id.puzzle_edit_rotate_anticlockwise_90);
		param = new FrameLayout.LayoutParams(buttonSize, buttonSize);
		param.gravity = Gravity.TOP;
		param.leftMargin = cellLeft;
		param.topMargin = cellTop;
		addView(rotateButton, param);

		flipVerticalButton = new ImageView(context);
		flipVerticalButton.setBackgroundResource(R.drawable.btn_puzzle_edit_bg_black);
		flipVerticalButton.setImageResource(R.drawable.puzzle_edit_trun_vertical);
		flipVerticalButton.setId(R.id.puzzle_edit_trun_vertical);
		param = new FrameLayout.LayoutParams(buttonSize, buttonSize);
		param.gravity = Gravity.TOP;
		param.leftMargin = cellLeft;
		param.topMargin = cellTop;
		addView(flipVerticalButton, param);

		flipHorizontalButton = new ImageView(context);
		flipHorizontalButton.setBackgroundResource(R.drawable.btn_puzzle_edit_bg_black);
		flipHorizontalButton.setImageResource(R.drawable.puzzle_edit_trun_horizontal);
		flipHorizontalButton.setId(R.id.puzzle_edit_trun_horizontal);
		param = new FrameLayout.LayoutParams(buttonSize, buttonSize);
		param.gravity = Gravity.TOP;
		param.leftMargin = cellLeft;
		param.topMargin = cellTop;
		addView(flipHorizontalButton, param);

		addButton = new ImageView(context);
		addButton.setBackgroundResource(R.drawable.btn_puzzle_edit_bg_red);
		addButton.setImageResource(R.drawable.puzzle_edit_add);
		addButton.setId(R.id.puzzle_edit_add);
		param = new FrameLayout.LayoutParams(buttonSize, buttonSize);
		param.gravity = Gravity.TOP;
		param.leftMargin = cellLeft;
		param.topMargin = cellTop;
		addView(addButton, param);

		// One listener serves every button and maps its view id to an action code. Clicks within
		// 400 ms of an accepted one are dropped, and busy is set even when no listener is
		// attached.
		OnClickListener listener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!busy) {
					busy = true;
					debounceHandler.sendEmptyMessageDelayed(0, 400);
					int id = v.getId();
					if (editListener != null)
						switch (id) {
						case R.id.puzzle_edit_add:
							editListener.onAction(ADD);
							break;
						case R.id.puzzle_edit_delete:
							editListener.onAction(DELETE);
							break;
						case R.id.puzzle_edit_repick:
							editListener.onAction(REPICK);
							break;
						case R.id.puzzle_edit_rotate_anticlockwise_90:
							editListener.onAction(ROTATE);
							break;
						case R.id.puzzle_edit_trun_horizontal:
							editListener.onAction(FLIP_HORIZONTAL);
							break;
						case R.id.puzzle_edit_trun_vertical:
							editListener.onAction(FLIP_VERTICAL);
							break;

						default:
							break;
						}
				}
			}
		};
		addButton.setOnClickListener(listener);
		deleteButton.setOnClickListener(listener);
		repickButton.setOnClickListener(listener);
		rotateButton.setOnClickListener(listener);
		flipHorizontalButton.setOnClickListener(listener);
		flipVerticalButton.setOnClickListener(listener);
	}

	/**
	 * Action codes passed to EditListener.onAction; the controller forwards them unchanged with
	 * the cell index.
	 */
	public static final int ROTATE = 3;
	public static final int REPICK = 2;
	public static final int DELETE = 1;
	public static final int ADD = 0;
	public static final int FLIP_VERTICAL = 5;

	public static final int FLIP_HORIZONTAL = 4;

	/**
	 * Receives button actions, and the end of the exit animation through onDismiss.
	 */
	public static interface EditListener {
		public void onAction(int action);

		public void onDismiss();
	}

	// Quadrant of the touched cell within the bounded parent area: 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right.
	private int getPlace() {
		int w = parentView.getWidth();
		int h = parentView.getHeight();
		// Bounds clip the parent's size only when their product is positive, and cellTop is
		// shifted by topOffset before comparing. Example: with a 1000 by 800 area, cellLeft 700
		// and cellTop minus topOffset 200 give quadrant 1.
		if (boundWidth * boundHeight > 0) {
			if (w >= boundWidth)
				w = boundWidth;
			if (h >= boundHeight)
				h = boundHeight;
		}
		if (cellLeft < w / 2 && cellTop - topOffset < h / 2)
			return 0;
		if (cellLeft > w / 2 && cellTop - topOffset < h / 2)
			return 1;
		if (cellLeft < w / 2 && cellTop - topOffset > h / 2)
			return 2;
		if (cellLeft > w / 2 && cellTop - topOffset > h / 2)
			return 3;
		// A point exactly on a midline fails every strict test and falls back to quadrant 0.
		return 0;
	}
}
