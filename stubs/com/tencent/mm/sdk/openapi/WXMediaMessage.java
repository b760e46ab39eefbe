/*
 * Stand-in for the obfuscated WeChat SDK (com.tencent.mm.sdk.openapi.*), which the app uses to
 * send images to WeChat and to answer its requests. WeChat itself is not part of this project: the
 * stand-in hands requests to the installed com.tencent.mm app as an Intent with the values in its
 * extras, and reads WeChat's requests and responses back from such extras.
 */
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

/**
 * A message: its image, a description and a small JPEG thumbnail.
 */
public class WXMediaMessage {

	public WXImageObject mediaObject;
	public String description;
	public byte[] thumbData;

	void write(Bundle bundle) {
		bundle.putString("wx_description", description);
		bundle.putByteArray("wx_thumb_data", thumbData);
		if (mediaObject != null) {
			bundle.putString("wx_image_path", mediaObject.imagePath);
		}
	}
}
