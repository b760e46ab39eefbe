/*
 * Checks what the application leaves behind once Robolectric has started it: the singleton points
 * at the running application, the is_new preference is true, the media database opens and its file
 * exists on disk, both share name arrays equal the resource arrays, and the mall manager is built.
 */
package milero.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.camera.anim.PrefsUtil;
import com.database.MediaCache;

import milero.share.sns.ShareLists;

@RunWith(RobolectricTestRunner.class)
public class WSApplicationTest {

	@Test
	public void onCreateSetsUpPreferencesDatabaseAndNetworkNames() {
		// Robolectric creates the application and runs its onCreate before the test, so the
		// asserts below only read the state it left.
		WSApplication app = (WSApplication) RuntimeEnvironment.getApplication();

		assertSame(app, WSApplication.getInstance());
		assertTrue(PrefsUtil.getBoolean("is_new", false));
		assertNotNull(MediaCache.getInstance().getDatabaseHelper().getReadableDatabase());
		assertTrue(app.getDatabasePath("Private4.db").exists());
		assertArrayEquals(app.getResources().getStringArray(R.array.sns_names), ShareLists.firstList);
		assertArrayEquals(app.getResources().getStringArray(R.array.sns_viewNames), ShareLists.secondList);
		assertNotNull(app.mallManager);
	}
}
