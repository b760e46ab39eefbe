/*
 * Shows a captured photo full-screen with four buttons on a frame strip laid out for the device
 * angle, and reports the clicked item to an OnItemClickListener. createView builds the views and
 * loads bitmaps. layoutForAngle positions the strip and buttons and reruns when animateRotation
 * sees a new angle, and hide detaches and recycles every bitmap. Pressing the photo uses handler
 * messages 0 and 1, sent after 200 ms, to swap between the image at the working path and the one
 * at the output path. While the working image is up, clicks are ignored.
 */
package milero.activity.capture;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.InputStream;

import com.alletro.ImageItem;
import com.ui.FaceRectView;
import com.camera.anim.BitmapUtils;
import com.camera.anim.FileLogger;
import com.camera.anim.FileUtils;

import milero.activity.CaptureActivity;
import milero.activity.R;

/**
 * The overlay widget for preview page.
 */
public class PreviewLayout extends ClickableOverlay implements View.OnClickListener, View.OnTouchListener {
	// The drawables of preview buttons.
	private static final int[] BUTTON_DRAWABLES = new int[] { 	R.drawable.gallery_captrue_portrait,
	                                                           	R.drawable.gallery_delete_portrait,
	                                                           	R.drawable.gallery_frame_portrait,
	                                                           	R.drawable.gallery_share_portrait 	};

	// The aspect ratio of the back view.
	private static int aspectDenominator = 433;
	/**
	 * layoutForAngle sets the strip's thickness to its length times aspectNumerator /
	 * aspectDenominator, using integer division.
	 */
	private static int aspectNumerator = 73;
	
	// The drawables.
	private Bitmap frameBitmap;
	private Bitmap lightBitmap;
	/**
	 * Decoded photo currently shown; replaced on each loadPreview and recycled in hide.
	 */
	private Bitmap previewBitmap;
	/**
	 * One bitmap per entry of BUTTON_DRAWABLES; every button array shares that length, so each
	 * button gets a quarter of the strip.
	 */
	private Bitmap[] buttonBitmaps;
	
	// The view holders.
	private CaptureControls controller;
	private FaceRectView backView;
	private FaceRectView lightView;
	private FaceRectView previewView;
	private FaceRectView[] buttonViews;
	
	// The temporary variables.
	private Rect backRect;
	private Rect touchRect;
	/**
	 * Button bounds in overlay coordinates, rewritten by layoutForAngle and read when placing the
	 * touch highlight.
	 */
	private Rect buttonRects[];
	private ImageItem photoInfo;
	/**
	 * isPreviewing is true while the working-path image is shown. isDisabled is set by hide and
	 * cleared by show, and it blocks touch, click and message handling.
	 */
	private boolean isPreviewing, isDisabled;
	/**
	 * Normalised angle last laid out, so animateRotation relays out only on a change.
	 */
	private int currentAngle;
	private CaptureActivity activity2;
	private PreviewLayout.OnItemClickListener listener;
	
	// listener
	public interface OnItemClickListener {
		public void onClick(int item, CaptureOverlay overlay);
	}
	
	// Create the overlay.
	@Override
	protected ViewGroup createView(CaptureActivity activity, int ignored) {
		// Save the member variables.
		activity2 = activity;
		// activity2 must be set before loading, because loadBitmap reads resources through it.
		controller = activity2.getControlPanel();

		// Initialize the buffer arrays.
		buttonBitmaps = new Bitmap[BUTTON_DRAWABLES.length];
		buttonRects = new Rect[BUTTON_DRAWABLES.length];
		for (int i = 0; i < BUTTON_DRAWABLES.length; i++) {
			buttonRects[i] = new Rect();
		}
		buttonViews = new FaceRectView[BUTTON_DRAWABLES.length];

		// Initialize the temporary variables.
		backRect = new Rect();
		touchRect = new Rect();
		
		// Create the overlay view.
		FrameLayout.LayoutParams lp;
		FrameLayout layout = new FrameLayout(activity);
		layout.setBackgroundResource(R.drawable.black_bg);
		
		// Add the preview view.
		previewView = new FaceRectView(activity);
		// Children are added bottom to top: photo, strip, buttons, then the highlight, which
		// therefore draws over the buttons.
		layout.addView(previewView);
		lp = (FrameLayout.LayoutParams) previewView.getLayoutParams();
		if (lp != null) {
			lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
			lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
			previewView.setLayoutParams(lp);
		}		
		
		// Add the back view.
		backView = new FaceRectView(activity);
		layout.addView(backView);
		
		// Add the button views.
		for (int i = 0; i < BUTTON_DRAWABLES.length; i++) {
			buttonViews[i] = new FaceRectView(activity);
			layout.addView(buttonViews[i]);
		}
		
		// Add the light view.
		lightView = new FaceRectView(activity);
		layout.addView(lightView);
		lightView.setVisibility(View.GONE);

		// Add listeners.
		previewView.setOnTouchListener(this);
		previewView.setOnClickListener(this);
		for (int i = 0; i < BUTTON_DRAWABLES.length; i++) {
			buttonViews[i].setOnClickListener(this);
			buttonViews[i].setOnTouchListener(this);
		}

		// Load all bitmaps.
		for (int i = 0; i < BUTTON_DRAWABLES.length; i++) {
			// Bitmaps are decoded only when absent or recycled.
			if (buttonBitmaps[i] == null || buttonBitmaps[i].isRecycled()) {
				buttonBitmaps[i] = loadBitmap(BUTTON_DRAWABLES[i]);
			}
			buttonViews[i].setImageBitmap(buttonBitmaps[i]);
		}
		// backView and lightView receive their bitmap only when it is newly decoded.
		if (frameBitmap == null || frameBitmap.isRecycled()) {
			frameBitmap = loadBitmap(R.drawable.frame_preview_tool);
			backView.setBackgroundBitmap(frameBitmap);
		}
		if (lightBitmap == null || lightBitmap.isRecycled()) {
			lightBitmap = loadBitmap(R.drawable.light);
			lightView.setBackgroundBitmap(lightBitmap);
		}
		
		// Layout the overlay.
		currentAngle = DeviceOrientation.getAngle();
		layoutForAngle(currentAngle);
		return layout;
	}
	
	// Show the overlay.
	@Override
	public void show() {
		super.show();
		isDisabled = false;
		// The other capture buttons are disabled while the preview is up, and hide enables them
		// again.
		controller.setButtonsEnabled(false);
	}

	// Hide the overlay, and all resources will be released.
	@Override
	public void hide() {
		isDisabled = true;
		controller.setButtonsEnabled(true);
		// Pending swaps are dropped and listeners detached, and each view lets go of its bitmap
		// before that bitmap is recycled and nulled.
		handler.removeMessages(0);
		handler.removeMessages(1);
		previewView.setOnTouchListener(null);
		previewView.setOnClickListener(null);
		for (int i = 0; i < BUTTON_DRAWABLES.length; i++) {
			buttonViews[i].setImageBitmap(null);
		}
		backView.setBackgroundBitmap(null);
		lightView.setBackgroundBitmap(null);
		previewView.setImageBitmap(null);
		for (int i = 0; i < BUTTON_DRAWABLES.length; i++) {
			BitmapUtils.recycleBitmap(buttonBitmaps[i]);
			buttonBitmaps[i] = null;
		}
		BitmapUtils.recycleBitmap(frameBitmap);
		BitmapUtils.recycleBitmap(lightBitmap);
		BitmapUtils.recycleBitmap(previewBitmap);
		frameBitmap = null;
		lightBitmap = null;
		previewBitmap = null;
		super.hide();
	}

	// Load the preview bitmap.
	private void loadPreview(String path, int rotation) {
		// An unreadable size leaves the current preview untouched.
		BitmapUtils.Size2 size = BitmapUtils.getImageSize(path);
		if (size == null) {
			return;
		}
		// Uses the overlay's configured size, or the view's measured size when either side is
		// unset.
		int maxWidth = width;
		int maxHeight = height;
		if (maxWidth <= 0 || maxHeight <= 0) {
			maxWidth = overlayView.getWidth();
			maxHeight = overlayView.getHeight();
		}
		int sourceWidth = size.width;
		int sourceHeight = size.height;
		// At 90 or 270 the source sides are swapped, so fitting uses the shape as displayed.
		if (rotation == 0 || rotation == 180) {
			sourceWidth = size.width;
			sourceHeight = size.height;
		} else {
			sourceWidth = size.height;
			sourceHeight = size.width;			
		}
		int newWidth = maxWidth;
		int newHeight = maxHeight;
		// Fits the photo inside the box keeping its shape. A 4000x3000 photo at 90 becomes
		// 3000x4000; in a 1080x1920 box, 3000*1920 is not below 4000*1080, so the height becomes
		// 4000*1080/3000 = 1440 and the padding is 0 by 240.
		if (sourceWidth * newHeight < sourceHeight * newWidth) {
			newWidth = sourceWidth * newHeight / sourceHeight;
		} else {
			newHeight = sourceHeight * newWidth / sourceWidth;
		}
		int paddingX = (maxWidth - newWidth) / 2;
		int paddingY = (maxHeight - newHeight) / 2;
		BitmapUtils.recycleBitmap(previewBitmap);
		// The old bitmap is recycled first; the new one is decoded with newWidth * newHeight as
		// its pixel budget, 1,555,200 in that example.
		previewBitmap = BitmapUtils.decodeWithBudget(path, newWidth * newHeight, Bitmap.Config.ARGB_8888);
		previewView.setImageBitmap(previewBitmap);
		previewView.setImageAngle(rotation);
		previewView.setPadding(paddingX, paddingY, paddingX, paddingY);
	}

	@Override
	public void animateRotation(int duration, int rotation, int angle) {
		// Normalises negative rotations, such as -90 to 270.
		int rot = (rotation + 360) % 360;
		if (rot != currentAngle) {
			currentAngle = rot;
			layoutForAngle(currentAngle);
		}
	}

	// On show event.
	@Override
	public void onShow() {
		// Reattaches the photo listeners that hide removes.
		previewView.setOnTouchListener(this);
		previewView.setOnClickListener(this);
	}
	
	// Load the bitmap command.
	private Bitmap loadBitmap(int id) {
		// Returns null when the resource cannot be opened or decoded; the stream is closed
		// whenever it was opened.
		Bitmap bitmap = null;
		InputStream stream = null;
		try {
			stream = activity2.getResources().openRawResource(id);
			bitmap = BitmapUtils.decodeStream(stream, null);
		} catch (Exception ex) {
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (Exception ex) {
				}
			}
		}
		return bitmap;
	}
	
	// Layout all views for the angle.
	private void layoutForAngle(int angle) {
		int buttonSize;
		int marginSize;
		int windowWidth = width;
		int windowHeight = height;
		// Falls back to the view's measured size when either configured side is 0.
		if (windowWidth * windowHeight == 0) {
			windowWidth = overlayView.getWidth();
			windowHeight = overlayView.getHeight();			
		}
		// The strip length is three quarters of the short side, its thickness is that times
		// 73/433, and its gap to the edge is a twelfth of the short side. For 1080x1920 at angle 0
		// this gives 810 by 136, placed at (135, 1694) after a 90 px gap.
		int shortEdge = Math.min(windowWidth, windowHeight);
		int shortEdge2 = shortEdge * 3 / 4;
		int longEdge2 = shortEdge2 * aspectNumerator / aspectDenominator;
		int safeGap = shortEdge / 12;
		switch (angle) {
		case 0:
			backRect.left = 0;
			backRect.top = 0;
			backRect.right = shortEdge2;
			backRect.bottom = longEdge2;			
			backRect.offset((windowWidth - shortEdge2) / 2, windowHeight - safeGap - longEdge2);
			// Each button gets a 202 px cell and a centred square half that wide, so button 0 is
			// (50,17)-(151,118) before the offset moves it onto the strip and along by i cells.
			buttonSize = backRect.width() / 4;
			marginSize = backRect.height();
			int size1 = buttonSize / 2;
			for (int i = 0; i < BUTTON_DRAWABLES.length; i++) {
				buttonRects[i].left = (buttonSize - size1) / 2;
				buttonRects[i].right = (buttonSize + size1) / 2;	
				buttonRects[i].top = (marginSize - size1) / 2;
				buttonRects[i].bottom = (marginSize + size1) / 2;
				buttonRects[i].offset(backRect.left + i * buttonSize, backRect.top);
			}
			break;
		// At 90 the strip stands upright on the left, with cells stacked from the top.
		case 90:
			backRect.left = 0;
			backRect.top = 0;
			backRect.right = longEdge2;
			backRect.bottom = shortEdge2;			
			backRect.offset(safeGap, (windowHeight - shortEdge2) / 2);	
			buttonSize = backRect.width();
			marginSize = backRect.height() / 4;
			int size2 = marginSize / 2;
			for (int i = 0; i < BUTTON_DRAWABLES.length; i++) {
				buttonRects[i].left = (buttonSize - size2) / 2;
				buttonRects[i].right = (buttonSize + size2) / 2;	
				buttonRects[i].top = (marginSize - size2) / 2;
				buttonRects[i].bottom = (marginSize + size2) / 2;
				buttonRects[i].offset(backRect.left, backRect.top + i * marginSize);
			}
			break;
		// At 180 the strip sits at the top, and j counts down so button 0 takes the rightmost
		// cell.
		case 180:
			backRect.left = 0;
			backRect.top = 0;
			backRect.right = shortEdge2;
			backRect.bottom = longEdge2;			
			backRect.offset((windowWidth - shortEdge2) / 2, safeGap);	
			buttonSize = backRect.width() / 4;
			marginSize = backRect.height();
			int size3 = buttonSize / 2;
			for (int i = 0, j = BUTTON_DRAWABLES.length - 1; i < BUTTON_DRAWABLES.length; i++, j--) {
				buttonRects[i].left = (buttonSize - size3) / 2;
				buttonRects[i].right = (buttonSize + size3) / 2;	
				buttonRects[i].top = (marginSize - size3) / 2;
				buttonRects[i].bottom = (marginSize + size3) / 2;
				buttonRects[i].offset(j * buttonSize + backRect.left, backRect.top);
			}
			break;
		// At 270 the strip is on the right, and button 0 takes the bottom cell.
		case 270:
			backRect.left = 0;
			backRect.top = 0;
			backRect.right = longEdge2;
			backRect.bottom = shortEdge2;			
			backRect.offset(windowWidth - safeGap - longEdge2, (windowHeight - shortEdge2) / 2);			
			buttonSize = backRect.width();
			marginSize = backRect.height() / 4;
			int size4 = marginSize / 2;
			for (int i = 0, j = BUTTON_DRAWABLES.length - 1; i < BUTTON_DRAWABLES.length; i++, j--) {
				buttonRects[i].left = (buttonSize - size4) / 2;
				buttonRects[i].right = (buttonSize + size4) / 2;	
				buttonRects[i].top = (marginSize - size4) / 2;
				buttonRects[i].bottom = (marginSize + size4) / 2;
				buttonRects[i].offset(backRect.left, j * marginSize + backRect.top);
			}
			break;
		default:
			break;
		}
		backView.setImageAngle(angle);
		layoutView(backView, backRect);
		FileLogger.verbose("PreviewLayout", String.format("backRect = (%d, %d, %d, %d)",
				backRect.left, backRect.top, backRect.right, backRect.bottom));
		for (int i = 0; i < BUTTON_DRAWABLES.length; i++) {
			buttonViews[i].setImageAngle(angle);
			layoutView(buttonViews[i], buttonRects[i]);
		}
		// The highlight gets the angle here; its bounds are set on touch.
		lightView.setImageAngle(angle);
	}

	// Set the layout params.
	private void layoutView(View view, Rect rect) {
		FrameLayout.LayoutParams lp;
		// Does nothing when the view has no layout params; otherwise places it at rect, anchored
		// top-left in the frame.
		lp = (FrameLayout.LayoutParams) view.getLayoutParams();
		if (lp != null) {
			lp.width = rect.width();
			lp.height = rect.height();
			lp.leftMargin = rect.left;
			lp.topMargin = rect.top;
			lp.gravity = Gravity.TOP | Gravity.LEFT;
			view.setLayoutParams(lp);
		}
	}
	
	// Scale the touched button rectangle.
	private void scaleRect(Rect rect, float sx, float sy) {
		// Scales about the centre and truncates to int; at scale 3, (50,17)-(151,118), centred at
		// (100.5, 67.5), becomes (-51,-84)-(252,219).
		float ctx = rect.exactCenterX();
		float cty = rect.exactCenterY();
		float nw = rect.width() * sx;
		float nh = rect.height() * sy;
		rect.set((int) (ctx - nw / 2), (int) (cty - nh / 2), (int) (ctx + nw / 2), (int) (cty + nh / 2));
	}

	// On touch the view.
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (!isDisabled) {
			if (v == previewView) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Pressing the photo cancels a pending return and shows the working image
					// after 200 ms if its file exists.
					handler.removeMessages(1);
					if (FileUtils.fileExists(photoInfo.getWorkingPath())) {
						handler.sendEmptyMessageDelayed(0, 200);
					}
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
					// Releasing cancels a pending working-image swap and returns to the output
					// image after 200 ms if that file exists.
					handler.removeMessages(0);
					if (FileUtils.fileExists(photoInfo.getOutputPath())) {
						handler.sendEmptyMessageDelayed(1, 200);
					}
					break;
				}
			} else {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Pressing a button shows the highlight over three times the button's bounds
					// until release.
					for (int i = 0; i < BUTTON_DRAWABLES.length; i++) {
						if (buttonViews[i] == v) {
							touchRect.set(buttonRects[i]);
							scaleRect(touchRect, 3, 3);
							layoutView(lightView, touchRect);
							lightView.setVisibility(View.VISIBLE);
						}
					}
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
					lightView.setVisibility(View.GONE);
					break;
				}			
			}
		}
		// Returning false lets the click listeners still receive the gesture.
		return false;
	}
	
	// On click the button or overlay; anything but a button reports item 0.
	@Override
	public void onClick(View v) {
		if (!isDisabled && !isPreviewing) {
			// Pending swaps are cancelled before the listener runs.
			handler.removeMessages(1);
			handler.removeMessages(0);
			int item = 0;
			for (int i = 0; i < BUTTON_DRAWABLES.length; i++) {
				if (buttonViews[i] == v) {
					item = i;
					break;
				}
			}
			if (listener != null) {
				listener.onClick(item, this);
			}
		}
	}
	
	// Locked the overlay.
	@Override
	public boolean isLocked() {
		// Every call reports item 0 to the listener and answers true.
		if (listener != null) {
			listener.onClick(0, this);
		}
		return true;
	}

	// Receive message, to refresh the preview image.
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			if (!isDisabled && FileUtils.fileExists(photoInfo.getWorkingPath())) {
				// The working image is shown at 90 unless photoInfo.copied, and then at (360 -
				// sceneMode) % 360; sceneMode 90 gives 270. isPreviewing then blocks clicks until
				// message 1.
				int orientation = 90;
				if (photoInfo.copied) {
					orientation = (360 - photoInfo.sceneMode) % 360;
				}
				loadPreview(photoInfo.getWorkingPath(), orientation);
				isPreviewing = true;			
			}
			break;
		case 1:
			if (!isDisabled && FileUtils.fileExists(photoInfo.getOutputPath())) {
				// The output image uses the sceneMode angle and ends the previewing state.
				int orientation = (360 - photoInfo.sceneMode) % 360;
				loadPreview(photoInfo.getOutputPath(), orientation);
				isPreviewing = false;
			}
			break;
		}
		// Every message is reported as handled, including unknown ones.
		return true;
	}

	protected PreviewLayout(CaptureActivity activity, ViewGroup parent, View anchor, int overlayId,
			ImageItem photo, OnItemClickListener listener) {
		super(activity, parent, anchor, overlayId);
		// Stores the photo and listener; createView builds the views later.
		this.photoInfo = photo;
		this.listener = listener;
	}
}
