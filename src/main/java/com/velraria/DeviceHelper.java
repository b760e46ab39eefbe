/*
 * Maps the build brand, model, device and fingerprint to a fixed integer ID at class load, and
 * holds the telephony phone type once detectDeviceType is called. The static initializer runs
 * initDeviceId once and logs the result in hex. Devices that match no rule keep 0. Other code
 * reads deviceId directly; DeviceStrategy, for example, halves the preview size when it holds the
 * GT-I9000 value.
 */
package com.velraria;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Locale;

public class DeviceHelper {
    /**
     * 0 means no rule matched, and every ID set below is non-zero.
     */
    public static int deviceId = 0;
    /**
     * Holds PHONE_TYPE_GSM until detectDeviceType replaces it with the value the telephony service
     * reports.
     */
    public static int phoneType = TelephonyManager.PHONE_TYPE_GSM;

	static {
        initDeviceId();

        Log.i("DeviceHelper", String.format("Device ID = %x", deviceId));
	}

	// the top byte of a device ID identifies the vendor
	public static int getVendorBits() {
		// 0xFFFFFFFF ^ 0x00FFFFFF is 0xFF000000, so only bits 24 to 31 survive; an unmatched
		// device gives 0.
		return deviceId & (0xFFFFFFFF ^ 0x00FFFFFF);
	}

	private static int initDeviceId() {
        // The guard leaves an ID that is already set alone, so a second call only returns the
        // stored value.
        if (deviceId == 0) {

			Log.v("DeviceHelper", "Device: " + android.os.Build.DEVICE);
			Log.v("DeviceHelper", "Boand: " + android.os.Build.BOARD);
			Log.v("DeviceHelper", "Brand: " + android.os.Build.BRAND);
			Log.v("DeviceHelper", "CPU_abi: " + android.os.Build.CPU_ABI);
			Log.v("DeviceHelper", "Display: " + android.os.Build.DISPLAY);
			Log.v("DeviceHelper", "Host: " + android.os.Build.HOST);
			Log.v("DeviceHelper", "ID: " + android.os.Build.ID);
			Log.v("DeviceHelper", "Model: " + android.os.Build.MODEL);
			Log.v("DeviceHelper", "Product: " + android.os.Build.PRODUCT);
			Log.v("DeviceHelper", "Tags: " + android.os.Build.TAGS);
			Log.v("DeviceHelper", "Fingerprint: " + android.os.Build.FINGERPRINT);

			String device = android.os.Build.DEVICE;
			String figerprint = android.os.Build.FINGERPRINT;
			String model = android.os.Build.MODEL;
			// Brand is lowercased with a fixed English locale, so the contains checks against
			// lowercase names do not depend on the device language. Model and device are compared
			// as they are, case-sensitive except where equalsIgnoreCase is used.
			String brand = android.os.Build.BRAND.toLowerCase(Locale.ENGLISH);

			// The first matching branch wins. A Meizu whose device is neither m9 nor mx keeps 0,
			// and so do a Huawei or an Asus that matches no inner test.
			if (brand.contains("meizu")) {
				if (device.equalsIgnoreCase("m9")) {
					deviceId = 16777225;
				}
				if (device.equalsIgnoreCase("mx")) {
					deviceId = 16777226;
				}
			} else if (model.equals("SPH-l710")
					&& brand.equalsIgnoreCase("Sprint")) {
				deviceId = 33592082;
			} else if (model.equals("IM-A850K")) {
				deviceId = 234881024;
			} else if (model.equals("SGH-I747")
					&& brand.equalsIgnoreCase("AT&T")) {
				deviceId = 33592083;
			} else if (model.equals("SGH-T999")
					&& brand.equalsIgnoreCase("T-Mobile")) {
				// This exact model-and-brand match runs before the general samsung branch:
				// SGH-T999 with brand T-Mobile gets 33592084, while a samsung-branded SGH-T999
				// falls through to the samsung list and gets 33556889.
				deviceId = 33592084;
			} else if (model.equals("SCH-I535")
					&& brand.equalsIgnoreCase("Verizon")) {
				deviceId = 33592081;
			} else if (model.equals("SCH-I939")
					&& brand.equalsIgnoreCase("samsung")) {
				deviceId = 33592097;
			} else if (brand.contains("samsung")) {
				if (model.contains("GT-I9000")) {
					deviceId = 33591296;
				} else if (model.contains("GT-I9001")) {
					deviceId = 33591297;
				} else if (model.contains("GT-I9008")) {
					deviceId = 33591304;
				} else if (model.contains("GT-I9018")) {
					deviceId = 33591320;
				} else if (model.contains("GT-I9023")) {
					deviceId = 33591331;
				} else if (model.contains("GT-I9100")) {
					deviceId = 33591552;
				} else if (model.contains("GT-I8262D")) {
					// GT-I8262D is tested before GT-I8262 because a contains check for GT-I8262
					// would also match the D model.
					deviceId = 33587811;
				} else if (model.contains("GT-I8262")) {
					deviceId = 33587810;
				} else if (model.contains("GT-I8190")) {
					deviceId = 33587809;
				} else if (model.contains("GT-I9020")) {
					deviceId = 33591328;
				} else if (model.contains("GT-I9300")) {
					deviceId = 33592064;
				} else if (model.contains("GT-P1000")) {
					deviceId = 33558528;
				} else if (model.contains("GT-P6201")) {
					deviceId = 33579521;
				} else if (model.contains("SGH-T999")) {
					deviceId = 33556889;
				} else if (model.contains("GT-S5830")) {
					deviceId = 33593600;
				} else if (model.contains("GT-I9505")) {
					deviceId = 33592581;
				} else if (model.contains("SM-N900")) {
					deviceId = 33560832;
				} else if (model.contains("GT-I9190")) {
					deviceId = 33591696;
				} else {
					// Any other samsung-branded model gets this fallback ID.
					deviceId = 33554432;
				}
			} else if (brand.contains("htc")) {
				if (model.contains("HTC Desire")) {
					deviceId = 83886087;
				} else if (model.contains("HTC EVO 3D")) {
					deviceId = 83886144;
				} else if (model.contains("HTC Hero")) {
					deviceId = 83886083;
				} else if (model.contains("HTC Legend")) {
					deviceId = 83886086;
				} else if (model.contains("HTC Sensation XL")) {
					deviceId = 83886160;
				} else if (model.contains("HTC Z560e") || model.contains("HTC One S")) {
					// HTC One S and HTC One X are tested before the plain HTC One check, which
					// would match both.
					deviceId = 83886192;
				} else if (model.contains("HTC One X")) {
					deviceId = 83886176;
				} else if (model.contains("HTC One")) {
					deviceId = 83886208;
				} else {
					deviceId = 83886080;
				}
			} else if (brand.contains("moto")) {
				if (model.contains("Milestone")) {
					deviceId = 117440513;
				} else if (model.contains("ME722")) {
					deviceId = 117440514;
				} else if (model.contains("MB525")) {
					deviceId = 117440515;
				} else if (model.contains("ME811")) {
					deviceId = 117440516;
				} else if (model.contains("XT720")) {
					deviceId = 117440518;
				} else if (model.contains("XT701")) {
					deviceId = 117440517;
				} else {
					deviceId = 117440512;
				}
			} else if (brand.contains("huawei")) {
				if (device.equals("hwu8860")) {
					deviceId = 67143776;
				} else if (device.equals("U8110")) {
					deviceId = 67141904;
				} else if (device.equals("hwc8813")) {
					deviceId = 67141907;
				} else if (device.contains("hwu8800")) {
					deviceId = 67143680;
				} else if (device.contains("p6")) {
					deviceId = 67108870;
				}
			} else if (model.equals("LG-P999")) {
				deviceId = 218103809;
			} else if (model.equals("LG-D958")) {
				deviceId = 218103810;
			} else if (brand.contains("intel")) {
				deviceId = 167772160;
			} else if (brand.contains("asus")) {
				if (model.contains("ASUS_T00J")) {
					deviceId = 156237825;
				}
			} else if (figerprint.contains("U880") && figerprint.contains("ZTE")) {
				// This rule looks at the fingerprint rather than the model or brand.
				deviceId = 50333824;
			} else if (brand.contains("xiaomi")) {
				deviceId = 100663296;
			} else if (model.contains("U9GTS_A")) {
				deviceId = 134217729;
			} else if (model.contains("LT26i")) {
				deviceId = 150994945;
			} else if (model.equals("T580") && brand.equalsIgnoreCase("K-Touch")) {
				deviceId = 184549377;
			} else if (model.equalsIgnoreCase("Meitu Kiss")) {
				deviceId = 201326592;
			} else if (model.equals("Nexus 6")) {
				deviceId = 218103811;
			}
		}
		return deviceId;
	}

	public static void detectDeviceType(Context context) {
        TelephonyManager tm = (TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE);

        // getPhoneType gives PHONE_TYPE_NONE when there is no telephony radio, and the log reports
        // that case as a tablet.
        phoneType = tm.getPhoneType();
        if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
            Log.i("DeviceHelper", "is Tablet!");
        } else {
            Log.i("DeviceHelper", "is phone!");
        }
    }
}
