package testsupport;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.Display;

/** Waiting for the app's work on other threads, while the main looper runs its clock on. */
public final class Waits {

	private Waits() {
	}

	/** Runs the main looper on in steps of 25 ms until done holds (ten seconds at most); fails if it doesn't. */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
			Thread.sleep(25);
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * The same while a screen shows: its frames are drawn meanwhile (view animations end only when
	 * drawn), in steps of 10 ms, a thousand at most; fails if done doesn't hold.
	 */
	public static void waitFor(Activity screen, BooleanSupplier done) {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Display.settle(screen, 2);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		assertTrue("timed out", done.getAsBoolean());
	}
}
