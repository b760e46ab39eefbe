/*
 * Keeps a single process-wide instance that wraps the "sns_infos_v2" SharedPreferences with one
 * shared Editor, and each save or remove commits synchronously. Building the instance first
 * empties the "sns_infos" preferences file. Reads return the caller's default when the key is
 * absent.
 */
package wshz.share.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesHelper {
	private static PreferencesHelper mPreferencesHelper = null;
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;
	
	private PreferencesHelper(Context context){
		init(context);
	}
	
	private void init(Context context) {
		SharedPreferences old = context.getSharedPreferences("sns_infos",
				Context.MODE_PRIVATE);
		// Clears every key in "sns_infos" each time an instance is built, which through the getter
		// happens once per process.
		old.edit().clear().commit();

		sharedPreferences = context.getSharedPreferences("sns_infos_v2",
				Context.MODE_PRIVATE);
		// One Editor is reused for all writes; each commit writes its pending change to disk
		// before returning.
		editor = sharedPreferences.edit();
	}

	/**
	 * Once the instance exists, the Context passed on later calls is ignored.
	 */
	public static PreferencesHelper getPreferencesHelperSington(Context context){
		if(mPreferencesHelper == null){
			// 使用 Application Context 防止内存泄露
			mPreferencesHelper = new PreferencesHelper(context.getApplicationContext());
		}
		return mPreferencesHelper;
	}
	
	public void saveBoolean(String key, boolean val){
		// Instance methods go through the static field instead of this; since instances come only
		// from the getter, both refer to the same object.
		if(mPreferencesHelper != null){
			mPreferencesHelper.editor.putBoolean(key, val);
			mPreferencesHelper.editor.commit();
		}
	}
	
	public boolean getBoolean(String key, boolean defValue){
		if(mPreferencesHelper != null){
			return mPreferencesHelper.sharedPreferences.getBoolean(key, defValue);
		}
		return defValue;
	}

	public void saveString(String key, String val){
		if(mPreferencesHelper != null){
			mPreferencesHelper.editor.putString(key, val);
			mPreferencesHelper.editor.commit();
		}
	}
	
	public String getString(String key, String defValue){
		if(mPreferencesHelper != null){
			return mPreferencesHelper.sharedPreferences.getString(key, defValue);
		}
		return defValue;
	}

	public void saveInt(String key, int val){
		if(mPreferencesHelper != null){
			mPreferencesHelper.editor.putInt(key, val);
			mPreferencesHelper.editor.commit();
		}
	}
	
	public int getInt(String key, int defValue){
		if(mPreferencesHelper != null){
			return mPreferencesHelper.sharedPreferences.getInt(key, defValue);
		}
		return defValue;
	}
	
	public void remove(String key) {
		if (mPreferencesHelper != null) {
			mPreferencesHelper.editor.remove(key);
			mPreferencesHelper.editor.commit();
		}
	}
	
}
