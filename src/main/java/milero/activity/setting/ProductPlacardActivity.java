/*
 * Shows a fixed web page in a WebView with a back button that closes the screen.
 */
package milero.activity.setting;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import milero.activity.BaseActivity;
import milero.activity.R;

public class ProductPlacardActivity extends BaseActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setContentView(R.layout.activity_product_placard);
        webView = (WebView) findViewById(R.id.web_view);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        webView.loadUrl("http://placard.example/wap/");

        findViewById(R.id.back_butn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // The WebView is cleared, emptied and destroyed, and the field is nulled so it is not used
        // again.
        if (webView != null) {
            webView.clearHistory();
            webView.removeAllViewsInLayout();
            webView.destroy();
            webView = null;
        }

    }

}
