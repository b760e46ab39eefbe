/*
 * Constant tables of Chinese-language time zone names and locale codes.
 */
package com.camera.anim;

public abstract interface ZoneNames {
	public static final String zoneNames[] = {"中国标准时间", "台北标准时间", "香港时间"};
	public static final String localeCodes[] = {"zh_CN", "zh_TW"};
}
