package milero.activity.capture;

import android.view.KeyEvent;
import android.view.ViewGroup;

import milero.activity.CaptureActivity;

/**
 * createView returns null here, so overlayView stays null. Unless a subclass overrides createView,
 * show and hide only handle rotation tracking.
 */
public abstract class CaptureOverlayPanel extends CaptureOverlay {

    public abstract int getMode();

    public CaptureOverlayPanel(CaptureActivity captureActivity, ViewGroup viewgroup, int i, int j, int k) {
        super(captureActivity, viewgroup, i, j, k);
    }

    @Override
    protected ViewGroup createView(CaptureActivity captureactivity, int i) {
        return null;
    }

    @Override
    protected void setupViews() {
    }

    public void reset() {
    }

    /**
     * Returns false, so key events stay unhandled by default.
     */
    public boolean onKey(int i, int j, KeyEvent keyevent) {
        return false;
    }

    public void release() {
        super.release();
    }
}
