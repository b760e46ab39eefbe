/*
 * Stores and reads records of saved images and favorite filter effects in a local SQLite database,
 * reached through the base class's getReadableDatabase and getWritableDatabase. insertImage writes
 * image rows to table_image and packs an 80x80 JPEG thumbnail with them. queryImagesRange and
 * getLatestImage read those rows back as GifContent objects, rebuilding a missing path from the
 * media root directory plus the name. Favorites are keyed by fav_tab_id in table_favorite and
 * turned back into FilterItem objects through EffectManager. Successful inserts and the delete
 * methods, once they reach the database, set the inherited dbchanged flag, and deleteAll notifies
 * the registered ResetListener after clearing its tables.
 */
package com.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Bitmap;

import com.garnobex.EffectManager;
import com.garnobex.FilterItem;
import com.camera.anim.BitmapUtils;
import com.camera.anim.FileLogger;
import com.camera.anim.MediaFiles;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ImageDatabase extends AbstractDataBase {


    /**
     * Callback run by deleteAll once its tables are cleared; deleteAll passes 1 as the argument.
     */
    public interface ResetListener {
        void onReset(int from);
    }

    /**
     * Only one listener is held; a later setListener call replaces the earlier one, and null turns
     * notification off.
     */
    private ResetListener listener;
    /**
     * Reset to false at the start of every range query; while it is true the row loop in
     * queryImagesRange stops early, keeping the rows already added.
     */
    private boolean loadCancelled = false;

    public ImageDatabase(Context context) {
        super(context);
    }

    public void setListener(ResetListener listener) {
        this.listener = listener;
    }

    @Override
    @SuppressLint("Override")
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        return;
    }

    /**
     * Returns -1 without touching the database when content is null, otherwise the new row id from
     * insertValues.
     */
    public long insertImage(GifContent content) {
        long l = -1;
        if (content == null) {
            return l;
        }
        ContentValues values = new ContentValues();
        values.put("path", content.path);
        values.put("name", content.name);
        values.put("time", content.time);
        values.put("locale", content.locale);
        values.put("rotate", Integer.valueOf(content.rotation));
        values.put("additional", content.additional);
        // A thumbnail is stored only if present and not recycled; if compression throws, the
        // exception is swallowed and the row is still inserted, just without thumbdata.
        if (content.thumb != null && !content.thumb.isRecycled()) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                // An exact 80x80 bitmap is compressed as is; any other size is first
                // center-cropped and scaled to 80x80. Both paths use JPEG quality 50.
                if (content.thumb.getWidth() == 80 && content.thumb.getHeight() == 80) {
                    content.thumb.compress(Bitmap.CompressFormat.JPEG, 50, baos);
                } else {
                    Bitmap smallBitmap = BitmapUtils.cropCenterScaled(content.thumb, 80, 80);
                    smallBitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
                    // Only the temporary scaled copy is recycled; the caller's thumb bitmap stays
                    // usable.
                    smallBitmap.recycle();
                }
                values.put("thumbdata", baos.toByteArray());
                baos.close();
            } catch (Exception e) {
            }
        }
        return insertValues(values);
    }

    protected long insertValues(ContentValues values) {
        long l = -1;
        try {
            SQLiteDatabase db = getWritableDatabase();
            // SQLiteDatabase.insert reports a failed insert as -1 rather than throwing, so the
            // value below is the only success signal in that case.
            l = db.insert("table_image", null, values);
        } catch (Exception e) {

            FileLogger.info("DataBaseHelper", "insert row-->" + l);
        }
        // dbchanged is raised only for a real row id, so a failed insert leaves the flag as it
        // was.
        if (l >= 0) {
            this.dbchanged = true;
        }
        return l;
    }

    /**
     * Clears the image, favorite, download-log, detail-filter and tips tables in that order.
     */
    public void deleteAll() {
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.delete("table_image", null, null);
            db.delete("table_favorite", null, null);
            db.delete("filedownlog", null, null);
            MediaCache.getInstance().deleteOtherPackages(1);
            db.delete("detailfilter", null, null);
            db.delete("tips", null, null);
            // If any earlier step throws, the catch skips this notification, yet dbchanged is
            // still set below.
            if (this.listener != null) {
                this.listener.onReset(1);
            }

        } catch (Exception e) {

            FileLogger.info("DataBaseHelper", "deleteAll-->" + e);
        }

        this.dbchanged = true;
    }

    public void deleteImages() {
        try {
            getWritableDatabase().delete("table_image", null, null);

        } catch (Exception e) {

            FileLogger.info("DataBaseHelper", "deleteAll-->" + e);
        }

        this.dbchanged = true;
    }

    /**
     * A null path counts as success without touching the database or dbchanged.
     */
    public boolean deleteByPath(String path) {
        if (path == null) {
            return true;
        }
        long l = -1;
        try {
            l = getWritableDatabase().delete("table_image", "path=?", new String[]{path});
        } catch (Exception e) {

            FileLogger.info("DataBaseHelper", "delete-->" + path);
        }
        this.dbchanged = true;
        // delete returns the number of rows removed, so a path matching nothing still returns
        // true; false comes only when an exception leaves l at -1.
        if (l >= 0) {
            return true;
        }
        return false;
    }

    /**
     * Builds one OR clause from the ids, for example ids 3 and 7 give "_id=3 or _id=7", skipping
     * null entries. Returns 0 for an empty list or one holding only nulls, -1 if the delete
     * throws, else the rows deleted.
     */
    public long deleteByIds(List<GifContent> dataList) {
        if (dataList == null || dataList.size() <= 0) {
            return 0;
        }
        long l = -1;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < dataList.size(); i++) {
            GifContent data = dataList.get(i);
            if (data != null) {
                if (sb.length() != 0) {
                    sb.append(" or ");
                }
                sb.append("_id");
                sb.append("=");
                sb.append(data.id);
            }
        }
        String where = sb.toString();
        if (where.length() == 0) {
            return 0;
        }
        try {
            l = getWritableDatabase().delete("table_image", where, null);
        } catch (Exception e) {
        }
        this.dbchanged = true;
        return l;
    }

    //查询所有的图片信息
    public int queryImages(List<GifContent> list, int max) {
        // 2147483647 equals Integer.MAX_VALUE, which makes queryImagesRange add no LIMIT clause,
        // so every row is read.
        return queryImagesRange(list, 0, 2147483647, max);
    }

    //分页查询图片信息
    public int queryImagesRange(List<GifContent> list, int from, int to, int max) {
        // Returns 0 for a null list, -1 when the query throws, otherwise the cursor's row count;
        // rows are appended to list, not replacing its contents.
        if (list == null) {
            return 0;
        }
        this.loadCancelled = false;
        int count = -1;
        String rootDir = MediaFiles.getRootDir();
        String[] columns = new String[]{"_id", "path", "name", "time", "locale", "rotate"};
        String limit = null;
        if (to != Integer.MAX_VALUE) {
            // SQLite reads "LIMIT a, b" as offset a and row count b, so from=20, to=10 skips 20
            // rows and returns at most 10; to acts as a count, not an end index.
            limit = String.format(Locale.getDefault(), "%d, %d", new Object[]{Integer.valueOf(from), Integer.valueOf(to)});
        }
        String orderBy = null;
        // max selects the order: 1 is oldest first by time, 2 is newest first, any other value
        // leaves the order up to SQLite.
        if (max == 1) {
            orderBy = "time asc";
        } else if (max == 2) {
            orderBy = "time desc";
        }
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            cursor = db.query("table_image", columns, null, null, null, null, orderBy, limit);
            count = cursor.getCount();
            int cbid = cursor.getColumnIndex("_id");
            int cbpath = cursor.getColumnIndex("path");
            int cbname = cursor.getColumnIndex("name");
            int cbtime = cursor.getColumnIndex("time");
            int cblocale = cursor.getColumnIndex("locale");
            int cbrotate = cursor.getColumnIndex("rotate");
            cursor.moveToFirst();
            for (int i = 0; i < count && !this.loadCancelled; i++) {
                GifContent content = new GifContent();
                content.id = cursor.getInt(cbid);
                content.path = cursor.getString(cbpath);
                content.name = cursor.getString(cbname);
                content.time = cursor.getLong(cbtime);
                content.locale = cursor.getString(cblocale);
                content.rotation = cursor.getInt(cbrotate);
                // A row stored without a path gets one built as root directory plus file name.
                if (content.path == null) {
                    content.path = rootDir + content.name;
                }
                list.add(content);
                cursor.moveToNext();
            }
        } catch (Exception e) {

            FileLogger.info("DataBaseHelper", "query all-->" + e);
        }
        // Reached after both success and failure, so the cursor is closed either way.
        closeCursor(cursor);
        return count;
    }

    /**
     * Null-tolerant and skips cursors already closed; an exception from close is swallowed.
     */
    static protected void closeCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            try {
                cursor.close();
            } catch (Exception e) {
            }
        }
    }

    public GifContent getLatestImage() {
        GifContent content = null;
        String rootDir = MediaFiles.getRootDir();
        String[] columns = new String[]{"_id", "path", "name", "time", "locale", "rotate"};
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            // The subquery picks the row with the largest _id, the most recently inserted one; an
            // empty table or a query error leaves the result null.
            cursor = db.query("table_image", columns, "_id=(select max(_id) from table_image)", null, null, null, null, null);
            if (cursor.getCount() > 0) {

                int cbid = cursor.getColumnIndex("_id");
                int cbpath = cursor.getColumnIndex("path");
                int cbname = cursor.getColumnIndex("name");
                int cbtime = cursor.getColumnIndex("time");
                int cblocale = cursor.getColumnIndex("locale");
                int cbrotate = cursor.getColumnIndex("rotate");
                cursor.moveToFirst();
                content = new GifContent();
                content.id = cursor.getInt(cbid);
                content.path = cursor.getString(cbpath);
                content.name = cursor.getString(cbname);
                content.time = cursor.getLong(cbtime);
                content.locale = cursor.getString(cblocale);
                content.rotation = cursor.getInt(cbrotate);
                if (content.path == null) {
                    content.path = rootDir + content.name;
                }
            }
        } catch (Exception e) {

            FileLogger.info("DataBaseHelper", "query index-->" + e);
        }
        closeCursor(cursor);
        return content;
    }

    @Override
    protected synchronized void initDefaultFavoriteItem(SQLiteDatabase db) {
        FileLogger.debug("DataBaseHelper", "init default favorite effect!!!!");
    }


    public synchronized void saveFavorite(FilterItem item, boolean value) {
        SQLiteDatabase db = getWritableDatabase();
        // The existing-row check uses the same fav_tab_id key as the delete below, so saving
        // replaces any earlier entry for that id rather than adding a duplicate.
        Cursor cu = db.query("table_favorite", null, new StringBuilder("fav_tab_id=").append(item.getId()).toString(), null, null, null, null);
        ContentValues cv = buildFavoriteValues(item, value);
        if (cu.moveToFirst()) {
            db.delete("table_favorite", "fav_tab_id=" + item.getId(), null);
        }
        db.insert("table_favorite", null, cv);
        // The cursor is closed only after the insert; an exception before this line leaves it
        // open.
        cu.close();
    }

    public synchronized void deleteFavorite(int id) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("table_favorite", "fav_tab_id=" + Integer.toString(id), null);
    }

    public synchronized List<FilterItem> getFavorites() {
        SQLiteDatabase db = getReadableDatabase();
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("table_favorite");
        List<FilterItem> tabs = new ArrayList<>();
        // Each stored id is looked up again through EffectManager; ids with no matching effect are
        // skipped, and every effect found is marked selected before being returned.
        Cursor cur = builder.query(db, null, null, null, null, null, null);
        if (cur.moveToFirst()) {
            do {
                FilterItem tab = EffectManager.findEffectById(cur.getInt(cur.getColumnIndex("fav_tab_id")));
                if (tab != null) {
                    tab.setSelected(true);
                    tabs.add(tab);
                }
            } while (cur.moveToNext());
        }
        cur.close();
        return tabs;
    }

    public synchronized void removeCustomFavorites() {
        SQLiteDatabase db = getReadableDatabase();
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("table_favorite");
        List<FilterItem> tabs = new ArrayList<>();
        Cursor cur = builder.query(db, null, null, null, null, null, null);
        if (cur.moveToFirst()) {
            do {
                FilterItem tab = EffectManager.findEffectById(cur.getInt(cur.getColumnIndex("fav_tab_id")));
                // Keeps only ids strictly between 4296 and 8192; for example 4296 itself is kept
                // as a favorite.
                if (tab != null && tab.getId() > 4296 && tab.getId() < 8192) {
                    tabs.add(tab);
                }
            } while (cur.moveToNext());
        }
        cur.close();
        // Deletion waits until the cursor is closed, so no rows are removed while it is still
        // being read; deleteFavorite is synchronized on the same instance, which this thread
        // already holds.
        for (FilterItem tab : tabs) {
            deleteFavorite(tab.getId());
        }
    }

    public synchronized void replaceFavorites(List<FilterItem> tabs) {
        SQLiteDatabase db = getWritableDatabase();
        // The whole table is emptied first, so afterwards it holds exactly the given list, each
        // row stored with the favorite flag true.
        db.delete("table_favorite", null, null);
        for (int i = 0; i < tabs.size(); i++) {
            db.insert("table_favorite", null, buildFavoriteValues(tabs.get(i), true));
        }
    }

    private ContentValues buildFavoriteValues(FilterItem tab, boolean value) {
        ContentValues cv = new ContentValues();
        cv.put("fav_tab_id", Integer.valueOf(tab.getId()));
        cv.put("fav_tab_name_id", Integer.valueOf(tab.getNameResId()));
        cv.put("fav_tab_icon_id", Integer.valueOf(tab.getIconResId()));
        cv.put("fav_tab_name", tab.getName());
        cv.put("fav_tab_file_name", tab.getThumbFile());
        cv.put("fav_tab_chinese_name", tab.getFilterPath());
        cv.put("fav_tab_belong_type", Integer.valueOf(tab.getCategory()));
        // The flag is the OR of value and the item's selected state, so saveFavorite(item, false)
        // still stores true when the item is selected.
        cv.put("fav_tab_is_favorite", Boolean.valueOf(value || tab.isSelected()));
        return cv;
    }
}
