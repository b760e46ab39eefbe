package milero.activity.collage;

import android.graphics.Point;
import android.graphics.Rect;
import android.util.SparseArray;

import com.camera.anim.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Slot layouts of the freedom collage. For each photo count there are PAGE_VARIANTS rows, and a
 * row holds one slot per photo: a box in the width x height page space with a tilt angle. The
 * rows are a grid, a grid with one column less, and a diagonal cascade.
 */
public class PageLayout {

	public static final int PAGE_VARIANTS = 3;

	private static final int[] ANGLES = {-6, 5, -4, 7, -5, 4, -7};

	public int width = 600;
	public int height = 800;

	private SparseArray<String> imagePaths = new SparseArray<String>();

	public static class PageSlot {
		public int id;
		// Box of the slot in page space; rect is the same box.
		public Rect bounds;
		public Rect rect;
		public Point center;
		// Tilt in degrees; rotation holds the same value.
		public int angle;
		public int rotation;

		PageSlot(int id, Rect bounds, int angle) {
			this.id = id;
			this.bounds = bounds;
			this.rect = bounds;
			this.center = new Point(bounds.centerX(), bounds.centerY());
			this.angle = angle;
			this.rotation = angle;
		}
	}

	public static class PageRow {
		public ArrayList<PageSlot> slots = new ArrayList<PageSlot>();
	}

	public ArrayList getRows(int photoCount) {
		ArrayList<PageRow> rows = new ArrayList<PageRow>();
		if (photoCount > 0) {
			int cols = (int) Math.ceil(Math.sqrt(photoCount));
			rows.add(gridRow(photoCount, cols, 1));
			rows.add(gridRow(photoCount, Math.max(1, cols - 1), -1));
			rows.add(cascadeRow(photoCount));
		}
		return rows;
	}

	public List buildPages(int photoCount) {
		return getRows(photoCount);
	}

	public void setImagePath(int id, String path) {
		imagePaths.put(id, path);
	}

	/**
	 * Maps a slot box from page space to a w x h view. When an image is set for the slot, the
	 * result is the largest box of the image's shape (capped at 2:1) centred in the slot.
	 */
	public Rect getRect(Rect bounds, int id, int w, int h) {
		float sx = 1.0f * w / width;
		float sy = 1.0f * h / height;
		Rect box = new Rect((int) (bounds.left * sx), (int) (bounds.top * sy),
				(int) (bounds.right * sx), (int) (bounds.bottom * sy));
		String path = imagePaths.get(id);
		BitmapUtils.Size2 size = path == null ? null : BitmapUtils.getImageSize(path);
		if (size != null) {
			size = AspectRatioUtil.clampAspectRatio(BitmapHelper.getOrientedSize(path, size));
			int fw = box.width();
			int fh = box.height();
			if (size.width * fh > fw * size.height) {
				fh = fw * size.height / size.width;
			} else {
				fw = fh * size.width / size.height;
			}
			int left = box.centerX() - fw / 2;
			int top = box.centerY() - fh / 2;
			box = new Rect(left, top, left + fw, top + fh);
		}
		return box;
	}

	// Slots in a grid with the given number of columns, each box 85% of its cell, the last row
	// centred; sign flips the tilt pattern.
	private PageRow gridRow(int count, int cols, int sign) {
		PageRow row = new PageRow();
		int lines = (count + cols - 1) / cols;
		int cellWidth = width / cols;
		int cellHeight = height / lines;
		int boxWidth = cellWidth * 85 / 100;
		int boxHeight = cellHeight * 85 / 100;
		for (int i = 0; i < count; i++) {
			int line = i / cols;
			int inLine = Math.min(cols, count - line * cols);
			int cx = (width - inLine * cellWidth) / 2 + (i % cols) * cellWidth + cellWidth / 2;
			int cy = line * cellHeight + cellHeight / 2;
			Rect box = new Rect(cx - boxWidth / 2, cy - boxHeight / 2, cx + boxWidth / 2, cy + boxHeight / 2);
			row.slots.add(new PageSlot(i, box, sign * ANGLES[i % ANGLES.length]));
		}
		return row;
	}

	// Overlapping slots stepping from the top left to the bottom right corner.
	private PageRow cascadeRow(int count) {
		PageRow row = new PageRow();
		int boxWidth = count == 1 ? width * 3 / 4 : width * 11 / 20;
		int boxHeight = count == 1 ? height * 3 / 4 : height * 2 / 5;
		int stepX = count == 1 ? 0 : (width - boxWidth) / (count - 1);
		int stepY = count == 1 ? 0 : (height - boxHeight) / (count - 1);
		int left = count == 1 ? (width - boxWidth) / 2 : 0;
		int top = count == 1 ? (height - boxHeight) / 2 : 0;
		for (int i = 0; i < count; i++) {
			Rect box = new Rect(left + i * stepX, top + i * stepY,
					left + i * stepX + boxWidth, top + i * stepY + boxHeight);
			row.slots.add(new PageSlot(i, box, (i % 2 == 0 ? 8 : -8)));
		}
		return row;
	}
}
