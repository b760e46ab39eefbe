/*
 * Two checks on the grid mode stored as 9. The first opens the grid settings and picks the first
 * square grid, which stores type 1x2 and model 1:1. It then takes one shot per cell and expects a
 * single saved image twice as high as it is wide, with the shot count back at zero. The second
 * draws an overlay laid out by hand, first with type art_11 and then with 1x2. The later drawing
 * must still paint its masks over the white.
 */
package milero.activity.capture;

import static milero.activity.capture.CaptureScreen.click;
import static milero.activity.capture.CaptureScreen.shutter;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.widget.GridView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.alletro.GridOverlayView;
import com.camera.anim.PrefsUtil;

import milero.activity.CaptureActivity;
import milero.activity.R;
import testsupport.TestPhotos;

@RunWith(RobolectricTestRunner.class)
public class MultiGridCaptureModeTest {

	@After
	public void closeScreen() {
		CaptureScreen.close();
	}

	@Test
	public void takesOneShotPerCellOfTheChosenGridAndSavesOneImage() {
		PrefsUtil.putInt("capture_mode", 9);
		PrefsUtil.putBoolean("preview", false);
		CaptureActivity activity = CaptureScreen.start();
		MultiGridCaptureMode mode = (MultiGridCaptureMode) activity.getModeManager().getModelLayout();

		click(activity.findViewById(R.id.current_grid));
		MultiGridSettingsPanel settings = (MultiGridSettingsPanel) activity.getModeManager().getLayout();
		GridView squares = (GridView) settings.panel1x1.getItemView().findViewById(R.id.multi_grid);
		// A null view at position 0 clicks the first item, as a tap on it would.
		squares.performItemClick(null, 0, 0);
		assertEquals("1x2", PrefsUtil.getString("multi_grid_type", null));
		assertEquals("1:1", PrefsUtil.getString("multi_grid_model", null));

		shutter(activity);
		// The count grows with each shot. The second shot fills both cells, saves the image and
		// sets the count back to zero, as the last assert checks.
		assertEquals(1, mode.getCapturedCount());
		shutter(activity);

		Bitmap grid = TestPhotos.decode(CaptureScreen.savedPhoto());
		// Two square cells stacked: for example, 600 wide gives 1200 high.
		assertEquals(2 * grid.getWidth(), grid.getHeight());
		assertEquals(0, mode.getCapturedCount());
	}

	@Test
	public void aGridAfterTheArt11GridStillPaintsItsMasks() {
		PrefsUtil.putInt("capture_mode", 9);
		PrefsUtil.putString("multi_grid_model", "4:3");
		GridOverlayView overlay = new GridOverlayView(RuntimeEnvironment.getApplication());
		// The overlay is never attached to a window, so it is given its 100 by 200 bounds
		// directly.
		overlay.layout(0, 0, 100, 200);
		PrefsUtil.putString("multi_grid_type", "art_11");
		// This first drawing only runs art_11 before the 1x2 drawing; its bitmap is thrown away.
		overlay.draw(new Canvas(Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888)));

		// 1x2 keeps a band 50 high in the middle; what lies under the masks is covered
		PrefsUtil.putString("multi_grid_type", "1x2");
		Bitmap screen = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
		screen.eraseColor(Color.WHITE);
		overlay.draw(new Canvas(screen));
		// The 50-high band spans y 75 to 125. So y 10 lies under the mask colour, and y 100 in the
		// band shows the white beneath.
		assertEquals(0xff272b32, screen.getPixel(50, 10));
		assertEquals(Color.WHITE, screen.getPixel(50, 100));
	}
}
