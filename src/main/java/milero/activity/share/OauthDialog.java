/*
 * Shows an OAuth authorization page for one share helper in a dialog sized to a fraction of the
 * screen. Construction builds the views, sizes the window and starts a worker thread that resolves
 * the URL and posts message 0, which loads it into the WebView. When a page starts with the
 * helper's share-log key, another thread passes the parsed URL to the helper and posts message 1,
 * which reports to the callback and dismisses. Dismissal destroys the WebView and nulls the field,
 * so later handler and page code checks it before use.
 */
package milero.activity.share;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.camera.anim.PrefsUtil;
import com.camera.util.WeakCallbackHandler;

import milero.activity.R;
import milero.share.sns.SnsFactory;

import wshz.share.ShareHelper;
import wshz.share.utils.HttpHelper;
import wshz.share.utils.SnsProtocol;

/**
 * Oauth authorize dialog
 *
 */
public class OauthDialog extends Dialog implements Handler.Callback, 
OnClickListener, SnsProtocol{
	
	private Window window;
	private Handler handler;
	
	private CheckBox followCheckBox;
	private WebView webView;
	private ProgressBar progressBar;
	
	private ShareHelper helper;
	private String oauthUrl;
	private OauthCallback callback;
	private int screenWidth;
	private int screenHeight;
	
	/**
	 * Passes a null URL, so the helper is asked for it at load time.
	 */
	public OauthDialog(Context context, ShareHelper helper, OauthCallback callback) {
		this(context, helper, null, callback);
		window = getWindow();
	}
	
	public OauthDialog(Context context, ShareHelper helper,
			String oauthUrl,
			OauthCallback callback) {
		super(context, R.style.DialogStyle);
		window = getWindow();
		window.setLayout(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT);
		
		this.helper = helper;
		this.oauthUrl = oauthUrl;
		this.callback = callback;
		
		// Order matters: initViews reads helper, adjustWindowSize creates the handler, and
		// loadOauthPage starts a thread that posts to that handler.
		initViews();
		adjustWindowSize();	
		loadOauthPage();
		
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				
				webView.destroy();
				webView = null;
			}
		});
	}
	
	private void adjustWindowSize(){
		
		handler = new WeakCallbackHandler(this);
		Display display = getWindow().getWindowManager().getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		
		 WindowManager.LayoutParams params = window.getAttributes() ;
		 // Landscape gets 70% of the width and portrait 95%, both 80% of the height; 1280x720
		 // gives 896x576 and 720x1280 gives 684x1024.
		 if(screenWidth > screenHeight){
	         params.width = (int) (screenWidth * 0.7);
	         params.height = (int) (screenHeight * 0.8);
		 }else{
	         params.width = (int) (screenWidth * 0.95);
	         params.height = (int) (screenHeight * 0.8);
		 }
	     window.setAttributes(params); 
	}
	
	
	private void initViews(){
		
		setContentView(R.layout.dialog_oauth);
		((ImageView)findViewById(R.id.dlg_close_butn)).setOnClickListener(this);
		
		webView = (WebView)findViewById(R.id.oauth_webview);
		webView.setWebViewClient(new DialogWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		
		followCheckBox = (CheckBox)findViewById(R.id.follow_switch);
		
		// follow_us is written here directly because the change listener is attached only
		// afterwards: visible and checked means true, hidden means false.
		if(SnsFactory.getProviderById(getContext(), helper.getShareId()).isFollowSupported()){
			followCheckBox.setVisibility(View.VISIBLE);
			followCheckBox.setChecked(true);
			PrefsUtil.putBoolean("follow_us", true);
		}else{
			followCheckBox.setVisibility(View.GONE);
			PrefsUtil.putBoolean("follow_us", false);
		}
		
		followCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				
				if(isChecked){
					PrefsUtil.putBoolean("follow_us", true);
				}else{
					PrefsUtil.putBoolean("follow_us", false);
				}
			}
		});
		
		if(followCheckBox.getVisibility() == View.VISIBLE){
			followCheckBox.setChecked(true);
		}
		
		progressBar =(ProgressBar)findViewById(R.id.oauth_progress);
		
	}
	
	private void loadOauthPage(){
		
		progressBar.setVisibility(View.VISIBLE);
		
		// Only a null URL is fetched from the helper, off the calling thread; message 0 then loads
		// it through the handler.
		Thread thread = new Thread(){
			
			public void run() {
				if(oauthUrl == null){
					oauthUrl = helper.getOauthUrl();		
				}
				handler.sendEmptyMessage(0);
			};
		};
		thread.start();
	}
	
	private class DialogWebViewClient extends WebViewClient{
		
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			
			// The handler parameter shadows the dialog's field here; only primary error code -1
			// lets the load continue, and every other SSL error cancels it.
			if(error.getPrimaryError() == -1){
				handler.proceed();
			}else{
				handler.cancel();
			}
		}
		
		@Override
        public void onPageStarted(final WebView view, final String url, Bitmap favicon) {
                
			progressBar.setVisibility(View.VISIBLE);
            
            // A URL starting with the share-log key is not shown: a worker thread parses and
            // handles it and sends the result as arg1 1 or 0 in message 1, while the WebView
            // switches to the local processing page.
            if(url.startsWith(helper.getShareLogKey())){
            	
            	Thread loadThread = new Thread(){
            		
            		@Override
					public void run() {
            			
				         Bundle bundle = HttpHelper.parseUrl(url);
				         boolean result = helper.handleOauthResult(bundle);
				         
				         // This handler is the dialog's field, since onPageStarted has no
				         // parameter of that name.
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
		
		case R.id.dlg_close_butn:
			dismiss();
			break;
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		
		switch(msg.what){
		
		// Posted once oauthUrl is set; skipped if the dialog has been dismissed.
		case 0:
			
			if(webView != null){
				webView.loadUrl(oauthUrl);			
			}
			break;
		case 1:
			
			// With no callback or helper, the result is dropped and the dialog stays open.
			if(callback != null && helper != null){
				callback.onOauthResult(helper.getShareId(), msg.arg1==1);
				dismiss();
			}
			break;
		}
		
		return true;
	}
	
	/**
	 * Receives the helper's share id and whether the helper accepted the authorization result.
	 */
	public interface OauthCallback{
		public void onOauthResult(int shareId, boolean success);
	}
	
}
