/*
 * Static drag helpers: reorder a list by remove-then-insert, and halve a view's laid-out size.
 */
package milero.activity.gallery.drag;

import android.view.View;

import java.util.List;

public class DragUtils {
	public static void moveElement(List list, int fromPosition, int toPosition) {
		list.add(toPosition, list.remove(fromPosition));
	}

	public static float halfWidth(View view) {
		// The halving is integer division before the cast, so a 101-pixel width gives 50.0.
		return Math.abs((float) ((view.getRight() - view.getLeft()) / 2));
	}

	public static float halfHeight(View view) {
		return Math.abs((float) ((view.getBottom() - view.getTop()) / 2));
	}

}
