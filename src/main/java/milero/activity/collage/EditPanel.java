/*
 * Drives the collage editor's bottom panel: thumbnail strips for templates, size ratios and four
 * background kinds, plus edge and rounding seek bars, all reporting picks through one
 * EditListener. The constructor binds views and calls loadData, which builds item lists from a
 * CollageBuilder and appends image paths found in folders on external storage. loadTemplateThumbs
 * renders bitmaps on a background thread and then fills the strips on the UI thread through
 * populateSlots. Image-background and freedom thumbnails live one at a time: loading either
 * recycles and nulls the other, and a null list is what lets its loader run again.
 */
package milero.activity.collage;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PaintFlagsDrawFilter;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.camera.anim.ApplicationUtils;
import com.camera.anim.BitmapUtils;
import com.camera.anim.BitmapUtils.Size2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import milero.activity.PuzzleActivity;
import milero.activity.R;
import milero.activity.collage.CollageBuilder.AbstractCollageDrawable;
import milero.activity.collage.CollageBuilder.RatioThumb;

public class EditPanel {
    /**
     * Four dp in pixels; used as strip item padding and as the inset of the add-photo tile.
     */
    public static final float GRID_SPACING = ApplicationUtils.getDensity() * 4;
    private RotateSeekBar edgeSeekBar;
    private RotateSeekBar roundSeekBar;
    /**
     * Last index picked in each background strip, set both by the strips' listeners and by the
     * matching set…Selection methods.
     */
    private int styleBgIndex;
    private int imageBgIndex;
    private int colorBgIndex;
    /**
     * clickListener reselects this index after switching to mode position 3.
     */
    private int freedomBgIndex;
    /**
     * In mode position 1 the mode moves to position 3 and the last freedom pick is reselected; in
     * any other position the panel is set to GONE (8).
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View view) {
            view.getId();
            if (modeController != null) {
                if (modeController.getPosition() == 1) {
                    modeController.setPosition(3);
                    freedomSlot.postSelect(freedomBgIndex);
                } else {
                    modeController.setPanelVisibility(8);
                }
            }
        }
    };
    // Cleared before progress is set from code, so that the resulting change is not reported.
    private boolean reportProgress = true;
    private ThumbnailStrip templateSlot;
    private ThumbnailStrip sizeSlot;
    private ThumbnailStrip styleBgSlot;
    private ThumbnailStrip colorBgSlot;
    private ThumbnailStrip imageBgSlot;
    private ThumbnailStrip freedomSlot;
    private EditModeController modeController;
    private int categoryIndex;
    private CollageToolsController toolTabs;
    private ViewGroup categoryLayout;
    private ViewGroup editLayout;
    private Button backButton;
    private PuzzleActivity activity;
    private EditListener listener;
    /**
     * The view last added by showTab; its tag is compared with the next tab's tag to pick a slide
     * direction.
     */
    private View currentTab;
    /**
     * Seek bar progress that maps to an edge value of zero; resetSeekBars sets it to index × 8.
     */
    private float progressOffset = 16;
    private CollageBuilder dataSource;
    /**
     * Square thumbnail size in pixels from computeCellSize, shared by every strip and every
     * generated thumbnail.
     */
    private Size2 cellSize;
    /**
     * Paths of the user's photos; each becomes one cropped thumbnail in the freedom strip.
     */
    private ArrayList userImages;
    private ArrayList templateItems;
    private ArrayList categoryItems;
    /**
     * Frame image path lists; loadData appends files found on external storage, and both loadData
     * and release lock each list on itself.
     */
    private ArrayList sideFrames;
    private ArrayList innerFrames;
    private ArrayList freedomFrames;
    /**
     * Palette for the colour strip; colorValues holds a clone, so lookups keep working from that
     * copy.
     */
    private int[] defaultColors = {-1, -256, -65536, -3355444, -5312786, -6737204, -16776978, -16711936, -16777216};
    private int[] colorValues;
    private List templateThumbs;
    private List categoryThumbs;
    private List colorThumbs;
    /**
     * Null means not loaded; loadImageThumbs runs only in that state.
     */
    private List imageBgThumbs;
    private List styleBgThumbs;
    /**
     * Null means not loaded; loadFreedomThumbs runs only in that state, and loadData leaves it
     * null so the first call loads.
     */
    private List freedomThumbs;
    private Bitmap borderBitmap;

    /**
     * Must run on the UI thread with the activity's layout already set, since views are found by
     * id. The back button shows the category bar and slides it in, and the edit layout is hidden
     * when that animation ends. Only freedomSlot has fill mode turned off.
     */
    public EditPanel(PuzzleActivity puzzleActivity, int index) {
        activity = puzzleActivity;
        categoryIndex = index;
        categoryLayout = (ViewGroup) puzzleActivity.findViewById(R.id.collage_bottom_category_layout);
        editLayout = (ViewGroup) puzzleActivity.findViewById(R.id.collage_edit_layout);
        backButton = (Button) puzzleActivity.findViewById(R.id.edit_tools_back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                categoryLayout.setVisibility(View.VISIBLE);
                animateIn(categoryLayout);
            }
        });
        templateSlot = new ThumbnailStrip(puzzleActivity, R.id.edit_view_template_view, R.id.edit_view_template_container);
        sizeSlot = new ThumbnailStrip(puzzleActivity, R.id.edit_view_size_view, R.id.edit_view_size_container);
        styleBgSlot = new ThumbnailStrip(puzzleActivity, R.id.edit_view_style_bg_view, R.id.edit_view_style_bg_container);
        colorBgSlot = new ThumbnailStrip(puzzleActivity, R.id.edit_view_color_bg_view, R.id.edit_view_color_bg_container);
        imageBgSlot = new ThumbnailStrip(puzzleActivity, R.id.edit_view_image_bg_view, R.id.edit_view_image_bg_container);
        freedomSlot = new ThumbnailStrip(puzzleActivity, R.id.edit_view_freedom_bg_view, R.id.edit_view_freedom_bg_container);
        freedomSlot.setFillMode(false);
        modeController = new EditModeController(puzzleActivity);
        toolTabs = new CollageToolsController(puzzleActivity, this);
        loadData();
    }

    /**
     * Attaches a slide-left-out animation to the view; the edit layout becomes visible only when
     * that animation ends.
     */
    private void animateOut(View view) {
        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.push_left_out);
        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                editLayout.setVisibility(View.VISIBLE);
            }
        });
        view.setAnimation(animation);
    }

    /**
     * Reverse of animateOut: slides the view in from the right and hides the edit layout when the
     * animation ends.
     */
    private void animateIn(View view) {
        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.push_right_in);
        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                editLayout.setVisibility(View.INVISIBLE);
            }
        });
        view.setAnimation(animation);
    }

    public void setToolsEnabled(boolean enabled) {
        toolTabs.setAdjustSelected(enabled);
    }

    /**
     * Builds the template and ratio items for the current category, then appends files listed from
     * three hidden folders under external storage to the builder's side, inner and freedom lists,
     * each under a lock on that list. The template, category, style, image and colour thumbnail
     * lists start empty but non-null, so loadImageThumbs stays idle until something nulls
     * imageBgThumbs.
     */
    private void loadData() {
        String path = Environment.getExternalStorageDirectory().getPath();
        cellSize = computeCellSize(activity);
        dataSource = new CollageBuilder(activity, cellSize);
        templateItems = dataSource.createCollageDrawables(categoryIndex);
        categoryItems = dataSource.createRatioThumbs();
        sideFrames = dataSource.getSideImages();
        if (sideFrames != null) {
            synchronized (sideFrames) {
                String sidePath = path + "/MileRo/.side";
                ArrayList paths = dataSource.listImagePaths(sidePath);
                sideFrames.addAll(paths);
            }
        }
        innerFrames = dataSource.getInnerImages();
        if (innerFrames != null) {
            synchronized (innerFrames) {
                String innerPath = path + "/MileRo/.inner";
                ArrayList paths = dataSource.listImagePaths(innerPath);
                innerFrames.addAll(paths);
            }
        }
        colorValues = defaultColors.clone();
        freedomFrames = dataSource.getFreedomImages();
        if (freedomFrames != null) {
            synchronized (freedomFrames) {
                String freedomPath = path + "/MileRo/.freedom";
                ArrayList paths = dataSource.listImagePaths(freedomPath);
                freedomFrames.addAll(paths);
            }
        }
        templateThumbs = new CopyOnWriteArrayList();
        categoryThumbs = new CopyOnWriteArrayList();
        styleBgThumbs = new CopyOnWriteArrayList();
        imageBgThumbs = new CopyOnWriteArrayList();
        colorThumbs = new CopyOnWriteArrayList();
    }

    /**
     * Only tabs 0, 1 and 2 yield a view. The direction comes from comparing the string tags of the
     * new and current tab views: if the new tag sorts later, the old view gets push_left_out and
     * the new one push_left_in; otherwise both use the right-hand pair. Integer.MIN_VALUE means no
     * animation, used for the first tab shown or when either tag is null. Example: tags "a" then
     * "b" slide left.
     */
    public void showTab(int tab) {
        int inAnimation = Integer.MIN_VALUE;
        View view = null;
        String currentTag;
        String tag;
        switch (tab) {
            case 0:
                view = toolTabs.showTemplateTools();
                break;
            case  1:
                view = toolTabs.showFreedomTools();
                break;
            case 2:
                view = toolTabs.showErectTools();
                break;
        }
        int outAnimation;
        if (currentTab != null) {
            tag = (String) view.getTag();
            currentTag = (String) currentTab.getTag();
            if (tag != null && currentTag != null) {
                if (tag.compareTo(currentTag) > 0) {
                    outAnimation = R.anim.push_left_in;
                } else {
                    outAnimation = R.anim.push_right_in;
                }
                if (tag.compareTo(currentTag) > 0) {
                    inAnimation = R.anim.push_left_out;
                } else {
                    inAnimation = R.anim.push_right_out;
                }
            } else {
                inAnimation = Integer.MIN_VALUE;
                outAnimation = Integer.MIN_VALUE;
            }
        } else {
            inAnimation = Integer.MIN_VALUE;
            outAnimation = Integer.MIN_VALUE;
        }
        currentTab = view;
        // The old tab view gets its exit animation before removeAllViews detaches it.
        if (categoryLayout.getChildCount() > 0) {
            View childAt = categoryLayout.getChildAt(0);
            if (childAt != null && inAnimation != Integer.MIN_VALUE) {
                childAt.setAnimation(AnimationUtils.loadAnimation(activity, inAnimation));
            }
        }
        if (outAnimation != Integer.MIN_VALUE) {
            view.setAnimation(AnimationUtils.loadAnimation(activity, outAnimation));
        }
        categoryLayout.removeAllViews();
        categoryLayout.addView(view);
    }

    /**
     * Uses the shorter screen side, fits as many 60dp columns as it can but at least five, then
     * takes three quarters of one column. Example: 1080 px at density 3 gives 180 px per 60dp, so
     * 6 columns of 180 px and a 135×135 cell; 480 px at density 1.5 gives a count of 5, columns of
     * 96 px and a 72 px cell.
     */
    private Size2 computeCellSize(Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int visibleWidth;
        if (displayMetrics.widthPixels < displayMetrics.heightPixels) {
            visibleWidth = displayMetrics.widthPixels;
        } else {
            visibleWidth = displayMetrics.heightPixels;
        }
        int count = visibleWidth / (int) (60.0F * ApplicationUtils.getDensity());
        if (count < 5) {
            count = 5;
        }
        // Integer division runs left to right: 1000 / 6 truncates to 166 before 166 × 3 / 4 gives
        // 124.
        int size = visibleWidth / count * 3 / 4;
        return new Size2(size, size);
    }

    /**
     * The mode controller gets the same listener, so both report to one receiver.
     */
    public void setListener(EditListener listener) {
        this.listener = listener;
        if (modeController != null) {
            modeController.setListener(listener);
        }
    }

    /**
     * Moves both bars to zero without reporting it and makes index × 8 the progress that maps to
     * edge 0. reportProgress is cleared only when a bar is not already at zero, because setting an
     * unchanged SeekBar value fires no change callback to set the flag back to true. The round
     * bar's check overwrites the edge bar's when both exist.
     */
    public void resetSeekBars(int index) {
        if (edgeSeekBar != null) {
            reportProgress = edgeSeekBar.getProgress() == 0;
            progressOffset = index * 8.0F;
            edgeSeekBar.setProgress(0);
        }
        if (roundSeekBar != null) {
            reportProgress = roundSeekBar.getProgress() == 0;
            roundSeekBar.setProgress(0);
        }
    }

    public void setUserImages(ArrayList images) {
        userImages = images;
    }

    /**
     * Runs only while freedomThumbs is null and makes it non-null at once, so a second call during
     * loading does nothing. In the background it recycles and nulls the image-background
     * thumbnails, then builds the freedom list in order: frame bitmaps from the builder, one
     * cropped photo per user image, and last an add-photo tile. The strip is filled afterwards on
     * the UI thread.
     */
    public void loadFreedomThumbs() {
        if (freedomThumbs == null) {
            freedomThumbs = new CopyOnWriteArrayList();
            freedomSlot.clearItems();
            new AsyncTask() {
                protected Object doInBackground(Object[] objArr) {
                    return loadInBackground((Void[]) objArr);
                }

                protected void onPostExecute(Object obj) {
                    finishLoad((Void) obj);
                }

                protected Void loadInBackground(Void... voidArr) {
                    recycleBitmaps(imageBgThumbs);
                    imageBgThumbs = null;
                    freedomThumbs.clear();
                    int photoWidth;
                    if (dataSource != null) {
                        freedomThumbs = dataSource.loadBitmaps(3, freedomFrames);
                        if (userImages != null) {
                            Iterator it = userImages.iterator();
                            while (it.hasNext()) {
                                String str = (String) it.next();
                                // Example: a 135 px cell gives photos 101 px wide and 135 px tall.
                                photoWidth = (cellSize.width * 3) / 4;
                                freedomThumbs.add(dataSource.createCroppedPhoto(str, photoWidth, cellSize.height));
                            }
                        }
                        // Example: at density 3 GRID_SPACING is 12 px, so a 135 px cell yields a
                        // 123×123 add tile.
                        photoWidth = (cellSize.width - ((int) GRID_SPACING)) ;
                        freedomThumbs.add(dataSource.createAddPhotoBitmap(photoWidth, cellSize.height - ((int) GRID_SPACING)));
                    }
                    return null;
                }

                protected void finishLoad(Void voidR) {
                    super.onPostExecute(voidR);
                    setupSlot(freedomSlot, cellSize, freedomThumbs, new ItemListener() {
                        public void onItemClick(int i, View view) {
                            if (listener != null) {
                                listener.onFreedomPicked(i);
                                freedomBgIndex = i;
                            }
                        }

                        public void onItemReclick(int i, View view) {
                            removeFreedomAt(i);
                        }

                        // Indexes from freedomFrames.size() upward are user photos or the add
                        // tile, the range updateFreedomCount shakes; long presses on frame items
                        // do nothing.
                        public void onItemLongClick(int i, View view) {
                            if (i >= freedomFrames.size()) {
                                updateFreedomCount();
                            }
                        }
                    });
                    if (freedomThumbs != null) {
                        // The add tile is added last, so size − 1 selects it.
                        freedomSlot.setSelectedIndex(freedomThumbs.size() - 1);
                    }
                }
            }.execute(new Void[0]);
        }
    }

    /**
     * Mirrors loadFreedomThumbs: runs only while imageBgThumbs is null, recycles and nulls the
     * freedom thumbnails in the background, loads kind 1 bitmaps from innerFrames, then fills
     * imageBgSlot on the UI thread. Since loadData leaves imageBgThumbs non-null, this does
     * nothing until loadFreedomThumbs or recycleThumbs has nulled it.
     */
    public void loadImageThumbs() {
        if (imageBgThumbs == null) {
            imageBgThumbs = new ArrayList();
            imageBgSlot.clearItems();
            new AsyncTask() {
                protected Object doInBackground(Object[] objArr) {
                    return loadInBackground((Void[]) objArr);
                }

                protected void onPostExecute(Object obj) {
                    finishLoad((Void) obj);
                }

                protected Void loadInBackground(Void... voidArr) {
                    recycleBitmaps(freedomThumbs);
                    freedomThumbs = null;
                    if (dataSource != null) {
                        imageBgThumbs = dataSource.loadBitmaps(1, innerFrames);
                    }
                    return null;
                }

                protected void finishLoad(Void voidR) {
                    super.onPostExecute(voidR);
                    setupSlot(imageBgSlot, cellSize, imageBgThumbs, new ItemListener() {
                        public void onItemClick(int i, View view) {
                            if (listener != null) {
                                listener.onImageBgPicked(i);
                                imageBgIndex = i;
                            }
                        }
                    });
                }
            }.execute(new Void[0]);
        }
    }

    /**
     * Returns null for a missing or empty list; any other index is not clamped and must be in
     * range.
     */
    public RatioThumb getCategoryItem(int index) {
        if (categoryItems == null || categoryItems.isEmpty()) {
            return null;
        }
        return (RatioThumb) categoryItems.get(index);
    }

    public ArrayList getInnerFrames() {
        return innerFrames;
    }

    /**
     * An out-of-range index falls back to 0, which expects the list to hold at least one path;
     * getSideFrame, getColorValue and getFreedomFrame do the same. Example: index 7 on a five-item
     * list returns the first path.
     */
    public String getInnerFrame(int index) {
        if (index < 0 || index > innerFrames.size() - 1) {
            index = 0;
        }
        return (String) innerFrames.get(index);
    }

    public ArrayList getSideFrames() {
        return sideFrames;
    }

    public String getSideFrame(int index) {
        if (index < 0 || index > sideFrames.size() - 1) {
            index = 0;
        }
        return (String) sideFrames.get(index);
    }

    public int[] getColorValues() {
        return colorValues;
    }

    public int getColorValue(int index) {
        if (index < 0 || index > colorValues.length - 1) {
            index = 0;
        }
        return colorValues[index];
    }

    public ArrayList getFreedomFrames() {
        return freedomFrames;
    }

    public String getFreedomFrame(int index) {
        if (index < 0 || index > freedomFrames.size() - 1) {
            index = 0;
        }
        return (String) freedomFrames.get(index);
    }

    /**
     * Builds the strips' bitmaps off the UI thread, then calls populateSlots on it. Style
     * backgrounds are kind 0 from sideFrames. After that it fills either the freedom thumbnails,
     * when the mode position is 1 or the builder or mode controller is missing, or else kind 1
     * image backgrounds, so only one of those two lists is loaded here.
     */
    public void loadTemplateThumbs() {
        new AsyncTask() {
            protected Object doInBackground(Object[] objArr) {
                return loadInBackground((Void[]) objArr);
            }

            protected void onPostExecute(Object obj) {
                finishLoad((Void) obj);
            }

            protected Void loadInBackground(Void... voidArr) {
                borderBitmap =
                        BitmapFactory.decodeResource(activity.getResources(), R.drawable.collage_bottom_edit_item_seletor_border);
                templateThumbs = toNameList(templateItems);
                categoryThumbs = toCategoryNames(categoryItems);
                if (dataSource != null) {
                    styleBgThumbs = dataSource.loadBitmaps(0, sideFrames);
                }
                colorThumbs = createColorThumbs(defaultColors);
                if (dataSource == null || modeController == null || modeController.getPosition() == 1) {
                    int photoWidth;
                    if (dataSource != null) {
                        freedomThumbs = dataSource.loadBitmaps(3, freedomFrames);
                        if (userImages != null) {
                            Iterator it = userImages.iterator();
                            while (it.hasNext()) {
                                String str = (String) it.next();
                                photoWidth = (cellSize.width * 3) / 4;
                                Bitmap createCroppedPhoto = dataSource.createCroppedPhoto(str, photoWidth, cellSize.height);
                                if (freedomThumbs != null) {
                                    freedomThumbs.add(createCroppedPhoto);
                                } else {
                                    // If the frame load gave null, the task ends here without the
                                    // add tile; populateSlots still runs, and setupSlot leaves the
                                    // freedom strip unchanged.
                                    return null;
                                }
                            }
                        }
                    }
                    if (!(freedomThumbs == null || dataSource == null || cellSize == null)) {
                        photoWidth = (cellSize.width - ((int) GRID_SPACING)) ;
                        freedomThumbs.add(dataSource.createAddPhotoBitmap(photoWidth, cellSize.height - ((int) GRID_SPACING)));
                    }
                } else {
                    imageBgThumbs = dataSource.loadBitmaps(1, innerFrames);
                }
                return null;
            }

            protected void finishLoad(Void voidR) {
                super.onPostExecute(voidR);
                populateSlots();
            }
        }.execute(new Void[0]);
    }

    /**
     * Must run on the UI thread once the thumbnails exist: fills the template and size strips,
     * then the four background strips, and creates the seek bars the first time only.
     */
    private void populateSlots() {
        setupSlot(templateSlot, cellSize, templateThumbs, new ItemListener() {
            public void onItemClick(int i, View view) {
                if (listener != null) {
                    listener.onTemplatePicked(i);
                }
            }
        });
        setupSlot(sizeSlot, cellSize, categoryThumbs, new ItemListener() {
            public void onItemClick(int i, View view) {
                if (listener != null) {
                    listener.onSizePicked(i);
                }
            }
        });
        setupBackgroundSlots();
        setupSeekBars();
    }

    /**
     * Shakes every item from the first non-frame index to the last one. Example: 4 frames, 2
     * photos and the add tile make 7 thumbnails, so indexes 4 to 6 shake.
     */
    private void updateFreedomCount() {
        int size = this.freedomFrames.size();
        int size2 = this.freedomThumbs.size() - 1;
        this.freedomSlot.shakeRange(size, size2);
    }

    /**
     * The listener hears the index before the strip and list drop that item, so the index still
     * names the removed entry; the shaking range is then recomputed from the shorter list.
     */
    private void removeFreedomAt(int index) {
        if (this.listener != null) {
            this.listener.onFreedomRemoved(index);
        }
        this.freedomSlot.removeItem(index);
        this.freedomThumbs.remove(index);
        updateFreedomCount();
    }

    /**
     * Recycles the current template bitmaps and rebuilds the items as layout drawables in mode
     * position 1 or as collage drawables otherwise. It then re-renders them on the calling thread
     * and refills the template strip. The returned template count needs templateItems non-null,
     * which holds only when a builder exists.
     */
    public int selectCategory(int index) {
        categoryIndex = index;
        recycleBitmaps(templateThumbs);
        if (dataSource != null) {
            if (modeController == null || modeController.getPosition() == 1) {
                templateItems = dataSource.createLayoutDrawables(index);
            } else {
                templateItems = dataSource.createCollageDrawables(index);
            }
        }
        templateThumbs = toNameList(templateItems);
        setupSlot(templateSlot, cellSize, templateThumbs, new ItemListener() {
            public void onItemClick(int i, View view) {
                if (listener != null) {
                    listener.onTemplatePicked(i);
                }
            }
        });
        return templateItems.size();
    }

    /**
     * Renders each collage drawable to a bitmap in list order; a null list gives an empty list.
     */
    private List toNameList(ArrayList list) {
        List arrayList = new ArrayList();
        if (list != null) {
            Iterator it = list.iterator();
            while (it.hasNext()) {
                arrayList.add(((AbstractCollageDrawable) it.next()).renderBitmap());
            }
        }
        return arrayList;
    }

    /**
     * Same as toNameList for ratio thumbs, so strip index matches categoryItems index.
     */
    private List toCategoryNames(ArrayList list) {
        List arrayList = new ArrayList();
        if (list != null) {
            Iterator it = list.iterator();
            while (it.hasNext()) {
                arrayList.add(((RatioThumb) it.next()).createRatioBitmap());
            }
        }
        return arrayList;
    }

    /**
     * Draws one cell-sized ARGB_4444 tile per colour in array order, so strip index equals colour
     * index. The draw filter adds Paint's anti-alias and bitmap-filter flags (1 | 2). If rounding
     * the corners returns a new bitmap, the square one is recycled; a null or identical result
     * keeps the square one.
     */
    private List createColorThumbs(int[] colors) {
        List arrayList = new ArrayList();
        if (colors != null) {
            int i = cellSize.width;
            int i2 = cellSize.height;
            for (int i3 : colors) {
                Bitmap createBitmap = Bitmap.createBitmap(i, i2, Bitmap.Config.ARGB_4444);
                Canvas canvas = new Canvas(createBitmap);
                canvas.setDrawFilter(new PaintFlagsDrawFilter(0, 3));
                canvas.drawColor(i3);
                canvas.save();
                Bitmap roundCorners = BitmapUtils.roundCorners(createBitmap, 4);
                if (roundCorners == null || roundCorners == createBitmap) {
                    arrayList.add(createBitmap);
                } else {
                    createBitmap.recycle();
                    arrayList.add(roundCorners);
                }
            }
        }
        return arrayList;
    }

    /**
     * Fills the style, image, colour and freedom strips; each pick records its index only when a
     * listener is set. The freedom strip gets the same remove and long-press handling as in
     * loadFreedomThumbs and starts on its last item.
     */
    private void setupBackgroundSlots() {
        setupSlot(styleBgSlot, cellSize, styleBgThumbs, new ItemListener() {
            public void onItemClick(int i, View view) {
                if (listener != null) {
                    listener.onStyleBgPicked(i);
                    styleBgIndex = i;
                }
            }
        });
        setupSlot(imageBgSlot, cellSize, imageBgThumbs, new ItemListener() {
            public void onItemClick(int i, View view) {
                if (listener != null) {
                    listener.onImageBgPicked(i);
                    imageBgIndex = i;
                }
            }
        });
        setupSlot(colorBgSlot, cellSize, colorThumbs, new ItemListener() {
            public void onItemClick(int i, View view) {
                if (listener != null) {
                    listener.onColorBgPicked(i);
                    colorBgIndex = i;
                }
            }
        });
        setupSlot(freedomSlot, cellSize, freedomThumbs, new ItemListener() {
            public void onItemClick(int i, View view) {
                if (listener != null) {
                    listener.onFreedomPicked(i);
                    freedomBgIndex = i;
                }
            }

            public void onItemReclick(int i, View view) {
                removeFreedomAt(i);
            }

            public void onItemLongClick(int i, View view) {
                if (i >= freedomFrames.size()) {
                    updateFreedomCount();
                }
            }
        });
        if (freedomThumbs != null && freedomSlot != null) {
            freedomSlot.setSelectedIndex(freedomThumbs.size() - 1);
        }
    }

    /**
     * Skips the strip when any argument is null, so a list not loaded yet leaves it unchanged.
     * Size, bitmaps and padding are set before addItems builds the items.
     */
    private void setupSlot(ThumbnailStrip slot, Size2 size, List bitmaps, ItemListener listener) {
        if (slot != null && bitmaps != null && size != null) {
            slot.setItemSize(size.width, size.height);
            slot.setBitmaps(bitmaps);
            slot.setItemPadding((int) GRID_SPACING);
            slot.addItems();
            slot.setItemListener(listener);
        }
    }

    /**
     * Creates each bar at most once, with range 0 to 100, a 10dp thumb offset and 5 px of extra
     * top and bottom padding, and adds it to its layout when that layout exists.
     */
    private void setupSeekBars() {
        if (edgeSeekBar == null && activity != null) {
            LinearLayout edgeLayout = (LinearLayout) activity.findViewById(R.id.frame_view_edge);
            edgeSeekBar = new RotateSeekBar(activity);
            edgeSeekBar.setMax(100);
            edgeSeekBar.setThumb(R.drawable.collage_thumb);
            edgeSeekBar.setProgressResource(R.drawable.progress);
            edgeSeekBar.setProgress2Resource(R.drawable.progress2);
            if (edgeLayout != null) {
                edgeLayout.addView(edgeSeekBar);
            }
            edgeSeekBar.setProgress(0);
            edgeSeekBar.setSecondaryProgress(0);
            edgeSeekBar.adjustLayoutHeight();
            edgeSeekBar.setThumbOffset((int) (ApplicationUtils.getDensity() * 10));
            edgeSeekBar.setPadding(edgeSeekBar.getPaddingLeft(), edgeSeekBar.getPaddingTop() + 5, edgeSeekBar.getPaddingRight(), edgeSeekBar.getPaddingBottom() + 5);
            edgeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    // Reporting happens only while reportProgress is true, so the flag must be
                    // cleared just before a change that should stay silent.
                    if (listener != null && reportProgress) {
                        // Example: with the default offset 16, progress 32 reports 2.0, progress 0
                        // reports −2.0 and the maximum 100 reports 10.5.
                        listener.onEdgeChanged(((float) progress - progressOffset) / 8.0f);
                    }
                    // Set back after every change, so a single clear mutes only the next change.
                    reportProgress = true;
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }
        if (roundSeekBar == null && activity != null) {
            LinearLayout roundLayout = (LinearLayout) activity.findViewById(R.id.frame_view_round);
            roundSeekBar = new RotateSeekBar(activity);
            roundSeekBar.setMax(100);
            roundSeekBar.setProgress(0);
            roundSeekBar.setThumb(R.drawable.collage_thumb);
            roundSeekBar.setProgressResource(R.drawable.progress);
            roundSeekBar.setProgress2Resource(R.drawable.progress2);
            if (roundLayout != null) {
                roundLayout.addView(roundSeekBar);
            }
            roundSeekBar.adjustLayoutHeight();
            roundSeekBar.setThumbOffset((int) (ApplicationUtils.getDensity() * 10));
            roundSeekBar.setPadding(roundSeekBar.getPaddingLeft(), roundSeekBar.getPaddingTop() + 5, roundSeekBar.getPaddingRight(), roundSeekBar.getPaddingBottom() + 5);
            roundSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    // Unlike the edge bar, progress passes through unscaled, 0 to 100.
                    if (listener != null && reportProgress) {
                        listener.onRoundChanged(progress);
                    }
                    reportProgress = true;
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }
    }

    /**
     * Frees every thumbnail bitmap and nulls each list; the null image-background and freedom
     * lists let their loaders run again.
     */
    public void recycleThumbs() {
        if (borderBitmap != null) {
            synchronized (borderBitmap) {
                borderBitmap.recycle();
                borderBitmap = null;
            }
        }
        recycleBitmaps(templateThumbs);
        templateThumbs = null;
        recycleBitmaps(categoryThumbs);
        categoryThumbs = null;
        recycleBitmaps(styleBgThumbs);
        styleBgThumbs = null;
        recycleBitmaps(imageBgThumbs);
        imageBgThumbs = null;
        recycleBitmaps(colorThumbs);
        colorThumbs = null;
        recycleBitmaps(freedomThumbs);
        freedomThumbs = null;
    }

    /**
     * Tears down in order: strips, then seek bars removed from their layouts while activity is
     * still set, then thumbnails, layouts, builder, mode controller and finally the item and path
     * lists. It expects setUserImages to have received a non-null list and the item lists to
     * exist, since they are cleared without checks. Nothing may use the panel afterwards.
     */
    public void release() {
        if (templateSlot != null) {
            templateSlot.recycle();
            templateSlot = null;
        }
        if (sizeSlot != null) {
            sizeSlot.recycle();
            sizeSlot = null;
        }
        if (styleBgSlot != null) {
            styleBgSlot.recycle();
            styleBgSlot = null;
        }
        if (imageBgSlot != null) {
            imageBgSlot.recycle();
            imageBgSlot = null;
        }
        if (colorBgSlot != null) {
            colorBgSlot.recycle();
            colorBgSlot = null;
        }
        if (freedomSlot != null) {
            freedomSlot.recycle();
            freedomSlot = null;
        }
        if (edgeSeekBar != null) {
            ((LinearLayout) activity.findViewById(R.id.frame_view_edge)).removeView(edgeSeekBar);
            edgeSeekBar.recycleBitmaps();
            edgeSeekBar = null;
        }
        if (roundSeekBar != null) {
            ((LinearLayout) activity.findViewById(R.id.frame_view_round)).removeView(roundSeekBar);
            roundSeekBar.recycleBitmaps();
            roundSeekBar = null;
        }
        recycleThumbs();
        reportProgress = false;
        currentTab = null;
        categoryLayout.removeAllViews();
        categoryLayout = null;
        if (dataSource != null) {
            dataSource.release();
            dataSource = null;
        }
        if (modeController != null) {
            modeController.detach();
            modeController = null;
        }
        activity = null;
        editLayout.removeAllViews();
        editLayout = null;
        userImages.clear();
        userImages = null;
        templateItems.clear();
        templateItems = null;
        categoryItems.clear();
        categoryItems = null;
        // Locked on the list itself, as loadData does when filling it.
        synchronized (sideFrames) {
            sideFrames.clear();
            sideFrames = null;
        }
        synchronized (innerFrames) {
            innerFrames.clear();
            innerFrames = null;
        }
        defaultColors = null;
        clickListener = null;
        synchronized (freedomFrames) {
            freedomFrames.clear();
            freedomFrames = null;
        }
        if (toolTabs != null) {
            toolTabs.release();
            toolTabs = null;
        }
        cellSize = null;
        colorValues = null;
        backButton = null;
    }

    /**
     * Recycles each bitmap through BitmapUtils, then empties the list; a null list is ignored.
     */
    private void recycleBitmaps(List bitmaps) {
        if (bitmaps != null) {
            Iterator it = bitmaps.iterator();
            while (it.hasNext()) {
                Bitmap bitmap = (Bitmap) it.next();
                BitmapUtils.recycleBitmap(bitmap);
            }
            bitmaps.clear();
        }
    }

    /**
     * Swaps in the tab view, shows the category bar at once and moves the mode controller to the
     * same index.
     */
    public void showTabAt(int index) {
        this.showTab(index);
        this.showCategoryBar();
        if (modeController != null) {
            this.modeController.setPosition(index);
        }
    }

    /**
     * Template and size selections are only posted to the strip; the background setters also
     * record the index.
     */
    public void setTemplateSelection(int index) {
        if (templateSlot != null) {
            templateSlot.postSelect(index);
        }
    }

    public void setSizeSelection(int index) {
        if (sizeSlot != null) {
            sizeSlot.postSelect(index);
        }
    }

    public void setStyleBgSelection(int index) {
        styleBgIndex = index;
        if (styleBgSlot != null) {
            styleBgSlot.postSelect(index);
        }
    }

    public void setImageBgSelection(int index) {
        imageBgIndex = index;
        if (imageBgSlot != null) {
            imageBgSlot.postSelect(index);
        }
    }

    public void setFreedomSelection(int index) {
        freedomBgIndex = index;
        if (freedomSlot != null) {
            freedomSlot.postSelect(index);
        }
    }

    public void setColorBgSelection(int index) {
        colorBgIndex = index;
        if (colorBgSlot != null) {
            colorBgSlot.postSelect(index);
        }
    }

    /**
     * Inverse of the edge listener's formula, with the resulting change muted. Example: value 2
     * with offset 16 sets progress 32, which would have reported 2.0.
     */
    public void setEdgeProgress(int progress) {
        reportProgress = false;
        if (edgeSeekBar != null) {
            edgeSeekBar.setProgress((int) (progress * 8.0F) + (int) progressOffset);
        }
    }

    /**
     * Round values are progress values directly; the resulting change is muted.
     */
    public void setRoundProgress(int progress) {
        reportProgress = false;
        if (roundSeekBar != null) {
            roundSeekBar.setProgress(progress);
        }
    }

    /**
     * Hides the category bar at once and slides it out; the edit layout is shown when that
     * animation ends, and the mode controller switches to the category.
     */
    public void openCategory(int category) {
        categoryLayout.setVisibility(View.INVISIBLE);
        animateOut(categoryLayout);
        if (modeController != null) {
            modeController.switchToMode(category);
        }
    }

    /**
     * Switches bars at once, without the animations used by openCategory and the back button.
     */
    public void showCategoryBar() {
        categoryLayout.setVisibility(View.VISIBLE);
        editLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Animation listener whose callbacks all do nothing.
     */
    public static class EmptyAnimationListener implements Animation.AnimationListener {
        public void onAnimationStart(Animation animation) {

        }

        public void onAnimationEnd(Animation animation) {

        }

        public void onAnimationRepeat(Animation animation) {

        }
    }

    /**
     * Receives every pick from the strips and seek bars: onEdgeChanged gets (progress − offset) /
     * 8, onRoundChanged the raw 0 to 100 progress, and onFreedomRemoved the index before that item
     * is dropped.
     */
    public interface EditListener {
        void onEdgeChanged(float f);

        void onTemplatePicked(int i);

        void onSizePicked(int i);

        void onColorBgPicked(int i);

        void onImageBgPicked(int i);

        void onStyleBgPicked(int i);

        void onFreedomPicked(int i);

        void onRoundChanged(int i);

        void onFreedomRemoved(int i);
    }
}
