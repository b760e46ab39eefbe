/*
 * Picks the video recording quality from up to three values (4, 5 and 6), each shown by its own
 * icon. refreshQualities builds the allowed list from the screen's short side, loadSavedQuality
 * brings the stored choice back inside that list, and cycleQuality steps through it. applyQuality
 * updates the icon and stores each choice.
 */
package milero.activity.capture;

import com.alletro.RotateImageView;
import com.camera.anim.ApplicationUtils;
import com.camera.anim.PrefsUtil;
import com.velraria.DeviceHelper;

import java.util.ArrayList;

import milero.activity.R;

public final class VideoQualityButton {
    private RotateImageView imageView;
    /**
     * Indexes 0, 1 and 2 pair with the icons at the same indexes of qualityImageIds.
     */
    private int qualityValues[] = new int[3];
    private int qualityImageIds[] = new int[3];
    private int currentQuality = 4;
    /**
     * Value 4 is added in every branch and only 6 is ever removed, so the list is never empty
     * after refreshQualities.
     */
    private ArrayList availableQualities = new ArrayList();

    protected VideoQualityButton(RotateImageView imagebutton) {
        imageView = imagebutton;
        qualityValues[0] = 4;
        qualityValues[1] = 5;
        qualityValues[2] = 6;
        qualityImageIds[0] = R.drawable.top_video_480_bg;
        qualityImageIds[1] = R.drawable.top_video_720_bg;
        qualityImageIds[2] = R.drawable.top_video_1080_bg;
        refreshQualities();
    }

    /**
     * A short side below 720 gives [4], from 720 to 1079 gives [4, 5], and 1080 or more gives [4,
     * 5, 6].
     */
    public void refreshQualities() {
        availableQualities.clear();
        if (ApplicationUtils.getScreenShortSide() < 720) {
            availableQualities.add(Integer.valueOf(qualityValues[0]));
        } else {
            if (ApplicationUtils.getScreenShortSide() >= 720);
            if (ApplicationUtils.getScreenShortSide() >= 1080) {
                availableQualities.add(Integer.valueOf(qualityValues[0]));
                availableQualities.add(Integer.valueOf(qualityValues[1]));
                availableQualities.add(Integer.valueOf(qualityValues[2]));

            } else {
                availableQualities.add(Integer.valueOf(qualityValues[0]));
                availableQualities.add(Integer.valueOf(qualityValues[1]));
            }
        }
        if (DeviceHelper.deviceId == 100663296) {
            if (availableQualities.contains(qualityValues[2])) {
                // Removal uses the Integer object, so remove(Object) removes the value 6 rather
                // than the element at an index.
                availableQualities.remove(Integer.valueOf(qualityValues[2]));
            }
        }
    }

    /**
     * A missing preference means 4. A stored 5 or 6 that is no longer in the list is reset to 4
     * and written back. Example: short side 800 with 6 stored gives [4, 5], so 4 is used.
     */
    protected void loadSavedQuality() {
        int savequality = PrefsUtil.getInt("camcorder_profile_quality", 4);
        int defaultquality;
        if ((savequality == 5) && (!availableQualities.contains(qualityValues[1]))) {
            PrefsUtil.putInt("camcorder_profile_quality", 4);
            savequality = 4;
        }
        if ((savequality != 6) || (availableQualities.contains(qualityValues[2]))) {
            defaultquality = savequality;
        } else {
            PrefsUtil.putInt("camcorder_profile_quality", 4);
            defaultquality = 4;
        }
        currentQuality = defaultquality;
        applyQuality(defaultquality);
    }

    /**
     * Searches qualityValues for the quality and shows the icon at the same index. An unknown
     * value only makes the view visible (0 is View.VISIBLE) and keeps the old image.
     */
    private void updateIcon(int quality) {
        int j = 0;
        int i = 0;
        do {
            if (j >= qualityValues.length) {
                imageView.setVisibility(0);
                return;
            }
            if (qualityValues[j] == quality) {
                i = j;
                imageView.setImageResource(qualityImageIds[i]);
                imageView.setVisibility(0);
                return;
            }
            j++;

        } while (true);
    }

    private void applyQuality(int quality) {
        currentQuality = quality;
        updateIcon(quality);
        PrefsUtil.putInt("camcorder_profile_quality", quality);
    }

    /**
     * Moves to the next entry of the list, wrapping around. Example: with [4, 5, 6] and current 6,
     * index 2 gives (2 + 1) % 3 = 0, which is 4. If the current value is not in the list, nothing
     * changes.
     */
    protected void cycleQuality() {
        int i = 0;
        do {
            if (i >= availableQualities.size()) {
                return;
            }
            if (currentQuality == ((Integer) availableQualities.get(i)).intValue()) {
                int j = (i + 1) % availableQualities.size();
                applyQuality(((Integer) availableQualities.get(j)).intValue());
                return;
            }
            i++;
        } while (true);
    }
}
