/*
 * Drives the panorama capture screen on top of the shared effect-capture layout. It disables most
 * camera controls and routes taps and shutter presses into focus, panorama start and panorama
 * stop. It also moves an arrow along a horizontal or vertical thumb strip as progress events
 * arrive. Camera events enter through deliver, which accepts only request id 1. Stops are posted
 * as message 2101 to a handler whose handleMessage calls scrollToSelectedEffect; each handling
 * first removes pending copies, so repeated posts collapse. m_state records how far a progress
 * sequence has got, and hPanelClose remembers whether the zoom bar was hidden so a stop can show
 * it again.
 */
package milero.activity.capture;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alletro.CameraCapture;
import com.alletro.ImageItem;
import com.camera.util.WeakCallbackHandler;
import com.ui.AnimationUtil;
import com.ui.RotateTextView;
import com.camera.anim.ApplicationUtils;
import com.camera.anim.FileLogger;
import com.camera.anim.PrefsUtil;

import milero.activity.CaptureActivity;
import milero.activity.R;

public class PanoramaLayout extends EffectCaptureLayout implements Handler.Callback 
{	
	private RotateTextView m_tipView;	      //提示文字
	/**
	 * Time of the last accepted shutter press, used to ignore presses less than a second apart.
	 */
	private long mLastTakePhotoTime = 0;
	private FrameLayout m_thumbLayoutH;
	private FrameLayout m_thumbLayoutV;
	private ImageView m_moveImageH;
	private ImageView m_moveImageV;
	/**
	 * Last progress code taken from a type-2 event; only 240 and 242 are assigned here, and it
	 * decides whether a later 242, 243 or 244 event stops the panorama.
	 */
	private int m_state;
	private Handler m_handler;
	/**
	 * Set when starting hides a visible zoom bar, so that stopping shows it again.
	 */
	private boolean hPanelClose = false;
	
	public PanoramaLayout(CaptureActivity c, ViewGroup room, int mode,int w,int h) 
	{
		super(c, room, mode,w,h);
		FileLogger.verbose("PanoramaLayout", "create PanoramaLayout");
	}
	
	@Override
	public int getMode() 
	{
		return 1;
	}

	// create the view.
	@Override
	public ViewGroup createView(CaptureActivity c, int ignore) {		
		super.createView(c, ignore);
		// The handler is created here, so createView must run before hide, onRotationChanged or
		// deliver posts or removes message 2101.
		m_handler = new WeakCallbackHandler(this);
		m_tipView = (RotateTextView) rootView.findViewById(R.id.panorama_tip);
		m_thumbLayoutH = (FrameLayout) rootView.findViewById(R.id.layout_thumb_h);
		m_thumbLayoutV = (FrameLayout) rootView.findViewById(R.id.layout_thumb_v);
		m_moveImageH = (ImageView)rootView.findViewById(R.id.view_move_h);
		m_moveImageV = (ImageView) rootView.findViewById(R.id.view_move_v);
		
		// Zoom is reset to 0 here and isZoomAvailable returns false, so the panorama starts
		// unzoomed.
		cameraController.setZoom(0);
		
		// The vertical strip sits 50 dp from the top, and its height is four thirds of the short
		// screen side less those 50 dp; for a 1080 px short side that is 1440 px minus 50 dp.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)m_thumbLayoutV.getLayoutParams();
		int shortEdge = ApplicationUtils.getScreenShortSide();
		params.height = shortEdge * 4 / 3 - ApplicationUtils.dpToPx(50);
		params.topMargin = ApplicationUtils.dpToPx(50);
		m_thumbLayoutV.setLayoutParams(params);
		
		RelativeLayout layout = (RelativeLayout)rootView.findViewById(R.id.layout_panorama);
		layout.setOnClickListener(new View.OnClickListener() 
		{	
			@Override
			public void onClick(View v) 
			{
				// A tap on the panorama area is passed to tryCaptureFocus with no point.
				tryCaptureFocus(null);	
			}
		});
		
		// Both strips start hidden until updateEffectGrid shows the one matching the device angle;
		// flash, camera, timer and touch buttons are disabled in this mode.
		m_thumbLayoutH.setVisibility(View.GONE);
		m_thumbLayoutV.setVisibility(View.GONE);
		flashButton.setEnabled(false);
		cameraButton.setEnabled(false);
		timeIcon.setEnabled(false);
		touchButton.setEnabled(false);
		return rootView;
	}

	// Only "off" and "torch" are kept as flash modes.
	@Override
	protected void updateFlashOptions() 
	{
		flashModes.clear();
		cameraController.setFocusAreas(flashModes);
		
		// A stored mode that is missing from flashModes, or is neither off nor torch, is replaced
		// by off and saved back to the preference.
		String value = PrefsUtil.getString("CameraFlash", "auto");
		if (!flashModes.contains(value) || 
				(!Camera.Parameters.FLASH_MODE_OFF.equals(value) && !Camera.Parameters.FLASH_MODE_TORCH.equals(value))) {
			value = Camera.Parameters.FLASH_MODE_OFF;
			PrefsUtil.putString("CameraFlash", Camera.Parameters.FLASH_MODE_OFF);
		}
		flashHelper.setSupportedModes(flashModes, value);
	}

	@Override
	protected void updateCaptureButtons() 
	{
		// The camera button in the left status bar is disabled, and the settings button, when
		// present, is hidden.
		AnimationUtil.setChildEnabled(statusLeftLayout, R.id.butn_camera, false);
		if (settingsButton != null) {
			settingsButton.setVisibility(View.GONE);
		}
	}
	
	// Touch the canvas.
	@Override
	public void onTouchPoint(float x, float y, boolean isMoving) 
	{
		// While a panorama runs, touches move neither focus nor metering.
		if (!cameraController.isPanoramaActive()){
			focusAtPoint(x, y, isMoving);
			meterAtPoint(x, y, isMoving);
		}
	}
		
	@Override
	public void show()
	{
		super.show();
		FileLogger.info("PanoramaLayout", "show");
		// setPreviewShown(false) is called when the front camera is active on a device with
		// several cameras.
		if (cameraController.hasMultipleCameras()) {
			if (cameraController.isFrontCamera()) {
				setPreviewShown(false);
			}
		}
		// Resets the tip and arrow, clears focus state, and hides the effect drawer and effect
		// buttons for the panorama.
		loadAnimations();
		updateFocusState(0, false, false, 0);
		if (effectDrawer != null && effectDrawer.getVisibility() == View.VISIBLE)
			effectDrawer.setVisibility(View.GONE);
		modelController.setEffectButtonsEnabled(false);	
	}
	
	@Override
	public void hide()
	{
		FileLogger.info("PanoramaLayout", "dismiss");
		// Undoes the drawer hiding done in show, and drops any pending stop message so it does not
		// run after the layout is hidden.
		if (effectDrawer != null && effectDrawer.getVisibility() == View.GONE)
			effectDrawer.setVisibility(View.VISIBLE);
		m_handler.removeMessages(2101);
		super.hide();
	}
	
	@Override
	public void refreshEffect()
	{
		super.refreshEffect();
		updateFocusState(0, false, false, 0);
		// Refreshes the arrow drawable for the current device angle.
		updateMoveImage(DeviceOrientation.getAngle(),242);
	}
	
	/**
	 * Places the arrow at slot number along the strip for the given angle; only numbers 1 to 12
	 * move it. The free length of the strip is cut into 11 integer steps, and slot n sits n-1
	 * steps in, clamped so the arrow stays inside. A 600 px strip with a 50 px arrow gives steps
	 * of 550/11 = 50 px, so slot 12 lands 550 px in. Angles 180 and 270 force inverted, which
	 * measures from the opposite edge.
	 */
	private void updateMoveIndicator(int rotation, boolean inverted, int number) 
	{
		{
			if (rotation == 180 || rotation == 270) {
				inverted = true;
			}
			
			if(number > 0 && number < 13) {
				
				// At 90 and 270 the vertical strip is used; at other angles the horizontal one.
				if (rotation == 90 || rotation == 270) {
					int parentHeight = m_thumbLayoutV.getHeight();
					int selfHeight = m_moveImageV.getHeight();
					int topMargin = (parentHeight - selfHeight) / 11 * (number - 1);
					if (topMargin + selfHeight > parentHeight) {
						topMargin = parentHeight - selfHeight;
					}
					FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(0, 0);
					if (layoutParams != null) {
						layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
						layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
						// Inverted counts the offset from the top; otherwise the same offset is
						// applied from the bottom.
						if (inverted) {
							layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
							layoutParams.topMargin = topMargin;
							layoutParams.bottomMargin = 0;
						} else {
							layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
							layoutParams.topMargin = 0;
							layoutParams.bottomMargin = topMargin;
						}
						m_moveImageV.setLayoutParams(layoutParams);
					}
				} else {
					int parentWidth = m_thumbLayoutH.getWidth();
					int selfWidth = m_moveImageH.getWidth();
					int leftMargin = (parentWidth - selfWidth) / 11 * (number - 1);
					if (leftMargin + selfWidth > parentWidth) {
						leftMargin = parentWidth - selfWidth;
					}
					FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(0, 0);
					if (layoutParams != null) {
						layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
						layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
						// Inverted counts the offset from the right edge; otherwise from the left.
						if (inverted) {
							layoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
							layoutParams.leftMargin = 0;
							layoutParams.rightMargin = leftMargin;
						} else {		
							layoutParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
							layoutParams.leftMargin = leftMargin;
							layoutParams.rightMargin = 0;
						}
						m_moveImageH.setLayoutParams(layoutParams);
					}
					
				}
			}
			
		}
	}

	@Override
	public void takePhotoOrCountdown() 
	{
		dismissOverlay();

		// Presses within 1000 ms of the last accepted one are ignored.
		long current = System.currentTimeMillis();
		if (mLastTakePhotoTime + 1000 <= current) {
			mLastTakePhotoTime = current;
			// A press during a panorama stops it. Otherwise it proceeds only when previewing,
			// focused, and getActiveEngine returns -1.
			if(cameraController.isPanoramaActive()){
				scrollToSelectedEffect();
			}else if (cameraController.isPreviewing() && isFocusSuccess()) {
				if (cameraController.getActiveEngine() == -1) {
					onLockChanged(false);
					// When autofocus starts, the tip shows a focusing message and the flow waits
					// for the type-3 event, which calls adjustTouchMargin on success; otherwise
					// adjustTouchMargin runs now.
					if(cameraController.triggerAutoFocus(false)){
						m_tipView.setText(R.string.auto_focus_ing);
					}else{
						adjustTouchMargin();
					}
				}
			}
		}
	}

	private void adjustTouchMargin()
	{
		// Resets the arrow to slot 1. With a live preview it then stops a running panorama, or
		// prepares the strip through updateEffectGrid when none runs.
		updateMoveIndicator(DeviceOrientation.getAngle(),false, 1);
		if(cameraController.isPreviewing()){
			if(cameraController.isPanoramaActive()){
				scrollToSelectedEffect();
			}else{
				updateEffectGrid();
			}
		}
	}

	@Override
	protected void onLockChanged(boolean isLock)
	{
		super.onLockChanged(isLock);
		// Marks capturing and disables the same controls as createView, plus the effect buttons,
		// whatever isLock is.
		setCapturing(true);
		flashButton.setEnabled(false);
		cameraButton.setEnabled(false);
		timeIcon.setEnabled(false);
		touchButton.setEnabled(false);
		modelController.setEffectButtonsEnabled(false);	
	}

	@Override
	public void onCaptureStart()
	{
		// Stops the panorama if one is still active when a capture start is reported.
		if (cameraController.isPanoramaActive()){
			scrollToSelectedEffect();
		}
	}

	@Override
	protected boolean isZoomAvailable()
	{
		return false;
	}

	// Got event.
	@Override
	public boolean deliver(CameraCapture.CaptureMessage msg, CameraCapture capture) 
	{
		boolean handleEvent = false;
		// Only request 1 is handled; the return value tells the caller whether this layout
		// consumed the event.
		int requestId = msg.requestId;
		if (requestId != 1) {
			return false;
		}
		int info = msg.messageType;
		switch (info) {
			// -1: capture started.
			case -1:
				handleEvent = true;
				onCaptureStart();
				resumeAudio();
				hideTopCorner(View.GONE);
				break;
			// 0: arg1 == 1 stops audio, shows controls and ends capturing; any other arg1 resumes
			// audio, hides controls and marks capturing.
			case 0:
				handleEvent = true;
				hideTopCorner(View.GONE);
				if (msg.arg1 == 1) {
					stopAudio();
					modelController.setControlsHidden(false);
					setCapturing(false);
				}else {
					resumeAudio();
					modelController.setControlsHidden(true);
					setCapturing(true);
				}
				break;
			// 1: a finished photo; the payload is handled only when it is an ImageItem, then the
			// tip and arrow are reset for the next shot.
			case 1:
				handleEvent = true;
				resumeAudio();
				onLockChanged(true);
				if (msg.payload instanceof ImageItem) {
					handleCapturedPhoto((ImageItem) msg.payload);
				}
				loadAnimations();
				break;		
			// 2: panorama progress, with arg1 as the code and arg2 as the step; events arriving
			// while the capture reports no active panorama are left unhandled.
			case 2:
				handleEvent = true;
				if (!capture.isPanoramaActive())
				{
					handleEvent = false;
					break;
				}
				int infor = msg.arg1;
				int deal = msg.arg2;
				//infor用来设置m_state的值
				if (infor == 240)	{
					if(deal == 1){
						m_state = 240;
						updateMoveIndicator(DeviceOrientation.getAngle(),false, deal);
					}
					else if(deal < 0){
						m_handler.sendEmptyMessage(2101);
					}
				}	
				else if(infor == 241)  {
					m_handler.sendEmptyMessage(2101);
				}
				else if(infor == 242)
				{
					if(m_state == 241)
						m_handler.sendEmptyMessage(2101);
					else{
						if(m_state == 240){
							m_state = 242;
							updateMoveImage(DeviceOrientation.getAngle(),m_state);
						}
						if(deal > 0){						
							updateMoveIndicator(DeviceOrientation.getAngle(),false, deal);
						}
						else if(deal < 0){
							m_handler.sendEmptyMessage(2101);
						}
					}			
					if(deal == 12)
						m_handler.sendEmptyMessage(2101);
				}
				else if(infor == 243 || infor == 244)
				{
					if(m_state != 240)
						m_handler.sendEmptyMessage(2101);
				}
				break;
			// 3: autofocus result, where arg2 == 0 means focused; success continues through
			// adjustTouchMargin, failure resets the tip and arrow.
			case 3:
				handleEvent = true;
				onLockChanged(true);
				FileLogger.verbose("PanoramaLayout", "AutoFocus = " + msg.arg1);
				boolean focused = msg.arg2 == 0;
				hideTopCorner(View.GONE);
				hideTopCornerAndAnim(View.GONE);
				overlayView.invalidate();
				if (focused) {
					adjustTouchMargin();
				} else {
					loadAnimations();
				}
				break;
			default:
				break;
		}
		return handleEvent;
	}
	
	private void onItemClick2(int rotation)
	{
		// 0 and 180 show the horizontal strip; other angles show the vertical one.
		if(rotation == 0 || rotation == 180)
		{
			m_thumbLayoutH.setVisibility(View.VISIBLE);
			m_thumbLayoutV.setVisibility(View.GONE);
		}
		else
		{
			m_thumbLayoutH.setVisibility(View.GONE);
			m_thumbLayoutV.setVisibility(View.VISIBLE);
		}
	}

	private void scrollToSelectedEffect() 
	{
		// Runs only while engine 1 is active; the end sound plays unless the "sound" preference is
		// true.
		if (cameraController != null && cameraController.getActiveEngine() == 1) {
			if (!PrefsUtil.getBoolean("sound", false)) {
				ApplicationUtils.setSoundLevel(R.raw.take_video_end);
			}
			// The result of stopPanorama decides the UI: true shows the controls and ends
			// capturing, while false keeps the controls hidden, keeps capturing and shows the
			// start tip again.
			boolean enabled = cameraController.stopPanorama();
			m_tipView.setText("");
			m_thumbLayoutH.setVisibility(View.GONE);
			m_thumbLayoutV.setVisibility(View.GONE);
			// Restores the zoom bar when starting hid it.
			if(hPanelClose)
				zoomBarLayout.setVisibility(View.VISIBLE);
			modelController.setControlsHidden(!enabled);
			if (!enabled)
				m_tipView.setText(R.string.pmk_tip_begin);
			setCapturing(!enabled);
			setEnabledFlag(true);
		}
	}
	
	private void setEnabledFlag(boolean enabled)
	{
	}

	private void updateEffectGrid() 
	{		
		// When the controller reports a panorama ready, this shows the strip for the current angle
		// and plays the start sound unless "sound" is true. It also shows the progress tip and
		// hides the controls and a visible zoom bar.
		if(cameraController.isPanoramaReady()){
				onItemClick2(DeviceOrientation.getAngle());
				setEnabledFlag(false);
				if (!PrefsUtil.getBoolean("sound", false)) {
					ApplicationUtils.setSoundLevel(R.raw.take_video_start);
				}
				m_tipView.setText(R.string.pmk_tip_process);
				if(zoomBarLayout.getVisibility() == View.VISIBLE){
					hPanelClose = true;
					zoomBarLayout.setVisibility(View.GONE);	
				}
				modelController.setControlsHidden(true);
		}
		updateMoveImage(DeviceOrientation.getAngle(),242);
	}
	
	private void updateMoveImage(int rotation, int state)
	{
		{
			// Each of the four angles sets an arrow drawable on its own strip; any other value
			// leaves both images unchanged.
			if(rotation == 90){
				m_moveImageV.setImageResource(R.drawable.move_t);
			}else if(rotation == 270){
				m_moveImageV.setImageResource(R.drawable.move_b);
			}else if(rotation == 0){
				m_moveImageH.setImageResource(R.drawable.move_r);
			}else if(rotation == 180){
				m_moveImageH.setImageResource(R.drawable.move_l);
			}
		}
	}

	private void loadAnimations() 
	{
		// Restores the start tip and puts the arrow back at slot 1.
		m_tipView.setText(R.string.pmk_tip_begin);
		updateMoveIndicator(DeviceOrientation.getAngle(),false, 1);
	}

	@Override
	public void onRotationChanged(int fromAngle, int toAngle) 
	{
		super.onRotationChanged(fromAngle, toAngle);
		// Turning the device during a panorama posts a stop.
		if (cameraController.isPanoramaActive()) {
			m_handler.sendEmptyMessage(2101);
		}
	}

	@Override
	public void animateRotation(int duration, int rotation, final int angle) 
	{
		super.animateRotation(duration, rotation, angle);
		// (rotation + 360) % 360 turns -90 into 270. The tip turns the opposite way for 90 and
		// 270, so 90 becomes 270 and 270 becomes 90; other values keep its angle.
		switch ((rotation + 360) % 360) {
		case 0:
			m_tipView.setAngle(0);
			break;
		case 90:
			m_tipView.setAngle(270);
			break;
		case 180:
			m_tipView.setAngle(180);
			break;
		case 270:
			m_tipView.setAngle(90);
			break;
		default:
			break;
		}
		// The tip then fades in over one second and stays opaque afterwards.
		Animation anim = new AlphaAnimation(0, 1);
		anim.setDuration(1000);
		anim.setFillAfter(true);
		m_tipView.startAnimation(anim);
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Nothing is handled once captureActivity is null.
		if (captureActivity == null) {
			return false;
		}
		boolean handled = true;
		switch (msg.what) {
			case 2101: // Stop Panorama.
				// Pending duplicates are dropped, so several posted stops lead to one stop call.
				m_handler.removeMessages(2101);
				if (cameraController.isPanoramaActive()) {
					scrollToSelectedEffect();
				}
				break;
			default:
				handled = super.handleMessage(msg);
				break;
		}
		return handled;
	}	
}
