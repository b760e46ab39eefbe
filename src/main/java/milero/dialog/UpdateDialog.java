/*
 * An update prompt showing HTML in a web view, with OK and cancel buttons. OK opens the url given
 * to the constructor with a view intent. Either button reports ACTION_OK or ACTION_CANCEL to the
 * listener when one is set, and the listener then decides on dismissing; with no listener the
 * dialog dismisses itself. The window gets a fixed share of the screen in initViews, and the web
 * view is destroyed in onStop.
 */
package milero.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Display;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import milero.activity.R;

public class UpdateDialog extends Dialog implements View.OnClickListener{
    /**
     * Values passed to OnActionListener.onAction.
     */
    public static int ACTION_OK = 0;
    public static int ACTION_CANCEL = 1;
    public static int ACTION_NEUTRAL = 2;

    public interface OnActionListener {

        public void onAction(int action);
    }

    private WebView webView;
    private Button okButton, cancelButton;

    private OnActionListener listener;

    private String url;
    private Context context;

    public UpdateDialog(Context context, int theme, String url, String msg) {
        super(context, theme);
        this.context = context;
        this.url = url;
        initViews();

        setCanceledOnTouchOutside(true);
    }

    private void initViews() {
        setContentView(R.layout.dialog_update);
        okButton = (Button) findViewById(R.id.dialog_butn_ok);
        okButton.setOnClickListener(this);
        cancelButton = (Button) findViewById(R.id.dialog_butn_cancel);
        cancelButton.setOnClickListener(this);
        webView = (WebView) findViewById(R.id.dialog_message);
        // Default encoding for content that does not state one; loadHtml also passes UTF-8.
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        Display display = getWindow().getWindowManager().getDefaultDisplay();
        android.view.WindowManager.LayoutParams p = getWindow().getAttributes();

        // Landscape takes 70% by 90% of the screen, portrait 90% by 70%.
        if (display.getWidth() > display.getHeight()) {
            p.width = (int) (display.getWidth() * 0.7);
            p.height = (int) (display.getHeight() * 0.9);
        } else {
            p.width = (int) (display.getWidth() * 0.9);
            p.height = (int) (display.getHeight() * 0.7);
        }

        getWindow().setAttributes(p);
    }


    @Override
    public void onClick(View v) {
        int action = ACTION_OK;
        switch (v.getId()) {
            case R.id.dialog_butn_ok:
                action = ACTION_OK;
                // A null url skips the browser launch but still reports ACTION_OK.
                if(url != null){
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    // Started from the context given to the constructor.
                    context.startActivity(intent);
                }
                break;

            case R.id.dialog_butn_cancel:
                action = ACTION_CANCEL;
                break;
        }

        // With a listener set, the dialog stays open until the listener dismisses it.
        if (listener != null) {
            listener.onAction(action);
        } else {
            dismiss();
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
        // Runs after the superclass stop; the field is nulled so the destroyed view is no longer
        // held.
        webView.destroy();
        webView = null;
    }

    public void setOnActionListener(OnActionListener listener) {
        this.listener = listener;
    }

    public void loadHtml(String html) {
        // No base URL and about:blank as the history entry; the html string is read as UTF-8.
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", "about:blank");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            adjustLayout();
        }
        super.onWindowFocusChanged(hasFocus);
    }

    private void adjustLayout() {

    }
}
