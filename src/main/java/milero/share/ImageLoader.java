/*
 * Loads photo thumbnails in the background for views that are reused, and caches each finished
 * request by its file path. load either sets a cached bitmap right away or queues a DecodeTask on
 * a single worker thread. That task calls decodeAndDeliver, which decodes the file, turns it per
 * EXIF, caches the request and calls deliver. deliver posts a SetBitmapTask to the handler, but
 * only if the view's R.id.abc tag still names the same path. cancelPending and release clear the
 * shared state flag and queue, so queued and running work stops early.
 */
package milero.share;

import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import com.camera.anim.BitmapUtils;
import com.exif.ExifWrapper;

import milero.activity.R;

public class ImageLoader {
	/**
	 * Cleared by cancelPending and release so a decode that is already running skips its work;
	 * load sets it again before each new submission.
	 */
	private AtomicBoolean state;
	/**
	 * Work queue of the executor; clearing it drops decode tasks that have not started yet.
	 */
	private LinkedBlockingQueue<Runnable> remvoveOnFinish;
	/**
	 * Maps a path to the finished request whose bitmap the loader owns; release recycles every
	 * bitmap held here.
	 */
	private ConcurrentHashMap<String, ImageRequest> cache;
	private ThreadPoolExecutor executor;
	private Handler handler;

	public ImageLoader(Handler handler) {
		this.handler = handler;
		this.remvoveOnFinish = new LinkedBlockingQueue();
		// Core size 0, at most one thread and an unbounded queue: one worker runs decodes in
		// submission order and ends after 30 idle seconds.
		this.executor = new ThreadPoolExecutor(0, 1, 30L, TimeUnit.SECONDS,
				this.remvoveOnFinish);
		this.cache = new ConcurrentHashMap();
		this.state = new AtomicBoolean(true);
	}

	/**
	 * Returns null both for an unknown path and for a recycled bitmap, so callers can treat either
	 * one as a miss.
	 */
	public Bitmap getCachedBitmap(String path) {
		ImageRequest request = cache.get(path);
		if (request != null) {
			Bitmap bitmap = request.getBitmap();
			if ((bitmap == null) || (bitmap.isRecycled())) {
				return null;
			}
			return request.getBitmap();
		}
		return null;
	}

	/**
	 * A hit is set on the view at once on the calling thread; a miss queues a decode.
	 */
	public void load(ImageRequest request) {
		Object cached = getCachedBitmap(request.getPath());
		if ((cached == null) || (((Bitmap)cached).isRecycled())){
			this.state.set(true);
			submit(new DecodeTask(request, this));
			return;
		}
		ImageView imageView = request.getView();
		if (imageView != null)
			imageView.setImageBitmap((Bitmap) cached);
	}

	/**
	 * Always called with the loader locked. The view's R.id.abc tag must still equal the path;
	 * otherwise the view now shows another photo and the result is dropped. A recycled bitmap is
	 * evicted from the cache and requested again, which re-tags the view.
	 */
	private void deliver(ImageRequest request) {
		Bitmap bitmap = request.getBitmap();
		ImageView imageView = request.getView();
		if (null != imageView) {
			String filePath = request.getPath();
			Object tag = imageView.getTag(R.id.abc);
			if ((tag != null) && (tag.toString().equals(filePath))) {
				if ((bitmap != null) && (!bitmap.isRecycled()))
					this.handler.post(new SetBitmapTask(imageView, bitmap));
				else {
					this.cache.remove(filePath);
					load(new ImageRequest(imageView, filePath));
				}
			}
		}
	}

	public void submit(Runnable runnable) {
		synchronized (this.executor) {
			if (null != this.executor)
				this.executor.execute(runnable);
		}
	}

	public void cancelPending() {
		this.state.set(false);
		this.remvoveOnFinish.clear();
	}

	/**
	 * The fields are nulled only after the bitmaps are recycled. A decode still running then finds
	 * a null cache under the lock and recycles its own bitmap instead of caching it.
	 */
	public synchronized void release() {
		this.state.set(false);
		if (executor != null)
			this.executor.shutdownNow();
		if (remvoveOnFinish != null)
			this.remvoveOnFinish.clear();
		if (cache != null) {
			Iterator iter = cache.keySet().iterator();
			while (iter.hasNext()) {
				String path = (String) iter.next();
				ImageRequest request = cache.remove(path);
				if (request != null) {
					Bitmap bitmap = request.getBitmap();
					if ((bitmap != null) && (!(bitmap.isRecycled())))
						bitmap.recycle();
				}
			}
		}
		this.cache = null;
		this.executor = null;
		this.handler = null;
		this.remvoveOnFinish = null;
	}

	/**
	 * Runs on the worker thread. A cached entry for the path is reused instead of decoding again;
	 * otherwise the file is decoded to fit 120 by 120 and turned per its EXIF orientation.
	 */
	private void decodeAndDeliver(ImageRequest request) {
		if (request != null && this.state.get()) {
			ImageView imageView = request.getView();
			if (null != imageView) {
				Object tag = imageView.getTag(R.id.abc);
				if ((tag == null) || (!(tag.toString().equals(request.getPath()))))
					return;
				synchronized (this) {
					if (this.cache == null)
						return;
					if ((request == null) || (cache.containsKey(request.getPath()))) {
						ImageRequest cachedRequest = cache.get(request.getPath());
						if (cachedRequest != null)
							request.setBitmap(cachedRequest.getBitmap());
						deliver(request);
						return;
					}
				}
				Bitmap bitmap = BitmapUtils.decodeFill(request.getPath(), 120, 120, Bitmap.Config.ARGB_8888);
				if (null != bitmap) {
					Bitmap rotated = BitmapUtils.applyExifOrientation(bitmap, ExifWrapper.readOrientation(request.getPath()));
					// When orientation produced a new bitmap, the unturned source is recycled;
					// otherwise the source itself is kept.
					if ((rotated == null) || (rotated == bitmap)) {
						request.setBitmap(bitmap);
					} else {
						request.setBitmap(rotated);
						bitmap.recycle();
					}
					synchronized (this) {
						if (this.cache == null) {
							request.getBitmap().recycle();
							return;
						}
						cache.put(request.getPath(), request);
						deliver(request);
					}
				}
			}
		}
	}

	private static class DecodeTask implements Runnable {
		ImageRequest request;
		WeakReference loaderRef;

		DecodeTask(ImageRequest request, ImageLoader loader) {
			this.request = request;
			this.loaderRef = new WeakReference(loader);
		}

		@Override
		public void run() {
			// Priority 0 is the platform's default thread priority.
			android.os.Process.setThreadPriority(0);
			// The loader is held weakly; if it has been collected, the task does nothing.
			ImageLoader loader = (ImageLoader) loaderRef.get();
			if (null != loader)
				loader.decodeAndDeliver(this.request);
			this.request = null;
		}
	}

	private static class SetBitmapTask implements Runnable {
		WeakReference viewRef;
		WeakReference bitmapRef;

		public SetBitmapTask(ImageView imageView, Bitmap bitmap) {
			this.viewRef = new WeakReference(imageView);
			this.bitmapRef = new WeakReference(bitmap);
		}

		@Override
		public void run() {
			// Release may have recycled the bitmap between posting and running, so it is checked
			// before use.
			ImageView imageView = (ImageView) this.viewRef.get();
			Bitmap bitmap = (Bitmap) this.bitmapRef.get();
			if ((imageView != null) && (bitmap != null) && (!bitmap.isRecycled()))
				imageView.setImageBitmap(bitmap);
		}
	}
}
