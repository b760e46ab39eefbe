package com.rensabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The smile capture's face detection, driven as the camera drives it: preview size and sensitivity, then NV21 frames. */
@RunWith(RobolectricTestRunner.class)
public class FaceEngineTest {
	private static final int W = 320, H = 240;
	private static final int SKIN = Color.rgb(224, 172, 140), LIPS = Color.rgb(90, 40, 40);

	/** A face 80 x 120 at 120, 60 on a gray frame; smiling, an open (dark) mouth in its lower part. */
	private static byte[] face(final boolean smiling) {
		return Frames.frame(W, H, Frames.NV21, (x, y) -> {
			boolean inFace = x >= 120 && x < 200 && y >= 60 && y < 180;
			boolean inMouth = smiling && x >= 130 && x < 190 && y >= 135 && y < 170;
			return inMouth ? LIPS : (inFace ? SKIN : Color.GRAY);
		});
	}

	@Test
	public void findsTheFaceAndScoresTheSmile() {
		FaceEngine engine = new FaceEngine();
		assertTrue(engine.initialize(W, H, 1) != 0);
		int[] faces = new int[640];

		// frame turned 90 degrees: values are {shown y, shown x, shown height, shown width, smile}
		assertEquals(1, engine.detect(face(true), W, H, 0, 90, faces));
		assertTrue(Math.abs(faces[0] - 160) <= 4 && Math.abs(faces[1] - 120) <= 4);
		assertTrue(Math.abs(faces[2] - 80) <= 4 && Math.abs(faces[3] - 120) <= 4);
		int smile = faces[4];
		assertEquals(1, engine.detect(face(false), W, H, 0, 90, faces));
		assertTrue(smile + " vs " + faces[4], smile >= 1 && faces[4] < smile);

		// no face on a plain frame; nothing once released
		assertEquals(0, engine.detect(Frames.frame(W, H, Frames.NV21, (x, y) -> Color.GRAY), W, H, 0, 90, faces));
		engine.release();
		assertEquals(0, engine.detect(face(true), W, H, 0, 90, faces));
	}
}
