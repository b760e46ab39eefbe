/*
 * Pairs a file path with a weakly held ImageView and its decoded bitmap; the constructor tags the
 * view with the path under R.id.abc, which ImageLoader compares before delivering.
 */
package milero.share;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

import milero.activity.R;

public class ImageRequest {
	private final WeakReference viewRef;
	private String path;
	private Bitmap bitmap;

	public ImageRequest(ImageView view, String path) {
		this.viewRef = new WeakReference(view);
		this.path = path;
		bindTag();
	}

	/**
	 * Runs in the constructor, so building a request rebinds the view to this path.
	 */
	private void bindTag() {
		((ImageView) viewRef.get()).setTag(R.id.abc, this.path);
	}

	public String getPath() {
		return this.path;
	}

	public ImageView getView() {
		return ((ImageView) this.viewRef.get());
	}

	public Bitmap getBitmap() {
		return this.bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
}
