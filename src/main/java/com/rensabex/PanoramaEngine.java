package com.rensabex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plain stand-in for the panorama stitcher, whose library comes in a downloaded camera pack: it
 * keeps a frame whenever the view has changed enough since the last kept one, and saves the kept
 * frames, turned upright, side by side as one JPEG. States: 0 waiting for the first frame, 3
 * sweeping, 1 done (12 frames), 2 failed.
 */
public class PanoramaEngine {
	private static final int MAX_FRAMES = 12;
	private static final int MIN_CHANGE = 12;

	private final List<byte[]> frames = new ArrayList<byte[]>();
	private int width;
	private int height;
	private int rotation;
	private int format;
	private int facing;
	private int[] lastLuma;
	private int state;

	public int start(int width, int height, int rotation, int format, String dir) {
		if (width <= 0 || height <= 0 || dir == null) {
			return -1;
		}
		this.width = width;
		this.height = height;
		this.rotation = rotation;
		this.format = format;
		release();
		return 0;
	}

	public void setFacing(int facing) {
		this.facing = facing;
	}

	/** Drops the frames from index on, so the sweep goes on from there. */
	public void setIndex(int index) {
		while (frames.size() > Math.max(0, index)) {
			frames.remove(frames.size() - 1);
		}
		lastLuma = null;
		state = frames.size() >= MAX_FRAMES ? 1 : (frames.size() > 1 ? 3 : 0);
	}

	/** Returns the number of frames kept when this one is kept, 0 when not, -1 for a bad frame. */
	public int processFrame(byte[] frame) {
		if (frame == null || frame.length < width * height) {
			state = 2;
			return -1;
		}
		if (state == 1) {
			return 0;
		}
		int[] luma = lumaGrid(frame);
		if (lastLuma != null && change(luma, lastLuma) < MIN_CHANGE) {
			return 0;
		}
		frames.add(frame.clone());
		lastLuma = luma;
		state = frames.size() >= MAX_FRAMES ? 1 : (frames.size() > 1 ? 3 : 0);
		return frames.size();
	}

	public int getState() {
		return state;
	}

	// Mean luma of 16 x 16 blocks of the frame.
	private int[] lumaGrid(byte[] frame) {
		int[] grid = new int[256];
		for (int gy = 0; gy < 16; gy++) {
			for (int gx = 0; gx < 16; gx++) {
				int sum = 0, count = 0;
				for (int y = gy * height / 16; y < (gy + 1) * height / 16; y += 4) {
					for (int x = gx * width / 16; x < (gx + 1) * width / 16; x += 4) {
						sum += frame[y * width + x] & 255;
						count++;
					}
				}
				grid[gy * 16 + gx] = sum / Math.max(1, count);
			}
		}
		return grid;
	}

	private static int change(int[] a, int[] b) {
		int sum = 0;
		for (int i = 0; i < a.length; i++) {
			sum += Math.abs(a[i] - b[i]);
		}
		return sum / a.length;
	}

	/**
	 * Each kept frame, turned by the rotation (and mirrored for the front camera), gives its
	 * middle: the whole frame while the result stays within 4096 pixels across.
	 */
	public int save(String path, int quality) {
		if (frames.isEmpty() || path == null) {
			return -1;
		}
		Matrix turn = new Matrix();
		turn.postRotate(rotation);
		if (facing == 1) {
			turn.postScale(-1, 1);
		}
		int shownWidth = (rotation == 90 || rotation == 270) ? height : width;
		int shownHeight = (rotation == 90 || rotation == 270) ? width : height;
		int strip = Math.min(shownWidth, Math.max(1, 4096 / frames.size()));
		Bitmap panorama = Bitmap.createBitmap(strip * frames.size(), shownHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(panorama);
		int[] pixels = new int[width * height];
		for (int i = 0; i < frames.size(); i++) {
			CSConvEngine.convertBI(frames.get(i), pixels, format, 8193, width, height);
			Bitmap frame = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
			Bitmap shown = Bitmap.createBitmap(frame, 0, 0, width, height, turn, true);
			int from = (shown.getWidth() - strip) / 2;
			canvas.drawBitmap(shown, new Rect(from, 0, from + strip, shown.getHeight()),
					new Rect(i * strip, 0, (i + 1) * strip, shownHeight), null);
			if (shown != frame) {
				shown.recycle();
			}
			frame.recycle();
		}
		boolean saved = false;
		try {
			FileOutputStream out = new FileOutputStream(path);
			saved = panorama.compress(Bitmap.CompressFormat.JPEG, quality, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		panorama.recycle();
		return saved ? 0 : -1;
	}

	public void release() {
		frames.clear();
		lastLuma = null;
		state = 0;
	}
}
