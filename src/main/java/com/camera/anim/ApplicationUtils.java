/*
 * Holds process-wide static state captured by init (the application context, screen metrics,
 * density, memory class and a sound player) and provides helpers that read it, such as dp/px
 * conversion, screen diagonal and capture sounds gated by the CaptureSound preference. init must
 * run before any helper that reads appContext, density or the screen sides, because until then
 * those stay null, 1.0 and 0. Other helpers probe the device (CPU cores and NEON, total RAM from
 * /proc/meminfo), intersect lines, compute GCDs, and summarize download progress kept in
 * MediaCache as byte-count/total pairs. The rest clear downloaded content, open an app store page
 * and decode asset bitmaps.
 */
package com.camera.anim;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import com.camera.anim.BitmapUtils;
import com.camera.anim.FileLogger;
import com.camera.anim.FileUtils;
import com.camera.anim.MediaFiles;
import com.camera.anim.PrefsUtil;
import com.camera.anim.SoundPlayer;
import com.camera.anim.ThumbnailManager;
import com.camera.anim.ZoneNames;
import com.database.MediaCache;
import com.garnobex.EffectManager;
import com.reflect.ReflectionHelper;
import com.rensabex.CpuFeatures;
import com.cydalin.recorder.VideoEncoderCore;
import milero.activity.R;
import milero.activity.WSApplication;
import milero.mall.CameraModeAdapter;

public class ApplicationUtils {

	/**
	 * Set by init and read by getContext, getAppName and getAppVersion; the latter two dereference
	 * it, so they need init first.
	 */
	private static Context appContext;

	/**
	 * Smaller and larger display dimensions in pixels, stored by initScreenMetrics so they do not
	 * depend on the current orientation.
	 */
	private static int screenShortSide;
	private static int screenLongSide;
	/**
	 * Starts at 1.0, so dpToPx and pxToDp return their input unchanged (and never divide by zero)
	 * before init.
	 */
	private static float density = 1.0f;
	/**
	 * Zero means not yet computed; getMemoryClassMb replaces it with a value of at least 16 and
	 * never recomputes it afterwards.
	 */
	private static int memoryClassMb;
	/**
	 * Stays null until init; both sound methods check for null and then do nothing.
	 */
	private static SoundPlayer soundController;
	private static String cachedVersionName;

	public static boolean isBeforeJellyBean() {
    	return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN;
	}

    public static void init(Context context) {
    	
    	appContext = context;
		
    	initScreenMetrics(context);
     
    	// The return value is discarded; the call is made only to cache memoryClassMb.
    	getMemoryClassMb(context);
    	    	    	    	
    	soundController = new SoundPlayer(context);
    	  	
    	ThumbnailManager.updateThumbSize();        
           	
    }

    public static Point intersectLines(Point a1, Point b1, Point a2, Point b2) {
        
        // Each line is written as A*x + B*y + C = 0, normalized so that B >= 0.
        // Returns null for parallel lines.
        Point pt = new Point(0,0);

        // Builds the line through a1 and b1 with A = dy and B = -dx, and chooses C so that a1
        // satisfies the equation. For example, a1=(0,0) and b1=(2,2) give A=2, B=-2, C=0, which
        // the flip below turns into A=-2, B=2, C=0.
        double coefA1 = b1.y - a1.y;
        double coefB1 = a1.x - b1.x;
        double coefC1 = (b1.x - a1.x) * a1.y - (b1.y - a1.y) * a1.x;
        // Negating all three coefficients keeps the same line but fixes its sign. For vertical
        // lines (B == 0) the sign is fixed by making A positive instead.
        if (coefB1 < 0.0) {
            coefA1 *= -1.0;
            coefB1 *= -1.0;
            coefC1 *= -1.0;
        } else if (coefB1 == 0.0 && coefA1 < 0.0) {
            coefA1 *= -1.0;
            coefC1 *= -1.0;
        }

        double coefA2 = b2.y - a2.y;
        double coefB2 = a2.x - b2.x;
        double coefC2 = (b2.x - a2.x) * a2.y - (b2.y - a2.y) * a2.x;
        if (coefB2 < 0.0) {
            coefA2 *= -1.0;
            coefB2 *= -1.0;
            coefC2 *= -1.0;
        } else if (coefB2 == 0.0 && coefA2 < 0.0) {
            coefA2 *= -1.0;
            coefC2 *= -1.0;
        }

        // Cramer's rule: a zero determinant means the lines are parallel or coincide, and both
        // cases return null.
        double det = coefA1 * coefB2 - coefA2 * coefB1;
        if (det == 0.0) {
            pt = null;
        } else {
            // Casting to int truncates toward zero. Example: y=x (A=-2, B=2, C=0) with x=1 (A=3,
            // B=0, C=-3) gives det=-6, x=(2*-3)/-6=1 and y=(-6)/-6=1.
            pt.x = (int) ((coefB1 * coefC2 - coefB2 * coefC1) / det);
            pt.y = (int) ((coefC1 * coefA2 - coefA1 * coefC2) / det);
        }
        return pt;
    }

	public static void initScreenMetrics(Context context) {
		
		DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        density = dm.density;
        // For example, 1920x1080 in landscape gives a short side of 1080 and a long side of 1920.
        screenShortSide = (dm.widthPixels < dm.heightPixels ? dm.widthPixels : dm.heightPixels);
        screenLongSide = (dm.heightPixels > dm.widthPixels ? dm.heightPixels : dm.widthPixels);
		FileLogger.verbose("ApplicationUtils", "screen size :"+screenShortSide+"x"+screenLongSide);
		
	}

    /**
     * Starts from the stored short and long sides, then asks the Display for its raw size through
     * reflection: getRawWidth/getRawHeight on API 14 to 16, getRealSize on API 17 and later. If
     * reflection fails, the stored sides are kept. The reflected size is in the display's current
     * orientation, while the fallback is always short side first.
     */
    public static Point getRealScreenSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Integer realWidth = getScreenShortSide();
        Integer realHeight = getScreenLongSide();
        if (Build.VERSION.SDK_INT >= 14 && Build.VERSION.SDK_INT < 17) {
            try {
                Method mGetRawW = Display.class.getMethod("getRawWidth");
                Method mGetRawH = Display.class.getMethod("getRawHeight");
                realWidth = (Integer) mGetRawW.invoke(display);
                realHeight = (Integer) mGetRawH.invoke(display);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (Build.VERSION.SDK_INT >= 17) {
            try {
                Point realSize = new Point();
                Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize);
                realWidth = realSize.x;
                realHeight = realSize.y;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return new Point(realWidth, realHeight);
    }
	
	public static Context getContext() {
		
		return appContext;		
	}
	
	/**
	 * Rounds to the nearest pixel. For example, 10 dp at density 1.5 gives 15 px, and pxToDp(15)
	 * gives 10 back because density is a float.
	 */
	public static int dpToPx(int dp) {
		
		return Math.round(dp * density);
	}
	
	public static int pxToDp(int px) {
		
		return Math.round(px / density);
	}
	
	/**
	 * Plays nothing when the CaptureSound preference is false (it defaults to true) or when init
	 * has not created the player.
	 */
	public static void setSoundLevel(int level) {
		
		if (PrefsUtil.getBoolean("CaptureSound", true)) {
			
			if (soundController != null) {
				soundController.playResource(level);
				soundController.prepareAndStart();
			}
		}
	}

    public static void setSoundProperty(String soundPath) {

        if (PrefsUtil.getBoolean("CaptureSound", true)) {

            if (soundController != null) {
                soundController.playUri(soundPath);
                soundController.prepareAndStart();
            }
        }
    }

    private static String buildPropPath = "system/build.prop";

    private static String soundForcedProperty = "ro.camera.sound.forced=" ;

	/**
	 * On first use it sets the floor of 16 MB before the lookup, so a null context, a missing
	 * ActivityManager or a non-Integer reflective result all leave 16 cached. Values below 16 are
	 * raised to 16.
	 */
	private static int getMemoryClassMb(Context context) {
		
		if (memoryClassMb == 0) {
			
			memoryClassMb = 16;
			
			if (context != null) {
				
				Object amSvc = context.getSystemService(Context.ACTIVITY_SERVICE);
				ActivityManager am = (amSvc instanceof ActivityManager ? (ActivityManager) amSvc : null);
		        if (am != null) {
		        	
		        	Object result = ReflectionHelper.invokeMethod(am.getClass(), am, "getMemoryClass", null, null);
		        	if (result instanceof Integer)
		        		memoryClassMb = (int) (Integer) result;
		        	
		    		if (memoryClassMb < 16)
		    			memoryClassMb = 16;
		        	        
		        }
			}
		}
		
		return memoryClassMb;
	}

	public static String getAppLabelAndVersion() {

		return getAppName() + " " + getAppVersion();
	}

	/**
	 * Resolves the application's label resource id and then loads the string. It returns null when
	 * the package lookup fails.
	 */
	public static String getAppName() {
		PackageManager packageManager = appContext.getPackageManager();
		String packageName = appContext.getPackageName();
		int stringId = 0;
		String appName = null;
		try {
			stringId = packageManager.getPackageInfo(packageName, 0).applicationInfo.labelRes;
			appName = appContext.getResources().getString(stringId);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return appName;
	}

	/**
	 * The first successful lookup is cached. When versionName is unavailable, a fixed literal is
	 * cached and returned instead, so the result is never null.
	 */
	public static String getAppVersion() {
		if (cachedVersionName == null) {
			PackageManager packageManager = appContext.getPackageManager();
			String packageName = appContext.getPackageName();
			try {
				cachedVersionName = packageManager.getPackageInfo(packageName, 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}

        if (cachedVersionName == null) {
            cachedVersionName = "2.1.0";
        }

		return cachedVersionName;
	}

	public static int getScreenShortSide() {
		return screenShortSide;
	}

	public static int getScreenLongSide() {
		return screenLongSide;
	}

	public static float getDensity() {
		return density;
	}

	/**
	 * A density of 1.0 corresponds to 160 dpi, so the pixel diagonal divided by density*160
	 * approximates inches. Example: 1080x1920 at density 3 gives sqrt(4852800)≈2202.9 / 480 ≈
	 * 4.59.
	 */
	public static float getScreenDiagonalInches() {
		
		return (float) (Math.sqrt(Math.pow(screenShortSide, 2) + Math.pow(screenLongSide, 2)) / (density * 160.0f));
	}
	
	/**
	 * Only a BitmapDrawable background is changed; a null view or any other drawable type is left
	 * alone.
	 */
	public static void tileBackground(View v) {
		
		if (v != null) {
			
			Drawable f = v.getBackground();
			if (f != null && f instanceof BitmapDrawable) {
				
				BitmapDrawable bmp = (BitmapDrawable) f;
				bmp.mutate(); // make sure that we aren't sharing state anymore
				bmp.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			}
		}
	}
	
	public static boolean isLocaleSupported() {
		
		// is ZoneNames.localeCodes defined for this locale ?

		boolean isLanguageCodeSupported = false;

		try {
			// Compares the whole locale string (such as "zh_CN") case-insensitively, so an entry
			// holding only a language code would not match a locale that also has a country.
			String localeCode = Locale.getDefault().toString();

			if (localeCode != null && !localeCode.equals("")) {

				for (String i : ZoneNames.localeCodes) {

					if (localeCode.equalsIgnoreCase(i)) {

						isLanguageCodeSupported = true;
						
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return isLanguageCodeSupported;
	}

	/**
	 * Returns "-NEON" only for ARM CPUs reporting NEON, and an empty string otherwise.
	 */
	public static String getCpuSuffix() {
		
		String suffix = "";

		CpuFeatures cpuf = CpuFeatures.getInstance();
		if (cpuf.isArmCpu() && cpuf.hasNeon()) {
			suffix="-NEON";
 	    }

		return suffix;
	}

	public static int getCpuCoreCount() {
	    
	    class CpuDirFilter implements FileFilter {
	        @Override
	        public boolean accept(File pathname) {
	            // Pattern.matches must match the whole name, so entries such as cpufreq or cpuidle
	            // are not counted.
	            if(Pattern.matches("cpu[0-9]", pathname.getName())) {
	                return true;
	            }
	            return false;
	        }      
	    }

	    // Stays 1 if listing the directory throws, including when listFiles returns null and
	    // reading length fails.
	    int coreCount = 1;
	    try {
	        File dir = new File("/sys/devices/system/cpu/");
	        File[] files = dir.listFiles(new CpuDirFilter());
	        coreCount = files.length;
	    } catch(Exception e) { }   

	    return coreCount;
	}
	
	/**
	 * Reads only the first line of /proc/meminfo, splits it at the colon, strips the unit suffix
	 * and parses the number. For example, "MemTotal: 3844596 kB" gives 3844596. It returns 0 on an
	 * IOException.
	 */
	public static long readTotalMemoryKb() {
	    long totalMemorySize = 0;        
	    String dir = "/proc/meminfo";
	    try {
	        FileReader fr = new FileReader(dir);
	        BufferedReader br = new BufferedReader(fr, 8192);
	        String memoryLine = br.readLine();
	        String subMemoryLine = memoryLine.split(":")[1];
	        
	        if (subMemoryLine.contains("kB")) {
                subMemoryLine = subMemoryLine.replace("kB", "");
            } else if (subMemoryLine.contains("KB")) {
                subMemoryLine = subMemoryLine.replace("KB", "");
            } else if (subMemoryLine.contains("kb")) {
                subMemoryLine = subMemoryLine.replace("kb", "");
            }
	        
	        totalMemorySize = Integer.valueOf(subMemoryLine.trim()).intValue();
	        br.close();
	    } catch (IOException e) {
	    	e.printStackTrace();            
	    }        
	    
	    return totalMemorySize;
	}

	public static boolean isMultiCoreHighMemory() {

		// multi-core, >=1GB RAM
		if ((getCpuCoreCount() > 1) && ((readTotalMemoryKb() / 1024 / 1024) >= 1))
			return true;
		
		return false;		
	}
	
    // binary GCD
    public static int gcd(int p, int q) {
        // Swaps so that p >= q, and returns p once q is 0. It halves even arguments (doubling the
        // result when both are even) and subtracts the smaller odd from the larger. Example:
        // gcd(12,18)→gcd(18,12)→2*gcd(9,6)→gcd(9,3)→gcd(3,6)→gcd(6,3)→gcd(3,3)→gcd(3,0)=3, giving
        // 6.
        if (p < q) {
            p = gcd(q, p);
        } else if (q != 0) {
            if (isEven(p)) {
                if (isEven(q)) {
                    p = gcd(p / 2, q / 2) * 2;
                } else {
                    p = gcd(p / 2, q);
                }
            } else if (isEven(q)) {
                p = gcd(p, q / 2);
            } else {
                p = gcd(q, p - q);
            }
        }
        return p;
    }

    private static boolean isEven(int x) {
        return x%2 == 0;
    }

	/**
	 * On Jelly Bean and later, a stored color_format of 0 starts VideoEncoderCore.cacheColorFormat
	 * on a background thread so the caller is not blocked; any nonzero stored value skips it.
	 */
	public static void prepareColorFormat() {
		
        if (!isBeforeJellyBean()) {
            
            int cachedColorFormat = PrefsUtil.getInt("color_format", 0);

            if (cachedColorFormat == 0) {
            	
                new Thread(new Runnable() {
                	
                    @Override
                    public void run() {
                    	
                        VideoEncoderCore.cacheColorFormat();
                    }
                }).start();
            }
        }	
	}
	
	public static boolean isDownloadComplete(String folderName) {

		boolean result = false;

		// Map keys are summed as downloaded bytes, and the total is the value of whichever entry
		// is iterated last, so every entry is expected to carry the same total. For example,
		// {400:1000, 600:1000} sums to 1000 and counts as complete.
		Map<Integer, Integer> bytesProgress = MediaCache.getInstance().getDownloadProgressByName(folderName);
		int total = 0;
		int currentTotal = 0;
		if (bytesProgress.size() > 0) {
			for (Map.Entry<Integer, Integer> entry : bytesProgress.entrySet()) {
				currentTotal += entry.getKey();
				total = entry.getValue();
			}
		}
		if (total > 0 && (total == currentTotal)) {
			File zipFile = new File(MediaFiles.getCamerasDir() + folderName
					+ ".zip");
			// Once the bytes are complete, a missing zip is still treated as done unless the item
			// is restricted on this CPU.
			if (!zipFile.exists()) {
				if (isRestrictedMallItem(folderName)) {
					result = false;
                } else {
					result = true;
                }
			}
			else {
				result = true;
			}
		}

		return result;
	}

	public static boolean isDownloadPartial(String folderName) {

		boolean currentChunksInfoExists = false;

		Map<Integer, Integer> bytesProgress = MediaCache.getInstance().getDownloadProgressByName(folderName);
		int total = 0;
		int currentTotal = 0;
		if (bytesProgress.size() > 0) {
			for (Map.Entry<Integer, Integer> entry : bytesProgress.entrySet()) {
				currentTotal += entry.getKey();
				total = entry.getValue();
			}
		}
		// True only while some bytes are still missing. For example, {400:1000} is partial, and an
		// empty map is not.
		if (total > 0 && total > currentTotal) {
			currentChunksInfoExists = true;
		}

		return currentChunksInfoExists;
	}

	public static boolean isRestrictedMallItem(String folderName) {

		boolean result = false;
		// Outside the armeabi-v7a-neon ABI, the panorama, face and video recording items are
		// reported as restricted.
		if (!CpuFeatures.getAbi().equals("armeabi-v7a-neon")) {
			if (folderName.equals(CameraModeAdapter.panoramaName)) {
				result = true;
			}
			if (folderName.equals(CameraModeAdapter.faceName)) {
				result = true;
			}
			if (folderName.equals(CameraModeAdapter.videoRecName)) {
				result = true;
			}
		}

		return result;
	}

	public static boolean isFileComplete(String fileName, String outputFile) {

		boolean result = false;

		Map<Integer, Integer> bytesProgress = MediaCache.getInstance().getDownloadProgressByName(fileName);
		int total = 0;
		int currentTotal = 0;
		if (bytesProgress.size() > 0) {
			for (Map.Entry<Integer, Integer> entry : bytesProgress.entrySet()) {
				currentTotal += entry.getKey();
				total = entry.getValue();
			}
		}
		// When the byte counts match but the file on disk has a different length, the file is
		// deleted and false is returned. A missing file also gives false.
		if (total > 0 && (total == currentTotal)) {
			File tempFile = new File(outputFile);
			if (tempFile.exists()) {
				if (tempFile.length() != total)
					tempFile.delete();
				else
					result = true;
			}
		}

		return result;
	}

	public static int getDownloadProgress(String folderName) {

		Map<Integer, Integer> bytesProgress = MediaCache.getInstance().getDownloadProgressByName(folderName);
		int currentTotal = 0;
		int total = 0;
		// bytes progress:
		if (bytesProgress.size() > 0) {
			for (Map.Entry<Integer, Integer> entry : bytesProgress.entrySet()) {
				currentTotal += entry.getKey();
				total = entry.getValue();
			}
		}
		// The percentage is truncated, so 333 of 1000 gives 33. Exactly the total gives 100, while
		// zero bytes or more than the total fall through to 0.
		if (total > 0) {
			float percent = ((float) currentTotal / (float) total) * 100.0f;
			int progressPercents = (int) percent;
			if (currentTotal > 0 && currentTotal < total) {
				return progressPercents;
			}
			if (currentTotal > 0 && currentTotal == total) {
				return 100;
			}
		}

		return 0;
	}
	
	public static String getLocaleTag(Context context) {

		// Only the country code is checked: "CN" maps to "cn-zh" and every other country to
		// "en-us".
		String currentLanguage = context.getResources().getConfiguration().locale.getCountry();
		// default to en-us
		String languageTag = "en-us";
		if (currentLanguage.equals("CN"))
			languageTag = "cn-zh";

		return languageTag;
	}

	public static void clearCache() {

		// Clears the mall manager's cache first, then deletes the downloaded cameras and filters
		// directories, then removes downloaded effects.
		WSApplication.getInstance().mallManager.clearCache();
		// cameras:
		File camerasDir = new File(MediaFiles.getCamerasDir());
		if (camerasDir.exists()) {
			FileUtils.deleteRecursively(camerasDir);
		}
		// filters:
		File filtersDir = new File(MediaFiles.getFiltersDir());
		if (filtersDir.exists()) {
			FileUtils.deleteRecursively(filtersDir);
		}
		EffectManager.removeDownloaded();
	}

    public static void openMarketForApp(Context context) {

        Intent marketIntent = new Intent(Intent.ACTION_VIEW);
        marketIntent.setData(Uri.parse("market://details?id=milero.activity"));

        PackageManager pm = context.getPackageManager();

		// If the store package named below is installed, it is launched directly with its own
		// action and extras, and the generic market chooser is skipped.
		PackageInfo info = null;
		try {
			info = pm.getPackageInfo("com.skt.skaf.A000Z00040", 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (info != null) {
			Intent _intent = new Intent();
			_intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			_intent.setClassName("com.skt.skaf.A000Z00040", "com.skt.skaf.A000Z00040.A000Z00040");
			_intent.setAction("COLLAB_ACTION");
			_intent.putExtra("com.skt.skaf.COL.URI", "PRODUCT_VIEW/0000323132/0".getBytes());
			_intent.putExtra("com.skt.skaf.COL.REQUESTER", "A000Z00040");
			context.startActivity(_intent);
		}
		else {
			List<ResolveInfo> mApps = pm.queryIntentActivities(marketIntent, PackageManager.MATCH_DEFAULT_ONLY);
			if (mApps.size() > 0) {
				// one app page intent per available store
				List<Intent> allIntents = new ArrayList<Intent>();
				for (ResolveInfo info2 : mApps) {

					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("market://details?id=" + "milero.activity"));
					i.setPackage(info2.activityInfo.packageName);
					allIntents.add(i);
				}
				// remove(0) is safe because of the size check above. The first store becomes the
				// chooser's main target and the rest are added as initial intents, so each store
				// appears once.
				Intent chooser = Intent.createChooser(allIntents.remove(0),
						context.getResources().getString(R.string.app_name));
				if (chooser != null) {
					chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, allIntents.toArray(new Parcelable[] {}));
				}
				context.startActivity(chooser);
			}
		}
	}

	public static Bitmap loadAssetBitmap(String assetName) {
		
		Bitmap result = null;
		
		try {
			
			BitmapFactory.Options opts  = new BitmapFactory.Options();
			// RGB_565 uses 2 bytes per pixel instead of 4 and drops alpha. inPurgeable lets older
			// platforms reclaim the pixel memory. Any failure returns null.
			opts.inPurgeable = true;
			opts.inPreferredConfig = Bitmap.Config.RGB_565;			
			InputStream is = WSApplication.getAppContext().getAssets().open(assetName);
			result = BitmapUtils.decodeStream(is, opts);
						
			is.close();
			
		} catch (Exception e) {
			
			e.printStackTrace();
		}

		return result;
	}


}
