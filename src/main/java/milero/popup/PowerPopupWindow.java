/*
 * Shows a drop-down popup of six icon buttons whose icons and enabled states follow saved
 * preferences and the capture layout's mode, and passes each button or row click to a single
 * ActionListener. The constructor inflates the layout, binds the views and calls refresh. show
 * records the anchor's screen rectangle, drops the popup below the anchor and animates the rows
 * in. dismiss unbinds and nulls every view field, so the next show rebinds them through initViews.
 * A touch interceptor reports outside taps to the controller and tells it whether the tap landed
 * on the anchor.
 */
package milero.popup;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alletro.RotateImageView;
import com.camera.anim.PrefsUtil;
import com.ui.AnimationUtil;

import milero.activity.R;
import milero.activity.capture.DisplayUtil;
import milero.activity.capture.EffectCaptureLayout;

public class PowerPopupWindow extends PopupWindow implements View.OnClickListener, View.OnTouchListener{
	private Context context;
	
	private LayoutInflater inflater;
	private View contentView;
	
	private RotateImageView shakeBtn;
	private RotateImageView soundBtn;
	private RotateImageView levelBtn;
	private RotateImageView setBtn ;
	private RotateImageView homeBtn;
	private RotateImageView feedbackBtn;
	private TextView shakeText;
	private TextView soundText;
	private TextView levelText;
	private TextView setText;
	
	private LinearLayout shakeBtnLayout;
	private LinearLayout soundBtnLayout;
	private LinearLayout levelBtnLayout;
	private LinearLayout setBtnLayout;
	private LinearLayout homeBtnLayout;
	private LinearLayout feedbackBtnLayout;
	
	protected final int dropOffset = 10;
	/**
	 * Direction handed to the row animation. show reuses the last value given to animateButtons,
	 * and dismiss resets it to Gravity.NO_GRAVITY.
	 */
	private int gravity;
	
	private ActionListener listener;
	
	private EffectCaptureLayout controller;
	
	/**
	 * Anchor bounds in screen coordinates. show fills them and onTouch compares them with raw
	 * touch positions.
	 */
	private Rect anchorRect = new Rect();
	
	private int screenWidth;
	private int screenHeight;
	
	/**
	 * Reused buffer for getLocationOnScreen, holding x at index 0 and y at index 1.
	 */
	private final int[] location = new int[2];
	/**
	 * Offset from the last animateButtons call, which show replays.
	 */
	private int startOffset = 0;
	private boolean touched = false;
	
	
	/**
	 * Width and height go straight to the PopupWindow. The controller must be non-null, because
	 * initViews reads its mode without a null check.
	 */
	public PowerPopupWindow(Context context, int width, int height,EffectCaptureLayout controller) {
		super(context);
		this.context = context;
		this.controller = controller;
		
		this.setFocusable(false);// don't intercept key events
		this.setTouchable(true);
		// Outside touches reach onTouch through the interceptor as ACTION_OUTSIDE events, so the
		// controller can be told where the tap fell.
		this.setOutsideTouchable(true);
		this.setTouchInterceptor(this);
		
		screenWidth = DisplayUtil.getScreenWidth(context);
		screenHeight = DisplayUtil.getScreenHeight(context);
		
		setWidth(width);
		setHeight(height);
		
		// PopupWindow needs a non-null background before outside touches dismiss it on many
		// platform versions.
		setBackgroundDrawable(new BitmapDrawable());
		
		inflater = LayoutInflater.from(context);
		contentView = inflater.inflate(R.layout.power_popup, null);
		setContentView(contentView);
		
		// initViews must run before refresh, because refresh writes icons into the views that
		// initViews binds.
		initViews();
		refresh();
	}
	
	public PowerPopupWindow(Context context,EffectCaptureLayout controller) {
		this(context, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,controller);
		this.context = context;
		
		
	}

	/**
	 * Looks up every button, label and row in the inflated content. It registers this popup as the
	 * click listener on each icon and on its surrounding row, so a tap on either one reaches
	 * onClick.
	 */
	private void initViews() {
		shakeBtn = (RotateImageView) contentView.findViewById(R.id.shake_btn);
		soundBtn = (RotateImageView) contentView.findViewById(R.id.sound_btn);
		levelBtn = (RotateImageView) contentView.findViewById(R.id.level_btn);
		setBtn = (RotateImageView) contentView.findViewById(R.id.set_btn);
		homeBtn = (RotateImageView) contentView.findViewById(R.id.home_btn);
		feedbackBtn = (RotateImageView) contentView.findViewById(R.id.feedback_btn);
		shakeText = (TextView) contentView.findViewById(R.id.shake_text);
		soundText = (TextView) contentView.findViewById(R.id.sound_text);
		levelText = (TextView) contentView.findViewById(R.id.level_text);
		setText = (TextView) contentView.findViewById(R.id.set_text);
		
		// mode 10 hides the top row
		if(controller.getMode() == 10){
			contentView.findViewById(R.id.top_line).setVisibility(View.GONE);
			contentView.findViewById(R.id.top_layout).setVisibility(View.GONE);
		}
		
		shakeBtnLayout = (LinearLayout) contentView.findViewById(R.id.shake_btn_layout);
		soundBtnLayout = (LinearLayout) contentView.findViewById(R.id.sound_btn_layout);
		levelBtnLayout = (LinearLayout) contentView.findViewById(R.id.level_btn_layout);
		setBtnLayout = (LinearLayout) contentView.findViewById(R.id.set_btn_layout);
		homeBtnLayout = (LinearLayout) contentView.findViewById(R.id.home_btn_layout);
		feedbackBtnLayout = (LinearLayout) contentView.findViewById(R.id.feedback_btn_layout);
		
		shakeBtn.setOnClickListener(this);
		soundBtn.setOnClickListener(this);
		levelBtn.setOnClickListener(this);
		setBtn.setOnClickListener(this);
		homeBtn.setOnClickListener(this);
		feedbackBtn.setOnClickListener(this);
		
		shakeBtnLayout.setOnClickListener(this);
		soundBtnLayout.setOnClickListener(this);
		levelBtnLayout.setOnClickListener(this);
		setBtnLayout.setOnClickListener(this);
		homeBtnLayout.setOnClickListener(this);
		feedbackBtnLayout.setOnClickListener(this);
		
		
	}
	
	
	
	/**
	 * Re-reads the stored settings into the level, shake and sound buttons. The view fields must
	 * be bound, which holds from construction until dismiss.
	 */
	public  void refresh(){
		updateLevelIcon();
		updateShakeState();
		updateSoundIcon();
	}
	
	public void updateLevelIcon(){
		int value = PrefsUtil.getInt("camera_level_switch", 0);
		// Any nonzero stored value picks the highlighted level icon. A missing key reads as 0 and
		// gives the plain icon.
		if(value != 0){
			levelBtn.setImageResource(R.drawable.top_level_s_bg);
		}else{
			levelBtn.setImageResource(R.drawable.top_level_bg);
		}
	}
	
	public void updateShakeState(){
		// A missing key reads as -1, which falls through to the last branch: plain icon, with the
		// mode deciding the enabled state.
		int stat = PrefsUtil.getInt("time_smile_steady", -1);
		// Value 3 sets the highlighted icon but still lets the mode decide whether the button can
		// be used.
		if(stat == 3){
			shakeBtn.setImageResource(R.drawable.top_shake_s_bg);
			updateShakeEnabled();
		}else{
			// Value 2 disables the button and its row and greys the label whatever the mode is.
			// The icon is left unchanged.
			if(stat == 2){
				shakeBtn.setEnabled(false);
				shakeBtnLayout.setEnabled(false);
				shakeText.setTextColor(context.getResources().getColor(R.color.popup_item_text_false_color));
			}else{
				updateShakeEnabled();
				shakeBtn.setImageResource(R.drawable.top_shake_bg);
			}	
		}
	}
	//根据模式更新 防抖
	public void updateShakeEnabled(){
		// Mode 7 or 1 disables the button and its row and greys the label. Any other mode, or a
		// null controller, re-enables all three.
		if(controller != null && (controller.getMode() == 7 || controller.getMode() == 1)){
			shakeBtn.setEnabled(false);
			shakeText.setTextColor(context.getResources().getColor(R.color.popup_item_text_false_color));
			shakeBtnLayout.setEnabled(false);
		}else{
			shakeBtn.setEnabled(true);
			shakeBtnLayout.setEnabled(true);
			shakeText.setTextColor(context.getResources().getColor(R.color.popup_item_text_color));
		}
	}
	
	public void updateSoundIcon(){
		boolean value = PrefsUtil.getBoolean("sound", false);
		// A stored true shows the sound-off icon. False, the default when the key is unset, shows
		// the sound-on icon.
		if(value == true){
			soundBtn.setImageResource(R.drawable.top_sound_off_bg);
		}else{
			soundBtn.setImageResource(R.drawable.top_sound_on_bg);
		}
	}
	
	/**
	 * Stores gravity and startOffset so that later show calls replay them, then starts the same
	 * AnimationUtil animation on all six rows.
	 */
	public void animateButtons(int gravity,int startOffset,int endOffset,long duration){
		this.gravity = gravity;
		this.startOffset = startOffset;
				
		AnimationUtil.animateView(shakeBtnLayout, gravity, startOffset,duration);
		AnimationUtil.animateView(soundBtnLayout, gravity, startOffset,duration);
		AnimationUtil.animateView(levelBtnLayout, gravity, startOffset,duration);
		AnimationUtil.animateView(setBtnLayout, gravity, startOffset,duration);
		AnimationUtil.animateView(homeBtnLayout, gravity, startOffset,duration);
		AnimationUtil.animateView(feedbackBtnLayout, gravity, startOffset,duration);
		
	}
	
	public void show(View anchor){
		// dismiss nulls the view fields, so a show after dismiss first rebinds them and their
		// click listeners.
		if(shakeBtnLayout == null){
			initViews();
			
		}
		
		// The rectangle is kept in screen coordinates because onTouch compares it with getRawX and
		// getRawY. Example: an anchor at (40, 100) sized 60x30 gives left 40, top 100, right 100,
		// bottom 130.
		anchor.getLocationOnScreen(location);
		anchorRect.set(location[0],location[1], location[0] + anchor.getWidth(),
				location[1] + anchor.getHeight());
		this.showAsDropDown(anchor);
		// gravity is 0 (NO_GRAVITY) until animateButtons sets it, and again after dismiss.
		// startOffset keeps its last value, and the duration passed is 100.
		animateButtons(gravity, startOffset, 0, 100);
	}
	

	@Override
	public void onClick(View v) {
		// Clicks are dropped while no listener is set. An icon and its row each report their own
		// view, so the listener sees both ids.
		if(listener !=null){
			listener.onActionClick(v);
		}
	}
	
	/**
	 * Receives the clicked view; callers tell the buttons apart by its id.
	 */
	public static interface ActionListener
	{
		public abstract void onActionClick(View v);
	}

	
	public void setListener(ActionListener listener) {
		this.listener = listener;
	}

	@Override
	public void dismiss() {
		// After the platform closes the window, every listener is detached and every view field is
		// cleared. The content view stays inflated, so show can rebind it through initViews.
		super.dismiss();
		gravity = Gravity.NO_GRAVITY;
		// The check skips unbinding when dismiss runs again after the views were already cleared.
		if(shakeBtn != null){
			shakeBtn.setOnClickListener(null);
			soundBtn.setOnClickListener(null);
			levelBtn.setOnClickListener(null);
			setBtn.setOnClickListener(null);
			homeBtn.setOnClickListener(null);
			feedbackBtn.setOnClickListener(null);
			
			shakeBtnLayout.setOnClickListener(null);
			soundBtnLayout.setOnClickListener(null);
			levelBtnLayout.setOnClickListener(null);
			setBtnLayout.setOnClickListener(null);
			homeBtnLayout.setOnClickListener(null);
			feedbackBtnLayout.setOnClickListener(null);
		}
		
		shakeBtnLayout = null;
		soundBtnLayout = null;
		levelBtnLayout = null;
		setBtnLayout = null;
		homeBtnLayout = null;
		feedbackBtnLayout = null;
		shakeBtn = null;
		soundBtn = null;
		levelBtn = null;
		setBtn = null;
		homeBtn = null;
		feedbackBtn = null;
		shakeText = null;
		soundText = null;
		levelText = null;
		setText = null;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// An outside touch inside the anchor's screen bounds, edges included, calls
		// setMoreMenuOpen(true); any other outside touch calls it with false. Example: with an
		// anchor spanning x 40..100 and y 100..130, a touch at raw (70, 120) passes true.
		if(event.getAction() == MotionEvent.ACTION_OUTSIDE && event.getRawX() <= anchorRect.right &&  anchorRect.left <= event.getRawX() && event.getRawY() >= anchorRect.top && event.getRawY() <= anchorRect.bottom ){
			controller.setMoreMenuOpen(true);
		}else if(event.getAction() == MotionEvent.ACTION_OUTSIDE){
			controller.setMoreMenuOpen(false);
		}
		setTouched(false);
		// Returning false leaves the event to PopupWindow, which still applies its own
		// outside-touch dismissal.
		return false;
	}
	
	public void setTouched(boolean val){
		touched = val;
	}

}
