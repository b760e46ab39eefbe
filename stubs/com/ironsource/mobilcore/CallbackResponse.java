/*
 * Stand-in for the MobileCore ads SDK: told when a shown interstitial is done with.
 */
package com.ironsource.mobilcore;

public interface CallbackResponse {

	enum TYPE { INTERSTITIAL_BACK, INTERSTITIAL_CLOSE, INTERSTITIAL_IGNORE }

	void onConfirmation(MobileCore.AD_UNIT_TRIGGER trigger, TYPE type);
}
