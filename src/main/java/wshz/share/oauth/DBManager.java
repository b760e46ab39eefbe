/*
 * Stores OAuth records in the SQLite table created by DBHelper, with insert, lookup by share id,
 * upsert by share id and user name, and deletion. One process-wide instance keeps a single
 * writable database open from construction until closeDB is called. Rows go in as OAuthInfo fields
 * in the table's column order and come back as new OAuthInfo objects.
 */
package wshz.share.oauth;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

class DBManager {

	private static final String DATABASE_NAME = "sns_infos.db";
	private static final String TABLE_NAME = "oauth_info";

	private DBHelper dbHelper;
	private SQLiteDatabase db;

	private static DBManager dbManager;

	private DBManager(Context context) {
		dbHelper = DBHelper.getDBHelperSinglton(context, DATABASE_NAME, TABLE_NAME);
		db = dbHelper.getWritableDatabase();
	}

	public static synchronized DBManager getDBManagerSinglton(Context context) {
		if (dbManager == null) {
			dbManager = new DBManager(context);
		}
		return dbManager;
	}

	public void add(OAuthInfo oAuthInfo) {

		db.beginTransaction();
		try {
			// The leading null fills the autoincrement _id, and the eleven placeholders must
			// follow the column order of the CREATE TABLE statement, or values land in the wrong
			// columns. If execSQL throws, the transaction ends without setTransactionSuccessful
			// and the insert is rolled back.
			db
					.execSQL(
							"INSERT INTO "
									+ TABLE_NAME
									+ " VALUES(null, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
							new Object[] {
									oAuthInfo.shareId,
									oAuthInfo.userName,
									oAuthInfo.appKey,
									oAuthInfo.appSecret,
									oAuthInfo.redirectUrl,
									oAuthInfo.canRefreshToken,
									oAuthInfo.accessToken,
									oAuthInfo.accessTokenSecret,
									oAuthInfo.openId,
									oAuthInfo.refreshToken,
									oAuthInfo.tokenExpiredTime
							});
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public ArrayList query(int shareId) {

		ArrayList<OAuthInfo> infoList = new ArrayList<OAuthInfo>();
		OAuthInfo info;
		Cursor c = null;

		try {
			c = db.rawQuery(
					"SELECT * FROM "
							+ TABLE_NAME
							+ " WHERE shareId = ?", new String[]{String.valueOf(shareId)});
			while (c.moveToNext()) {

				String userName = c.getString(c.getColumnIndex("userName"));
				String appKey = c.getString(c.getColumnIndex("appKey"));
				String appSecret = c.getString(c.getColumnIndex("appSecret"));
				String redirectUrl = c
						.getString(c.getColumnIndex("redirectUrl"));
				// The boolean was stored as an integer, so any value other than 0 reads back as
				// true.
				boolean canRefreshToken = (Integer.parseInt(c.getString(c
						.getColumnIndex("canRefreshToken"))) == 0) ? false
						: true;
				String accessToken = c
						.getString(c.getColumnIndex("accessToken"));
				String accessTokenSecret = c.getString(c
						.getColumnIndex("accessTokenSecret"));
				String openId = c.getString(c.getColumnIndex("openId"));
				String refreshToken = c.getString(c
						.getColumnIndex("refreshToken"));
				long tokenExpiredTime = Long.parseLong(c.getString(c
						.getColumnIndex("tokenExpiredTime")));

				// shareId comes from the argument, not the row; the WHERE clause makes them the
				// same value.
				info = new OAuthInfo(shareId, appKey, appSecret,
						redirectUrl, canRefreshToken);
				info.userName = userName;
				info.accessToken = accessToken;
				info.accessTokenSecret = accessTokenSecret;
				info.openId = openId;
				info.refreshToken = refreshToken;
				info.tokenExpiredTime = tokenExpiredTime;

				infoList.add(info);
			}

		} catch (Exception e) {
			// Any failure, such as a null expiry that Long.parseLong rejects, ends the loop, but
			// the rows read so far are still returned, so an empty list can mean no rows or an
			// early failure.
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return infoList;
	}

	public void update(OAuthInfo oAuthInfo) {

		int shareId = oAuthInfo.shareId;
		String userName = oAuthInfo.userName;

		ContentValues cv = new ContentValues();
		cv.put("accessToken", oAuthInfo.accessToken);
		cv.put("accessTokenSecret", oAuthInfo.accessTokenSecret);
		cv.put("openId", oAuthInfo.openId);
		cv.put("refreshToken", oAuthInfo.refreshToken);
		cv.put("tokenExpiredTime", oAuthInfo.tokenExpiredTime);

		// Only the token fields are rewritten; if no row matches the share id and user name, the
		// whole record is inserted instead.
		int resultNumber = db.update(TABLE_NAME, cv, "shareId = ? and userName = ?",
				new String[]{String.valueOf(shareId), userName});
		if (resultNumber == 0) {
			this.add(oAuthInfo);
		}

	}

	public void delete(int shareId) {
		db.delete(TABLE_NAME, "shareId = ?", new String[]{String.valueOf(shareId)});
	}

	public void delete(int shareId, String userName) {
		db.delete(TABLE_NAME, "shareId = ? and userName = ?", new String[]{String.valueOf(shareId), userName});
	}

	public void closeDB() {
		db.close();
	}

}
