/*
 * Stand-in for Google's mobile ads SDK (AdMob): the size of a banner.
 */
package com.google.android.gms.ads;

public class AdSize {

	public static final AdSize BANNER = new AdSize();

	private AdSize() {
	}
}
