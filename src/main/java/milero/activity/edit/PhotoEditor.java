/*
 * Edits a photo shown in an ImageView: it decodes a downsampled source bitmap, renders levels,
 * point adjustments, effects, rotation, flip and crop onto a display bitmap, and keeps each saved
 * step as a HistoryEntry for undo, redo and export. The constructor reads the image size and EXIF
 * orientation through prepareImage. attachLayout must then run once the parent layout has been
 * measured, so the view size is known before loadBitmap and decodeImage pick the on-screen image
 * size. Edit calls update the level fields and rebuild displayBitmap from sourceBitmap through
 * render or applyEffects. save writes the before and after states as JPEG files, pushes a
 * HistoryEntry and makes the result the new source. exportImage replays the undo stack on a
 * background thread through an EditEngine and reports back through the handler.
 */
package milero.activity.edit;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.camera.anim.ApplicationUtils;
import com.camera.anim.BitmapUtils;
import com.camera.anim.BitmapUtils.Size2;
import com.camera.anim.MediaFiles;
import com.database.ImageIndex;
import com.database.MediaCache;
import com.exif.ExifWrapper;
import com.rensabex.BitmapEngine;
import com.rensabex.EditEngine;
import com.rensabex.EffectEngine;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import milero.activity.crop.CropState;

public class PhotoEditor {
  /**
   * Length of effectLevels; slot i of effectLevels is applied with the engine type in
   * effectTypes[i].
   */
  private static final int EFFECT_TYPE_COUNT = 4;
  private static final int EFFECT_R = 128;
  private static final int EFFECT_S = 127;
  private static final int EFFECT_T = 126;
  private static final int EFFECT_VIGNETTE_INNER = 129;
  /**
   * Slot order matters: applyEffects and HistoryEntry.render walk this array by index, so slot 0
   * uses EFFECT_T and slot 1 uses EFFECT_VIGNETTE_INNER, and effects are applied in this order.
   */
  private static final int[] effectTypes = {
    EFFECT_T,
    EFFECT_VIGNETTE_INNER,
    EFFECT_R,
    EFFECT_S
  };

  private EditListener listener;
  private Handler handler;
  private ImageView imageView;
  private String imagePath;
  private String savePath;
  /**
   * EXIF orientation read in prepareImage; values 5 to 8 make prepareImage swap the width and
   * height.
   */
  private int orientation;
  /**
   * Compared with getRotation in isRotated90.
   */
  private int initialRotation;

  /**
   * Size of the decoded source after the orientation swap and halving; save, undo and redo
   * overwrite it with crop sizes.
   */
  private Size2 imageSize;
  private Size2 previewSize;
  /**
   * Crop in imageSize pixels, rounded from cropRectF; both are null when no crop is set.
   */
  private Rect cropRect;
  private RectF cropRectF;
  /**
   * Size on screen before the latest rotate or crop, or -1 when none was captured; save records it
   * in the HistoryEntry and resets it to -1.
   */
  private int savedWidth = -1;
  private int savedHeight = -1;
  /**
   * Area left for the image inside the parent layout after padding and margins, set by
   * attachLayout.
   */
  private int viewWidth;
  private int viewHeight;
  /**
   * Size in view pixels of the image rect on screen; it drives resizeView, getImageRect and the
   * crop mappings.
   */
  private int imageWidth;
  private int imageHeight;
  private int marginLeft;
  private int marginTop;

  /**
   * Integer.MIN_VALUE means "not set" for each of these; the setters turn a level of 0 into that
   * value.
   */
  private int levelR;
  private int levelS;
  private int levelT;
  private int adjustType;
  private int[] adjustParams;
  private int[] effectLevels;
  /**
   * Degrees from 0 to 359 collected while levelS is set; with levelS unset, rotation goes into
   * baseRotation instead, and getRotation adds the two.
   */
  private int pendingRotation;
  private int baseRotation;
  /**
   * Flip bits are combined with XOR, so 1 and 2 together give 3; the code turns a combined 3 into
   * a 180 degree rotation.
   */
  private int flipMode;
  private int pendingFlip;
  /**
   * While true, the touch listener skips the before/after toggle; attachLayout clears it.
   */
  private boolean notReady;
  private CropState effectSettings;
  /**
   * prepareImage halves the image until width times height fits this limit; it rises to 8MP when
   * the heap limit exceeds 50 MB.
   */
  private int maxPixels = 5 * 1024 * 1024; // 5MP
  /**
   * undoStack holds saved steps in save order; redoStack holds undone steps and is released at the
   * start of each render or applyEffects call.
   */
  private List undoStack = new ArrayList();
  private List redoStack = new ArrayList();
  /**
   * sourceBitmap is the state before the current edits, displayBitmap carries them, and
   * renderBitmap is the copy showBitmap puts in the view.
   */
  private Bitmap sourceBitmap;
  private Bitmap displayBitmap;
  private Bitmap renderBitmap;
  /**
   * Bitmap from which applyPointEffectMode computes the shift parameters; it is copied from
   * displayBitmap once and reused until recycled.
   */
  private Bitmap previewBitmap;
  /**
   * One plus the number of halvings done in prepareImage; export decodes the file with this value.
   */
  private int sampleSize;
  /**
   * rotate and flip drop any call made within 330 ms of the last accepted one, which covers their
   * 300 ms animations.
   */
  private long lastActionTime;

  public PhotoEditor(
      ImageView view, String imagePath, Handler handler, EditListener listener) throws IOException {
    // notReady starts true, so touches are not handled until attachLayout runs; prepareImage must
    // succeed before setup, or construction fails with IOException.
    this.imageView = view;
    this.listener = listener;
    this.handler = handler;

    notReady = true;
    if (!prepareImage(imagePath)) {
      throw new IOException("can't get image size, imagePath : " + imagePath);
    }
    setup();
  }

  /**
   * Reads the image size from the file header and reduces it to fit maxPixels, recording
   * sampleSize and a separate previewSize copy; returns false when the size cannot be read.
   */
  private boolean prepareImage(String imagePath) {
		this.imagePath = imagePath;
		imageSize = BitmapUtils.getImageSize(this.imagePath);
		if (imageSize != null) {
			// Larger heaps allow 8MP; for example a 4000x3000 image (12,000,000 pixels) is above
			// both the 5,242,880 and the 8,388,608 limit.
			if (Runtime.getRuntime().maxMemory() > 50 * 1024 * 1024) {
				maxPixels = 8 * 1024 * 1024; //8MP
			}

			orientation = ExifWrapper.readOrientation(imagePath);
			Log.v(this.getClass().getSimpleName(),
					"orientation : " + ExifWrapper.readOrientation(imagePath));
			// EXIF orientations 5 to 8 turn the image a quarter turn, so the upright width and
			// height are swapped.
			if (orientation == 6 || orientation == 8 || orientation == 5
					|| orientation == 7) {
				int temp = imageSize.height;
				imageSize.height = imageSize.width;
				imageSize.width = temp;
			}
			// Each pass halves both sides and adds one to sampleSize, so halvings equal sampleSize
			// - 1; for example 4000x3000 becomes 2000x1500 (3,000,000 pixels) with sampleSize 2.
			// The clamps keep each side at 1 or more.
			sampleSize = 1;
			while (imageSize.height * imageSize.width > maxPixels) {
				sampleSize++;
				imageSize.height = imageSize.height >> 1;
				imageSize.width = imageSize.width >> 1;
				if (imageSize.height < 1)
					imageSize.height = 1;
				if (imageSize.width < 1)
					imageSize.width = 1;
			}
			previewSize = new Size2(imageSize.width, imageSize.height);
		}

		return (imageSize != null);
	}

  /**
   * Attach to layout.
   * 
   * @param layout The parent layout
   * @return true if the image was decoded right away.
   */
  public boolean attachLayout(RelativeLayout layout) {
    // Get layout parameters.
    viewHeight = layout.getHeight() - layout.getPaddingTop() - layout.getPaddingBottom();
    viewWidth = layout.getWidth() - layout.getPaddingLeft() - layout.getPaddingRight();

    // Margins are subtracted so viewWidth and viewHeight describe the space the image may take;
    // marginLeft and marginTop are kept for getImageRect. The cast assumes the view sits in a
    // RelativeLayout.
    RelativeLayout.LayoutParams margins = (LayoutParams) imageView.getLayoutParams();
    if (null != margins) {
      marginLeft = margins.leftMargin;
      marginTop = margins.topMargin;
      viewWidth -= (margins.leftMargin + margins.rightMargin);
      viewHeight -= (margins.bottomMargin + margins.topMargin);
      imageView.setLayoutParams(margins);
    }

    // Returns true only when the image was decoded on this thread; otherwise listener.onLoaded
    // reports the result later.
    notReady = false;
    return loadBitmap();
  }

  /**
   * Resets levels, adjust type and effect slots to Integer.MIN_VALUE and installs a touch listener
   * that shows the before image while the view is pressed.
   */
  private void setup() {
    levelR = Integer.MIN_VALUE;
    levelS = Integer.MIN_VALUE;
    levelT = Integer.MIN_VALUE;
    adjustType = Integer.MIN_VALUE;
    pendingRotation = 0;
    baseRotation = 0;
    effectSettings = null;

    effectLevels = new int[EFFECT_TYPE_COUNT];
    for (int i = 0; i < EFFECT_TYPE_COUNT; i++) {
      effectLevels[i] = Integer.MIN_VALUE;
    }
    imageView.setOnTouchListener(new OnTouchListener() {
      boolean pressed = false;

      @SuppressLint("ClickableViewAccessibility")
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // The listener gets ACTION_DOWN first; when it returns true, the event is consumed and no
        // toggle happens.
        boolean ret = false;
        if (event.getAction() == MotionEvent.ACTION_DOWN && listener != null
            && listener.onEditTouch(event)) {
          ret = true;
        } else if (!notReady) {
          switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
              // With saved history, pressing shows sourceBitmap and releasing shows displayBitmap
              // again; pressed makes sure each press swaps once and each release only undoes a
              // swap that happened.
              if (!pressed && hasHistory(true, true)) {
                if (sourceBitmap != null) {
                  imageView.setImageBitmap(sourceBitmap);
                  pressed = true;
                  ret = true;
                }
              }
              break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
              if (pressed) {
                imageView.setImageBitmap(displayBitmap);
                pressed = false;
                ret = true;
              }
              break;
            default:
              break;
          }
        }
        return ret;
      }
    });
  }

  /**
   * Rebuilds displayBitmap from sourceBitmap when it is missing or recycled, trying ARGB_8888
   * first and RGB_565 after an OutOfMemoryError, then shows it.
   */
  public void updatePreview() {
	  if(displayBitmap == null || displayBitmap.isRecycled()){
		  if(sourceBitmap != null){
			  try{
				  displayBitmap = sourceBitmap.copy(Config.ARGB_8888, true);
			  }catch(OutOfMemoryError e){
				  displayBitmap = sourceBitmap.copy(Config.RGB_565, true);
				  e.printStackTrace();
			  }
		  }
	  }
    showBitmap(displayBitmap);
  }

  /**
   * Resizes the view to imageWidth by imageHeight and shows a fresh ARGB copy of bitmap; the
   * previous copy is recycled first, and if the copy fails, bitmap itself is shown.
   */
  private void showBitmap(Bitmap bitmap) {
    if (bitmap != null) {
      updateViewSize(imageWidth, imageHeight);
      BitmapUtils.recycleBitmap(renderBitmap);
      try {
        renderBitmap = bitmap.copy(Config.ARGB_8888, true);
      } catch (OutOfMemoryError e) {
        renderBitmap = null;
        e.printStackTrace();
      }
      imageView.setImageBitmap(renderBitmap != null ? renderBitmap : bitmap);
      imageView.invalidate();
    }
  }

  /**
   * Set effect "S" level.
   * 
   * @param level The effect level.
   */
  public void setLevelS(int level) {
    // A level of 0 clears the setting. On a change, the pending rotation and flip are baked into
    // sourceBitmap and folded into baseRotation and flipMode before the view is rendered again.
    if (level == 0) {
      level = Integer.MIN_VALUE;
    }
    if (level != levelS) {
      levelS = level;
      if (pendingRotation != 0) {
        // Normalize rotate and flip.
        if (pendingRotation == 90 || pendingRotation == 270) {
          if (flipMode == 1 || flipMode == 2) {
            flipMode = (~flipMode) & 3;
          }
        }
        sourceBitmap = FilterUtils.scaleBitmap(sourceBitmap, pendingRotation);
        // For example, baseRotation 90 with pendingRotation 270 gives 0.
        baseRotation = (baseRotation + pendingRotation) % 360;
      }
      if (pendingFlip != 0) {
        flipMode ^= pendingFlip;
        BitmapEngine.flip(sourceBitmap, pendingFlip);
      }
      pendingRotation = 0;
      pendingFlip = 0;
      refreshView();
    }
  }

  /**
   * Apply effects
   * 
   * @param level to be applied.
   * @param type The effect type.
   */
  public void setEffectLevel(int level, byte type) {
    // type -1 clears all four slots; any other type indexes effectLevels directly, so it must be 0
    // to 3.
    if (type == -1) {
      for (int i = 0; i < EFFECT_TYPE_COUNT; i++) {
        effectLevels[i] = Integer.MIN_VALUE;
      }
    } else {
      int effectLevel = level;
      // Slots 0 and 1 raise levels 0 to 4 up to 5; for example 3 becomes 5, while 7 and -1 pass
      // unchanged.
      if (type == 0 || type == 1) {
        if (level > -1 && level < 5) {
          effectLevel = 5;
        }
      }
      effectLevels[type] = effectLevel;
    }
    applyEffects(null);
    showBitmap(displayBitmap);
  }

  /**
   * Clears the redo steps, rebuilds displayBitmap from sourceBitmap when bitmap is null, then
   * applies every set effect slot in effectTypes order. The level and adjust fields are applied by
   * render, not here.
   */
  private void applyEffects(Bitmap bitmap) {
    releaseRedoStack();
    if (bitmap == null) {
      bitmap = FilterUtils.replaceBitmap(sourceBitmap, displayBitmap);
      displayBitmap = bitmap;
    }
    for (int i = 0; i < EFFECT_TYPE_COUNT; i++) {
      if (effectLevels[i] != Integer.MIN_VALUE) {
        BitmapEngine.applyEffectWithLevel(bitmap, null, effectTypes[i], effectLevels[i]);
      }
    }
  }

  /**
   * Set effect "T" level.
   * 
   * @param level The effect level.
   */
  public void setLevelT(int level) {
    // A level of 0 clears the setting; the view is rendered again only when the value changes.
    if (level == 0) {
      level = Integer.MIN_VALUE;
    }
    if (level != levelT) {
      levelT = level;
      refreshView();
    }
  }

  /**
   * Set adjust type.
   * 
   * @param type The adjust type.
   */
  public void setAdjustType(int type) {
    // Type 0 clears the point adjustment through applyPointEffect, which leaves adjustParams null,
    // so the second check then skips the refresh.
    if (type == 0) {
      applyPointEffect(type, 0, 0);
    }
    if (adjustParams != null && type != adjustType) {
      adjustType = type;
      refreshView();
    }
  }

  /**
   * Renders the settings into displayBitmap and shows the result through updatePreview.
   */
  public void setEffectSettings(CropState settings) {
    effectSettings = settings;
    renderPreview();
    updatePreview();
  }

  /**
   * Apply effect by point.
   * 
   * @param adjustType The adjust type.
   * @param x Coordinate X in pixels.
   * @param y Coordinate Y in pixels.
   */
  public void applyPointEffect(int adjustType, float x, float y) {
    // Coordinates are taken as pixels of previewBitmap.
    applyPointEffectMode(adjustType, x, y, false);
  }

  /**
   * Apply effect by point.
   * 
   * @param adjustType The adjust type.
   * @param x Coordinate X in pixels, or in percent if forced.
   * @param y Coordinate Y in pixels, or in percent if forced.
   * @param forced whether the coordinates are already given in percent.
   */
  public void applyPointEffectMode(int adjustType, float x, float y, boolean forced) {
    // Type 0 means "clear"; adjustParams is reset first, so it stays null unless a new shift is
    // computed.
    if (adjustType == 0) {
      adjustType = Integer.MIN_VALUE;
    }
    adjustParams = null;
    if (adjustType != Integer.MIN_VALUE) {
      // The preview copy is made once from displayBitmap and reused, so later points are measured
      // on the same bitmap until it is recycled.
      if (previewBitmap == null || previewBitmap.isRecycled()) {
        if (displayBitmap != null && !displayBitmap.isRecycled()) {
          previewBitmap = displayBitmap.copy(Config.ARGB_8888, true);
          if (previewBitmap == displayBitmap) {
          }
        }
      }
      if (previewBitmap != null && !previewBitmap.isRecycled()) {

        // Pixel coordinates become percentages of the preview size; for example x = 150 on a 600
        // wide bitmap gives 25.
        if (!forced) {
          x = 100f * x / previewBitmap.getWidth();
          y = 100f * y / previewBitmap.getHeight();
        }
        adjustParams = new int[4];
        try {
        	// applyShift fills the four adjustParams values while working on a throwaway copy,
        	// which is recycled unless the copy returned previewBitmap itself.
        	Bitmap tmpBitmap = previewBitmap.copy(Config.ARGB_8888, true);
          BitmapEngine.applyShift(tmpBitmap, x, y, adjustParams);
          
          if(tmpBitmap != previewBitmap){
        	  BitmapUtils.recycleBitmap(tmpBitmap);
          }

        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
    // This holds for any set type and for a change to "none", so applying a point with the same
    // type still renders again.
    if (adjustType != this.adjustType || adjustType != Integer.MIN_VALUE) {
      this.adjustType = adjustType;
      refreshView();
    }
  }

  private void renderPreview() {
    render(null, true);
  }

  /**
   * Clears the redo steps, rebuilds displayBitmap from sourceBitmap when bitmap is null, then
   * applies the R, S and T levels, the point adjustment, and in preview mode the pending rotation
   * and flip, and finally effectSettings. The effect slots are not applied here.
   */
  private Bitmap render(Bitmap bitmap, boolean previewMode) {
    releaseRedoStack();
    if (bitmap == null) {
      bitmap = FilterUtils.replaceBitmap(sourceBitmap, displayBitmap);
      displayBitmap = bitmap;
    }
    BitmapEngine.setMode(0);
    if (levelR != Integer.MIN_VALUE) {
      BitmapEngine.applyEffectWithConfig(null, bitmap, null, levelR);
    }
    if (levelS != Integer.MIN_VALUE) {
      BitmapEngine.applyEffectWithConfig(null, bitmap, null, levelS);
    }
    if (levelT != Integer.MIN_VALUE) {
      BitmapEngine.applyEffectWithConfig(null, bitmap, null, levelT);
    }
    if (adjustType != Integer.MIN_VALUE && adjustParams != null) {
      BitmapEngine.applyEffectWithArrays(bitmap, null, adjustType, adjustParams, null);
    }

    if (previewMode && pendingRotation != 0) {
      // Recorded before scaleBitmap, which may return a new bitmap, so displayBitmap follows the
      // result only when it was the working bitmap.
      boolean changed = bitmap == displayBitmap;
      bitmap = FilterUtils.scaleBitmap(bitmap, pendingRotation);
      if (changed) {
        displayBitmap = bitmap;
      }
    }
    if (previewMode && pendingFlip != 0) {
      BitmapEngine.flip(bitmap, pendingFlip);
    }
    if (effectSettings != null) {
      BitmapEngine.applyEffectWithStrength(bitmap, null, 1041,
          effectSettings.toArray(), effectSettings.getRatio());
    }

    return bitmap;
  }

  /**
   * Shows displayBitmap directly, without the view resize and copy that showBitmap does.
   */
  private void refreshView() {
    renderPreview();
    imageView.setImageBitmap(displayBitmap);
  }

  /**
   * Rotates by angle degrees with an animation, or with Integer.MIN_VALUE turns the image back to
   * upright and undoes any flip.
   */
  public void rotate(int angle) {
    long now = System.currentTimeMillis();
    if (now - lastActionTime < 330L) {
      return;
    }
    savedWidth = imageWidth;
    savedHeight = imageHeight;
    int actualAngle = getRotation();
    // With levelS unset, the rotation is folded into baseRotation; otherwise it builds up in
    // pendingRotation until setLevelS bakes it in.
    boolean reset = levelS == Integer.MIN_VALUE;
    if (angle == Integer.MIN_VALUE) {
      int flip = getFlip();
      if (flip == 3) {
        // Revert rotate and flip.
        actualAngle = (actualAngle + 180) % 360;
        flip = 0;
      }
      // Default: rotate back to vertical or horizontal.
      if (actualAngle % 180 == 0) {
        angle = -actualAngle;
      } else {
        angle = actualAngle - 180;
      }
      // Mirror if has flip.
      if (flip != 0) {
        if (angle == 0) {
          // lastActionTime is still the old value here, so this nested flip passes its own 330 ms
          // check.
          flip(flip);
        } else {
          if (effectSettings != null) {
            effectSettings.mirror(flip);
          }
          // A turn is still to come, so the flip is applied to the bitmaps in place without flip's
          // animation.
          BitmapEngine.flip(displayBitmap, flip);
          if (reset) {
            BitmapEngine.flip(sourceBitmap, flip);
            flipMode ^= flip;
          } else {
            pendingFlip ^= flip;
          }
        }
      }
    }
    lastActionTime = now;
    if (angle != 0) {
      if (effectSettings != null) {
        effectSettings.rotate(angle);
      }
      // The +360 keeps negative angles in range; for example 90 plus -180 gives 270.
      actualAngle = (actualAngle + angle + 360) % 360;
      if (reset) {
        // Level S has not changed, reset rotation.
        baseRotation = actualAngle;
        pendingRotation = 0;
      } else {
        // Level S has changed, accumulate rotation.
        pendingRotation = (pendingRotation + angle + 360) % 360;
      }

      // Calculate size of rotated view.
      Size2 size =
          FilterUtils.fitSize(actualAngle, new Size2(imageHeight, imageWidth), viewWidth,
              viewHeight);

      // After a quarter turn, flips 1 and 2 swap meaning, so only the base or only the pending
      // part is swapped, matching where the rotation was stored.
      if (Math.abs(angle) == 90 || Math.abs(angle) == 270) {
        // Mirror flip since rotate.
        if (reset) {
          // Level S has not changed, add flip to base.
          flipMode = (flipMode == 1 || flipMode == 2) ? ((~flipMode) & 3) : flipMode;
        } else {
          // Level S has changed, swap only the pending part.
          pendingFlip = (pendingFlip == 1 || pendingFlip == 2) ? ((~pendingFlip) & 3) : pendingFlip;
        }
      }
      // Scale rates.
      float scaleX = (float) size.height / imageWidth;
      float scaleY = (float) size.width / imageHeight;
      // Update size of image rect.
      imageWidth = size.width;
      imageHeight = size.height;
      AnimationSet set = new AnimationSet(true);
      set.addAnimation(new ScaleAnimation(1, scaleX, 1, scaleY, Animation.RELATIVE_TO_SELF, 0.5f,
          Animation.RELATIVE_TO_SELF, 0.5f));
      set.addAnimation(new RotateAnimation(0, angle, Animation.RELATIVE_TO_SELF, 0.5f,
          Animation.RELATIVE_TO_SELF, 0.5f));
      set.setDuration(300L);
      // The end state is kept until the runnable, posted 320 ms later just after the 300 ms
      // animation, rotates displayBitmap for real and clears the animation.
      set.setFillAfter(true);
      imageView.startAnimation(set);

      // Rotate actual preview bitmap.
      final int degree = angle;
      Runnable circuit = new Runnable() {

        @Override
        public void run() {
          displayBitmap = FilterUtils.scaleBitmap(displayBitmap, degree);
          showBitmap(displayBitmap);
          imageView.clearAnimation();
        }

      };

      handler.postDelayed(circuit, 320L);
    }
  }

  /**
   * Flip.
   * 
   * @param flipType The flip type.
   */
  public void flip(int flipType) {
    // Flips displayBitmap in place and animates it; the flip goes into flipMode when levelS is
    // unset, otherwise into pendingFlip.
    long now = System.currentTimeMillis();
    if (now - lastActionTime < 330L) {
      return;
    }
    lastActionTime = now;
    if (effectSettings != null) {
      effectSettings.mirror(flipType);
    }
    boolean reset = levelS == Integer.MIN_VALUE;
    int flip;
    if (reset) {
      flipMode ^= flipType;
      flip = flipMode;
    } else {
      pendingFlip ^= flipType;
      flip = pendingFlip;
    }
    // Both flips together become a 180 degree turn; for example flipMode 1 and then flipType 2
    // give 3, which adds 180 to baseRotation and resets flipMode to 0.
    if (flip == 3) {
      // Flipping both ways equals a rotation by 180 degrees.
      int degree = (getRotation() + 180) % 360;
      if (reset) {
        baseRotation = degree;
        pendingRotation = 0;
        flipMode = 0;
      } else {
        pendingRotation = (pendingRotation + 180) % 360;
        pendingFlip = 0;
      }
    }
    // Only the new flipType is applied to the bitmap, since displayBitmap already carries the
    // earlier flips.
    BitmapEngine.flip(displayBitmap, flipType);
    showBitmap(displayBitmap);
    Animation anim =
        flipType == 1 ? new ScaleAnimation(-1, 1, 1, 1, Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f) : new ScaleAnimation(1, 1, -1, 1,
            Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    anim.setDuration(300L);
    imageView.startAnimation(anim);
  }

  /**
   * Apply crop.
   * 
   * @param rect The crop rectangle.
   * @param cropType The crop type.
   */
  public void applyCrop(Rect rect, CropView.CropType cropType) {
    // A missing, empty or full-size rect clears the crop.
    if (rect == null || rect.isEmpty()
        || (rect.width() == imageWidth && rect.height() == imageHeight)) {
      cropRectF = null;
      cropRect = null;
      return;
    }
    // Convert to a rect relative to the image view.
    rect = new Rect(rect.left - imageView.getLeft(), rect.top - imageView.getTop(), rect.right
        - imageView.getLeft(), rect.bottom - imageView.getTop());

    // Scale crop rect from view size to actual size.
    int angle = getRotation();
    int flip = getFlip();
    if (flip == 3) {
      // Revert rotate and flip.
      angle = (angle + 180) % 360;
      flip = 0;
    }

    Rect rectZeroAngle =
        FilterUtils.rotateRect(rect, imageHeight, imageWidth, angle, flip);
    cropRectF =
        FilterUtils.scaleRectF(rectZeroAngle, imageWidth, imageHeight, imageSize.width,
            imageSize.height, angle);
    cropRect =
        new Rect(Math.round(cropRectF.left), Math.round(cropRectF.top),
            Math.round(cropRectF.right), Math.round(cropRectF.bottom));
    FilterUtils.clampRect(cropRect, 0, imageSize.width, imageSize.height);
    // Constraint ratio if defined.
    if (cropType != null && cropType.aspectRatio > 0) {
      Size2 size =
          FilterUtils.fitCropSize(cropRect.width(), cropRect.height(), cropType.aspectX,
              cropType.aspectY, angle);
      int diffX = cropRect.width() - size.width;
      int diffY = cropRect.height() - size.height;
      // The fitted size is centered inside the rect; for example a width of 500 fitted to 400
      // gives diffX 100, which moves left by 50 and sets right to left + 400.
      if (diffX > 0) {
        cropRect.left += diffX / 2;
        cropRect.right = cropRect.left + size.width;
      }
      if (diffY > 0) {
        cropRect.top += diffY / 2;
        cropRect.bottom = cropRect.top + size.height;
      }
    }
    // The pre-crop size is kept for save, and the on-screen size becomes the size of the unrotated
    // crop.
    savedWidth = imageWidth;
    savedHeight = imageHeight;
    imageWidth = rectZeroAngle.width();
    imageHeight = rectZeroAngle.height();

    // Crop preview bitmap.
    int w = displayBitmap.getWidth();
    int h = displayBitmap.getHeight();

    // The view-pixel rect is scaled to the bitmap; for example a view 600 wide, a bitmap 1200 wide
    // and left 100 give 200.
    Rect previewRect =
        new Rect(rectZeroAngle.left * w / imageView.getWidth(), rectZeroAngle.top * h
            / imageView.getHeight(), w * rectZeroAngle.right / imageView.getWidth(),
            rectZeroAngle.bottom * h / imageView.getHeight());
    Bitmap bitmap = BitmapUtils.cropRect(displayBitmap, previewRect);
    displayBitmap.recycle();
    displayBitmap = bitmap;
  }

  /**
   * Crop the display bitmap at the given position and undo the pending flip and rotation.
   * 
   * @param realRect The real relative rectangle to crop.
   * @param offsetRect The offset rectangle used as relative reference.
   * @return The crop result.
   */
  public Bitmap cropBitmap(Rect realRect, Rect offsetRect) {
    // Returns null unless both rects are non-empty; realRect is made relative to offsetRect and
    // scaled from view size to bitmap size.
    Bitmap bitmap = null;
    if (realRect != null && !realRect.isEmpty() && offsetRect != null && !offsetRect.isEmpty()) {
      Rect rect =
          new Rect(realRect.left - offsetRect.left, realRect.top - offsetRect.top, realRect.right
              - offsetRect.left, realRect.bottom - offsetRect.top);

      // Crop preview bitmap.
      if (displayBitmap != null) {
        bitmap =
            BitmapUtils.cropRect(
                displayBitmap,
                FilterUtils.scaleRect(rect, imageWidth, imageHeight, displayBitmap.getWidth(),
                    displayBitmap.getHeight(), 0, 0));
      }
      // Copy if the crop returned the display bitmap itself.
      if (displayBitmap != null && displayBitmap == bitmap) {
        bitmap = displayBitmap.copy(Config.ARGB_8888, true);
      }
      if (bitmap != null) {
        // The pending flip is undone first, then the pending rotation by the rest of a full turn;
        // for example pending 90 is undone by a turn of 270.
        if (pendingFlip != 0) {
          BitmapEngine.flip(bitmap, pendingFlip);
        }
        if (pendingRotation != 0) {
          bitmap = FilterUtils.scaleBitmap(bitmap, 360 - pendingRotation);
        }
      }
    }
    return bitmap;
  }

  /**
   * Centers the image rect in the view area and offsets it by the margins; for example viewWidth
   * 1000, imageWidth 800 and marginLeft 10 give left 110.
   */
  public Rect getImageRect() {
    int left = marginLeft + (viewWidth - imageWidth) / 2;
    int top = marginTop + (viewHeight - imageHeight) / 2;
    Rect rect = new Rect(left, top, left + imageWidth, top + imageHeight);

    return rect;
  }

  public Rect getVisibleRect() {
    Rect rect = new Rect();
    // Window coordinates of the part of the view that is visible on screen.
    imageView.getGlobalVisibleRect(rect);
    return rect;
  }

  public boolean hasUndo() {
    return undoStack.size() > 0;
  }

  public boolean hasRedo() {
    return redoStack.size() > 0;
  }

  /** Writes bitmap to path as a JPEG at quality 90 and closes the file, also when the write fails. */
  private static void writeJpeg(Bitmap bitmap, String path) throws FileNotFoundException {
    FileOutputStream out = new FileOutputStream(path);
    try {
      bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
    } finally {
      try {
        out.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Releases the redo steps too, so every history file goes through the reference counts.
   */
  private void releaseUndoStack() {
    releaseRedoStack();
    for (int i = 0; i < undoStack.size(); i++) {
      HistoryEntry entry = (HistoryEntry) undoStack.get(i);
      entry.release();
    }
    undoStack.clear();
  }

  /**
   * Saves the current display state as a history step: the before state is the last step's after
   * file, or on the first save a new JPEG of sourceBitmap, and the after state is a new JPEG of
   * displayBitmap.
   */
  public void save() {
    try {
      if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
        // Sharing the previous after file as the next before file is why HistoryEntry counts
        // references per path.
        String originalPath =
            undoStack.size() > 0 ? ((HistoryEntry) undoStack.get(undoStack.size() - 1))
                .getFullPath() : null;
        if (undoStack.size() == 0) {
          originalPath = MediaFiles.buildFileName(MediaFiles.getOriginalDir(), MediaFiles.FORMAT_JPG);
          writeJpeg(sourceBitmap, originalPath);
        }
        String path = MediaFiles.buildFileName(MediaFiles.getOriginalDir(), MediaFiles.FORMAT_JPG);
        writeJpeg(displayBitmap, path);
        // Size before the crop for rotation and resizing.
        int previewWidth = imageWidth;
        int previewHeight = imageHeight;
        int cropWidth = imageSize.width;
        int cropHeight = imageSize.height;
        if (cropRect != null) {
          imageSize.width = cropRect.width();
          imageSize.height = cropRect.height();
        }
        if (-1 != savedWidth) {
          previewWidth = savedWidth;
          previewHeight = savedHeight;
          savedWidth = -1;
          savedHeight = -1;
        }
        undoStack.add(new HistoryEntry(orientation, cropRect, cropWidth, cropHeight, baseRotation,
            flipMode, levelR, levelS, levelT, adjustType, adjustParams, effectLevels,
            pendingRotation, previewWidth, previewHeight, pendingFlip, effectSettings, originalPath,
            path));

        // The saved state becomes the base for further edits; updatePreview then rebuilds
        // displayBitmap when needed.
        sourceBitmap.recycle();
        sourceBitmap = FilterUtils.replaceBitmap(
                displayBitmap, sourceBitmap);
      }
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    }
    updatePreview();
  }

  public void undo() {
    // Moves the latest step to redo, shows its before file and rebuilds sourceBitmap from it; the
    // next render or applyEffects drops these redo steps.
    if (undoStack.size() == 0 || (displayBitmap == null || displayBitmap.isRecycled())) {
      return;
    }
    HistoryEntry bitmapHolder = (HistoryEntry) undoStack.remove(undoStack.size() - 1);
    redoStack.add(bitmapHolder);
    displayBitmap.recycle();
    displayBitmap = bitmapHolder.loadPreview();
    cropRect = bitmapHolder.getCropRect();
    imageWidth = bitmapHolder.getWidth();
    imageHeight = bitmapHolder.getHeight();
    // A cropping step restores the full image size it recorded.
    if (cropRect != null) {
      imageSize.width = bitmapHolder.getOriginalWidth();
      imageSize.height = bitmapHolder.getOriginalHeight();
    }

    sourceBitmap.recycle();
    sourceBitmap = FilterUtils.replaceBitmap(
            displayBitmap, sourceBitmap);

    updatePreview();
  }

  /**
   * Moves the latest undone step back to the undo stack and shows its after file, with imageSize
   * taken from the step's crop.
   */
  public void redo() {
    if (redoStack.size() == 0 || (sourceBitmap == null || sourceBitmap.isRecycled())) {
      return;
    }
    HistoryEntry bitmapHolder = (HistoryEntry) redoStack.remove(redoStack.size() - 1);
    undoStack.add(bitmapHolder);

    cropRect = bitmapHolder.getCropRect();
    imageWidth = bitmapHolder.getWidth();
    imageHeight = bitmapHolder.getHeight();
    if (cropRect != null) {
      imageSize.width = cropRect.width();
      imageSize.height = cropRect.height();
    }
    if (displayBitmap != null) {
      displayBitmap.recycle();
    }
    displayBitmap = bitmapHolder.loadFull();

    sourceBitmap.recycle();
    sourceBitmap = FilterUtils.replaceBitmap(
            displayBitmap, sourceBitmap);

    updatePreview();
  }

  /**
   * Runs at the start of each render and applyEffects, so a new edit discards the redo steps and
   * their files once no step references them.
   */
  private void releaseRedoStack() {
    for (int i = 0; i < redoStack.size(); i++) {
      HistoryEntry entry = (HistoryEntry) redoStack.get(i);

      entry.release();
    }
    redoStack.clear();
  }

  /**
   * Check whether the bitmap has not been saved.
   * 
   * @return True if not saved, else false.
   */
  public boolean isNotSaved() {
    // savePath is set only by exportImage.
    return savePath == null;
  }

  /**
   * Export the edited image.
   * 
   * @param newFile if true then keep the original and create new file else overwrites
   */
  public void exportImage(boolean newFile) {
    // savePath is set before the check, so isNotSaved turns false even when nothing is exported.
    if (newFile) {
      // Save as a new file.
      savePath = MediaFiles.newPhotoPath(MediaFiles.getExtensionType(imagePath));
    } else {
      savePath = imagePath;
    }
    // Only saved steps on the undo stack are exported; an empty stack ends here without calling
    // the listener.
    if (!hasChanges(false)) {
      return;
    }
    // Called on the caller's thread before the background work starts.
    listener.onExported(savePath);
    new Thread() {

      @Override
      public void run() {
        Size2 size = BitmapUtils.getImageSize(imagePath);
        if (size != null) {
          // Export replays the history at the same sample size as the on-screen source, halved
          // sampleSize - 1 times; for example 4000x3000 at sampleSize 2 gives 2000x1500.
          int width = size.width >> (sampleSize - 1);
          int height = size.height >> (sampleSize - 1);

          EditEngine engine = new EditEngine();
          engine.ensureHandle();
          engine.setSource(imagePath, sampleSize);
          FilterUtils.applyOrientation(engine, orientation);
          // Each step renders in order; a cropping step returns its crop size, which becomes the
          // size for the steps after it.
          for (int i = 0; i < undoStack.size(); i++) {
            HistoryEntry bitmapHolder = (HistoryEntry) undoStack.get(i);
            Size2 dim = bitmapHolder.render(engine, width, height);
            if (dim != null) {
              width = dim.width;
              height = dim.height;
            }
          }
          // The engine is released whatever the outcome; on success the file is added to the image
          // index and its media cache entry is rebuilt under its file name.
          final boolean saved = engine.saveCompressed(savePath, 95);
          engine.releaseEffect();
          engine.release();
          if (saved) {
            ImageIndex.insertFile(ApplicationUtils.getContext(), savePath);
            int slashIndex = savePath.lastIndexOf(File.separator);
            if (slashIndex > -1) {
              String displayPath = savePath.substring(slashIndex + 1);
              long lastModified = new File(savePath).lastModified();
              MediaCache.getInstance().removeByPath(savePath, true);
              MediaCache.getInstance().addEntry(savePath, displayPath, lastModified, null, 0, null);
            }
          }
          handler.post(new Runnable() {

            @Override
            public void run() {
              boolean success = saved;
              if (success) {
                // The editor switches to the exported file: its size is read again, the effect
                // state is cleared, and decodeImage also releases the history.
                success = prepareImage(savePath);
                // Clear effect state.
                if (success) {
                  resetEffects();
                  decodeImage(true);
                  updatePreview();
                }
              }
              listener.onEditFinished(success, savePath);
            }

          });

        } else {
          handler.post(new Runnable() {

            @Override
            public void run() {
              listener.onEditFinished(false, savePath);
            }

          });
        }
      }

    }.start();
  }

  /**
   * Clears the level, adjust, effect, rotation, flip and crop state without touching the bitmaps
   * or the history.
   */
  public void resetEffects() {
    levelR = Integer.MIN_VALUE;
    levelT = Integer.MIN_VALUE;
    levelS = Integer.MIN_VALUE;
    adjustType = Integer.MIN_VALUE;
    adjustParams = null;
    effectSettings = null;
    for (int i = 0; i < EFFECT_TYPE_COUNT; i++) {
      effectLevels[i] = Integer.MIN_VALUE;
    }
    baseRotation = 0;
    pendingRotation = 0;
    flipMode = 0;
    pendingFlip = 0;
    cropRectF = null;
    cropRect = null;
  }

  public boolean hasChanges(boolean forPreview) {
    return hasHistory(forPreview, false);
  }

  /**
   * Returns true whenever at least one saved step is on the undo stack.
   */
  public boolean hasHistory(boolean forPreview, boolean undo) {
    return !undoStack.isEmpty();
  }

  /**
   * Reverses the mapping of applyCrop: cropRectF is scaled from imageSize to view pixels, then
   * rotated and flipped into the current orientation. Returns null when no crop is set.
   */
  public Rect getCropRect() {
    Rect rect = null;
    if (cropRectF == null) {
      return rect;
    }
    int angle = getRotation();
    int flip = getFlip();
    // Ensure crop at original image.
    if (flip == 3) {
      // Revert rotate and flip.
      angle = (angle + 180) % 360;
      flip = 0;
    }

    rect =
        FilterUtils.rotateRectInverse(
            FilterUtils.toScaledRect(cropRectF, imageSize.width, imageSize.height, imageWidth,
                imageHeight, angle, angle), imageHeight, imageWidth, angle, flip);
    return rect;
  }

  public float getScale() {
    return FilterUtils.calcScale(imageSize.width, imageSize.height, imageWidth, imageHeight,
        getRotation());
  }

  public boolean hasEffects() {
    return effectLevels[0] != Integer.MIN_VALUE || effectLevels[1] != Integer.MIN_VALUE
        || effectLevels[2] != Integer.MIN_VALUE || effectLevels[3] != Integer.MIN_VALUE;
  }

  /**
   * index follows the effectTypes order; Integer.MIN_VALUE means the slot is unset.
   */
  public int getEffectValue(int index) {
    return effectLevels[index];
  }

  /**
   * Decode the image again, re-reading its size first if forced.
   */
  public boolean reloadImage(boolean force) {
    // force reads the size and orientation again and decodes a new source, which also releases the
    // history; without force, the current source is kept and only the sizes and displayBitmap are
    // reset.
    if (force) {
      prepareImage(imagePath);
    }
    return decodeImage(force);
  }

  /**
   * Resume the instance.
   */
  public void onResume() {

  }

  /**
   * Stop the instance.
   */
  public void onPause() {

  }

  /**
   * Resets the state, recycles the source, display and render bitmaps and releases the history,
   * which deletes any file no step references.
   */
  public void release() {
    resetEffects();
    if (sourceBitmap != null) {
      BitmapUtils.recycleBitmap(sourceBitmap);
      sourceBitmap = null;
    }
    if (displayBitmap != null) {
      BitmapUtils.recycleBitmap(displayBitmap);
      displayBitmap = null;
    }
    if (renderBitmap != null) {
      BitmapUtils.recycleBitmap(renderBitmap);
      renderBitmap = null;
    }
    releaseUndoStack();
  }

  public Size2 getPreviewSize() {
    return previewSize;
  }

  public int getEffectLevel(byte effect) {
    return effectLevels[effect];
  }

  public String getImagePath() {
    return imagePath;
  }

  /**
   * True when the rotation differs from initialRotation by an odd multiple of 90; for example 0
   * against 270 gives 270 % 180 = 90.
   */
  public boolean isRotated90() {
    return Math.abs(initialRotation - getRotation()) % 180 > 0;
  }

  private void updateViewSize(int width, int height) {
    resizeView(imageView, width, height);
  }

  /**
   * Sets the view's layout size to the current imageWidth and imageHeight; the cast assumes
   * RelativeLayout parameters.
   */
  private void resizeView(ImageView imageView, int width, int height) {
    LayoutParams paramsImage = (LayoutParams) imageView.getLayoutParams();
    paramsImage.width = imageWidth;
    paramsImage.height = imageHeight;
    imageView.setLayoutParams(paramsImage);
  }

  public int getRotation() {
    // For example base 270 and pending 180 give 90.
    return (pendingRotation + baseRotation) % 360;
  }

  public int getFlip() {
    // For example flipMode 1 and pendingFlip 2 give 3, which callers treat as a 180 degree turn.
    return flipMode ^ pendingFlip;
  }

  public int[] getAdjustParams() {
    return adjustParams;
  }

  public CropState getEffectSettings() {
    return effectSettings;
  }

  /**
   * Rejects a missing file or one over 40 MB by returning false without notifying the listener.
   */
  private boolean loadBitmap() {
    boolean success = false;
    File file = new File(imagePath);
	    int limit = 40 * 1024 * 1024;
	    if (!file.exists() || file.length() > limit) {
      return success;
    }
    // Prepare to load image.
    if (sampleSize <= 1 && (imageSize == null || imageSize.height * imageSize.width <= 2048 * 1024)) {
      // Directly loading: image is small enough.
      success = decodeImage(true);
    } else {
      // Delay loading to show transition.
      listener.onImageChanged();
      new Thread() {

        @Override
        public void run() {
          try {
            Thread.yield();
            sleep(200);
          } catch (InterruptedException e) {
          }
          final boolean noErrors = decodeImage(true);
          handler.post(new Runnable() {

            @Override
            public void run() {
              listener.onLoaded(noErrors);
            }

          });
        }

      }.start();
    }

    return success;
  }

  /**
   * With force, decodes a new source fitted to the view and releases the history; if decoding
   * fails, the previous source is kept and false is returned.
   */
  private boolean decodeImage(boolean force) {
    Bitmap original = null;
    if (force) {
      original = sourceBitmap;
      sourceBitmap = FilterUtils.decodeBitmap(imagePath, viewWidth, viewHeight, imageSize, orientation);
      releaseUndoStack();
    }
    if (sourceBitmap == null) {
      sourceBitmap = original;
      return false;
    }
    if (original != sourceBitmap) {
      BitmapUtils.recycleBitmap(original);
    }
    // displayBitmap is dropped here; updatePreview builds it again from the new source.
    if (displayBitmap != null) {
      BitmapUtils.recycleBitmap(displayBitmap);
      displayBitmap = null;
    }
    // Calculate sizes.
    if (imageSize.width < viewWidth && imageSize.height < viewHeight) {
      Size2 size = FilterUtils.fitSize(0, imageSize, viewWidth, viewHeight);
      imageWidth = size.width;
      imageHeight = size.height;
    } else {
      imageWidth = sourceBitmap.getWidth();
      imageHeight = sourceBitmap.getHeight();
    }
    return true;
  }

  /**
   * Event listener for events executed asynchronously.
   */
  public interface EditListener {
    /**
     * Called when the target has been loaded into memory.
     */
    void onLoaded(boolean result);

    /**
     * Called when exporting to a file starts.
     * 
     * @param path The export image path.
     */
    void onExported(String path);

    /**
     * Called when a bitmap was exported to sdcard and editing has finished.
     */
    void onEditFinished(boolean result, String path);

    /**
     * Called before the image is decoded in the background.
     */
    void onImageChanged();

    /**
     * Called when a touch event received in image editing area.
     * 
     * @param event The touch event.
     * @return true to interrupt further editing or taking of the event.
     */
    boolean onEditTouch(MotionEvent event);
  }

  /**
   * Supported edit tools.
   */
  public static enum EditTool {
    ENHANCE,
    EFFECTS,
    BEAUTY,
    GENERAL_ADJUST,
    GENERAL_CROP,
    GENERAL_ROTATE,
    DECOLOR,
    TILTSHIFT
  }

  /**
   * Holder used for undo or redo operations.
   */
  private static class HistoryEntry {

    private int orientation;
    private Rect cropRect;
    private int originalWidth;
    private int originalHeight;
    private int baseRotation;
    private int flipMode;
    private int levelR;
    private int levelS;
    private int levelT;
    private int adjustType;
    private int[] adjustParams;
    private int[] effectLevels;
    private int pendingRotation;
    private int width;
    private int height;
    private int pendingFlip;
    private CropState effectSettings;
    private String previewPath = null;
    private String fullPath = null;
    /**
     * Counts how many history steps refer to each file across all instances; a file is deleted
     * only when its count reaches 0. For example two saves give A(before O, after P1) and B(before
     * P1, after P2), so P1 has count 2.
     */
    private static HashMap fileRefCounts = new HashMap();

    HistoryEntry(int orientation, Rect cropRect, int originalWidth, int originalHeight,
        int baseRotation, int flipMode, int levelR, int levelS, int levelT, int adjustType,
        int[] adjustParams, int[] effectLevels, int pendingRotation, int width, int height,
        int pendingFlip, CropState effectSettings, String previewPath, String fullPath) {
      // The crop rect, arrays and settings are copied, so later edits to the editor's fields do
      // not change the saved step.
      this.orientation = orientation;
      if (cropRect != null) {
        this.cropRect = new Rect(cropRect);
      }
      this.originalWidth = originalWidth;
      this.originalHeight = originalHeight;
      this.baseRotation = baseRotation;
      this.flipMode = flipMode;
      this.levelR = levelR;
      this.levelS = levelS;
      this.levelT = levelT;
      this.adjustType = adjustType;
      if (adjustParams != null) {
        this.adjustParams = adjustParams.clone();
      }
      if (effectLevels != null) {
        this.effectLevels = effectLevels.clone();
      }
      this.pendingRotation = pendingRotation;
      this.width = width;
      this.height = height;
      this.pendingFlip = pendingFlip;
      if (effectSettings != null) {
        this.effectSettings = new CropState(effectSettings);
      }

      this.previewPath = previewPath;
      this.fullPath = fullPath;
      // Both paths get one more reference, and release takes the same reference away.
      int refCount = fileRefCounts.containsKey(fullPath)?(Integer)fileRefCounts.get(fullPath):0;
      fileRefCounts.put(fullPath, (Integer)(refCount+1));
      refCount = fileRefCounts.containsKey(this.previewPath)?(Integer)fileRefCounts.get(this.previewPath):0;
      fileRefCounts.put(this.previewPath, (Integer)(refCount+1));
    }

    /**
     * Removes this step's reference to each file and deletes the file at count 0; a path missing
     * from the map counts as 1, so its file is deleted. Nulling the paths makes a second call do
     * nothing.
     */
    public void release() {
      if (previewPath != null) {
    	  int refCount = fileRefCounts.containsKey(previewPath)?(Integer)fileRefCounts.get(previewPath):1;
    	  refCount--;
    	  if(refCount == 0){
    		  File originPreview = new File(previewPath);
    	      if (originPreview.exists()) {
    	        originPreview.delete();
    	      }
    	      fileRefCounts.remove(previewPath);
    	  }else{
    		  fileRefCounts.put(previewPath, Integer.valueOf(refCount));
    	  }
      }
      previewPath = null;
      if (fullPath != null) {
    	  int refCount = fileRefCounts.containsKey(fullPath)?(Integer)fileRefCounts.get(fullPath):1;
    	  refCount--;
    	  if(refCount == 0){
    		  File originImage = new File(fullPath);
        	  if(originImage.exists()){
        		  originImage.delete();
        	  }
    		  fileRefCounts.remove(fullPath);
    	  }else{
    		  fileRefCounts.put(fullPath, Integer.valueOf(refCount));
    	  }
      }
      fullPath = null;
    }

    /**
     * Decodes the before file at full size in ARGB_8888, or returns null when there is no path.
     */
    public Bitmap loadPreview() {
      Bitmap bitmap = null;
      if (previewPath != null) {
        BitmapFactory.Options options = new Options();
        options.inSampleSize = 1;
        options.inPreferredConfig = Config.ARGB_8888;
        bitmap = BitmapUtils.decodeFile(previewPath, options);
      }
      return bitmap;
    }

    public String getFullPath() {
      return fullPath;
    }

    /**
     * Decodes the after file at full size in ARGB_8888, or returns null when there is no path.
     */
    public Bitmap loadFull() {
      Bitmap bitmap = null;
      if (fullPath != null) {
        BitmapFactory.Options options = new Options();
        options.inSampleSize = 1;
        options.inPreferredConfig = Config.ARGB_8888;
        bitmap = BitmapUtils.decodeFile(fullPath, options);
      }
      return bitmap;
    }

    public Rect getCropRect() {
      return cropRect;
    }

    public int getOriginalWidth() {
      return originalWidth;
    }

    public int getOriginalHeight() {
      return originalHeight;
    }

    public int getWidth() {
      return width;
    }

    public int getHeight() {
      return height;
    }

    /**
     * The stored level is passed as the effect type, with no integer parameter.
     */
    private void applyLevel(EditEngine engine, int type, int width, int height) {
      applyEffect(engine, type, Integer.MIN_VALUE, width, height);
    }

    private void applyEffect(EditEngine engine, int type, int level, int width, int height) {
      applyEffectParams(engine, type, level, null, width, height);
    }

    /**
     * Gets the engine's effect handle for type, sets the integer level when given and a rect from
     * the first four params, then renders at width by height.
     */
    private void applyEffectParams(EditEngine engine, int type, int level, int[] params,
        int width, int height) {
      int handle = engine.ensureEffect(type);
      if (level != Integer.MIN_VALUE) {
        EffectEngine.setParamInt(handle, level);
      }
      if (params != null && params.length >= 4) {
        EffectEngine.setParamRect(handle, params[0], params[1], params[2], params[3]);
      }
      engine.renderEffect(width, height, 0, null);
    }

    private void applySettings(EditEngine engine, CropState settings, int width, int height) {
      int handle = engine.ensureEffect(1041);
      EffectEngine.setParamPair(handle, (int) settings.getX(), (int) settings.getY());
      EffectEngine.setParamFlag512(handle, settings.getWidth());
      EffectEngine.setParamFlag2048(handle, settings.getMode());
      EffectEngine.setParamFlag1024(handle, settings.getAngle());
      // A NaN ratio leaves the scalar parameter unset.
      if (!Float.isNaN(settings.getRatio())) {
        EffectEngine.setParamScalar(handle, settings.getRatio());
      }
      engine.renderEffect(width, height, 0, null);
    }

    /**
     * A cropping step only crops and returns its size, skipping everything else. Other steps apply
     * base rotation and flip, levels, the point adjustment, the effect slots in effectTypes order,
     * then the pending rotation and flip and the settings, and return null to keep the current
     * size.
     */
    public Size2 render(EditEngine engine, int width, int height) {
      if (cropRect != null) {
        engine.crop(cropRect.left, cropRect.top, cropRect.right, cropRect.bottom);
        return new Size2(cropRect.width(), cropRect.height());
      }
      if (baseRotation != 0) {
        engine.rotate(baseRotation);
      }

      if (flipMode != 0) {
        engine.flip(flipMode);
      }

      if (levelR != Integer.MIN_VALUE) {
        applyLevel(engine, levelR, width, height);
      }
      if (levelS != Integer.MIN_VALUE) {
        applyLevel(engine, levelS, width, height);
      }
      if (levelT != Integer.MIN_VALUE) {
        applyLevel(engine, levelT, width, height);
      }
      if (adjustType != Integer.MIN_VALUE && adjustParams != null) {
        applyEffectParams(engine, adjustType, Integer.MIN_VALUE, adjustParams, width, height);
      }
      for (int i = 0; i < effectTypes.length; i++) {
        if (effectLevels[i] != Integer.MIN_VALUE) {
          applyEffect(engine, effectTypes[i], effectLevels[i], width, height);
        }
      }

      if (pendingRotation != 0) {
        engine.rotate(pendingRotation);
      }
      if (pendingFlip != 0) {
        engine.flip(pendingFlip);
      }
      if (effectSettings != null) {
        applySettings(engine, effectSettings, width, height);
      }
      return null;
    }

  }
}
