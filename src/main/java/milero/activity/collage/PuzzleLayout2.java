package milero.activity.collage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.camera.anim.BitmapUtils;
import com.camera.anim.IntPair;

/**
 * Base for grid collages of CollageCell views. Subclasses place the cells.
 */
public abstract class PuzzleLayout2 extends FrameLayout {

	/**
	 * Static field: each constructor overwrites it with its own class name, and the value is
	 * shared by all instances.
	 */
	protected static String tag = "PuzzleBase";
    // 此为控件实际使用的imageview/puzzlecell列表
	protected ArrayList<CollageCell> cells = new ArrayList<CollageCell>();
	
    // 布局中原始格子的布局
	protected HashMap<Integer, Rect> cellLocations = new HashMap<Integer, Rect>();

	protected Context context;
	
	protected CollageCallback listener;
	
	// 数据源列表 缩略图 和 真实图
	protected List<Bitmap> thumbs;
	protected List<String> paths;
	
	// 布局控件属性
	protected boolean changed;
	protected float pivotX;
	protected float pivotY;
	protected int margin = 0;
	protected int cellRound = 0;
	protected int rows;
	protected int cols;
	
	public boolean marginChanged ;
	
	public void markMarginChanged(){
		marginChanged = true;
	}

	public PuzzleLayout2(Context context) {
		super(context);
		tag = getClass().getSimpleName();
		this.context = context;
	}

	/**
	 * Set the ratio of the layout point
	 */
	public void setPivot(float pivotX, float pivotY) {
		this.pivotX = pivotX;
		this.pivotY = pivotY;
	}

	/**
	 * 实际用于网格的方案 (创建相应的格式)
	 */
	public void setGridSize(int rows, int cols) {
		this.rows = rows;
		this.cols = cols;
	}

	/**
	 * 大布局的空白边界留空
	 */
	public void setMargin(int margin) {
		this.margin = margin;
		marginChanged = true;
	}
	public int getMargin() {
		return margin;
	}
	// Applies the corner radius to every cell; the value is kept only if all cells accept it
	public boolean trySetCellRound(int puzzRound, float cellSize) {
		boolean result = true;
		int setCount = 0;

		for (CollageCell cell : cells) {
			if (cell.setCornerRadius((int)(puzzRound*cellSize))) {
				setCount++;
			}
		}
		if (setCount == cells.size()) {
			cellRound = puzzRound;
		} else {
			result = false;
		}
		
		return result;
	}
	public int getCellRound(){
		return cellRound;
	}

	public boolean consumeChange() {
		for (CollageCell cell : cells) {
			// |= always evaluates the right side, so every cell's moved flag is consumed.
			changed |= cell.consumeMoved();
		}
		boolean t = changed;
		changed = false;
		return t;
	}

	public void setChange(boolean changed) {
		this.changed = changed;
	}

	public void flushCells() {
		for (CollageCell cell : cells) {
			if(cell.consumeMoved()) {
				cell.clearMoved();
			}
		}
	}
	
	/**
	 * paths sets the count. thumbs may be null, otherwise it needs at least as many entries. cells
	 * needs one cell per path.
	 */
	public void loadCells(List thumbsList, List pathsList, boolean isThumb) {
		thumbs = thumbsList;
		paths = pathsList;
		for (int i = 0; i < paths.size(); i++) {
			Bitmap bitmap = (thumbs == null) ? null
					: thumbs.get(i);
			CollageCell child = null;
			if (cells != null) {
				child = cells.get(i);
			}
			if (child != null) {
				child.setThumbFlag(isThumb);
				child.setImage(paths.get(i), bitmap);
			}
		}
		layoutCells();
	}

	public void setKeepCellsState(boolean keepState) {
		for (CollageCell cell : cells) {
			cell.setKeepState(keepState);
			// Turning keep-state off also resets each cell to unselected.
			if (!keepState) {
				cell.resetCell(false);
			}
		}
	}
	
	// the cell at index is reset with false, all other cells with the given flag
	public void selectOnly(boolean selected, int index) {
		for (int i = 0; i < cells.size(); i++) {
			CollageCell cell = cells.get(i);
			if (i == index) {
				cell.resetCell(false);
			} else {
				cell.resetCell(selected);
			}
		}
	}

	public abstract void setPuzzleStyle(int style);

	// 创建类必须实现 子布局, 指明原始按照格子几乘几的区域摆放, 缩放
	public abstract void layoutCell(int cellIndex, Rect rect, int diff, IntPair gridWidthSpec);

	// 创建类必须实现 摆放布局
	protected abstract void layoutCells();

	public void setOnPuzzleListener(CollageCallback l) {
		listener = l;
	}

	/**
	 * Returns the list of cell views.
	 */
	public ArrayList<CollageCell> getCellViewList() {
		return cells;
	}

	/**
	 * Returns the cell at the given index.
	 */
	public CollageCell getCell(int index) {
		return cells == null ? null : cells.get(index);
	}

	/**
	 * Returns the map of cell locations.
	 */
	public HashMap<Integer, Rect> getCellLocationMap() {
		return cellLocations;
	}

	/**
	 * refreshCells runs before detaching and needs cells and paths. Afterwards cells is null, so
	 * methods that iterate cells must not be called.
	 */
	public void releaseCells() {
		refreshCells();
		removeAllViews();
		if (cells != null) {
			cells.clear();
			cells = null;
		}
	}

	public void release() {
		releaseCells();
		// The thumbnails are recycled and the caller's thumbs and paths lists are emptied.
		if (thumbs != null) {
			for (int i = 0; i < thumbs.size(); i++) {
				Bitmap bmp = thumbs.get(i);
				BitmapUtils.recycleBitmap(bmp);
			}
			thumbs.clear();
		}
		if (paths != null) {
			paths.clear();
			paths = null;
		}
		if (cellLocations != null) {
			cellLocations.clear();
			cellLocations = null;
		}
		if (cells != null) {
			cells.clear();
			cells = null;
		}
		listener = null;
	}
	public void removeCell(int index) {
		if (cells != null) {
			CollageCell cell = cells.remove(index);
			removeView(cell);
		}
	}

	/**
	 * Sets every cell's image to its path without a bitmap.
	 */
	public void refreshCells() {
		// paths needs at least as many entries as cells. Before the first loadCells there are no
		// paths yet (the screen may close before it loads), and the cells are left as they are.
		for (int i = 0; paths != null && i < cells.size(); i++) {
			CollageCell cell = cells.get(i);
			if (cell != null) {
				cell.setImage(paths.get(i), null);
			}
		}
	}
}
