/*
 * Lays out a set of collage image cells from a template and lets the user resize them by dragging
 * shared borders or swap them by dragging one cell onto another. Cell rectangles are kept in
 * template coordinates in cellLocations and are turned into view pixels by getRealLocation, which
 * maps them to templateSize, insets inner edges by the margin and snaps near-equal edges.
 * layoutCell must run before anything that calls getRealLocation, because it stores the template,
 * bounds, gap and templateSize that the mapping reads. During a border drag, tryMove previews each
 * step on the views, and on release checkMove decides whether the scaled change is written back to
 * cellLocations.
 */
package milero.activity.collage;

import android.content.Context;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.camera.anim.ApplicationUtils;
import com.camera.anim.BitmapUtils;
import com.camera.anim.FileLogger;
import com.camera.anim.IntPair;
import com.ui.collage.CollageFrameTool;
import milero.frame.LayoutFactory;

import java.util.ArrayList;
import java.util.HashMap;

public class PuzzleLayout extends PuzzleLayout2 {

    /**
     * Smallest width or height, in pixels, that a drag may shrink a cell to: 30
     * density-independent units, so 60 px at density 2.
     */
    private static final int minTouchSize = (int) (30 * ApplicationUtils.getDensity());

    /**
     * Holds the dragged cell and the source and target indices used to report a swap.
     */
    private CellDragOverlay dragState;

    // Current template
    private LayoutFactory.Layout template;

    /**
     * Last values passed to layoutCell; setMargin and getRealLocation reuse them, so they are null
     * or zero until the first layout.
     */
    private Rect bounds;
    private int gap;
    private IntPair templateSize;

    // Default margin of current template
    private int defaultMargin;

    public PuzzleLayout(Context context) {
        super(context);

        // Starts with a zero size; layoutCell passes the real template size through setBounds
        // before any drag can happen.
        layoutHelper = new CollageAdjuster(this, new IntPair(0, 0));
        // Border drags: onDragStart raises minSize from 0, onDragMove previews each step through
        // tryMove, and onDragEnd commits through checkMove, sending onToggle(false) only when
        // every cell keeps the minimum size.
        layoutHelper.setListener(new CollageAdjuster.AdjustListener() {
            @Override
            public void onDragStart() {
                minSize = minTouchSize;
            }

            @Override
            public boolean onDragMove(int id, int delta, SparseArray<Integer> diffs) {
                return tryMove(id, delta, diffs);
            }

            @Override
            public void onDragEnd(int id, int delta, SparseArray<Integer> diffs) {
                if (checkMove(id, delta, diffs)) {
                    if (listener != null) {
                        listener.onToggle(false);
                    }
                    // copyRects(dst, src): the rects checkMove left in savedRects replace the
                    // stored layout, so later layouts start from the dragged sizes.
                    copyRects(cellLocations, savedRects);
                }
            }
        });

        dragState = new CellDragOverlay(this);
    }

    @Override
    public void releaseCells() {
        super.releaseCells();
        // After this layoutHelper is null; setTouchEnabled and setLocked check for that, but
        // layoutCell, setMargin and tryMove use it directly and must not run afterwards.
        if (layoutHelper != null) {
            layoutHelper.release();
            layoutHelper = null;
        }
    }

    @Override
    public void release() {

    }

    /**
     * Stays 0 until the first border drag starts, so tryMove and checkMove accept any size before
     * then.
     */
    private int minSize = 0;
    private ArrayList changedIndexes = new ArrayList();
    /**
     * Candidate rects from checkMove, keyed by cell index, in the same coordinates as
     * cellLocations.
     */
    private HashMap savedRects = new HashMap();
    private CollageAdjuster layoutHelper;

    @Override
    protected void layoutCells() {
        // Every cell gets its own listener; the callbacks find a cell by identity in cells, so the
        // views must already be in that list.
        for (CollageCell cell : cells) {
            cell.setCellListener(new ImageTouchListener() {
                @Override
                public void onGestureEnd(View view) {
                    if (cells != null) {
                        // onToggle(true) is sent on each gesture end, scale and swap, while a
                        // committed border drag sends onToggle(false).
                        changed = true;
                        if (listener != null) {
                            listener.onToggle(true);
                        }
                    }
                }

                @Override
                public void onTouchDown(View view) {
                }

                @Override
                public void onGestureStart(View view) {
                    if (cells == null || dragState == null) {
                        return;
                    }
                    dragState.setDraggedCell((CollageCell) view);
                    dragState.startDrag();
                    // Remember the index of the dragged cell as both source and target
                    for (int i = 0; i < cells.size(); i++) {
                        if (dragState.getDraggedCell() == cells.get(i)) {
                            dragState.fromIndex = i;
                            dragState.toIndex = i;
                            return;
                        }
                    }
                }

                @Override
                public void onTouchUp(View view) {
                    // 拖动已经停止
                    if (cells == null || dragState == null) {
                        return;
                    }
                    dragState.endDrag();
                    // A swap is reported only when the drop target differs from the start and is
                    // set; -1 means no target. The reset below happens only after a swap, so a
                    // drop on the starting cell leaves the indices unchanged.
                    if (dragState.fromIndex != dragState.toIndex && dragState.toIndex != -1) {
                        if (listener != null) {
                            listener.onToggle(true);
                            if (dragState.draggedCell != null) {
                                listener.onSwap(dragState.fromIndex, dragState.toIndex);
                            }
                        }

                        dragState.toIndex = -1;
                        dragState.draggedCell = null;
                    }
                }

                @Override
                public void onMove(View view, float x, float y, float totalX, float totalY) {
                    if (cells == null || listener == null) {
                        return;
                    }

                    // Falls back to index 0 when the view is not found in cells.
                    int position = 0;
                    CollageCell crv = (CollageCell) view;
                    for (int i = 0; i < cells.size(); i++) {
                        if (crv == cells.get(i)) {
                            position = i;
                            break;
                        }
                    }
                    listener.onTouch(position, view, x, y);
                }

                @Override
                public void onScale(View view, float scale) {
                    if (cells == null) {
                        return;
                    }
                    changed = true;
                    if (listener != null) {
                        listener.onToggle(true);
                    }
                }

                @Override
                public void onDrag(float dx, float dy, float translationX, float translationY) {
                    if (cells == null) {
                        return;
                    }

                    changed = true;
                    if (dragState == null) {
                        return;
                    }

                    // Offsets are truncated to whole pixels before the target cell is looked up;
                    // the overlay follows the untruncated translation.
                    dragState.updateTarget((int) dx, (int) dy);
                    dragState.moveOverlay(translationX, translationY);
                }
            });
        }
    }

    /**
     * Live preview of one border-drag step. Rects come from getRealLocation in view pixels, so
     * delta is applied unscaled and cellLocations is left unchanged. For id 1 with type 1 and
     * delta 20, a cell at left 100 and width 200 becomes left 80 and width 220; type 3 moves the
     * right edge 20 left and gives width 180. Returns false without touching any view when diffs
     * is null or a cell fails the size test.
     */
    private boolean tryMove(int id, int delta, SparseArray<Integer> diffs) {
        if (diffs == null) {
            return false;
        }

        changedIndexes.clear();
        ArrayList<IntPair> newDimen = new ArrayList<>();
        ArrayList<Rect> newRects = new ArrayList<>();
        ArrayList baseRects = getRealLocation();

        boolean sizeTest = true;

        for (int i = 0; i < cells.size(); i++) {
            Rect fromRect = (Rect) baseRects.get(i);
            IntPair wh = new IntPair(fromRect.width(), fromRect.height());
            IntPair wh2 = new IntPair(fromRect.width(), fromRect.height());
            Rect cur = new Rect(fromRect);

            if (diffs.get(i) != null) {
                int type = diffs.get(i);
                // id 1 moves left (1) / right (3) edges, id 2 moves top (2) / bottom (4) edges
                if (id == 1) {
                    if (type == 1) {
                        wh = new IntPair(((Integer) wh.first).intValue() + delta, wh.second);
                        cur.left = cur.left - delta;
                    } else if (type == 3) {
                        wh = new IntPair(((Integer) wh.first).intValue() - delta, wh.second);
                        cur.right = cur.right - delta;
                    }

                } else if (id == 2) {
                    if (type == 2) {
                        wh = new IntPair(wh.first, ((Integer) wh.second).intValue() + delta);
                        cur.top = cur.top - delta;
                    } else if (type == 4) {
                        wh = new IntPair(wh.first, ((Integer) wh.second).intValue() - delta);
                        cur.bottom = cur.bottom - delta;
                    }
                }
            }
            // A cell under minSize fails only if this step makes it smaller still: with minSize
            // 60, a width going from 62 to 58 fails, while 50 to 55 passes, so an undersized cell
            // can grow back.
            if ((((Integer) wh.first).intValue() < minSize && ((Integer) wh2.first).intValue() > ((Integer) wh.first).intValue())
                    || (((Integer) wh.second).intValue() < minSize && ((Integer) wh2.second).intValue() > ((Integer) wh.second).intValue())) {
                sizeTest = false;
                // One failing cell rejects the whole step, and the helper's dragging flag is
                // cleared.
                layoutHelper.setDragging(false);
            }

            newDimen.add(wh);
            newRects.add(cur);
        }

        if (!sizeTest) {
            return false;
        }

        // Only the cells the helper reports as selected get resetCell(true) after their new size
        // is applied.
        ArrayList dragIndexs = layoutHelper.getSelectedIndices();

        if (!newDimen.isEmpty() && !newRects.isEmpty()) {
            for (int i = 0; i < cells.size(); i++) {
                RotateRecordImageView cv = (RotateRecordImageView) cells.get(i);
                IntPair wh = newDimen.get(i);
                Rect cur = newRects.get(i);

                cv.setLocation(wh);
                FrameLayout.LayoutParams l =
                        new FrameLayout.LayoutParams(((Integer) wh.first).intValue(), ((Integer) wh.second).intValue());
                l.gravity = Gravity.TOP;
                // The margins carry all four rect edges while the width and height come from wh;
                // both layout passes position cells this way.
                l.setMargins(cur.left, cur.top, cur.right, cur.bottom);
                cv.setLayoutParams(l);
                if (dragIndexs.contains(i)) {
                    cv.resetCell(true);
                }
            }
        }
        return true;
    }

    /**
     * Relays out with the bounds, gap and templateSize stored by the last layoutCell, so at least
     * one earlier layout is required; whether the stored rects survive depends on marginChanged,
     * which layoutCell reads.
     */
    @Override
    public void setMargin(int margin) {
        super.setMargin(margin);

        // setDragging(true) is held only around the relayout and cleared right after it.
        layoutHelper.setDragging(true);
        layoutCell(cells.size(), bounds, gap, templateSize);
        layoutHelper.setDragging(false);

        for (CollageCell v : cells) {
            v.resetCell(true);
        }
    }

    public int getDefaultMargin() {
        return defaultMargin;
    }

    /**
     * Rebuilds the layout for count cells: it picks the template for count, then either discards
     * the stored rects or scales and shifts them, and sizes each view from getRealLocation. count
     * must not exceed cells.size(), since both the mapped list and cells are read at indices up to
     * count - 1.
     */
    @Override
    public void layoutCell(int count, Rect bounds, int gap, IntPair templateSize) {
        layoutHelper.setBounds(templateSize);
        changedIndexes.clear();

        this.bounds = bounds;
        this.gap = gap;
        this.templateSize = templateSize;

        FileLogger.debug("PuzzleTemplate", "relayoutTouchViews start");

        template = LayoutFactory.create(count);

        // Without a pending margin change the stored rects are dropped, so getRealLocation refills
        // each one from the template.
        if (!marginChanged) {
            cellLocations.clear();
            layoutHelper.reset();
        } else {
            marginChanged = false;
            for (int i = 0; i < cells.size(); i++) {
                Rect r = cellLocations.get(i);
                if (r != null) {
                    // Stored rects are scaled by pivotX/pivotY and then shifted by rows
                    // horizontally and cols vertically: left 100 with pivotX 1.5 and rows 10
                    // becomes 160. The factors are reset to identity afterwards so the transform
                    // is applied only once.
                    r.left = (int) (((float) r.left) * pivotX);
                    r.right = (int) (((float) r.right) * pivotX);
                    r.top = (int) (((float) r.top) * pivotY);
                    r.bottom = (int) (((float) r.bottom) * pivotY);

                    r.left += rows;
                    r.right += rows;
                    r.top += cols;
                    r.bottom += cols;
                }
            }
            pivotX = 1.0f;
            pivotY = 1.0f;
            rows = 0;
            cols = 0;
        }

        ArrayList<Rect> buffers = getRealLocation();
        // Requires at least one cell. topDiff ends as the smallest top edge, and three times that
        // becomes the helper's margin, so a top of 12 gives 36.
        int topDiff = buffers.get(0).top;
        for (int i = 0; i < count; i++) {
            CollageCell cv = cells.get(i);
            Rect cur = buffers.get(i);

            if (cur.top < topDiff) {
                topDiff = cur.top;
            }

            cv.setLocation(new IntPair(cur.width(), cur.height()));
            FrameLayout.LayoutParams l =
                    new FrameLayout.LayoutParams(cur.width(), cur.height());
            l.gravity = Gravity.TOP;
            l.setMargins(cur.left, cur.top, cur.right, cur.bottom);
            cv.setLayoutParams(l);
        }
        layoutHelper.setMargin(topDiff * 3);

        // The handles are hidden when a relayout happens while the helper is adjusting.
        if (layoutHelper.adjusting) {
            layoutHelper.showHandles(false);
        }

        FileLogger.debug("PuzzleTemplate", "relayoutTouchViews end");
    }

    /**
     * Returns view-pixel rects in cell order. Missing entries in cellLocations are first filled
     * from the template and stored, so this also populates cellLocations. mapRect builds new Rect
     * objects, so editing the result does not change the stored layout.
     */
    private ArrayList getRealLocation() {
        ArrayList targets = new ArrayList();
        Rect boundRect = new Rect();
        ArrayList tmpRects = new ArrayList();

        int l, t, r, b;

        for (int i = 0; i < cells.size(); i++) {
            Rect cur = cellLocations.get(i);

            if (cur == null) {
                cur = template.getRect(i, bounds, gap);
                cellLocations.put(i, cur);
            }

            cur = mapRect(cur, bounds, templateSize);
            tmpRects.add(cur);

            // boundRect becomes the union box of all mapped rects; i == 0 seeds it from the first
            // cell.
            if (i == 0 || boundRect.left > cur.left) {
                boundRect.left = cur.left;
            }
            if (i == 0 || boundRect.top > cur.top) {
                boundRect.top = cur.top;
            }
            if (i == 0 || boundRect.right < cur.right) {
                boundRect.right = cur.right;
            }
            if (i == 0 || boundRect.bottom < cur.bottom) {
                boundRect.bottom = cur.bottom;
            }
        }

        // Needs at least one cell. The default margin is a quarter of the first cell's left plus
        // top, using integer division: left 40 and top 24 give 16.
        int vpadding = (((Rect) tmpRects.get(0)).left + ((Rect) tmpRects.get(0)).top) / 2 / 2;
        defaultMargin = vpadding;

        for (int i = 0; i < cells.size(); i++) {
            final Rect cur = (Rect) tmpRects.get(i);

            // Only edges inside the union box are inset by margin, so the outer outline keeps its
            // size: with margin 8 and a box spanning 0..500, a cell at 0..250 becomes 0..242 and
            // its neighbour at 250..500 becomes 258..500.
            l = cur.left > boundRect.left ? cur.left + margin : cur.left;
            t = cur.top > boundRect.top ? cur.top + margin : cur.top;
            r = cur.right < boundRect.right ? cur.right - margin : cur.right;
            b = cur.bottom < boundRect.bottom ? cur.bottom - margin : cur.bottom;

            cur.left = l;
            cur.top = t;
            cur.right = r;
            cur.bottom = b;

            targets.add(cur);
        }

        // Snap left/top edges lying within a few pixels of an earlier cell's edge onto that edge
        for (int i = 1; i < cells.size(); i++) {
            Rect curCell = (Rect) tmpRects.get(i);

            for (int j = 0; j < i; j++) {
                Rect other = (Rect) tmpRects.get(j);

                // Edges that differ by 3 px or less snap together, which absorbs rounding from
                // mapRect. targets holds the same Rect objects, so the snapped values are what
                // gets returned. The checks run in order, so a later match against another edge
                // overrides an earlier one.
                int zero_range = 4;

                if ((curCell.left < other.right + zero_range) && (curCell.left > other.right - zero_range)) {
                    curCell.left = other.right;
                }

                if ((curCell.top < other.bottom + zero_range) && (curCell.top > other.bottom - zero_range)) {
                    curCell.top = other.bottom;
                }

                if ((curCell.left < other.left + zero_range) && (curCell.left > other.left - zero_range)) {
                    curCell.left = other.left;
                }

                if ((curCell.top < other.top + zero_range) && (curCell.top > other.top - zero_range)) {
                    curCell.top = other.top;
                }
            }
        }

        CollageFrameTool.centerRects(
                new BitmapUtils.Size2(((Integer) templateSize.first).intValue(), ((Integer) templateSize.second).intValue()), targets);

        return targets;
    }

    /**
     * Shows or hides the border handles; this does nothing after releaseCells.
     */
    public void setTouchEnabled(boolean enabled) {
        if (layoutHelper != null) {
            layoutHelper.showHandles(enabled);
        }
    }

    public void setLocked(boolean locked) {
        if (layoutHelper != null) {
            layoutHelper.dismiss(locked);
        }
    }

    @Override
    public void setPuzzleStyle(int style) {
        // Only adds cells and never removes them: with 2 cells and style 4, cells 2 and 3 are
        // created, each with its index as its view id.
        if (cells.size() < style) {
            for (int i = cells.size(); i < style; i++) {
                CollageCell cv = new RotateRecordImageView(context);

                cells.add(cv);
                cv.setId(i);

                addView((View) cells.get(i));
            }
        }
    }

    /**
     * Copies the rects for indices 0..cells.size()-1 into new Rect objects so dst and src never
     * share them; every one of those indices must be present in src.
     */
    private void copyRects(HashMap dst, HashMap src) {
        if (src != null) {
            for (int i = 0; i < this.cells.size(); i++) {
                final Rect newc = new Rect((Rect) src.get(i));
                dst.put(i, newc);
            }
        }
    }

    /**
     * Unlike tryMove, this rejects any cell below minSize. A cell with no entry in diffs keeps
     * its rect. savedRects is overwritten whether or not the check passes.
     */
    private boolean checkMove(int id, int delta, SparseArray<Integer> diffs) {
        // changed is set before the check, so even a rejected drag marks the layout as edited.
        changed = true;

        copyRects(savedRects, cellLocations);

        boolean sizeTest = true;

        for (int i = 0; i < cells.size(); i++) {
            final Rect cur = new Rect((Rect) savedRects.get(i));

            // Cells without an entry get type 0 and keep their rect; diffs must be non-null here.
            int type = diffs.get(i) != null ? diffs.get(i) : 0;

            if (id == 1) {
                // delta arrives in view pixels and is scaled back to template coordinates with
                // integer division: delta 20, a bounds width of 1000 and a template width of 500
                // give 40.
                int deltaWidth = delta * bounds.width() / ((Integer) templateSize.first).intValue();
                if (type == 1) {
                    cur.left = cur.left - deltaWidth;
                } else if (type == 3) {
                    cur.right = cur.right - deltaWidth;
                }
            } else if (id == 2) {
                int deltaHeight = delta * bounds.height() / ((Integer) templateSize.second).intValue();
                if (type == 2) {
                    cur.top = cur.top - deltaHeight;
                } else if (type == 4) {
                    cur.bottom = cur.bottom - deltaHeight;
                }
            }

            savedRects.put(i, cur);

            if (cur.width() < minSize || cur.height() < minSize) {
                sizeTest = false;
            }
        }

        return sizeTest;
    }

    @Override
    public CollageCell getCell(int postion) {
        // Returns null when cells is null or the position is at or past the end.
        if (cells != null && postion < cells.size()) {
            return cells.get(postion);
        }
        return null;
    }

    /**
     * Maps a rect from outer's coordinates to a container of the given size by proportion: with
     * outer left 0, width 1000 and a container width of 500, a rect spanning 200..500 maps to
     * 100..250. Results are truncated to int.
     */
    private Rect mapRect(Rect cur, Rect outer, IntPair container) {
        Rect outRect = new Rect();
        outRect.left = (int) ((float) ((Integer) container.first).intValue() * (float) (cur.left - outer.left) / (float) outer.width());
        outRect.top = (int) ((float) ((Integer) container.second).intValue() * (float) (cur.top - outer.top) / (float) outer.height());
        outRect.right = (int) ((float) ((Integer) container.first).intValue() * (float) (cur.left - outer.left + cur.width()) / (float) outer.width());
        outRect.bottom = (int) ((float) ((Integer) container.second).intValue() * (float) (cur.top - outer.top + cur.height()) / (float) outer.height());

        // Negative results are clamped to 0; nothing clamps the far side.
        if (outRect.left < 0) {
            outRect.left = 0;
        }
        if (outRect.top < 0) {
            outRect.top = 0;
        }
        if (outRect.right < 0) {
            outRect.right = 0;
        }
        if (outRect.bottom < 0) {
            outRect.bottom = 0;
        }

        return outRect;
    }
}
