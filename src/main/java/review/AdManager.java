/*
 * Decides from the JSON config in UpdateService.configString whether an ad may appear on the
 * current screen, builds a closable AdMob banner, and shows a full-screen ad from AdMob or
 * MobileCore. checkAdPlacement fills the per-placement ad-unit fields that showAd and isAdReady
 * read; until then they are null and both take the MobileCore path. The interstitial and
 * mobileCoreInitialized are static and shared by every instance. Daily limits live in PrefsUtil,
 * and each closed ad is counted before the screen reloads, exits or finishes.
 */
package review;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.camera.anim.PrefsUtil;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.ironsource.mobilcore.CallbackResponse;
import com.ironsource.mobilcore.MobileCore;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import milero.activity.ActivityStack;
import milero.activity.AutoReviewActivity;
import milero.activity.CaptureActivity;
import milero.activity.HomeActivity;
import milero.activity.R;
import milero.activity.crop.CropOverlayFactory;
import milero.gallery.NewGalleryActivity;
import milero.update.UpdateService;

public class AdManager{

	/**
	 * While false, the next constructor rebuilds the AdMob interstitial and calls MobileCore.init
	 * again; both show methods set it back to false when they could not show an ad.
	 */
	public static boolean mobileCoreInitialized = false;
	/**
	 * Created and first loaded by initInterstitial; showInterstitial swaps in its own listener
	 * before each show, so the listener in effect is the one from the latest show.
	 */
	public static InterstitialAd interstitialAd;

	public interface AdCloseListener {
		public void onClose();
	}

	private Activity activity;
	public final String bannerAdUnitId = "YOUR_ADMOB_BANNER_AD_UNIT_ID";
	private RelativeLayout bannerContainer;
	private AdView bannerView;

	/**
	 * Cleared by release and after an app exit, so a queued MSG_AD_READY then does nothing.
	 */
	private AdReadyListener readyListener;

	private String placement;
	/**
	 * Ads shown today, mirrored in PrefsUtil under powerAdCount; loaded in the constructor and
	 * reset by checkAdPlacement on the first check of a new day.
	 */
	public int adCount = 0;
	private boolean adEnabled = false;
	/**
	 * A null value or the value mobilecore routes that placement to MobileCore; any other value
	 * routes it to the AdMob interstitial.
	 */
	private String quitAdUnit;
	private String autoReviewAdUnit;
	private String nativeAdUnit;

	// handler message codes
	private static final int MSG_AD_LOADED = 0;
	private static final int MSG_AD_READY = 1;
	private static final int MSG_AD_FAILED = 2;

	/**
	 * Handler() binds to the looper of the thread that builds this AdManager, so ad callbacks and
	 * notifyAdReady change views and call the listener there, queued rather than inside the
	 * caller.
	 */
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_AD_LOADED:
				if (bannerContainer != null) {
					bannerContainer.setVisibility(View.VISIBLE);
				}
				break;
			case MSG_AD_READY:
				if (readyListener != null) {
					readyListener.onReady();
				}
				break;
			case MSG_AD_FAILED:
				if (bannerContainer != null) {
					bannerContainer.setVisibility(View.GONE);
				}
				break;
			default:
				break;
			}
		}
	};

	public interface AdReadyListener {
		public void onReady();
	}

	public enum AdPlacement {
		quit, autoReview, nativeAd
	}

	/**
	 * Reads today's shown count, sets up the shared interstitial and MobileCore only while the
	 * static flag is false, and then queues the ready callback through uiHandler.
	 */
	public AdManager(Activity activity, AdReadyListener readyListener) {
		this.activity = activity;
		this.readyListener = readyListener;
		this.adCount = PrefsUtil.getInt("powerAdCount", 0);
		if (!mobileCoreInitialized) {
			initInterstitial(activity);
			MobileCore.init(activity, "YOUR_MOBILECORE_DEV_HASH",
					MobileCore.LOG_TYPE.DEBUG, MobileCore.AD_UNITS.INTERSTITIAL);
			mobileCoreInitialized = true;
		}
		
		notifyAdReady();
	}

	/**
	 * Looks in the adview list for the first entry keyed by the activity's simple class name; a
	 * country equal to getCountryCode or to all builds the banner, which stays hidden until the
	 * load callbacks show it. Without a match it returns the container of an earlier call, or null
	 * if none was built; a JSON error is printed and handled the same way.
	 */
	public View createBannerView(final AdCloseListener listener) {
		if (UpdateService.configString != null && activity != null) {
			try {
				JSONObject json = new JSONObject(UpdateService.configString);
				JSONArray array = json.getJSONArray("adview");
				for (int j = 0; j < array.length(); j++) {
					JSONObject page = array.getJSONObject(j);
					if (page.has(activity.getClass().getSimpleName())) {
						JSONArray countries = page.getJSONArray(activity.getClass().getSimpleName());
						for (int i = 0; i < countries.length(); i++) {
							String str = countries.get(i).toString();
							if (getCountryCode(activity).equalsIgnoreCase(str)
									|| "all".equalsIgnoreCase(str)) {
								bannerContainer = new RelativeLayout(activity);
								bannerContainer.setLayoutParams(new RelativeLayout.LayoutParams(
										RelativeLayout.LayoutParams.WRAP_CONTENT,
										RelativeLayout.LayoutParams.WRAP_CONTENT));
								bannerView = new AdView(activity);
								bannerView.setAdUnitId(bannerAdUnitId);
								bannerView.setAdSize(AdSize.BANNER);
								bannerView.setId(0xabcdefad);
								bannerView.setAdListener(new AdListener() {

									@Override
									public void onAdLoaded() {
										uiHandler.sendEmptyMessage(MSG_AD_LOADED);
									}

									@Override
									public void onAdFailedToLoad(int errorCode) {
										uiHandler.sendEmptyMessage(MSG_AD_FAILED);
									}

								});
								RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(
										RelativeLayout.LayoutParams.WRAP_CONTENT,
										RelativeLayout.LayoutParams.WRAP_CONTENT);
								adParams.addRule(RelativeLayout.CENTER_IN_PARENT);
								ImageView imageView = new ImageView(activity);
								imageView.setImageResource(R.drawable.pic_selected_delete);
								RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(
										RelativeLayout.LayoutParams.WRAP_CONTENT,
										RelativeLayout.LayoutParams.WRAP_CONTENT);
								parms.addRule(RelativeLayout.ALIGN_PARENT_TOP);
								// Both images are pinned to the top edge with their right edges on
								// the banner's right edge, so they sit over its top-right corner;
								// ALIGN_RIGHT needs the banner's id set above.
								parms.addRule(RelativeLayout.ALIGN_RIGHT, bannerView.getId());
								bannerContainer.addView(bannerView, adParams);
								bannerContainer.addView(imageView, parms);
								bannerContainer.setVisibility(View.GONE);
								ImageView imageCloseView = new ImageView(activity);
								RelativeLayout.LayoutParams parma = new RelativeLayout.LayoutParams(
										RelativeLayout.LayoutParams.WRAP_CONTENT,
										RelativeLayout.LayoutParams.WRAP_CONTENT);
								parma.addRule(RelativeLayout.ALIGN_PARENT_TOP);
								parma.addRule(RelativeLayout.ALIGN_RIGHT, bannerView.getId());
								bannerContainer.addView(imageCloseView, parma);
								imageCloseView.setImageResource(R.drawable.real_close_view);
								// Only notifies the caller; hiding or removing the banner is left
								// to the listener.
								imageCloseView.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										if (listener != null) {
											listener.onClose();
										}
									}

								});

								AdRequest adRequest = new AdRequest.Builder().build();
								bannerView.loadAd(adRequest);
								// Stop at the first matching country; the outer break then ends
								// the search even when this entry had no match.
								break;
							}
						}
						break;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return bannerContainer;
	}

	/**
	 * After this, close callbacks see a null activity, so they no longer finish a screen or exit
	 * the app.
	 */
	public void release() {
		destroyBanner();
		if (bannerContainer != null) {
			bannerContainer.removeAllViewsInLayout();
			bannerContainer = null;
		}

		readyListener = null;
		activity = null;
	}

	public void pauseBanner() {
		if (bannerView != null) {
			bannerView.pause();
		}
	}

	public void resumeBanner() {
		if (bannerView != null) {
			bannerView.resume();
		}
	}

	public void destroyBanner() {
		if (bannerView != null) {
			bannerView.destroy();
			bannerView = null;
		}
	}

	public void notifyAdReady() {
		if (UpdateService.configString != null) {
			uiHandler.sendEmptyMessage(MSG_AD_READY);
		}
	}

	/**
	 * On the AdMob path quit always passes true and the other placements pass false; only the
	 * MobileCore path forwards reason.
	 */
	public void showAd(boolean reason, AdPlacement placement) {
		switch (placement) {
		case quit:
			if (quitAdUnit == null || quitAdUnit.equals("mobilecore")) {
				showMobileCore(reason);
			} else {
				showInterstitial(true);
			}
			break;
		case autoReview:
			if (autoReviewAdUnit == null || autoReviewAdUnit.equals("mobilecore")) {
				showMobileCore(reason);
			} else {
				showInterstitial(false);
			}
			break;
		case nativeAd:
			if (nativeAdUnit == null || nativeAdUnit.equals("mobilecore")) {
				showMobileCore(reason);
			} else {
				showInterstitial(false);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Picks the same network as showAd, but answers false whenever the shared interstitial is
	 * null, even for the MobileCore path.
	 */
	public boolean isAdReady(AdPlacement placement) {
		boolean ready = false;
		if (interstitialAd != null) {
			switch (placement) {
			case quit:
				if (quitAdUnit == null || quitAdUnit.equals("mobilecore")) {
					ready = MobileCore.isInterstitialReady();
				} else {
					ready = interstitialAd.isLoaded();
				}
				break;
			case autoReview:
				if (autoReviewAdUnit == null
						|| autoReviewAdUnit.equals("mobilecore")) {
					ready = MobileCore.isInterstitialReady();
				} else {
					ready = interstitialAd.isLoaded();
				}
				break;
			case nativeAd:
				if (nativeAdUnit == null || nativeAdUnit.equals("mobilecore")) {
					ready = MobileCore.isInterstitialReady();
				} else {
					ready = interstitialAd.isLoaded();
				}
				break;
			default:
				break;
			}
		}
		return ready;
	}

	/**
	 * Replaces the shared interstitial and starts loading it at once; this listener only logs.
	 */
	public static void initInterstitial(Context context) {
		interstitialAd = new InterstitialAd(context);
		interstitialAd.setAdUnitId("YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID");
		AdRequest adRequest = new AdRequest.Builder().build();
		interstitialAd.setAdListener(new AdListener() {

			@Override
			public void onAdFailedToLoad(int errorCode) {
				Log.d("AdDebug", "onAdFailedToLoad==>" + errorCode);
				super.onAdFailedToLoad(errorCode);
			}

			@Override
			public void onAdLoaded() {
				Log.d("AdDebug", "onAdLoaded");
				super.onAdLoaded();
			}

			@Override
			public void onAdLeftApplication() {
				Log.d("AdDebug", "onAdLeftApplication");
				super.onAdLeftApplication();
			}

			@Override
			public void onAdOpened() {
				Log.d("AdDebug", "onAdOpened");
				super.onAdOpened();
			}

			@Override
			public void onAdClosed() {
				Log.d("AdDebug", "onAdClosed");
			}

		});
		interstitialAd.loadAd(adRequest);
	}

	private void showInterstitial(final boolean reason) {
		Log.d("AdDebug", "admobInterstitial.isLoaded()===>"
				+ (interstitialAd != null && interstitialAd.isLoaded()));
		// Without a loaded ad, clearing the flag makes the next AdManager build and load a new
		// interstitial.
		if (interstitialAd != null && interstitialAd.isLoaded()) {
			interstitialAd.setAdListener(new AdListener() {
				@Override
				public void onAdClosed() {
					// Ads closed on the home and capture screens are not counted toward the daily
					// limit.
					if (!(activity instanceof HomeActivity || activity instanceof CaptureActivity)) {
						adCount++;
						PrefsUtil.putInt("powerAdCount", adCount);
					}
					// Review and gallery screens stay open and request a fresh ad for the next
					// show; home and capture quit the whole app only when reason is true; any
					// other screen is finished.
					if (activity instanceof AutoReviewActivity
							|| activity instanceof NewGalleryActivity) {
						AdRequest adRequest = new AdRequest.Builder().build();
						interstitialAd.loadAd(adRequest);
					} else if (activity instanceof HomeActivity
							|| activity instanceof CaptureActivity) {
						if (reason) {
							CropOverlayFactory.clearCache();
							ActivityStack.exitAll(activity);
							readyListener = null;
						}
					} else {
						if (activity != null) {
							activity.finish();
							activity = null;
						}
					}
					super.onAdClosed();
				}

			});
			interstitialAd.show();

		} else {
			mobileCoreInitialized = false;
		}
	}

	/**
	 * Same close handling as showInterstitial, except nothing is reloaded for review and gallery.
	 * With no ready ad or a finishing activity nothing is shown and mobileCoreInitialized is
	 * cleared.
	 */
	private void showMobileCore(final boolean reason) {
		if (!MobileCore.isInterstitialReady()) {
			mobileCoreInitialized = false;
			return;
		}

		if (!activity.isFinishing()) {
			MobileCore.showInterstitial(activity,
					MobileCore.AD_UNIT_TRIGGER.MAIN_MENU, new CallbackResponse() {
						@Override
						public void onConfirmation(MobileCore.AD_UNIT_TRIGGER trigger,
								CallbackResponse.TYPE type) {
							if (!(activity instanceof HomeActivity || activity instanceof CaptureActivity)) {
								adCount++;
								PrefsUtil.putInt("powerAdCount", adCount);
							}
							if (activity instanceof AutoReviewActivity
									|| activity instanceof NewGalleryActivity) {
								// review and gallery screens stay open
							} else if (activity instanceof HomeActivity
									|| activity instanceof CaptureActivity) {
								if (reason) {
									CropOverlayFactory.clearCache();
									ActivityStack.exitAll(activity);
									readyListener = null;
								}
							} else if (activity != null) {
								activity.finish();
								activity = null;
							}
						}
					});
		} else {
			mobileCoreInitialized = false;
		}
	}

	/**
	 * Prefers the SIM country when it is exactly two characters, else the country of the current
	 * locale; for example a SIM code of FR gives fr. Lowercasing with Locale.US keeps the result
	 * independent of the device language.
	 */
	public String getCountryCode(Activity activity) {
		String country = "";
		if (activity != null) {
			TelephonyManager tm = (TelephonyManager) activity
					.getSystemService(Context.TELEPHONY_SERVICE);
			country = tm.getSimCountryIso();
			if (country != null && country.length() == 2) {
				// SIM country code is available
				country = country.toLowerCase(Locale.US);
			} else {
				// SIM country code is unavailable, use the locale
				country = activity.getResources().getConfiguration().locale
						.getCountry();
				country = country.toLowerCase(Locale.US);
			}
		}
		return country;
	}

	/**
	 * Decides whether the named placement may show an ad now, and as side effects stores
	 * CountPerDay as powerAdTotalCount and reads the ad-unit fields. The first newadview entry
	 * holding the placement decides; without a country match the result stays false.
	 */
	public boolean checkAdPlacement(String placement) {
		adEnabled = false;
		this.placement = placement;
		if (UpdateService.configString != null) {
			try {
				JSONObject json = new JSONObject(UpdateService.configString);
				int CountPerDay = Integer.valueOf(json.getString("CountPerDay"));
				PrefsUtil.putInt("powerAdTotalCount", CountPerDay);
				int TimePerDay = Integer.valueOf(json.getString("TimePerDay"));
				JSONArray array = json.getJSONArray("newadview");
				JSONObject nativeAd = json.getJSONObject("NativeAd");
				for (int j = 0; j < array.length(); j++) {
					JSONObject page = array.getJSONObject(j);
					if (page.has(this.placement)) {
						JSONArray countries = page.getJSONArray(this.placement);
						for (int i = 0; i < countries.length(); i++) {
							String str = countries.get(i).toString();
							if (getCountryCode(activity).equalsIgnoreCase(str)
									|| "all".equalsIgnoreCase(str)) {
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
								String time = sdf.format(new Date(System.currentTimeMillis()));
								String adPrefTime = PrefsUtil.getString("powerAdTime", "0");
								// The Quit placement skips the daily limit and the spacing below
								// and returns true at once after reading its ad unit.
								if ("Quit".equals(this.placement)) {
									adEnabled = true;
									if (json.has("Quit")) {
										quitAdUnit = json.getString("Quit");
									}
									return adEnabled;
								}
								if (!time.equals(adPrefTime)) {
									// first ad of a new day: reset the daily counter
									adCount = 0;
									PrefsUtil.putInt("powerAdCount", 0);
									PrefsUtil.putString("powerAdTime", time);
									adEnabled = true;
								} else {
									int totalCount = PrefsUtil.getInt("powerAdTotalCount", 100);
									// On the same day an ad is allowed while the limit exceeds the
									// shown count: a CountPerDay of 5 allows it while 0 to 4 ads
									// were counted.
									if (totalCount > PrefsUtil.getInt("powerAdCount", 0)) {
										adEnabled = true;
									}
								}
								break;
							}
						}
						break;
					}
				}
				if (adEnabled) {
					// show only every TimePerDay-th request of this placement
					int prefValue = PrefsUtil.getInt(this.placement, 0) + 1;
					PrefsUtil.putInt(this.placement, prefValue);
					// With TimePerDay 3 the counter goes to 1 and 2 with no ad, reaches 3, allows
					// the ad and resets to 0; a TimePerDay of 1 or less allows every request that
					// passed the checks above.
					if (TimePerDay > prefValue) {
						adEnabled = false;
					} else {
						PrefsUtil.putInt(this.placement, 0);
					}
				}

				// getString throws on a missing key, which jumps to the catch and leaves the later
				// unit fields as they were; adEnabled keeps the value already decided.
				quitAdUnit = json.getString("Quit");
				autoReviewAdUnit = json.getString("AutoReviewActivity");
				nativeAdUnit = nativeAd.getString("Ad");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return adEnabled;
	}
}
