/*
 * Extracts every entry of a zip archive into a target directory, creating the directory and any
 * parent folders as needed. Entries whose canonical path would fall outside that directory are
 * skipped. Any exception stops the remaining extraction and is only printed.
 */
package com.camera.anim;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtils {

	@SuppressWarnings("resource")
	public static void unzipTo(File file, String path) {

		try {
			File tempFloder = new File(path);
			if (!tempFloder.exists())
				tempFloder.mkdirs();
			File baseDir = new File(path + File.separator);
			ZipFile zipFile = new ZipFile(file);
			try {
			Enumeration<?> emu = zipFile.entries();
			while (emu.hasMoreElements()) {
				ZipEntry entry = (ZipEntry) emu.nextElement();
				String filePathName = path + File.separator + entry.getName();
				// Re-reads the name's bytes as GB2312, so entry names stored in that encoding
				// resolve to the right characters.
				filePathName = new String(filePathName.getBytes("8859_1"), "GB2312");
				File destFile = new File(filePathName);
				// The containment check runs on the re-decoded path, which is the one actually
				// written.
				if (!isWithin(baseDir, destFile)) {
					continue;
				}
				if (entry.isDirectory()) {
					destFile.mkdirs();
					continue;
				}
				InputStream is = zipFile.getInputStream(entry);
				try {
				if (!destFile.exists()) {
					File parentFile = destFile.getParentFile();
					if (!parentFile.exists()) {
						parentFile.mkdirs();
					}
					destFile.createNewFile();
				}
				FileOutputStream fos = new FileOutputStream(destFile);
				try {

				byte[] read = new byte[1024 * 1024];
				int iRead;
				while ((iRead = is.read(read)) > 0) {
					fos.write(read, 0, iRead);
				}
				} finally {
					fos.close();
				}
				} finally {
					is.close();
				}
			}
			} finally {
				zipFile.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Appending the separator stops a sibling such as /a/bc/x from passing as inside /a/b.
	 */
	private static boolean isWithin(File baseDir, File target) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		return target.getCanonicalPath().startsWith(basePath);
	}

}
