/*
 * Limits a size's aspect ratio to at most 2:1 either way by shortening the longer side of a copy,
 * and holds two density-scaled gaps.
 */
package milero.activity.collage;

import com.camera.anim.ApplicationUtils;
import com.camera.anim.BitmapUtils.Size2;

public class AspectRatioUtil {
    public static final int SMALL_GAP = (int) (2 * ApplicationUtils.getDensity());
    public static final int LARGE_GAP = (int) (6 * ApplicationUtils.getDensity());

    public static Size2 clampAspectRatio(Size2 size) {
        Size2 newSize = new Size2(size.width, size.height);
        // Example: 500×200 has ratio 2.5, so the copy's width becomes 400; 200×500 gives height
        // 400, and the input is left untouched.
        if ((((float) newSize.width) * 1) / ((float) newSize.height) > 2) {
            newSize.width = newSize.height * 2;
        } else if ((((float) newSize.height) * 1) / ((float) newSize.width) > 2) {
            newSize.height = newSize.width * 2;
        }
        return newSize;
    }
}
