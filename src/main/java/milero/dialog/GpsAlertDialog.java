/*
 * An alert dialog with a title, second title, message and two buttons, whose window is sized from
 * the screen and from the measured message once it gains focus. initViews inflates the layout
 * during the BaseDialog constructor, so the setters work right after construction. Button taps
 * reach the BaseDialog listener as 0 for positive and 1 for negative. A text watcher left-aligns
 * long messages, and adjustLayout makes a message of six or more lines scrollable.
 */
package milero.dialog;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import milero.activity.R;

public class GpsAlertDialog extends BaseDialog implements TextWatcher,
        View.OnClickListener {
    private TextView titleView,secondTitleView;
    private TextView messageView;
    private Button positiveButton, negativeButton;
    private LinearLayout layoutRoot;

    private WebView webView;

    /**
     * Checked in initViews; the web view's visibility later also picks the portrait height in
     * adjustLayout.
     */
    private boolean showWebView;

    public GpsAlertDialog(Context context, int theme) {
        super(context, theme);
        setCanceledOnTouchOutside(true);
    }

    public void setMessage(String msg) {
        messageView.setText(msg);
    }

    public void setMessage(int resId) {
        messageView.setText(resId);
    }

    public TextView getMessageView() {
        return messageView;
    }

    public void setPositiveText(int resId) {
        positiveButton.setText(resId);
    }

    public void setNegativeText(int resId) {
        negativeButton.setText(resId);
    }

    public void setTitle(int resId) {
        titleView.setText(resId);
    }

    public LinearLayout getLayoutRoot() {
        return layoutRoot;
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.gps_dialog_alert);
        layoutRoot = (LinearLayout) findViewById(R.id.layout_root);
        positiveButton = (Button) findViewById(R.id.button_positive);
        positiveButton.setOnClickListener(this);
        negativeButton = (Button) findViewById(R.id.button_negative);
        negativeButton.setOnClickListener(this);
        webView = (WebView) findViewById(R.id.update_webview);

        if (showWebView) {
            webView.setVisibility(View.VISIBLE);
        }

        titleView = (TextView) findViewById(R.id.dialog_title);
        secondTitleView = (TextView) findViewById(R.id.dialog_two_title);
        messageView = (TextView) findViewById(R.id.dialog_message);
        messageView.addTextChangedListener(this);
    }

    public void setSecondTitle(String msg) {
        secondTitleView.setText(msg);
    }

    public TextView getSecondTitle() {
        return secondTitleView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_positive:
                dispatchButtonClick(0);
                break;

            case R.id.button_negative:
                dispatchButtonClick(1);
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        try {
            String str = s.toString();
            // Length is counted in GBK bytes, where a Chinese character takes two bytes and ASCII
            // one, so more than 22 bytes means about 12 Chinese characters or 23 Latin ones.
            byte b[] = str.getBytes("GBK");
            if (b.length > 22) {
                getMessageView().setGravity(
                        Gravity.LEFT | Gravity.CENTER_VERTICAL);
            }
        } catch (Exception e) {
        }
    }

    /**
     * The views are measured by the time the window gains focus, so adjustLayout reads real sizes;
     * it runs again on every focus gain.
     */
    public void onWindowFocusChanged(boolean hasFocus) {

        if (hasFocus) {
            adjustLayout();
        }

        super.onWindowFocusChanged(hasFocus);
    }

    private void adjustLayout() {
        Display display = getWindow().getWindowManager().getDefaultDisplay();
        Window window = getWindow();
        android.view.WindowManager.LayoutParams p = window.getAttributes();

        // 30 dp in pixels; e.g. a density of 2.0 gives 60.
        int defaultMargin = (int) (30.0f * getContext().getResources()
                .getDisplayMetrics().density);

        // Height of everything except the message, plus one margin.
        int relativeHeight = findViewById(R.id.layout_root).getHeight()
                - messageView.getHeight() + defaultMargin;

        int width = display.getWidth();
        int height = display.getHeight();

        int lcount = messageView.getLineCount();
        // Pixel height taken by the message's current lines.
        int loffset = lcount * messageView.getLineHeight();

        // A single line is left-aligned; six or more lines get scrolling and a scroll bar, so long
        // text fits a window of limited height.
        if (1 == lcount) {
            messageView.setGravity(Gravity.LEFT);
        } else if (lcount >=6) {
            messageView.setMovementMethod(ScrollingMovementMethod.getInstance());
            messageView.setVerticalScrollBarEnabled(true);
        }

        // Landscape uses half the screen width, portrait 80%. The message height is scaled by its
        // current width over the new window width; e.g. a message 400 px wide with 3 lines of 40
        // px in a 540 px window adds 400 * 120 / 540 = 88.
        if (width > height) {
            p.width = (int) (display.getWidth() * 0.5);
            p.height = relativeHeight + (messageView.getWidth() * loffset)
                    / p.width + defaultMargin;
        } else {
            p.width = (int) (display.getWidth() * 0.8);
            // In portrait a visible web view gets a fixed 80% of the screen height instead.
            if (webView.getVisibility() == View.VISIBLE) {
                p.height = (int) (display.getHeight() * 0.8);
            } else {
                p.height = relativeHeight + (messageView.getWidth() * loffset)
                        / p.width + defaultMargin;
            }
        }

        window.setAttributes(p);
    }
}
