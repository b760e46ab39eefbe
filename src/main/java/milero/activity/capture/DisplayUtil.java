package milero.activity.capture;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen size and density conversions read from the given context's resources.
 */
public final class DisplayUtil {

	private DisplayUtil() {
	}

	/**
	 * Rounds to the nearest pixel; for example 25 dp at density 3 gives 75.
	 */
	public static int dipToPx(Context context, float dip) {
		return Math.round(dip * context.getResources().getDisplayMetrics().density);
	}

	public static int getScreenWidth(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return metrics.widthPixels;
	}

	public static int getScreenHeight(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return metrics.heightPixels;
	}
}
