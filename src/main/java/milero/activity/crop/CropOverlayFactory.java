/*
 * Builds crop overlays from a shape type id. Read-only overlays are cached per type and handed
 * back with the caller's listener, while an editable request always gets a new, uncached overlay;
 * type 0 gives null.
 */
package milero.activity.crop;

import java.util.HashMap;
import java.util.Map;

public class CropOverlayFactory {
	public static final byte SHAPE_TYPE_LINE = 1;
	public static final byte SHAPE_TYPE_RECT = 2;
	public static final byte SHAPE_TYPE_CIRC = 3;
	public static final byte SHAPE_TYPE_CLIP = 4;
	public static final byte SHAPE_TYPE_STRIPE = 5;

	public static final byte typeIds[] = { SHAPE_TYPE_LINE, SHAPE_TYPE_RECT,
			SHAPE_TYPE_CIRC, SHAPE_TYPE_CLIP, SHAPE_TYPE_STRIPE };

	/**
	 * Last type passed to obtain; clearCache sets it back to stripe.
	 */
	public static byte currentType = SHAPE_TYPE_STRIPE;

	/**
	 * Keyed by the boxed int type.
	 */
	private static Map cache = new HashMap();

	public static CropOverlay obtain(int type, CropOverlay.CropListener l,
			boolean readOnly) {
		currentType = (byte) type;
		CropOverlay result = null;

		result = (CropOverlay) cache.get(type);

		// Editable overlays are never reused, even when a cached one exists.
		if (result == null || !readOnly) {
			switch (type) {
			case SHAPE_TYPE_LINE:
				result = new AngledLineCropShape(readOnly);
				result.setListener(l);
				break;
			case SHAPE_TYPE_RECT:
				result = new RectCropShape(readOnly);
				result.setListener(l);
				break;
			case SHAPE_TYPE_CIRC:
				result = new CircleCropShape(readOnly);
				result.setListener(l);
				break;
			case SHAPE_TYPE_CLIP:
				result = new ClipOverlay(readOnly);
				result.setListener(l);
				break;
			case SHAPE_TYPE_STRIPE:
				result = new StripCropShape(readOnly);
				result.setListener(l);
				break;
			case 0: // No shape
				result = null;
				return result;
			}
			if (readOnly)
				cache.put(type, result);
		} else {
			// A reused overlay is rebound so callbacks go to the newest caller.
			result.setListener(l);
		}
		return result;
	}

	public static void clearCache() {
		currentType = SHAPE_TYPE_STRIPE;
		cache.clear();
	}
}
