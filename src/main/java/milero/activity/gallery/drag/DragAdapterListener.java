/*
 * Grid adapter contract for drag reordering: column count, moves, and drag permission per
 * position.
 */
package milero.activity.gallery.drag;

public interface DragAdapterListener {
	public int getSpanCount();

	public void moveItem(int fromPosition, int toPosition);

	public boolean canDrag(int position);
}
