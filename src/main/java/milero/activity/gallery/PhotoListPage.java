/*
 * Shows all photos in a single sticky-header grid backed by one AlbumAdapter, with the capture
 * button's clicks sent to the activity. loadPhotos fills the adapter and reports the total; taps
 * open the viewer or toggle selection, and long presses and header taps enter or extend select
 * mode. Unlike the album page it has no album list mode, so every callback acts on photos.
 */
package milero.activity.gallery;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.List;

import milero.activity.AlbumActivity;
import milero.activity.R;

public class PhotoListPage extends GalleryPage {
	private AlbumAdapter photoAdapter;
	public PhotoListPage(AlbumActivity activity) {
		super(activity);
		this.rootView.findViewById(R.id.button_capture).setOnClickListener(activity);
		photoAdapter = new AlbumAdapter(activity, this.gridView);
		this.gridView.setAdapter(photoAdapter);
		this.gridView.setOnScrollListener(photoAdapter);
	}
	public boolean isSelectMode() {
		return photoAdapter.isSelectMode();
	}
	public void clearSelection() {
		photoAdapter.deselectAll();
		photoAdapter.setSelectMode(false);
		photoAdapter.notifyDataSetChanged();
	}

	public void loadPhotos(List photos) {
		// Null or empty input only shows the empty view; the adapter keeps whatever items it held
		// before.
		if (photos != null && photos.size() > 0) {
			setEmptyVisible(false);
			photoAdapter.setItems(photos);
			this.activity.setTotalCount(photoAdapter.getAllPaths().size());
			photoAdapter.notifyDataSetChanged();
		}else{
			setEmptyVisible(true);
		}
		// Select mode is kept across reloads, so the activity's selection UI is restored here.
		if (photoAdapter.isSelectMode()) {
			this.activity.enterSelectMode();
			this.gridView.setSelection(gridView.getFirstVisiblePosition());
		}
	}
	public AlbumAdapter getPhotoAdapter() {
		return photoAdapter;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		enterSelectMode();
		return false;
	}

	public void enterSelectMode() {
		// Skipped when there are no photos or selection is already active, so repeated long
		// presses do not start it again.
		if (photoAdapter.getAllPaths().size() <= 0
				|| photoAdapter.isSelectMode()) {
			return;
		}
		this.activity.setTotalCount(photoAdapter.getAllPaths().size());
		photoAdapter.setSelectMode(true);
		this.activity.enterSelectMode();
		this.gridView.setSelection(gridView.getFirstVisiblePosition());
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Outside select mode the tap opens the viewer at that position with the full path list;
		// inside it, the tap toggles that photo and sends the new selection to the activity.
		if (!photoAdapter.isSelectMode()) {
			this.activity.openGalleryAt(position, photoAdapter.getAllPaths());
		} else {
			photoAdapter.toggleItem(position);
			photoAdapter.notifyDataSetChanged();
			this.activity.updateSelectionState((photoAdapter.getSelectedPaths()));
		}
	}

	@Override
	public void onHeaderClick(AdapterView<?> parent, View view, long id) {
		if (photoAdapter.isSelectMode()) {
			String stringDate = ((TextView) view.findViewById(R.id.head_time))
					.getTag().toString();
			photoAdapter.toggleDateSelection(stringDate);
			photoAdapter.notifyDataSetChanged();
			this.activity.updateSelectionState(photoAdapter.getSelectedPaths());
		}
	}
	
	/**
	 * Lets go of the grid and its scroll listener, then releases the adapter and lets go of it. The
	 * grid keeps the adapter: the sticky-header grid takes no null adapter.
	 */
	@Override
	public void release() {
		if(this.gridView != null){
			this.gridView.setOnScrollListener(null);
			this.gridView = null;
		}
		if(photoAdapter != null){
			photoAdapter.release();
			photoAdapter = null;
		}
		super.release();
	}
}
