package com.camera.anim;

import android.content.Context;
import android.widget.Toast;

/**
 * Toast单例封装类
 *
 */

public class ToastUtil {

	/**
	 * One Toast is reused, so new text replaces the one on screen instead of queueing. Only the
	 * first context is kept until cancel.
	 */
	private static Toast toast = null;

	/**
	 * 显示吐司
	 * 
	 * @param context
	 *            context
	 * @param text
	 *            显示内容
	 * @param duration
	 *            显示时长
	 */
	public static void show(Context context, String text, int duration) {
		if (toast != null) {
			toast.setText(text);
			toast.setDuration(duration);
		} else
			toast = Toast.makeText(context, text, duration);
		toast.show();
	}

	/**
	 * 显示吐司
	 * 
	 * @param context
	 *            context
	 * @param rid
	 *            显示资源ID
	 * @param duration
	 *            显示时长
	 */
	public static void show(Context context, int rid, int duration) {
		if (toast != null) {
			toast.setText(rid);
			toast.setDuration(duration);
		} else
			toast = Toast.makeText(context, rid, duration);
		toast.show();
	}

	/**
	 * 取消显示
	 */
	public static void cancel() {
		if (toast != null) {
			toast.cancel();
			// Cleared so that the next show builds a new Toast with the context it is given.
			toast = null;
		}
	}
}
