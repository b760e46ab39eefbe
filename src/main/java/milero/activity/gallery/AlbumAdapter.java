/*
 * Feeds a three-column sticky-header grid with photo and video thumbnails grouped by day, and
 * tracks which entries are selected. setItems takes a list of PhotoItem entries, counts them per
 * day and builds a padded path list whose indexes follow grid positions, including header and
 * filler cells. getView and getHeaderView draw cells and day headers from the unpadded list. The
 * scroll callbacks read the padded list and start ThumbnailLoadTask instances, which decode off
 * the UI thread, fill a shared LruCache and set the bitmap on the ImageView that still carries
 * that path as its tag. Scrolling away cancels pending loads, and release frees the cache and
 * lists.
 */
package milero.activity.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.text.format.Time;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;
import com.camera.anim.ApplicationUtils;
import com.camera.anim.BitmapUtils;
import com.camera.anim.MediaFiles;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import milero.activity.R;

/**
 * This class provides the data for displaying the photos and videos of the album, grouped by day
 * 
 */
public class AlbumAdapter extends BaseAdapter implements AbsListView.OnScrollListener, StickyGridHeadersSimpleAdapter {

    private LayoutInflater inflater;
    private int columnWidth;
    private int columnHeight;
    private int sidePadding;
    private int textIndent;
    /**
     * Entries are cast to PhotoItem throughout; cells, headers and all selection methods read this
     * list by position.
     */
    private List items;
    private SimpleDateFormat dateFormat;
    private Context context;
    private boolean selectMode = false;
    private GridView gridView;
    private Bitmap placeholder;
    /**
     * ThumbnailLoadTask instances still running; cancelLoading empties it and each finished task
     * removes itself.
     */
    private Set loadingTasks;
    /**
     * Maps an image path to its decoded thumbnail, with the limit counted in bytes as set up in
     * the constructor.
     */
    private LruCache bitmapCache;

    /**
     * Last visible range reported by onScroll; onScrollStateChanged gets no range of its own, so
     * it reuses these.
     */
    private int firstVisible;
    private int visibleCount;
    private int totalCount;
    /**
     * Set by setItems so that the next onScroll with visible cells loads thumbnails once, without
     * waiting for a scroll-state change.
     */
    private boolean awaitingScroll;
    private Drawable selectIcon;

    /**
     * TreeMap from a day value (Long) to the number of entries on that day; it feeds the header
     * counts and the all-selected tests.
     */
    private Map dateCounts;
    /**
     * Distinct day values in the order they first occur in items; drives the padding loop in
     * setItems.
     */
    private ArrayList dates;
    /**
     * Image paths with null slots for header and filler cells, built by setItems.
     */
    private List paths;
    /**
     * Indexed by Calendar.DAY_OF_WEEK, whose values 1 to 7 line up with this array; index 0 is not
     * used.
     */
    private String[] weekdayNames;

    public AlbumAdapter(Context context, GridView grid) {
        this.context = context;
        this.gridView = grid;
        inflater = LayoutInflater.from(context);
        dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        placeholder = BitmapFactory.decodeResource(context.getResources(), R.drawable.album_photo_bg);
        loadingTasks = new HashSet();
        final int memClass = (int) Runtime.getRuntime().maxMemory();
        // The cache limit is one eighth of the heap ceiling in bytes, and sizeOf also counts
        // bytes; for example, a 64 MB heap gives about 8 MB of thumbnails.
        final int cacheSize = memClass / 8;
        bitmapCache = new LruCache(cacheSize) {

            @Override
            protected int sizeOf(Object key, Object value) {
                return sizeOfBitmap((String)key, (Bitmap)value);
            }

            // Row bytes times height is the pixel memory: a 356 by 356 ARGB_8888 bitmap has 1424
            // bytes per row, so it counts as 506,944 bytes.
            protected int sizeOfBitmap(String key, Bitmap value) {
                return value.getRowBytes() * value.getHeight();
            }
        };

        weekdayNames = new DateFormatSymbols().getWeekdays();

        // Sizes must be computed before the grid is configured, because setColumnWidth reads
        // columnWidth.
        initSizes();
        grid.setNumColumns(3);
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setColumnWidth(columnWidth);
        // These 5-pixel gaps match the 5 * 2 subtracted in initSizes, which leaves room for two
        // gaps between three columns.
        grid.setHorizontalSpacing(5);
        grid.setVerticalSpacing(5);
    }

    private void initSizes() {
        sidePadding = ApplicationUtils.dpToPx(0);
        textIndent = 7;
        // Example: a 1080-pixel short side gives (1080 - 0 - 10) / 3 = 356, since integer division
        // drops the remainder; cells are square because columnHeight copies this.
        columnWidth = (ApplicationUtils.getScreenShortSide() - 2 * sidePadding - 5 * 2) / 3;
        columnHeight = columnWidth;
        int w = ApplicationUtils.dpToPx(30);
        int h = ApplicationUtils.dpToPx(30);
        int padding = ApplicationUtils.dpToPx(2);

        selectIcon = context.getResources().getDrawable(R.drawable.edit_determine);
        // Places a 30 dp square icon in the bottom-right corner of a cell, 2 dp in from both
        // edges; each CheckableImageView receives this drawable with its bounds already set.
        selectIcon.setBounds(columnWidth - w - padding, columnHeight - h - padding, columnWidth - padding, columnHeight - padding);
    }

    /**
     * Rebuilds every derived structure from the new list; dates, dateCounts and paths are
     * replaced, not merged, and a null list leaves them empty. The padding lines up with the grid
     * only when the entries of one day sit next to each other, because dates follows first-seen
     * order.
     */
    public void setItems(List entries) {
        awaitingScroll = true;
        paths = new ArrayList();
        dates = new ArrayList();
        items = entries;
        dateCounts = new TreeMap();

        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                paths.add(((PhotoItem) items.get(i)).getImagePath());
                long date = ((PhotoItem) items.get(i)).getDayTime();
                // contains is a linear scan, so this pass grows with entries times distinct days.
                if (!dates.contains(date)) {
                    dates.add(date);
                }

                int count = dateCounts.containsKey(date) ? (Integer) dateCounts.get(date) : 0;
                count++;
                dateCounts.put(date, count);
            }
            // pad the path list so that it lines up with the grid: one header row per day
            // and the last row of each day filled up to the column count
            int insertPoint = 0;
            for (int n = 0; n < dates.size(); n++) {
                // Three nulls at insertPoint stand for this day's header row.
                addPlaceholders(insertPoint, paths);

                int i = 3;
                Long day = (Long) dates.get(n);

                // Nulls needed to finish the day's last row: 4 entries give 4 % 3 = 1, so 2
                // fillers; 3 or 6 entries give 0.
                int placeholderCount = 3 - ((Integer) dateCounts.get(day) % 3 == 0 ? 3 : (Integer) dateCounts.get(day) % 3);
                // Skips the three header slots and the day's entries. With 4 entries starting at
                // 0, insertPoint becomes 7, the two fillers go there, and the next day starts at
                // 9, exactly three rows later.
                insertPoint = insertPoint + ((Integer) dateCounts.get(day) + i);
                List placeholders = new ArrayList(placeholderCount);
                if (placeholderCount > 0) {
                    for (int k = 0; k < placeholderCount; k++) {
                        placeholders.add(null);
                    }
                    paths.addAll(insertPoint, placeholders);
                }
                insertPoint = insertPoint + placeholders.size();
                placeholders.clear();
            }

        }

    }

    /**
     * Inserts one row of nulls (3) at the given index, shifting every later path right by three.
     */
    private void addPlaceholders(int insertPoint, List paths) {
        int colCount = 3;
        List placeholders = new ArrayList(colCount + 1);
        for (int i = 0; i < colCount; i++) {
            placeholders.add(null);
        }
        paths.addAll(insertPoint, placeholders);

        placeholders.clear();
    }

    /**
     * Counts selected entries whose day value equals date exactly; gives 0 when items is null.
     */
    public int countSelectedForDate(long date) {
        int count = 0;
        if (items != null) {

            for (int x = 0; x < items.size(); x++) {
                PhotoItem entry = (PhotoItem) items.get(x);
                if (entry.getDayTime() == date && entry.isSelected()) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Takes a day in yyyy-MM-dd form, the form stored in the header's tag, and parses it to local
     * midnight; entries match only when their day value equals that number. If every entry of the
     * day is already selected, all are deselected, otherwise all become selected. A string that
     * fails to parse is printed and nothing changes.
     */
    public void toggleDateSelection(String date) {
        try {
            Date d = dateFormat.parse(date);
            boolean allSelected = (countSelectedForDate(d.getTime()) == (Integer) dateCounts.get(d.getTime()));
            if (items != null) {

                for (int x = 0; x < items.size(); x++) {
                    PhotoItem entry = (PhotoItem) items.get(x);
                    if (entry.getDayTime() == d.getTime()) {
                        entry.setSelected(!allSelected);
                    }
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public boolean isSelectMode() {
        return selectMode;
    }

    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
    }

    public int getSelectedCount() {
        int count = 0;
        if (items != null) {
            for (int x = 0; x < items.size(); x++) {
                if (((PhotoItem) items.get(x)).isSelected()) {
                    count++;
                }
            }
        }
        return count;
    }

    public void deselectAll() {
        if (items != null) {
            for (int x = 0; x < items.size(); x++) {
                ((PhotoItem) items.get(x)).setSelected(false);
            }
        }
    }

    public void selectAll() {
        if (items != null) {
            for (int x = 0; x < items.size(); x++) {
                ((PhotoItem) items.get(x)).setSelected(true);
            }
        }
    }

    /**
     * Unlike paths, this list has no null padding: one path per entry, in items order.
     */
    public ArrayList getAllPaths() {
        ArrayList paths = new ArrayList();
        if (items != null) {
            for (int x = 0; x < items.size(); x++) {
                paths.add(((PhotoItem) items.get(x)).getImagePath());
            }
        }
        return paths;
    }

    public ArrayList getSelectedPaths() {
        ArrayList paths = new ArrayList();
        if (items != null) {
            for (int x = 0; x < items.size(); x++) {
                PhotoItem entry = (PhotoItem) items.get(x);
                if (entry.isSelected()) {
                    paths.add(entry.getImagePath());
                }
            }
        }
        return paths;
    }

    public ArrayList getSelectedItems() {
        ArrayList dtos = new ArrayList();
        if (items != null) {
            for (int x = 0; x < items.size(); x++) {
                PhotoItem entry = (PhotoItem) items.get(x);
                if (entry.isSelected()) {
                    dtos.add(entry);
                }
            }
        }
        return dtos;
    }

    /**
     * Only a selected entry is removed; an unselected one leaves the list as is. dates, dateCounts
     * and paths stay unchanged until setItems runs again.
     */
    public synchronized void removeItem(PhotoItem entry) {
        if (items != null) {
            if (entry.isSelected()) {
                items.remove(entry);
            }
        }
    }

    public void toggleItem(int position) {
        if (items != null) {
            // Positions outside 0 to size - 1 are ignored; position is an index into items, not a
            // padded grid position.
            if (items.size() > position && position > -1) {
                PhotoItem i = (PhotoItem) items.get(position);
                i.setSelected(!i.isSelected());
            }
        }
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    public PhotoItem getEntry(int position) {
        // Gives null when items is null or position is at or past the end.
        return (items != null && items.size() > position ? (PhotoItem) items.get(position) : null);
    }

    @Override
    public Object getItem(int position) {
        return (items != null && position >= 0 && position < items.size() ? (PhotoItem) items.get(position) : null);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an entry's id changes when earlier entries are removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (getItem(position) == null)
            return null;

        ItemHolder holder;
        // A new cell is a FrameLayout holding the checkable thumbnail and a centered play icon one
        // third of the cell size; recycled cells reuse both through their ItemHolder.
        if (convertView == null) {
            holder = new ItemHolder();

            convertView = new FrameLayout(context);
            convertView.setLayoutParams(new GridView.LayoutParams(columnWidth, columnHeight));

            holder.thumb = new CheckableImageView(context, selectIcon);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(columnWidth, columnHeight);
            holder.thumb.setLayoutParams(params);
            ((ViewGroup) convertView).addView(holder.thumb);
            holder.playIcon = new ImageView(context);
            FrameLayout.LayoutParams paramsImg = new FrameLayout.LayoutParams(columnWidth / 3, columnHeight / 3);
            paramsImg.gravity = Gravity.CENTER;
            holder.playIcon.setLayoutParams(paramsImg);
            ((ViewGroup) convertView).addView(holder.playIcon);
            holder.playIcon.setImageResource(R.drawable.video_play);

            convertView.setTag(holder);
        } else {
            holder = (ItemHolder) convertView.getTag();
        }

        String path = ((PhotoItem) items.get(position)).getImagePath();

        // The tag lets loadThumbnails and ThumbnailLoadTask find this ImageView by path; a
        // recycled cell takes the new path, so a late result for the old path no longer finds it.
        holder.thumb.setTag(path);

        Bitmap thumb = getCachedBitmap(((PhotoItem) items.get(position)).getImagePath());

        if (thumb != null) {
            holder.thumb.setImageBitmap(thumb);
        } else {
            // The shared placeholder stays until an async load sets the real thumbnail.
            holder.thumb.setImageBitmap(placeholder);
        }

        holder.thumb.setChecked(((PhotoItem) items.get(position)).isSelected());
        // Takes the text after the last dot and compares it case-sensitively; a path with no dot
        // gives the whole path.
        String fileType = path.substring(path.lastIndexOf(".") + 1);
        if ("mp4".equals(fileType) || "3gp".equals(fileType)) {
            holder.playIcon.setVisibility(View.VISIBLE);
        } else {
            holder.playIcon.setVisibility(View.GONE);
        }

        return convertView;
    }

    protected class HeaderHolder {
        public TextView weekText;
        public TextView timeText;
        public TextView countText;
        public TextView dayText;
        public ImageView checkImage;

    };

    public class ItemHolder {

        public CheckableImageView thumb;
        public ImageView playIcon;
    };

    public void cacheBitmap(String path, Bitmap bmp) {

        // Keeps the first bitmap stored for a path, and later ones for the same path are not
        // cached. ThumbnailLoadTask calls this on its background thread.
        if (getCachedBitmap(path) == null && this.bitmapCache != null) {
            this.bitmapCache.put(path, bmp);
        }
    }

    public Bitmap getCachedBitmap(String path) {
        // A null path or a released cache gives null, which callers treat as not cached.
        return (this.bitmapCache != null && path != null) ? (Bitmap) bitmapCache.get(path) : null;
    }

    private String formatDateTitle(long time) {
        String s = "";
        // Shows abbreviated month and day, adding the year only when the time falls outside the
        // current year.
        if (isSameYear(time)) {
            s = android.text.format.DateUtils.formatDateTime(context, time, android.text.format.DateUtils.FORMAT_SHOW_DATE
                    | android.text.format.DateUtils.FORMAT_NO_YEAR | android.text.format.DateUtils.FORMAT_ABBREV_MONTH);
        } else {
            s = android.text.format.DateUtils.formatDateTime(context, time, android.text.format.DateUtils.FORMAT_SHOW_DATE
                    | android.text.format.DateUtils.FORMAT_ABBREV_MONTH);
        }
        return s;
    }

    public boolean isSameYear(long time) {
        // Compares years in the device's local time zone.
        Time date = new Time();
        date.set(time);
        int thenYear = date.year;
        date.set(System.currentTimeMillis());
        return (thenYear == date.year);
    }

    private String formatDateKey(long time) {
        // Produces the yyyy-MM-dd key that toggleDateSelection parses back.
        return dateFormat.format(new Date(time));
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        if (getItem(position) == null)
            return null;

        HeaderHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.album_head_item, parent, false);

            holder = new HeaderHolder();
            holder.countText = (TextView) convertView.findViewById(R.id.head_time_count);
            holder.weekText = (TextView) convertView.findViewById(R.id.head_time_week);
            holder.timeText = (TextView) convertView.findViewById(R.id.head_time);
            holder.dayText = (TextView) convertView.findViewById(R.id.head_day_time);
            holder.checkImage = (ImageView) convertView.findViewById(R.id.head_album_img);
            convertView.setTag(holder);
        } else {
            holder = (HeaderHolder) convertView.getTag();
        }

        holder.dayText.setTextSize(20);

        // The header's day comes from the entry at position; its tag carries the day key for
        // toggleDateSelection.
        long headerDayTime = ((PhotoItem) items.get(position)).getDayTime();
        holder.timeText.setText(formatDateTitle(headerDayTime));
        holder.timeText.setTag(formatDateKey(headerDayTime));
        // formatDayLabel also shows or hides dayText, so the visibility test below must run after
        // it.
        holder.weekText.setText(formatDayLabel(headerDayTime, holder.dayText));

         // Without a today or yesterday label the date becomes the main 20 sp title; otherwise it
         // shrinks to 14 sp and aligns with the label's bottom.
         if (holder.dayText.getVisibility() == View.GONE) {
             holder.timeText.setTextSize(20);
        	holder.timeText.setTextColor(context.getResources().getColor(R.color.album_title_text_color));
             holder.timeText.setPadding(textIndent, 0, 0, 0);
         } else {
        	holder.timeText.setTextColor(context.getResources().getColor(R.color.album_text_color));
             holder.timeText.setTextSize(14);
             RelativeLayout.LayoutParams  parms = (RelativeLayout.LayoutParams) holder.timeText.getLayoutParams();
             if(parms != null){
                 parms.addRule(RelativeLayout.ALIGN_BOTTOM, holder.dayText.getId() );
                 holder.timeText.setLayoutParams(parms);
             }
         }
        holder.countText.setPadding(textIndent, 0, 0, 0);
        // The count comes from dateCounts, so it reflects the list last given to setItems.
        holder.countText.setText("(" + Integer.toString((Integer) dateCounts.get(headerDayTime)) + context.getResources().getString(R.string.tips)+")");

        if (selectMode) {
            holder.checkImage.setVisibility(View.VISIBLE);
            int selectedCount = countSelectedForDate(headerDayTime);
            // Picks the full, empty or partial icon by comparing the day's selected count with its
            // total.
            holder.checkImage.setImageResource((selectedCount == (Integer) dateCounts.get(headerDayTime)) ? R.drawable.gallery_select_all
                    : (selectedCount == 0) ? R.drawable.gallery_select_none : R.drawable.gallery_select_some);
        } else {
            holder.checkImage.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    /**
     * Returns the weekday name for time. As a side effect it sets dayText to the today or
     * yesterday string, or hides it when neither applies.
     */
    private String formatDayLabel(long time, TextView dayText) {
        StringBuilder sb = new StringBuilder();
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        Calendar cal3 = Calendar.getInstance();
        cal1.setTimeInMillis(System.currentTimeMillis());
        cal2.setTimeInMillis(time);
        String ext = "";
        if ((cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)) && (cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH))
                && (cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH))) {
            ext = context.getResources().getString(R.string.today);
        } else {
            // A time on yesterday's date plus 24 hours lands on today's date; for example,
            // yesterday 09:00 plus a day is today 09:00.
            cal3.setTimeInMillis(time + 1000 * 60 * 60 * 24);
            if ((cal1.get(Calendar.YEAR) == cal3.get(Calendar.YEAR)) && (cal1.get(Calendar.MONTH) == cal3.get(Calendar.MONTH))
                    && (cal1.get(Calendar.DAY_OF_MONTH) == cal3.get(Calendar.DAY_OF_MONTH))) {
                ext = context.getResources().getString(R.string.yesterday);
            }
        }
        if (ext.equals("")) {
            dayText.setPadding(0, 0, 0, 0);
            dayText.setVisibility(View.GONE);
        } else {
            dayText.setVisibility(View.VISIBLE);
            dayText.setText(ext);
            dayText.setPadding(textIndent, 0, ApplicationUtils.dpToPx(3), 0);
        }

        return sb.append(weekdayNames[cal2.get(Calendar.DAY_OF_WEEK)]).toString();
    }

    @Override
    public long getHeaderId(int position) {
        if (items == null)
            return 0;
        return ((PhotoItem) items.get(position)).getDayTime();
    }

    /**
     * Loads thumbnails according to how are they displayed <br/>
     * 
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Loads when scrolling stops, or when the last range touches the top or the end of the
        // list; any other state cancels all pending loads.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE || firstVisible == 0 || firstVisible + visibleCount == totalCount) {
            loadThumbnails(firstVisible, visibleCount);
        }else{
        	cancelLoading();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        this.firstVisible = firstVisibleItem;
        this.visibleCount = visibleItemCount;
        this.totalCount = totalItemCount;

        // Only the first onScroll after setItems that has visible cells triggers this load.
        if (awaitingScroll && visibleItemCount > 0) {
            loadThumbnails(firstVisibleItem, visibleItemCount);
            awaitingScroll = false;
        }
    }

    /**
     * offset and count are grid positions, so they index the padded paths, with the end clamped to
     * its size; null slots are headers or fillers. Each uncached path starts a new task, and a
     * cached one is set straight onto any ImageView tagged with that path. Any exception ends the
     * pass and is only printed.
     */
    private void loadThumbnails(int offset, int count) {
        try {
            for (int x = offset; x < Math.min(paths.size(), offset + count); x++) {
                String path = (String) paths.get(x);
                if (path != null) {
                    Bitmap b = getCachedBitmap(path);
                    if (b == null) {
                        // run async task
                        ThumbnailLoadTask task = new ThumbnailLoadTask();
                        loadingTasks.add(task);
                        task.execute(new String[] { path });
                    } else {
                        // use cached data
                        ImageView view = (ImageView) gridView.findViewWithTag(path);
                        if (view != null) {
                            if (b != null) {
                                view.setImageBitmap(b);
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * cancel all loading
     */
    public void cancelLoading() {
        // Cancelled tasks are removed from loadingTasks here; a completed task removes itself in
        // showThumbnail.
        if (loadingTasks != null) {
            Iterator i = loadingTasks.iterator();
            while (i.hasNext()) {
                ThumbnailLoadTask task = (ThumbnailLoadTask) i.next();
                // cancel(true) may interrupt the background decode, and a cancelled AsyncTask does
                // not run onPostExecute.
                task.cancel(true);
                // Removing through the iterator lets the set shrink while it is being walked,
                // without a ConcurrentModificationException.
                i.remove();
            }
        }
    }

    /**
     * Clean up used resources <br/>
     * 
     */
    public void release() {
        // Recycles every cached thumbnail reachable from paths, then drops the cache;
        // getCachedBitmap returns null from then on.
        if (paths != null) {
            for (int i = 0; i < paths.size(); i++)
                if (bitmapCache != null && paths.get(i) != null)
                    BitmapUtils.recycleBitmap((Bitmap) bitmapCache.get(paths.get(i)));

            bitmapCache = null;
            paths.clear();
            paths = null;
        }
        weekdayNames = null;
        BitmapUtils.recycleBitmap(placeholder);
        placeholder = null;
        selectIcon = null;

        if (items != null) {
            items.clear();
            items = null;
        }
        if (paths != null) {
            paths.clear();
            paths = null;
        }
    }

    /**
     * Loads thumbnail bitmaps from disk, puts them in the cache, and displays them in the grid <br/>
     */
    public class ThumbnailLoadTask extends AsyncTask {

        private String path;

        @Override
        protected Object doInBackground(Object[] params) {
            return decodeThumbnail((String[]) params);
        }

        @Override
        protected void onPostExecute(Object bitmap) {
            showThumbnail((Bitmap) bitmap);
        }

        protected Bitmap decodeThumbnail(String... params) {
            // path is written here on the background thread and read in showThumbnail on the UI
            // thread; AsyncTask runs doInBackground before onPostExecute.
            path = params[0];
            String fileType = path.substring(path.lastIndexOf(".") + 1);
            Bitmap bmp = null;
            // Files with an mp4 or 3gp extension get a video frame thumbnail; anything else is
            // decoded as an image, both at cell size.
            if (fileType.equals("mp4") || fileType.equals("3gp")) {
                bmp = MediaFiles.createVideoThumbnail(path, columnWidth, columnHeight, 3, true);
            } else {
                bmp = BitmapUtils.decodeThumbnail(path, columnWidth, columnHeight);
            }

            if (bmp != null) {
                // put in cache
                cacheBitmap(params[0], bmp);
            }
            return bmp;
        }

        protected void showThumbnail(Bitmap bmp) {
            super.onPostExecute(bmp);

            // If the cell was recycled to another path or scrolled away, no view has this tag, and
            // the bitmap stays only in the cache.
            ImageView view = (ImageView) gridView.findViewWithTag(path);
            if (view != null) {
                if (bmp != null) {
                    view.setImageBitmap(bmp);
                }
            }

            loadingTasks.remove(this);
        }

    }
}
