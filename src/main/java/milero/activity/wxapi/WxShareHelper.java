/*
 * Process-wide singleton around the d instance that i.a returns for an app id string. It builds
 * image messages for that instance. Each send path wraps a file path in a WXImageObject, attaches
 * a thumbnail from buildThumbData, and passes a g.a_2 or c_2.b_2 object to api.a. handleIntent
 * hands an Intent and an e handler to the same api, which the constructor sets up before anything
 * else can run.
 */
package milero.activity.wxapi;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;

import com.camera.anim.BitmapUtils;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.c_2;
import com.tencent.mm.sdk.openapi.d;
import com.tencent.mm.sdk.openapi.e;
import com.tencent.mm.sdk.openapi.g;
import com.tencent.mm.sdk.openapi.i;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * 分享帮助类
 */
public class WxShareHelper 
{
	/**
	 * Created lazily by getInstance and never reset, so the first caller's context is used for the
	 * life of the process.
	 */
	private static WxShareHelper instance;
	private static final String externalDir = Environment.getExternalStorageDirectory().getAbsolutePath();
	private Context context;
	private d api;

	private WxShareHelper(Context context)
	{
		this.context = context;
		registerApp();
	}

	public static WxShareHelper getInstance(Context context)
	{
		if (instance == null)
			instance = new WxShareHelper(context.getApplicationContext());
		return instance;
	}

	private void registerApp()
	{
		// 通过WXAPIFactory工厂获取IWXAPI的实例
		api = i.a(context, "YOUR_WECHAT_APP_ID");
		// 将应用的appId注册到微信
		api.a("YOUR_WECHAT_APP_ID");
	}

	public boolean shareImageToSession(String imagePath, String description)
	{
		return sendImage(imagePath, description, 0);
	}

	public void shareImageToTimeline(String imagePath, String description){
		shareImageFile(imagePath, description, 1);
	}


	private boolean sendImage(String imagePath, String description, int scene)
	{
		WXImageObject obj = new WXImageObject();
		obj.imagePath = imagePath;

		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = obj;
		msg.description = description;

		byte[] data = buildThumbData(imagePath);
		msg.thumbData = data;

		g.a_2 req = new g.a_2();
		// The current time in milliseconds becomes req.a, so two sends in the same millisecond get
		// the same value.
		req.a = String.valueOf(System.currentTimeMillis());
		req.b = msg;
		req.c = scene;
		return api.a(req);
	}

	private void shareImageFile(String filePath, String description, int scene) {
		File file = new File(filePath);
		// A missing file is logged and dropped without a result, whereas sendImage passes the path
		// on unchecked.
		if(!file.exists()){
			android.util.Log.i("Wechat", "image file not exists");
			return;
		}
		WXImageObject imageObj = new WXImageObject();
		imageObj.setImagePath(filePath);

		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = imageObj;

		byte[] data = buildThumbData(filePath);
		msg.thumbData = data;

		g.a_2 req = new g.a_2();
		req.a = generateTransaction("img");
		req.b = msg;
		req.c = 1;
		api.a(req);
	}

	private String generateTransaction(String type){
		// For type "img" at time 12345 this gives "img12345"; a null type gives just the digits.
		return type == null ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}

	private byte[] buildThumbData(String filePath)
	{
		BitmapUtils.Size2 size = BitmapUtils.getImageSize(filePath);
		BitmapFactory.Options opts = new BitmapFactory.Options();
		int scale = 1;
		int maxEdge = 256;
		int maxWidth = maxEdge;
		int maxHeight = maxEdge;
		// inSampleSize ends as the smallest power of two not below the larger edge ratio to 256. A
		// 1024x768 image gives ratios 4.0 and 3.0, so nearest is 4 and scale climbs 1, 2, 4. A
		// 2000x600 image gives 7.8, truncated to 7, so scale ends at 8. Images within 256 on both
		// edges keep 1.
		int nearest = (int) Math.max(size.width * 1.0f / maxWidth, size.height * 1.0f / maxHeight);
		while (scale < nearest)
			scale <<= 1;
		opts.inSampleSize = scale;
		opts.inPurgeable = true;
		Bitmap src = BitmapFactory.decodeFile(filePath, opts);
		if (null != src)
		{
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			src.compress(Bitmap.CompressFormat.JPEG, 90, output);
			src.recycle();
			final int THUMB_SIZE_LIMIT = 30 * 1024; // 30KB
			// The quality-90 JPEG is returned only under 30 KB; a larger one, or a file that fails
			// to decode, leaves the thumbnail null.
			if (output.size() < THUMB_SIZE_LIMIT)
				return output.toByteArray();
		}
		return null;
	}

	/**
	 * 获取对应微信API的版本
	 */
	public int getSdkVersion()
	{
		return api.b();
	}

	/**
	 * 检查微信是否安装
	 */
	public boolean isWxAppInstalled(){
		return api.a();
	}

	public boolean handleIntent(Intent intent, e handler){
		return api.a(intent, handler);
	}

	public void replyImage(String filePath, Bundle bundle)
	{
		WXImageObject obj = new WXImageObject();
		obj.imagePath = filePath;

		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = obj;
		byte[] data = buildThumbData(filePath);
		msg.thumbData = data;

		c_2.b_2 resp = new c_2.b_2();
		c_2.a_2 req = new c_2.a_2(bundle);
		resp.c = req.a;
		resp.d = msg;
		api.a(resp);
	}
}
