/*
 * Gives a BaseAdapter stable ids by mapping each registered item to a counter value. Subclasses
 * register their items and supply getItem, which getItemId uses to look the id up.
 */
package milero.activity.gallery.drag;

import android.widget.BaseAdapter;

import java.util.HashMap;
import java.util.List;

public abstract class StableIdAdapter extends BaseAdapter implements
		DragAdapterListener {

	private int nextId = 0;
	private HashMap idMap = new HashMap();

	@Override
	public final boolean hasStableIds() {
		return true;
	}

	protected void registerItem(Object item) {
		// Equal items share one key, so registering an item again gives it a new id. clearIds
		// keeps the counter, so later ids stay distinct.
		idMap.put(item, nextId++);
	}

	protected void registerItems(List items) {
		for (Object item : items) {
			registerItem(item);
		}
	}

	@Override
	public final long getItemId(int position) {
		// The bound is the id map's size, not getCount.
		if (position < 0 || position >= idMap.size()) {
			return -1;
		}
		Object item = getItem(position);
		return (long) ((Integer) idMap.get(item)).intValue();
	}

	protected void clearIds() {
		idMap.clear();
	}
}
