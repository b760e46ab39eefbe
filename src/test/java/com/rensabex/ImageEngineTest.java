package com.rensabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testsupport.TestPhotos.BOTTOM_LEFT;
import static testsupport.TestPhotos.BOTTOM_RIGHT;
import static testsupport.TestPhotos.TOP_LEFT;
import static testsupport.TestPhotos.TOP_RIGHT;
import static testsupport.TestPhotos.assertQuarters;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.alletro.render.FrameObserver;
import com.alletro.render.PreviewRenderer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;

import testsupport.TestPhotos;

/** The capture pipeline that ImageItem drives: a camera frame or a file in, a processed JPEG out. */
@RunWith(RobolectricTestRunner.class)
public class ImageEngineTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void cameraFrameIsSavedUprightWithItsEffect() {
		// as ImageItem.renderFrame: NV21 preview frame, turned by 90, effect 14 (negative), saved
		ImageEngine engine = new ImageEngine();
		engine.loadFrame(Frames.quarters(80, 60, Frames.NV21), 80, 60, Frames.NV21);
		engine.rotate(90);
		engine.setQuality(95);
		engine.ensureEffect(14);
		String path = new File(folder.getRoot(), "frame.jpg").getPath();

		assertEquals(1, engine.hasImage());
		assertEquals(0, engine.renderAndSave(path, null));
		engine.release();

		Bitmap photo = TestPhotos.decode(new File(path));
		assertEquals(60, photo.getWidth());
		assertEquals(80, photo.getHeight());
		// upright: bottom-left, top-left / bottom-right, top-right of the frame, each inverted
		assertQuarters(photo, 40, Color.YELLOW, Color.CYAN, Color.BLUE, Color.MAGENTA);
	}

	@Test
	public void renderedPreviewFrameIsReadAndSaved() {
		// as ImageItem.renderPreview and waitForEngine: the region is set, then read while the renderer draws
		final ImageEngine engine = new ImageEngine();
		engine.setReadRegion(0, 0, 80, 60);
		PreviewRenderer renderer = new PreviewRenderer();
		renderer.addObserver(new FrameObserver() {
			public void onFrameReady() {
				engine.readRegion();
			}
		});
		renderer.onFrameData(Frames.quarters(80, 60, Frames.NV21), 80, 60, Frames.NV21);
		String path = new File(folder.getRoot(), "preview.jpg").getPath();

		assertEquals(0, engine.save(path));
		engine.release();

		Bitmap photo = TestPhotos.decode(new File(path));
		assertEquals(80, photo.getWidth());
		// (the stand-in renderer converts the frame with the preview shader's own colour range)
		assertQuarters(photo, 60, TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT);
	}

	@Test
	public void fileIsMirroredTurnedAndSaved() throws IOException {
		// as ImageItem.applyEffects: the working file, the mirror of the front camera, the turn
		File source = TestPhotos.jpeg(new File(folder.getRoot(), "source.jpg"), 80, 60);
		String path = new File(folder.getRoot(), "photo.jpg").getPath();
		ImageEngine engine = new ImageEngine();
		engine.setSource(source.getPath(), 1);
		engine.flip(1);
		engine.rotate(90);
		engine.setQuality(95);

		assertEquals(0, engine.save(path));
		engine.release();

		Bitmap photo = TestPhotos.decode(new File(path));
		assertEquals(60, photo.getWidth());
		assertQuarters(photo, 40, BOTTOM_RIGHT, TOP_RIGHT, BOTTOM_LEFT, TOP_LEFT);
	}

	@Test
	public void nothingIsSavedWithoutASource() {
		ImageEngine engine = new ImageEngine();
		String path = new File(folder.getRoot(), "none.jpg").getPath();

		assertEquals(0, engine.hasImage());
		engine.setSource(new File(folder.getRoot(), "missing.jpg").getPath(), 1);
		assertEquals(-1, engine.save(path));
		engine.release();
		assertTrue(!new File(path).exists());
	}
}
