/*
 * Drives one sticky-header grid that switches between an album list in two columns and the photos
 * of a single album in three columns, with the showingPhotos flag deciding which adapter is
 * attached and how clicks behave. loadAlbums takes a map from album key to photo list, and the
 * activity's album key records the open album, set to "otherAlbumKey" while the list is shown.
 * Select mode and the selection live in the photo adapter; this page passes totals and selected
 * paths to the activity after each change. release lets go of both adapters and the grid.
 */
package milero.activity.gallery;

import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.camera.anim.ApplicationUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import milero.activity.AlbumActivity;
import milero.activity.R;

public class AlbumListPage extends GalleryPage {
	private List albumNames;
	private Map albumMap;
	private AlbumAdapter photoAdapter;
	private AlbumListAdapter albumAdapter;
	/**
	 * True while the grid holds one album's photos rather than the album list.
	 */
	private boolean showingPhotos = false;

	public AlbumListPage(AlbumActivity activity) {
		super(activity);
		this.rootView.findViewById(R.id.button_capture).setVisibility(
				View.GONE);
		albumNames = new ArrayList();
		albumAdapter = new AlbumListAdapter(activity);
		photoAdapter = new AlbumAdapter(activity, this.gridView);
		this.gridView.setOnScrollListener(photoAdapter);
	}

	public void loadAlbums(Map map) {
		albumMap = map;
		albumNames.clear();
		if (map != null) {
			// Names follow the map's key iteration order, which is the order the album cells
			// appear in.
			for (Object key : map.keySet()) {
				albumNames.add(key);
			}
		}
		// An open album stays open only if the new map still holds photos for it; otherwise its
		// key is removed from both map and names and the album list comes back.
		if (showingPhotos) {
			String key = this.activity.getAlbumKey();
			if (albumMap.get(key) == null
					|| ((List) albumMap.get(key)).size() <= 0) {
				albumMap.remove(key);
				albumNames.remove(key);
				this.activity.setAlbumKey("otherAlbumKey");
				showAlbums();
			} else {
				photoAdapter.setItems((List) albumMap.get(key));
				showPhotos();
			}
		} else {
			this.activity.setAlbumKey("otherAlbumKey");
			showAlbums();
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Long press starts selection only in photo mode; the album list has no select mode.
		if (showingPhotos) {
			enterSelectMode();
		}
		return false;
	}

	public void enterSelectMode() {
		// Does nothing when the album has no photos or selection is already on, so repeated long
		// presses do not start it again.
		if (photoAdapter.getAllPaths().size() <= 0
				|| photoAdapter.isSelectMode()) {
			return;
		}
		this.activity.setTotalCount(photoAdapter.getAllPaths().size());
		photoAdapter.setSelectMode(true);
		this.activity.enterSelectMode();
		// Reapplies the first visible position so the grid stays where the user was looking.
		this.gridView.setSelection(gridView.getFirstVisiblePosition());
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (!showingPhotos) {
			// In album mode the position indexes the key list given to the album adapter, and that
			// key also picks the photo list from albumMap.
			String key = (String) albumAdapter.getAlbums().get(position);
			this.activity.setAlbumKey(key);
			photoAdapter.setItems((List) albumMap.get(key));
			this.activity.setTotalCount(photoAdapter.getAllPaths().size());
			showPhotos();
		} else {
			if (!photoAdapter.isSelectMode()) {
				this.activity.openGalleryAt(position, photoAdapter.getAllPaths());
			} else {
				photoAdapter.toggleItem(position);
				photoAdapter.notifyDataSetChanged();
				this.activity.updateSelectionState(photoAdapter.getSelectedPaths());
			}
		}
	}

	public boolean isSelectMode() {
		return photoAdapter.isSelectMode();
	}

	public void clearSelection() {
		photoAdapter.deselectAll();
		photoAdapter.setSelectMode(false);
		photoAdapter.notifyDataSetChanged();
	}

	public AlbumAdapter getPhotoAdapter() {
		return photoAdapter;
	}

	public boolean isShowingPhotos() {
		return showingPhotos;
	}

	public void showAlbums() {
		showingPhotos = false;
		if (albumNames == null || albumNames.size() <= 0) {
			setEmptyVisible(true);
		} else {
			albumAdapter.setAlbums(albumNames);
			this.gridView.setNumColumns(2);
			this.gridView
					.setHorizontalSpacing(ApplicationUtils.pxToDp(20));
			this.gridView.setVerticalSpacing(ApplicationUtils.pxToDp(40));
			this.gridView.setSelector(R.drawable.translate_bg);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.gridView
					.getLayoutParams();
			params.setMargins(0, 30, 0, 0);
			this.gridView.setAdapter(albumAdapter);
			albumAdapter.notifyDataSetChanged();
			setEmptyVisible(false);
		}
		this.activity.showNormalToolbar();
	}

	private void showPhotos() {
		showingPhotos = true;
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.gridView
				.getLayoutParams();
		params.setMargins(0, 0, 0, 0);
		int spacing = ApplicationUtils.dpToPx(0);
		// Three columns share the short side minus the two 5 px gaps set below; with a 1080 px
		// short side and dpToPx(0) as 0, (1080 - 0 - 10) / 3 = 356 px.
		int columnWidth = (ApplicationUtils.getScreenShortSide()
				- (2 * spacing) - 10) / 3;
		this.gridView.setNumColumns(3);
		this.gridView.setColumnWidth(columnWidth);
		this.gridView.setHorizontalSpacing(5);
		this.gridView.setVerticalSpacing(5);
		this.gridView.setSelector(R.drawable.item_grid_bg);
		this.gridView.setAdapter(photoAdapter);
		// If select mode survived from before, the activity's selection UI is shown again.
		if (photoAdapter.isSelectMode()) {
			this.activity.enterSelectMode();
			this.gridView.setSelection(gridView.getFirstVisiblePosition());
		}
		this.activity.updateSelectionUi(photoAdapter.getEntry(0));
	}

	@Override
	public void release() {
		albumMap = null;
		if (albumNames != null) {
			albumNames.clear();
			albumNames = null;
		}
		if (gridView != null) {
			gridView.setOnScrollListener(null);
			gridView = null;
		}
		if (photoAdapter != null) {
			photoAdapter.release();
			photoAdapter = null;
		}
		if (albumAdapter != null) {
			albumAdapter.recycle();
			albumAdapter = null;
		}
		super.release();
	}

	@Override
	public void onHeaderClick(AdapterView<?> parent, View view, long id) {
		if (photoAdapter.isSelectMode()) {
			// The header's date string is carried in the tag of its head_time view; tapping the
			// header toggles every photo of that date.
			String stringDate = ((TextView) view.findViewById(R.id.head_time))
					.getTag().toString();
			photoAdapter.toggleDateSelection(stringDate);
			photoAdapter.notifyDataSetChanged();
			this.activity.updateSelectionState(photoAdapter.getSelectedPaths());
		}
	}
}
