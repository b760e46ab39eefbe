/*
 * Base for list-backed drag adapters. Items live in one list, and each one is registered for a
 * stable id before it is added. A drag reorders that list and refreshes the view, and subclasses
 * still supply the item views.
 */
package milero.activity.gallery.drag;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public abstract class ListDragAdapter extends StableIdAdapter {
    protected Context context;
    protected List items = new ArrayList();
    protected int spanCount;
    
    public ListDragAdapter(Context context, List items, int spanCount) {
        this.context = context;
        this.spanCount = spanCount;
        addItems(items);
    }
    
    /**
     * Ids are registered before insertion, so each added item already has an id by the time it is
     * listed.
     */
    protected void addItems(List items) {
        registerItems(items);
        this.items.addAll(items);
    }
    
    @Override
    public int getCount() {
        return items.size();
    }
    
    @Override
    public Object getItem(int position) {
        return items.get(position);
    }
    
    @Override
    public int getSpanCount() {
        return spanCount;
    }
    
    @Override
    public void moveItem(int fromPosition, int toPosition) {
        // A move to a position at or past the end is ignored. For example, [A,B,C,D] moving 0 to 2
        // gives [B,C,A,D].
        if (toPosition < getCount()) {
            DragUtils.moveElement(items, fromPosition, toPosition);
            notifyDataSetChanged();
        }
    }

    @Override
    public boolean canDrag(int position) {
        return true;
    }
}
