package milero.share.sns;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;

import com.camera.anim.BitmapUtils;
import com.camera.anim.MediaFiles;
import com.camera.anim.NetworkUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import milero.activity.R;
import milero.share.ShareTaskManager;

import wshz.share.utils.CommonUtil;

public class ShareUtils {

	/**
	 * Each network's key and the id its helper uses, in the same order.
	 */
	private static final String[] SNS_NAMES = { "sina", "tencent", "twitter", "facebook",
			"tumblr", "sohu", "douban", "instagram" };
	private static final int[] SNS_IDS = { 1000, 1001, 1003, 1004, 1008, 1011, 1013, 1014 };
	private static final int[] LOGOS = { R.drawable.sns_logo_sina, R.drawable.sns_logo_tencent,
			R.drawable.sns_logo_twitter, R.drawable.sns_logo_facebook, R.drawable.sns_logo_tumblr,
			R.drawable.sns_logo_sohu, R.drawable.sns_logo_douban, R.drawable.sns_logo_instagram };
	private static final int[] GRAY_LOGOS = { R.drawable.sns_logo_sina_gray,
			R.drawable.sns_logo_tencent_gray, R.drawable.sns_logo_twitter_gray,
			R.drawable.sns_logo_facebook_gray, R.drawable.sns_logo_tumblr_gray,
			R.drawable.sns_logo_sohu_gray, R.drawable.sns_logo_douban_gray,
			R.drawable.sns_logo_instagram_gray };
	private static final int[] ALT_LOGOS = { R.drawable.sns_logo_sina_alt,
			R.drawable.sns_logo_tencent_alt, R.drawable.sns_logo_twitter_alt,
			R.drawable.sns_logo_facebook_alt, R.drawable.sns_logo_tumblr_alt,
			R.drawable.sns_logo_sohu_alt, R.drawable.sns_logo_douban_alt,
			R.drawable.sns_logo_instagram_alt };

	/**
	 * Photos wider or taller than this are shrunk before anything else is done with them.
	 */
	private static final int MAX_EDGE = 4000;

	/**
	 * The position of the network in ShareLists.firstList, -1 if it is not listed.
	 */
	public static int getSnsIndex(String snsName) {
		if (ShareLists.firstList != null && snsName != null) {
			for (int i = 0; i < ShareLists.firstList.length; i++) {
				if (snsName.equals(ShareLists.firstList[i])) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * The key of the network with the given id, null for an unknown id.
	 */
	public static String getSnsName(int snsId) {
		for (int i = 0; i < SNS_IDS.length; i++) {
			if (SNS_IDS[i] == snsId) {
				return SNS_NAMES[i];
			}
		}
		return null;
	}

	/**
	 * The id of the network with the given key, -1 for an unknown key.
	 */
	public static int getSnsId(String snsName) {
		int i = nameIndex(snsName);
		return i < 0 ? -1 : SNS_IDS[i];
	}

	private static int nameIndex(String snsName) {
		for (int i = 0; i < SNS_NAMES.length; i++) {
			if (SNS_NAMES[i].equals(snsName)) {
				return i;
			}
		}
		return -1;
	}

	public static int getLogoResId(String snsName) {
		int i = nameIndex(snsName);
		return i < 0 ? 0 : LOGOS[i];
	}

	public static int getGrayLogoResId(String snsName) {
		int i = nameIndex(snsName);
		return i < 0 ? 0 : GRAY_LOGOS[i];
	}

	/**
	 * The logo of a selected network.
	 */
	public static int getLogoResIdAlt(String snsName) {
		int i = nameIndex(snsName);
		return i < 0 ? 0 : ALT_LOGOS[i];
	}

	/**
	 * 0 no connection, 1 mobile (or any other kind), 2 Wi-Fi.
	 */
	public static int getNetworkType(Context context) {
		NetworkInfo info = NetworkUtil.getActiveNetwork(context);
		if (info == null || !info.isConnected()) {
			return 0;
		}
		return info.getType() == ConnectivityManager.TYPE_WIFI ? 2 : 1;
	}

	/**
	 * The file path of the image a SEND intent carries in EXTRA_STREAM. Content that is not a
	 * file on the device is copied into the share directory first. Null when there is none.
	 */
	public static String getSharedFilePath(Intent intent, Context context) {
		Uri uri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
		if (uri == null) {
			return null;
		}
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri,
					new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				String path = cursor.getString(0);
				if (path != null && new File(path).exists()) {
					return path;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		File copy = new File(MediaFiles.getShareDir(), "shared_" + CommonUtil.getMd5(uri.toString()) + ".jpg");
		InputStream in = null;
		OutputStream out = null;
		try {
			in = context.getContentResolver().openInputStream(uri);
			out = new FileOutputStream(copy);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			return copy.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			closeQuietly(in);
			closeQuietly(out);
		}
	}

	/**
	 * Queues the tasks for upload; false when none was new.
	 */
	public static boolean submitShareTasks(ArrayList tasks, Context context) {
		return ShareTaskManager.getInstance(context).addTasks(tasks);
	}

	/**
	 * A photo of at most MAX_EDGE pixels each way: the file itself, or a halved copy in the share
	 * directory.
	 */
	public static String scaleImageForShare(String path) {
		BitmapUtils.Size2 size = BitmapUtils.getImageSize(path);
		if (size == null || (size.width < MAX_EDGE && size.height < MAX_EDGE)) {
			return path;
		}
		int sample = 2;
		while (size.width / sample >= MAX_EDGE || size.height / sample >= MAX_EDGE) {
			sample <<= 1;
		}
		String out = writeScaled(path, sample, 95, "scaled_" + CommonUtil.getMd5(path) + ".jpg");
		return out == null ? path : out;
	}

	/**
	 * The photo decoded at 1/inSampleSize and saved as JPEG at the given quality in the share
	 * directory. inSampleSize 0 means it is small enough: the path comes back unchanged.
	 */
	public static String getCachedImagePath(String path, int inSampleSize, int quality, int netType) {
		if (inSampleSize <= 0) {
			return path;
		}
		String out = writeScaled(path, inSampleSize, quality, "cached_" + CommonUtil.getMd5(path)
				+ "_" + inSampleSize + "_" + quality + "_" + netType + ".jpg");
		return out == null ? path : out;
	}

	private static String writeScaled(String path, int inSampleSize, int quality, String name) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = inSampleSize;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null) {
			return null;
		}
		File file = new File(MediaFiles.getShareDir(), name);
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
				return null;
			}
			return file.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			closeQuietly(out);
			bitmap.recycle();
		}
	}

	private static void closeQuietly(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
