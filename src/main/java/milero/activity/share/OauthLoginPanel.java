/*
 * Runs the same OAuth flow as OauthDialog, but inside the host activity's layout: it swaps a share
 * layout for a login layout and records the visible page in ShareMultiActivity.currentPage. The
 * constructor casts the context to ShareMultiActivity or else to InstantSettingActivity to find
 * the parent view, so the host must be one of them. A worker thread resolves the URL and posts
 * message 0 to load it. A redirect starting with the share-log key is parsed on another thread and
 * posted as message 1, which reports to the callback and returns to the share page.
 */
package milero.activity.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.camera.util.WeakCallbackHandler;

import milero.activity.R;
import milero.activity.setting.InstantSettingActivity;

import wshz.share.ShareHelper;
import wshz.share.utils.HttpHelper;
import wshz.share.utils.SnsProtocol;

public class OauthLoginPanel implements Handler.Callback, 
OnClickListener, SnsProtocol{
	
	protected ViewGroup parentView;
	private Handler handler;
	private RelativeLayout shareLayout;
	private LinearLayout loginLayout;
	private View backButton;
	
	private WebView webView;
	private ProgressBar progressBar;
	
	private Context context;
	private ShareHelper helper;
	private String url;
	private OauthDialog.OauthCallback callback;
	
	/**
	 * A null URL makes the panel ask the helper for it when loading.
	 */
	public OauthLoginPanel(Context context,
			ShareHelper helper, OauthDialog.OauthCallback callback) {
		this(context, helper, null, callback);
	}
	
	public OauthLoginPanel(Context context,
			ShareHelper helper, String url, OauthDialog.OauthCallback callback) {
		this.context = context;
		this.helper = helper;
		this.url = url;
		this.callback = callback;
		
		if(context instanceof ShareMultiActivity){
			parentView = (ViewGroup) ((ShareMultiActivity)context).getShareLayout();
		}else{
			parentView = (ViewGroup) ((InstantSettingActivity)context).getRootView();
		}
		// initViews must run first because it creates the handler that loadOauthPage's thread
		// posts to.
		initViews();
		loadOauthPage();
	}
	
	private void initViews(){
		
		handler = new WeakCallbackHandler(this);
		backButton = parentView.findViewById(R.id.share_login_back_butn);
		shareLayout = (RelativeLayout)parentView.findViewById(R.id.share_layout_view);
		loginLayout = (LinearLayout)parentView.findViewById(R.id.share_layout_login);
		backButton.setOnClickListener(this);
        
		webView = (WebView)parentView.findViewById(R.id.oauth_webview);
		webView.setWebViewClient(new LoginWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		
		progressBar =(ProgressBar)parentView.findViewById(R.id.oauth_progress);
		
	}
	
	private void loadOauthPage(){
		
		// The login layout is shown before loading so the WebView and progress bar are visible.
		this.showLoginPage();
		progressBar.setVisibility(View.VISIBLE);
		
		Thread thread = new Thread(){
			
			public void run() {
				// Only a null URL is fetched from the helper, and this runs off the calling
				// thread.
				if(url == null){
					url = helper.getOauthUrl();
				}
				handler.sendEmptyMessage(0);
			};
		};
		thread.start();
	}
	
	private class LoginWebViewClient extends WebViewClient{
		
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			
			// Only primary error code -1 proceeds; all other SSL errors cancel the load.
			if(error.getPrimaryError() == -1){
				handler.proceed();
			}else{
				handler.cancel();
			}
		}
		
		@Override
        public void onPageStarted(final WebView view, final String url, Bitmap favicon) {
            
			progressBar.setVisibility(View.VISIBLE);
            
            // The redirect page is replaced by the local processing page, while a worker thread
            // passes its parsed parameters to the helper; message 1 carries the result as arg1 1
            // or 0.
            if(url.startsWith(helper.getShareLogKey())){
            	
            	Thread loadThread = new Thread(){
            		
            		@Override
					public void run() {
            			
						 Bundle bundle = HttpHelper.parseUrl(url);
				         boolean result = helper.handleOauthResult(bundle);
				         
				         // This handler is the panel's field, since this method has no parameter
				         // of that name.
				         Message msg = handler.obtainMessage();
				         msg.what = 1;
				         msg.arg1 = (result?1:0);
				         handler.sendMessage(msg);
					}
            	};
            	loadThread.start();
 		        	
 		        if(webView != null){
 		        	webView.loadUrl("file:///android_asset/html/processing.html");
 		        }
            }else{
            	super.onPageStarted(view, url, favicon);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
        	progressBar.setVisibility(View.GONE);
            super.onPageFinished(view, url);
        }
	}
	
	@Override
	public void onClick(View v) {
		
		switch(v.getId()){
		
		case R.id.share_login_back_butn:
			// Leaving the login page blanks the WebView and drops the field, so a later message 0
			// or 1 skips loading into it.
			showSharePage();
			webView.clearHistory();
			webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
			webView = null;
			break;
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		
		switch(msg.what){
		
		case 0:
			
			if(webView != null){
				webView.loadUrl(url);			
			}
			break;
		case 1:
			
			// The callback runs before the share page is shown and the WebView is blanked; without
			// a callback or helper, the login page stays up.
			if(callback != null && helper != null){
				callback.onOauthResult(helper.getShareId(), msg.arg1==1);
				showSharePage();
				if(webView != null){
					webView.clearHistory();
					webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
				}
			}
			break;
		}
		
		return true;
	}
	
	public void showSharePage(){
		shareLayout.setVisibility(View.VISIBLE);
		loginLayout.setVisibility(View.GONE);
		
		// Only a ShareMultiActivity host that has an SNS adapter gets its list redrawn.
		if(context instanceof ShareMultiActivity && ((ShareMultiActivity)context).getSnsAdapter()!=null){
			((ShareMultiActivity)context).getSnsAdapter().notifyDataSetChanged();
		}  	
		ShareMultiActivity.currentPage = "sharePage";
	}
	
	public void showLoginPage(){
		shareLayout.setVisibility(View.GONE);
		loginLayout.setVisibility(View.VISIBLE);
        ShareMultiActivity.currentPage = "loginPage";
	}
}
