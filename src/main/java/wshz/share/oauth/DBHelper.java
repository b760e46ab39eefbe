/*
 * Opens the SQLite database holding OAuth records and creates its single table on first use, with
 * one row per account and columns matching the fields of OAuthInfo. One instance serves the whole
 * process, and it is built on the application context, so it does not keep the caller's activity
 * alive.
 */
package wshz.share.oauth;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DBHelper extends SQLiteOpenHelper {

	private static final int DATABASE_VERSION = 1;

	private static DBHelper dbHelper = null;

	private String tableName;

	private DBHelper(Context context, String name, String tableName) {
		super(context.getApplicationContext(), name, null, DATABASE_VERSION);
		this.tableName = tableName;
	}

	/**
	 * Not synchronized; once an instance exists, later name and tableName arguments are ignored
	 * and the first instance is returned.
	 */
	public static DBHelper getDBHelperSinglton(Context context, String name, String tableName) {
		if (dbHelper == null) {
			dbHelper = new DBHelper(context, name, tableName);
		}
		return dbHelper;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		
		StringBuilder sql = new StringBuilder();
		sql.append("CREATE TABLE IF NOT EXISTS ").append(tableName).append(
				"(").append("_id INTEGER PRIMARY KEY AUTOINCREMENT,").append(
				"shareId INTEGER,").append("userName TEXT,").append(
				"appKey TEXT,").append("appSecret TEXT,").append(
				"redirectUrl TEXT,").append("canRefreshToken INTEGER,")
				.append("accessToken TEXT,").append("accessTokenSecret TEXT,")
				.append("openId TEXT,").append("refreshToken TEXT,").append(
						"tokenExpiredTime INTEGER)");
		db.execSQL(sql.toString());
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("ALTER TABLE person ADD COLUMN other STRING");
	}

}
