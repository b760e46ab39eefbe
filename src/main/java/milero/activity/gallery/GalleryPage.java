/*
 * Base for the gallery pages: inflates the shared page layout, finds its empty-state view and
 * sticky-header grid, and registers the page itself as the grid's item click, long click and
 * header click listener, so subclasses only implement those callbacks. release drops the activity,
 * the views and the grid's children; both subclasses here call it last in their own release.
 */
package milero.activity.gallery;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import milero.activity.AlbumActivity;
import milero.activity.R;

public abstract class GalleryPage implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, StickyGridHeadersGridView.OnHeaderClickListener {
	protected AlbumActivity activity;
	protected View rootView;
	protected StickyGridHeadersGridView gridView;
	protected View emptyView;

	public GalleryPage(AlbumActivity activity) {
		this.activity = activity;
		// Inflated with no parent, so the caller attaches getRootView() wherever the page is
		// shown.
		rootView = LayoutInflater.from(activity).inflate(
				R.layout.viewpager_album, null);
		emptyView = rootView.findViewById(R.id.layout_none);
		gridView = (StickyGridHeadersGridView) rootView
				.findViewById(R.id.gallery_list);
		gridView.setOnHeaderClickListener(this);
		gridView.setOnItemLongClickListener(this);
		gridView.setOnItemClickListener(this);
	}

	protected void setEmptyVisible(boolean visible) {
		if (visible) {
			emptyView.setVisibility(View.VISIBLE);
		} else {
			emptyView.setVisibility(View.GONE);
		}
	}

	public View getRootView() {
		return rootView;
	}

	public void release() {
		activity = null;
		if (this.gridView != null) {
			gridView.removeAllViews();
		}
		this.gridView = null;
		this.rootView = null;
		this.emptyView = null;
	}

}
