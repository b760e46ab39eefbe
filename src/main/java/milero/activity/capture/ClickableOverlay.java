/*
 * An overlay that fills its parent and, when tapped, asks the mode manager to switch to itself,
 * unless an EffectPanel or ModelSelectLayout is current. show and hide also toggle the selected
 * state of an optional anchor view. Subclasses fill in onShow and, since createView returns null
 * here, must supply the view.
 */
package milero.activity.capture;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import com.camera.util.WeakCallbackHandler;

import milero.activity.CaptureActivity;

public abstract class ClickableOverlay extends CaptureOverlay
        implements Handler.Callback {

    protected Handler handler;
    protected View anchorView;

    /**
     * The super constructor's createView must return a non-null view, because setOnClickListener
     * is called on it right away. Width and height are copied from the parent at this moment.
     */
    public ClickableOverlay(CaptureActivity captureActivity, ViewGroup viewgroup, View view, int i) {
        super(captureActivity, viewgroup, viewgroup.getWidth(), viewgroup.getHeight(), i);
        anchorView = view;
        handler = new WeakCallbackHandler(this);
        overlayView.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(View view) {
                // The tapped view stops taking clicks, so further taps on it do nothing until
                // something makes it clickable again.
                view.setClickable(false);
                ClickableOverlay current = panel.getLayout();
                if (!(current instanceof EffectPanel) && !(current instanceof ModelSelectLayout)) {
                    panel.switchLayout(ClickableOverlay.this);
                }


            }
        });
        // Starts hidden (8 is View.GONE) until show.
        overlayView.setVisibility(8);

    }

    protected abstract void onShow();

    @Override
    protected ViewGroup createView(CaptureActivity activity, int overlayid) {
        return null;
    }

    @Override
    protected void setupViews() {
    }

    public boolean isLocked() {
        return false;
    }

    /**
     * onShow runs after the base show has attached the view, and the anchor is selected last.
     */
    public void show() {
        super.show();
        onShow();
        if (anchorView != null) {
            anchorView.setSelected(true);
        }
    }


    /**
     * The anchor is deselected before the view is detached.
     */
    public void hide() {
        if (anchorView != null) {
            anchorView.setSelected(false);
        }
        super.hide();
    }

    /**
     * The click listener is removed before overlayView is nulled here; super.release then clears
     * the rest.
     */
    public void release() {
        if (overlayView != null) {
            overlayView.setOnClickListener(null);
        }
        overlayView = null;
        anchorView = null;
        handler = null;
        super.release();
    }

    protected void onAnimationFinished(Animation animation) {
        super.onAnimationFinished(animation);
    }

    public boolean handleMessage(Message message) {
        return false;
    }


}
