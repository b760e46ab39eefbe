// Robolectric shadow, part of the stand-in device (see README): Robolectric's clock makes
// SystemClock.sleep return at once, moving the clock on, so a background thread that paces itself
// with it (the mall's advertisement pager turns every five seconds) runs without pause and floods
// the main thread. Here, as on a device, such a thread waits until that much clock time has passed
// (the clock moves as the main looper is idled); on the main thread the clock just moves on, as
// before. Every other clock call stays with Robolectric's own shadow.
package shadows.mall;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class ShadowDeviceClock extends ShadowPausedSystemClock {

	@Implementation
	protected static void sleep(long millis) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			ShadowPausedSystemClock.sleep(millis);
			return;
		}
		long end = SystemClock.uptimeMillis() + millis;
		while (SystemClock.uptimeMillis() < end) {
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}
}
