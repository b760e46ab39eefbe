/*
 * Shows short-lived captions over the capture screen in two text views that share one layout: 60
 * dp tall, as wide as the screen's short side, with a top margin of 0.382 of the long side. show
 * sets the primary text and schedules hideRunnable to clear it 1.5 s later, and each call restarts
 * that delay. slideText animates the secondary view in while the primary animates out. When the
 * in-animation ends, the primary view takes over the text through showText and the secondary view
 * is hidden. inAnimating and outAnimating are set when the animations start and cleared when each
 * one ends.
 */
package milero.activity.capture;

import android.graphics.Typeface;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.camera.anim.ApplicationUtils;

import milero.activity.R;

/**
 * The effect text animation.
 */
public class TextEffectHelper {
    /**
     * The text animation maintainer.
     */
    private Handler handler = new Handler();

    /**
     * Hides the primary text.
     */
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            // Clears the text only while it is visible, so a run after the view was hidden
            // elsewhere changes nothing.
            if (primaryText.getVisibility() == TextView.VISIBLE) {
                primaryText.setVisibility(TextView.GONE);
                primaryText.setText("");
            }
        }
    };

    private EffectCaptureLayout owner;

    private View container;

    /**
     * The primary text view.
     */
    protected TextView primaryText;

    /**
     * The text view used to switch.
     */
    protected TextView secondaryText;

    /**
     * The text animation states.
     */
    private boolean inAnimating, outAnimating;

    private Animation showAnimation, hideAnimation;
    
    protected TextEffectHelper(EffectCaptureLayout parent, View root) {
        owner = parent;
        container = root;

        primaryText = (TextView) container.findViewById(R.id.text_effect);
        // The font is loaded once here and shared by both views.
        Typeface typeface1 = Typeface.createFromAsset(owner.captureActivity.getAssets(),
                "fonts/HelveticaNeue-new.ttf");
        primaryText.setTypeface(typeface1);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) primaryText.getLayoutParams();
        if (params != null) {
            int height = ApplicationUtils.getScreenLongSide();
            params.height = ApplicationUtils.dpToPx(50 + 10 + 0);
            params.width = ApplicationUtils.getScreenShortSide();
            // With a 1920 px long side, the top margin is (int) 733.44 = 733.
            params.topMargin = (int) (0.382f * height);
            primaryText.setLayoutParams(params);
        }
        secondaryText = (TextView) container.findViewById(R.id.text_effectnext);
        secondaryText.setTypeface(typeface1);
        // Gets the same LayoutParams object as primaryText, so both views sit at the same spot and
        // overlap during a slide.
        secondaryText.setLayoutParams(params);

        primaryText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50);
        secondaryText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50);
    }

    private void showText(String text) {
        // Removing before posting restarts the 1.5 s window. A caption shown twice in a row stays
        // until 1.5 s after the latest call.
        handler.removeCallbacks(hideRunnable);
        handler.postDelayed(hideRunnable, 1500);
        if (primaryText.getVisibility() == TextView.GONE) {
            primaryText.setVisibility(TextView.VISIBLE);
        }
        primaryText.setText(text);
    }

    private void showText(int resid) {
        handler.removeCallbacks(hideRunnable);
        handler.postDelayed(hideRunnable, 1500);
        if (primaryText.getVisibility() == TextView.GONE) {
            primaryText.setVisibility(TextView.VISIBLE);
        }
        primaryText.setText(resid);
    }

    protected void show(String text) {
        showText(text);
    }

    protected void show(int resid) {
        showText(resid);
    }

    protected void slideText(String text, int direction) {
        secondaryText.clearAnimation();
        if (secondaryText.getVisibility() == TextView.GONE) {
            secondaryText.setVisibility(TextView.VISIBLE);
        }
        secondaryText.setText(text);
        // Direction 1 uses the left-pushing pair, and any other value the right-pushing pair. The
        // out-animation below picks its resource the same way.
        int resId = direction == 1 ? R.anim.push_left_in : R.anim.push_right_in;
        showAnimation = AnimationUtils.loadAnimation(owner.captureActivity, resId);
        showAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                inAnimating = false;
                // Reapplies the constructor's layout to primaryText before it takes over the text,
                // so it ends at the standard size and position.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) primaryText.getLayoutParams();
                if (params != null) {
                    int height = ApplicationUtils.getScreenLongSide();
                    params.height = ApplicationUtils.dpToPx(50 + 10 + 0);
                    params.width = ApplicationUtils.getScreenShortSide();
                    params.topMargin = (int) (0.382f * height);
                    primaryText.setLayoutParams(params);
                }
                // showText also restarts the 1.5 s hide delay, so the slid-in text disappears 1.5
                // s after the slide ends.
                showText(text);
                secondaryText.setVisibility(TextView.GONE);
            }
        });
        secondaryText.clearAnimation();
        secondaryText.startAnimation(showAnimation);
        inAnimating = true;
        // The primary view is made visible even if hidden, so it can play its out-animation. It
        // keeps its current text while sliding out.
        if (primaryText.getVisibility() == TextView.GONE) {
            primaryText.setVisibility(TextView.VISIBLE);
        }
        resId = direction == 1 ? R.anim.push_left_out : R.anim.push_right_out;
        hideAnimation = AnimationUtils.loadAnimation(owner.captureActivity, resId);
        hideAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                outAnimating = false;
            }
        });
        primaryText.clearAnimation();
        // Both animations start together, so the incoming and outgoing text move at the same time.
        primaryText.startAnimation(hideAnimation);
        outAnimating = true;
    }

    /**
     * Same sequence as the String overload, but takes a string resource id; only the calls that
     * set the text differ.
     */
    protected void slideText(int resid, int direction) {
        secondaryText.clearAnimation();
        if (secondaryText.getVisibility() == TextView.GONE) {
            secondaryText.setVisibility(TextView.VISIBLE);
        }
        secondaryText.setText(resid);
        int resId = direction == 1 ? R.anim.push_left_in : R.anim.push_right_in;
        showAnimation = AnimationUtils.loadAnimation(owner.captureActivity, resId);
        showAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                inAnimating = false;
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) primaryText.getLayoutParams();
                if (params != null) {
                    int height = ApplicationUtils.getScreenLongSide();
                    params.height = ApplicationUtils.dpToPx(50 + 10 + 0);
                    params.width = ApplicationUtils.getScreenShortSide();
                    params.topMargin = (int) (0.382f * height);
                    primaryText.setLayoutParams(params);
                }
                showText(resid);
                secondaryText.setVisibility(TextView.GONE);
            }
        });
        secondaryText.clearAnimation();
        secondaryText.startAnimation(showAnimation);
        inAnimating = true;
        if (primaryText.getVisibility() == TextView.GONE) {
            primaryText.setVisibility(TextView.VISIBLE);
        }

        resId = direction == 1 ? R.anim.push_left_out : R.anim.push_right_out;
        hideAnimation = AnimationUtils.loadAnimation(owner.captureActivity, resId);
        hideAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                outAnimating = false;
            }
        });
        primaryText.clearAnimation();
        primaryText.startAnimation(hideAnimation);
        outAnimating = true;
    }
}
