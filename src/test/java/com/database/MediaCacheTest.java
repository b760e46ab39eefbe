/*
 * Drives the MediaCache singleton against Robolectric's storage and database. capture() writes a
 * small JPEG to external storage and registers it through addEntry, and each test then checks both
 * the in-memory cache list and the rows read back with queryImages. One test backs the database
 * up, wipes the database directory, resets the singleton through reflection and restores it from
 * the backup. The other deletes one photo's file and expects syncPending to report it and drop it
 * from both list and database.
 */
package com.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Waits.waitFor;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import com.camera.anim.MediaFiles;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.TestPhotos;

@RunWith(RobolectricTestRunner.class)
public class MediaCacheTest {

	private final Context app = RuntimeEnvironment.getApplication();

	/** The app has started: its restore of the database has been answered. */
	@Before
	public void started() {
		// Runs tasks queued on the main looper at startup, such as the answer to the app's
		// database restore, before the test adds entries.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Saves a photo of the app as the capture does, and returns its path. */
	private static String capture(String name, long time) throws Exception {
		File file = TestPhotos.jpeg(new File(Environment.getExternalStorageDirectory(), "MileRo/" + name), 32, 32);
		// The bitmap passed is the decoded photo itself; addEntry must return true for the entry
		// to count as stored.
		assertTrue(MediaCache.getInstance().addEntry(file.getPath(), name, time, "", 0, TestPhotos.decode(file)));
		return file.getPath();
	}

	private static List<String> paths(List<?> entries) {
		List<String> paths = new ArrayList<String>();
		for (Object entry : entries) {
			paths.add(((GifContent) entry).path);
		}
		return paths;
	}

	@Test
	public void aNewInstallRestoresTheBackupOfTheDatabase() throws Exception {
		String first = capture("IMG_1.jpg", 1000);
		String second = capture("IMG_2.jpg", 2000);
		MediaCache.getInstance().backupDatabase(app);
		File backup = new File(MediaFiles.getRootDir() + ".db_backup/Private4.db");
		// A backup file on disk is not enough: isBusy() must also be false before the database is
		// torn down.
		waitFor(() -> backup.exists() && !MediaCache.getInstance().isBusy());

		// the app is installed again: no database of its own, the backup still on the storage
		MediaCache.getInstance().getDatabaseHelper().close();
		for (File file : app.getDatabasePath("Private4.db").getParentFile().listFiles()) {
			file.delete();
		}
		Field instance = MediaCache.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// Nulls the static instance field, so the next getInstance() builds a fresh cache, as
		// after a reinstall.
		instance.set(null, null);
		MediaCache.getInstance().restoreBackup(app);
		waitFor(() -> MediaCache.getInstance().getCacheList().size() == 2);

		// Newest first: the entry with time 2000 comes before the one with 1000, in the list and
		// in the database rows.
		assertEquals(Arrays.asList(second, first), paths(MediaCache.getInstance().getCacheList()));
		List<GifContent> rows = new ArrayList<GifContent>();
		MediaCache.getInstance().getDatabaseHelper().queryImages(rows, 2);
		assertEquals(Arrays.asList(second, first), paths(rows));
	}

	@Test
	public void syncPendingDropsEntriesWhoseFileIsGone() throws Exception {
		String kept = capture("IMG_1.jpg", 1000);
		String gone = capture("IMG_2.jpg", 2000);
		assertTrue(new File(gone).delete());
		List<String> missing = new ArrayList<String>();
		boolean[] finished = new boolean[1];

		MediaCache.getInstance().syncPending((entry, exists, done) -> {
			// The callback is called per entry with done false and once more with done true. Only
			// entries reported as not existing are collected.
			if (done) {
				finished[0] = true;
			} else if (!exists) {
				missing.add(entry.path);
			}
			return true;
		});
		// Waits for both the final call and the list shrinking to one entry.
		waitFor(() -> finished[0] && MediaCache.getInstance().getCacheList().size() == 1);

		assertEquals(Arrays.asList(gone), missing);
		assertEquals(Arrays.asList(kept), paths(MediaCache.getInstance().getCacheList()));
		List<GifContent> rows = new ArrayList<GifContent>();
		MediaCache.getInstance().getDatabaseHelper().queryImages(rows, 2);
		assertEquals(Arrays.asList(kept), paths(rows));
	}
}
