/*
 * Lets the user edit one image file and save the result. The image path comes from a VIEW/EDIT
 * intent URI, from intent extras, or from a picker launched when no path is set; each load
 * replaces the PhotoEditor that draws into the image view. Category buttons animate the screen
 * from the main bar (undo, redo, save) to a tool panel, and clicks in that panel go through
 * toolbarClickListener to editor operations. Seek bar and tilt-shift changes are debounced through
 * EditHandler messages. Saving exports through the editor, then returns a result and opens the
 * gallery.
 */
package milero.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.analytics.AnalyticsUtil;
import com.garnobex.EffectManager;
import com.camera.anim.ApplicationUtils;
import com.camera.anim.BitmapUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Locale;

import milero.activity.edit.CropView;
import milero.activity.edit.EditItem;
import milero.activity.edit.PhotoEditor;
import milero.activity.edit.TiltShiftView;
import milero.activity.edit.ToolPanelManager;
import milero.activity.crop.CropOverlay;
import milero.activity.crop.CropState;
import milero.dialog.BaseDialog;
import milero.dialog.ListButtonDialog;
import milero.dialog.MessageDialog;
import milero.gallery.NewGalleryActivity;
import milero.popup.SharePopup;
import review.AdManager;

public class EditActivity extends BaseActivity implements View.OnClickListener, CropView.CropListener, CropOverlay.CropListener, PhotoEditor.EditListener, ToolPanelManager.CategoryListener {

	/**
	 * Looked up from the jpg, bmp and png extensions; handed to the picker as the allowed types
	 * and matched against a path's extension in handleIntent.
	 */
	public static final String[] MIME_TYPES = { MimeTypeMap.getSingleton().getMimeTypeFromExtension("jpg"),
			MimeTypeMap.getSingleton().getMimeTypeFromExtension("bmp"), MimeTypeMap.getSingleton().getMimeTypeFromExtension("png") };

	/** --------------------- Message IDs for Handler ---------------------- */
	private static final int MSG_SHOW_TOAST = 9999;
	/**
	 * Posted by seekBarListener with the adjust index in arg1; EditHandler applies the seek bar's
	 * current progress for that index.
	 */
	private static final int MSG_ADJUST = 924953549;
	/**
	 * Posted by onStateChanged with the latest CropState in obj; EditHandler passes it to the
	 * editor's effect settings.
	 */
	private static final int MSG_TILTSHIFT = 924953550;

	/** ---------------------------- Top level views ----------------------------- */
	private ViewGroup rootLayout;
	/** Sub layout in Root Layout */
	private View bottomLayout;
	/** Sub layout in Root Layout */
	private View operationLayout;
	/** Sub layout in Root Layout */
	private View topLayout;
	/** Sub layout in Root Layout */
	private View bottomBar;
	/** Sub layout in Root Layout */
	private View bottomToolbarLayout;
	/** Sub layout in Root Layout */
	private RelativeLayout middleLayout;

	/** ---------------------------- Top level helper class ---------------------------- */
	private PhotoEditor editor;
	/**
	 * Builds the panel for each category, receives panel item clicks through toolbarClickListener
	 * and reports category switches back to this activity.
	 */
	private ToolPanelManager toolbarController;
	/**
	 * An EditHandler passed into each PhotoEditor; its pending messages are removed and it is
	 * nulled in onDestroy.
	 */
	private Handler handler;
	/** Whether the first window focus change has been handled */
	private boolean windowFocusHandled;

	/** ---------------------------- Image editing views ----------------------------- */
	private View saveProgressView;
	/**
	 * Created once in initViews and added to middleLayout; it is visible only while a crop is
	 * being edited, and takeGridRect both reads and hides it.
	 */
	private CropView cropView;
	/**
	 * Long screen side minus visible frame height, computed once on first focus; subtracted from Y
	 * values so the decolor point lines up with raw screen coordinates.
	 */
	private int statusBarOffset;
	/**
	 * Recreated in every onLoaded; its banner is paused and resumed with the activity, and
	 * finishWithResult may show its ad instead of finishing.
	 */
	private AdManager reviewManager;
	/**
	 * Banner view added to middleLayout once the ad manager reports ready; removed on the next
	 * load.
	 */
	private View reviewView;
	/** A seekbar for adjust seekbar */
	private SeekBar adjustSeekBar;
	/**
	 * Top of middleLayout saved by animateToCategory and reused by animateBackToMain as the
	 * translation end point.
	 */
	private float cropLayoutOffset;
	/** For decolor parameter editing */
	private View decolorPointView;
	/** Size of the decolor point view. */
	private int pointWidth;
	/**
	 * Width and height are taken from the decolor point's layout params so touches and the preview
	 * center can be placed under the point's center.
	 */
	private int pointHeight;
	/**
	 * Index of the chosen decolor item; 0 hides the point, other values are passed to the editor's
	 * point effect.
	 */
	private int decolorLevel;
	/**
	 * Set by a decolor item click and cleared by resetEditState; onEditTouch moves the point only
	 * while it is true.
	 */
	private boolean decolorMode;

	/** ---------------------------- General editing ----------------------------- */
	/** Current used tilt-shift view */
	private TiltShiftView tiltShiftView;
	/** Current tiltshift mode. */
	private int tiltShiftMode;
	/**
	 * True only when onCropRectChanged receives a non-null displayed rectangle equal to the new
	 * one.
	 */
	private boolean cropUnchanged;
	/**
	 * Hidden and cleared in onDestroy; the MSG_SHOW_TOAST case hands it the editor's image path
	 * and starts a share.
	 */
	private SharePopup saveTask;
	/** Save flag */
	private boolean saveRequested;

	/** ---------------------------- Category views ---------------------------- */
	private ViewGroup bottomToolbar;
	/** Current selected category. */
	private TextView currentCategoryButton;
	/**
	 * Shows the text of the category button that was clicked.
	 */
	private TextView categoryTitle;

	/** Current image path in the editor */
	private String imagePath;
	/**
	 * Set by onImageChanged, cleared by onLoaded and at the start of the first focus handling.
	 */
	private boolean loading;
	/** Time when current category is entered */
	private long categoryStartTime;

	/**
	 * The layout must be set before views are looked up, and handler and toolbarController must
	 * exist before initViews and loadImage, because PhotoEditor takes the handler. When no path is
	 * found, onResume opens the picker instead.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_edit);
		AnalyticsUtil.logAnalyticsGroupEvent("EditAct", null);
		EffectManager.reloadDownloaded();

		toolbarController = new ToolPanelManager(this, toolbarClickListener, this);

		handler = new EditHandler(this);
		initViews();
		handleIntent(getIntent());
		if (imagePath != null) {
			final boolean success = loadImage();
			if (!success) {
				finishWithResult(false);
			}
		}
	}

	/**
	 * Parses the new intent and replaces the current editor with a fresh load; a failed load
	 * finishes with a cancelled result.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		handleIntent(intent);
		if (imagePath != null) {
			final boolean success = loadImage();
			if (!success) {
				finishWithResult(false);
			}
		}
	}

	/**
	 * With no image path, any editor left over is released and LoadPictureActivity is started
	 * (request code 0) for one picture limited to MIME_TYPES.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if (reviewManager != null) {
			reviewManager.resumeBanner();
		}

		if (imagePath == null && !isFinishing()) {
			if (editor != null) {
				editor.release();
				editor = null;
			}
			Intent intent = new Intent(this, LoadPictureActivity.class);
			intent.putExtra("supported_mimes", MIME_TYPES);
			intent.putExtra("title_id", R.string.edit_selectpic);
			intent.putExtra("selectOne", true);
			startActivityForResult(intent, 0);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only result code 1 counts as a picked image; any other code, or a pick that fails to
		// load, finishes with a cancelled result. The request code is not checked.
		if (resultCode == 1) {
			handleIntent(intent);
			boolean success = loadImage();
			if (success) {
				return;
			}
		}
		finishWithResult(false);
	}

	/**
	 * A null intent leaves imagePath as it was. For VIEW or EDIT the URI is resolved to a file
	 * path and kept only if its extension maps to one of MIME_TYPES; other actions read
	 * "image_path" first and fall back to "newImage".
	 */
	private void handleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			if (Intent.ACTION_VIEW.equals(action) || Intent.ACTION_EDIT.equals(action)) {
				Uri uri = intent.getData();
				if (uri != null) {
					imagePath = ActivityStack.resolvePath(this, uri);
					if (imagePath != null) {
						int pos = imagePath.lastIndexOf('.');
						// pos > 0 rejects paths with no dot and names that start with one.
						// Example: "/pics/a.JPG" gives "jpg", whose MIME type is in MIME_TYPES, so
						// the path is kept.
						if (pos > 0) {
							MimeTypeMap singleton = MimeTypeMap.getSingleton();
							String mime = singleton.getMimeTypeFromExtension(imagePath.substring(pos + 1).toLowerCase(Locale.ENGLISH));
							for (String mimeType : MIME_TYPES) {
								if (mimeType.equals(mime)) {
									return;
								}
							}
						}
						// Reached for a missing or unsupported extension: the path is dropped, the
						// user is told, and the activity finishes cancelled.
						imagePath = null;
						Toast.makeText(this, R.string.unsupported_format, Toast.LENGTH_LONG).show();
						finishWithResult(false);
					}
				}
			} else {
				imagePath = intent.getStringExtra("image_path");
				if (imagePath == null) {
					imagePath = intent.getStringExtra("newImage");
				}
			}
		}
	}

	/**
	 * Returns false with an error toast when the path is null or the file is missing, or when
	 * PhotoEditor's constructor throws IOException; every caller finishes the activity on false.
	 */
	private boolean loadImage() {
		if (imagePath == null || !new File(imagePath).exists()) {
			Toast.makeText(this, String.format(getResources().getString(R.string.edit_load_error), ""), Toast.LENGTH_LONG).show();
			return false;
		}

		try {
			if (editor != null) {
				((ImageView) findViewById(R.id.image_view)).setImageDrawable(null);
				editor.release();
				editor = null;
			}
			// The previous editor is released and the image drawable cleared first, so only one
			// PhotoEditor is bound to the image view.
			editor = new PhotoEditor((ImageView) findViewById(R.id.image_view), imagePath, handler, this);
			// A new editor starts the undo/redo bar from its own history.
			updateUndoRedo();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(this, String.format(getResources().getString(R.string.edit_load_error), ""), Toast.LENGTH_LONG).show();
			return false;
		}
	}

	/**
	 * Calculation like screen size and layout dimension is done here because at the time, layout has
	 * been established so the height and width of each view has already decided.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Runs only once, after layout, because it needs measured view sizes.
		if (!windowFocusHandled) {
			Rect frame = new Rect();
			rootLayout.getWindowVisibleDisplayFrame(frame);

			// For example, a long side of 1920 px and a visible frame 1845 px high give an offset
			// of 75 px.
			statusBarOffset = ApplicationUtils.getScreenLongSide() - frame.height();
			toolbarController.setPanelHeight(ApplicationUtils.dpToPx(75));

			// loading is reset just above, so a failed attachLayout here leads to the error toast
			// and finishing.
			loading = false;
			if (hasFocus) {
				if (editor != null) {
					if (editor.attachLayout(middleLayout)) {
						editor.updatePreview();
					} else if (!loading) {
						Toast.makeText(this, String.format(getResources().getString(R.string.edit_load_error), ""), Toast.LENGTH_LONG).show();
						finishWithResult(false);
					}
				}
			}
			// Set even when the first change came without focus, so later focus changes skip the
			// whole block.
			windowFocusHandled = true;
		}
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Binds the panel's seek bar to the debounced listener. Integer.MIN_VALUE from the editor
	 * means no value yet, so progress starts at the midpoint 50; width is 90% of the short side,
	 * for example 1080 px gives 972 px.
	 */
	public void showAdjustSeekBar(SeekBar seekBar, final int adjustIdx) {
		adjustSeekBar = seekBar;
		int sv = editor.getEffectValue(adjustIdx);
		if (sv == Integer.MIN_VALUE) {
			sv = 50;
		}
		adjustSeekBar.setProgress(sv);

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) adjustSeekBar.getLayoutParams();
		final float screenWidth = ApplicationUtils.getScreenShortSide();
		params.width = (int) (screenWidth * 0.9F);
		adjustSeekBar.setLayoutParams(params);
		adjustSeekBar.setOnSeekBarChangeListener(seekBarListener);
	}

	/**
	 * Releases the editor, ad manager and tool panels; pending handler messages are removed before
	 * the handler is nulled, so no delayed MSG_ADJUST or MSG_TILTSHIFT reaches a released editor.
	 */
	@Override
	protected void onDestroy() {
		if (editor != null) {
			editor.release();
		}
		if (reviewManager != null) {
			reviewManager.release();
			reviewManager = null;
		}
		middleLayout.removeAllViews();
		toolbarController.release();
		handler.removeCallbacksAndMessages(null);
		handler = null;
		if (saveTask != null) {
			saveTask.hide();
			saveTask = null;
		}
		super.onDestroy();
	}

	/**
	 * Looks up the layout parts, adds the crop view to the middle area and sets listeners on the
	 * category, bar and dialog buttons.
	 */
	private void initViews() {
		rootLayout = (ViewGroup) findViewById(R.id.layout_root);

		operationLayout = findViewById(R.id.edit_operation_layout);
		bottomLayout = findViewById(R.id.edit_bottom_layout);
		topLayout = findViewById(R.id.layout_top);
		bottomBar = findViewById(R.id.edit_bottom_bar);
		bottomToolbarLayout = findViewById(R.id.edit_bottom_toolbar_layout);
		categoryTitle = (TextView) findViewById(R.id.edit_category_title);

		middleLayout = (RelativeLayout) findViewById(R.id.layout_middle);
		decolorPointView = findViewById(R.id.decolor_point);
		cropView = new CropView(this, this);
		middleLayout.addView(cropView);
		// Read once here and used later to center the decolor point on a touch or on the preview.
		ViewGroup.LayoutParams param = decolorPointView.getLayoutParams();
		pointWidth = param.width;
		pointHeight = param.height;

		bottomToolbar = (ViewGroup) findViewById(R.id.edit_bottom_toolbar);

		saveProgressView = findViewById(R.id.save_progress);

		// Category buttons
		final LinearLayout category = (LinearLayout) findViewById(R.id.edit_bottom_content);
		/* Space left after the buttons, split into (buttonCount * 2 + 1) margins */
		int categoryButtonWidth = ApplicationUtils.dpToPx(60);
		int screenWidth = ApplicationUtils.getScreenShortSide();
		final int buttonCount = 4;
		// Half a button width is also held back. For example, with a short side of 1080 px and
		// dpToPx(60) giving 180 px: (1080 - 720 - 90) / 9 = 30 px on each side. The count is fixed
		// at four, while the loop applies the margin to each child present.
		final int margin = (screenWidth - categoryButtonWidth * buttonCount - categoryButtonWidth / 2) / (buttonCount * 2 + 1);
		for (int i1 = 0; i1 < category.getChildCount(); i1++) {
			final View child = category.getChildAt(i1);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
			params.leftMargin = margin;
			params.rightMargin = margin;
			child.setLayoutParams(params);
			child.setOnClickListener(this);
		}
		findViewById(R.id.back_butn).setOnClickListener(this);
		findViewById(R.id.edit_cancel).setOnClickListener(this);
		findViewById(R.id.undo_butn).setOnClickListener(this);
		findViewById(R.id.redo_butn).setOnClickListener(this);
		findViewById(R.id.save_butn).setOnClickListener(this);
		findViewById(R.id.edit_ok).setOnClickListener(this);

		// Consuming every touch keeps the controls underneath from being used while progress is
		// shown.
		saveProgressView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
	}

	/**
	 * Back inside a category (top bar gone) reloads the image and leaves the category, dropping
	 * the unapplied preview. On the main screen, unless progress is showing, it asks to save when
	 * undo history exists, or else finishes with a result that is true when the editor reports it
	 * is saved.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rtn = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (topLayout.getVisibility() == View.GONE) {
				editor.reloadImage(true);
				editor.updatePreview();
				resetEditState();
			} else {
				if (!saveProgressView.isShown()) {
					if (editor.hasUndo()) {
						showDialog(EditActivity.DIALOG_SAVECHANGE);
					} else {
						finishWithResult(!editor.isNotSaved());
					}
				}
			}
			break;

		default:
			rtn = super.onKeyDown(keyCode, event);
			break;
		}

		return rtn;
	}

	/**
	 * Dialog ids for showDialog; onCreateDialog builds a message dialog for DIALOG_SAVECHANGE and
	 * a button list for any other id.
	 */
	private static final int DIALOG_SAVECHANGE = 12247023;
	private static final int DIALOG_SAVE_OPTIONS = 12247022;

	/**
	 * Button ids handed to ListButtonDialog and returned to its click listener.
	 */
	private static final int SAVE_NEW = -1379994862;
	private static final int SAVE_OVERRIDE = -1379994861;

	private static final int EDIT_NOSAVE = -1379994860;

	/**
	 * For DIALOG_SAVECHANGE, button 0 saves as a new image and button 1 finishes without saving.
	 * Other ids get a list dialog whose buttons are added only for DIALOG_SAVE_OPTIONS. The dialog
	 * is dismissed after any button.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		BaseDialog dialog = null;
		if (id == DIALOG_SAVECHANGE) {
			dialog = new MessageDialog(this, R.style.DialogStyle);
			MessageDialog mdialog = (MessageDialog) dialog;
			mdialog.setMessage(R.string.edit_save_dialog);
			mdialog.setPositiveText(R.string.collage_view_middle_save);
			mdialog.setNegativeText(R.string.edit_nosave);

			mdialog.setOnButtonClickListener(new BaseDialog.OnButtonClickListener() {

				@Override
				public void onClick(final int buttonId, Dialog dialog) {
					if (buttonId == 0) {
						saveRequested = true;
						applyAndSave(true);
					} else if (buttonId == 1) {
						finishWithResult(!editor.isNotSaved());
					}
					dialog.dismiss();
				}
			});
		} else {
			dialog = new ListButtonDialog(this, R.style.DialogStyle);
			ListButtonDialog lbdialog = (ListButtonDialog) dialog;
			switch (id) {
			case DIALOG_SAVE_OPTIONS:
				lbdialog.setTitle(R.string.edit_save_dialog);
				lbdialog.addButtons(new int[] { R.string.edit_save_new, R.string.edit_save_original, R.string.edit_nosave }, new int[] { SAVE_NEW,
						SAVE_OVERRIDE, EDIT_NOSAVE });
				break;
			default:
			}

			lbdialog.setOnButtonClickListener(new BaseDialog.OnButtonClickListener() {

				@Override
				public void onClick(final int buttonId, Dialog dialog) {
					// saveRequested is set, and EDIT_NOSAVE finishes, only when the dialog was
					// built for DIALOG_SAVE_OPTIONS.
					switch (buttonId) {
					case SAVE_NEW:
						if (id == DIALOG_SAVE_OPTIONS) {
							saveRequested = true;
						}
						applyAndSave(true);
						break;
					case SAVE_OVERRIDE:
						if (id == DIALOG_SAVE_OPTIONS) {
							saveRequested = true;
						}
						applyAndSave(false);
						break;
					case EDIT_NOSAVE:
						if (id == DIALOG_SAVE_OPTIONS) {
							finishWithResult(!editor.isNotSaved());
						}
						break;
					default:
					}
					dialog.dismiss();
				}
			});
		}

		return dialog;
	}

	/**
	 * Show the tool panel of the given category button.
	 */
	private void switchCategory(TextView categoryButton) {
		int id = categoryButton.getId();
		View panel;
		switch (id) {
		case R.id.edit_btn_effects:
			panel = toolbarController.showEffects();
			break;
		case R.id.edit_btn_tiltshift:
			panel = toolbarController.showTiltShift();
			break;
		case R.id.edit_btn_adjust:
			panel = toolbarController.showAdjust();
			// For adjust, crop and rotate the id becomes -1, which categoryForViewId maps to no
			// tool, so applyCategoryState does nothing for them here; those tools are keyed by the
			// edit_general_switch_* ids that onCategoryChanged receives.
			id = -1;
			break;
		case R.id.edit_btn_crop:
			panel = toolbarController.showCrop();
			id = -1;
			break;
		case R.id.edit_btn_rotate:
			panel = toolbarController.showRotate();
			id = -1;
			break;
		case R.id.edit_btn_decolor:
			panel = toolbarController.showDecolor();
			break;
		default:
			return;
		}
		releaseCategoryState(-1);
		applyCategoryState(id);
		bottomToolbar.removeAllViews();
		bottomToolbar.addView(panel);
		currentCategoryButton = categoryButton;
		// The same time is passed to the panel manager as its last click time.
		categoryStartTime = System.currentTimeMillis();
		toolbarController.setLastClickTime(categoryStartTime);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_butn:
			if (editor.hasUndo()) {
				showDialog(EditActivity.DIALOG_SAVECHANGE);
			} else {
				finishWithResult(!editor.isNotSaved());
			}
			break;
		case R.id.edit_btn_crop:
		case R.id.edit_btn_adjust:
		case R.id.edit_btn_rotate:
		case R.id.edit_btn_tiltshift:
		case R.id.edit_btn_effects:
		case R.id.edit_btn_decolor:
			// Category buttons hide the undo/redo bar, animate into category mode, copy the button
			// text into the title and show the matching panel.
			operationLayout.setVisibility(View.GONE);
			animateToCategory();
			if (v instanceof TextView) {
				TextView tv = (TextView) v;
				categoryTitle.setText(tv.getText());
				switchCategory(tv);
			}
			break;
		// Cancel drops the crop box and the tilt-shift overlay, resets effects and reloads the
		// image with false before redrawing the preview and leaving the category.
		case R.id.edit_cancel:
			takeGridRect();
			if (tiltShiftView != null) {
				middleLayout.removeView(tiltShiftView);
				tiltShiftView = null;
			}
			editor.resetEffects();
			editor.reloadImage(false);
			editor.updatePreview();
			updateUndoRedo();
			resetEditState();
			break;
		case R.id.edit_ok:
			// The crop rectangle is applied only if the crop view was visible; editor.save() then
			// commits the change before effects are reset and the undo bar is refreshed.
			Rect newRect = takeGridRect();
			if (newRect != null) {
				editor.applyCrop(newRect, cropView.getCurrentCropType());
			}
			if (tiltShiftView != null) {
				middleLayout.removeView(tiltShiftView);
				tiltShiftView = null;
			}

			editor.save();

			editor.resetEffects();
			updateUndoRedo();
			resetEditState();
			break;
		case R.id.undo_butn:
			if (editor.hasUndo()) {
				editor.undo();
				editor.resetEffects();
				updateUndoRedo();
			}
			break;
		case R.id.redo_butn:
			if (editor.hasRedo()) {
				editor.redo();
				editor.resetEffects();
				updateUndoRedo();
			}
			break;
		case R.id.save_butn:
			AnalyticsUtil.logAnalyticsGroupEvent("Edit", "save");
			// Exports as a new file only when there are unsaved changes and undo history;
			// otherwise it finishes, with a true result when the editor reports it is saved.
			if (editor.isNotSaved() && editor.hasUndo()) {
				applyAndSave(true);
			} else {
				finishWithResult(!editor.isNotSaved());
			}
			break;
		default:
		}
	}

	/**
	 * Update undo status and redo status.
	 */
	public void updateUndoRedo() {
		operationLayout.setVisibility(View.VISIBLE);
		View btn = operationLayout.findViewById(R.id.redo_butn);
		if (editor.hasRedo()) {
			btn.setEnabled(true);
		} else {
			btn.setEnabled(false);
		}
		btn = operationLayout.findViewById(R.id.undo_butn);
		if (editor.hasUndo()) {
			btn.setEnabled(true);
		} else {
			btn.setEnabled(false);
		}

		if (!editor.hasRedo() && !editor.hasUndo()) {
			operationLayout.setVisibility(View.GONE);
		} else {
			operationLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Leaves category mode: hides the crop view and decolor point, clears decolorMode and the
	 * current button, animates back and tells the panel manager to go back.
	 */
	public void resetEditState() {
		if (cropView.getVisibility() == View.VISIBLE) {
			cropView.setVisibility(View.GONE);
		}

		animateBackToMain();

		decolorMode = false;
		currentCategoryButton = null;
		if (decolorPointView != null && decolorPointView.getVisibility() != View.GONE) {
			decolorPointView.setVisibility(View.GONE);
		}
		toolbarController.goBack();
	}

	/**
	 * Animate to category from general editing operations.
	 */
	private void animateToCategory() {
		// Hide top
		topLayout.setVisibility(View.GONE);
		// The top bar is hidden at once; its push-out animation keeps its end state through
		// setFillAfter.
		topLayout.clearAnimation();
		Animation push = AnimationUtils.loadAnimation(this, R.anim.push_top_out);
		push.setFillAfter(true);
		topLayout.startAnimation(push);

		bottomBar.clearAnimation();
		middleLayout.clearAnimation();
		bottomToolbarLayout.clearAnimation();

		// Read before the layout pass that follows hiding the top bar, so translating from this
		// offset to 0 starts the middle area where it was drawn. For example, a top of 120 px
		// slides up 120 px over 300 ms.
		cropLayoutOffset = middleLayout.getTop();
		TranslateAnimation transAni = new TranslateAnimation(0, 0, cropLayoutOffset, 0);
		transAni.setDuration(300);
		transAni.setFillAfter(true);
		middleLayout.startAnimation(transAni);

		Animation anim = AnimationUtils.loadAnimation(this, R.anim.push_bottom_in);
		bottomToolbarLayout.startAnimation(anim);
		anim.setFillAfter(true);
		// The tool panel stays invisible while sliding in and becomes visible when the animation
		// ends.
		bottomToolbarLayout.setVisibility(View.INVISIBLE);
		anim.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				bottomToolbarLayout.setVisibility(View.VISIBLE);
			}
		});

		// The main bottom bar slides out at the same time.
		anim = AnimationUtils.loadAnimation(this, R.anim.push_bottom_out);
		anim.setFillAfter(true);
		bottomBar.startAnimation(anim);
	}

	/**
	 * Animate back to general editing operations from category.
	 */
	private void animateBackToMain() {
		// The middle area slides down by cropLayoutOffset while the tool panel slides out; only
		// then does the main bottom bar slide in.
		topLayout.clearAnimation();

		Animation push = AnimationUtils.loadAnimation(this, R.anim.push_top_in);
		push.setFillAfter(true);
		TranslateAnimation transAni = new TranslateAnimation(0, 0, 0, cropLayoutOffset);
		transAni.setDuration(300);
		transAni.setFillAfter(true);
		middleLayout.startAnimation(transAni);

		final Animation anim = AnimationUtils.loadAnimation(this, R.anim.push_bottom_out);
		anim.setFillAfter(true);
		bottomBar.setVisibility(View.INVISIBLE);
		bottomToolbarLayout.startAnimation(anim);
		anim.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				final Animation secondAnim = AnimationUtils.loadAnimation(EditActivity.this, R.anim.push_edit_bottom_in);
				secondAnim.setFillAfter(true);
				bottomBar.startAnimation(secondAnim);

				secondAnim.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationStart(Animation animation) {
					}

					public void onAnimationRepeat(Animation animation) {
					}

					// Visibilities are restored and every animation is cleared at the end, so the
					// top bar's return to layout takes over from the middle area's translation.
					public void onAnimationEnd(Animation animation) {
						topLayout.setVisibility(View.VISIBLE);
						bottomBar.setVisibility(View.VISIBLE);

						bottomToolbarLayout.setVisibility(View.GONE);

						bottomBar.clearAnimation();
						bottomToolbarLayout.clearAnimation();
						middleLayout.clearAnimation();
					}
				});
			}
		});
	}

	/**
	 * Save image.
	 * 
	 * @param createNew
	 *            If a new image to be saved?
	 */
	private void applyAndSave(boolean createNew) {
		// A pending crop is applied and the tilt-shift overlay removed before exporting.
		Rect newRect = takeGridRect();
		if (newRect != null) {
			editor.applyCrop(newRect, cropView.getCurrentCropType());
		}
		if (tiltShiftView != null) {
			middleLayout.removeView(tiltShiftView);
			tiltShiftView = null;
		}

		editor.exportImage(createNew);
	}

	/**
	 * @return The new grid rectangle.
	 */
	private Rect takeGridRect() {
		// Returns null when the crop view is not visible. It also hides the view, so a second call
		// returns null.
		Rect newRect = null;
		if (cropView.getVisibility() == View.VISIBLE) {
			newRect = cropView.getGridRect();
			cropView.setVisibility(View.GONE);
		}
		return newRect;
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (reviewManager != null) {
			reviewManager.pauseBanner();
		}
	}

	/**
	 * Show progress information during handling image editing operation, like saving, applying
	 * crop.
	 */
	public void showSaveProgress() {
		// Also used by onImageChanged and onExported; while visible, the overlay blocks touches.
		if (saveProgressView != null) {
			saveProgressView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Hide progress information during image editing operation.
	 */
	public void hideSaveProgress() {
		if (saveProgressView != null) {
			saveProgressView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onCategoryChanged(View oldCategory, View newCategory, boolean byUser) {
		if (byUser) {
			releaseCategoryState(oldCategory != null ? oldCategory.getId() : -1);
			applyCategoryState(newCategory != null ? newCategory.getId() : -1);
		}
	}

	/**
	 * Adjust shows the seek bar when one exists and the editor has effects, and otherwise resets
	 * the adjust panel. Crop fits the crop view to the image bounds and the current crop rectangle
	 * and fades it in over 1000 ms; with no crop rectangle it resets the effect state. Tilt-shift
	 * rebuilds the overlay from the editor's stored settings, but only after a non-zero mode has
	 * been chosen.
	 */
	private void applyCategoryState(int categoryId) {
		PhotoEditor.EditTool tool = categoryForViewId(categoryId);
		if (tool != null) {
			switch (tool) {
			case DECOLOR:
				boolean hasDecolorPaint = (editor.getAdjustParams() != null);
				if (hasDecolorPaint) {
				}
				break;
			case GENERAL_ADJUST:
				if (adjustSeekBar != null && editor.hasEffects()) {
					adjustSeekBar.setVisibility(View.VISIBLE);
				} else {
					toolbarController.resetAdjustState();
				}
				break;
			case GENERAL_CROP:
				cropView.setCropRectChangedByUser(false);
				cropView.setImageScaleRatio(editor.getScale());
				Rect cropRect = editor.getCropRect();
				if (cropRect != null) {
					Rect bounds = editor.getImageRect();
					cropView.setImageBounds(bounds.left, bounds.top, bounds.right, bounds.bottom, cropRect);
					cropView.setVisibility(View.VISIBLE);
					AlphaAnimation alpha = new AlphaAnimation(0, 1);
					alpha.setDuration(1000);
					cropView.setAnimation(alpha);
					// Reset the crop type if current preview image has been rotated
					if (editor.isRotated90()) {
						cropView.resetCropType();
					}
				} else {
					toolbarController.resetEffectState();
				}
				break;
			case TILTSHIFT:
				if (tiltShiftMode != 0) {
					CropState ts = editor.getEffectSettings();
					if (ts != null) {
						if (tiltShiftView != null) {
							middleLayout.removeView(tiltShiftView);
							tiltShiftView = null;
						}
						Rect imageRect = editor.getImageRect();
						// The mode is taken from the stored settings so the rebuilt overlay
						// matches them.
						tiltShiftMode = ts.getType();
						if (imageRect != null) {
							tiltShiftView = new TiltShiftView(this, tiltShiftMode, this, false, null);
							tiltShiftView.setInitialTsParam(ts);
							// The overlay is sized and placed to cover the image rectangle
							// exactly.
							RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(imageRect.width(), imageRect.height());
							params.leftMargin = imageRect.left;
							params.topMargin = imageRect.top;
							middleLayout.addView(tiltShiftView, params);
						}
					}
				}

				break;
			default:
				break;
			}
		}
	}

	/**
	 * Decolor hides the point and tilt-shift removes the overlay. Crop hides the crop view with a
	 * 300 ms fade and commits the rectangle through applyCrop only if the user changed it.
	 */
	private void releaseCategoryState(int categoryId) {
		PhotoEditor.EditTool tool = categoryForViewId(categoryId);
		if (tool != null) {
			switch (tool) {
			case DECOLOR:
				if (decolorPointView != null && decolorPointView.getVisibility() != View.GONE) {
					decolorPointView.setVisibility(View.GONE);
				}
				break;
			case GENERAL_CROP:
				Rect rect = takeGridRect();
				if (rect != null) {
					AlphaAnimation alpha = new AlphaAnimation(1, 0);
					alpha.setDuration(300);
					cropView.setAnimation(alpha);
				}
				if (cropView.isCropRectChangedByUser()) {
					editor.applyCrop(rect, cropView.getCurrentCropType());
				}
				break;
			case TILTSHIFT:
				if (tiltShiftView != null) {
					if (middleLayout != null) {
						middleLayout.removeView(tiltShiftView);
						tiltShiftView = null;
					}
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Maps a view id to its edit tool; -1 and any id not listed give null, which both callers
	 * treat as no tool.
	 */
	private PhotoEditor.EditTool categoryForViewId(int viewId) {
		PhotoEditor.EditTool tool = null;
		switch (viewId) {
		case R.id.edit_btn_effects:
			tool = PhotoEditor.EditTool.EFFECTS;
			break;
		case R.id.edit_btn_tiltshift:
			tool = PhotoEditor.EditTool.TILTSHIFT;
			break;
		case R.id.edit_btn_decolor:
			tool = PhotoEditor.EditTool.DECOLOR;
			break;
		case R.id.edit_general_switch_rotate:
			tool = PhotoEditor.EditTool.GENERAL_ROTATE;
			break;
		case R.id.edit_general_switch_crop:
			tool = PhotoEditor.EditTool.GENERAL_CROP;
			break;
		case R.id.edit_general_switch_adjust:
			tool = PhotoEditor.EditTool.GENERAL_ADJUST;
			break;
		default:
			break;
		}
		return tool;
	}

	@Override
	public void onExported(String imagePath) {
		showSaveProgress();
	}

	@Override
	public void onEditFinished(boolean success, String imagePath) {
		hideSaveProgress();
		if (!success) { // save failed, tell user
			Toast.makeText(this, String.format(getResources().getString(R.string.edit_save_failed), imagePath), Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, getResources().getString(R.string.edit_save_ok) + imagePath, Toast.LENGTH_LONG).show();
			cropView.clearCropType();
			toolbarController.resetSelection();

			finishWithResult(true);

			ActivityStack.finishAllOf(NewGalleryActivity.class);
			Intent intent = new Intent(this, NewGalleryActivity.class);
			intent.putExtra("comeMode", "Capture");
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(intent);
		}
	}

	/**
	 * A result is set only when the activity was started for one; success carries image_position
	 * 0. When the ad placement is allowed and the ad is ready, the ad is shown and finish() is not
	 * called here.
	 */
	private void finishWithResult(boolean gotImage) {
		if (getCallingActivity() != null) {
			if (gotImage) {
				// pass result back
				Intent intent = new Intent();
				intent.putExtra("image_position", 0);
				setResult(RESULT_OK, intent);
			} else {
				setResult(RESULT_CANCELED);
			}
		}

		if (reviewManager != null && reviewManager.checkAdPlacement("EditActivity") && reviewManager.isAdReady(AdManager.AdPlacement.autoReview)) {
			reviewManager.showAd(true, AdManager.AdPlacement.autoReview);
		} else {
			finish();
		}
	}

	/**
	 * Change decolor point's position.
	 * 
	 * @param marginLeft
	 *            The margin from left border of parent layout.
	 * @param marginTop
	 *            The margin from top border of parent layout.
	 */
	private void setDecolorPointPosition(int marginLeft, int marginTop) {
		// The first placement also makes the point visible.
		if (decolorPointView.getVisibility() != View.VISIBLE) {
			decolorPointView.setVisibility(View.VISIBLE);
		}
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) decolorPointView.getLayoutParams();
		params.leftMargin = marginLeft;
		params.topMargin = marginTop;
		decolorPointView.setLayoutParams(params);
	}

	/**
	 * Each panel item carries an EditItem tag that chooses the editor call. After any item, tagged
	 * or not, the panel manager is told which view was selected.
	 */
	private final View.OnClickListener toolbarClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			EditItem item = (EditItem) v.getTag();
			if (item != null) {
				switch (item.getView()) {
				case EFFECT:
					editor.setLevelS(item.getStrength());
					// The item's position in its parent is stored so the panel can restore its
					// scroll or selection.
					ViewGroup candidates = (ViewGroup) v.getParent();
					if (candidates != null) {
						toolbarController.setGeneralScroll(candidates.indexOfChild(v));
					}
					break;
				case BEAUTY:
					editor.setLevelT(item.getStrength());
					ViewGroup items = (ViewGroup) v.getParent();
					if (items != null) {
						toolbarController.setEffectPosition(items.indexOfChild(v));
					}
					break;
				case ADJUST:
					// Integer.MIN_VALUE again means no value, giving the midpoint 50. Indices 0 to
					// 3 pick the thumb for brightness, contrast, saturation and sharpness.
					byte adjustIdx = (byte) item.getIndex();
					int level = editor.getEffectLevel(adjustIdx);
					if (level == Integer.MIN_VALUE) {
						level = 50;
					}
					if (adjustSeekBar != null) {
						adjustSeekBar.setProgress(level);
						// The tag is read back in onStartTrackingTouch to learn which adjustment
						// the drag changes.
						adjustSeekBar.setTag(item);

						int thumb = 0;
						switch (adjustIdx) {
						case 0:
							thumb = R.drawable.edit_adjust_bright;
							break;
						case 1:
							thumb = R.drawable.edit_adjust_contrast;
							break;
						case 2:
							thumb = R.drawable.edit_adjust_saturation;
							break;
						case 3:
							thumb = R.drawable.edit_adjust_sharp;
							break;
						default:
						}
						adjustSeekBar.setThumb(getResources().getDrawable(thumb));
						adjustSeekBar.setVisibility(View.VISIBLE);
					}

					final ViewGroup adjusts = (ViewGroup) v.getParent();
					if (adjusts != null) {
						toolbarController.setAdjustPosition(adjusts.indexOfChild(v));
					}
					break;
				case ROTATE:
					editor.rotate(item.getAmount());
					break;
				case FLIP:
					editor.flip(item.getLevel());
					break;
				case CROP:
					// Index -1 clears the crop and hides the crop view; editor.onResume() pairs
					// with the onPause called when a crop type is chosen.
					if (-1 == item.getIndex()) {
						editor.applyCrop((Rect) null, (CropView.CropType) null);
						cropView.setVisibility(View.GONE);
						editor.onResume();
					} else {
						// Check if previewSize is too small
						BitmapUtils.Size2 previewSize = editor.getPreviewSize();
						// A preview 10 px or less on either side, for example 8 x 400, is too
						// small to crop, so the user is told and the panel is reset.
						if (previewSize != null && (previewSize.width <= 10 || previewSize.height <= 10)) {
							showToast(R.string.edit_crop_min);
							toolbarController.resetEffectState();
						} else {
							Rect imageBounds = editor.getImageRect();
							cropView.setCropRectChangedByUser(true);
							cropView.setCropTypeBounds(imageBounds.left, imageBounds.top, imageBounds.right, imageBounds.bottom,
									(byte) (item.getIndex()));
							cropView.setVisibility(View.VISIBLE);
							editor.onPause();
						}
					}

					ViewGroup crops = (ViewGroup) v.getParent();
					if (crops != null) {
						toolbarController.setRotatePosition(crops.indexOfChild(v));
					}
					break;

				case DECOLOR:
					// Level 0 hides the point and sets type 0. For other levels, if the editor
					// already has point parameters only the type changes. Otherwise the point is
					// placed at the visible rectangle's center: center (540, 900), a 60 x 60 point
					// and an offset of 75 give margins (510, 795); the effect then starts at 50,
					// 50.
					decolorMode = true;
					decolorLevel = item.getIndex();
					if (decolorLevel == 0) {
						if (decolorPointView != null && decolorPointView.getVisibility() != View.GONE) {
							decolorPointView.setVisibility(View.GONE);
						}
						editor.setAdjustType(decolorLevel);
					} else {
						if (editor.getAdjustParams() != null) {
							editor.setAdjustType(decolorLevel);
						} else {
							Rect preview = editor.getVisibleRect();
							if (preview != null) {
								setDecolorPointPosition(preview.centerX() - pointWidth / 2, preview.centerY() - statusBarOffset - pointHeight / 2);
							}
							editor.applyPointEffectMode(decolorLevel, 50.0F, 50.0F, true);
						}
					}
					break;
				case TILTSHIFT:
					if (tiltShiftView != null) {
						middleLayout.removeView(tiltShiftView);
						tiltShiftView = null;
					}
					// Mode 0 clears the editor's tilt-shift settings; any other mode gets a new
					// overlay over the image, and the mode is kept for applyCategoryState.
					tiltShiftMode = item.getIndex();
					if (tiltShiftMode == 0) {
						editor.setEffectSettings((CropState) null);
					} else {
						Rect imageRect = editor.getImageRect();
						if (imageRect != null) {
							tiltShiftView = new TiltShiftView(EditActivity.this, item.getIndex(), EditActivity.this, false, null);
							RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(imageRect.width(), imageRect.height());
							params.leftMargin = imageRect.left;
							params.topMargin = imageRect.top;
							middleLayout.addView(tiltShiftView, params);
						}
					}

					break;

				default:
					break;
				}
			}
			toolbarController.onItemSelected(v);
		}
	};

	@Override
	public void onImageChanged() {
		loading = true;
		showSaveProgress();
	}

	@Override
	public void onLoaded(boolean success) {
		hideSaveProgress();

		if (reviewView != null) {
			middleLayout.removeView(reviewView);
			reviewView = null;
		}
		if (reviewManager != null) {
			reviewManager.release();
			reviewManager = null;
		}
		reviewManager = new AdManager(this, new AdManager.AdReadyListener() {

			@Override
			public void onReady() {
				reviewView = reviewManager.createBannerView(new AdManager.AdCloseListener() {

					@Override
					public void onClose() {
						if (reviewView != null) {
							reviewView.setVisibility(View.GONE);
						}
					}
				});

				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.CENTER_HORIZONTAL);
				if (reviewView != null) {
					middleLayout.addView(reviewView, params);
				}
			}
		});

		if (success) {
			editor.updatePreview();
		} else {
			Toast.makeText(this, String.format(getResources().getString(R.string.edit_load_error), ""), Toast.LENGTH_LONG).show();
			finishWithResult(false);
		}
		loading = false;
	}

	/**
	 * Debounces user drags: each change cancels the pending MSG_ADJUST and posts a new one 40 ms
	 * later, so the editor updates only when the thumb rests for 40 ms.
	 */
	private final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
		// Stays -1 outside a drag, so progress set from code posts nothing.
		private byte adjustType = -1;

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (fromUser && adjustType >= 0) {
				if (handler.hasMessages(MSG_ADJUST)) {
					handler.removeMessages(MSG_ADJUST);
				}
				handler.sendMessageDelayed(handler.obtainMessage(MSG_ADJUST, adjustType, 0), 40);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			EditItem item = (EditItem) seekBar.getTag();
			if (item != null) {
				adjustType = (byte) item.getIndex();
			}
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			if (handler.hasMessages(MSG_ADJUST)) {
				handler.removeMessages(MSG_ADJUST);
				// Releasing the thumb sends a pending update at once instead of waiting the 40 ms;
				// if nothing is pending, nothing is sent.
				handler.sendMessage(handler.obtainMessage(MSG_ADJUST, adjustType, 0));
			}
			adjustType = -1;
		}
	};

	/**
	 * Get a notification of the change in the crop rectangle.
	 * 
	 * @param displayedRect
	 *            Currently displayed rectangle
	 * @param newRect
	 *            The new generated rectangle
	 */
	@Override
	public void onCropRectChanged(Rect displayedRect, Rect newRect) {
		// The crop view's background is redrawn from the cropped bitmap only when
		// editor.hasHistory(true, true) reports true and the crop returns a bitmap.
		if (editor.hasHistory(true, true)) {
			Bitmap image = editor.cropBitmap(displayedRect, newRect);
			if (image != null) {
				cropView.setCropViewBackgroundBitmap(image);
			}
		}
		cropUnchanged = (displayedRect != null && displayedRect.equals(newRect));
	}

	@Override
	public boolean onEditTouch(MotionEvent event) {
		boolean consumed = false;
		if (currentCategoryButton == null || currentCategoryButton.getId() != R.id.edit_btn_decolor || !decolorMode || decolorPointView == null) {
			// In unrelated edit mode. Just ignore.
		} else {
			// set point position if decolor mode
			int marginX = (int) (event.getRawX() - pointWidth / 2.0F);
			int marginY = (int) (event.getRawY() - statusBarOffset - pointHeight / 2.0F);
			setDecolorPointPosition(marginX, marginY);
			editor.applyPointEffect(decolorLevel, event.getX(), event.getY());
			consumed = true;
		}
		return consumed;
	}

	@Override
	public void onStateChanged(CropState tsSettings) {
		if (handler.hasMessages(MSG_TILTSHIFT)) {
			handler.removeMessages(MSG_TILTSHIFT);
		}
		handler.sendMessageDelayed(handler.obtainMessage(MSG_TILTSHIFT, 0, 0, tsSettings), 100);
	}

	private class EditHandler extends Handler {
		/**
		 * The activity is held through a weak reference, and the tilt-shift and adjust cases check
		 * it before using the editor.
		 */
		private final WeakReference activityRef;

		private EditHandler(EditActivity page) {
			activityRef = new WeakReference(page);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_TILTSHIFT:
				EditActivity page = (EditActivity) activityRef.get();
				if (page != null) {
					page.editor.setEffectSettings((CropState) msg.obj);
				}
				break;
			case MSG_SHOW_TOAST:
				saveTask.setImagePath(editor.getImagePath());
				saveTask.performShare();
				break;
			case MSG_ADJUST:
				page = (EditActivity) activityRef.get();
				if (adjustSeekBar != null && page != null) {
					// Applies the seek bar's progress at handling time with the adjust index
					// carried in arg1.
					page.editor.setEffectLevel(page.adjustSeekBar.getProgress(), (byte) msg.arg1);
				}
				break;
			default:
			}
		}
	}
}
