/*
 * Stand-in for the platform's media provider (MediaStore, authority "media"), which Robolectric
 * lacks: its images and video tables hold the image and video files really present under external
 * storage (hidden folders and folders with a .nomedia file left out, as the media scanner does),
 * re-read from the files before each query, with _data, _display_name, title, mime_type, _size,
 * date_added, date_modified, datetaken (EXIF date of a JPEG, else the file's time), bucket_id and
 * bucket_display_name computed from each file. Queries take any selection, arguments and order
 * (the rows sit in an in-memory SQLite table); inserts must name an existing file in _data; a delete
 * removes the rows and, as the platform does, their files. Thumbnail queries find none.
 * install() registers it with Robolectric.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.robolectric.Robolectric;

public class MediaStoreProvider extends ContentProvider {

	private static final String[] COLUMNS = { "_id", "_data", "_display_name", "title", "mime_type", "_size",
			"date_added", "date_modified", "datetaken", "bucket_id", "bucket_display_name" };

	private SQLiteDatabase db;

	/**
	 * Registers a new provider for the authority "media" with Robolectric's content resolver.
	 */
	public static MediaStoreProvider install() {
		return Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		for (String table : new String[] { "images", "video" }) {
			db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE,"
					+ " _display_name TEXT, title TEXT, mime_type TEXT, _size INTEGER, date_added INTEGER,"
					+ " date_modified INTEGER, datetaken INTEGER, bucket_id TEXT, bucket_display_name TEXT)");
		}
		return true;
	}

	/**
	 * "images" or "video" for .../images/media[/id] and .../video/media[/id]; null otherwise.
	 */
	private static String table(Uri uri) {
		List<String> segments = uri.getPathSegments();
		if (segments.size() >= 3 && segments.get(2).equals("media")
				&& (segments.get(1).equals("images") || segments.get(1).equals("video"))) {
			return segments.get(1);
		}
		return null;
	}

	private static String withId(Uri uri, String selection) {
		List<String> segments = uri.getPathSegments();
		if (segments.size() >= 4) {
			return DatabaseUtils.concatenateWhere(selection, "_id=" + Long.parseLong(segments.get(3)));
		}
		return selection;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		String table = table(uri);
		if (table == null) {
			return new MatrixCursor(projection != null ? projection : COLUMNS);
		}
		scan();
		return db.query(table, projection, withId(uri, selection), selectionArgs, null, null, sortOrder);
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		String table = table(uri);
		String path = values == null ? null : values.getAsString("_data");
		if (table == null || path == null || !new File(path).isFile()) {
			return null;
		}
		ContentValues row = describe(new File(path));
		row.putAll(values);
		row.remove("_id");
		long id = existingId(table, path);
		if (id >= 0) {
			db.update(table, row, "_id=" + id, null);
		} else {
			id = db.insert(table, null, row);
		}
		return id < 0 ? null : ContentUris.withAppendedId(Uri.parse("content://" + uri.getAuthority() + "/"
				+ uri.getPathSegments().get(0) + "/" + table + "/media"), id);
	}

	@Override
	public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
		String table = table(uri);
		if (table == null) {
			return 0;
		}
		String where = withId(uri, selection);
		Cursor cursor = db.query(table, new String[] { "_data" }, where, selectionArgs, null, null, null);
		while (cursor.moveToNext()) {
			new File(cursor.getString(0)).delete();
		}
		cursor.close();
		return db.delete(table, where, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		String table = table(uri);
		if (table == null) {
			return null;
		}
		return (uri.getPathSegments().size() >= 4 ? "vnd.android.cursor.item/" : "vnd.android.cursor.dir/")
				+ (table.equals("images") ? "image" : "video");
	}

	private long existingId(String table, String path) {
		Cursor cursor = db.query(table, new String[] { "_id" }, "_data=?", new String[] { path }, null, null, null);
		long id = cursor.moveToFirst() ? cursor.getLong(0) : -1;
		cursor.close();
		return id;
	}

	/**
	 * Brings both tables in line with the files: rows of files that are gone are dropped, files
	 * not yet listed are added.
	 */
	private void scan() {
		Set<String> known = new HashSet<String>();
		for (String table : new String[] { "images", "video" }) {
			Cursor cursor = db.query(table, new String[] { "_id", "_data" }, null, null, null, null, null);
			List<Long> gone = new ArrayList<Long>();
			while (cursor.moveToNext()) {
				if (new File(cursor.getString(1)).isFile()) {
					known.add(cursor.getString(1));
				} else {
					gone.add(cursor.getLong(0));
				}
			}
			cursor.close();
			for (Long id : gone) {
				db.delete(table, "_id=" + id, null);
			}
		}
		walk(Environment.getExternalStorageDirectory(), known);
	}

	private void walk(File dir, Set<String> known) {
		File[] files = dir.listFiles();
		if (files == null || new File(dir, ".nomedia").exists()) {
			return;
		}
		for (File file : files) {
			if (file.getName().startsWith(".")) {
				continue;
			}
			if (file.isDirectory()) {
				walk(file, known);
			} else if (!known.contains(file.getPath())) {
				String mime = mimeType(file);
				if (mime != null && (mime.startsWith("image/") || mime.startsWith("video/"))) {
					db.insert(mime.startsWith("image/") ? "images" : "video", null, describe(file));
				}
			}
		}
	}

	private static String mimeType(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		return dot < 0 ? null
				: MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.US));
	}

	/**
	 * The columns the media scanner computes for a file. Files right in the storage root have no
	 * bucket name.
	 */
	private static ContentValues describe(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		File parent = file.getAbsoluteFile().getParentFile();
		boolean inRoot = parent.equals(Environment.getExternalStorageDirectory().getAbsoluteFile());
		ContentValues values = new ContentValues();
		values.put("_data", file.getPath());
		values.put("_display_name", name);
		values.put("title", dot > 0 ? name.substring(0, dot) : name);
		values.put("mime_type", mimeType(file));
		values.put("_size", file.length());
		values.put("date_added", file.lastModified() / 1000);
		values.put("date_modified", file.lastModified() / 1000);
		values.put("datetaken", dateTaken(file));
		values.put("bucket_id", String.valueOf(parent.getPath().toLowerCase(Locale.US).hashCode()));
		values.put("bucket_display_name", inRoot ? null : parent.getName());
		return values;
	}

	private static long dateTaken(File file) {
		String mime = mimeType(file);
		if ("image/jpeg".equals(mime)) {
			try {
				ExifInterface exif = new ExifInterface(file.getPath());
				String date = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
				if (date == null) {
					date = exif.getAttribute(ExifInterface.TAG_DATETIME);
				}
				if (date != null) {
					return new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse(date.trim()).getTime();
				}
			} catch (java.io.IOException | ParseException | RuntimeException e) {
				// no readable EXIF date: the file's time is used
			}
		}
		return file.lastModified();
	}
}
