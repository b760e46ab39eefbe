// Robolectric shadow standing in for libEditEngine (with the JPEG/PNG/BMP engines it loads), the
// missing native library of com.rensabex.EditEngine: a file-based image buffer per handle, edited
// and saved in Java, and the grid, circle and art collages of the capture modes.
package shadows.rensabex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import com.rensabex.EditEngine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

@Implements(EditEngine.class)
public class ShadowEditEngine {

	/** One handle: the image, the file it came from, and the settings of the saves and collages. */
	private static final class Image {
		Bitmap bitmap;
		String path;
		int spaceWidth;
		int spaceColor = Color.WHITE;
		int scale = 100;
		Bitmap background;
		int columns;
		int rows;
		int outWidth;
		int outHeight;
		String outPath;
		Bitmap collage;
	}

	// Photos per art layout 1..14, as the capture mode's art grids take them.
	private static final int[] ART_CELLS = { 5, 5, 13, 6, 6, 16, 6, 3, 5, 6, 5, 9, 4, 3 };

	private static final Map<Integer, Image> images = new ConcurrentHashMap<Integer, Image>();
	private static final AtomicInteger nextHandle = new AtomicInteger(1);

	@Implementation
	protected static void __staticInitializer__() {
	}

	private static Bitmap bitmapOf(int handle) {
		Image image = images.get(handle);
		return image == null ? null : image.bitmap;
	}

	private static void replace(Image image, Bitmap bitmap) {
		if (image.bitmap != null && image.bitmap != bitmap) {
			image.bitmap.recycle();
		}
		image.bitmap = bitmap;
	}

	private static Bitmap fromPixels(int[] pixels, int w, int h) {
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
		return bitmap;
	}

	@Implementation
	protected static int nativeCreate() {
		int handle = nextHandle.getAndIncrement();
		images.put(handle, new Image());
		return handle;
	}

	@Implementation
	protected static int nativeRelease(int handle) {
		Image image = images.remove(handle);
		if (image == null) {
			return -1;
		}
		replace(image, null);
		return 0;
	}

	@Implementation
	protected static int nativeClear(int handle) {
		Image image = images.get(handle);
		if (image == null) {
			return -1;
		}
		replace(image, null);
		image.path = null;
		return 0;
	}

	/** Decodes the file, halved (params - 1) times when params is 2 or more. */
	@Implementation
	protected static int nativeSetS(int handle, String path, int params) {
		Image image = images.get(handle);
		Bitmap bitmap = image == null ? null : Pixels.decode(path, params);
		if (bitmap == null) {
			return -1;
		}
		replace(image, bitmap);
		image.path = path;
		return 0;
	}

	@Implementation
	protected static int nativeSaveS(int handle, String path) {
		return nativeQSaveS(handle, path, 95);
	}

	@Implementation
	protected static int nativeQSaveS(int handle, String path, int quality) {
		return Pixels.saveJpeg(bitmapOf(handle), path, quality) ? 0 : -1;
	}

	/** Turns the image clockwise by 90, 180 or 270 degrees. */
	@Implementation
	protected static int nativeRotate(int handle, int angle) {
		Image image = images.get(handle);
		if (image == null || image.bitmap == null || angle % 90 != 0) {
			return -1;
		}
		int turns = ((angle / 90) % 4 + 4) % 4;
		if (turns == 0) {
			return 0;
		}
		int w = image.bitmap.getWidth(), h = image.bitmap.getHeight();
		int[] src = Pixels.read(image.bitmap);
		int nw = turns == 2 ? w : h, nh = turns == 2 ? h : w;
		int[] dst = new int[src.length];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int nx, ny;
				if (turns == 1) { nx = h - 1 - y; ny = x; }
				else if (turns == 2) { nx = w - 1 - x; ny = h - 1 - y; }
				else { nx = y; ny = w - 1 - x; }
				dst[ny * nw + nx] = src[y * w + x];
			}
		}
		replace(image, fromPixels(dst, nw, nh));
		return 0;
	}

	@Implementation
	protected static int nativeFlip(int handle, int direction) {
		Bitmap bitmap = bitmapOf(handle);
		if (bitmap == null || direction < 1 || direction > 3) {
			return -1;
		}
		int[] pixels = Pixels.read(bitmap);
		Effects.flip(pixels, bitmap.getWidth(), bitmap.getHeight(), direction);
		bitmap.setPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		return 0;
	}

	/** Keeps left, top, right, bottom (the callers' order). */
	@Implementation
	protected static int nativeCrop(int handle, int left, int top, int right, int bottom) {
		Image image = images.get(handle);
		Rect area = new Rect(left, top, right, bottom);
		if (image == null || image.bitmap == null
				|| !area.intersect(0, 0, image.bitmap.getWidth(), image.bitmap.getHeight())) {
			return -1;
		}
		int[] pixels = new int[area.width() * area.height()];
		image.bitmap.getPixels(pixels, 0, area.width(), area.left, area.top, area.width(), area.height());
		replace(image, fromPixels(pixels, area.width(), area.height()));
		return 0;
	}

	/**
	 * Scales source rect sL, sT, sR, sB to the size of rect dL, dT, dR, dB and writes the result
	 * back over the source file.
	 */
	@Implementation
	protected static int nativeCropResize(int handle, int dL, int dT, int dR, int dB, int sL, int sT, int sR, int sB) {
		Image image = images.get(handle);
		if (image == null || image.bitmap == null || dR <= dL || dB <= dT || sR <= sL || sB <= sT) {
			return -1;
		}
		Bitmap out = Bitmap.createBitmap(dR - dL, dB - dT, Bitmap.Config.ARGB_8888);
		new Canvas(out).drawBitmap(image.bitmap, new Rect(sL, sT, sR, sB), new Rect(0, 0, dR - dL, dB - dT),
				new Paint(Paint.FILTER_BITMAP_FLAG));
		replace(image, out);
		return Pixels.saveJpeg(out, image.path, 95) ? 0 : -1;
	}

	/**
	 * Keeps the quadrilateral through the four points (left, top, right and bottom corners of a
	 * diamond) and fills the rest with the space colour.
	 */
	@Implementation
	protected static int nativeCropFourEdges(int handle, int x1, int y1, int x2, int y2, int x3, int y3, int x4,
			int y4) {
		Image image = images.get(handle);
		if (image == null || image.bitmap == null) {
			return -1;
		}
		Path outside = new Path();
		outside.setFillType(Path.FillType.EVEN_ODD);
		outside.addRect(0, 0, image.bitmap.getWidth(), image.bitmap.getHeight(), Path.Direction.CW);
		outside.moveTo(x1, y1);
		outside.lineTo(x2, y2);
		outside.lineTo(x3, y3);
		outside.lineTo(x4, y4);
		outside.close();
		Bitmap out = image.bitmap.copy(Bitmap.Config.ARGB_8888, true);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(image.spaceColor);
		new Canvas(out).drawPath(outside, paint);
		replace(image, out);
		return 0;
	}

	@Implementation
	protected static int nativeDoEffect(int handle, int effect, byte[] raw, int texWidth, int texHeight, int format) {
		Bitmap bitmap = bitmapOf(handle);
		Effects.Fx fx = ShadowEffectEngine.get(effect);
		if (bitmap == null || fx == null) {
			return -1;
		}
		return Effects.apply(fx, bitmap, Pixels.fromRgba(raw, texWidth, texHeight), texWidth, texHeight);
	}

	private static int draw(int handle, int[] pixels, int w, int h, int position) {
		Bitmap bitmap = bitmapOf(handle);
		if (bitmap == null || pixels == null || w <= 0 || h <= 0 || pixels.length < w * h) {
			return -1;
		}
		int bw = bitmap.getWidth(), bh = bitmap.getHeight();
		int margin = Math.max(5, Math.min(bw, bh) / 30);
		float x, y;
		switch (position) {
		case 1: x = margin; y = bh - h - margin; break;
		case 2: x = margin; y = margin; break;
		case 3: x = bw - w - margin; y = margin; break;
		case 4: x = (bw - w - margin) / 2f; y = (bh - h - margin) / 2f; break;
		default: x = bw - w - margin; y = bh - h - margin;
		}
		new Canvas(bitmap).drawBitmap(pixels, 0, w, x, y, w, h, true, null);
		return 0;
	}

	/** Blends the date stamp into the bottom-right corner. */
	@Implementation
	protected static int nativeDrawTS(int handle, int[] pixels, int w, int h) {
		return draw(handle, pixels, w, h, 0);
	}

	/** Blends the logo at position 0 bottom-right, 1 bottom-left, 2 top-left, 3 top-right, 4 centre. */
	@Implementation
	protected static int nativeDrawWM(int handle, int[] pixels, int w, int h, int position) {
		return draw(handle, pixels, w, h, position);
	}

	@Implementation
	protected static int nativeSetSpaceWidth(int handle, int width) {
		Image image = images.get(handle);
		if (image == null) {
			return -1;
		}
		image.spaceWidth = Math.max(0, width);
		return 0;
	}

	@Implementation
	protected static int nativeSetSpaceRGB(int handle, int r, int g, int b) {
		Image image = images.get(handle);
		if (image == null) {
			return -1;
		}
		image.spaceColor = Color.rgb(r, g, b);
		return 0;
	}

	@Implementation
	protected static int nativeSetScaleValue(int handle, int scaleValue) {
		Image image = images.get(handle);
		if (image == null) {
			return -1;
		}
		image.scale = scaleValue;
		return 0;
	}

	@Implementation
	protected static int nativeSetBackGroundBitmap(int handle, Bitmap bmp) {
		Image image = images.get(handle);
		if (image == null) {
			return -1;
		}
		image.background = bmp.copy(Bitmap.Config.ARGB_8888, false);
		return 0;
	}

	/**
	 * The blur-frame save: the background scaled over a square as wide as the photo's long side,
	 * the photo scaled to the scale value in percent and centred on it, as the review screen shows
	 * it.
	 */
	@Implementation
	protected static int nativeSaveLargeImageFile(int handle, String path) {
		Image image = images.get(handle);
		if (image == null || image.bitmap == null) {
			return -1;
		}
		int w = image.bitmap.getWidth(), h = image.bitmap.getHeight(), side = Math.max(w, h);
		Bitmap out = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		canvas.drawColor(image.spaceColor);
		if (image.background != null) {
			canvas.drawBitmap(image.background, null, new Rect(0, 0, side, side), paint);
		}
		int dw = w > h ? side * image.scale / 100 : side * w / h * image.scale / 100;
		int dh = w > h ? side * h / w * image.scale / 100 : side * image.scale / 100;
		int left = (side - dw) / 2, top = (side - dh) / 2;
		canvas.drawBitmap(image.bitmap, null, new Rect(left, top, left + dw, top + dh), paint);
		boolean saved = Pixels.saveJpeg(out, path, 95);
		out.recycle();
		return saved ? 0 : -1;
	}

	@Implementation
	protected static int nativeGetColorFormat(int handle) {
		return bitmapOf(handle) != null ? 8193 : 0;
	}

	/** The image is the texture the effect pass reads; nothing to upload without a GPU. */
	@Implementation
	protected static int nativeLoadTexture(int handle, int textureWidth, int textureHeight, int format) {
		return bitmapOf(handle) != null ? 0 : -1;
	}

	/** Reads the effect pass back into the image: the pass's effect computed on it in Java. */
	@Implementation
	protected static int nativeSavePixelsToImageBuf(int handle) {
		Bitmap bitmap = bitmapOf(handle);
		if (bitmap == null) {
			return -1;
		}
		Effects.Fx fx = ShadowEffectEngine.currentPass();
		return fx == null ? 0 : Effects.apply(fx, bitmap, null, 0, 0);
	}

	/** 1 JPEG, 2 PNG, 3 BMP, 0 another format, -1 an unreadable file. */
	@Implementation
	protected static int nativeGetType(String path) {
		byte[] head = new byte[4];
		try {
			InputStream in = new FileInputStream(path);
			int n = in.read(head);
			in.close();
			if (n < 2) {
				return 0;
			}
		} catch (IOException e) {
			return -1;
		}
		if ((head[0] & 255) == 0xFF && (head[1] & 255) == 0xD8) {
			return 1;
		} else if ((head[0] & 255) == 0x89 && head[1] == 'P' && head[2] == 'N' && head[3] == 'G') {
			return 2;
		} else if (head[0] == 'B' && head[1] == 'M') {
			return 3;
		}
		return 0;
	}

	// --- collages ---

	/**
	 * A grid of columns x rows cells of width x height (the canvas is their sum), or with rows 0
	 * an art layout on a width x height canvas; written to path after each placement.
	 */
	@Implementation
	protected static void nativeSetCollageFiles(int handle, int columns, int rows, int width, int height, String path) {
		Image image = images.get(handle);
		if (image != null) {
			image.columns = columns;
			image.rows = rows;
			image.outWidth = (rows > 0 && columns > 0) ? columns * width : width;
			image.outHeight = (rows > 0 && columns > 0) ? rows * height : height;
			image.outPath = path;
			if (image.collage != null) {
				image.collage.recycle();
			}
			image.collage = null;
		}
	}

	private static Canvas collageCanvas(Image image) {
		if (image.collage == null) {
			image.collage = Bitmap.createBitmap(Math.max(1, image.outWidth), Math.max(1, image.outHeight),
					Bitmap.Config.ARGB_8888);
			image.collage.eraseColor(image.spaceColor);
		}
		return new Canvas(image.collage);
	}

	/** Draws the current image over cell (inset by half the space width), cropped to fill it. */
	private static int place(Image image, RectF cell, Path clip) {
		if (image.bitmap == null || image.outPath == null || image.outWidth <= 0 || image.outHeight <= 0) {
			return -1;
		}
		float inset = image.spaceWidth / 2f;
		cell.inset(inset, inset);
		int w = image.bitmap.getWidth(), h = image.bitmap.getHeight();
		float scale = Math.max(cell.width() / w, cell.height() / h);
		float sw = cell.width() / scale, sh = cell.height() / scale;
		Rect from = new Rect((int) ((w - sw) / 2), (int) ((h - sh) / 2), (int) ((w + sw) / 2), (int) ((h + sh) / 2));
		Canvas canvas = collageCanvas(image);
		if (clip != null) {
			canvas.clipPath(clip);
		}
		canvas.drawBitmap(image.bitmap, from, cell, new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
		return Pixels.saveJpeg(image.collage, image.outPath, 95) ? 0 : -1;
	}

	@Implementation
	protected static int nativeCollageFileofIndex(int handle, int column, int row) {
		Image image = images.get(handle);
		if (image == null || image.columns <= 0 || image.rows <= 0) {
			return -1;
		}
		float cw = (float) image.outWidth / image.columns, ch = (float) image.outHeight / image.rows;
		return place(image, new RectF(column * cw, row * ch, (column + 1) * cw, (row + 1) * ch), null);
	}

	/** A round inset, half the canvas width across, with its top-left corner at x, y. */
	@Implementation
	protected static int nativeCollageFileofCircle(int handle, int x, int y) {
		Image image = images.get(handle);
		if (image == null) {
			return -1;
		}
		float d = image.outWidth / 2f;
		float left = Math.max(0, Math.min(x, image.outWidth - d)), top = Math.max(0, Math.min(y, image.outHeight - d));
		RectF circle = new RectF(left, top, left + d, top + d);
		Canvas canvas = collageCanvas(image);
		Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
		ring.setColor(image.spaceColor);
		canvas.drawOval(circle, ring);
		Path clip = new Path();
		RectF inner = new RectF(circle);
		inner.inset(image.spaceWidth / 2f, image.spaceWidth / 2f);
		clip.addOval(inner, Path.Direction.CW);
		return place(image, circle, clip);
	}

	/**
	 * Art layout k: its photos in rows of ceil(sqrt(count)) cells, the last row's cells widened to
	 * fill it.
	 */
	private static int art(int handle, int k, int index) {
		Image image = images.get(handle);
		int count = ART_CELLS[k - 1];
		if (image == null || index < 0 || index >= count) {
			return -1;
		}
		int perRow = (int) Math.ceil(Math.sqrt(count)), rows = (count + perRow - 1) / perRow;
		int row = index / perRow, inRow = row == rows - 1 ? count - row * perRow : perRow;
		float cw = (float) image.outWidth / inRow, ch = (float) image.outHeight / rows;
		int column = index % perRow;
		return place(image, new RectF(column * cw, row * ch, (column + 1) * cw, (row + 1) * ch), null);
	}

	@Implementation protected static int nativeCollageFileofIndexArt1(int handle, int index) { return art(handle, 1, index); }
	@Implementation protected static int nativeCollageFileofIndexArt2(int handle, int index) { return art(handle, 2, index); }
	@Implementation protected static int nativeCollageFileofIndexArt3(int handle, int index) { return art(handle, 3, index); }
	@Implementation protected static int nativeCollageFileofIndexArt4(int handle, int index) { return art(handle, 4, index); }
	@Implementation protected static int nativeCollageFileofIndexArt5(int handle, int index) { return art(handle, 5, index); }
	@Implementation protected static int nativeCollageFileofIndexArt6(int handle, int index) { return art(handle, 6, index); }
	@Implementation protected static int nativeCollageFileofIndexArt7(int handle, int index) { return art(handle, 7, index); }
	@Implementation protected static int nativeCollageFileofIndexArt8(int handle, int index) { return art(handle, 8, index); }
	@Implementation protected static int nativeCollageFileofIndexArt9(int handle, int index) { return art(handle, 9, index); }
	@Implementation protected static int nativeCollageFileofIndexArt10(int handle, int index) { return art(handle, 10, index); }
	@Implementation protected static int nativeCollageFileofIndexArt11(int handle, int index) { return art(handle, 11, index); }
	@Implementation protected static int nativeCollageFileofIndexArt12(int handle, int index) { return art(handle, 12, index); }
	@Implementation protected static int nativeCollageFileofIndexArt13(int handle, int index) { return art(handle, 13, index); }
	@Implementation protected static int nativeCollageFileofIndexArt14(int handle, int index) { return art(handle, 14, index); }

	/** The art 12 and 13 guide points; this plain geometry needs none, so only the handle is checked. */
	@Implementation
	protected static int nativeGetArt12Point(int handle, int index, int offset, int point) {
		return images.containsKey(handle) ? 0 : -1;
	}

	@Implementation
	protected static int nativeGetArt13Point(int handle, int index, int point) {
		return images.containsKey(handle) ? 0 : -1;
	}
}
