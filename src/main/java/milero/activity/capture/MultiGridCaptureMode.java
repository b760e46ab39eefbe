/*
 * Runs a multi-shot grid capture mode. Each shutter press in takePhoto stores one photo file in
 * capturedPhotos, may process it for the chosen strip layout, and redraws a small preview in which
 * the cells already shot are highlighted. When the count reaches gridCount, scrollToSelectedEffect
 * posts MSG_GRID_STOP, and handleMessage hands the ordered file list to GridPhotoSaver. Its
 * onSaved callback is posted back as MSG_GRID_ONSAVED, so onGridSaved deletes the single shots and
 * queues the combined image with ImageManager. The layout comes from the multi_grid_type and
 * multi_grid_model preferences, and updateEffectGrid must run before buildGridBitmap because the
 * build reads gridSize and gridCount.
 */
package milero.activity.capture;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.analytics.AnalyticsConstant;
import com.analytics.AnalyticsUtil;
import com.camera.Size;
import com.alletro.CameraCapture;
import com.alletro.ImageItem;
import com.alletro.ImageManager;
import com.database.ImageIndex;
import com.garnobex.EffectManager;
import com.garnobex.FilterItem;
import com.garnobex.SpecialFilters;
import com.ui.AnimationUtil;
import com.camera.anim.ApplicationUtils;
import com.camera.anim.BitmapUtils;
import com.camera.anim.FileUtils;
import com.camera.anim.PrefsUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import milero.activity.CaptureActivity;
import milero.activity.R;

public class MultiGridCaptureMode extends EffectCaptureLayout implements MultiGridPage.GridItemSelectListener, GridPhotoSaver.SaveCallback {
	/**
	 * Private what codes for messages this mode posts to and handles on its own handler; release
	 * removes all four so none of them arrive afterwards.
	 */
	private static final int MSG_GRID_TIMER_START = 0x11222;
	private static final int MSG_GRID_TIMER_STOP = 0x11223;
	private static final int MSG_GRID_STOP = 0x11224;
	private static final int MSG_GRID_ONSAVED = 0x11225;

	/**
	 * Number of shots that complete one grid; takePhoto stops capturing at this count and
	 * scrollToSelectedEffect starts saving when it is reached.
	 */
	private int gridCount;
	/**
	 * For art layouts this is built from a string such as "5x0" that carries the cell count; for
	 * plain layouts it comes straight from the preference, and its width and height are passed to
	 * the saver.
	 */
	private Size gridSize;
	/**
	 * Maps each captured file path to a one-entry map of effect filter path to decorate filter
	 * path. The map keeps capture order, so the saver gets the files in the order they were shot.
	 * A repeated path would replace its entry without raising the count.
	 */
	private LinkedHashMap capturedPhotos;
	private RelativeLayout multiGridLayout;
	private ImageView currentGridView;
	private RelativeLayout priorityLayout;
	private boolean autoStarted = false;
	/**
	 * Bitmap shown in currentGridView; after each successful build it is the same object as
	 * compositeBitmap.
	 */
	private Bitmap previewBitmap;
	/**
	 * Cell templates decoded by loadGridBitmaps for the current grid model; their pixel size sets
	 * every cell size in buildGridBitmap.
	 */
	private Bitmap normalBitmap;
	private Bitmap selectedBitmap;
	private Bitmap compositeBitmap;
	/**
	 * Grid model the templates were last loaded for; it is null until the first build, so the
	 * first build always loads them.
	 */
	private String gridModel;

	public MultiGridCaptureMode(CaptureActivity activity, ViewGroup group, int min,
			int max, int range) {
		super(activity, group, min, max, range);
	}

	/**
	 * For message type 1 this restores the capture controls and passes any ImageItem payload to
	 * handleCapturedPhoto. It then empties capturedPhotos, so the next shot starts a fresh grid;
	 * every other type goes to the superclass.
	 */
	@Override
	public boolean deliver(CameraCapture.CaptureMessage message, CameraCapture controller) {
		boolean handled;
		switch (message.messageType) {
			case 1:
				activity.dismissCapturingDialog();
				if (PrefsUtil.getInt("camera_level_touch",0) != 0) {
					showZoomBar(true);
				}
				setCaptureReady(true);
				updateTouchButton();
				if (message.payload instanceof ImageItem) {
					handleCapturedPhoto((ImageItem) message.payload);
				}
				resumeAudio();
				capturedPhotos.clear();
				handled = true;
				return handled;
			default:
				return super.deliver(message, controller);
		}
	}

	/**
	 * Runs from handleMessage after GridPhotoSaver reports back; code is 0 on success and -1
	 * otherwise, as set in onSaved.
	 */
	private void onGridSaved(String filePath, int code){
		// The single shots are deleted from disk and from the image index whatever the outcome,
		// since only the combined file at filePath is kept.
		Iterator iterator = capturedPhotos.entrySet().iterator();
		while (iterator.hasNext()) {
			Entry entry = (Entry) iterator.next();
			FileUtils.deletePath((String) entry.getKey());
			ImageIndex.deleteByPath(activity.getApplicationContext(), (String) entry.getKey());
		}
		activity.dismissCapturingDialog();
		// Resets the preview to no highlighted cells; the old bitmap is recycled only after the
		// view already holds the new one.
		Bitmap bitmap = previewBitmap;
		previewBitmap = buildGridBitmap(gridSize,0);
		currentGridView.setImageBitmap(previewBitmap);
		bitmap.recycle();
		// On success the combined file becomes a new ImageItem queued with ImageManager. This
		// branch leaves capturedPhotos filled, and its values still supply the note below.
		if (filePath != null && code == 0) {
			ImageItem item = ImageItem.newInstance();
			item.effectType = 0;
			item.rotation = 0;
			// Builds the note from every effect and decorate pair in capture order, each part
			// followed by a comma; e.g. pairs (a,b) and (c,"") append "a,b,c,," and the substring
			// then drops only the final comma, leaving "a,b,c,".
			Iterator iterator1 = capturedPhotos.entrySet().iterator();
			while (iterator1.hasNext()) {
				Map map = (Map) ((Entry) iterator1.next()).getValue();
				Iterator itMap = map.entrySet().iterator();
				while (itMap.hasNext()) {
					Entry entry = (Entry) itMap.next();
					item.note = item.note + (String) entry.getKey() + "," + (String) entry.getValue() + ",";
				}
			}
			item.note = item.note.substring(0, item.note.lastIndexOf(","));
			item.filterType = 0;
			item.processed = false;
			// inJustDecodeBounds makes decodeFile read only the image header, filling outWidth and
			// outHeight without allocating pixels.
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filePath, opt);
			item.width = opt.outWidth;
			item.height = opt.outHeight;
			item.setWorkingPath(filePath);
			item.hasWatermark = PrefsUtil.getBoolean("time_stamp", false);
			item.setAutoSave(false);
			ImageManager.getInstance().enqueue(item);
		} else {
			activity.dismissCapturingDialog();
			if (PrefsUtil.getInt("camera_level_touch",0) != 0) {
				showZoomBar(true);
			}
			setCaptureReady(true);
			updateTouchButton();
			resumeAudio();
			capturedPhotos.clear();
		}
	}

	/**
	 * Number of shots stored so far for the current grid.
	 */
	public int getCapturedCount() {
		return capturedPhotos.size();
	}

	@Override
	public ViewGroup createView(CaptureActivity context, int layoutId) {
		rootView = super.createView(context, layoutId);
		priorityLayout = (RelativeLayout) rootView
				.findViewById(R.id.layout_priority);
		currentGridView = (ImageView) rootView.findViewById(R.id.current_grid);
		multiGridLayout = (RelativeLayout) rootView
				.findViewById(R.id.layout_multi_grid);
		rootView.setPadding(0, 0, 0, 0);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) multiGridLayout.getLayoutParams();
		// The bottom margin is the activity's top inset plus its overlay offset plus 5dp.
		lp.bottomMargin = context.getTopInset() + context.getOverlayOffset() + ApplicationUtils.dpToPx(5);
		multiGridLayout.setLayoutParams(lp);
		// Must come before buildGridBitmap, which reads gridSize; capturedPhotos must also exist
		// before takePhoto or release touch it.
		updateEffectGrid();
		capturedPhotos = new LinkedHashMap();
		previewBitmap = buildGridBitmap(gridSize,0);
		currentGridView.setImageBitmap(previewBitmap);
		// A click on the preview opens the grid settings panel through onClick.
		currentGridView.setOnClickListener(this);
		if(priorityLayout != null)
			priorityLayout.setPadding(0,0,0,context.getOverlayOffset());
		return rootView;
	}

	/**
	 * Turns the multi_grid_type preference into gridCount and gridSize. Each art type maps to a
	 * fixed cell count, e.g. art_7 needs 6 shots, and an art value not listed keeps the previous
	 * count and size. Any other value is passed to Size, and gridCount is width times height, e.g.
	 * width 3 and height 1 give 3.
	 */
	private void updateEffectGrid() {
		String effectGrid = PrefsUtil.getString("multi_grid_type", "2x2");
		if (effectGrid.contains("art")) {
			if (effectGrid.equals("art_1") || effectGrid.equals("art_2")|| effectGrid.equals("art_9")|| effectGrid.equals("art_11")) {
				gridCount = 5;
				gridSize = new Size("5x0");
			} else if (effectGrid.equals("art_3")) {
				gridCount = 13;
				gridSize = new Size("13x0");
			} else if (effectGrid.equals("art_4") || effectGrid.equals("art_5")
					|| effectGrid.equals("art_7") || effectGrid.equals("art_10")) {
				gridCount = 6;
				gridSize = new Size("6x0");
			} else if (effectGrid.equals("art_6")) {
				gridCount = 16;
				gridSize = new Size("16x0");
			} else if (effectGrid.equals("art_8")|| effectGrid.equals("art_14")) {
				gridCount = 3;
				gridSize = new Size("3x0");
			} else if (effectGrid.equals("art_12")) {
				gridCount = 9;
				gridSize = new Size("9x0");
			} else if (effectGrid.equals("art_13")) {
				gridCount = 4;
				gridSize = new Size("4x0");
			}
		} else {
			gridSize = new Size(effectGrid);
			gridCount = (gridSize.width * gridSize.height);
		}
	}

	@Override
	public int getMode() {
		return 9;
	}

	@Override
	public void show() {
		super.show();
		if (cameraController.isPreviewing() && cameraController.isCaptureReady()) {
			if (autoStarted)
				return;
			else if (activity.getCaptureMode() != 9) {
				autoStarted = true;
				setPreviewShown(true);
				return;
			}
		}
	}

	@Override
	public boolean handleMessage(Message message) {
		// Returns false without acting once activity is null.
		boolean handled = false;
		if (activity == null) {
			return handled;
		}
		switch (message.what) {
			case MSG_GRID_TIMER_START:
                activity.setSnapshotVisible(true);
				handled = true;
				break;
			case MSG_GRID_TIMER_STOP:
                activity.setSnapshotVisible(false);
				handled = true;
				break;
			// The grid is full: shows the capturing dialog, resets the overlays, and hands
			// GridPhotoSaver the file paths in capture order together with the grid width and
			// height.
			case MSG_GRID_STOP:
				activity.showCapturingDialog();
				activity.refreshOverlays(0, false);
				logSettingsEvents();
				GridPhotoSaver saver = new GridPhotoSaver(activity,
						this);
				List fileList = new ArrayList();
				Iterator iterator = capturedPhotos.entrySet().iterator();
				while (iterator.hasNext()) {
					fileList.add(((Entry) iterator.next()).getKey());
				}
				saver.setGridFiles(gridSize.width, gridSize.height, fileList);
				saver.saveMultiGrid();
				handled = true;
				break;
			// Result of saving, posted by onSaved: obj carries the output path and arg1 the
			// success code.
			case MSG_GRID_ONSAVED:
				onGridSaved((String) message.obj,message.arg1);
				handled = true;
				break;
			default:
				handled = super.handleMessage(message);
				break;
		}
		return handled;
	}

	@Override
	public void release() {
		handler.removeMessages(MSG_GRID_TIMER_START);
		handler.removeMessages(MSG_GRID_TIMER_STOP);
		handler.removeMessages(MSG_GRID_STOP);
		handler.removeMessages(MSG_GRID_ONSAVED);
		if (capturedPhotos != null) {
			Iterator iterator = capturedPhotos.entrySet().iterator();
			while (iterator.hasNext()) {
				Entry entry = (Entry) iterator.next();
				FileUtils.deletePath((String) entry.getKey());
				// Index entries are removed only while an activity context exists; the file itself
				// is deleted in either case.
				if (activity != null)
					ImageIndex.deleteByPath(
									activity.getApplicationContext(),
									(String) entry.getKey());
			}
			capturedPhotos.clear();
		}
		BitmapUtils.recycleBitmap(normalBitmap);
		normalBitmap = null;
		BitmapUtils.recycleBitmap(selectedBitmap);
		selectedBitmap = null;
		BitmapUtils.recycleBitmap(compositeBitmap);
		compositeBitmap = null;

		super.release();
	}

	@Override
	public void animateRotation(int rotationFrom, int rotationTo,
                                int duration) {
		super.animateRotation(rotationFrom, rotationTo, duration);
		AnimationUtil.rotateView(currentGridView, rotationFrom,
				rotationTo, duration);
	}

	/**
	 * Draws the preview of the current layout and highlights, in sky blue or with the selected
	 * template, every cell whose index is below position, so position is the number of shots
	 * taken; e.g. position 2 highlights cells 0 and 1. Cell size comes from normalBitmap, gaps are
	 * h pixels (2dp), and the result replaces compositeBitmap. Returns null if the templates are
	 * missing.
	 */
	private Bitmap buildGridBitmap(Size size, int position) {
		String currentGridModel = PrefsUtil.getString("multi_grid_model", "4:3");
		// Templates are reloaded only when the multi_grid_model preference differs from the model
		// they were loaded for.
		if (gridModel == null) {
			gridModel = currentGridModel;
			loadGridBitmaps(currentGridModel);
		} else 
			if (!currentGridModel.equals(gridModel)) {
			gridModel = currentGridModel;
			loadGridBitmaps(currentGridModel);
		}
		int h = ApplicationUtils.dpToPx(2);
		if (normalBitmap == null || selectedBitmap == null) {
			return null;
		}
		int rectWidth = normalBitmap.getWidth();
		int rectHeight = normalBitmap.getHeight();
		Canvas canvas;
		// The previous composite is recycled here, so a caller still showing it has to swap in the
		// returned bitmap.
		BitmapUtils.recycleBitmap(compositeBitmap);
		String artGridType = PrefsUtil.getString("multi_grid_type", "2x2");
		int i, k, j, l;
		// In the strip model each art type draws its own shape, with cells lit in the order the
		// shots are taken; other strip sizes fall through to the generic grid at the end of this
		// branch.
		if ("strip".equals(currentGridModel)) {
			Rect[] rectTemp;
			// Five rectangles on a 3-by-3 canvas, four around a centre square: with rectWidth and
			// rectHeight 100 and h 4, the canvas is 312 square, and the rectangles are
			// (0,0,204,100), (208,0,308,204), (104,208,308,308), (0,104,100,308) and the centre
			// (104,104,204,204).
			if (artGridType.equals("art_1")) {
				compositeBitmap = Bitmap.createBitmap((rectWidth + h) * 3,
						(rectHeight + h) * 3, Config.ARGB_8888);
				Paint paint = new Paint();
				canvas = new Canvas(compositeBitmap);
				k = rectWidth * 2 + h;
				l = rectHeight * 2 + h;
				rectTemp = new Rect[5];
				i = 0;
				rectTemp[i] = new Rect(0, 0, k, rectHeight);
				i++;
				rectTemp[i] = new Rect(k + h, 0, (rectWidth + h) * 3 - h, l);
				i++;
				rectTemp[i] = new Rect(rectWidth + h, l + h,
						(rectWidth + h) * 3 - h, (rectHeight + h) * 3 - h);
				i++;
				rectTemp[i] = new Rect(0, rectHeight + h, rectWidth,
						(rectHeight + h) * 3 - h);
				i++;
				rectTemp[i] = new Rect(rectWidth + h, rectHeight + h,
						rectWidth * 2 + h, rectHeight * 2 + h);
				// Each rectangle turns sky blue once more than its index shots exist, and stays
				// white otherwise.
				for (i = 0; i < rectTemp.length; i++) {
					if (position > i)
						paint.setColor(activity.getResources().getColor(
								R.color.color_sky_blue));
					else
						paint.setColor(activity.getResources().getColor(
								R.color.color_white));
					canvas.drawRect(rectTemp[i], paint);
				}
			} else if (artGridType.equals("art_2")) {
				int[] cellSolts;
				Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
				p.setXfermode(new PorterDuffXfermode(Mode.SRC));
				compositeBitmap = Bitmap.createBitmap(rectWidth * 2 + h,
						rectHeight * 2 + h, Config.ARGB_8888);
				canvas = new Canvas(compositeBitmap);
				i = 0;
				cellSolts = new int[] { 0, 10, 11, 1 };
				for (int s = 0; s < cellSolts.length; s++) {
					k = cellSolts[s] % 10;
					l = cellSolts[s] / 10;
					if (position > i) {
						canvas.drawBitmap(selectedBitmap, (rectWidth + h) * l,
								(rectHeight + h) * k, null);
					} else {
						canvas.drawBitmap(normalBitmap, (rectWidth + h) * l,
								(rectHeight + h) * k, null);
					}
					i++;
				}
				// The fifth cell is drawn with an h-pixel margin into its own bitmap, and it is
				// lit only when position is 5, that is, after all five shots.
				Bitmap diagnalBitmap = Bitmap.createBitmap(h * 2 + rectWidth,
						h * 2 + rectHeight, Config.ARGB_8888);
				Canvas diagnal = new Canvas(diagnalBitmap);
				if (position == 5) {
					diagnal.drawBitmap(selectedBitmap, h, h, null);
				} else {
					diagnal.drawBitmap(normalBitmap, h, h, null);
				}
				Matrix matrix = new Matrix();
				// Rotates about that bitmap's centre and then shifts it by (rectWidth-h)/2, which
				// centres it on the block; Mode.SRC makes it replace the pixels below, alpha
				// included.
				matrix.postRotate(45, (rectWidth / 2 + h), rectHeight / 2 + h);
				matrix.postTranslate((rectWidth - h) / 2, (rectHeight - h) / 2);
				canvas.drawBitmap(diagnalBitmap, matrix, p);
				diagnalBitmap.recycle();
			} else if (artGridType.equals("art_3")) {
				compositeBitmap = Bitmap.createBitmap((rectWidth + h) * 4,
						(rectHeight + h) * 4, Config.ARGB_8888);
				canvas = new Canvas(compositeBitmap);
				Paint m = new Paint(Paint.ANTI_ALIAS_FLAG);
				i = 0;
				int[] cellSolts = new int[] { 0, 10, 20, 30, 31, 32, 33, 23, 13, 3,
						2, 1 };
				for (int s = 0; s < cellSolts.length; s++) {
					k = cellSolts[s] % 10;
					l = cellSolts[s] / 10;
					if (position > i) {
						m.setColor(activity.getResources().getColor(
								R.color.color_sky_blue));
					} else {
						m.setColor(activity.getResources().getColor(
								R.color.color_white));
					}
					canvas.drawRect(((rectWidth + h) * l), ((rectHeight + h) * k),
							((rectWidth + h) * l + rectWidth),
							((rectHeight + h) * k + rectHeight), m);
					i++;
				}
				// The 2x2 block in the middle is the 13th cell, lit only once all 13 shots exist.
				if (position == 13) {
					m.setColor(activity.getResources().getColor(
							R.color.color_sky_blue));
				} else {
					m.setColor(activity.getResources().getColor(
							R.color.color_white));
				}
				canvas.drawRect((rectWidth + h), rectHeight + h, ((rectWidth + h)
						* 3 - h), (rectHeight + h) * 3 - h, m);
			} else if (artGridType.equals("art_4")) {
				// Six portrait cells in 3 columns and 2 rows, each 1.5 times as tall as the
				// template is wide; e.g. rectWidth 100 gives cells 100 by 150.
				int artHeight = rectWidth * 3 / 2;
				compositeBitmap = Bitmap.createBitmap((rectWidth + h) * 3,
						(artHeight + h) * 2, Config.ARGB_8888);
				canvas = new Canvas(compositeBitmap);
				Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				k = 0;
				for (i = 0; i < 2; i++) {
					for (j = 0; j < 3; j++) {
						if (position > k) {
							mPaint.setColor(activity.getResources().getColor(
									R.color.color_sky_blue));
						} else {
							mPaint.setColor(activity.getResources().getColor(
									R.color.color_white));
						}
						canvas.drawRect((rectWidth + h) * j, (artHeight + h) * i,
								(rectWidth + h) * j + rectWidth, (artHeight + h) * i
										+ artHeight, mPaint);
						k++;
					}
				}

			} else if (artGridType.equals("art_5")) {
				// Six landscape cells in 2 columns and 3 rows, each 1.5 times as wide as the
				// template is tall; e.g. rectHeight 100 gives cells 150 by 100.
				int artWidth = rectHeight * 3 / 2;
				compositeBitmap = Bitmap.createBitmap(2 * (artWidth + h),
						3 * (rectHeight + h), Config.ARGB_8888);
				canvas = new Canvas(compositeBitmap);
				Paint s4 = new Paint(Paint.ANTI_ALIAS_FLAG);
				k = 0;
				for (i = 0; i < 3; i++) {
					for (j = 0; j < 2; j++) {
						if (position > k) {
							s4.setColor(activity.getResources().getColor(
									R.color.color_sky_blue));
						} else {
							s4.setColor(activity.getResources().getColor(
									R.color.color_white));
						}
						canvas.drawRect((artWidth + h) * j, (rectHeight + h) * i,
								(artWidth + h) * j + artWidth, (rectHeight + h) * i
										+ rectHeight, s4);
						k++;
					}
				}
			} else if (artGridType.equals("art_6")) {
				// Sixteen template-sized cells in 4 rows of 4, lit row by row.
				compositeBitmap = Bitmap.createBitmap(4 * (rectWidth + h),
						4 * (rectHeight + h), Config.ARGB_8888);
				canvas = new Canvas(compositeBitmap);
				Paint pa = new Paint(Paint.ANTI_ALIAS_FLAG);
				k = 0;
				for (i = 0; i < 4; i++) {
					for (j = 0; j < 4; j++) {
						if (position > k) {
							pa.setColor(activity.getResources().getColor(
									R.color.color_sky_blue));
						} else {
							pa.setColor(activity.getResources().getColor(
									R.color.color_white));
						}
						canvas.drawRect((rectWidth + h) * j, (rectHeight + h) * i,
								(rectWidth + h) * j + rectWidth, (rectHeight + h) * i
										+ rectHeight, pa);
						k++;
					}
				}
			} else if (artGridType.equals("art_7")) {
				// Five small cells form an L along the top row and down the left column; the large
				// block filling the bottom-right 2x2 area is the sixth cell and is lit only when
				// position is 6.
				compositeBitmap = Bitmap.createBitmap((rectWidth + h) * 3,
						(rectHeight + h) * 3, Config.ARGB_8888);
				canvas = new Canvas(compositeBitmap);
				Paint paint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
				i = 0;
				int[] pos = new int[] { 0, 10, 20, 1, 2 };
				for (int s = 0; s < pos.length; s++) {
					k = pos[s] % 10;
					l = pos[s] / 10;
					if (position > i) {
						paint2.setColor(activity.getResources().getColor(
								R.color.color_sky_blue));
					} else {
						paint2.setColor(activity.getResources().getColor(
								R.color.color_white));
					}
					canvas.drawRect(((rectWidth + h) * l), ((rectHeight + h) * k),
							((rectWidth + h) * l + rectWidth),
							((rectHeight + h) * k + rectHeight), paint2);
					i++;
				}
				if (position == 6) {
					paint2.setColor(activity.getResources().getColor(
							R.color.color_sky_blue));
				} else {
					paint2.setColor(activity.getResources().getColor(
							R.color.color_white));
				}
				canvas.drawRect((rectWidth + h), rectHeight + h, ((rectWidth + h)
						* 3 - h), (rectHeight + h) * 3 - h, paint2);

			} else if (artGridType.equals("art_8")) {
				// Two small cells stacked in the left column, then a tall right cell spanning both
				// rows as the third shot, lit when position is 3.
				compositeBitmap = Bitmap.createBitmap((rectWidth + h) * 2,
						(rectHeight + h) * 2, Config.ARGB_8888);
				canvas = new Canvas(compositeBitmap);
				Paint p6 = new Paint(Paint.ANTI_ALIAS_FLAG);
				i = 0;
				int[] posi = new int[] { 0, 1 };
				for (int s = 0; s < posi.length; s++) {
					k = posi[s] % 10;
					l = posi[s] / 10;
					if (position > i) {
						p6.setColor(activity.getResources().getColor(
								R.color.color_sky_blue));
					} else {
						p6.setColor(activity.getResources().getColor(
								R.color.color_white));
					}
					canvas.drawRect(((rectWidth + h) * l), ((rectHeight + h) * k),
							((rectWidth + h) * l + rectWidth),
							((rectHeight + h) * k + rectHeight), p6);
					i++;
				}
				if (position == 3) {
					p6.setColor(activity.getResources().getColor(
							R.color.color_sky_blue));
				} else {
					p6.setColor(activity.getResources().getColor(
							R.color.color_white));
				}
				canvas.drawRect(rectWidth + h, 0, ((rectWidth + h) * 2 - h),
						(rectHeight + h) * 2 - h, p6);

			} else if (artGridType.equals("art_9")) {
				int[] cellSolts;
				Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
				p.setXfermode(new PorterDuffXfermode(Mode.SRC));
				compositeBitmap = Bitmap.createBitmap(rectWidth * 2 + h,
						rectHeight * 2 + h, Config.ARGB_8888);
				canvas = new Canvas(compositeBitmap);
				i = 0;
				cellSolts = new int[] { 0, 10, 11, 1 };
				for (int s = 0; s < cellSolts.length; s++) {
					k = cellSolts[s] % 10;
					l = cellSolts[s] / 10;
					if (position > i) {
						canvas.drawBitmap(selectedBitmap, (rectWidth + h) * l,
								(rectHeight + h) * k, null);
					} else {
						canvas.drawBitmap(normalBitmap, (rectWidth + h) * l,
								(rectHeight + h) * k, null);
					}
					i++;
				}
				Bitmap diagnalBitmap = Bitmap.createBitmap(h * 2 + rectWidth,
						h * 2 + rectHeight, Config.ARGB_8888);
				Canvas diagnal = new Canvas(diagnalBitmap);
				if (position == 5) {
					diagnal.drawBitmap(selectedBitmap, h, h, null);
				} else {
					diagnal.drawBitmap(normalBitmap, h, h, null);
				}
				Matrix matrix = new Matrix();
				matrix.postTranslate((rectWidth - h) / 2, (rectHeight - h) / 2);
				canvas.drawBitmap(diagnalBitmap, matrix, p);
				diagnalBitmap.recycle();
			} else if (artGridType.equals("art_10")) {
				compositeBitmap = Bitmap.createBitmap((rectWidth + h) * 3,
						(rectHeight + h) * 3, Config.ARGB_8888);
				canvas = new Canvas(compositeBitmap);
				Paint p11 = new Paint(Paint.ANTI_ALIAS_FLAG);
				i = 0;
				int pos11[] = new int[] { 20, 21, 22, 12, 2 };
				for (int s = 0; s < pos11.length; s++) {
					k = pos11[s] % 10;
					l = pos11[s] / 10;
					if (position > i) {
						p11.setColor(activity.getResources().getColor(
								R.color.color_sky_blue));
					} else {
						p11.setColor(activity.getResources().getColor(
								R.color.color_white));
					}
					canvas.drawRect(((rectWidth + h) * l), ((rectHeight + h) * k),
							((rectWidth + h) * l + rectWidth),
							((rectHeight + h) * k + rectHeight), p11);
					i++;
				}
				if (position == 6) {
					p11.setColor(activity.getResources().getColor(
							R.color.color_sky_blue));
				} else {
					p11.setColor(activity.getResources().getColor(
							R.color.color_white));
				}
				canvas.drawRect(0, 0, ((rectWidth + h) * 2 - h), (rectHeight + h)
						* 2 - h, p11);
			} else if (artGridType.equals("art_11")) {
				// Four cells in a 2x2 block, then a circular fifth cell over their shared corner.
				int pos11[];
				compositeBitmap = Bitmap.createBitmap(rectWidth * 2 + h,
						rectHeight * 2 + h, Config.ARGB_8888);
				canvas = new Canvas(compositeBitmap);
				Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				paint.setXfermode(new PorterDuffXfermode(Mode.SRC));
				i = 0;
				pos11 = new int[] { 0, 10, 11, 1 };
				for (int s = 0; s < pos11.length; s++) {
					k = pos11[s] % 10;
					l = pos11[s] / 10;
					if (position > i) {
						paint.setColor(activity.getResources().getColor(
								R.color.color_sky_blue));
					} else {
						paint.setColor(activity.getResources().getColor(
								R.color.color_white));
					}
					canvas.drawRect(((rectWidth + h) * l), ((rectHeight + h) * k),
							((rectWidth + h) * l + rectWidth),
							((rectHeight + h) * k + rectHeight), paint);
					i++;
				}
				// A transparent circle drawn with Mode.SRC clears a disc h wider in radius than
				// the centre cell, leaving a ring-shaped gap. rectWidth/2 uses integer division,
				// so rectWidth 100 gives a cell radius of 65.
				paint.setColor(activity.getResources().getColor(android.R.color.transparent));
				canvas.drawCircle(rectWidth+h/2, rectHeight+h/2, (float)((rectWidth/2 *1.3) + h), paint);
				if (position == 5) {
					paint.setColor(activity.getResources().getColor(
							R.color.color_sky_blue));
				} else {
					paint.setColor(activity.getResources().getColor(
							R.color.color_white));
				}
				canvas.drawCircle(rectWidth+h/2, rectHeight+h/2, (float)(rectWidth/2 *1.3), paint);
			} else if (artGridType.equals("art_12")) {
				// A 3x3 grid with slanted dividers on a canvas 2.2 times the template. With
				// rectWidth 100, point1_x is 40 and point2_x 80, so the canvas is 220 wide, the
				// vertical dividers run from x 40 and 120 at the top to x 100 and 180 at the
				// bottom, and the horizontal ones run from y 100 and 180 on the left to y 40 and
				// 120 on the right.
				int targetWidth = (int) (rectWidth * 2.2);
				int targetHeight = (int) (rectHeight * 2.2);
				compositeBitmap = Bitmap.createBitmap(targetWidth,targetHeight, Config.ARGB_8888);
				canvas = new Canvas(compositeBitmap);
				Paint p12 = new Paint(Paint.ANTI_ALIAS_FLAG);
				int point1_x = (int) (rectWidth * 0.4f);
				int point2_x = (int) (rectWidth * 0.8f);
				Point point[] = new Point[] {
						new Point(0, 0),// 0
						new Point(point1_x, 0),// 1
						new Point(point2_x + point1_x, 0),// 2
						new Point(targetWidth, 0),// 3
						new Point(0, rectWidth),// 4
						new Point(),// 5
						new Point(),// 6
						new Point(targetWidth, point1_x),// 7
						new Point(0, rectWidth + point2_x),// 8
						new Point(),// 9
						new Point(),// 10
						new Point(targetWidth, point1_x + point2_x),// 11
						new Point(0, targetHeight),// 12
						new Point(rectWidth, targetHeight),// 13
						new Point(rectWidth + point2_x, targetHeight),// 14
						new Point(targetWidth, targetHeight),// 15

				};
				// The four inner corners are taken from ApplicationUtils.intersectLines for each
				// slanted vertical divider (points 1 to 13 and 2 to 14) and each slanted
				// horizontal divider (points 4 to 7 and 8 to 11).
				point[5] = ApplicationUtils.intersectLines(point[1], point[13], point[4], point[7]);
				point[6] = ApplicationUtils.intersectLines(point[2], point[14], point[4], point[7]);
				point[9] = ApplicationUtils.intersectLines(point[1], point[13], point[8], point[11]);
				point[10] = ApplicationUtils.intersectLines(point[2], point[14], point[8], point[11]);
				// Nine quadrilaterals, row by row from the top-left, one for each shot.
				Path path1 = new Path();
				path1.moveTo(point[0].x, point[0].y);
				path1.lineTo(point[1].x, point[1].y);
				path1.lineTo(point[5].x, point[5].y);
				path1.lineTo(point[4].x, point[4].y);
				path1.close();
				Path path2 = new Path();
				path2.moveTo(point[1].x, point[1].y);
				path2.lineTo(point[2].x, point[2].y);
				path2.lineTo(point[6].x, point[6].y);
				path2.lineTo(point[5].x, point[5].y);
				path2.close();
				Path path3 = new Path();
				path3.moveTo(point[2].x, point[2].y);
				path3.lineTo(point[3].x, point[3].y);
				path3.lineTo(point[7].x, point[7].y);
				path3.lineTo(point[6].x, point[6].y);
				path3.close();
				Path path4 = new Path();
				path4.moveTo(point[4].x, point[4].y);
				path4.lineTo(point[5].x, point[5].y);
				path4.lineTo(point[9].x, point[9].y);
				path4.lineTo(point[8].x, point[8].y);
				path4.close();
				Path path5 = new Path();
				path5.moveTo(point[5].x, point[5].y);
				path5.lineTo(point[6].x, point[6].y);
				path5.lineTo(point[10].x, point[10].y);
				path5.lineTo(point[9].x, point[9].y);
				path5.close();
				Path path6 = new Path();
				path6.moveTo(point[6].x, point[6].y);
				path6.lineTo(point[7].x, point[7].y);
				path6.lineTo(point[11].x, point[11].y);
				path6.lineTo(point[10].x, point[10].y);
				path6.close();
				Path path7 = new Path();
				path7.moveTo(point[8].x, point[8].y);
				path7.lineTo(point[9].x, point[9].y);
				path7.lineTo(point[13].x, point[13].y);
				path7.lineTo(point[12].x, point[12].y);
				path7.close();
				Path path8 = new Path();
				path8.moveTo(point[9].x, point[9].y);
				path8.lineTo(point[10].x, point[10].y);
				path8.lineTo(point[14].x, point[14].y);
				path8.lineTo(point[13].x, point[13].y);
				path8.close();
				Path path9 = new Path();
				path9.moveTo(point[10].x, point[10].y);
				path9.lineTo(point[11].x, point[11].y);
				path9.lineTo(point[15].x, point[15].y);
				path9.lineTo(point[14].x, point[14].y);
				path9.close();
				Path path[] = new Path[] { path1, path2, path3, path4, path5,
						path6, path7, path8, path9 };
				for (i = 0; i < path.length; i++) {
					if (position > i) {
						p12.setColor(activity.getResources().getColor(
								R.color.color_sky_blue));
					} else {
						p12.setColor(activity.getResources().getColor(
								R.color.color_white));
					}
					canvas.drawPath(path[i], p12);
				}
				// cut lines
				Paint cutPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				// A transparent colour with Mode.SRC replaces pixels instead of blending, so a
				// strip h wide along each divider is cleared to make the gaps between cells.
				cutPaint.setColor(activity.getResources().getColor(android.R.color.transparent));
				cutPaint.setXfermode(new PorterDuffXfermode(Mode.SRC));
				Path linePath = new Path();
				linePath.moveTo(point1_x - h / 2, 0);
				linePath.lineTo(h / 2 + point1_x, 0);
				linePath.lineTo(h / 2 + rectWidth, targetHeight);
				linePath.lineTo(rectWidth - h / 2, targetHeight);
				linePath.close();
				canvas.drawPath(linePath, cutPaint);

				Path linePath2 = new Path();
				linePath2.moveTo(point2_x + point1_x - h / 2, 0);
				linePath2.lineTo(point2_x + point1_x + h / 2, 0);
				linePath2.lineTo(rectWidth + point2_x + h / 2, targetHeight);
				linePath2.lineTo(rectWidth + point2_x - h / 2, targetHeight);
				linePath2.close();
				canvas.drawPath(linePath2, cutPaint);

				Path linePath3 = new Path();
				linePath3.moveTo(0, rectWidth - h / 2);
				linePath3.lineTo(0, h / 2 + rectWidth);
				linePath3.lineTo(targetWidth, h / 2 + point1_x);
				linePath3.lineTo(targetWidth, point1_x - h / 2);
				linePath3.close();
				canvas.drawPath(linePath3, cutPaint);

				Path linePath4 = new Path();
				linePath4.moveTo(0, rectWidth + point2_x - h / 2);
				linePath4.lineTo(0, rectWidth + point2_x + h / 2);
				linePath4.lineTo(targetWidth, point2_x + point1_x + h
						/ 2);
				linePath4.lineTo(targetWidth, point2_x + point1_x - h
						/ 2);
				linePath4.close();
				canvas.drawPath(linePath4, cutPaint);
			} else if (artGridType.equals("art_13")) {
				// A 2x2 form of art_12 on a canvas 1.8 times the template, with one slanted
				// divider each way meeting at point 4; e.g. rectWidth 100 puts the vertical
				// divider at x 80 at the top and x 100 at the bottom.
				int targetWidth = (int) (rectWidth * 1.8);
				int targetHeight = (int) (rectHeight * 1.8);
				compositeBitmap = Bitmap.createBitmap(targetWidth,targetHeight, Config.ARGB_8888);
				canvas = new Canvas(compositeBitmap);
				Paint p12 = new Paint(Paint.ANTI_ALIAS_FLAG);
				int point1_x = (int) (rectWidth * 0.8f);
				Point point[] = new Point[] {
						new Point(0, 0),// 0
						new Point(point1_x, 0),// 1
						new Point(targetWidth, 0),// 2
						new Point(0, rectWidth),// 3
						new Point(),// 4
						new Point(targetWidth, point1_x),// 5
						new Point(0, targetHeight),// 6
						new Point(rectWidth, targetHeight),// 7
						new Point(targetWidth, targetHeight),// 8
				};
				point[4] = ApplicationUtils.intersectLines(point[1], point[7], point[3], point[5]);
				Path path1 = new Path();
				path1.moveTo(point[0].x, point[0].y);
				path1.lineTo(point[1].x, point[1].y);
				path1.lineTo(point[4].x, point[4].y);
				path1.lineTo(point[3].x, point[3].y);
				path1.close();
				Path path2 = new Path();
				path2.moveTo(point[1].x, point[1].y);
				path2.lineTo(point[2].x, point[2].y);
				path2.lineTo(point[5].x, point[5].y);
				path2.lineTo(point[4].x, point[4].y);
				path2.close();
				Path path4 = new Path();
				path4.moveTo(point[3].x, point[3].y);
				path4.lineTo(point[4].x, point[4].y);
				path4.lineTo(point[7].x, point[7].y);
				path4.lineTo(point[6].x, point[6].y);
				path4.close();
				Path path5 = new Path();
				path5.moveTo(point[4].x, point[4].y);
				path5.lineTo(point[5].x, point[5].y);
				path5.lineTo(point[8].x, point[8].y);
				path5.lineTo(point[7].x, point[7].y);
				path5.close();
				Path path[] = new Path[] { path1, path2, path4,path5 };
				for (i = 0; i < path.length; i++) {
					if (position > i) {
						p12.setColor(activity.getResources().getColor(
								R.color.color_sky_blue));
					} else {
						p12.setColor(activity.getResources().getColor(
								R.color.color_white));
					}
					canvas.drawPath(path[i], p12);
				}
				// cut lines
				Paint cutPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				cutPaint.setColor(activity.getResources().getColor(android.R.color.transparent));
				cutPaint.setXfermode(new PorterDuffXfermode(Mode.SRC));
				Path linePath = new Path();
				linePath.moveTo(point1_x - h / 2, 0);
				linePath.lineTo(h / 2 + point1_x, 0);
				linePath.lineTo(h / 2 + rectWidth, targetHeight);
				linePath.lineTo(rectWidth - h / 2, targetHeight);
				linePath.close();
				canvas.drawPath(linePath, cutPaint);

				Path linePath3 = new Path();
				linePath3.moveTo(0, rectWidth - h / 2);
				linePath3.lineTo(0, h / 2 + rectWidth);
				linePath3.lineTo(targetWidth, h / 2 + point1_x);
				linePath3.lineTo(targetWidth, point1_x - h / 2);
				linePath3.close();
				canvas.drawPath(linePath3, cutPaint);
			} else if (artGridType.equals("art_14")){
				compositeBitmap = Bitmap.createBitmap(2 * (rectWidth + h),
						2 * (rectHeight + h), Config.ARGB_8888);
				canvas = new Canvas(compositeBitmap);
				Paint pa = new Paint(Paint.ANTI_ALIAS_FLAG);
				if (position == 0){
					pa.setColor(activity.getResources().getColor(
							R.color.color_white));
				}else{
					pa.setColor(activity.getResources().getColor(
							R.color.color_sky_blue));
				}
				canvas.drawRect(0, 0, (rectWidth), (rectHeight + h) * 2 - h, pa);
				int[] cellSolts = new int[] { 10, 11 };
				i = 1;
				for (int s = 0; s < cellSolts.length; s++) {
					k = cellSolts[s] % 10;
					l = cellSolts[s] / 10;
					if (position > i) {
						pa.setColor(activity.getResources().getColor(
								R.color.color_sky_blue));
					} else {
						pa.setColor(activity.getResources().getColor(
								R.color.color_white));
					}
					canvas.drawRect((rectWidth + h) * l, (rectHeight + h) * k,
							(rectWidth + h) * l + rectWidth, (rectHeight + h) * k
									+ rectHeight, pa);
					i++;
				}
			} else if (size.width > size.height) {
				int cellHeight = size.width * rectWidth / size.height;
				compositeBitmap = Bitmap.createBitmap((rectWidth + h) * size.width,
						(cellHeight + h) * size.height, Config.ARGB_8888);
				canvas = new Canvas(compositeBitmap);
				Paint cellPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				k = 0;
				for (i = 0; i < size.height; i++) {
					for (j = 0; j < size.width; j++) {
						if (position > k) {
							cellPaint.setColor(activity.getResources().getColor(
									R.color.color_sky_blue));
						} else {
							cellPaint.setColor(activity.getResources().getColor(
									R.color.color_white));
						}
						canvas.drawRect((rectWidth + h) * j, (cellHeight + h) * i,
								(rectWidth + h) * j + rectWidth, (cellHeight + h) * i
										+ cellHeight, cellPaint);
						k++;
					}
				}
			} else {
				// Otherwise cells keep the template height and their width is
				// height*rectHeight/width; e.g. 1 by 2 with rectHeight 100 gives cells 200 by 100,
				// and square sizes give cells as wide as the template is tall.
				int cellWidth = size.height * rectHeight / size.width;
				compositeBitmap = Bitmap.createBitmap((cellWidth + h) * size.width,
						(rectHeight + h) * size.height, Config.ARGB_8888);
				canvas = new Canvas(compositeBitmap);
				Paint cellPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				k = 0;
				for (i = 0; i < size.height; i++) {
					for (j = 0; j < size.width; j++) {
						if (position > k) {
							cellPaint.setColor(activity.getResources().getColor(
									R.color.color_sky_blue));
						} else {
							cellPaint.setColor(activity.getResources().getColor(
									R.color.color_white));
						}
						canvas.drawRect((cellWidth + h) * j, (rectHeight + h) * i,
								(cellWidth + h) * j + cellWidth, (rectHeight + h) * i
										+ rectHeight, cellPaint);
						k++;
					}
				}
			}
		} else {
			// Outside the strip model the templates are drawn whole: a row of gridCount cells when
			// wider than tall, a column when taller, and otherwise a square whose side is the
			// square root of gridCount, e.g. 3 by 3 for 9 cells.
			if (size.width > size.height) {
				compositeBitmap = Bitmap.createBitmap((rectWidth + h)
								* gridCount, rectHeight, Config.ARGB_8888);
				canvas = new Canvas(compositeBitmap);
				for (i = 0; i < gridCount; i++) {
					if (position > i) {
						canvas.drawBitmap(selectedBitmap, (rectWidth + h) * i,
								0, null);
					} else
						canvas.drawBitmap(normalBitmap, (rectWidth + h) * i, 0,
								null);
				}
			} else if (size.width < size.height) {
				compositeBitmap = Bitmap.createBitmap(rectWidth, (rectHeight + h)
								* gridCount, Config.ARGB_8888);
				canvas = new Canvas(compositeBitmap);
				for (i = 0; i < gridCount; i++) {
					if (position > i) {
						canvas.drawBitmap(selectedBitmap, 0, (rectHeight + h)
								* i, null);
					} else
						canvas.drawBitmap(normalBitmap, 0, (rectHeight + h) * i,
								null);
				}
			} else {
				int size2 = (int) Math.sqrt(gridCount);
				compositeBitmap = Bitmap.createBitmap((rectWidth + h) * size2,
								(rectHeight + h) * size2, Config.ARGB_8888);
				canvas = new Canvas(compositeBitmap);
				k = 0;
				for (i = 0; i < size2; i++) {
					for (j = 0; j < size2; j++) {
						if (position > k) {
							canvas.drawBitmap(selectedBitmap,
									(rectWidth + h) * j, (rectHeight + h) * i,
									null);
						} else {
							canvas.drawBitmap(normalBitmap, (rectWidth + h) * j,
									(rectHeight + h) * i, null);
						}
						k++;
					}
				}
			}
			
			canvas.save(31);
			canvas.restore();
		}
		return compositeBitmap;
	}
	
	/**
	 * Decodes the normal and selected cell templates after recycling the old ones. "4:3" uses the
	 * 4x3 drawables, and every other model, "strip" included, uses the 1x1 drawables.
	 */
	private void loadGridBitmaps(String currentGridModel) {
		BitmapUtils.recycleBitmap(normalBitmap);
		BitmapUtils.recycleBitmap(selectedBitmap);
		if ("4:3".equals(currentGridModel)) {
			normalBitmap = BitmapFactory.decodeResource(activity.getResources(),
							R.drawable.multi_grid_4x3_normal_bg);
			selectedBitmap = BitmapFactory.decodeResource(
							activity.getResources(),
							R.drawable.multi_grid_4x3_selected_bg);
		} else if ("1:1".equals(currentGridModel)) {
			normalBitmap = BitmapFactory.decodeResource(activity.getResources(),
							R.drawable.multi_grid_1x1_normal_bg);
			selectedBitmap = BitmapFactory.decodeResource(
							activity.getResources(),
							R.drawable.multi_grid_1x1_selected_bg);
		}else{
			normalBitmap = BitmapFactory.decodeResource(activity.getResources(),
							R.drawable.multi_grid_1x1_normal_bg);
			selectedBitmap = BitmapFactory.decodeResource(
							activity.getResources(),
							R.drawable.multi_grid_1x1_selected_bg);
		}
	}

	@Override
	protected void takePhoto() {
		if (cameraController != null && !(cameraController.getFrameCount() <= 5L)) {
			if (capturedPhotos.size() >= gridCount) {
				return;
			}
			// Shows the snapshot overlay; scrollToSelectedEffect hides it 100 ms later through
			// MSG_GRID_TIMER_STOP.
			handler.sendEmptyMessage(MSG_GRID_TIMER_START);
			hideTopCorner(8);
			hideTopCornerAndAnim(8);
			if (PrefsUtil.getInt("camera_level_touch",0) == 0) {
				hideZoomBar(false);
			}
			int effectType = PrefsUtil.getInt("effect_type_id",0);
			boolean silent = PrefsUtil.getBoolean("sound",false);
			muteShutterIfSilent(silent);
			captureParams.effectId = effectType;
			captureParams.captureType = 0;
			captureFlag = false;

			if (!silent) {
				// Only when the shutter is not silent: the first of these two system sound files that
				// exists is passed to setSoundProperty.
				if ((new File("/system/media/audio/ui/camera_click.ogg")).exists()) {
					ApplicationUtils.setSoundProperty("/system/media/audio/ui/camera_click.ogg");
				} else if ((new File("/system/media/audio/ui/Camera_Sound.ogg")).exists()) {
					ApplicationUtils.setSoundProperty("/system/media/audio/ui/Camera_Sound.ogg");
				}
			}

			String gridModel = PrefsUtil.getString("multi_grid_model", "4:3");
			ImageItem imageItem;
			String fileName = null;
			// flag records whether the shot's file exists on disk, and it gates the per-layout
			// processing below.
			boolean flag = false;
			// The live_effect preference, true by default, chooses between processCapture and
			// processFrameCapture.
			if (PrefsUtil.getBoolean("live_effect", true)) {
				imageItem = cameraController.processCapture(captureParams, true, false);
			} else {
				imageItem = cameraController.processFrameCapture(captureParams, true);
			}
			if (imageItem != null)
				fileName = imageItem.getOutputPath();
			if (fileName != null && !"".equals(fileName) && (new File(fileName)).exists()) {
				FilterItem effectFilter = EffectManager.getEffectById(effectType);
				String effectFilterName = "";
				if (effectFilter != null) {
					effectFilterName = effectFilter.getFilterPath();
				}
				FilterItem decorateEffect = SpecialFilters.getFilterById(PrefsUtil.getInt("special_effect_decorate_id",0));
				String decorateName = "";
				if (decorateEffect != null) {
					decorateName = decorateEffect.getFilterPath();
				}
				// Stores the effect and decorate filter paths, or empty strings when a filter is
				// not found, so that onGridSaved can write them into the item's note.
				Map m = new HashMap();
				m.put(effectFilterName, decorateName);
				capturedPhotos.put(fileName, m);
				flag = true;
			}
			// In the strip model each art type gets its own processing of the new file, passed the
			// 1-based shot number, e.g. 2 for the second shot; art_1 also passes whether that
			// number is odd. Plain strip sizes are cropped to the grid's width-to-height ratio.
			if ("strip".equals(gridModel)) {
				if (flag) {
					String artGridType = PrefsUtil.getString("multi_grid_type", "2x2");
					if (artGridType.equals("art_1")) {
						boolean isOddPhoto = (capturedPhotos.size() % 2 != 0);
						cameraController.applyGuideCrop(fileName, isOddPhoto,
										capturedPhotos.size());
					} else if (artGridType.equals("art_2")) {
						cameraController.applyGridOverlay(fileName,
										capturedPhotos.size());
					} else if (artGridType.equals("art_3")) {
						cameraController.applyCenterCrop(fileName,capturedPhotos.size());
					} else if (artGridType.equals("art_4")) {
						cameraController.applyPortraitCrop(fileName,capturedPhotos.size());
					} else if (artGridType.equals("art_5")) {
						cameraController.applyHorizontalCrop(fileName,capturedPhotos.size());
					} else if (artGridType.equals("art_6")) {
						cameraController.applyLeftHalfEffect(fileName,capturedPhotos.size());
					} else if (artGridType.equals("art_7")) {
						cameraController.applyRightHalfEffect(fileName,capturedPhotos.size());
					} else if (artGridType.equals("art_8")) {
						cameraController.applyBottomHalfEffect(fileName,capturedPhotos.size());
					} else if (artGridType.equals("art_9")) {
						cameraController.applyCenterCropAlt(fileName,capturedPhotos.size());
					} else if (artGridType.equals("art_10")) {
						cameraController.applyLeftHalfAlt(fileName,capturedPhotos.size());
					} else if (artGridType.equals("art_11")) {
						cameraController.applyZoomCrop(fileName,capturedPhotos.size());
					} else if (artGridType.equals("art_12")) {
						cameraController.applyPlainEdit(fileName,capturedPhotos.size());
					} else if (artGridType.equals("art_13")) {
						cameraController.applyPlainEditAlt(fileName,capturedPhotos.size());
					} else if (artGridType.equals("art_14")) {
						cameraController.applyTopHalfEffect(fileName,capturedPhotos.size());
					}  else {
						cameraController.cropImageToRatio(fileName, gridSize.width, gridSize.height);
					}
				}
			}

			resumeAudio();

			// Runs even when no file was stored, so the preview is simply redrawn with the
			// unchanged count.
			scrollToSelectedEffect();
			// With time_smile_steady at 2 or 3, shooting continues automatically until the grid is
			// full; then the countdown is reset, a toast is shown and the controls come back.
			int geek = PrefsUtil.getInt("time_smile_steady", -1);
			if (geek == 2 || geek == 3) {
				setCaptureReady(true);
				updateFlashOptions();
				if (capturedPhotos.size() < gridCount) {
					takePhotoOrCountdown();
				} else {
					resetCountdown();
					if (geek == 3) {
						showToast(activity
										.getString(R.string.capture_model_steady_poen));
					} else {
						showToast(R.string.share_empty);
					}
					showControls();
				}
			}
		} else {
			// Too few frames were counted: with time_smile_steady at 2 or 3 the automatic sequence
			// ends here.
			int n = PrefsUtil.getInt("time_smile_steady", -1);
			if (n == 2 || n == 3) {
				setCaptureReady(true);
				resetCountdown();
				if (n == 3) {
					showToast(activity.getString(R.string.capture_model_steady_poen));
				} else {
					showToast(R.string.share_empty);
				}
				showControls();
			}
		}
	}

	@Override
	public void onClick(View view) {
		int i = view.getId();
		if (i == R.id.current_grid) {
			// Without the layout controller no panel can be shown, so the click is ignored.
			if (panel == null)
				return;
			ClickableOverlay overlay = panel.getLayout();
			if (!(overlay instanceof MultiGridSettingsPanel)) {
				MultiGridSettingsPanel settingsPanel = new MultiGridSettingsPanel(
						activity, parentLayout, view,
						R.layout.capture_multi_list_layout, this);
				settingsPanel.panel4x3.setItemClickListener(this);
				settingsPanel.panel1x1.setItemClickListener(this);
				settingsPanel.panelStrip.setItemClickListener(this);
				overlay = settingsPanel;
			}
			if (effectDrawer != null && effectDrawer.isOpened()) {
				effectDrawer.close();
			}
			// Hides the grid and level layouts and the top corner with 8 (View.GONE) while the
			// panel is open; onItemSelected shows the two layouts again.
			activity.updateGridLayout(8);
			activity.updateLevelLayout(8);
			hideTopCorner(8);
			hideTopCornerAndAnim(8);
			panel.switchLayout(overlay);

			return;
		} else {
			super.onClick(view);
			return;
		}
	}

	/**
	 * Redraws the preview with one lit cell per stored shot (after the second shot, cells 0 and 1)
	 * and reports the new count to the activity. When the count equals gridCount, it logs an
	 * analytics event for the layout and posts MSG_GRID_STOP to start saving.
	 */
	private void scrollToSelectedEffect() {
		if (capturedPhotos.size() > gridCount) {
			return;
		}
		Bitmap bitmap = previewBitmap;
		previewBitmap = buildGridBitmap(gridSize,capturedPhotos.size());
		currentGridView.setImageBitmap(previewBitmap);
		bitmap.recycle();

		handler.sendEmptyMessageDelayed(MSG_GRID_TIMER_STOP, 100L);

		activity.refreshOverlays(capturedPhotos.size(), true);

		if (capturedPhotos.size() == gridCount) {
			String gridModel = PrefsUtil.getString("multi_grid_model","4:3");
			if ("strip".equals(gridModel)) {
				// The event parameter is chosen by the layout's index in this list, so the list's
				// order has to match AnalyticsConstant.PARAM_STRIP_GD; a type not in the list logs
				// nothing.
				String[] artGridItems = new String[] { "1x2", "2x1", "1x3","3x1", "art_8", "1x4", "4x1", 
						"art_1","art_2", "art_9", "art_4", "art_5", "art_7",
						"art_10", "art_3", "art_6", "art_11", "art_12", "art_13",
						"art_14"};
				String artGridType = PrefsUtil.getString("multi_grid_type","2x2");
				for (int k = 0; k < artGridItems.length; k++) {
					String s = artGridItems[k];
					if (s.equals(artGridType)) {
						AnalyticsUtil.logAnalyticsGroupEvent("Grids",
										AnalyticsConstant.PARAM_STRIP_GD[k]);
						break;
					}
				}
			} else {
				// Here the index matched against gridSize.toString() selects from PARAM_4X3_GD for
				// the 4:3 model, or from PARAM_1X1_GD for any other model.
				String[] performedgridItems = new String[] { "1x2", "2x1",
						"1x3", "3x1", "2x2", "4x1", "1x4", "3x3" };
				for (int i = 0; i < performedgridItems.length; i++) {
					String s1 = performedgridItems[i];
					if (s1.equals(gridSize.toString())) {
						if ("4:3".equals(gridModel)) {
							AnalyticsUtil.logAnalyticsGroupEvent("Grids",
											AnalyticsConstant.PARAM_4X3_GD[i]);
							break;
						} else {
							AnalyticsUtil.logAnalyticsGroupEvent("Grids",
											AnalyticsConstant.PARAM_1X1_GD[i]);
							break;
						}
					}
				}
			}
			handler.sendEmptyMessage(MSG_GRID_STOP);
		}
	}

	@Override
	public void onItemSelected(AdapterView adapterView, View view, int index, long l) {
		activity.refreshOverlays(0, true);
		Iterator iterator = this.capturedPhotos.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry) iterator.next();
			FileUtils.deletePath((String) entry.getKey());
			ImageIndex.deleteByPath(this.activity.getApplicationContext(),
					(String) entry.getKey());
		}
		capturedPhotos.clear();
		updateEffectGrid();
		Bitmap oldBitmap = this.previewBitmap;
		activity.updateGridLayout(0);
		activity.updateLevelLayout(0);
		loadGridBitmaps(PrefsUtil.getString("multi_grid_model", "4:3"));
		previewBitmap = buildGridBitmap(gridSize,0);
		this.currentGridView.setImageBitmap(this.previewBitmap);
		if (oldBitmap != null)
			oldBitmap.recycle();
	}

	@Override
	public boolean onSaved(String path, boolean flag) {
		Message msg = handler.obtainMessage();
		msg.what = MSG_GRID_ONSAVED;
		msg.arg1 = flag ? 0 : -1;
		msg.obj = path;
		handler.sendMessage(msg);
		return false;
	}
	
	@Override
	public void hideControls() {
		super.hideControls();
		if(currentGridView != null) {
			currentGridView.setEnabled(false);
		}
	}
	
	@Override
	public void showControls() {
		super.showControls();
		if(currentGridView != null) {
			currentGridView.setEnabled(true);
		}
	}
}
