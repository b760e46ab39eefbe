package com.camera.anim;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * This class handles the file storage service associated with this app. It
 * handles all the tedious job of finding the file names, opening files,
 * closing files all for you!
 *
 */

public class MediaFiles {

	/**
	 * Created on first call.
	 */
	private static MediaFiles instance = null;

	public static MediaFiles getInstance() {
		if (instance == null) {
			instance = new MediaFiles();
		}
		return instance;
	}

	/**
	 * The format constants are hashes from hashExtension, so they compare equal to
	 * getExtensionType results for the same extension.
	 */
	public static final int FORMAT_JPG = hashExtension("jpg");
	public static final int FORMAT_JPEG = hashExtension("jpeg");
	public static final int FORMAT_PNG = hashExtension("png");
	public static final int FORMAT_BMP = hashExtension("bmp");
	public static final int FORMAT_GIF = hashExtension("gif");
	public static final int FORMAT_3GP = hashExtension("3gp");
	public static final int FORMAT_MP4 = hashExtension("mp4");
	// Output formats of the collage editor's template and strip modes.
	public static final int TYPE_COLLAGE = FORMAT_JPG;
	public static final int TYPE_ERECT = FORMAT_JPG;

	private static String imageDir = null;
	private static String rootDir = null;
	private static String originalDir = null;
	private static String shareDir = null;
	private static String spareDir = null;
	private static String thumbDir = null;
	private static String logDir = null;
	private static String camerasDir = null;
	private static String filtersDir = null;
	private static int captureNumber = 0;
	public static int counter = 0;

	private ArrayList fileList = new ArrayList();
	private String basePath = null;

	private MediaFiles() {
	}

	/**
	 * Calculate a hash value with the given extension
	 *
	 * @param ext
	 * @return
	 */
	private static int hashExtension(String ext) {

		// Only the first six characters count. At 5 bits each, six characters use 30 bits and fit
		// an int.
		int size = 6;
		if (ext.length() <= size)
			size = ext.length();

		int key = 0;
		for (int i = 0; i < size; i++) {
			int ch = (int) ext.charAt(i);
			int val;
			// All three ranges exclude their end characters, so 'A', 'Z', 'a', 'z', '0' and '9'
			// fall through to ch & 0x1F. For example, "jpg" gives j=9, p=15, g=6, so key =
			// ((9*32)+15)*32+6 = 9702. "JPG" gives the same key.
			if (ch > 'A' && ch < 'Z')
				val = ch - 'A';
			else if (ch > 'a' && ch < 'z')
				val = ch - 'a';
			else if (ch > '0' && ch < '9')
				val = ch - '0';
			else
				val = (ch & 0x1F);

			key = (key << 5) + val;
		}

		return key;
	}

	/**
	 * Look for the extension of a given file name and return its hash. If
	 * there is none, return 0.
	 *
	 * @param filePath
	 */
	public static int getExtensionType(String filePath) {

		int filetype = 0;
		int pos = 0;

		if (filePath != null) {
			pos = filePath.lastIndexOf('.');
		}

		// pos must be above 0, so a null path, a path with no dot, or a path starting with its
		// only dot all return 0.
		if (pos > 0) {
			String str = filePath.substring(pos + 1);

			filetype = hashExtension(str);
		}

		return filetype;
	}

	/**
	 * Root folder of the app: the external sd card path from the preferences
	 * when enabled, else the "MileRo" folder on the external storage.
	 * 
	 * @return external direcotry.
	 */
	public static String getRootDir() {

		// The root is recomputed on every call from the preferences. The keys must stay spelled
		// exactly as stored.
		String defRoot = Environment.getExternalStorageDirectory().getPath();

		if (PrefsUtil.getBoolean("extenrnal_sdcard", false))
			rootDir = PrefsUtil.getString("extenrnal_sdcard_path", "");
		else {
			rootDir = defRoot + File.separator + "MileRo"
					+ File.separator;

		}

		// If the chosen root cannot be created, it falls back to the default and turns the
		// preference off, so later calls skip the custom path.
		if (!ensureDir(rootDir)) {
			rootDir = defRoot + File.separator + "MileRo"
					+ File.separator;
			PrefsUtil.putBoolean("extenrnal_sdcard", false);
		}
		// "photo_path" is set to the root only while unset, so a folder chosen later stays.
		if (PrefsUtil.getString("photo_path", null) == null) {
			setPhotoDir(rootDir);
		}

		return rootDir;
	}

	public static String getPhotoDir() {
		String dir = getRootDir();
		return PrefsUtil.getString("photo_path", dir);
	}

	public static void setPhotoDir(String path) {

		File rootFile = new File(path);

		if (rootFile.exists()) {
			PrefsUtil.putString("photo_path", path);
		}
	}

	public static String getLogDir() {
		logDir = getRootDir() + "Log" + File.separator;
		ensureDir(logDir);
		return logDir;
	}

	public static String getImageDir() {

		imageDir = getRootDir() + "Image" + File.separator;

		ensureDir(imageDir);
		return imageDir;
	}

	public static String getOriginalDir() {

		originalDir = getRootDir() + "Original" + File.separator;

		ensureDir(originalDir);
		return originalDir;
	}

	public static String getShareDir() {

		shareDir = getRootDir() + ".Share" + File.separator;

		ensureDir(shareDir);
		return shareDir;
	}

	public static String getThumbDir() {

		thumbDir = getRootDir() + ".thumb" + File.separator;

		ensureDir(thumbDir);
		return thumbDir;
	}

	public static String getCamerasDir() {

		// The cameras and filters folders ignore the external card preference and always sit on
		// the default storage.
		camerasDir = Environment.getExternalStorageDirectory().getPath()
				+ File.separator + "MileRo" + File.separator
				+ ".Cameras" + File.separator;

		ensureDir(camerasDir);
		return camerasDir;
	}

	public static String getFiltersDir() {

		filtersDir = Environment.getExternalStorageDirectory().getPath()
				+ File.separator + "MileRo" + File.separator
				+ ".Filters" + File.separator;

		ensureDir(filtersDir);
		return filtersDir;
	}

	/**
	 * If the path doesn't exist, create it.
	 * 
	 * @param fullPath
	 *            absolute path
	 * @return TRUE for the directory exists
	 */
	private static boolean ensureDir(String fullPath) {
		File dir = new File(fullPath);
		// mkdirs returns false for a directory that already exists, so existence is checked
		// instead of its result.
		dir.mkdirs();

		return dir.exists();
	}

	public static void saveCaptureNumber() {
		PrefsUtil.putInt("CaptureNumber", captureNumber);
	}

	/**
	 * Build a file name from the display name, the current time in
	 * milliseconds and the extension of the given format.
	 * 
	 * @param displayName
	 * @param extension
	 * @return the file name
	 */
	public static String buildFileName(String displayName, int extension) {

		// The current time keeps the name unique
		String date = "" + System.currentTimeMillis();
		// The result is the display name, then the time in milliseconds, then the extension. For
		// example, "IMG" with FORMAT_PNG gives "IMG<millis>.png". An unlisted format gets no
		// extension.
		displayName = displayName + date;

		if (extension == FORMAT_JPG)
			displayName = displayName + ".jpg";
		else if (extension == FORMAT_JPEG)
			displayName = displayName + ".jpeg";
		else if (extension == FORMAT_PNG)
			displayName = displayName + ".png";
		else if (extension == FORMAT_BMP)
			displayName = displayName + ".bmp";

		return displayName;
	}

	public static String appendFileName(String prefix, String filePath) {

		String newPath = null;
		// Returns null when the path has no separator. Otherwise it returns the prefix plus the
		// last path segment: "thumb_" with "/a/b.jpg" gives "thumb_b.jpg".
		int pos = filePath.lastIndexOf(File.separator);
		if (pos > -1) {
			newPath = prefix + filePath.substring(pos + 1);
		}

		return newPath;
	}

	/**
	 * Create a unique name for the new video as per the given format and
	 * location.
	 * 
	 * @param format
	 */
	public static String newVideoPath(int format) {

		String path = getRootDir();
		String fileName = "VID_";
		String ext = ".3gp";

		// Any format other than MP4 gets ".3gp".
		if (format == FORMAT_3GP)
			ext = ".3gp";
		else if (format == FORMAT_MP4)
			ext = ".mp4";

		// The counter resumes from the stored value and is shared by the video, photo and image
		// names. The advanced number is persisted only by saveCaptureNumber.
		captureNumber = PrefsUtil.getInt("CaptureNumber", captureNumber);

		// If the initial name already exists in the directory
		// we will use the next number
		String newPath;
		do {
			// %04d pads to four digits, so 7 gives "VID_0007.3gp"; numbers above 9999 just grow
			// longer. The post-increment leaves the counter one past the number used.
			newPath = String.format("%s%s%04d%s", path, fileName, captureNumber++, ext);
		} while (FileUtils.fileExists(newPath));

		return newPath;
	}

	/**
	 * Creates a name for the new photo capture in the specified format.
	 * 
	 * @param format
	 *            in which picture needs to be captured.
	 * @return String corresponding to the new file name.
	 */
	public static String newPhotoPath(int format) {

		String path = getPhotoDir();
		String fileName = "IMG_";
		String ext = ".png";

		// Unlisted formats, including GIF, get ".png".
		if (format == FORMAT_JPG)
			ext = ".jpg";
		else if (format == FORMAT_JPEG)
			ext = ".jpeg";
		else if (format == FORMAT_PNG)
			ext = ".png";
		else if (format == FORMAT_BMP)
			ext = ".bmp";

		captureNumber = PrefsUtil.getInt("CaptureNumber", captureNumber);

		// If the initial name already exists in the directory
		// we will use the next number
		String newPath;
		do {
			newPath = String.format("%s%s%04d%s", path, fileName, captureNumber++, ext);
		} while (FileUtils.fileExists(newPath));

		return newPath;
	}

	public static String newImagePath(int format) {

		String path = getImageDir();
		String fileName = "IMG_";
		String ext = ".png";

		if (format == FORMAT_JPG)
			ext = ".jpg";
		else if (format == FORMAT_JPEG)
			ext = ".jpeg";
		else if (format == FORMAT_PNG)
			ext = ".png";
		else if (format == FORMAT_BMP)
			ext = ".bmp";

		captureNumber = PrefsUtil.getInt("CaptureNumber", captureNumber);

		// If the initial name already exists in the directory
		// we will use the next number
		String newPath;
		do {
			newPath = String.format("%s%s%04d%s", path, fileName, captureNumber++, ext);
		} while (FileUtils.fileExists(newPath));

		return newPath;
	}

	/**
	 * 保存图片到格式化的类型
	 * 
	 * @param bitmap
	 * @param fileName
	 * @param format
	 * @return
	 */
	public static boolean saveBitmap(Bitmap bitmap, String fileName, int format) {
		boolean ret = false;
		if (null == bitmap) {
			return ret;
		}
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(fileName);
		} catch (IOException e1) {
			e1.printStackTrace();
			return ret;
		}
		// Every format other than JPG and JPEG, including BMP, is compressed as PNG. PNG ignores
		// the quality value of 100.
		Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.PNG;
		if (format == FORMAT_JPG || format == FORMAT_JPEG)
			compressFormat = Bitmap.CompressFormat.JPEG;
		else if (format == FORMAT_PNG)
			compressFormat = Bitmap.CompressFormat.PNG;

		try {
			if (bitmap.compress(compressFormat, 100, fos)) {
				ret = true;
			}
		} finally {
			try {
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
				ret = false;
			}
		}
		return ret;
	}

	/**
	 * This method creates the thumb nail of the video to be shown in the
	 * gallery.
	 * 
	 * @param path
	 * @param width
	 * @param height
	 * @param kind
	 * @return Bitmap
	 */
	public static Bitmap createVideoThumbnail(String path, int width,
			int height, int kind, boolean crop) {

		Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path, kind);

		if (bitmap != null) {
			// If either size is 0, the frame keeps its own dimensions.
			if ((width != 0) && (height != 0)) {
				bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height,
						ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

			} else {
				int bmWidth = bitmap.getWidth();
				int bmHeight = bitmap.getHeight();

				bitmap = ThumbnailUtils.extractThumbnail(bitmap, bmWidth,
						bmHeight, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
			}
		}

		return bitmap;
	}

}
