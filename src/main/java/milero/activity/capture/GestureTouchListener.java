/*
 * Routes one view's touch events both to a callback and to a GestureDetector that turns them into
 * tap, double-tap and fling callbacks. The constructor and setView register this object as the
 * view's touch and click listener. onTouch passes each raw event to onTouch2 and, for the current
 * view only, feeds it to the detector, whose results are forwarded to the callback. detach and
 * attach unhook and rehook the view without losing state.
 */
package milero.activity.capture;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class GestureTouchListener implements GestureDetector.OnDoubleTapListener,
        GestureDetector.OnGestureListener,View.OnClickListener,View.OnTouchListener {
    public interface GestureCallback {
        public boolean onTouch2(MotionEvent event, View view);

        public boolean onSingleTap(MotionEvent event, View view);

        public boolean onDoubleTap2(MotionEvent event);

        public boolean onFling2(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY, View view);
    }
    private GestureCallback listener;
    private GestureDetector gestureDetector = new GestureDetector(this);
    private View view;
    public GestureTouchListener(View view, GestureCallback listener) {
        this.listener=listener;
        this.view=view;
        this.view.setOnTouchListener(this);
        this.view.setOnClickListener(this);
        // Without this the detector never reports onDoubleTap, so onDoubleTap2 would not fire; the
        // detector keeps this setting across setView.
        gestureDetector.setOnDoubleTapListener(this);
    }


    /**
     * The previous view is detached before the new one is hooked up.
     */
    public void setView(View view) {
        detach();
        this.view=view;
        // The new view must not be null, since it is dereferenced here.
        this.view.setOnTouchListener(this);
        this.view.setOnClickListener(this);
    }

    public void setListener(GestureCallback listener){
        this.listener=listener;
    }

    public void detach(){
        if(view!=null){
            view.setOnTouchListener(null);
            view.setOnClickListener(null);
        }
    }

    public void attach(){
        if(view!=null){
            view.setOnTouchListener(this);
            view.setOnClickListener(this);
        }
    }

    /**
     * Only clears references; the view keeps this object as its listeners unless detach is called
     * first. After release, onTouch returns true for any non-null view without running the
     * detector.
     */
    public void release() {
        gestureDetector=null;
        listener=null;
        listener=null;
        view=null;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if(listener!=null){
            listener.onTouch2(event,v);
        }
        // The return value of onTouch2 is ignored. Events from any view other than the current one
        // are consumed without gesture detection.
        return v==view?gestureDetector.onTouchEvent(event):true;
    }







    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if(listener!=null){
            // The detector calls this on the first finger lift, so a double tap also delivers one
            // onSingleTap before onDoubleTap2.
            return  listener.onSingleTap(e,view);
        }
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

        if(listener!=null){
            return  listener.onFling2(e1,e2,velocityX,velocityY,view);
        }
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        if(listener!=null){
            return  listener.onDoubleTap2(e);
        }
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }
}
