/*
 * Stand-in for the MobileCore ads SDK: it shows no ads, so no interstitial is ever ready.
 */
package com.ironsource.mobilcore;

import android.app.Activity;

public class MobileCore {

	public enum LOG_TYPE { DEBUG, PRODUCTION }

	public enum AD_UNITS { INTERSTITIAL }

	public enum AD_UNIT_TRIGGER { MAIN_MENU }

	public static void init(Activity activity, String devHash, LOG_TYPE logType, AD_UNITS... adUnits) {
	}

	public static boolean isInterstitialReady() {
		return false;
	}

	/**
	 * With no interstitial ready, nothing is shown and the callback is not called.
	 */
	public static void showInterstitial(Activity activity, AD_UNIT_TRIGGER trigger, CallbackResponse callback) {
	}
}
