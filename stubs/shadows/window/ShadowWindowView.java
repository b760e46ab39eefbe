// Robolectric shadow, part of the stand-in device (see README): what a device's window gives a view
// and Robolectric's doesn't.
// - The status bar at the top of the screen (Robolectric's own, which standin.DeviceApplication
//   turns on): a window's visible display frame starts below it, unless the activity window on top
//   hides it (full screen). Robolectric reports the whole display.
// - View animations run only for views in a window, as a device draws only those. Robolectric runs
//   every view animation on a timer of its own, also for a view in no window; here the timer runs
//   only if the view is in a window when it gets the animation. Otherwise the animation runs only
//   if a window draws the view later (standin.Display draws the screen's frames).
// Both are static: Robolectric hands a View shadow's instance methods only to plain views, as the
// shadows of View's subclasses don't extend it. Every other View call stays with Robolectric.
package shadows.window;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.animation.Animation;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Filter;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowView;

import java.lang.reflect.Method;
import java.util.List;

@Implements(View.class)
public class ShadowWindowView extends ShadowView {

	@Implementation
	protected static void getWindowVisibleDisplayFrame(@ClassName("android.graphics.Rect") Object outRect) {
		Rect frame = (Rect) outRect;
		ShadowDisplay.getDefaultDisplay().getRectSize(frame);
		List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
		for (int i = windows.size() - 1; i >= 0; i--) {
			WindowManager.LayoutParams window = (WindowManager.LayoutParams) windows.get(i).getLayoutParams();
			WindowInsets insets = windows.get(i).getRootWindowInsets();
			if (window.type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION && insets != null) {
				frame.top += insets.getInsets(WindowInsets.Type.statusBars()).top;
				return;
			}
		}
	}

	/** After the view took the animation: Robolectric's timer runs it if the view is in a window. */
	@Filter(order = Filter.Order.AFTER)
	protected static void setAnimation(@ClassName("android.view.animation.Animation") Object animation) {
		if (animation == null) {
			return;
		}
		for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
			View view = holder(window, animation);
			if (view != null) {
				try {
					Method timer = ShadowView.class.getDeclaredMethod("setAnimation", Animation.class);
					timer.setAccessible(true);
					timer.invoke(Shadow.extract(view), animation);
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
				return;
			}
		}
	}

	/** The view of the tree that holds the animation, or null. */
	private static View holder(View view, Object animation) {
		if (view.getAnimation() == animation) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View holder = holder(group.getChildAt(i), animation);
				if (holder != null) {
					return holder;
				}
			}
		}
		return null;
	}
}
