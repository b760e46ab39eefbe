/*
 * Capture layout for tilt-shift shots. createView wires the direction button to a
 * DirectionController, which on each mode change calls back addTiltShiftView to put a fresh
 * TiltShiftView in the cover layout; refreshEffect pushes the current overlay type into that
 * controller. The view reports crop changes through onStateChanged, which stores them on the
 * activity, and takePhoto reads that stored CropState back into a reused
 * CameraCapture.SpecialRequest. Rotation updates are remembered so a newly built TiltShiftView
 * starts at the current orientation.
 */
package milero.activity.capture;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.alletro.CameraCapture;
import com.alletro.RotateImageView;
import com.ui.AnimationUtil;
import com.camera.anim.ApplicationUtils;
import com.camera.anim.FileLogger;
import com.camera.anim.PrefsUtil;

import milero.activity.CaptureActivity;
import milero.activity.R;
import milero.activity.edit.TiltShiftView;
import milero.activity.crop.CropOverlay;
import milero.activity.crop.CropOverlayFactory;
import milero.activity.crop.CropState;

public class TiltShiftCaptureModel extends EffectCaptureLayout 
	implements CropOverlay.CropListener{
	
	private RelativeLayout coverLayout;
	private RelativeLayout priorityLayout;
	protected RotateImageView directionButton;
	private CameraCapture.SpecialRequest priorityLayoutHelper;
	private TiltShiftView tiltShiftView;
	private DirectionController directionController;
	/**
	 * Last orientation passed to animateRotation while a crop mode was set; it starts at 0 and is
	 * applied to each new TiltShiftView.
	 */
	private int currentDegree;
	
	public TiltShiftCaptureModel(CaptureActivity activity,
			ViewGroup root, int reviewDuration, int feedbackDuration,
			int panelSwipeSensitive) {
		super(activity, root, reviewDuration, feedbackDuration, panelSwipeSensitive);
		currentDegree = 0;
		FileLogger.verbose("TiltShiftLayout", "TiltShiftCaptureModel");
	}
	
	/**
	 * directionController is created here, so refreshEffect and onClick depend on this having run.
	 * The direction button's bottom margin is the activity's top inset plus its overlay offset
	 * plus 3 dp.
	 */
	@Override
	public ViewGroup createView(CaptureActivity activity, int orientation) {
		rootView = super.createView(activity, orientation);
		coverLayout = (RelativeLayout) rootView.findViewById(R.id.layout_cover);
		directionButton = (RotateImageView) rootView.findViewById(R.id.butn_direction);
		directionButton.setOnClickListener(this);
		directionController = new DirectionController(this, directionButton);
		priorityLayout = (RelativeLayout) rootView.findViewById(R.id.layout_priority);
		AnimationUtil.setChildVisibility(rootView, R.id.layout_effect, 8);
		
		priorityLayoutHelper = new CameraCapture.SpecialRequest();
		AnimationUtil.setChildEnabled(touchButton, R.id.butn_touch, false);
		rootView.setPadding(0, 0, 0, 0);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) directionButton.getLayoutParams();
		params.bottomMargin = activity.getTopInset() + activity.getOverlayOffset() + ApplicationUtils.dpToPx(3);
		directionButton.setLayoutParams(params);
		
		if (priorityLayout != null) {
			priorityLayout.setPadding(0, 0, 0, activity.getOverlayOffset());
		}
		
		return rootView;
	}

	@Override
	public int getMode() {
		return 5;
	}

	@Override
	public void show() {
		super.show();
		
	}

	@Override
	public void hide() {
		super.hide();
	}
	
	@Override
	public void reset() {
		AnimationUtil.setChildVisibility(rootView, R.id.layout_effect, 8);
		refreshEffect();
	}


	/**
	 * Does nothing unless the camera is previewing and ready to capture and a TiltShiftView
	 * exists. Fields are copied from the CropState: x = 40, y = 25 and angle = 30 give width 25,
	 * height 60 and cropTop 120, while an angle of 120 gives cropTop 30.
	 */
	@Override
	protected void takePhoto() {
		if (cameraController == null || 
				cameraController.isPreviewing() == false || 
				cameraController.isCaptureReady() == false || 
				tiltShiftView == null) {
			return;
		}
		muteShutterIfSilent(PrefsUtil.getBoolean("sound", false));
    	setCapturing(false);
		CropState cs = captureActivity.getCurrentMode();
		priorityLayoutHelper.width = (int)(cs.getY());
		priorityLayoutHelper.height = 100 - (int)(cs.getX());
		priorityLayoutHelper.cropTop = (cs.getAngle() + 90) % 180;
		priorityLayoutHelper.cropLeft = cs.getWidth();
		// cropRight is 1 only for mode 3, and zoomRatio is set only for mode 2; the request is
		// reused from shot to shot, so both start over.
		priorityLayoutHelper.cropRight = 0;
		priorityLayoutHelper.zoomRatio = 0;
		if(cs.getMode() == 3){
			priorityLayoutHelper.cropRight = 1;
		}else if(cs.getMode() == 2){
			priorityLayoutHelper.zoomRatio = cs.getRatio();
		}
		priorityLayoutHelper.captureType = 5;
		priorityLayoutHelper.effectId = 1041;
		cameraController.takePicture(priorityLayoutHelper);
	}
	
	/**
	 * setMode ignores an unchanged type, so the TiltShiftView is rebuilt here only when
	 * CropOverlayFactory.currentType differs from the controller's mode. Effect buttons stay
	 * disabled in this layout.
	 */
	@Override
	protected void refreshEffect() {
		super.refreshEffect();
		super.updateFocusState(0, false, false, 0);
		if(captureActivity.getCurrentMode() != null){
			directionController.setMode(CropOverlayFactory.currentType);
		}
		modelController.setButtonsEnabled(true);
		modelController.setEffectButtonsEnabled(false);
	}
	
	@Override
	protected void setCapturing(boolean val) {
		super.setCapturing(val);
		modelController.setEffectButtonsEnabled(false);
	}

	/**
	 * v is the button's counter-rotation, 360 minus the orientation: 90 gives 270 and 0 gives 360.
	 * Any orientation outside the four cases leaves v at 0.
	 */
	@Override
	protected void animateRotation(int duration, int orientation, int degree) {
		int v = 0;
		switch (orientation) {
		case 0:
			v = 360;
			break;
		case 90:
			v = 270;
			break;
		case 180:
			v = 180;
			break;
		case 270:
			v = 90;
			break;
		}
		super.animateRotation(duration, orientation, degree);
		if (directionButton != null) {
			directionButton.setDegree(v);
		}
		
		if(captureActivity.getCurrentMode() != null){
			currentDegree = orientation;
			if(tiltShiftView != null){
				tiltShiftView.updateParams(duration, orientation, degree);
			}
		}
	}
	
	@Override
	public boolean onFling2(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY, View view) {
		return false;
	}
	
	/**
	 * Replaces whatever the cover layout holds with a new TiltShiftView sized to this layout's
	 * width and height, then applies the stored orientation with zero duration.
	 */
	protected void addTiltShiftView(byte mode) {
		tiltShiftView = new TiltShiftView(captureActivity, mode, this, true, this);
		tiltShiftView.setSingleTapListener(new TapListener());
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		params.addRule(RelativeLayout.ALIGN_TOP);
		tiltShiftView.setLayoutParams(params);
		coverLayout.removeAllViews();
		coverLayout.addView(tiltShiftView);
		if(tiltShiftView != null){
			tiltShiftView.updateParams(0, currentDegree, 0);
		}
	}

	@Override
	public void onStateChanged(CropState cs) {
		captureActivity.setCurrentMode(cs);
	}
	
	@Override
	public void hideControls() {
		super.hideControls();
		if(directionButton != null){
			directionButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void showControls() {
		super.showControls();
		if(effectDrawer != null){
			effectDrawer.setVisibility(View.GONE);
		}
		if(directionButton != null){
			directionButton.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * The direction button cycles overlay types; every other click goes to the superclass handler.
	 */
	@Override
	public void onClick(View view) {
		if(view.getId() == R.id.butn_direction){
			directionController.cycleMode();
		}else{
			super.onClick(view);
		}
	}
	
	/**
	 * Keeps the overlay's touch handling in step with the visibility of the on-screen buttons.
	 */
	@Override
	protected void updateOnScreenButtons(boolean visible) {
		super.updateOnScreenButtons(visible);
		if(tiltShiftView != null){
			tiltShiftView.setEnabled(visible);
		}
	}
	
	private class TapListener implements TiltShiftView.SingleTapListener {
		@Override
		public void onSingleTap() {
			showZoomBar(false);
		}
	}
	
}
