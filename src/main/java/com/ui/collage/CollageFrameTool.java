package com.ui.collage;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.camera.anim.BitmapUtils;
import com.rensabex.CollageEngine;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A bitmap division and composition tool that composes images resized to fill
 * different shaped and sized picture frames.
 * 
 */
public class CollageFrameTool {
	/**
	 * Pieces cut from the frame bitmap by sliceFrame; this class owns them and recycles them
	 * before cutting new ones.
	 */
	private Bitmap topLeft, topRight, bottomLeft, bottomRight, topEdge,
			leftEdge, rightEdge, bottomEdge, center;
	private static CollageFrameTool instance;
	private Bitmap topBand, middleBand, bottomBand;

	/**
	 * Height the bands were built for; drawing scales the top band by height / targetHeight.
	 */
	private int targetHeight;

	/**
	 * Adjusts a size so that the width minus half of offsetX is a multiple of
	 * lcm(sliceWidth, offsetX / 2), and likewise for the height. A remainder
	 * below a third of the step is cut off, otherwise the size grows to the
	 * next multiple. For an empty size the two steps are returned instead.
	 * 
	 */
	public static BitmapUtils.Size2 alignSize(int originalWidth,
			int originalHeight, int sliceWidth, int sliceHeight, int offsetX,
			int offsetY) {
		// Example: sliceWidth 10 and offsetX 8 give patternWidth 4 and horizStep 20. Width 47
		// leaves (47 - 4) % 20 = 3, below 20 / 3 = 6, so it shrinks to 44; width 60 leaves 16 and
		// grows to 64.
		int patternWidth = offsetX / 2;
		int patternHeight = offsetY / 2;

		int horizStep = lcm(sliceWidth, patternWidth);
		int vertStep = lcm(sliceHeight, patternHeight);

		if (originalWidth * originalHeight == 0) {
			return new BitmapUtils.Size2(horizStep, vertStep);
		}

		int horizRemainder = (originalWidth - patternWidth) % horizStep;
		int vertRemainder = (originalHeight - patternHeight) % vertStep;

		if (horizRemainder != 0) {
			// if the remainder is below a third of the step, cut it off,
			// otherwise grow to the next multiple of the step
			int newRemainder = horizRemainder;
			int compressThreshold = horizStep / 3;
			if (newRemainder < compressThreshold) {
				newRemainder = -newRemainder;
			} else {
				newRemainder = horizStep - newRemainder;
			}
			originalWidth += newRemainder;
		}
		if (vertRemainder != 0) {
			int newRemainder = vertRemainder;
			int compressThreshold = vertStep / 3;
			if (newRemainder < compressThreshold) {
				newRemainder = -newRemainder;
			} else {
				newRemainder = vertStep - newRemainder;
			}
			originalHeight += newRemainder;
		}

		return new BitmapUtils.Size2(originalWidth, originalHeight);
	}

	/**
	 * The product is formed before dividing, so a * b must fit in an int; lcm(4, 6) = 24 / 2 = 12.
	 */
	public static int lcm(int a, int b) {
		return a * b / gcd(a, b);
	}

	/**
	 * Shifts every rect by one offset so their bounding box is centered in size. Example: box
	 * 10..50 in width 100 gives dX = 20, moving it to 30..70. -1 marks an unset bound.
	 */
	public static final void centerRects(BitmapUtils.Size2 size,
			ArrayList<Rect> rects) {
		int left, top, right, bottom;
		left = top = right = bottom = -1;
		for (Rect rect : rects) {
			if (left == -1)
				left = rect.left;
			if (rect.left < left)
				left = rect.left;
			if (top == -1)
				top = rect.top;
			if (rect.top < top)
				top = rect.top;
			if (right == -1)
				right = rect.right;
			if (rect.right > right)
				right = rect.right;
			if (bottom == -1)
				bottom = rect.bottom;
			bottom = rect.bottom > bottom ? rect.bottom : bottom;
		}
		int dX = (size.width - right - left) / 2;
		int dY = (size.height - bottom - top) / 2;
		for (Rect rect : rects) {
			rect.left += dX;
			rect.right += dX;
			rect.top += dY;
			rect.bottom += dY;
		}
	}

	/**
	 * Reads the values under the keys 0 to size() - 1; each of those keys must map to a Rect.
	 */
	public static final void centerRectMap(BitmapUtils.Size2 size,
			HashMap rects) {
		int left, top, right, bottom;
		left = top = right = bottom = -1;
		for (int i = 0; i < rects.size(); i++) {
			Rect rect = (Rect) rects.get(i);
			if (left == -1)
				left = rect.left;
			if (rect.left < left)
				left = rect.left;
			if (top == -1)
				top = rect.top;
			if (rect.top < top)
				top = rect.top;
			if (right == -1)
				right = rect.right;
			if (rect.right > right)
				right = rect.right;
			if (bottom == -1)
				bottom = rect.bottom;
			if (rect.bottom > bottom)
				bottom = rect.bottom;
		}
		int dX = (size.width - right - left) / 2;
		int dY = (size.height - bottom - top) / 2;
		for (int i = 0; i < rects.size(); i++) {
			Rect rect = (Rect) rects.get(i);
			rect.left += dX;
			rect.right += dX;
			rect.top += dY;
			rect.bottom += dY;
		}
	}

	/**
	 * Past 100 times the tile in a direction, the tile is first repeated into a larger block.
	 * Example: a 10-pixel tile and newWidth 2500 give xscale 250, so the block is (2 + 2) * 10 =
	 * 40 wide. The result repeats the block at its own size.
	 */
	public static Bitmap createScaledTile(int newWidth, int newHeight,
			Bitmap tile) {
		int width = tile.getWidth();
		int height = tile.getHeight();
		boolean tiled = false;
		int xscale = newWidth / width;
		int yscale = newHeight / height;
		Bitmap tiledTile;
		if (xscale > 100) {
			tiled = true;
			width = (xscale / 100 + 2) * width;
			xscale = newWidth / width;
		}
		if (yscale > 100) {
			tiled = true;
			height = (yscale / 100 + 2) * height;
			yscale = newHeight / height;
		}
		if (tiled) {
			tiledTile = createTiledBitmap(width, height, tile);
		} else {
			tiledTile = Bitmap.createBitmap(tile);
		}
		Bitmap scaledTile = createTiledBitmap(newWidth, newHeight, tiledTile);
		if (tiledTile != tile) {
			tiledTile.recycle();
		}
		return scaledTile;
	}

	/**
	 * Copies source at its own size from the origin with one extra row and column, which the
	 * bitmap bounds clip. Example: width 25 from a 10-pixel source draws columns 0..30, clipped to
	 * 25.
	 */
	private static Bitmap createTiledBitmap(int newWidth, int newHeight,
			Bitmap source) {
		int srcWidth = source.getWidth();
		int srcHeight = source.getHeight();
		int xtimes = newWidth / srcWidth;
		int ytimes = newHeight / srcHeight;
		Bitmap bitmap = Bitmap.createBitmap(newWidth, newHeight,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		Paint paint = new Paint();

		for (int iy = 0; iy <= ytimes; iy++) {
			for (int ix = 0; ix <= xtimes; ix++) {
				Rect srcRect = new Rect(0, 0, srcWidth, srcHeight);
				Rect dstRect = new Rect(ix * srcWidth, iy * srcHeight,
						(ix + 1) * srcWidth, (iy + 1) * srcHeight);
				canvas.drawBitmap(source, srcRect, dstRect, paint);
			}
		}

		return bitmap;
	}

	private CollageFrameTool() {
	}

	public static CollageFrameTool getInstance() {
		if (instance == null) {
			instance = new CollageFrameTool();
		}
		return instance;
	}

	/**
	 * Afterwards draw and drawToEngine return early until prepareFrame runs again.
	 */
	public void recycle() {
		recycleCorners();
		recycleBands();
	}

	/**
	 * recycle the corner, edge and center bitmaps which are used to compose the
	 * band bitmaps
	 */
	private void recycleCorners() {
		BitmapUtils.recycleBitmap(topLeft);
		BitmapUtils.recycleBitmap(topRight);
		BitmapUtils.recycleBitmap(bottomLeft);
		BitmapUtils.recycleBitmap(bottomRight);
		BitmapUtils.recycleBitmap(leftEdge);
		BitmapUtils.recycleBitmap(rightEdge);
		BitmapUtils.recycleBitmap(topEdge);
		BitmapUtils.recycleBitmap(bottomEdge);
		BitmapUtils.recycleBitmap(center);
		topLeft = null;
		topRight = null;
		bottomLeft = null;
		bottomRight = null;
		topEdge = null;
		leftEdge = null;
		rightEdge = null;
		bottomEdge = null;
		center = null;
	}

	/**
	 * recycle the bitmaps that are composed from small parts of the frame
	 */
	private void recycleBands() {
		BitmapUtils.recycleBitmap(topBand);
		BitmapUtils.recycleBitmap(middleBand);
		BitmapUtils.recycleBitmap(bottomBand);
		topBand = null;
		middleBand = null;
		bottomBand = null;
	}

	/**
	 * Parses the frame bitmap into components that, when tiled, overlay the
	 * bitmaps we draw, creating the appearance of a frame around them.
	 * 
	 */
	private void sliceFrame(Bitmap bitmap, int cornerWidth, int cornerHeight) {
		/*
		 * A frame ( frameBitmap ) is created from four corner bitmaps ( 1
		 * cornerWidth x cornerHeight ), horizontal edges ( 2 cornerWidth x
		 * cornerHeight), and vertical edges ( cornerWidth x 2 cornerHeight) and
		 * one center ( 2x) bitmap.
		 */
		recycleCorners();
		// The frame is read as a 4 x 4 grid of slices. Example: a 40 x 40 frame gives 10 x 10
		// corners, a 20 x 10 top edge, a 10 x 20 left edge and a 20 x 20 center.
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		topLeft = Bitmap.createBitmap(bitmap, 0, 0, cornerWidth, cornerHeight);
		topRight = Bitmap.createBitmap(bitmap, width - cornerWidth, 0,
				cornerWidth, cornerHeight);
		bottomLeft = Bitmap.createBitmap(bitmap, 0, height - cornerHeight,
				cornerWidth, cornerHeight);
		bottomRight = Bitmap.createBitmap(bitmap, width - cornerWidth, height
				- cornerHeight, cornerWidth, cornerHeight);
		topEdge = Bitmap.createBitmap(bitmap, cornerWidth, 0, cornerWidth * 2,
				cornerHeight);
		leftEdge = Bitmap.createBitmap(bitmap, 0, cornerHeight, cornerWidth,
				cornerHeight * 2);
		rightEdge = Bitmap.createBitmap(bitmap, width - cornerWidth,
				cornerHeight, cornerWidth, cornerHeight * 2);
		bottomEdge = Bitmap.createBitmap(bitmap, cornerWidth, height
				- cornerHeight, cornerWidth * 2, cornerHeight);
		center = Bitmap.createBitmap(bitmap, cornerWidth, cornerHeight,
				cornerWidth * 2, cornerHeight * 2);
	}

	/**
	 * Find the greatest common divisor of two positive integers
	 * 
	 */
	private static int gcd(int a, int b) {
		int swap;
		if (a < b) {
			swap = b;
			b = a;
			a = swap;
		}
		// Subtractive form; it returns a once b reaches 0. Example: gcd(12, 8) goes (4, 8), (4,
		// 4), (0, 4) and returns 4.
		if (b != 0) {
			return gcd(a - b, b);
		}
		return a;
	}

	/**
	 * Given the dimensions of the content drawn, generates bands to be used to
	 * generate the frame.
	 * 
	 * @param frameWidth
	 *            width of content rect
	 * @param frameHeight
	 *            height of content rect
	 * @param tileBitmap
	 *            tile used in non-edge areas
	 * @param touchBitmap
	 *            frame bitmap sliced into corners, edges and center
	 * @return a new size when the frame height had to be increased to fit the
	 *         bands, otherwise null
	 */
	public BitmapUtils.Size2 prepareFrame(int frameWidth, int frameHeight,
			Bitmap tileBitmap, Bitmap touchBitmap) {

		BitmapUtils.Size2 resizeTo = null;
		int originalWidth = frameWidth;
		int originalHeight = frameHeight;

		// limit the frame width to 480 pixels
		if (frameWidth > 480) {
			// Example: 960 x 600 becomes 480 x 300.
			frameHeight = frameHeight * 480 / frameWidth;
			frameWidth = 480;
		}

		int tileHeight = tileBitmap.getHeight();
		int touchWidth = touchBitmap.getWidth();
		int touchHeight = touchBitmap.getHeight();
		int sliceWidth = touchWidth / 4;
		int sliceHeight = touchHeight / 4;
		// Number of 2-slice edge pieces between the corners. Example: width 480 and slice 10 give
		// 480 / 20 - 1 = 23 pieces of 20 plus two corners of 10, exactly 480.
		int centerPixels = ((frameWidth / (sliceWidth * 2)) - 1);

		int tiledHeight = lcm(tileBitmap.getHeight(), touchBitmap.getHeight());

		// The frame must hold lcm(tile height, frame bitmap height) plus the top and bottom
		// slices; only this raise makes resizeTo non-null.
		if (frameHeight < tiledHeight + sliceHeight * 2) {
			frameHeight = tiledHeight + sliceHeight * 2;
			resizeTo = new BitmapUtils.Size2(originalWidth, frameHeight
					* originalWidth / frameWidth);
		}

		targetHeight = frameHeight;

		float widthScale = 1;
		// Example: width 470 and slice 10 leave 470 % 20 = 10, so 22 pieces become 23 at 470 / 480
		// of their width; the clamp in the band builders trims the last one.
		if (frameWidth % (sliceWidth * 2) != 0) {
			// increase size of center pixels to fit tile
			widthScale = 1f * frameWidth
					/ (sliceWidth * 2 * (centerPixels + 1) + sliceWidth * 2);
			centerPixels++;
		}

		// get the least common multiple of these two numbers:
		// the source band height in pixels
		int verticalTileSize = tileHeight * sliceHeight * 2
				/ gcd(tileHeight, sliceHeight * 2);

		// Slicing must come first; the three band builders read the slices.
		sliceFrame(touchBitmap, sliceWidth, sliceHeight);
		buildTopBand(frameWidth, sliceHeight, centerPixels, widthScale,
				tileBitmap);
		buildMiddleBands(frameWidth, verticalTileSize, centerPixels,
				widthScale, tileBitmap);
		buildBottomBand(frameWidth, sliceHeight, centerPixels, widthScale,
				tileBitmap);
		return resizeTo;
	}

	/**
	 * Builds the top band for a frame given a width, height, and width of edge
	 * scaling and an original source tile as input.
	 * 
	 */
	private void buildTopBand(int width, int height, int centerPixels,
			float widthScale, Bitmap tile) {

		// make band the length of the frame
		BitmapUtils.recycleBitmap(topBand);
		topBand = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(topBand);

		// enable anti-aliasing and bitmap filtering
		PaintFlagsDrawFilter drawFilter = new PaintFlagsDrawFilter(0,
				Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		canvas.setDrawFilter(drawFilter);
		Paint paint = new Paint();
		paint.setAntiAlias(true);

		// copy the top edge
		int edgeScaleWidth = topEdge.getWidth();
		int edgeScaleHeight = topEdge.getHeight();
		int cornerWidth = bottomLeft.getWidth();
		int cornerHeight = bottomLeft.getHeight();

		// Edges and corners go down first; the tile is then laid on with SRC_ATOP so it only
		// colors pixels the frame pieces cover, leaving transparent areas transparent.
		for (int i = 0; i < centerPixels; i++) {
			RectF scaledEdge = new RectF(cornerWidth + i * edgeScaleWidth
					* widthScale, 0, cornerWidth + (i + 1) * edgeScaleWidth
					* widthScale, edgeScaleHeight);
			// Keeps the last stretched edge from running under the right corner.
			if (scaledEdge.right > width - cornerWidth) {
				scaledEdge.right = width - cornerWidth;
			}

			canvas.drawBitmap(topEdge, null, scaledEdge, paint);
		}

		// copy the top-left corner
		Rect src = new Rect(0, 0, cornerWidth, cornerHeight);
		Rect dest = new Rect(src);
		canvas.drawBitmap(topLeft, src, dest, paint);

		// copy the top-right corner
		dest = new Rect(width - cornerWidth, 0, width, cornerHeight);
		canvas.drawBitmap(topRight, src, dest, paint);

		// repeat the tile across the full width of the band
		int tileWidth = tile.getWidth();
		int tileHeight = tile.getHeight();

		int iMax = width / tileWidth + 1;
		// vertical tiles until the height reaches the full box height
		int jMax = height / tileHeight;

		// draw the tile only over pixels already drawn
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
		for (int j = jMax - 1; j >= 0; j--) {
			for (int i = 0; i < iMax; i++) {
				src = new Rect(0, 0, tileWidth, tileHeight);
				dest = new Rect(i * tileWidth, j * tileHeight, (i + 1)
						* tileWidth, (j + 1) * tileHeight);
				canvas.drawBitmap(tile, src, dest, paint);
			}
		}

		// extra vertical partial tiles until we reach the exact height
		int heightRemainder = height % tileHeight;
		for (int i = 0; i < iMax; i++) {
			src = new Rect(0, tileHeight - heightRemainder, tileWidth,
					tileHeight);
			dest = new Rect(i * tileWidth, jMax * tileHeight, (i + 1)
					* tileWidth, jMax * tileHeight + heightRemainder);
			canvas.drawBitmap(tile, src, dest, paint);
		}

	}

	/**
	 * Builds the bottom band for a frame given a width of the frame, and a
	 * height, width of edge scaling and an original source tile.
	 * 
	 */
	private void buildBottomBand(int width, int height, int centerPixels,
			float widthScale, Bitmap tile) {

		// make band the length of the frame, the height of the band
		BitmapUtils.recycleBitmap(bottomBand);
		bottomBand = Bitmap
				.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(bottomBand);

		// enable anti-aliasing and bitmap filtering
		PaintFlagsDrawFilter drawFilter = new PaintFlagsDrawFilter(0,
				Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		canvas.setDrawFilter(drawFilter);
		Paint paint = new Paint();
		paint.setAntiAlias(true);

		// scale the bottom edge to match the center pixel size
		int edgeScaleWidth = bottomEdge.getWidth();
		int edgeScaleHeight = bottomEdge.getHeight();
		int cornerWidth = bottomLeft.getWidth();
		int cornerHeight = bottomLeft.getHeight();
		Rect src, dest;
		for (int i = 0; i < centerPixels; i++) {
			src = new Rect(0, 0, edgeScaleWidth, edgeScaleHeight);
			RectF scaledEdge = new RectF(cornerWidth + i * edgeScaleWidth
					* widthScale, 0, cornerWidth + (i + 1) * edgeScaleWidth
					* widthScale, edgeScaleHeight);
			if (scaledEdge.right > width - cornerWidth) {
				scaledEdge.right = width - cornerWidth;
			}
			canvas.drawBitmap(bottomEdge, src, scaledEdge, paint);
		}

		// copy the bottom-left corner
		src = new Rect(0, 0, cornerWidth, cornerHeight);
		dest = new Rect(src);
		canvas.drawBitmap(bottomLeft, src, dest, paint);

		// copy the bottom-right corner
		dest = new Rect(width - cornerWidth, 0, width, cornerHeight);
		canvas.drawBitmap(bottomRight, src, dest, paint);

		// repeat the tile across the full width of the band
		int tileWidth = tile.getWidth();
		int tileHeight = tile.getHeight();

		int iMax = width / tileWidth + 1;
		// vertical tiles until the height reaches the full box height
		int jMax = height / tileHeight + 1;

		// draw the tile only over pixels already drawn
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
		// jMax is one past the full rows and the loop includes it, so rows beyond the band are
		// clipped by the bitmap bounds.
		for (int j = jMax; j >= 0; j--) {
			for (int i = 0; i < iMax; i++) {
				src = new Rect(0, 0, tileWidth, tileHeight);
				dest = new Rect(i * tileWidth, j * tileHeight, (i + 1)
						* tileWidth, (j + 1) * tileHeight);
				canvas.drawBitmap(tile, src, dest, paint);
			}
		}

	}

	/**
	 * Constructs the band that is repeated to create any frame; includes the
	 * sides of the frame, but not the top or bottom edge.
	 * 
	 */
	private void buildMiddleBands(int width, int height, int centerPixels,
			float widthScale, Bitmap tile) {

		// make band the length of the frame, the height of the band
		BitmapUtils.recycleBitmap(middleBand);
		middleBand = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(middleBand);

		// enable anti-aliasing and bitmap filtering
		PaintFlagsDrawFilter drawFilter = new PaintFlagsDrawFilter(0,
				Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		canvas.setDrawFilter(drawFilter);
		Paint paint = new Paint();
		paint.setAntiAlias(true);

		// scale center bitmap to fit frame
		int centerWidth = center.getWidth();
		int centerHeight = center.getHeight();
		int leftEdgeWidth = leftEdge.getWidth();
		int leftEdgeHeight = leftEdge.getHeight();
		// Center and side edges are both 2 slices high. Heights from prepareFrame are a multiple
		// of that, so heightScale stays 1; other heights add a row and squeeze all rows to fit.
		int jMax = height / centerHeight;

		float heightScale = 1;

		if (height % leftEdgeHeight != 0) {
			// increase height to fit tile
			heightScale = 1f * height / (centerHeight * (jMax + 1));
			jMax++;
		}
		Rect src, dest;
		for (int j = 0; j < jMax; j++) {
			for (int i = 0; i < centerPixels; i++) {
				src = new Rect(0, 0, centerWidth, centerHeight);

				RectF centerScale = new RectF(leftEdgeWidth + i * centerWidth
						* widthScale, j * centerHeight * heightScale,
						leftEdgeWidth + (i + 1) * centerWidth * widthScale,
						(j + 1) * centerHeight * heightScale);

				canvas.drawBitmap(center, src, centerScale, paint);
			}

			// copy the left edge
			src = new Rect(0, 0, leftEdgeWidth, leftEdgeHeight);
			RectF scaledEdge = new RectF(0, j * centerHeight * heightScale,
					leftEdgeWidth, (j + 1) * centerHeight * heightScale);
			canvas.drawBitmap(leftEdge, src, scaledEdge, paint);

			// copy the right edge
			RectF scaledEdgeRight = new RectF(width - leftEdgeWidth, j
					* centerHeight * heightScale, width, (j + 1)
					* centerHeight * heightScale);
			canvas.drawBitmap(rightEdge, src, scaledEdgeRight, paint);

		}

		// repeat the tile
		int tileWidth = tile.getWidth();
		int tileHeight = tile.getHeight();

		int iMax = width / tileWidth + 1;
		jMax = height / tileHeight + 1;

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
		for (int j = 0; j < jMax; j++) {
			for (int i = 0; i < iMax; i++) {
				src = new Rect(0, 0, tileWidth, tileHeight);
				dest = new Rect(i * tileWidth, j * tileHeight, (i + 1)
						* tileWidth, (j + 1) * tileHeight);
				canvas.drawBitmap(tile, src, dest, paint);
			}
		}

	}

	/**
	 * draw a frame given an area ( width x height ) and a Canvas to write in.
	 * 
	 */
	public void draw(Canvas canvas, int width, int height) {
		// Nothing is drawn until prepareFrame has built all three bands.
		if (topBand == null || middleBand == null || bottomBand == null) {

			return;
		}
		canvas.save();
		int topBandHeight;
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
				Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		Rect src, dest;
		// The middle band count is fixed by targetHeight; the bands stretch to fill between the
		// top and bottom bands, and the bottom band takes the rest, absorbing rounding. Example:
		// targetHeight 300, top band 10, middle band 60 give 4 middle bands; at height 600 each
		// becomes 140, ending at 580, and the bottom band fills 580..600.
		float scale = 1f * height / targetHeight;
		// draw top band
		topBandHeight = (int) (topBand.getHeight() * scale);
		Rect bandSrc = new Rect(0, 0, topBand.getWidth(), topBand.getHeight());
		dest = new Rect(0, 0, width, topBandHeight);

		canvas.drawBitmap(topBand, bandSrc, dest, paint);

		// draw middle bands

		int stretchedMiddleBandHeight = (int) (scale * middleBand.getHeight());
		// reduce middle band count to make room for top and bottom bands
		int middleBandCount = (targetHeight - topBand.getHeight() * 2)
				/ middleBand.getHeight();
		// stretch bands up to remaing height
		float stretch = 1f * (height - topBandHeight * 2)
				/ (stretchedMiddleBandHeight * middleBandCount);

		int nextY = topBandHeight;
		for (int i = 0; i < middleBandCount; i++) {
			src = new Rect(0, 0, middleBand.getWidth(), middleBand.getHeight());
			dest = new Rect(0, (int) (topBandHeight + i * stretchedMiddleBandHeight
					* stretch), width, (int) (topBandHeight + (i + 1)
					* stretchedMiddleBandHeight * stretch));
			nextY = dest.bottom;
			canvas.drawBitmap(middleBand, src, dest, paint);
		}

		// draw bottom band

		dest = new Rect(0, nextY, width, height);

		// Top and bottom bands are both frameWidth by sliceHeight, so bandSrc fits the bottom band
		// too.
		canvas.drawBitmap(bottomBand, bandSrc, dest, paint);
		
		canvas.restore();
	}

	/**
	 * draw a frame given an area ( width x height ) and a CollageEngine to
	 * write in.
	 * 
	 */
	public void drawToEngine(CollageEngine collage, int width, int height) {
		// Same layout as draw, sent to the CollageEngine instead of a Canvas.
		if (topBand == null || middleBand == null || bottomBand == null) {
			return;
		}
		int topBandHeight;
		Rect src, dest;
		float scale = 1f * height / targetHeight;
		// draw top band
		topBandHeight = (int) (topBand.getHeight() * scale);
		Rect bandSrc = new Rect(0, 0, topBand.getWidth(), topBand.getHeight());
		dest = new Rect(0, 0, width, topBandHeight);
		collage.drawBitmap(topBand, bandSrc, dest, 1);

		// draw middle bands
		int stretchedMiddleBandHeight = (int) (scale * middleBand.getHeight());
		// reduce middle band count to make room for top and bottom bands
		int middleBandCount = (targetHeight - topBand.getHeight() * 2)
				/ middleBand.getHeight();
		// stretch bands up to remaing height
		float stretch = 1f * (height - topBandHeight * 2)
				/ (stretchedMiddleBandHeight * middleBandCount);

		int nextY = topBandHeight;
		for (int i = 0; i < middleBandCount; i++) {
			// Top and middle bands share the frame width, so the top band's width gives the same
			// source rect.
			src = new Rect(0, 0, topBand.getWidth(), middleBand.getHeight());
			dest = new Rect(0, (int) (topBandHeight + i
					* stretchedMiddleBandHeight * stretch), width,
					(int) (topBandHeight + (i + 1) * stretchedMiddleBandHeight
							* stretch));
			nextY = dest.bottom;
			collage.drawBitmap(middleBand, src, dest, 1);
		}

		// draw bottom band
		dest = new Rect(0, nextY, width, height);

		collage.drawBitmap(bottomBand, bandSrc, dest, 1);

	}

}
