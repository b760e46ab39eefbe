/*
 * Keeps the direction button's icon in step with the current crop-overlay type and asks
 * TiltShiftCaptureModel to rebuild its tilt-shift view whenever the type changes. Icons in
 * modeDrawables are matched to CropOverlayFactory.typeIds by position.
 */
package milero.activity.capture;

import android.view.View;

import com.alletro.RotateImageView;

import milero.activity.R;
import milero.activity.crop.CropOverlayFactory;

public final class DirectionController {

	private RotateImageView directionButton;
	private TiltShiftCaptureModel owner;
	private int[] modeDrawables;
	private byte currentMode;
	
	protected DirectionController(TiltShiftCaptureModel owner, RotateImageView directionButton) {
		super();
		this.modeDrawables = new int[5];
		this.currentMode = (byte) -1;
		this.owner = owner;
		this.directionButton = directionButton;
		this.modeDrawables[0] = R.drawable.top_free_bg;
		this.modeDrawables[1] = R.drawable.top_panorama_o_bg;
		this.modeDrawables[2] = R.drawable.top_panorama_c_bg;
		this.modeDrawables[3] = R.drawable.top_panorama_vertial_bg;
		this.modeDrawables[4] = R.drawable.top_panorama_h_bg;
	}
	
	/**
	 * A repeat of the current mode is ignored, so the overlay view is rebuilt only on a real
	 * change.
	 */
	protected void setMode(byte mode) {
		if(currentMode != mode) {
			currentMode = mode;
			updateView(mode);
		}
	}
	
	private void updateView(byte mode) {
		for(int i = 0; i < CropOverlayFactory.typeIds.length; i++) {
			if(CropOverlayFactory.typeIds[i] == mode) {
				directionButton.setImageResource(modeDrawables[i]);
			}
		}
		directionButton.setVisibility(View.VISIBLE);
		if(owner != null) {
			owner.addTiltShiftView(mode);
		}
	}
	
	private void setModeSilently(byte mode) {
		currentMode = mode;
		updateView(mode);
	}

	/**
	 * Steps to the next entry in typeIds, wrapping from the last entry back to index 0. If
	 * currentMode is not in the list, as with the initial -1, nothing happens.
	 */
	protected void cycleMode() {
		for(int i = 0; i < CropOverlayFactory.typeIds.length; i++) {
			if(CropOverlayFactory.typeIds[i] == currentMode) {
				int index = (i + 1) % CropOverlayFactory.typeIds.length;
				setModeSilently(CropOverlayFactory.typeIds[index]);
				break;
			}
		}
	}
	
}
