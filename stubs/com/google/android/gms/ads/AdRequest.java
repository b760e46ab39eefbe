/*
 * Stand-in for Google's mobile ads SDK (AdMob): a request for an ad. It carries nothing.
 */
package com.google.android.gms.ads;

public class AdRequest {

	/**
	 * The error code the stand-in reports for every request: no ad to show.
	 */
	public static final int ERROR_CODE_NO_FILL = 3;

	private AdRequest() {
	}

	public static class Builder {

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
