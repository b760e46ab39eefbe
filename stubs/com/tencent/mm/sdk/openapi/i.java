/*
 * Stand-in for the obfuscated WeChat SDK (com.tencent.mm.sdk.openapi.*), which the app uses to
 * send images to WeChat and to answer its requests. WeChat itself is not part of this project: the
 * stand-in hands requests to the installed com.tencent.mm app as an Intent with the values in its
 * extras, and reads WeChat's requests and responses back from such extras.
 */
package com.tencent.mm.sdk.openapi;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Makes the API object.
 */
public class i {

	static final String WECHAT_PACKAGE = "com.tencent.mm";
	static final String ACTION = "com.tencent.mm.sdk.openapi.ACTION";

	public static d a(Context context, String appId) {
		return new Api(context.getApplicationContext(), appId);
	}

	private static class Api implements d {
		private final Context context;
		private final String appId;
		private String registeredId;

		Api(Context context, String appId) {
			this.context = context;
			this.appId = appId;
		}

		@Override
		public boolean a(String id) {
			if (id == null || !id.equals(appId)) {
				return false;
			}
			registeredId = id;
			return true;
		}

		@Override
		public boolean a(a_2 req) {
			Bundle bundle = new Bundle();
			req.a(bundle);
			return send(bundle);
		}

		@Override
		public boolean a(b_2 resp) {
			Bundle bundle = new Bundle();
			resp.a(bundle);
			return send(bundle);
		}

		private boolean send(Bundle bundle) {
			if (registeredId == null || !a()) {
				return false;
			}
			bundle.putString("wx_app_id", registeredId);
			bundle.putString("wx_app_package", context.getPackageName());
			Intent intent = new Intent(ACTION);
			intent.setPackage(WECHAT_PACKAGE);
			intent.putExtras(bundle);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				context.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				return false;
			}
			return true;
		}

		private PackageInfo wechat() {
			try {
				return context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
			} catch (PackageManager.NameNotFoundException e) {
				return null;
			}
		}

		@Override
		public boolean a() {
			return wechat() != null;
		}

		@Override
		public int b() {
			PackageInfo info = wechat();
			return info == null ? 0 : info.versionCode;
		}

		@Override
		public boolean a(Intent intent, e handler) {
			Bundle extras = intent == null ? null : intent.getExtras();
			if (extras == null || handler == null) {
				return false;
			}
			String command = extras.getString("wx_command");
			if ("get_message".equals(command)) {
				handler.a(new c_2.a_2(extras));
				return true;
			}
			if ("resp".equals(command)) {
				b_2 resp = new b_2();
				resp.read(extras);
				handler.a(resp);
				return true;
			}
			return false;
		}
	}
}
