/*
 * Fills a grid with one square cell per album key, each showing the album name, its photo count
 * and a collage of up to four of its photos. The key list comes from setAlbums, while the photos
 * for each key are looked up in the activity's albumMap when a cell is bound, so the two must
 * agree. One placeholder bitmap is decoded at construction and shared by every cell until
 * recycle() frees it along with the other references.
 */
package milero.activity.gallery;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.camera.anim.ApplicationUtils;
import com.camera.anim.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

import milero.activity.AlbumActivity;
import milero.activity.R;

public class AlbumListAdapter extends BaseAdapter {

	private AlbumActivity activity;
	private LayoutInflater inflater;
	private int spacing, columnWidth, itemSize;
	public Bitmap placeholderBitmap,fallbackBitmap;
	private List albums;

	public AlbumListAdapter(AlbumActivity activity) {
		this.activity = activity;
		this.albums = new ArrayList();
		this.inflater = LayoutInflater.from(activity);
		initLayout();
	}

	private void initLayout() {
		spacing = ApplicationUtils.dpToPx(10);
		// Two columns share the short side after two spacings are taken off; if dpToPx(10) gives
		// 30 on a 1080 px short side, (1080 - 60) / 2 = 510 px per cell.
		columnWidth = (ApplicationUtils.getScreenShortSide() - spacing * 2) / 2;
		itemSize = columnWidth;
		placeholderBitmap = BitmapFactory.decodeResource(
				activity.getResources(), R.drawable.album_photo_bg);
	}

	public void setAlbums(List albums) {
		this.albums = albums;
	}

	public List getAlbums() {
		return albums;
	}

	@Override
	public int getCount() {
		return albums.size();
	}

	@Override
	public Object getItem(int location) {
		return albums.get(location);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		// Only a fresh cell is inflated and has its two child views looked up; a recycled cell
		// reuses the holder stored in its tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.album_other_album_item,
					parent, false);
			holder = new ViewHolder();
			holder.countText = (TextView) convertView
					.findViewById(R.id.other_album_count);
			holder.albumImage = (AlbumLayout) convertView
					.findViewById(R.id.other_album_img);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ViewGroup.LayoutParams params = holder.albumImage.getLayoutParams();
		if (params != null) {
			params.width = columnWidth;
			params.height = columnWidth;
			holder.albumImage.setLayoutParams(params);
		} else {
			holder.albumImage.setLayoutParams(new RelativeLayout.LayoutParams(columnWidth,
					columnWidth));
		}
		// Each key must map to a non-empty photo list, because the album name is read from its
		// first entry.
		List entrys = (List) activity.albumMap.get(albums.get(position));
		PhotoItem entry = (PhotoItem) entrys.get(0);
		holder.countText.setText(entry.getAlbumName() + " (" + entrys.size()
				+ ")");
		List paths = new ArrayList();
		// Collects at most four paths; an album of two photos passes just two.
		for (int i = 0; i < 4; i++) {
			if (i < entrys.size()) {
				paths.add(((PhotoItem) entrys.get(i)).getImagePath());
			}
		}
		holder.albumImage.setImages(paths, placeholderBitmap, columnWidth);
		return convertView;
	}

	protected class ViewHolder {
		public TextView countText;
		public AlbumLayout albumImage;
	}

	public void recycle() {
		activity = null;
		inflater = null;
		BitmapUtils.recycleBitmap(placeholderBitmap);
		placeholderBitmap = null;
		BitmapUtils.recycleBitmap(fallbackBitmap);
		fallbackBitmap = null;
		albums = null;
	}
}
