package milero.activity.capture;

import android.hardware.Camera;
import android.widget.ImageView;

import com.alletro.RotateImageView;
import com.camera.anim.PrefsUtil;

import java.util.ArrayList;

import milero.activity.R;

/**
 * The helper class which supports flashing.
 */
public final class FlashHelper {
    /**
     * All supported flash names.
     */
    private String[] flashNames = new String[4];

    /**
     * The icons corresponding to flash modes.
     */
    private int[] flashIcons = new int[4];

    /**
     * The flashing icon.
     */
    private ImageView icon;

    /**
     * The supported flash modes.
     */
    private ArrayList flashModes;

    /**
     * The current flash mode.
     */
    private String currentFlash = Camera.Parameters.FLASH_MODE_OFF;

    private EffectCaptureLayout owner;

    protected FlashHelper(EffectCaptureLayout parent, RotateImageView view) {
        owner = parent;
        icon = view;

        // Names and icons are index-aligned. updateIcon leaves the icon unchanged for a name not
        // in this table.
        flashNames[0] = Camera.Parameters.FLASH_MODE_AUTO;
        flashNames[1] = Camera.Parameters.FLASH_MODE_ON;
        flashNames[2] = Camera.Parameters.FLASH_MODE_OFF;
        flashNames[3] = Camera.Parameters.FLASH_MODE_TORCH;

        flashIcons[0] = R.drawable.top_flash_a_bg;
        flashIcons[1] = R.drawable.top_flash_have_bg;
        flashIcons[2] = R.drawable.top_flash_none_bg;
        flashIcons[3] = R.drawable.top_flashlight_bg;
    }

    /**
     * Set the list of supported flash modes.
     * 
     * @param flashModes
     *            The flash modes supported by the camera.
     * @param currentModel
     *            The current flash mode.
     */
    protected void setSupportedModes(ArrayList flashModes,
            String currentModel) {
        // Modes 10 and 9 offer only off and torch, in that order, when supported. The caller's
        // list is cleared after copying.
        if (owner.getMode() == 10
                || owner.getMode() == 9) {
            this.flashModes = new ArrayList<>();
            if (flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                this.flashModes.add(Camera.Parameters.FLASH_MODE_OFF);
            }
            if (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                this.flashModes.add(Camera.Parameters.FLASH_MODE_TORCH);
            }
            flashModes.clear();
        } else {
            this.flashModes = flashModes;
        }

        currentFlash = currentModel;

        // The icon is enabled only with at least two modes; otherwise flash is forced off.
        // setFlash also saves the mode under "CameraFlash" and applies it to the camera.
        if (this.flashModes != null && this.flashModes.size() > 1) {
            setFlash(this.flashModes.contains(currentFlash) ? currentFlash
                    : (String) this.flashModes.get(0));
            icon.setEnabled(true);
        } else {
            setFlash(Camera.Parameters.FLASH_MODE_OFF);
            icon.setEnabled(false);
        }
    }

    /**
     * Update the flash icons according to the flash name.
     * 
     * @param name
     *            The name of current flash mode.
     */
    private void updateIcon(String name) {
        for (int i = 0; i < flashNames.length; i++) {
            if (flashNames[i].equals(name)) {
                icon.setImageResource(flashIcons[i]);
                break;
            }
        }
    }

    /**
     * Set the current flash mode.
     * 
     * @param flashModel
     *            The current flash mode.
     */
    private void setFlash(String flashModel) {
        currentFlash = flashModel;
        updateIcon(currentFlash);
        PrefsUtil.putString("CameraFlash", flashModel);
        if (owner.cameraController != null) {
            owner.cameraController.setFlashMode(flashModel);
        }

    }

    /**
     * Select the next flash mode.
     */
    protected void nextFlash() {
        // Cycles in list order and wraps to the first mode. If the current mode is not in the
        // list, nothing changes.
        for (int i = 0; i < flashModes.size(); i++) {
            if (currentFlash.equals(flashModes.get(i))) {
                int index = (i + 1) % flashModes.size();
                setFlash((String) flashModes.get(index));
                break;
            }
        }
    }

    /**
     * An empty mode list always keeps the icon disabled, whatever is passed.
     */
    protected void setEnabledState(boolean is_enable) {
        if (flashModes != null && flashModes.size() != 0)
            icon.setEnabled(is_enable);
        else
            icon.setEnabled(false);

    }
}
