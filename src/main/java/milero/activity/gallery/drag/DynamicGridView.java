package milero.activity.gallery.drag;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * GridView whose items are reordered by dragging. startEditMode(position) lifts that item: a copy
 * of its cell follows the finger while the cell itself is hidden, and whenever the copy's centre
 * enters another cell that the adapter lets move, the adapter (a DragAdapterListener with stable
 * ids) moves the item there and the drag listener is told. Lifting the finger drops the item;
 * stopEditMode also ends edit mode.
 */
public class DynamicGridView extends GridView {

	public interface OnDragListener {
		void onDragStarted(int position);

		void onDragPositionsChanged(int oldPosition, int newPosition);
	}

	private boolean editMode;
	private OnDragListener dragListener;
	private int dragPosition = INVALID_POSITION;
	private long dragItemId = INVALID_ROW_ID;
	private BitmapDrawable hoverCell;
	private final Rect hoverBounds = new Rect();
	private int hoverLeft;
	private int hoverTop;
	private float touchX;
	private float touchY;
	private float downX;
	private float downY;

	public DynamicGridView(Context context) {
		super(context);
	}

	public DynamicGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DynamicGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		if (adapter instanceof DragAdapterListener) {
			setNumColumns(((DragAdapterListener) adapter).getSpanCount());
		}
	}

	public void setOnDragListener(OnDragListener listener) {
		dragListener = listener;
	}

	public boolean isEditMode() {
		return editMode;
	}

	/**
	 * Enters edit mode and starts dragging the item at position from the last touch point. An item
	 * that is off screen or that the adapter keeps in place is not lifted.
	 */
	public void startEditMode(int position) {
		editMode = true;
		View cell = getChildAt(position - getFirstVisiblePosition());
		if (cell == null || cell.getWidth() <= 0 || cell.getHeight() <= 0
				|| !(getAdapter() instanceof DragAdapterListener)
				|| !((DragAdapterListener) getAdapter()).canDrag(position)) {
			return;
		}
		Bitmap bitmap = Bitmap.createBitmap(cell.getWidth(), cell.getHeight(), Bitmap.Config.ARGB_8888);
		cell.draw(new Canvas(bitmap));
		hoverCell = new BitmapDrawable(getResources(), bitmap);
		hoverLeft = cell.getLeft();
		hoverTop = cell.getTop();
		hoverBounds.set(cell.getLeft(), cell.getTop(), cell.getRight(), cell.getBottom());
		hoverCell.setBounds(hoverBounds);
		downX = touchX;
		downY = touchY;
		dragPosition = position;
		dragItemId = getAdapter().getItemId(position);
		cell.setVisibility(View.INVISIBLE);
		if (dragListener != null) {
			dragListener.onDragStarted(position);
		}
		invalidate();
	}

	public void stopEditMode() {
		editMode = false;
		endDrag();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		touchX = event.getX();
		touchY = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			if (hoverCell != null) {
				hoverBounds.offsetTo(hoverLeft + (int) (touchX - downX), hoverTop + (int) (touchY - downY));
				hoverCell.setBounds(hoverBounds);
				moveIfOverOtherCell();
				invalidate();
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			endDrag();
			break;
		}
		return super.onTouchEvent(event);
	}

	private void moveIfOverOtherCell() {
		View dragged = getChildAt(dragPosition - getFirstVisiblePosition());
		if (dragged == null) {
			return;
		}
		int target = pointToPosition((int) (hoverBounds.left + DragUtils.halfWidth(dragged)),
				(int) (hoverBounds.top + DragUtils.halfHeight(dragged)));
		DragAdapterListener adapter = (DragAdapterListener) getAdapter();
		if (target != INVALID_POSITION && target != dragPosition && adapter.canDrag(target)) {
			int from = dragPosition;
			adapter.moveItem(from, target);
			dragPosition = target;
			if (dragListener != null) {
				dragListener.onDragPositionsChanged(from, target);
			}
		}
	}

	private void endDrag() {
		if (hoverCell != null) {
			hoverCell.getBitmap().recycle();
			hoverCell = null;
		}
		dragPosition = INVALID_POSITION;
		dragItemId = INVALID_ROW_ID;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setVisibility(View.VISIBLE);
		}
		invalidate();
	}

	/**
	 * After each layout the cell of the dragged item is the hidden one, wherever the moves put it.
	 */
	@Override
	protected void layoutChildren() {
		super.layoutChildren();
		if (dragItemId != INVALID_ROW_ID) {
			int first = getFirstVisiblePosition();
			for (int i = 0; i < getChildCount(); i++) {
				boolean dragged = getAdapter().getItemId(first + i) == dragItemId;
				getChildAt(i).setVisibility(dragged ? View.INVISIBLE : View.VISIBLE);
			}
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (hoverCell != null) {
			hoverCell.draw(canvas);
		}
	}
}
