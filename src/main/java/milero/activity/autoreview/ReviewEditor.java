/*
 * Replays the preview edits on the full-size image in a native EditEngine and saves the result,
 * away from the UI thread. Callers put EditRequest copies and Command values on one blocking
 * queue, and a single ProcessThread takes them in order. initEdit and reinitEdit queue INIT, then
 * the default flip, effect and rotation; later edits follow, and save queues SAVE. Results come
 * back through a main-looper Handler: what 0 means an item was released, 1 is a save result with
 * arg1 0 for success or 1 for failure, and 2 means a save has started.
 */
package milero.activity.autoreview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;

import com.alletro.ImageItem;
import com.camera.anim.BitmapUtils;
import com.camera.anim.MediaFiles;
import com.camera.anim.PrefsUtil;
import com.camera.util.Watermark;
import com.rensabex.EditEngine;
import com.rensabex.EffectEngine;

import java.lang.ref.WeakReference;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class ReviewEditor {
	/**
	 * Set when a save starts and cleared only by the next edit request, so save() ignores calls in
	 * between.
	 */
	private boolean processing;
	private SaveListener listener;
	private BlockingQueue commands;
	private ProcessThread thread;
	private Handler handler;
	private ImageItem item;
	/**
	 * Guards the native engine calls: a step that finds the flag set is skipped, not retried, and
	 * only release waits for it to clear.
	 */
	private AtomicBoolean busy;
	private Context context;
	private boolean customQuality;
	private int quality;
	private Bitmap previewBitmap;

	public ReviewEditor(Context ctx, final String srcPath) {
		this.processing = false;
		this.commands = new LinkedBlockingQueue();
		this.busy = new AtomicBoolean(false);
		this.customQuality = false;
		this.quality = 50;
		this.previewBitmap = null;
		this.context = ctx;
		this.initHandler();
		this.startWorker(srcPath);
	}

	public void setCustomQuality(boolean mode) {
		this.customQuality = mode;
	}

	public void setQuality(int value) {
		this.quality = value;
	}

	/**
	 * Keeps a private copy so the caller may recycle bmp; the next custom-quality save hands the
	 * copy to the engine and recycles it.
	 */
	public void setPreviewBitmap(Bitmap bmp) {
		if (bmp != null && !bmp.isRecycled()) {
			this.previewBitmap = bmp.copy(Config.ARGB_8888, true);
		}
	}

	private void initHandler() {
		this.handler = new Handler(context.getMainLooper()) {
			public void handleMessage(Message msg) {
				if (listener != null) {
					switch (msg.what) {
					case 0:
						listener.onItemReleased(msg.arg1);
						break;
					case 1:
						listener.onSaveResult(msg.arg1);
						break;
					case 2:
						listener.onSaveStart();
					default:
						break;
					}

				}
			}
		};
	}

	public void setListener(SaveListener l) {
		this.listener = l;
	}

	/**
	 * Clearing first makes FINISH the next command taken. join waits at most one second, and once
	 * handler and item are null a save still running stops reporting.
	 */
	public void stop() {
		commands.clear();
		commands.offer(Command.FINISH);
		try {
			thread.join(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		this.listener = null;
		this.handler = null;
		this.context = null;
		this.item = null;
		this.thread = null;
	}

	/**
	 * Posts the start message before queuing, and stores item in a field that the worker reads
	 * when it takes SAVE.
	 */
	public void save(ImageItem obj) {
		if (!processing) {
			handler.sendEmptyMessage(2);
			this.item = obj;
			commands.offer(Command.SAVE);
		}
	}

	/**
	 * Clearing drops stale edits, and INIT reloads the file before the replay. The order is flip
	 * (mode 2), default effect, then rotation (mode 0); the flip is left out under the same rule
	 * as ReviewBitmaps.renderSource.
	 */
	public void initEdit(int rotation, int flipMode,
			EditRequest defaultEffectRequest) {
		commands.clear();
		commands.offer(Command.INIT);
		EditRequest rotationRequest = new EditRequest(
				0x0, rotation);
		if (defaultEffectRequest.effect != null
				|| defaultEffectRequest.value == 0x0016) {
			// do nothing
		} else {
			EditRequest flipRequest = new EditRequest(
					0x0002, flipMode);
			enqueue(new WeakReference(flipRequest));
		}
		enqueue(new WeakReference(defaultEffectRequest));
		enqueue(new WeakReference(rotationRequest));
	}

	/**
	 * Does nothing after stop, which sets thread to null. Otherwise it points the worker at src,
	 * then queues the same sequence as initEdit.
	 */
	public void reinitEdit(String src, int defaultFlip, int defaultRotation,
			EditRequest defaultEffectRequest) {
		if (thread != null) {
			thread.updatePath(src);
			commands.clear();
			commands.offer(Command.INIT);
			EditRequest rotationRequest = new EditRequest(
					0x0, defaultRotation);
			if (defaultEffectRequest.effect != null
					|| defaultEffectRequest.value == 0x0016) {
				// do nothing
			} else {
				EditRequest flipRequest = new EditRequest(
						0x0002, defaultFlip);
				enqueue(new WeakReference(flipRequest));
			}
			enqueue(new WeakReference(defaultEffectRequest));
			enqueue(new WeakReference(rotationRequest));
		}
	}

	/**
	 * Queues a copy so the queue holds a strong reference; a cleared reference queues nothing.
	 */
	public void enqueue(WeakReference ref) {
		if (ref.get() != null) {
			commands.offer(new EditRequest((EditRequest) ref.get()));
		}
	}

	private void startWorker(String path) {
		thread = new ProcessThread(path);
		thread.start();
	}

	private enum Command {
		SAVE, DELETE, FINISH, INIT
	}

	private class ProcessThread extends Thread {
		private AtomicBoolean running;
		private String path;
		private EditEngine engine;
		private int width;
		private int height;

		/**
		 * Width and height come from the image file and stay 0 when it cannot be read; a size of 0
		 * later skips rendering and fails any save.
		 */
		ProcessThread(String path) {
			this.path = path;
			this.running = new AtomicBoolean(true);
			BitmapUtils.Size2 size = BitmapUtils.getImageSize(path);
			if (size != null) {
				this.width = size.width;
				this.height = size.height;
			}
		}

		public void updatePath(String path) {
			this.path = path;
			BitmapUtils.Size2 size = BitmapUtils.getImageSize(path);
			if (size != null) {
				this.width = size.width;
				this.height = size.height;
			}
		}

		public void run() {
			Object tmp;
			while (running.get()) {
				tmp = null;
				try {
					// An interrupt leaves tmp null, which matches neither type and ends the loop
					// in the else branch.
					tmp = commands.take();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (tmp instanceof EditRequest) {
					applyRequest((EditRequest) tmp);
				} else if (tmp instanceof Command) {
					switch ((Command) tmp) {
					// Creates the engine once, then releases its old state and reloads path. It
					// also re-reads the size, which undoes the swaps made by earlier rotations.
					// INIT is skipped while busy is set.
					case INIT:
						if (!busy.get()) {
							busy.set(true);
							if (engine == null) {
								engine = new EditEngine();
								engine.ensureHandle();
							}
							if (engine != null) {
								engine.release();
								engine.setSource(path, 0);
								updatePath(path);
							}
							busy.set(false);
						}
						break;
					case DELETE:
						closeItem();
						break;
					case SAVE:
						saveImage();
						break;
					case FINISH:
						release();
						running.set(false);
						break;
					}
				} else {
					break;
				}
			}

			// clean
			running = null;
			commands.clear();
			commands = null;
			busy = null;
		}

		/**
		 * Mode 0 rotates, mode 2 flips, and any other mode applies the effect named by value. Each
		 * request clears processing, which lets save() work again.
		 */
		private void applyRequest(EditRequest request) {
			if (!busy.get()) {
				busy.set(true);
				processing = false;
				if (request.mode == 0x0000) {
					engine.rotate(request.value);
					// Quarter turns swap the tracked size, so a 4000x3000 image renders and saves
					// as 3000x4000; a 180 turn leaves it as it is.
					if (request.value == 90 || request.value == 270) {
						int tmp = width;
						width = height;
						height = tmp;
					}
				} else if (request.mode == 0x0002) {
					engine.flip(request.value);
				} else {
					int ret = engine.ensureEffect(request.value);
					// levels holds two paired values, then three flags; indexes 2, 3 and 4 go to
					// flags 512, 1024 and 2048.
					if (request.value == 0x0411 && request.levels != null
							&& request.levels.length == 5) {
						int value1 = request.levels[0];
						int value2 = request.levels[1];
						int param1 = request.levels[2];
						int param3 = request.levels[3];
						int param2 = request.levels[4];
						EffectEngine.setParamPair(ret, value1,
								value2);
						EffectEngine.setParamFlag512(ret, param1);
						EffectEngine
								.setParamFlag2048(ret, param2);
						EffectEngine
								.setParamFlag1024(ret, param3);
					} else if ((request.value == 0x004b || request.value == 0x003f)
							&& request.offsets != null
							&& request.offsets.length == 2) {
						// offsets must have length 2 even when a four-value rectangle in bounds is
						// used in place of the point.
						if (request.bounds != null
								&& request.bounds.length == 4) {
							EffectEngine.setParamRect(ret,
									request.bounds[0], request.bounds[1],
									request.bounds[2], request.bounds[3]);
						} else {
							EffectEngine.setParamPoint(ret,
									(float) request.offsets[0],
									(float) request.offsets[1]);
						}
					}
					// With no known size the effect is prepared but not rendered; it is released
					// either way.
					if (width != 0 && height != 0) {
						engine.renderEffect(width, height, 90, request.effect);
					}
					engine.releaseEffect();
				}
				busy.set(false);
			}
		}

		private void saveImage() {
			if (item == null || handler == null) {
				return;
			}
			if (processing == false) {
				int ret = -1;
				if (width == 0 || height == 0) {
					Message msg = handler.obtainMessage(1, 1, 0);
					handler.sendMessage(msg);
					return;
				}
				processing = true;
				// Text size comes from the mean side: 4000x3000 gives 3500*0.25*0.618 = 540, while
				// 400x300 gives 54 and is raised to the minimum of 80.
				int fontSize = (int) (((width + height) / 2) * 0.25 * 0.618);
				if (fontSize < 80) {
					fontSize = 80;
				}

				int original_logo_postion = PrefsUtil
						.getInt("water_mark_location_position", 0);
				// With a date stamp at location 0, the chosen logo is merged into the date bitmap.
				// At other locations the date is drawn alone and the logo is drawn separately;
				// with no date stamp only the logo is drawn.
				if (item.hasWatermark) {
					if (original_logo_postion == 0) {

						// draw the date together with the selected logo
						Bitmap logo = null;
						Bitmap watermarkBitmap = null;
						// Logo index 0 is never drawn, neither here nor in applyWatermark.
						if (PrefsUtil.getBoolean("water_mark", false)
								&& PrefsUtil.getInt("water_mark_position", 0) != 0) {
							watermarkBitmap = loadWatermark(width, height);
						}
						logo = Watermark.stampDate(fontSize, watermarkBitmap);
						int textWidth = logo.getWidth();
						int textHeight = logo.getHeight();
						int[] textMap = new int[textWidth * textHeight];
						logo.getPixels(textMap, 0, textWidth, 0, 0, textWidth,
								textHeight);
						if (!busy.get()) {
							busy.set(true);
							engine.drawTextStamp(textMap, textWidth, textHeight);
							busy.set(false);
						}
						logo.recycle();
						if (watermarkBitmap != null) {
							watermarkBitmap.recycle();
						}
					} else {
						Bitmap logo = null;
						logo = Watermark.stampDate(fontSize, null);
						int textWidth = logo.getWidth();
						int textHeight = logo.getHeight();
						int[] textMap = new int[textWidth * textHeight];
						logo.getPixels(textMap, 0, textWidth, 0, 0, textWidth,
								textHeight);
						if (!busy.get()) {
							busy.set(true);
							engine.drawTextStamp(textMap, textWidth, textHeight);
							busy.set(false);
						}
						logo.recycle();

						applyWatermark(original_logo_postion, width, height);
					}
				} else {
					applyWatermark(original_logo_postion, width, height);
				}

				String path;
				if (item.getOutputPath() == null) {
					path = MediaFiles.newPhotoPath(MediaFiles.FORMAT_JPG);
				} else {
					path = item.getOutputPath();
				}
				// Fixed quality for the plain path. The custom path, taken when custom quality is
				// on and quality is below 100 or the image is not square, sets a scale and uses
				// the preview copy once.
				int factor = 95;
				if (!busy.get()) {
					busy.set(true);
					if (customQuality
							&& (quality < 100 || width != height)) {
						engine.setScaleValue(quality);
						if (previewBitmap != null) {
							engine.setBackground(previewBitmap);
							BitmapUtils.recycleBitmap(previewBitmap);
							previewBitmap = null;
						}
						if (engine.saveLargeImage(path)) {
							ret = 0;
						} else {
							ret = 1;
						}
					} else {
						if (engine.saveCompressed(path, factor)) {
							ret = 0;
						} else {
							ret = 1;
						}
					}
					busy.set(false);
				} else {
					// A busy engine counts as a failed save.
					ret = 1;
				}
				if (ret == 0) {
					if (item == null) {
						if (handler != null) {
							Message msg = handler.obtainMessage(1, 1, 0);
							handler.sendMessage(msg);
						}
						return;
					}
					// After a successful save the worker's path moves to the output file, so a
					// later INIT reloads the saved image. item is checked again because stop may
					// clear it from another thread.
					item.setOutputPath(path);
					item.save();
					if (item == null) {
						return;
					} else {
						this.path = item.getOutputPath();
					}
				}
				if (handler != null) {
					Message msg = handler.obtainMessage(1, ret, 0);
					handler.sendMessage(msg);
				}
			} else {
				if (handler != null) {
					Message msg = handler.obtainMessage(1, 1, 0);
					handler.sendMessage(msg);
				}
			}
		}

		private void applyWatermark(int original_logo_postion, float width, float height) {
			int water_mark_position = PrefsUtil.getInt("water_mark_position", 0);
			if (water_mark_position != 0 && PrefsUtil.getBoolean("water_mark", false)) {
				Bitmap watermarkBitmap = loadWatermark(width, height);
				if (watermarkBitmap != null) {
					int watermarkWidth = watermarkBitmap.getWidth();
					int watermarkHeight = watermarkBitmap.getHeight();

					int[] watermarkArray = new int[watermarkWidth * watermarkHeight];
					watermarkBitmap.getPixels(watermarkArray, 0, watermarkWidth, 0, 0, watermarkWidth, watermarkHeight);
					if (!busy.get()) {
						busy.set(true);
						engine.drawWatermark(watermarkArray, watermarkWidth, watermarkHeight, original_logo_postion);
						busy.set(false);
					}

					watermarkBitmap.recycle();
				}
			}
		}

		private Bitmap loadWatermark(float width, float height) {
			Bitmap logoBitmap = null;
			Bitmap destWaterBitmap = null;
			Context ctx = context;
			if (ctx == null) {
				return null;
			}
			logoBitmap = BitmapFactory.decodeResource(ctx.getResources(),
					WaterMarkAdapter.getSelectedLogo());
			if (logoBitmap != null) {
				int logoWidth = logoBitmap.getWidth();
				int logoHeight = logoBitmap.getHeight();
				if (logoWidth > 0 && logoHeight > 0) {
					Matrix matrix = new Matrix();
					float destWidth = 0.0f, destHeight = 0.0f;
					float destScale = 0.0f;
					// Scales the logo so its width is a quarter of the image's short side: a
					// 4000x3000 image and a 200-pixel logo give 750/200 = 3.75. The scale never
					// drops below 0.01, and the method returns null with no context or a failed
					// decode.
					if (width > height) {
						destHeight = (float) (height * 0.25);
						destScale = destHeight / logoWidth;
					} else {
						destWidth = (float) (width * 0.25);
						destScale = destWidth / logoWidth;
					}
					if (destScale < 0.01f) {
						destScale = 0.01f;
					}

					matrix.postScale(destScale, destScale);
					destWaterBitmap = Bitmap.createBitmap(logoBitmap, 0, 0,
							logoWidth, logoHeight, matrix, true);

					logoBitmap.recycle();
					logoBitmap = null;
				}
			}
			return destWaterBitmap;
		}

		/**
		 * Deletes the item's files and posts code 0 with arg1 1; with no item, nothing is posted.
		 */
		private void closeItem() {
			if (item != null) {
				item.deleteFiles();
				if (handler != null) {
					handler.sendMessage(handler.obtainMessage(0, 1, 0));
				}
				item = null;
			}
		}

		/**
		 * Polls every 100 ms until no engine call is running, then holds the flag while it frees
		 * the engine.
		 */
		private void release() {
			try {
				while (busy.get()) {
					Thread.sleep(100);
				}
				busy.set(true);
				if (engine != null) {
					engine.releaseEffect();
					engine.release();
					engine = null;
				}
				busy.set(false);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * onSaveResult receives 0 on success and 1 on failure; onItemReleased receives the arg1 that
	 * closeItem posts.
	 */
	public interface SaveListener {
		void onSaveStart();

		void onSaveResult(int result);

		void onItemReleased(int position);
	}
}
