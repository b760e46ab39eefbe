/*
 * Keeps string request parameters in insertion order: mKeys holds the order and mParameters the
 * values, and every change updates both so that index and key lookups agree. Adding an existing
 * key replaces its value but keeps its place.
 */
package wshz.share;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * 封装了请求时可能包含的参数<br>
 * 可以通过 key 或者 key 在parameters里的位置来获取参数<br>
 * 添加参数使用 add() 或 addAll() <br>
 * 支持移除某个参数
 *
 * 
 */
public class ShareParameters {
	private Bundle mParameters;
	private ArrayList mKeys;

	public ShareParameters() {
		mParameters = new Bundle();
		mKeys = new ArrayList();
	}

	public void add(String key, String value) {
		if (mKeys.contains(key)) {
			mParameters.putString(key, value);
		} else {
			mKeys.add(key);
			mParameters.putString(key, value);
		}
	}

	public void remove(String key) {
		mKeys.remove(key);
		mParameters.remove(key);
	}
	
	public void remove(int position) {
		String key = (String) mKeys.get(position);
		mParameters.remove(key);
		mKeys.remove(key);
	}

	public int getLocation(String key) {
		if (mKeys.contains(key)) {
			return mKeys.indexOf(key);
		} else {
			return -1;
		}
	}

	/**
	 * Out-of-range positions give an empty string here, while getValue(int) and remove(int) throw
	 * instead.
	 */
	public String getKey(int loccation) {
		if (loccation >= 0 && loccation < mKeys.size()) {
			return (String) mKeys.get(loccation);
		} else {
			return "";
		}
	}

	public String getValue(String key) {
		return mParameters.getString(key);
	}

	public String getValue(int position) {
		String key = (String) mKeys.get(position);
		return mParameters.getString(key);
	}

	public int size() {
		return mKeys.size();
	}

	/**
	 * Keys already present take the incoming value; new keys are appended in the other list's
	 * order.
	 */
	public void addAll(ShareParameters parameters) {
		for (int i = 0; i < parameters.size(); i++) {
			this.add(parameters.getKey(i), parameters.getValue(i));
		}
	}

	public void clear() {
		mKeys.clear();
		mParameters.clear();
	}

	public boolean isEmpty() {
		return mKeys.isEmpty() && mParameters.isEmpty();
	}

	/**
	 * Returns the live key list, so changes made through it bypass mParameters.
	 */
	public ArrayList getKeys() {
		return mKeys;
	}

}
