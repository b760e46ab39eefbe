/*
 * Keeps an in-memory list of media entries (GifContent) in step with an SQLite image table behind
 * ImageDatabase, shared through one lazily created instance. New entries are inserted into the
 * database and then put at the head of the list. While the busy flag is set around a database file
 * copy, new entries are queued and inserted after the copy ends: by CopyDbTask for a restore, or
 * by handleMessage for a backup. Copies and file-existence checks run on their own threads. They
 * report back through a handler on the main looper, which reloads or prunes the list and notifies
 * a StateListener. The class also runs direct SQL for download thread logs, filter packages and
 * per-package filter lists through the same helper.
 */
package com.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.garnobex.FilterItem;
import com.camera.util.WeakCallbackHandler;
import com.camera.anim.ApplicationUtils;
import com.camera.anim.FileUtils;
import com.camera.anim.MediaFiles;
import com.camera.anim.PrefsUtil;
import com.camera.anim.StorageVolumes;

import milero.mall.FilterPackage;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements Handler.Callback so that messages posted by the copy tasks are handled in
 * handleMessage on the main looper.
 */
public class MediaCache implements Handler.Callback {
    private static MediaCache instance;
    /**
     * Name of the live database file inside the app's database directory; restoreBackup writes to
     * it and backupDatabase reads from it.
     */
    private final static String dbName = ImageDatabase.getDataBaseName();
    /**
     * Read only by restoreBackup, as its last fallback source; the path is appended to
     * MediaFiles.getRootDir().
     */
    private final static String privateBackupPath = ".db_backup"
            + File.separator + "Private.db";
    /**
     * Written by backupDatabase and tried first by restoreBackup, under the same root directory.
     */
    private final static String backupPath4 = ".db_backup"
            + File.separator + "Private4.db";
    /**
     * Set during a database file copy. While it is true, addEntry queues instead of inserting, and
     * reloadEntries and syncPending do nothing. It is volatile because CopyDbTask changes it on
     * its own thread.
     */
    private volatile boolean busy;
    /**
     * Newest entry first: every insert outside CopyDbTask goes to index 0, so getFirstEntry reads
     * index 0.
     */
    private ArrayList cacheList = new ArrayList();
    private StateListener listener;
    /**
     * Entries added while busy, newest first because each one is added at index 0; they have no
     * database id until they are inserted.
     */
    private ArrayList pendingList = new ArrayList();
    private ImageDatabase databaseHelper;
    /**
     * Main-looper handler that dispatches to handleMessage; the copy tasks send messages through
     * it and ValidateTask posts its removal step to it.
     */
    private Handler handler;
    /** Whether the live database file was missing before the helper below created it. */
    private boolean dbMissing;

    private MediaCache() {
        // Checked before the helper is created so it records whether a database file existed at
        // startup; restoreBackup copies a backup only in that case.
        dbMissing = !ApplicationUtils.getContext().getDatabasePath(dbName).exists();
        databaseHelper = new ImageDatabase(ApplicationUtils.getContext());// 创建database
        handler = new WeakCallbackHandler(ApplicationUtils.getContext()
                .getMainLooper(), this);
    }

    /**
     * Created on the first call with the application context, so every caller shares one cache and
     * one helper.
     */
    public static MediaCache getInstance() {
        if (instance == null)
            instance = new MediaCache();
        return instance;
    }


    public ImageDatabase getDatabaseHelper() {
        return databaseHelper;
    }

    public List getCacheList() {
        // An empty list triggers a load from the database. While busy the load is skipped, so the
        // result can still be empty.
        if (cacheList.size() == 0) {
            reloadEntries(2);
        }
        // Returns a copy, so callers can read or change it without touching the cache.
        return new ArrayList(cacheList);
    }

    /**
     * Removes at most the first cached entry whose path matches and returns how many were removed
     * from memory (0 or 1). A null path returns 0 and touches nothing. With pDeleteDb the database
     * rows for the path are deleted even if nothing was cached.
     */
    public int removeByPath(String pPath, boolean pDeleteDb) {
        int removed = 0;
        if (pPath != null) {
            int count = cacheList.size();
            for (int i = 0; i < count; i++) {
                GifContent data = (GifContent) cacheList.get(i);
                if (data.path.equals(pPath)) {
                    cacheList.remove(i);
                    break;
                }
            }
            if (pDeleteDb)
                databaseHelper.deleteByPath(pPath);
            removed = count - cacheList.size();
        }
        return removed;
    }

    /**
     * Cached entries are matched against the list elements with equals; ValidateTask passes
     * GifContent objects here. The return value counts memory removals only. For example, a cache
     * of 5 with 2 matches returns 2. The database delete runs whenever pDeleteDb is set, even if
     * no cached entry matched.
     */
    public int removeEntries(List pIds, boolean pDeleteDb) {
        int removed = 0;
        if (pIds != null && !pIds.isEmpty()) {
            int count = cacheList.size();
            cacheList.removeAll(pIds);
            if (pDeleteDb)
                databaseHelper.deleteByIds(pIds);
            removed = count - cacheList.size();
        }
        return removed;
    }

    /**
     * Returns true both when the row is inserted and when the entry is only queued because the
     * cache is busy. Only a negative insert result gives false, and then nothing is cached.
     */
    public boolean addEntry(String pPath, String pName, long pTime,
                            String pSource, int pType, Bitmap pBitmap) {
        boolean success = true;
        GifContent entry = new GifContent();// 创建实体类
        entry.path = pPath;// 文件路径
        entry.name = pName;// 文件名称
        entry.time = pTime;// 文件修改时间
        entry.effect = pSource;// 效果
        entry.type = pType;
        entry.thumb = pBitmap;// 缩略图

        if (isBusy()) {// 如果活界面正忙，添加到等待链表中
            pendingList.add(0, entry);
        } else {
            // The row id returned by the helper is narrowed to int; a negative value is treated as
            // a failed insert.
            int index = (int) databaseHelper.insertImage(entry);// 将数据插入数据库
            if (index >= 0) {
                entry.id = index;// 获取到数据库的索引，指向当前记录
                cacheList.add(0, entry); // 将缓存添加到缓存链表
            } else {
                success = false;
            }
        }

        return success;
    }

    /**
     * Works the same as addEntry and also stores pTag in the entry's additional field.
     */
    public boolean addEntryWithTag(String pPath, String pName, long pTime,
                                   String pSource, int pType, Bitmap pBitmap, String pTag) {
        boolean success = true;
        GifContent entry = new GifContent();
        entry.path = pPath;
        entry.name = pName;
        entry.time = pTime;
        entry.effect = pSource;
        entry.type = pType;
        entry.thumb = pBitmap;
        entry.additional = pTag;

        if (isBusy()) {
            pendingList.add(0, entry);
        } else {
            int index = (int) databaseHelper.insertImage(entry);
            if (index >= 0) {
                entry.id = index;
                cacheList.add(0, entry);
            } else {
                success = false;
            }
        }

        return success;
    }

    /**
     * Falls back to asking the database for its latest image when nothing is cached yet, so it
     * works before the first load.
     */
    public GifContent getFirstEntry() {
        return ((cacheList.size() > 0) ? ((GifContent) cacheList.get(0))
                : databaseHelper.getLatestImage());
    }

    /**
     * Does nothing and returns 0 while busy. Otherwise rows are read into a local list that hides
     * the field, and the cache is replaced only when queryImages returns zero or more, so a failed
     * query keeps the old entries. The listener gets hint 2 with the resulting size in either
     * case.
     */
    public int reloadEntries(int pState) {
        int count = 0;
        if (!isBusy()) { // 如果界面不忙，则重新读取数据
            ArrayList cacheList = new ArrayList();
            if (databaseHelper.queryImages(cacheList, pState) >= 0) {
                this.cacheList.clear();
                this.cacheList.addAll(cacheList);
            }
            count = this.cacheList.size();
            if (listener != null)
                listener.onStateChanged(this, 2, count);
        }
        return count;
    }

    /**
     * Starts a ValidateTask on a new thread when the cache is not empty. The callback then runs on
     * that thread, not the caller's. Returns the cache size at the time of the call, or 0 when
     * busy.
     */
    public int syncPending(EntryCallback pCallback) {
        int count = 0;
        if (!isBusy()) {
            if (cacheList.size() > 0) {
                new Thread(new ValidateTask(pCallback)).start();
            }
            count = cacheList.size();
        }
        return count;
    }

    /**
     * Sources are tried in order: the Private4 backup under the root directory, then Private.db in
     * the app's database directory, then the older backup under the root directory. A copy runs
     * only if a source exists and the live file was missing at startup. In every other case
     * message 1 is sent at once, so the reload and notification still happen.
     */
    public void restoreBackup(Context pContext) {
        if (pContext != null) {
            // 1 = 恢复完成
            Message msg = handler.obtainMessage(1);
            File source = new File(MediaFiles.getRootDir() + backupPath4);

            if (!source.exists()) {
                source = pContext.getDatabasePath("Private.db");
            }

            if (!source.exists()) {
                source = new File(MediaFiles.getRootDir() + privateBackupPath);
            }

            File target = pContext.getDatabasePath(dbName);
            if (source.exists() && dbMissing) {
                // Cleared so that a second call in the same process never copies over the database
                // again.
                dbMissing = false;
                // The helper reopens the copied file on its next use.
                databaseHelper.close();
                // The parent of the database path is created when absent, so the copy has a
                // directory to write into.
                File dir = target.getParentFile();
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                // Set here, before the thread starts, so entries added before the task runs are
                // already queued rather than written into the file being replaced.
                busy = true;
                new Thread(new CopyDbTask(source, target, msg)).start();
            } else {
                msg.sendToTarget();
            }
        }
    }

    /**
     * Copies the live database to the Private4 backup only when the static dbchanged flag is set.
     * The flag is cleared before the copy starts, so repeated calls do nothing until it is set
     * again. Busy is set only once the task begins running.
     */
    public void backupDatabase(Context pContext) {
        if (pContext != null) {
            File source = pContext.getDatabasePath(dbName);
            if (source.exists()) {
                File target = new File(MediaFiles.getRootDir() + backupPath4);
                File dir = target.getParentFile();
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                if (ImageDatabase.dbchanged) {
                    ImageDatabase.dbchanged = false;
                    // 2 = 备份完成
                    new Thread(new CopyDbTask(source, target,
                            handler.obtainMessage(2))).start();
                }
            }
        }
    }

    /**
     * Runs on the main looper. Message 2 (backup done) stores the entries queued during the copy,
     * and every message is reported as handled.
     */
    @Override
    public boolean handleMessage(Message pMsg) {
        // Message 1 comes from restoreBackup or CopyDbTask after a restore; message 2 comes from
        // CopyDbTask after a backup.
        switch (pMsg.what) {
            case 1:
                // 恢复完成后重新读取数据
                reloadEntries(2);
                if (listener != null)
                    listener.onStateChanged(this, 1, 0);
                break;

            // Example: entries A, B, C added in that order sit in pendingList as [C, B, A].
            // Walking backwards inserts A, then B, then C, each at index 0, so the cache head
            // reads C, B, A.
            case 2:
                // Oldest queued entry first, so index 0 stays the newest entry.
                for (int i = pendingList.size() - 1; i >= 0; i--) {
                    GifContent data = (GifContent) pendingList.get(i);
                    int index = (int) databaseHelper.insertImage(data);
                    if (index >= 0) {
                        data.id = index;
                        cacheList.add(0, data);
                    }
                }
                // Cleared even when some inserts failed, so failed entries are dropped rather than
                // retried.
                pendingList.clear();
                break;

            default:
                break;
        }

        return true;
    }

    public boolean isBusy() {
        return busy;
    }

    /**
     * These favorite methods are synchronized on the cache object, as are importMediaFiles and
     * listOriginalFiles.
     */
    public synchronized void saveDownloadInfo(FilterItem pFilterFavorite) {
        databaseHelper.saveFavorite(pFilterFavorite, false);
    }

    public synchronized void removeDownloadInfo(int pId) {
        databaseHelper.deleteFavorite(pId);
    }

    public synchronized List getDownloadList() {
        return databaseHelper.getFavorites();
    }

    /**
     * 扫描本地媒体文件并导入数据库
     *
     * @param context 上下文
     * @param version 数据库版本
     */
    public synchronized void importMediaFiles(Context context, int version) {

        // Deletes every image row first, so the table ends up holding only the files found by the
        // scans below.
        databaseHelper.deleteImages();


        //本地保存目录
        String rootDir = MediaFiles.getRootDir();

        File file = new File(rootDir);
        // The addEntry calls below go through the same helper, and this database handle brackets
        // each scan in one transaction committed at its end.
        SQLiteDatabase db = getInstance().getDatabaseHelper()
                .getWritableDatabase();
        if (file != null && file.exists()) {
            //扫描文件夹中jpg、png、bmp、mp4、3gp的文件
            File[] files = file.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File file, String s) {
                    return s.endsWith("jpg") || s.endsWith("png") || s.endsWith("bmp") || s.endsWith("mp4") || s.endsWith("3gp");
                }
            });
            //循环并添加进数据库
            if (files != null) {
                db.beginTransaction(); // manually start it
                for (int i = 0; i < files.length; i++) {
                    // Each file gets an empty effect, type 0 and no thumbnail. If the cache is
                    // busy these entries are queued instead of inserted.
                    getInstance().addEntry(files[i].getPath(), files[i].getName(), files[i].lastModified(), "", 0, null);
                }
                db.setTransactionSuccessful(); // commit your changes
                db.endTransaction();
            }
        }


        StorageVolumes storageVolumes = StorageVolumes.
                getInstance();
        // A null result skips the second scan, so only the root directory is imported.
        String path = storageVolumes.findExternalVolume(context);

        if (null != path) {

            // For example, a volume "/storage/sdcard1" gives "/storage/sdcard1/MileRo/".
            String jlsmPathDir = File.separator + "MileRo"
                    + File.separator;
            String storePath = path + jlsmPathDir;


            File storeImage = new File(storePath);
            //Store保存目录

            if (storeImage != null && storeImage.exists()) {
                //扫描文件夹中jpg、png、bmp、mp4、3gp的文件
                File[] storeFiles = storeImage.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File file, String s) {
                        return s.endsWith("jpg") || s.endsWith("png") || s.endsWith("bmp") || s.endsWith("mp4") || s.endsWith("3gp");
                    }
                });
                //循环并添加进数据库
                if (storeFiles != null) {
                    db.beginTransaction(); // manually start it
                    for (int i = 0; i < storeFiles.length; i++) {
                        getInstance().addEntry(storeFiles[i].getPath(), storeFiles[i].getName(), storeFiles[i].lastModified(), "", 0, null);
                    }
                    db.setTransactionSuccessful(); // commit your changes
                    db.endTransaction();
                }
            }
        }

        // Loads the rebuilt table into the cache and then records the given version under
        // "load_version_db".
        reloadEntries(2);
        PrefsUtil.putInt("load_version_db", version);
    }

    /**
     * 获取Original目录下的本地文件列表
     *
     * @return 按修改时间倒序排列的文件列表，目录不存在时为null
     */
    public synchronized List listOriginalFiles() {
        // Lists the Original folder under primary external storage without touching the database.
        // It returns null when the folder does not exist and an empty list when listing fails.
        String jlsmPathDir = File.separator + "MileRo" + File.separator;
        String originalDir = jlsmPathDir + "Original" + File.separator;

        //获取外存目录
        String storePath = Environment.getExternalStorageDirectory().getPath() + originalDir;
        //Store保存目录
        File storeImage = new File(storePath);
        if (storeImage != null && storeImage.exists()) {
            //扫描文件夹中jpg、png、bmp、mp4、3gp的文件
            File[] storeFiles = storeImage.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File file, String s) {
                    return s.endsWith("jpg") || s.endsWith("png") || s.endsWith("bmp") || s.endsWith("mp4") || s.endsWith("3gp");
                }
            });

            List mList = new ArrayList();
            Comparator mComparator = new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    return compareByTime((GifContent) o1, (GifContent) o2);
                }

                public int compareByTime(GifContent gif1, GifContent gif2) {
                    // Orders by modification time, newest first: times 200 and 100 compare as -1,
                    // so 200 comes first.
                    return gif1.time > gif2.time ? -1 : gif1.time == gif2.time ? 0 : 1;
                }
            };
            //循环并添加进列表
            if (storeFiles != null) {
                for (int i = 0; i < storeFiles.length; i++) {
                    GifContent entry = new GifContent();// 创建实体类
                    // These ids are 100000 plus the file's position in the unsorted listing; they
                    // are not database row ids.
                    entry.id = 100000 + i;
                    entry.path = storeFiles[i].getPath();// 文件路径
                    entry.name = storeFiles[i].getName();// 文件名称
                    entry.time = storeFiles[i].lastModified();// 文件修改时间
                    entry.effect = "";// 效果
                    entry.type = 0;

                    mList.add(entry);
                }
            }
            // The sort happens after all entries are built, so their ids keep the listing order
            // while the list is ordered by time.
            Collections.sort(mList, mComparator);
            return mList;
        }
        return null;
    }

    /**
     * 获取指定下载路径各线程已下载的长度
     */
    public Map getDownloadedThreads(String path) {
        // Maps thread id to downloaded length for one download path. The map is empty when no rows
        // exist, and a repeated thread id keeps its last row.
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        String sql = "select threadid, downlength from filedownlog where downpath=?";
        Cursor cursor = db.rawQuery(sql, new String[]{path});
        Map data = new HashMap();
        while (cursor.moveToNext()) {
            data.put(cursor.getInt(0), cursor.getInt(1));
        }
        cursor.close();
        return data;
    }

    /**
     * Returns the file length of the last matching row, or 0 when the path has no rows.
     */
    public int getFileLength(String path) {
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        String sql = "select filelength from filedownlog where downpath=?";
        Cursor cursor = db.rawQuery(sql, new String[]{path});
        int fileLength = 0;
        while (cursor.moveToNext()) {
            fileLength = cursor.getInt(0);
        }
        cursor.close();
        return fileLength;
    }

    /**
     * Keyed by downloaded length with file length as the value, so rows with the same downloaded
     * length leave only the last one's file length.
     */
    public Map getDownloadProgressByName(String downloadName) {
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        String sql = "select downlength, filelength from filedownlog where downname=?";
        Cursor cursor = db.rawQuery(sql, new String[]{downloadName});
        Map data = new HashMap();
        while (cursor.moveToNext()) {
            data.put(cursor.getInt(0), cursor.getInt(1));
        }
        cursor.close();
        return data;
    }

    /**
     * Writes one row per map entry, with the key as thread id and the value as downloaded length.
     * All rows share one transaction, so an exception in any insert leaves none of them written.
     */
    public void saveThreadLogs(String downloadName, String path, Map map, long fileLength, long downFinishTime) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                db.execSQL("insert into filedownlog(downname,downpath,threadid, downlength,filelength,downfinishtime) values(?,?,?,?,?,?)",
                        // key , value
                        new Object[]{downloadName, path, entry.getKey(), entry.getValue(), fileLength, downFinishTime});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Updates the row of one thread, matched on name, path and thread id together.
     */
    public void updateDownloadLength(String downloadName, String path, int threadId, int threadDownloadingLength) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        db.execSQL("update filedownlog set downlength=? where downname=? and downpath=? and threadid=?",
                new Object[]{threadDownloadingLength, downloadName, path, threadId});
    }

    /**
     * Sets the finish time on every thread row of the download.
     */
    public void updateFinishTime(String downloadName, String path, long finishTime) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        db.execSQL("update filedownlog set downfinishtime=? where downname=? and downpath=?",
                new Object[]{finishTime, downloadName, path});
    }

    /**
     * Removes every thread row for the path, whatever its download name.
     */
    public void deleteLogsByPath(String downloadPath) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        db.execSQL("delete from filedownlog where downpath=?",
                new Object[]{downloadPath});
    }

    public void deleteLogsByName(String downloadName) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        db.execSQL("delete from filedownlog where downname=?", new Object[]{downloadName});
    }

    /**
     * Inserts one row; this method does not check for an existing row with the same package id.
     */
    public void insertFilterPackage(int id, String picUrl, String FiltersPicUrl, int type, int version, String title, String descript, String detailFiltersPicUrl, String detailDescript) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            db.execSQL("insert into filterpackage(packageid,packagepicurl,packageFilterspicurl, type,version,packagetitle,packagedescript,packagedetailFiltersPicUrl,packageDetailDescript) values(?,?,?,?,?,?,?,?,?)",
                    new Object[]{id, picUrl, FiltersPicUrl, type, version, title, descript, detailFiltersPicUrl, detailDescript});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Columns are read by position from "select *", so the table's column order must stay as the
     * indices assume. Type 1 packages appear only when viplevel is above 1; the default is 1.
     */
    public List getFilterPackages() {
        List list = new ArrayList();
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from filterpackage", null);
        while (cursor.moveToNext()) {
            // Column 0 is skipped, and the two detail columns are not read for the package object.
            int id = cursor.getInt(1);
            String picUrl = cursor.getString(2);
            String FiltersPicUrl = cursor.getString(3);
            int type = cursor.getInt(4);
            int version = cursor.getInt(5);
            String title = cursor.getString(6);
            String descript = cursor.getString(7);

            FilterPackage mPackage = new FilterPackage(id, picUrl, FiltersPicUrl, type, version, title, descript);
            if (type == 1) {
                // With the viplevel default of 1 this condition fails, so type 1 packages are left
                // out until a higher level is stored.
                if (PrefsUtil.getInt("viplevel", 1) > 1) list.add(mPackage);
            } else {
                list.add(mPackage);
            }
        }
        cursor.close();
        return list;
    }

    /**
     * Changes only the two detail columns; the transaction wraps a single statement.
     */
    public void updatePackageDetail(int id, String detailFiltersPicUrl, String detailDescript) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            db.execSQL("update filterpackage set packagedetailFiltersPicUrl=?, packageDetailDescript=? where packageid=?",
                    new Object[]{detailFiltersPicUrl, detailDescript, id});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void deleteFilterPackage(int id) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        db.execSQL("delete from filterpackage where packageid=?", new Object[]{id});
    }

    /**
     * If several rows share the id, the last one read wins; with no row the result is null.
     */
    public String getPackageDetailDescript(int packageId) {
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        String packageid = Integer.toString(packageId);
        String sql = "select packageDetailDescript from filterpackage where packageid=?";
        Cursor cursor = db.rawQuery(sql, new String[]{packageid});

        String packageDetailDescript = null;
        while (cursor.moveToNext()) {
            packageDetailDescript = cursor.getString(0);
        }
        cursor.close();
        return packageDetailDescript;
    }

    /**
     * Same lookup pattern as above for the filters picture column: last row wins, null when
     * absent.
     */
    public String getPackageFiltersPicUrl(int packageId) {
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        String packageid = Integer.toString(packageId);
        String sql = "select packageFilterspicurl from filterpackage where packageid=?";
        Cursor cursor = db.rawQuery(sql, new String[]{packageid});

        String packageDetailFiltersPicUrl = null;
        while (cursor.moveToNext()) {
            packageDetailFiltersPicUrl = cursor.getString(0);
        }
        cursor.close();
        return packageDetailFiltersPicUrl;
    }

    /**
     * Same pattern for the detail filters picture column.
     */
    public String getPackageDetailPicUrl(int packageId) {
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        String packageid = Integer.toString(packageId);
        String sql = "select packagedetailFiltersPicUrl from filterpackage where packageid=?";
        Cursor cursor = db.rawQuery(sql, new String[]{packageid});

        String packageDetailFiltersPicUrl = null;
        while (cursor.moveToNext()) {
            packageDetailFiltersPicUrl = cursor.getString(0);
        }
        cursor.close();
        return packageDetailFiltersPicUrl;
    }

    /**
     * Same pattern for the title column.
     */
    public String getPackageTitle(int packageId) {
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        String packageid = Integer.toString(packageId);
        String sql = "select packagetitle from filterpackage where packageid=?";
        Cursor cursor = db.rawQuery(sql, new String[]{packageid});

        String packageTitle = null;
        while (cursor.moveToNext()) {
            packageTitle = cursor.getString(0);
        }
        cursor.close();
        return packageTitle;
    }

    /**
     * Deletes every package row except the one with retainedId; its detailfilter rows are not
     * touched here.
     */
    public void deleteOtherPackages(int retainedId) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        db.execSQL("delete from filterpackage where packageid!=?", new Object[]{retainedId});
    }

    /**
     * Keeps the query's row order. A package is included only when its zip passes isFileComplete:
     * package 3 checks filtersDir + "3/filter_3.zip" under the file name "filter_3".
     */
    public Map getDownloadedPackages() {
        Map map = new LinkedHashMap();
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        String sql = "select packageid,packagetitle from filterpackage";
        Cursor cursor = db.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            int packageId = cursor.getInt(0);
            String packageTitle = cursor.getString(1);
            String fileName = "filter_" + packageId;
            String savePath = MediaFiles.getFiltersDir() + packageId + File.separator + fileName + ".zip";
            if (ApplicationUtils.isFileComplete(fileName, savePath)) {
                map.put(packageId, packageTitle);
            }
        }
        cursor.close();
        return map;
    }

    /**
     * Each map key becomes a filter file name and its value a title. All rows go in one
     * transaction, so a failure leaves none of them.
     */
    public void insertDetailFilters(int packageId, Map filterTitles) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (Map.Entry entry : (Set<Map.Entry>) filterTitles.entrySet()) {
                db.execSQL("insert into detailfilter(packageid,filterfilename,filtertitle) values(?,?,?)",
                        new Object[]{packageId, entry.getKey(), entry.getValue()});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void deleteDetailFilters(int packageId) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        db.execSQL("delete from detailfilter where packageid=?", new Object[]{packageId});
    }

    /**
     * The package id is fixed at 1. The zip path adds a filter_1 folder: for file "x" it is
     * filtersDir + "1/filter_1/x.zip". The search stops at the first complete file.
     */
    public boolean hasPackageOneFilters() {
        int packageId = 1;
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        String strId = Integer.toString(packageId);
        String sql = "select filterfilename from detailfilter where packageid=?";
        Cursor cursor = db.rawQuery(sql, new String[]{strId});
        boolean found = false;
        while (cursor.moveToNext()) {
            String fileName = cursor.getString(0);
            String savePath = MediaFiles.getFiltersDir() + packageId + File.separator + "filter_" + packageId + File.separator + fileName + ".zip";
            if (ApplicationUtils.isFileComplete(fileName, savePath)) {
                found = true;
                break;
            }
        }
        cursor.close();
        return found;
    }

    /**
     * The LinkedHashMap keeps query order; a repeated file name keeps the title of its last row.
     */
    public Map getDetailFilters(int packageId) {
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        String sql = "select filterfilename, filtertitle from detailfilter where packageid=?";
        Cursor cursor = db.rawQuery(sql, new String[]{Integer.toString(packageId)});
        Map filterTitles = new LinkedHashMap();

        while (cursor.moveToNext()) {
            filterTitles.put(cursor.getString(0), cursor.getString(1));
        }
        cursor.close();
        return filterTitles;
    }

    /**
     * Package 1 yields only its first viplevel − 1 names: the default level 1 gives none, and
     * level 3 gives the first two. Every other package yields all of its names in query order.
     */
    public List getFilterFileNames(int packageId) {
        List fileNames = new ArrayList();
        Map filters = MediaCache.getInstance().getDetailFilters(packageId);
        if (filters.size() > 0) {
            int counter = 0;
            int defaultFilterCount = 0;
            if (packageId == 1) {
                int viplevel = PrefsUtil.getInt("viplevel", 1);
                defaultFilterCount = viplevel - 1;
            } else {
                defaultFilterCount = filters.size();
            }
            Set entries = filters.entrySet();
            for (Iterator it = entries.iterator(); it.hasNext(); ) {
                Map.Entry entry = (Map.Entry) it.next();
                // The loop still visits every entry but adds only while the counter is below the
                // limit.
                if (counter < defaultFilterCount) {
                    fileNames.add((String) entry.getKey());// 添加filename
                    counter++;
                }
            }
        }
        return fileNames;
    }

    /**
     * Same limit as getFilterFileNames, applied to titles, so the two lists line up by position
     * for the same package and level.
     */
    public List getFilterTitles(int packageId) {
        List filterTitles = new ArrayList();
        Map filters = MediaCache.getInstance().getDetailFilters(packageId);
        if (filters.size() > 0) {
            int counter = 0;
            int defaultFilterCount = 0;
            if (packageId == 1) {
                int viplevel = PrefsUtil.getInt("viplevel", 1);
                defaultFilterCount = viplevel - 1;
            } else {
                defaultFilterCount = filters.size();
            }
            Set entries = filters.entrySet();
            for (Iterator it = entries.iterator(); it.hasNext(); ) {
                Map.Entry entry = (Map.Entry) it.next();
                if (counter < defaultFilterCount) {
                    filterTitles.add((String) entry.getValue());// 添加title
                    counter++;
                }
            }
        }
        return filterTitles;
    }

    /* ------associated classes------ */
    public static interface EntryCallback {
        /**
         * Called on the ValidateTask thread once per entry with finished false; returning false
         * stops the scan. A final call with a null entry, false and true follows only if the scan
         * was not stopped.
         */
        boolean onEntryChecked(GifContent pEntry, boolean pExists,
                               boolean pFinished);
    }

    /**
     * Copies one database file on its own thread, then signals the main looper with the message it
     * was given; it is used by both restore and backup.
     */
    private final class CopyDbTask implements Runnable {
        private File source;
        private File destination;
        private Message message;

        CopyDbTask(File pSource, File pDestination, Message pMsg) {
            source = pSource;
            destination = pDestination;
            message = pMsg;
        }

        public void run() {
            busy = true;// 设置界面为忙
            FileUtils.copyFile(source, destination);// 复制数据库文件
            // Only after a restore are queued entries inserted here, into the freshly copied
            // database. A backup leaves them for handleMessage case 2.
            if (message.what == 1) {
                for (int i = 0; i < pendingList.size(); i++) {
                    GifContent data = (GifContent) pendingList.get(i);
                    // The insert result becomes the id as is. The entries are appended at the end
                    // of the cache, and the reload for message 1 then replaces the cache from the
                    // database.
                    data.id = (int) databaseHelper.insertImage(data);
                    cacheList.add(data);
                }
                pendingList.clear();
            }
            // Cleared before the message is sent, so the reload in handleMessage runs instead of
            // being skipped as busy.
            busy = false;// 释放界面
            message.sendToTarget();
            // The message belongs to the looper once sent, so the task drops its reference.
            message = null;
        }
    }

    /**
     * Checks whether each cached entry's file still exists, off the main thread, and removes the
     * missing ones afterwards on the main looper.
     */
    private class ValidateTask implements Runnable {
        private EntryCallback callback;

        protected ValidateTask(EntryCallback pCallback) {
            callback = pCallback;
        }

        public void run() {
            // Works on a snapshot, so changes to the cache during the scan do not affect which
            // entries are checked.
            ArrayList list = new ArrayList(cacheList);
            final ArrayList pendings = new ArrayList();
            boolean proceed = true;
            GifContent data;

            while (!list.isEmpty() && proceed) {
                data = (GifContent) list.remove(0);
                boolean exists = false;
                // A null element counts as missing and is queued for removal without a callback.
                if (data != null) {
                    exists = FileUtils.fileExists(data.path);
                    if (callback != null)
                        proceed = callback.onEntryChecked(data, exists, false);
                }

                // 文件不存在的记录稍后从缓存和数据库中删除
                if (!exists) {
                    // The entry checked just before a stop is still queued if its file was
                    // missing.
                    pendings.add(data);
                }
            }

            if (proceed && callback != null)
                callback.onEntryChecked(null, false, true);
            // Dropped so the task holds no reference to the caller's callback after the scan.
            callback = null;

            // Posted to the main looper, and also after an early stop, removing only the missing
            // entries found so far from cache and database.
            handler.post(new Runnable() {
                public void run() {
                    removeEntries(pendings, true);
                    pendings.clear();
                }
            });
        }
    }

    public static interface StateListener {
        /**
         * Hint 2 comes after a reload with the cache size; hint 1 comes after a restore with 0.
         * Both arrive on the thread that runs reloadEntries or handleMessage.
         */
        void onStateChanged(MediaCache pCache, int pHint, int pCount);
    }

}
