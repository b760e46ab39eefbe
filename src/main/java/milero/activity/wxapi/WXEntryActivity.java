/*
 * Short-lived Activity that passes its launching Intent, with itself as the e handler, to the
 * shared WxShareHelper and then finishes at once. Its two a overloads come from e: one forwards
 * the launching extras to CaptureActivity, and the other fills a fresh Bundle through resp.a and
 * prints it.
 */
package milero.activity.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.openapi.e;

import milero.activity.CaptureActivity;

/**
 * 微信回调入口：收到请求时打开拍照界面，收到响应时打印响应内容
 */
public class WXEntryActivity extends Activity implements e 
{
	private WxShareHelper			wxHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setTheme(android.R.style.Theme_Light);
		
		initWxHelper();
		
		wxHelper.handleIntent(getIntent(), this);
		
		// Finishing right after handleIntent returns means nothing stays on screen once the intent
		// is handled.
		finish();
	}
	
	public void initWxHelper()
	{
		wxHelper = WxShareHelper.getInstance(this);
	}
	
	@Override
	public void a(com.tencent.mm.sdk.openapi.a_2 req) 
	{
		Bundle bundle = getIntent().getExtras();
		Intent intent = new Intent(this, CaptureActivity.class);
		intent.putExtras(bundle);
		startActivityForResult(intent, 5678);
		return;
	}

	@Override
	public void a(com.tencent.mm.sdk.openapi.b_2 resp) 
	{
		Bundle bundle = new Bundle();
		resp.a(bundle);
		System.out.println(bundle.toString());
		return;
	}
}
