/*
 * Finds the mount path of a secondary storage volume. On API levels above 9 it calls
 * StorageManager's getVolumePaths and getVolumeState through reflection and returns the first
 * mounted path other than the primary external storage directory. On older levels it loads lines
 * starting with dev_mount from an fstab file under the system etc directory into volumeLines, then
 * picks an entry whose label contains sdcard. A single shared instance is created lazily by
 * getInstance.
 */
package com.camera.anim;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class StorageVolumes {
	public final String devMountPrefix = "dev_mount";
	public final String labelHint = "<label>";
	public final String mountPointHint = "<mount_point>";
	public final String partHint = "<part>";
	public final String sysfsHint = "<sysfs_path1...>";
	private final int labelColumn = 1;
	private final int mountPointColumn = 2;
	private final int partColumn = 3;
	private final int sysfsColumn = 4;
	private final int devMountColumn = 0;
	private final int defaultColumn = 1;
	private ArrayList volumeLines;
	private final File fstabFile;
	private static StorageVolumes instance;

	public StorageVolumes() {
		volumeLines = new ArrayList();
		fstabFile = new File((new StringBuilder()).append(
				Environment.getRootDirectory().getAbsoluteFile()).append(
				File.separator).append("etc").append(File.separator).append(
				"vold.fstab").toString());
	}

	/**
	 * Creates the instance on first call and returns the same one afterwards.
	 */
	public static StorageVolumes getInstance() {
		if (instance == null)
			instance = new StorageVolumes();
		return instance;
	}

	/**
	 * Returns null when no suitable volume is found, and also when a reflective call fails; those
	 * failures are only printed.
	 */
	public String findExternalVolume(Context context) {
		if (Build.VERSION.SDK_INT >9) {
			try {
				StorageManager sm = (StorageManager) context
						.getSystemService("storage");
				Method getPaths = sm.getClass().getMethod("getVolumePaths");
				Method getVolumeState = sm.getClass().getMethod(
						"getVolumeState", new Class[] { java.lang.String.class });
				String[] paths = (String[]) getPaths.invoke(sm,
						new Object[] {});
				for (int i = 0; i < paths.length; i++) {
					String state = (String) getVolumeState.invoke(sm,
							new Object[] { paths[i] });
					// The primary storage path is skipped, and only volumes in the "mounted" state
					// are accepted.
					if (!Environment.getExternalStorageDirectory()
							.getAbsolutePath().equals(paths[i])
							&& state.equals("mounted"))
						return paths[i];
				}
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		} else {
			try {
				// On IOException volumeLines is left empty by the clear at the start of loading,
				// so the loop below finds nothing.
				loadFstabLines();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (volumeLines.size() > 0) {
				for (int i = 0; i < volumeLines.size(); i++) {
					// Columns follow "dev_mount <label> <mount_point> ...", split on runs of
					// whitespace. Column 1 must contain "sdcard" and column 2 must differ from the
					// primary storage path.
					String strs[] = ((String) volumeLines.get(i)).trim().split("\\s+");
					if (strs.length > 2 && strs[1].contains("sdcard")
							&& !Environment.getExternalStorageDirectory()
									.getPath().equals(strs[2])) {
						return strs[2];
					}
				}
				// Fallback used only when dev_mount lines exist but none matched: a fixed app
				// folder under /storage/sdcard1 marks that path as the volume.
				File file = new File("/storage/sdcard1/PowerCam");
				if (file != null && file.exists()) {
					return "/storage/sdcard1";
				}
			}
		}
		return null;
	}

	/**
	 * Clears before refilling, so repeated calls do not pile up duplicate lines.
	 */
	private void loadFstabLines() throws IOException {
		volumeLines.clear();
		File file = findFstabFile();
		if (file != null) {
			BufferedReader reader = new BufferedReader(
					new FileReader(file));
			do {
				String str;
				if ((str = reader.readLine()) == null)
					break;
				if (str.startsWith("dev_mount"))
					volumeLines.add(str);
			} while (true);
			reader.close();
			volumeLines.trimToSize();
		}
	}

	/**
	 * Takes the first file in the listing whose name ends in fstab; File.listFiles gives no
	 * guaranteed order.
	 */
	private File findFstabFile() {
		File dir = new File((new StringBuilder()).append(
				Environment.getRootDirectory().getAbsoluteFile()).append(
				File.separator).append("etc").append(File.separator)
				.toString());
		File[] files = dir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dirX, String fileName) {
				return fileName.endsWith("fstab");
			}
		});
		return files.length > 0 ? files[0] : null;
	}
}
