/*
 * Subclasses supply the view through createView and finish wiring it in setupViews, which the
 * constructor calls last. show adds that view to parentLayout with top gravity and full size if it
 * is missing, fades it in and registers for rotation changes. hide unregisters, detaches the view
 * and marks it GONE. The rotation field holds the inverted device angle and is handed to
 * animateRotation, which does nothing here. Fade ends come back through WeakAnimationListener to
 * onAnimationFinished.
 */
package milero.activity.capture;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.camera.util.OrientationHelper;
import com.ui.AnimationUtil;

import java.lang.ref.WeakReference;

import milero.activity.CaptureActivity;

/**
 * Base class for views that are attached to parentLayout on show and detached on hide. Each has
 * fade animations and turns opposite to the device orientation. Equality depends on overlayId
 * alone.
 */
public abstract class CaptureOverlay
        implements OrientationHelper.RotationListener {

    protected CaptureActivity activity;
    /**
     * Taken from the activity's mode manager at construction.
     */
    protected LayoutController panel;
    protected OrientationHelper orientationTracker;
    protected int overlayId;
    protected ViewGroup parentLayout;
    protected int width;
    protected int height;
    /**
     * The counter-rotation currently applied, kept in 0..359 by the % 360 in show and
     * onRotationChanged.
     */
    protected int rotation;
    protected ViewGroup overlayView;
    /**
     * The last state chosen by show or hide; onAnimationFinished puts it back when a fade ends.
     */
    protected int visibility;
    protected WeakAnimationListener animationListener;
    protected Animation showAnimation;
    protected Animation hideAnimation;
    protected boolean animationEnabled;

    /**
     * i and j are stored as width and height. k is the overlay id, which must not be 0 because
     * equality depends on it alone.
     */
    public CaptureOverlay(CaptureActivity captureActivity, ViewGroup viewgroup, int i, int j, int k) {
        if (captureActivity == null || viewgroup == null || k == 0) {
            throw new IllegalArgumentException();
        } else {
            activity = captureActivity;
            panel = captureActivity.getModeManager();
            orientationTracker = captureActivity.getOrientationListener();
            parentLayout = viewgroup;
            overlayId = k;
            width = i;
            height = j;
            overlayView = createView(captureActivity, k);
            // The listener must exist before createAnimation runs, because both fades attach it;
            // in the other order they would get null.
            animationListener = new WeakAnimationListener(this);
            showAnimation = createAnimation(captureActivity, android.view.View.VISIBLE);
            hideAnimation = createAnimation(captureActivity, android.view.View.GONE);
            animationEnabled = true;
            setupViews();
            return;
        }
    }

    protected abstract ViewGroup createView(CaptureActivity captureActivity, int i);

    /**
     * VISIBLE yields a fade-in from 0 to 1 and any other value a fade-out from 1 to 0. Both run
     * 200 ms, linear, and keep the final alpha (fillAfter).
     */
    protected Animation createAnimation(Context context, int i) {
        Animation animation = null;
        if (i != android.view.View.VISIBLE) {
            animation = new AlphaAnimation(1.0F, 0.0F);
            ((AlphaAnimation) animation).setFillAfter(true);
            ((AlphaAnimation) animation).setDuration(200L);
            ((AlphaAnimation) animation).setInterpolator(context, android.R.anim.linear_interpolator);
            ((AlphaAnimation) animation).setAnimationListener(animationListener);
            return animation;
        } else {
            animation = new AlphaAnimation(0.0F, 1.0F);
            ((AlphaAnimation) animation).setFillAfter(true);
            ((AlphaAnimation) animation).setDuration(200L);
            ((AlphaAnimation) animation).setInterpolator(context, android.R.anim.linear_interpolator);
            ((AlphaAnimation) animation).setAnimationListener(animationListener);
            return animation;

        }
    }

    protected abstract void setupViews();

    public void onUpdate() {
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void show() {
        if (overlayView != null) {
            overlayView.clearAnimation();
            visibility = View.VISIBLE;
            overlayView.setVisibility(visibility);
            // The view is added only if it is not already a child, so repeated shows do not add it
            // twice.
            if (!AnimationUtil.containsView(parentLayout, overlayView)) {
                FrameLayout.LayoutParams layoutparams = (FrameLayout.LayoutParams) overlayView.getLayoutParams();
                if (layoutparams != null) {
                    layoutparams.gravity = Gravity.TOP;
                    // -1 is MATCH_PARENT for both sides. The params are changed only if the view
                    // already carries FrameLayout params.
                    layoutparams.width = -1;
                    layoutparams.height = -1;
                    overlayView.setLayoutParams(layoutparams);
                }
                parentLayout.addView(overlayView);
            }
            if (animationEnabled && showAnimation != null) {
                overlayView.startAnimation(showAnimation);
            }
        }
        // Rotation is updated even when there is no view. Example: a tracker rotation of 90 gives
        // 270, and since the previous value was 0, the view turns at once with duration 0.
        int i = rotation;
        rotation = (360 - orientationTracker.getRotation()) % 360;
        if (rotation != i) {
            animateRotation(i, rotation, 0);
        }
        orientationTracker.addListener(this);
    }

    public void hide() {
        orientationTracker.removeListener(this);
        // Reset to 0 so the next show compares against 0 and applies the whole angle.
        rotation = 0;
        if (overlayView != null) {
            overlayView.clearAnimation();
            visibility = View.GONE;
            if (animationEnabled && hideAnimation != null) {
                overlayView.setAnimation(hideAnimation);
            }
            if (AnimationUtil.containsView(parentLayout, overlayView)) {
                parentLayout.removeView(overlayView);
            }
            overlayView.setVisibility(visibility);
        }
    }

    public void setAnimationEnabled(boolean flag) {
        animationEnabled = flag;
    }

    /**
     * show and hide both use orientationTracker, so neither can be called after release.
     */
    public void release() {
        activity = null;
        panel = null;
        orientationTracker = null;
        overlayView = null;
        parentLayout = null;
        showAnimation = null;
        hideAnimation = null;
        animationListener = null;
    }

    /**
     * True only when the view is a child of parentLayout and is VISIBLE.
     */
    public boolean isShowing() {
        return AnimationUtil.containsView(parentLayout, overlayView) && overlayView.getVisibility() == View.VISIBLE;
    }

    /**
     * Any two CaptureOverlay objects with the same overlayId are equal, even of different
     * subclasses; hashCode uses the same id, so the two stay consistent.
     */
    public boolean equals(Object obj) {
        return obj != null && (obj instanceof CaptureOverlay) && ((CaptureOverlay) obj).overlayId == overlayId;
    }

    public int hashCode() {
        return overlayId + 527;
    }

    /**
     * Reapplies the visibility recorded by the last show or hide once an animation ends.
     */
    protected void onAnimationFinished(Animation animation) {
        if (overlayView != null) {
            overlayView.setVisibility(visibility);
        }
    }

    @Override
    public void onRotationChanged(int i, int j) {
        // Both angles are inverted the same way as in show and animated over 500 ms.
        i = (360 - i) % 360;
        j = (360 - j) % 360;
        animateRotation(i, j, 500);
        rotation = j;
    }

    /**
     * A no-op hook: i is the start angle, j the end angle and k the duration in ms.
     */
    protected void animateRotation(int i, int j, int k) {
    }

    /**
     * Holds the overlay only through a WeakReference, so an animation does not keep the overlay
     * reachable. If the overlay has been collected, the end event is ignored.
     */
    private static class WeakAnimationListener
            implements android.view.animation.Animation.AnimationListener {

        WeakReference ownerRef;

        WeakAnimationListener(CaptureOverlay captureoverlay) {
            ownerRef = new WeakReference(captureoverlay);
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationStart(Animation animation) {
        }

        public void onAnimationEnd(Animation animation) {
            CaptureOverlay captureoverlay = (CaptureOverlay) ownerRef.get();
            if (captureoverlay != null) {
                captureoverlay.onAnimationFinished(animation);
            }
        }
    }

}
