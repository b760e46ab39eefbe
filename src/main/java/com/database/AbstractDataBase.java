/*
 * Defines the schema of a local SQLite database and the lifecycle callbacks that build it. Its
 * tables hold photo and video records, favorites, a download log, filter packages, filter details
 * and tips. The constructor opens the database at once, so SQLiteOpenHelper runs onCreate on first
 * use or onUpgrade on a version change, then onOpen. onOpen seeds default favorites once, gated by
 * a preference flag that onUpgrade resets. Static helpers let subclasses drop tables and add or
 * drop columns, each reporting success as a boolean instead of throwing.
 */
package com.database;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.camera.anim.PrefsUtil;

public abstract class AbstractDataBase extends SQLiteOpenHelper {

    /**
     * 拍摄的照片,视频数据,列名定义
     */
    protected static boolean dbchanged = false;
    protected static final String DATABASE_NAME = "Private4.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on the next open, and lowering it calls
     * onDowngrade.
     */
    protected static final int DATABASE_VERSION = 9;
    protected static final String TABLE_NAME = "table_image";
    protected static final String KEY_ROWID = "_id";
    protected static final String KEY_NAME = "name";
    protected static final String KEY_TIME = "time";
    protected static final String KEY_EFFECT = "effect";
    protected static final String KEY_LOCALE = "locale";
    protected static final String KEY_ADDITIONAL = "additional";
    protected static final String KEY_THUMB_DATA = "thumbdata";
    protected static final String KEY_ROTATE = "rotate";
    protected static final String KEY_PATH = "path";
    /**
     * Unlike the other statements this has no IF NOT EXISTS, so running onCreate again works only
     * because onUpgrade drops this table first.
     */
    protected static final String CREATE_TBL = " create table " + TABLE_NAME
            + "(" + KEY_ROWID + " integer primary key autoincrement, "
            + KEY_NAME + " text, " + KEY_TIME + " float, " + KEY_EFFECT
            + " text, " + KEY_LOCALE
            + " text, " + KEY_ADDITIONAL + " text, " + KEY_THUMB_DATA + " image, " + KEY_ROTATE +
            " integer, " + KEY_PATH + " text)";

    protected static final String CREATE_FAVORITE_TABLE = "CREATE TABLE IF NOT EXISTS table_favorite (_id INTEGER PRIMARY KEY autoincrement , fav_tab_id INTEGER , fav_tab_name_id INTEGER, fav_tab_icon_id INTEGER, fav_tab_name TEXT, fav_tab_file_name TEXT, fav_tab_chinese_name TEXT, fav_tab_belong_type INTEGER, fav_tab_is_favorite BOOLEAN)";

    /**
     * 在线美图, 下载信息保存数据库
     */
    protected final static String CREATE_FILEDOWNLOG_TABLE = "CREATE TABLE IF NOT EXISTS filedownlog(_id INTEGER PRIMARY KEY autoincrement , "
            + " downname varchar(200), "
            + " downpath varchar(200), "
            + " threadid INTEGER,"
            + " downlength INTEGER,"
            + " filelength INTEGER, downfinishtime INTEGER)";
    /**
     * 在线美图, PackageInfo包数据库表
     */
    protected final static String CREATE_FILTERPACKAGE_TABLE = "CREATE TABLE IF NOT EXISTS filterpackage(_id INTEGER PRIMARY KEY autoincrement , "
            + " packageid INTEGER NOT NULL UNIQUE, "
            + " packagepicurl varchar(200), "
            + " packageFilterspicurl varchar(200),"
            + " type INTEGER,"
            + " version INTEGER,"
            + " packagetitle varchar(200),"
            + " packagedescript varchar(512),"
            + " packagedetailFiltersPicUrl varchar(512),"
            + " packageDetailDescript varchar(512))";

    /**
     * The download, package, detail and tips tables use IF NOT EXISTS and are never dropped by
     * onUpgrade, so the onCreate call inside onUpgrade keeps their rows.
     */
    protected final static String CREATE_DETAILFILTE_TABLE = "CREATE TABLE IF NOT EXISTS detailfilter(_id INTEGER PRIMARY KEY autoincrement , "
            + " packageid INTEGER, "
            + " filterfilename varchar(200),"
            + " filtertitle varchar(200))";

    /**
     * PackageInfo提示信息数据库
     */
    protected final static String CREATE_TIPS_TABLE = "CREATE TABLE IF NOT EXISTS tips(_id INTEGER PRIMARY KEY autoincrement , "
            + " tipid INTEGER NOT NULL UNIQUE, "
            + " type INTEGER,"
            + " content varchar(512))";

    /**
     * Set by onCreate and onOpen; close and isReadOnly use this handle rather than asking the
     * helper.
     */
    private SQLiteDatabase db = null;


    public AbstractDataBase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        try {
            // Forces the file to be created or upgraded at construction time. Failures are only
            // printed, so the object is still built.
            getWritableDatabase();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        this.db = database;
        database.execSQL(CREATE_TBL);
        database.execSQL(CREATE_FAVORITE_TABLE);
        database.execSQL(CREATE_FILEDOWNLOG_TABLE);
        database.execSQL(CREATE_FILTERPACKAGE_TABLE);
        database.execSQL(CREATE_DETAILFILTE_TABLE);
        database.execSQL(CREATE_TIPS_TABLE);
    }

    @Override
    public void onOpen(SQLiteDatabase database) {
        this.db = database;
        super.onOpen(database);
        // A value of 0 means either first launch or a rebuild by onUpgrade. Storing 1 afterwards
        // stops the defaults from being inserted on every open.
        if (0 == PrefsUtil.getInt("program_launch_once", 0)) {
            initDefaultFavoriteItem(database);
            PrefsUtil.putInt("program_launch_once", 1);
        }
    }

    @Override
    public void close() {
        // Closes only the handle captured in onCreate or onOpen and forgets it, so a second call
        // does nothing.
        if (db != null) db.close();
        db = null;
    }

    protected boolean isReadOnly() {
        if (db != null && db.isOpen()) {
            return db.isReadOnly();
        }
        // With no open handle the database is reported as writable.
        return false;
    }

    protected static String getDataBaseName() {
        return DATABASE_NAME;
    }

    protected static boolean dropTable(SQLiteDatabase database, String name) {
        boolean result = false;
        try {
            // The name is concatenated unquoted. Any failure, such as a missing table, is
            // swallowed and yields false.
            String drop_tab_sql = "DROP TABLE " + name;
            database.execSQL(drop_tab_sql);
            result = true;
        } catch (Exception ex) {
        }
        return result;
    }

    protected static boolean dropColumn(SQLiteDatabase database, String name, String colunmn) {
        boolean result = false;
        try {
            // Returns false if the statement fails, for example where the device's SQLite rejects
            // DROP COLUMN.
            String drop_sql = "ALTER TABLE " + name + " DROP COLUMN " + colunmn;
            database.execSQL(drop_sql);
            result = true;
        } catch (Exception ex) {
        }
        return result;
    }

    protected static boolean addColumn(SQLiteDatabase database, String tablename, String colunmnname, String type) {
        boolean result = false;
        try {
            // The type is appended verbatim, e.g. addColumn(db, "tips", "lang", "text") runs
            // "ALTER TABLE tips ADD COLUMN lang text".
            String add_sql = "ALTER TABLE " + tablename + " ADD COLUMN " + colunmnname + " " + type;
            database.execSQL(add_sql);
            result = true;
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * Left empty so that opening with a lower version keeps the existing schema instead of the
     * helper's default exception.
     */
    @Override
    @SuppressLint("Override")
    public void onDowngrade(SQLiteDatabase arg0, int arg1, int arg2) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase arg0, int arg1, int arg2) {
        // Drops the two tables before resetting the seeding flag and rerunning onCreate, so both
        // are recreated empty and the favorites are seeded again on the next onOpen.
        dropTable(arg0, TABLE_NAME);
        dropTable(arg0, "table_favorite");
        PrefsUtil.putInt("program_launch_once", 0);
        onCreate(arg0);
    }

    /**
     * Empty hook called from onOpen while the seeding flag is 0, for subclasses that insert
     * default favorites.
     */
    protected synchronized void initDefaultFavoriteItem(SQLiteDatabase database) {
    }
}
