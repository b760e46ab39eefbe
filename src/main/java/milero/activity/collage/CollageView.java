/*
 * Runs a collage canvas where the user drags, pinch-scales and rotates overlapping image cells,
 * and paints each cell's framed thumbnail itself in a tracked stacking order. Touches reach
 * onTouch, which hit-tests the rotated rectangles kept in cellLocations, picks the topmost hit by
 * walking drawOrder from its end, and forwards the event to that cell. The listener that
 * layoutCells installs on every cell handles the resulting drag, scale and rotate callbacks: it
 * rewrites the selected cell's layout params, records the new rectangle under selectedIndex and
 * replays the rotation. drawOrder stores cell indices as Float objects, so every lookup, removal
 * and comparison goes through Float equality. onDraw rebuilds the framed bitmaps only while
 * needsRedraw is set and otherwise reuses cachedBitmaps.
 */
package milero.activity.collage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.camera.anim.ApplicationUtils;
import com.camera.anim.BitmapUtils;
import com.camera.anim.IntPair;
import com.camera.util.WeakCallbackHandler;

import java.util.ArrayList;
import java.util.List;

public class CollageView extends PuzzleLayout2 implements View.OnTouchListener {

	/**
	 * Angle of the selected cell when the gesture began; it is reset on touch down and on
	 * secondary pointer up, and onRotate angles are added to it.
	 */
	private int startAngle;
	/**
	 * Rotation reported so far in the current gesture; startAngle plus this value is the angle
	 * re-applied after moves and scales.
	 */
	private double rotationDelta;

	/**
	 * Limits on the smaller side of a scaled cell, in density-scaled pixels; layoutCell overwrites
	 * maxSize from the page scale.
	 */
	private int minSize = (int)(40*ApplicationUtils.getDensity());
	private int maxSize = (int)(800*ApplicationUtils.getDensity());
	/**
	 * A dragged cell must keep at least this much of its width and height inside the view on each
	 * side; isCellInBounds rejects moves that would not.
	 */
	private int edgeMargin = (int)(60*ApplicationUtils.getDensity());

	/**
	 * Cell indices as Float, drawn first to last, so the last entry is on top and is hit-tested
	 * first.
	 */
	private ArrayList drawOrder = new ArrayList();

	private RotateImageView2 selectedCell;
	/**
	 * Set at touch down and kept after touch up, since onTouchUp and saveCellRect still read it.
	 */
	private Integer selectedIndex;
	private FrameLayout.LayoutParams paramsFirst;
	private FrameLayout.LayoutParams paramsSecond;
	
	/**
	 * Flips after each accepted move or scale, so each update builds its fresh LayoutParams into
	 * the other of the two fields.
	 */
	private boolean useFirstParams;
	/**
	 * Set by onScale and cleared by onPinch; if still set at touch up, the last scale is reported
	 * through onDragEnd and the rotation is re-applied.
	 */
	private boolean pendingRotate = false;

	/**
	 * Cell size captured at the first scale callback of a gesture, -1 meaning not captured yet;
	 * both reset at touch up, so scale factors are relative to the size at gesture start.
	 */
	private int baseWidth = -1;
	private int baseHeight = -1;

	private ImageView hintView;
	/**
	 * Stops hideHint from starting a second shrink while one is running.
	 */
	private boolean animating = false;

	// Removes the hint view once it has been hidden
	private Handler.Callback hideCallback = new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {

			// Clearing the flag and nulling hintView make later hideHint calls and the
			// animation-end callback skip the hint.
			animating = false;
			removeView(hintView);
			hintView = null;
			return true;
		}
	};
	/**
	 * Receives the message posted 100 ms after the hide animation ends and hands it to
	 * hideCallback.
	 */
	private Handler hideHandler = new WeakCallbackHandler(hideCallback);

	/**
	 * Last scale from onScale truncated to an int, so 1.8 is reported as 1.
	 */
	private int pendingValue;
	
	/**
	 * Snapshot taken at touch down; moveCell adds each drag offset to this snapshot, not to the
	 * latest params, so offsets are measured from the touch-down position.
	 */
	FrameLayout.LayoutParams selectedParams = null;
	/**
	 * One bitmap slot per cell, created lazily in onDraw and recycled in releaseCells.
	 */
	private ArrayList cachedBitmaps;
	private boolean showFlag;
	private boolean needsRedraw = false;

	/**
	 * True while a second pointer is down; moves then force onDraw to rebuild bitmaps at the
	 * changing size.
	 */
	private boolean multiTouch = false;

	/**
	 * Index of the cell receiving the current gesture, -1 when none; ACTION_UP resets it.
	 */
	private int activeIndex = -1;
	/**
	 * activeIndex as it was at the last ACTION_UP, kept for the delayed single-tap callback.
	 */
	private int tapIndex = -1;

	/**
	 * Fed every event at the end of onTouch, and its result becomes onTouch's return value.
	 */
	private GestureDetector gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {

		@Override
		public boolean onDown(MotionEvent event) {
			// Returning true makes onTouch return true for ACTION_DOWN, so the view keeps
			// receiving the rest of the gesture.
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent event) {
			// Called during the second ACTION_DOWN, after onTouch's switch has already set
			// activeIndex, so the cell under the second tap toggles zoom.
			if (activeIndex!=-1) {
				cells.get(activeIndex).toggleZoom();
			}
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent event) {
			// The tap is confirmed later, when the cells may have been released or removed.
			if (tapIndex!=-1 && cells!=null && tapIndex<cells.size()) {
				// A tap on empty space leaves tapIndex at -1, so only the listener is told, with
				// onToggle(false).
				cells.get(tapIndex).onSingleTap(event);
			} else if (listener!=null) {
				listener.onToggle(false);
			}
			return true;
		}
	});
 
	public CollageView(Context context) {
		super(context);
		// Registers itself so every touch on the view goes through onTouch; the background colour
		// has zero alpha.
		setOnTouchListener(this);
		setBackgroundColor(0x00FFFFFF);
	}

	@Override
	public void setPuzzleStyle(int style) {
		// Only grows the cell list to the requested count, never shrinks it; each new cell gets
		// its index as id and goes on top of drawOrder. With 2 cells and style 4, cells 2 and 3
		// are added with entries 2.0 and 3.0.
		if (cells.size()<style) {
			for (int i=cells.size(); i<style; i++) {
				RotateImageView2 cell = new RotateImageView2(context);
				cell.setId(i);
				addView(cell);
				drawOrder.add(new Float(i));
				cells.add(cell);
			}
		}
	}


	@Override
	public void removeCell(int index) {
		if (cellLocations!=null) {
			// Shifts every later rectangle down one key; removing index 1 of 4 moves rect 2 to key
			// 1 and rect 3 to key 2.
			cellLocations.remove(index);

			// Shift the rectangles of the following cells down by one index
			for (int i=index+1; i<cells.size(); i++) {
				Rect cell = cellLocations.remove(i);
				cellLocations.put(i-1, cell);
			}
		}
		// Runs after the shift because cells.size() must still count the removed cell for the loop
		// to reach every later key.
		super.removeCell(index);

		// Remove this cell from the draw order
		for (int i=0; i<drawOrder.size(); i++) {
			// Later indices drop by one and the removed index is marked -1; drawOrder [0, 2, 1, 3]
			// minus cell 1 becomes [0, 1, -1, 2], then [0, 1, 2].
			float cellIndex = (float)drawOrder.get(i);

			if (cellIndex>index) {
				cellIndex--;
			} else if (cellIndex==index) {
				cellIndex = -1;
			}

			drawOrder.set(i, cellIndex);
		}

		// Removal by object uses Float equality, so the -1 entry is found by value rather than by
		// position.
		drawOrder.remove(new Float(-1));
	}

	@Override
	public void releaseCells() {
		super.releaseCells();
		if (cachedBitmaps!=null) {
			// Recycle cached bitmaps
			for (Bitmap bitmap : (ArrayList<Bitmap>)cachedBitmaps) {
				BitmapUtils.recycleBitmap(bitmap);
			}
			cachedBitmaps.clear();
			// A null cache makes the next onDraw rebuild every bitmap.
			cachedBitmaps = null;
		}
	}

	@Override
	protected void layoutCells() {
		// Every cell gets its own listener, but all of them write the same selection fields of
		// this view.
		for (final CollageCell cell : cells) {
			cell.setCellListener(new ImageTouchListener() {
				// Listener for touch events on a cell
				@Override
				public void onTouchDown(View v) {

					if (cells!=null) {
						// Keep reference to the active cell
						selectedCell = (RotateImageView2)v;
						selectedParams = (FrameLayout.LayoutParams)selectedCell.getLayoutParams();
			
						// Finds the index by identity, so selectedIndex matches the cell's
						// position in cells.
						for (int i=0; i<cells.size(); i++) {
							if (cells.get(i)==v) {
								selectedIndex = i;
								break;
							}
						}
			
						// Bring the cell to top of hierarchy
						raiseCell(selectedCell);
			
						// Starting the delta at zero makes this gesture's rotation relative to the
						// cell's current angle.
						rotationDelta = 0;
						startAngle = selectedCell.getAngle();
					}
				}

				public void onClick(View v) {}

				@Override
				public void onTouchUp(View v) {

					// Remove reference to active cell
					if (cells!=null) {
						selectedCell = null;
						baseWidth = -1;
						baseHeight = -1;

						if (listener!=null) {
							// Notify that changes have been made
							listener.onToggle(true);
	
							if (pendingRotate) {
								pendingRotate = false;
	
								// selectedIndex still holds the index set at touch down, even
								// though selectedCell was just cleared.
								listener.onDragEnd(selectedIndex, pendingValue);
	
								// Re-apply the current rotation
								animateRotation(v,
										(int)(startAngle+rotationDelta),
										(int)(startAngle+rotationDelta),
										0);
							}
						}
					}
				}

				@Override
				public void onDrag(float oldX, float oldY, float newX,
						float newY) {
					if (cells!=null) {
						changed = true;
						moveCell(newX, newY);
	
						// Hide hint instructions
						float threshold = 3*ApplicationUtils.getDensity();
						if (Math.abs(newX)>threshold || Math.abs(newY)>threshold) {
							hideHint();
						}
	
						if (listener!=null) {
							// Callback that changes have been made
							listener.onToggle(true);
						}
					}
				}

				public void onPinch(View v, float x1, float y1, float x2, float y2) {
					if (cells!=null) {
						pendingRotate = false;
					}
				}

				@Override
				public void onScale(View v, float newScale) {
					if (cells!=null) {
						changed = true;
						hideHint();
	
						CollageCell view = (CollageCell)v;
	
						pendingRotate = true;
						// onScale reports a scale, yet this value is later passed to onDragEnd.
						pendingValue = (int)newScale;
	
						scaleCell(view, newScale);
	
						if (listener!=null) {
							listener.onToggle(true);
						}
	
						invalidate();
					}
				}

				@Override
				public void onRotate(View v, double newAngle) {
					if (cells!=null) {
						changed = true;
						hideHint();
	
						animateRotation(v,
								(int)rotationDelta+startAngle,
								(int)newAngle+startAngle,
								10);
	
						rotationDelta = newAngle;
						((RotateImageView2)v).setAngle(startAngle+(int)newAngle);
	
						if (listener!=null) {
							listener.onToggle(true);
						}
	
						invalidate();
					}
				}

				@Override
				public ImageTouchListener.ScaleLimit checkScale(View v, float newScale) {
					// Measures against the size at the first scale callback of the gesture, not
					// the size after earlier steps.
					if (baseWidth==-1 && baseHeight==-1) {
						baseWidth = v.getWidth();
						baseHeight = v.getHeight();
					}
	
					int hypotenuse = (int)(baseWidth*newScale);
					int perpendicular = (int)(baseHeight*newScale);
	
					// Only the smaller scaled side is checked against the limits.
					int scaleWidth = hypotenuse<perpendicular ? hypotenuse : perpendicular;

					ImageTouchListener.ScaleLimit scale;
	
					// Example with density 1: base 200x100 at scale 0.3 gives 60x30; 30 is below
					// 40, so TOO_SMALL.
					if (scaleWidth<minSize) {
						scale = ImageTouchListener.ScaleLimit.TOO_SMALL;
					} else if (scaleWidth>maxSize) {
						scale = ImageTouchListener.ScaleLimit.TOO_LARGE;
						// The largest factor that keeps the smaller side at maxSize; with maxSize
						// 790 and a 100 px smaller side it is 7.9.
						scale.scaleValue = (float)maxSize/Math.min(baseWidth, baseHeight);
					} else {
						scale = ImageTouchListener.ScaleLimit.NORMAL;
					}

					return scale;
				}
			});
		}
	}

	public void hideHint() {

		// Disabling the hint right after starting the shrink makes later calls skip it until it is
		// removed.
		if (hintView!=null && hintView.isEnabled() && !animating) {
			animating = true;

			// Animation to shrink image view horizontally and vertically
			Animation anim = new ScaleAnimation(1, 0, 1, 0,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);

			anim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {}

				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Remove view after hiding
					if (hintView!=null) {
						hintView.setVisibility(View.INVISIBLE);
					}

					hideHandler.sendEmptyMessageDelayed(0, 100);
				}

			});
			anim.setDuration(200);
			hintView.startAnimation(anim);
			hintView.setEnabled(false);
		}
	}

	private void animateRotation(View view, int from, int to, long duration) {

		if (view!=null) {
			// Skips only the case where both angles are zero; equal non-zero angles still run,
			// which is how a stored angle is re-applied.
			if ((from-to)!=0 || to!=0) {
				Animation anim = new RotateAnimation(
						from, to,
						Animation.RELATIVE_TO_SELF, 0.5f,
						Animation.RELATIVE_TO_SELF, 0.5f);
				anim.setDuration(duration);
				// Fill-after keeps the end angle applied after the animation, which is how a cell
				// stays rotated.
				anim.setFillAfter(true);
	
				// Begin animation
				view.clearAnimation();
				view.startAnimation(anim);
			}
		}
	}

	public void clearAnimations() {

		for (View view : cells) {
			// Drops the fill-after rotations, so cells show unrotated until a rotation is applied
			// again.
			view.clearAnimation();
		}
	}

	@Override
	public void loadCells(List resetCells, List config, boolean signalChanges) {
		super.loadCells(resetCells, config, signalChanges);
		// New cells mean the cached framed bitmaps no longer match, so the next draw rebuilds
		// them.
		needsRedraw = true;
	}
	
	public void setShowFlag(boolean flag) {
		showFlag = flag;
		invalidate();
	}

	private void raiseCell(CollageCell cell) {

		// bringToFront reorders the child views; drawOrder is updated separately because onDraw
		// and hit-testing use it.
		cell.bringToFront();

		// Move this cell to the end of the draw order so it is drawn on top
		int index = cells.indexOf(cell);
		if (index!=-1) {
			// remove returns false when the index is absent, so nothing is appended in that case.
			if (drawOrder.remove(new Float(index))) {
				drawOrder.add(new Float(index));
			}
		}

		invalidate();
	}

	public ArrayList getDrawOrder() {
		// Returns the live list, so changes by callers affect drawing and hit-testing.
		return drawOrder;
	}

	private void moveCell(float xDiff, float yDiff) {

		// A move that would leave less than edgeMargin inside the view is dropped, leaving the
		// cell where it was.
		if (isCellInBounds(xDiff, yDiff)) {
			int width = selectedParams.width;
			int height = selectedParams.height;

			int x = (int)(selectedParams.leftMargin+xDiff);
			int y = (int)(selectedParams.topMargin+yDiff);

			if (useFirstParams) {
				paramsFirst = new FrameLayout.LayoutParams(width, height);
				paramsFirst.gravity = selectedParams.gravity;
				paramsFirst.leftMargin = x;
				paramsFirst.topMargin = y;
				updateViewLayout(selectedCell, paramsFirst);
				saveCellRect(paramsFirst);
			} else {
				paramsSecond = new FrameLayout.LayoutParams(width, height);
				paramsSecond.gravity = selectedParams.gravity;
				paramsSecond.leftMargin = x;
				paramsSecond.topMargin = y;
				updateViewLayout(selectedCell, paramsSecond);
				saveCellRect(paramsSecond);
			}

			// Cancel any pending animations, immediately apply updated rotation
			selectedCell.clearAnimation();
			// A new layout would otherwise show the cell without its rotation, so the current
			// angle is replayed.
			animateRotation(selectedCell, (int)(startAngle+rotationDelta), (int)(startAngle+rotationDelta), 10);

			invalidate();

			useFirstParams = !useFirstParams;
		}
	}

	private boolean isCellInBounds(float xDiff, float yDiff) {
		boolean inBounds = true;

		int width = selectedParams.width;
		int height = selectedParams.height;

		int x = (int)(selectedParams.leftMargin+xDiff);
		int y = (int)(selectedParams.topMargin+yDiff);

		// Example with view width 1000 and edgeMargin 60: a left margin of 950 is rejected because
		// it exceeds 940; one of 900 is kept.
		if (x>getWidth()-edgeMargin || x+width<edgeMargin ||
				y>getHeight()-edgeMargin || y+height<edgeMargin) {
			inBounds = false;
		}

		return inBounds;
	}

	private void scaleCell(CollageCell cell, float newScale) {
	
		if (baseWidth==-1 && baseHeight==-1) {
			baseWidth = cell.getWidth();
			baseHeight = cell.getHeight();
		}

		// Account for frame width
		int frameOffset = BitmapHelper.getBorderWidth()*4;

		int hypotenuse = (int)((baseWidth-frameOffset)*newScale)+frameOffset;
		int perpendicular = (int)((baseHeight-frameOffset)*newScale)+frameOffset;

		int scaleWidth = hypotenuse<perpendicular ? hypotenuse : perpendicular;
		// Sizes outside the limits are ignored and the cell keeps its last accepted size.
		if (scaleWidth>=minSize && scaleWidth<=maxSize) {
			cell.setLocation(new IntPair(hypotenuse, perpendicular));

			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)cell.getLayoutParams();

			// The centre is kept fixed, so the cell grows or shrinks around it.
			int centerX = params.leftMargin+(params.width/2);
			int centerY = params.topMargin+(params.height/2);

			if (useFirstParams) {
				paramsFirst = new FrameLayout.LayoutParams(hypotenuse, perpendicular);
				paramsFirst.gravity = params.gravity;
				paramsFirst.leftMargin = centerX-(hypotenuse/2);
				paramsFirst.topMargin = centerY-(perpendicular/2);
				cell.setLayoutParams(paramsFirst);
				saveCellRect(paramsFirst);
			} else {
				paramsSecond = new FrameLayout.LayoutParams(hypotenuse, perpendicular);
				paramsSecond.gravity = params.gravity;
				paramsSecond.leftMargin = centerX-(hypotenuse/2);
				paramsSecond.topMargin = centerY-(perpendicular/2);
				cell.setLayoutParams(paramsSecond);
				saveCellRect(paramsSecond);
			}

			clampCellToBounds(cell);

			useFirstParams = !useFirstParams;

			animateRotation(cell, (int)(startAngle+rotationDelta), (int)(startAngle+rotationDelta), 0);
		}
	}

	// Keep cells within the view bounds
	private void clampCellToBounds(View v) {

		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)v.getLayoutParams();

		if (params.leftMargin+params.width<0) {
			params.leftMargin = -(params.width/2);
		}
		if (params.leftMargin>getWidth()) {
			params.leftMargin = getWidth()-(params.width/2);
		}

		if (params.topMargin+params.height<0) {
			params.topMargin = -(params.height/2);
		}
		if (params.topMargin>getHeight()) {
			params.topMargin = getHeight()-(params.height/2);
		}

		saveCellRect(params);
		v.setLayoutParams(params);
	}

	private void saveCellRect(FrameLayout.LayoutParams params) {
		int left = params.leftMargin;
		int top = params.topMargin;
		int right = left+params.width;
		int bottom = top+params.height;

		Rect cell = new Rect(left, top, right, bottom);

		// Always keyed by selectedIndex, so this must run only for the selected cell.
		cellLocations.put(selectedIndex, cell);
	}

	// Apply grid layout to views
	@Override
	public void layoutCell(int size, Rect bounds, int perRow, IntPair scale) {
		// Reset maximum cell size based on page size
		maxSize = ((Integer)scale.first)-10;

		PageLayout layout2 = new PageLayout();
		if (!marginChanged) {
			// Clear any rotations or translations
			clearAnimations();
	
			// Recalculate cell layout
			cellLocations.clear();
	
			for (CollageCell cell : cells) {
				raiseCell(cell);
			}
		} else {
			marginChanged = false;
		}

		// Account for frame width
		int frameOffset = BitmapHelper.getBorderWidth()*2;

		for (int i=0; i<size; i++) {
			RotateImageView2 cell = (RotateImageView2) cells.get(i);
			IntPair imageBounds;
			Rect rect;

			boolean recalculated = false;

			// Recalculate position of cell
			Rect newRect = cellLocations.get(i);
			// A cell with an image gets its slot from the PageLayout row chosen by perRow, and
			// that rect is stored; one without an image gets a fixed 100x100 square at (120, 120),
			// which is not stored and is rebuilt on each layout.
			if (newRect==null) {
				// Extract image filepath of the cell
				String filepath = cell.getImagePath();
				if (filepath!=null) {
					PageLayout.PageSlot slot = ((PageLayout.PageRow)layout2.getRows(cells.size()).get(perRow)).slots.get(i);
					layout2.setImagePath(slot.id, filepath);

					rect = layout2.getRect(slot.bounds, slot.id, (Integer)scale.first, (Integer)scale.second);
					rect.left = rect.left-frameOffset;
					rect.right = rect.right+frameOffset;
					rect.top = rect.top-frameOffset;
					rect.bottom = rect.bottom+frameOffset;

					imageBounds = new IntPair(rect.width(), rect.height());

					// The slot's angle replaces the cell's angle only when the rectangle is
					// recalculated.
					cell.setAngle(slot.angle);

					recalculated = true;
				} else {
					imageBounds = new IntPair(100, 100);
					rect = new Rect(120, 120, 220, 220);
				}
			} else {
				imageBounds = new IntPair(newRect.width(), newRect.height());
				rect = new Rect(newRect);
			}

			// Set cell's dimensions
			cell.setLocation(imageBounds);

			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((Integer)imageBounds.first, (Integer)imageBounds.second);
			params.gravity = Gravity.TOP;
			params.setMargins(rect.left, rect.top, rect.right, rect.bottom);
			cell.setLayoutParams(params);

			if (recalculated) {
				Rect recalc = new Rect(rect);
				cellLocations.put(i, recalc);
			}
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Any touch on the view hides the hint.
		hideHint();

		int x = (int) event.getX();
		int y = (int) event.getY();

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:

			List<Float> whichCell = new ArrayList<Float>();
			for (int i=0; i<this.cells.size(); i++) {
				Rect cell = cellLocations.get(i);
				if (cell==null) {
					continue;
				}
				// Hit-testing uses the cell's corners rotated by its current angle, so a tilted
				// cell is tested against its tilted shape.
				ArrayList corners = getCornerPoints(cell, ((RotateImageView2)cells.get(i)).getAngle());
				if (isPointInRect(cell, corners, new Point(x, y))) {
					whichCell.add((float)i);
				}
			}

			// Find the top cell from the overlapping cells
			if (!whichCell.isEmpty()) {
				// Walks from the top of the stacking order; with cells 0 and 2 hit and drawOrder
				// [2, 0, 1], entry 1 is skipped and cell 0 becomes active.
				for (int i=drawOrder.size()-1; i>=0; i--) {
					float cellIndex = (Float) drawOrder.get(i);

					if (whichCell.contains(cellIndex)) {
						activeIndex = (int) cellIndex;
						break;
					}
				}
			}

			if (activeIndex!=-1) {
				// Handle touch event on the active cell
				cells.get(activeIndex).onTouchDown(event);
			}
			break;

		case MotionEvent.ACTION_MOVE:
			if (activeIndex!=-1) {
				if (multiTouch) {
					needsRedraw = true;
				}

				cells.get(activeIndex).onTouchMove(event);
			}
			break;

		case MotionEvent.ACTION_UP:
			// Handle touch events
			if (activeIndex!=-1) {
				cells.get(activeIndex).onTouchUp(event);
			} else {
				if (listener!=null) listener.onToggle(false);
			}

			// The detector confirms single taps after this point, when activeIndex is already -1.
			tapIndex = activeIndex;
			activeIndex = -1;
			break;

		case MotionEvent.ACTION_POINTER_DOWN:
			if (activeIndex!=-1) {
				multiTouch = true;
				// Change touch mode to handle multiple touches
				cells.get(activeIndex).setTouchMode(2);
				cells.get(activeIndex).onTouchPointerDown(event);
			}
			break;

		case MotionEvent.ACTION_POINTER_UP:
			if (activeIndex!=-1) {
				multiTouch = false;
				// Re-basing the angle here makes the next rotation gesture start from the cell's
				// current angle.
				startAngle = ((RotateImageView2)cells.get(activeIndex)).getAngle();
				rotationDelta = 0;

				cells.get(activeIndex).setTouchMode(0);
				cells.get(activeIndex).onTouchPointerUp(event);
			}
			break;
		}

		// Redraws on every event, since onDraw paints the cells itself.
		invalidate();

		return gestureDetector.onTouchEvent(event);
	}

	/**
	 * Rotates both diagonals of the rectangle about its centre and intersects each with the circle
	 * through its corners. For a 200x100 rect at angle 0, the diagonal angle is atan(0.5), slope
	 * 0.5 and radius 111.8, giving points 100 px left and right of centre and 50 px above and
	 * below it.
	 */
	private ArrayList getCornerPoints(Rect rect, int angle) {
		ArrayList points = new ArrayList();

		// Center point
		int x1 = (rect.left+rect.right)/2;
		int y1 = (rect.top+rect.bottom)/2;

		// Degrees to radians
		double rads = angle*Math.PI/180;

		// Angle of the diagonal
		double angle1 = Math.atan((double)rect.height()/rect.width());

		// Slopes of the rotated diagonals
		double m1 = Math.tan(angle1+rads);
		double m2 = Math.tan(rads+(Math.PI-angle1));

		double radius = Math.sqrt(Math.pow(rect.width()/2,2)+Math.pow(rect.height()/2,2));
		Rect line1 = intersectLine(m1, radius, x1, y1);
		Rect line2 = intersectLine(m2, radius, x1, y1);

		Point bottomLeft = new Point(line1.left, line1.top);
		Point topRight = new Point(line1.right, line1.bottom);

		Point topLeft = new Point(line2.left, line2.top);
		Point bottomRight = new Point(line2.right, line2.bottom);

		points.add(bottomLeft);
		points.add(topRight);
		points.add(topLeft);
		points.add(bottomRight);

		return points;
	}


	/**
	 * Solves (x-x1)^2 + (m(x-x1))^2 = r^2 as a quadratic in x and takes y from the line through
	 * the centre. The Rect only carries the two points: (left, top) comes from the +sqrt root and
	 * (right, bottom) from the -sqrt root.
	 */
	private Rect intersectLine(double slope, double radius, int x1, int y1) {
		double a = 1+Math.pow(slope, 2);
		double b = -2*x1-2*(Math.pow(slope, 2)*x1);
		double c = Math.pow(x1, 2)+Math.pow(slope*x1,2)-Math.pow(radius,2);

		double x2 = (-b+Math.sqrt(Math.pow(b, 2)-4*a*c))/(2*a);
		double x3 = (-b-Math.sqrt(Math.pow(b, 2)-(4*a*c)))/(2*a);

		return new Rect((int)x2, (int)(slope*x2+y1-slope*x1), (int)x3, (int)(slope*x3+y1-slope*x1));
	}

	// A point lies inside when the sum of its distances to the corners does not exceed width + height + diagonal
	private boolean isPointInRect(Rect rect, ArrayList points, Point point) {
		boolean isInRect = false;

		// For a 200x100 rectangle the limit is 300 + 223.6 = 523.6; a point at the centre sums to
		// 447.2 and a corner sums to exactly the limit, so both count as inside.
		double rectArea = rect.width()+rect.height();
		rectArea = rectArea+Math.sqrt(Math.pow(rect.width(), 2)+Math.pow(rect.height(), 2));

		// sum is an int, so each added distance is truncated.
		int sum = 0;
		for (Point corner : (ArrayList<Point>)points) {
			sum += distance(point, corner);
		}

		if (sum<=rectArea) {
			isInRect = true;
		}

		return isInRect;
	}

	private double distance(Point point, Point point2) {
		double xDiff = point.x-point2.x;
		xDiff *= xDiff;
		double yDiff = point.y-point2.y;
		yDiff *= yDiff;

		return Math.sqrt(xDiff+yDiff);
	}

	/**
	 * Turns on anti-aliasing and bitmap filtering for every draw on the canvas.
	 */
	private PaintFlagsDrawFilter drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
	private Paint paint = new Paint();
	private Matrix matrix = new Matrix();

	@Override
	public void onDraw(Canvas canvas) {
		canvas.setDrawFilter(drawFilter);

		// Initialize list of cached bitmaps
		if (cachedBitmaps==null) {
			// The first draw after creation or release always rebuilds the bitmaps.
			needsRedraw = true;
			cachedBitmaps = new ArrayList();

			for (int i=0; i<cells.size(); i++) {
				cachedBitmaps.add(null);
			}
		}

		// Anti-aliasing for scaled bitmaps
		paint.setAntiAlias(true);

		// Cells are painted only while showFlag is set; needsRedraw stays set until then.
		if (showFlag) {
			// Painting in drawOrder puts later entries over earlier ones, matching the order
			// hit-testing uses.
			for (int i=0; i<drawOrder.size(); i++) {
				int index = (int) ((float)drawOrder.get(i));

				Bitmap thumb = thumbs.get(index);
				RotateImageView2 rotateImage = (RotateImageView2) cells.get(index);

				Bitmap bitmap = null;
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)rotateImage.getLayoutParams();
				if (needsRedraw) {
					// Rebuilt at the cell's current layout size, so resized cells get a matching
					// frame.
					bitmap = BitmapHelper.frameWithShadow(
							thumb,
							params.width,
							params.height,
							false);
					cachedBitmaps.set(index, bitmap);
				} else {
					bitmap = (Bitmap) cachedBitmaps.get(index);
				}

				if (bitmap!=null) {
					matrix.reset();

					// Scale the bitmap to the view's width and offset by the view's position
					matrix.postScale(
							1.0f*params.width/bitmap.getWidth(),
							1.0f*params.height/bitmap.getHeight());
					matrix.postTranslate(params.leftMargin, params.topMargin);
					// Rotates about the cell's centre: (left + width + left) / 2 is left + width /
					// 2, so left 100 and width 200 give 200.
					matrix.postRotate(
							rotateImage.getAngle(),
							(params.leftMargin+(params.width+params.leftMargin))/2,
							(params.topMargin+(params.height+params.topMargin))/2);

					canvas.drawBitmap(bitmap, matrix, paint);
				}
			}
			// Cleared after the loop, so the bitmaps are rebuilt once per change and reused until
			// the next one.
			needsRedraw = false;
		}
	}
}
