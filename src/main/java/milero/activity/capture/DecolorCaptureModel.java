/*
 * Runs a camera color-isolation capture screen. A circular indicator dragged over the preview sets
 * a focus point, a type button switches between two effect ids, and a lock button freezes the four
 * color values. Touches move the indicator through placeIndicator, which records lastX/lastY and,
 * while unlocked, converts them to preview percentages in updatePercent. While unlocked, a
 * weak-callback handler repeats HANDLE_UPDATE_WINDOW, which passes colorValues to the controller's
 * mask and tints the swatch. Locking stops that loop and saves the values to preferences, so
 * createView can restore them on first entry. takePhoto copies the effect id and the four values
 * into a region request.
 */
package milero.activity.capture;

import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.camera.Size;
import com.camera.anim.FileLogger;
import com.camera.anim.PrefsUtil;
import com.camera.util.WeakCallbackHandler;
import com.alletro.CameraCapture.RegionRequest;
import com.ui.AnimationUtil;
import com.ui.DecolorCircleView;

import milero.activity.CaptureActivity;
import milero.activity.R;

public class DecolorCaptureModel extends EffectCaptureLayout implements Handler.Callback 
{
	/**
	 * Message codes for handleMessage. hide removes both, so neither callback runs after the
	 * layout is hidden.
	 */
	private static final int HANDLE_UPDATE_WINDOW = 2401;
	private static final int HANDLE_ADJUST_TOUCH_MARGIN = 2402;
	
	private static final int EFFECT_SELECTION = 75;
	private static final int EFFECT_DETECTION = 63;
	private static final int MODE_DECOLOR = 2;
	private static final int CAPTURE_DECOLOR = 2;
	private static final int REGION_SELECTION = 1;
	
	private RelativeLayout priorityLayout, lockLayout;
	private DecolorClickListener clickListener;
	private View posLayout, colorView;
	private TouchListener touchListener;
	private ImageView posIndicator, typeButton, lockButton;
	
	/**
	 * Effect id sent to the controller, either EFFECT_SELECTION or EFFECT_DETECTION. It also
	 * becomes the capture request's effectId.
	 */
	private int decolorType;
	private boolean locked;
	
	private Handler handler3;
	
	private int circleRadius;
	private RegionRequest decolorParams;
	private float percentX, percentY;

	/**
	 * Last indicator centre in view pixels. Unlocking, switching type and refreshing re-send it as
	 * the focus point.
	 */
	private int lastX, lastY;
	
	/**
	 * Four ints shared by the mask update, the swatch tint, the saved preference string and the
	 * request's left/top/right/bottom. They are allocated in createView, so every reader depends
	 * on createView having run.
	 */
	private int[] colorValues;
	
	public DecolorCaptureModel(CaptureActivity activity, ViewGroup margin, int topInset, int botInset, int rightInset) 
	{
		super(activity, margin, topInset, botInset, rightInset);
		FileLogger.verbose("DecolorCaptureModel", "DecolorCaptureModel");
	}
	
	@Override
	public ViewGroup createView(CaptureActivity activity, int resourceId) 
	{
		rootView = super.createView(activity, resourceId);
		
		AnimationUtil.setChildVisibility(rootView, R.id.layout_effect, View.GONE);
		
		lockLayout = (RelativeLayout) rootView.findViewById(R.id.layout_lock);
		
		typeButton = (ImageView) rootView.findViewById(R.id.decolor_type);
		lockButton = (ImageView) rootView.findViewById(R.id.decolor_lock);
		posIndicator = (ImageView) rootView.findViewById(R.id.decolor_pos);
		posLayout = rootView.findViewById(R.id.layout_pos);
		colorView = rootView.findViewById(R.id.decolor_color);
		
		clickListener = new DecolorClickListener();
		rootView.setOnClickListener(clickListener);
		
		typeButton.setOnClickListener(clickListener);
		lockButton.setOnClickListener(clickListener);
		
		touchListener = new TouchListener();
		if (gestureHelper != null) 
		{
			gestureHelper.setView(rootView);
			gestureHelper.setListener(touchListener);
		}
		
		priorityLayout = (RelativeLayout) rootView.findViewById(R.id.layout_priority);
		
		handler3 = new WeakCallbackHandler(this);
		
		colorValues = new int[4];
		locked = false;
		
		// Only on first entry can the type come from useAltDecolor and a saved lock be restored.
		// Later entries always start with detection and unlocked.
		if (firstEntry)
		{
			decolorType = useAltDecolor ? EFFECT_SELECTION : EFFECT_DETECTION;
			if (decolorLocked)
			{
				// Parses the comma-separated string written by saveColors; for example,
				// "10,20,30,40" fills all four slots. A shorter string leaves the remaining slots
				// at zero.
				String str = PrefsUtil.getString("key_tmp_decolor", null);
				if (str != null)
				{
					String[] sList = str.split(",");
					for (int i=0; i<sList.length; i++)
						colorValues[i] = Integer.parseInt(sList[i]);
				}
				
				locked = true;
				pushColors(colorValues);
				// adjustTouchMargin reads the lock button's on-screen position and size, so it
				// runs a second later rather than during view creation.
				handler3.sendEmptyMessageDelayed(HANDLE_ADJUST_TOUCH_MARGIN, 1000);
			}
			
			firstEntry = false;
		}
		else
			decolorType = EFFECT_DETECTION;
		// Keeps the inherited flag in step with the local one. On a later entry this clears any
		// earlier lock.
		decolorLocked = locked;
		
		decolorParams = new RegionRequest();
		rootView.setPadding(0, 0, 0, 0);
		
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) lockLayout.getLayoutParams();
		params.bottomMargin = activity.getTopInset() + activity.getOverlayOffset();		
		lockLayout.setLayoutParams(params);
		
		if (priorityLayout != null)
			priorityLayout.setPadding(0, 0, 0, activity.getOverlayOffset());
		
		// The indicator side is a tenth of the smaller of view width and layout size. For example,
		// 1080 and 1440 give 108 px, placed at the centre.
		circleRadius = Math.min(viewWidth, activity.getLayoutSize()) / 10;
		placeIndicator(viewWidth / 2, activity.getLayoutSize() / 2, circleRadius, circleRadius);
		
		AnimationUtil.setChildEnabled(touchButton, R.id.butn_touch, false);
		
		return rootView;
	}
	
	/**
	 * Packs slots 0–2 into an ARGB int with slot 0 in the lowest byte. Values 16, 32, 48 give
	 * 0xaa302010.
	 */
	private void adjustTouchMargin()
	{
		updateEffectGrid();
		int left = colorValues[0], top = colorValues[1];
		int right = colorValues[2];
		
		// pack the sampled components into a translucent color
		int color = 0xaa000000 | left | (top << 8) | (right << 16);
		((DecolorCircleView) colorView).setColor(color);
	}
	
	@Override
	public int getMode() 
	{
		return MODE_DECOLOR;
	}

	@Override
	public void onShow() 
	{
		super.onShow();
		// Despite its name, this starts an endless one-second linear spin of posIndicator.
		scrollToSelectedEffect();
	}
	
	@Override
	public void hide() 
	{
		handler3.removeMessages(HANDLE_UPDATE_WINDOW);
		handler3.removeMessages(HANDLE_ADJUST_TOUCH_MARGIN);
		super.hide();
	}
	
	@Override
	public void refreshEffect() 
	{
		super.refreshEffect();
		cameraController.setEffect(decolorType);
		
		// The next first entry in createView reads this to pick the starting type.
		useAltDecolor = (decolorType != EFFECT_DETECTION);
		if (decolorType == EFFECT_SELECTION)
			typeButton.setSelected(true);
		else
			typeButton.setSelected(false);
		lockButton.setSelected(locked);
		
		// When locked, the stored colors are re-sent and polling stays stopped.
		if (locked)
		{
			pushColors(colorValues);
			handler3.removeMessages(HANDLE_UPDATE_WINDOW);
		}
		else
		{
			updatePercent(lastX, lastY);
			// Unlocked, the focus point is refreshed and color polling restarts after a one-second
			// delay (in place of a polling that still runs, as after a shot).
			handler3.removeMessages(HANDLE_UPDATE_WINDOW);
			handler3.sendEmptyMessageDelayed(HANDLE_UPDATE_WINDOW, 1000);
		}
		
		// Both here and in setCapturing, the shared effect buttons are forced off in this mode.
		modelController.setEffectButtonsEnabled(false);
	}
	
	@Override
	public void animateRotation(int angle, int pivotX, int pivotY) 
	{
		super.animateRotation(angle, pivotX, pivotY);
		
		AnimationUtil.rotateView(typeButton, angle, pivotX, pivotY);
		AnimationUtil.rotateView(lockButton, angle, pivotX, pivotY);
	}

	@Override
	protected void setCapturing(boolean enabled) 
	{
		super.setCapturing(enabled);
		modelController.setEffectButtonsEnabled(false);
	}
	
	@Override
	protected void takePhoto() 
	{
		// Captures only while the preview runs and capture is ready. Otherwise the call changes
		// nothing.
		if (cameraController != null && cameraController.isPreviewing() && cameraController.isCaptureReady()) 
		{
			muteShutterIfSilent(PrefsUtil.getBoolean("sound", false));
			setCapturing(false);
			
			fillParams(decolorParams);
			cameraController.takePicture(decolorParams);
		}
	}
	
	private class TouchListener implements GestureTouchListener.GestureCallback 
	{
		@Override
		public boolean onTouch2(MotionEvent event, View view) 
		{
			// While the menu is shown, touches are consumed without moving the indicator.
			if (menuShown) return true;
			
			switch (event.getAction()) 
			{
			case MotionEvent.ACTION_DOWN:
				if (!locked)
				{
					int x = (int) event.getX(), y = (int) event.getY();
					placeIndicator(x, y, circleRadius, circleRadius);
					// When unlocked, the indicator doubles in size over 100 ms on press and
					// shrinks back over 500 ms on release or cancel.
					AnimationUtil.scale(posLayout, 1f, 2f, 1f, 2f, 100L);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (!locked)
				{
					int x = (int) event.getX(), y = (int) event.getY();
					placeIndicator(x, y, circleRadius, circleRadius);
					rootView.invalidate();
				}
				break;
			case MotionEvent.ACTION_UP:
				{
					int x = (int) event.getX(), y = (int) event.getY();
					// onTouchPoint runs on every release, locked or not.
					onTouchPoint(x, y, false);
				}
				// falls through to restore the indicator size
			case MotionEvent.ACTION_OUTSIDE:
			case MotionEvent.ACTION_CANCEL:
				if (!locked)
				{
					AnimationUtil.scale(posLayout, 2f, 1f, 2f, 1f, 500L);
				}
				break;
			default:
				return false;
			}
			// Handled actions also return false, so the caller never sees the event as consumed.
			return false;
		}

		@Override
		public boolean onFling2(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY, View view) 
		{
			return false;
		}

		@Override
		public boolean onDoubleTap2(MotionEvent event) 
		{
			return false;
		}

		@Override
		public boolean onSingleTap(MotionEvent event, View view) 
		{
			setMenuShown(false);
			return false;
		}
	}
	
	/**
	 * Joins the values with commas and no trailing comma ({1,2,3,4} becomes "1,2,3,4"), the format
	 * createView parses. Null input leaves the preference untouched.
	 */
	private void saveColors(int[] colors)
	{
		if (colors != null)
		{
			String str = "";
			for (int i=0; i<colors.length; i++)
			{
				str += colors[i];
				if (i < colors.length - 1)
					str += ",";
			}
			PrefsUtil.putString("key_tmp_decolor", str);
		}
	}
	
	/**
	 * Both callers set locked first, so placeIndicator moves only the indicator and leaves the
	 * focus point unchanged.
	 */
	private void updateEffectGrid()
	{
        int[] location = new int[2];
        lockButton.getLocationOnScreen(location);
        int left = location[0];
        int top = location[1];
        
        placeIndicator(left + lockButton.getWidth() / 2, top + lockButton.getHeight() / 2, circleRadius, circleRadius);
	}
	
	private class DecolorClickListener implements View.OnClickListener 
	{
		@Override
		public void onClick(View view) 
		{
			switch (view.getId()) 
			{	
				case R.id.decolor_type:
					// Toggles the selected state, then derives the type from the new state.
					view.setSelected(!view.isSelected());
					if (view.isSelected())
						decolorType = EFFECT_SELECTION;
					else
						decolorType = EFFECT_DETECTION;
					cameraController.setEffect(decolorType);
					
					useAltDecolor = (decolorType != EFFECT_DETECTION);
					// When locked, the stored colors are re-sent; when unlocked, the last focus
					// point is re-sent for the new effect.
					if (locked)
						pushColors(colorValues);
					else
						updatePercent(lastX, lastY);
					break;
					
				case R.id.decolor_lock:
					view.setSelected(!view.isSelected());
					if (view.isSelected())
					{
						// Order matters: the lock flag is set before updateEffectGrid, so moving
						// the indicator does not change the focus point, and polling is stopped
						// last.
						locked = true;
						decolorLocked = locked;
						pushColors(colorValues);
						saveColors(colorValues);
						
						updateEffectGrid();
						
						handler3.removeMessages(HANDLE_UPDATE_WINDOW);
					}
					else
					{
						locked = false;
						decolorLocked = locked;
						updatePercent(lastX, lastY);
						
						// Recentring while unlocked also resets the focus point. Polling then
						// restarts at once rather than after the one-second delay used in
						// refreshEffect.
						placeIndicator(viewWidth / 2, activity.getLayoutSize() / 2, circleRadius, circleRadius);
						handler3.sendEmptyMessage(HANDLE_UPDATE_WINDOW);
					}
					break;
			}
		}
	}

	@Override
	public boolean handleMessage(Message msg) 
	{
		// Once the activity reference is gone, messages are ignored and false is returned.
		if (activity == null) return false;
		
		super.handleMessage(msg);
		
		switch (msg.what) 
		{	
			case HANDLE_UPDATE_WINDOW:
				// Each tick passes the array to setEffectMask, then tints the swatch from it. It
				// reschedules itself every 100 ms only while unlocked, so locking ends the loop
				// after the current tick.
				cameraController.setEffectMask(colorValues);
				int left = colorValues[0], top = colorValues[1];
				int right = colorValues[2];
				
				int color = 0xaa000000 | left | (top << 8) | (right << 16);
				((DecolorCircleView) colorView).setColor(color);
				
				if (!locked)
					handler3.sendEmptyMessageDelayed(HANDLE_UPDATE_WINDOW, 100);
				break;
				
			case HANDLE_ADJUST_TOUCH_MARGIN:
				adjustTouchMargin();
				break;
		}
		
		// Returns true for every message once the activity is present, including codes not listed
		// here.
		return true;
	}
	
	@Override
	public void hideControls() 
	{
		super.hideControls();
		
		if (lockLayout != null)
			lockLayout.setVisibility(View.GONE);
			
		if (posLayout != null)
		{
			posLayout.setVisibility(View.GONE);
			// Stops any running scale animation on the indicator container.
			posLayout.clearAnimation();
		}
	}

	@Override
	public void showControls() 
	{
		super.showControls();
		
		// The effect drawer stays hidden in this mode even after the base class shows its
		// controls.
		if (effectDrawer != null)
			effectDrawer.setVisibility(View.GONE);
		
		if (lockLayout != null)
			lockLayout.setVisibility(View.VISIBLE);
		
		if (posLayout != null)
			posLayout.setVisibility(View.VISIBLE);
	}
	
	private void scrollToSelectedEffect() 
	{	
		RotateAnimation anim = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		anim.setDuration(1000L);
		anim.setRepeatCount(Animation.INFINITE);
		anim.setInterpolator(activity, android.R.anim.linear_interpolator);
		posIndicator.startAnimation(anim);
	}

	private void placeIndicator(int x, int y, int indicatorWidth, int indicatorHeight) 
	{
		lastX = x; lastY = y;
		
		// Fresh params with top-left gravity make the margins absolute offsets. For example,
		// centre (540,720) with size 108 gives margins 486 and 666.
		FrameLayout.LayoutParams lP = new FrameLayout.LayoutParams(indicatorWidth, indicatorHeight);
		if (lP != null) 
		{
			lP.gravity = Gravity.TOP | Gravity.LEFT;
			lP.width = indicatorWidth;
			lP.height = indicatorHeight;
			lP.leftMargin = x - (indicatorWidth / 2);
			lP.topMargin = y - (indicatorHeight / 2);
			posLayout.setLayoutParams(lP);
		}
		
		if (!locked)
			updatePercent(x, y);
	}
	
	private void updatePercent(int touchX, int touchY)
	{
		if (cameraController == null) return;
		
		// Mirrors x, then swaps the axes: view x maps to the preview's vertical percentage and
		// view y to the horizontal. With layout 1440, viewWidth 1080 and preview 1920x1080, w1
		// becomes 1920 and y is offset by 240. Touch (540,720) then becomes (960,540), which gives
		// 50% and 50%.
		touchX = viewWidth - touchX;
		
		int width = activity.getLayoutSize();
		int height = viewWidth;
		
		Size previewSize = cameraController.getPreviewSize();
    	int pw = previewSize.width;
    	int ph = previewSize.height;
		int w1 = width;
		int h1 = height;
    	if (pw * h1 < ph * w1) {
    		h1 = w1 * ph / pw;
        } else {
            w1 = h1 * pw / ph;
        }
    	touchY += (w1 - width) / 2;
    	touchX += (h1 - height) / 2;
    	
    	percentX = (touchY) * 100f / w1;
    	percentY = (touchX) * 100f / h1;
    	
    	cameraController.setTouchFocusPoint(percentX, percentY);
	}
	
	/**
	 * Does nothing when there is no controller.
	 */
	private void pushColors(int[] colors)
	{
		if (cameraController != null)
			cameraController.setEffectColor(colors);
	}
	
	private void fillParams(RegionRequest request)
	{
		// The request carries the current type, fixed capture and region codes, and the four color
		// values as its rectangle.
		request.effectId = decolorType;
		request.captureType = CAPTURE_DECOLOR;
		request.mode = REGION_SELECTION;
		
		request.left = colorValues[0];
		request.top = colorValues[1];
		request.right = colorValues[2];
		request.bottom = colorValues[3];
	}
}
