/*
 * Shows the newest photos as a stack of up to three thumbnails, with a count and an indicator for
 * when there are none. It also holds a popup four-column grid that lists every photo behind an add
 * cell. setPhotoPaths copies the paths and refreshCells decodes the stacked thumbnails on the
 * calling thread. The grid adapter loads its cells through an ImageLoader that it creates lazily.
 * Lifting a finger on a grid cell's delete button starts an animation; 300 ms later
 * DeletePhotoTask removes the path, tells the listener and refreshes the stack. clearPhotos
 * recycles the thumbnails and releases the loader.
 */
package milero.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.camera.anim.BitmapUtils;
import com.exif.ExifWrapper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

import milero.activity.R;

public class PhotosView extends FrameLayout implements View.OnClickListener {
    private static final float[] FIRST_OFFSETS = {0.1F, -0.1F, 0.0F};
    private static final float[] SECOND_OFFSETS = {0.05F, 0.1F, 0.0F};

    /**
     * Paths in the order given; the stacked thumbnails are taken from the end.
     */
    private ArrayList photoPaths = new ArrayList();
    /**
     * Image views of the stacked thumbnails; index 0 is photo_cell_2 (see findCells).
     */
    private ArrayList cellViews = new ArrayList();
    /**
     * Views that are shown, hidden and enabled per cell, using the same indices as cellViews;
     * index 0 is photos_top_view.
     */
    private ArrayList cellContainers = new ArrayList();

    private PopupWindow popupWindow;
    private int screenWidth;
    private int popupWidth;
    /**
     * Size of a popup grid cell, set in setupPopup; the stacked thumbnails use it too.
     */
    private int cellSize;
    private TextView countText;
    private View emptyIndicator;
    private GridView gridView;
    private PhotoAdapter photoAdapter;

    private PhotosViewListener listener;

    private Handler handler;
    private ImageLoader imageLoader;
    private Animation deleteAnimation;

    public PhotosView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_photos, this, true);

        initViews();
    }

    public PhotosView(Context context) {
        this(context, null);
    }

    /**
     * When the window becomes visible, enabled cells come back, or the empty state shows if there
     * are no paths; when hidden, every container stops animating and is hidden.
     */
    protected void onWindowVisibilityChanged(int visibility) {
        if (visibility == View.VISIBLE) {
            if (this.photoPaths.size() > 0) {
                showCells();
            } else {
                showEmptyState();
            }
        } else {
            Iterator iterator = this.cellContainers.iterator();
            while (iterator.hasNext()) {
                View view = (View) iterator.next();
                view.clearAnimation();
                view.setVisibility(View.GONE);
            }
        }
        super.onWindowVisibilityChanged(visibility);
    }

    private void showEmptyState() {
        Iterator iterator = this.cellContainers.iterator();
        while (iterator.hasNext())
            ((View) iterator.next()).setVisibility(View.GONE);
        this.emptyIndicator.setVisibility(View.VISIBLE);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.emptyIndicator.getLayoutParams();
        if (layoutParams != null) {
            // 48 is Gravity.TOP; the indicator takes the size of one cell.
            layoutParams.gravity = 48;
            layoutParams.width = this.cellSize;
            layoutParams.height = this.cellSize;
            this.emptyIndicator.setLayoutParams(layoutParams);
        }
    }

    private void showCells() {
        // Walks from the last index down to 0, so index 0 is brought to front last and ends on
        // top; disabled containers, which have no photo, stay hidden.
        for (int i = -1 + this.cellContainers.size(); i > -1; i--) {
            View view = (View) this.cellContainers.get(i);
            if (view.isEnabled()) {
                view.setVisibility(View.VISIBLE);
                view.bringToFront();
            }
        }
    }

    /**
     * readScreenWidth must run before setupPopup, which derives cellSize from the width, and the
     * sizing loop needs cellSize. Example: a 720-pixel width gives (720 - 10) / 4 = 177, so each
     * thumbnail is 173 square.
     */
    private void initViews() {
        this.handler = new Handler();
        findCells();
        readScreenWidth();
        setupPopup();
        View view;
        for (Iterator iterator = this.cellViews.iterator(); iterator.hasNext(); ) {
            view = (View) iterator.next();
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.width = (-4 + this.cellSize);
            layoutParams.height = (-4 + this.cellSize);
            view.setLayoutParams(layoutParams);
        }
    }

    private void readScreenWidth() {
        this.screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Adding at index 0 reverses the order: cellViews ends as cell_2, cell_1, cell_0, and
     * cellContainers as photos_top_view, cell_1, cell_0.
     */
    private void findCells() {
        ImageView imageCell0 = (ImageView) findViewById(R.id.photo_cell_0);
        this.cellViews.add(0, imageCell0);
        this.cellContainers.add(0, imageCell0);

        ImageView imageCell1 = (ImageView) findViewById(R.id.photo_cell_1);
        this.cellViews.add(0, imageCell1);
        this.cellContainers.add(0, imageCell1);

        this.cellViews.add(0, (ImageView) findViewById(R.id.photo_cell_2));
        this.cellContainers.add(0, findViewById(R.id.photos_top_view));

        this.countText = ((TextView) findViewById(R.id.photo_num));
        this.emptyIndicator = findViewById(R.id.photo_none_indicater);
    }

    private void setupPopup() {
        View view = View.inflate(getContext(), R.layout.popup_photos_expand, null);
        this.gridView = ((GridView) view.findViewById(R.id.popup_photos_grid));
        this.gridView.setHorizontalSpacing(2);
        this.gridView.setVerticalSpacing(2);
        this.gridView.setNumColumns(4);

        this.photoAdapter = new PhotoAdapter();
        this.gridView.setAdapter(this.photoAdapter);
        this.gridView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // Only position 0, the add cell, reacts to clicks.
                if ((0 == position) && (PhotosView.this.listener != null)) {
                    PhotosView.this.popupWindow.dismiss();
                    PhotosView.this.listener.pickPhotos();
                }
            }
        });
        this.popupWidth = this.screenWidth;
        this.cellSize = ((-10 + this.popupWidth) / 4);
        // A height of -2 is wrap content.
        this.popupWindow = new PopupWindow(view, popupWidth, -2);
        this.popupWindow.setFocusable(true);
        this.popupWindow.setTouchable(true);
        this.popupWindow.setOutsideTouchable(true);
        this.popupWindow.setAnimationStyle(R.style.popup_left_anim);
        this.popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            public void onDismiss() {
                // Closing the popup drops the grid decodes still queued.
                if (PhotosView.this.imageLoader != null)
                    PhotosView.this.imageLoader.cancelPending();
            }
        });
        // Any touch on the popup content dismisses it; returning false leaves the event
        // unconsumed.
        view.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (PhotosView.this.popupWindow.isShowing())
                    PhotosView.this.popupWindow.dismiss();
                return false;
            }
        });
        view.findViewById(R.id.popup_root).setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (PhotosView.this.popupWindow.isShowing())
                    PhotosView.this.popupWindow.dismiss();
                return false;
            }
        });
    }

    /**
     * The paths are copied, so later changes to the caller's list do not reach this view.
     */
    public void setPhotoPaths(ArrayList paths) {
        this.photoPaths.clear();
        this.photoPaths.addAll(paths);
        refreshCells();
    }

    /**
     * Prefers the loader's cached bitmap and otherwise decodes at cellSize. Example: with paths a,
     * b, c, d, cell 0 shows d, cell 1 shows c and cell 2 shows b. With a single path only cell 0
     * is filled; the other cells are hidden and disabled, so showCells leaves them hidden.
     */
    private void refreshCells() {
        int cellCount = this.cellViews.size();
        int pathCount = this.photoPaths.size();
        this.countText.setText(String.valueOf(pathCount));
        if (pathCount != 0)
            this.emptyIndicator.setVisibility(View.GONE);
        else
            this.emptyIndicator.setVisibility(View.VISIBLE);

        String filePath;
        // cells are filled with paths taken from the end of the list
        int pathIndex = -1 + this.photoPaths.size();
        for (int cell = 0; cell < cellCount; cell++) {
            if (cell < pathCount) {
                filePath = (String) this.photoPaths.get(pathIndex--);

                Bitmap bitmap = null;
                if (this.imageLoader != null)
                    bitmap = imageLoader.getCachedBitmap(filePath);
                boolean fromCache = (bitmap != null);
                if (bitmap == null)
                    bitmap = BitmapUtils.decodeFill(filePath, cellSize, cellSize, Bitmap.Config.ARGB_8888);

                Bitmap rotated = BitmapUtils.applyExifOrientation(bitmap, ExifWrapper.readOrientation(filePath));
                BitmapDrawable drawable;
                // When rotation produced a new bitmap, the unrotated one is recycled unless the
                // loader cache still holds it. Otherwise the same bitmap is wrapped.
                if ((rotated == null) || (bitmap == rotated))
                    drawable = new BitmapDrawable(bitmap);
                else {
                    drawable = new BitmapDrawable(rotated);
                    if (!fromCache)
                        bitmap.recycle();
                }
                ImageView cellView = (ImageView) this.cellViews.get(cell);
                drawable.setAntiAlias(true);
                // A plain tag, separate from the R.id.abc key that the loader checks.
                cellView.setTag(filePath);
                cellView.setImageDrawable(drawable);
                ((View) this.cellContainers.get(cell)).setEnabled(true);
            } else {
                if (cell < this.cellContainers.size()) {
                    View view = (View) this.cellContainers.get(cell);
                    view.clearAnimation();
                    view.setVisibility(View.GONE);
                    view.setEnabled(false);
                }
            }
        }

        invalidate();
    }

    public void setPhotosViewListener(PhotosViewListener listener) {
        this.listener = listener;
    }

    /**
     * Recycles the bitmaps in the thumbnail cells, then empties cellViews, so later refreshCells
     * calls only update the count and the empty indicator. The loader is released and dropped; the
     * next photo cell the adapter builds creates a fresh one.
     */
    public void clearPhotos() {
        this.gridView.removeAllViewsInLayout();
        this.photoPaths.clear();
        Iterator iterator = this.cellViews.iterator();
        while (true) {
            if (!(iterator.hasNext()))
                break;

            ImageView imageView = (ImageView) iterator.next();
            Drawable drawable = imageView.getDrawable();
            imageView.setImageBitmap(null);
            if (!(drawable instanceof BitmapDrawable))
                continue;

            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            if ((bitmap == null) || (bitmap.isRecycled()))
                continue;
            bitmap.recycle();
        }

        this.cellViews.clear();
        if (this.imageLoader != null) {
            this.imageLoader.cancelPending();
            this.imageLoader.release();
            this.imageLoader = null;
        }
    }


    public void onClick(View view) {
    }

    /**
     * Clears the fill-after delete animation from the grid item tagged with this path before the
     * list changes.
     */
    private void animateRemovePhoto(String path) {
        if (this.gridView != null) {
            View imageView = this.gridView.findViewWithTag(path);
            if (null != imageView)
                imageView.clearAnimation();
        }
        removePhotoPath(path);
    }

    /**
     * ArrayList.remove drops only the first equal path; the adapter, the listener and the stacked
     * thumbnails are then updated in that order.
     */
    private void removePhotoPath(String path) {
        this.photoPaths.remove(path);
        if (null != photoAdapter)
            photoAdapter.notifyDataSetChanged();

        if (this.listener != null)
            this.listener.removePhoto(path);
        refreshCells();
    }

    /**
     * Runs after the delete animation's delay; it holds the view weakly and does nothing if the
     * view is gone.
     */
    private static class DeletePhotoTask implements Runnable {
        WeakReference viewRef;
        String path;

        public DeletePhotoTask(PhotosView view, String path) {
            viewRef = new WeakReference(view);
            this.path = path;
        }

        @Override
        public void run() {
            PhotosView photosView = (PhotosView) viewRef.get();
            if (null != photosView) {
                photosView.animateRemovePhoto(path);
            }
        }
    }

    public interface PhotosViewListener {
        public abstract void pickPhotos();

        public abstract void removePhoto(String path);
    }


    private class PhotoAdapter extends BaseAdapter implements View.OnTouchListener {
        /**
         * The photo list view first cell is for add more to album
         */
        @Override
        public int getCount() {
            return photoPaths.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            // A position p above 0 maps to photoPaths[p - 1]; position 0, the add cell, has no
            // item.
            return (0 == position) ? null : (String) photoPaths.get(position - 1);
        }

        @Override
        public long getItemId(int position) {
            return (position + 1);
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Action 1 is ACTION_UP, so deletion starts when the finger lifts. The animation is
            // loaded once and kept on its last frame, DeletePhotoTask removes the entry 300 ms
            // later, and returning true consumes the event.
            if (event.getAction() == 1) {
                if (null == deleteAnimation) {
                    deleteAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.delete_anim);
                    deleteAnimation.setFillAfter(true);
                }
                String path = view.getTag().toString();
                // The item root carries the path tag and is found before its children, so the
                // whole cell animates.
                View animatedView = gridView.findViewWithTag(path);
                if (animatedView != null) {
                    animatedView.startAnimation(deleteAnimation);
                }
                handler.postDelayed(new DeletePhotoTask(PhotosView.this, path), 300L);
                return true;
            }
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView;
            if (null == convertView) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.item_photos_view, null);
            }
            imageView = (ImageView) convertView.findViewById(R.id.photo_view);
            imageView.setImageBitmap(null);
            Button deleteButton = (Button) convertView.findViewById(R.id.photo_delete);
            // A reused view may come from a photo cell, so every tag is cleared; with a null
            // R.id.abc tag, any decode still pending for this view skips delivery.
            if (0 == position) {
                imageView.setTag(null);
                imageView.setTag(R.id.abc, null);
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                imageView.setBackgroundResource(R.drawable.share_photo_add_big);
                deleteButton.setTag(null);
                convertView.setTag(null);
                deleteButton.setVisibility(View.GONE);
                deleteButton.setOnTouchListener(null);
                convertView.setLayoutParams(new AbsListView.LayoutParams(cellSize - 4, cellSize - 4));
            } else {
                deleteButton.setVisibility(View.VISIBLE);
                deleteButton.setOnTouchListener(this);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

                String photoPath = (String) photoPaths.get(position - 1);
                deleteButton.setTag(photoPath);

                convertView.setTag(photoPath);
                imageView.setPadding(5, 5, 5, 5);
                imageView.setBackgroundResource(R.drawable.share_photo_cell_bg);
                // Placeholder shown until the loader sets the decoded bitmap.
                imageView.setImageResource(R.drawable.album_photo_bg);
                // The loader is created on the first photo cell, and again after clearPhotos.
                if (null == imageLoader) {
                    imageLoader = new ImageLoader(handler);
                }
                // Building the request tags imageView with the path under R.id.abc, so a decode
                // for a path this view no longer shows is dropped.
                imageLoader.load(new ImageRequest(imageView, photoPath));
                convertView.setLayoutParams(new AbsListView.LayoutParams(cellSize - 4, cellSize - 4));
            }
            return convertView;
        }
    }

}
