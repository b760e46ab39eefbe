/*
 * Static helpers for the local file system: deleting, creating and checking paths; copying,
 * renaming and hashing files; splitting path strings; and reading and writing UTF-8 text. Most
 * methods print the stack trace and return false, null or 0 on null input or I/O failure.
 * readFileText, writeFileText and readStreamText instead let IOException reach the caller. Each of
 * the three load methods builds a library name, passes it to copyToLibDir (which copies through
 * copyFileFromPath into the app's data directory), then hands the returned path to System.load.
 */
package com.camera.anim;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.List;

import com.rensabex.CpuFeatures;

import milero.activity.WSApplication;

public class FileUtils
{
	/**
	 * Existence is checked on the calling thread, and clearing runs on a new thread that nobody
	 * joins. The caller gets no signal when deletion ends or fails.
	 */
	static final public void clearDirectoryAsync(final String folder)
	{
		if (FileUtils.fileExists(folder))
		{
			new Thread(new Runnable() {

				@Override
				public void run()
				{
					clearDirectory(folder);
				}
			}).start();
		}
	}

	static final public void clearDirectory(String folder)
	{
		if (folder == null)
			return;

		File targetFolder = new File(folder);
		if (targetFolder.exists() == false || targetFolder.isDirectory() == false)
			return;

		// Only direct children are deleted, and the folder itself is kept. File.delete fails on
		// non-empty subdirectories, so those stay with their contents. listFiles returns null on
		// an I/O error, hence the check.
		File[] targetFiles = targetFolder.listFiles();
		if (targetFiles != null)
		{
			for (int i = 0; i < targetFiles.length; i++)
				targetFiles[i].delete();
		}
	}

	static final public void ensureDirectory(String folder)
	{
		if (folder == null)
			return;

		File targetFolder = new File(folder);
		// mkdirs also creates missing parents. Its result is ignored, so a failed creation is
		// silent.
		if (targetFolder.exists() == false)
			targetFolder.mkdirs();
	}

	/**
	 * A directory is emptied depth-first before its own delete, because File.delete removes only
	 * empty directories. Returns true only when the top path itself was deleted. Returns false for
	 * null, a missing path or an unreadable listing.
	 */
	static final public boolean deletePath(String pathToDelete)
	{
		boolean succ = false;
		if (pathToDelete == null)
			return succ;

		File deletePath = new File(pathToDelete);
		if (deletePath.exists())
		{
			if (deletePath.isDirectory())
			{
				File[] files = deletePath.listFiles();
				if (files == null)
					return succ;

				for (int i = 0; i < files.length; i++)
					deleteRecursively(files[i]);
			}

			succ = deletePath.delete();
		}

		return succ;
	}

	/**
	 * Walks the tree the same way as deletePath but reports nothing; individual delete failures
	 * are ignored.
	 */
	static final public void deleteRecursively(File path)
	{
		if (path == null)
			return;

		if (path.exists() == false)
			return;

		if (path.isDirectory())
		{
			File[] files = path.listFiles();
			if (files == null)
				return;

			for (int i = 0; i < files.length; i++)
				deleteRecursively(files[i]);
		}

		path.delete();
	}

	static final public boolean fileExists(String file)
	{
		if (file != null)
		{
			File targetFile = new File(file);
			if (targetFile.exists())
				return true;

			return false;
		}

		return false;
	}

	/**
	 * A null list throws, and an empty list returns true. Every element must be a String or the
	 * cast throws.
	 */
	static final public boolean allFilesExist(List files)
	{
		for (int i = 0; i < files.size(); ++i)
		{
			if (fileExists((String) files.get(i)) == false)
				return false;
		}

		return true;
	}

	/**
	 * Creates or overwrites desc with the whole array. Any exception is printed and turned into
	 * false.
	 */
	public static boolean writeBytes(byte[] source, String desc)
	{
		try
		{
			OutputStream fout = new FileOutputStream(desc);
			fout.write(source);
			fout.close();

			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	public static boolean copyFileFromPath(String source, String dest)
	{
		if (dest != null)
		{
			try
			{
				// Only dest is URL-decoded, so "%20" in dest becomes a space while source is used
				// exactly as given.
				String decoded = URLDecoder.decode(dest, "UTF-8");
				File dstFile = new File(decoded);
				File srcFile = new File(source);
				return copyFile(srcFile, dstFile);
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
		}

		return false;
	}

	public static boolean copyFile(File source, File dest)
	{
		// Directories on either side are refused. A missing source makes FileInputStream throw,
		// which ends in false.
		if (source.isDirectory() || dest.isDirectory())
		{
			return false;
		}

		try
		{
			FileInputStream fin = new FileInputStream(source);
			FileOutputStream fout = new FileOutputStream(dest);

			final int BUFFER_SIZE = 1024;
			byte[] buffer = new byte[BUFFER_SIZE];

			int read = 0;
			while ((read = fin.read(buffer)) != -1)
			{
				// Writes only the count just read, since the last read usually fills only part of
				// the buffer.
				fout.write(buffer, 0, read);
			}

			fout.flush();
			fout.close();
			fin.close();

			return true;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}
	}

	public static long getFileSize(String fileToCheck)
	{
		if (fileToCheck != null)
		{
			File targetFile = new File(fileToCheck);
			// File.length gives 0 for a missing file, so a result of 0 can mean missing, empty or
			// a null path.
			return targetFile.length();
		}

		return 0;
	}
	
	public static boolean renameFile(String src, String dst)
	{
		if (src == null || dst == null)
			return false;
		
		File srcFile = new File(src);
		File dstFile = new File(dst);
		return srcFile.renameTo(dstFile);
	}

	/**
	 * 获取给定路径的父目录
	 * @param file
	 * @return 父目录的名字
	 */
	public static String getParentDir(String file)
	{
		// With "/" as separator, "/a/b/" becomes "/a/b" and then "/a/", keeping the trailing
		// separator. A path with no separator gives "", because lastIndexOf returns -1.
		if (file.endsWith(File.separator))
			file = file.substring(0, file.length() - 1);
		return file.substring(0, file.lastIndexOf(File.separator) + 1);
	}

	/**
	 * 获取给定路径路径的文件名(带扩展名)
	 * @param file
	 * @return 名字字符串
	 */
	public static String getFileName(String file)
	{
		// "/a/b.txt" gives "b.txt". A path with no separator comes back whole, and a trailing
		// separator gives "".
		return file.substring(file.lastIndexOf(File.separator) + 1, file.length());
	}

	/**
	 * 获取给定路径的最后一级名字(忽略末尾的分隔符)
	 * @param file
	 * @return 名字字符串
	 */
	public static String getBaseName(String file)
	{
		// Dropping one trailing separator first makes "/a/b/" return "b" rather than "".
		if (file.endsWith(File.separator))
			file = file.substring(0, file.length() - 1);

		return getFileName(file);
	}

	//通过文件名，读取文件文本内容
	public static String readFileText(File file) throws IOException
	{
		if (file == null || !file.exists())
			return null;

		FileInputStream fis = null;
		ByteArrayOutputStream buffer = null;
		try
		{
			fis = new FileInputStream(file);
			byte[] b = new byte[8192];
			buffer = new ByteArrayOutputStream();
			int len =  -1;
			// Bytes are collected before decoding, so a multi-byte UTF-8 character split across
			// two reads still decodes correctly.
			while ((len = fis.read(b)) > 0)
			{
				buffer.write(b, 0, len);
			}
			String result = buffer.toString("UTF-8");
			return result;
		}
		finally
		{
			try
			{
				if (fis!=null)
					fis.close();
				if (buffer!=null)
				{
					buffer.flush();
					buffer.close();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	//写字节到文件
	public static void writeFileText(File file,String jsondata) throws IOException
	{
		FileOutputStream fio=null;
		// file must have a parent path. Missing parent directories are created before the file is
		// overwritten.
		File dir = file.getParentFile();

        if (!dir.exists()) {
                dir.mkdirs();
        }
        try
		{
			fio=new FileOutputStream(file);
			byte[] b=jsondata.getBytes("UTF-8");
			fio.write(b);
			fio.flush();
		}
		finally
		{
			try
			{
				if (fio!=null)
				{
					fio.flush();
					fio.close();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}


	/**
	 * Reads is to its end but does not close it; the caller keeps ownership of the stream.
	 */
	public static String readStreamText(InputStream is) throws IOException
	{
		ByteArrayOutputStream buffer=null;
		try
		{
			byte[] b = new byte[8192];
			buffer=new ByteArrayOutputStream();

			int len = -1;
			while ((len = is.read(b)) > 0)
			{
				buffer.write(b, 0, len);
			}

			return buffer.toString("UTF-8");
		}
		finally
		{
			try
			{
				if (buffer != null)
				{
					buffer.flush();
					buffer.close();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	public static String getFileMd5(File file)
	{
		String md5 = null;
		// A directory or missing file gives null, as does any read or digest error.
		if (file.isFile())
		{
			MessageDigest digest = null;
			FileInputStream in = null;
			byte buffer[] = new byte[1024];
			int len;
			try
			{
				digest = MessageDigest.getInstance("MD5");
				in = new FileInputStream(file);
				while ((len = in.read(buffer, 0, 1024)) != -1)
				{
					digest.update(buffer, 0, len);
				}

				in.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return null;
			}
			// Signum 1 makes the digest a non-negative number. "%032x" pads with leading zeros, so
			// the hex is always 32 characters and a first byte of 0x0a keeps its leading "0".
			BigInteger bigInt = new BigInteger(1, digest.digest());
			md5 = String.format("%032x", bigInt);
		}

		return md5;
	}

	/**
	 * Returns <dataDir>/mylibs/<newFile>, or null when the source is missing, the package lookup
	 * fails or the copy fails. An existing target is reused without comparing content, so a
	 * changed source is not copied again.
	 */
	public static String copyToLibDir(String oriFile, String newFile)
	{
		String newSOPath = null;
		File oriF = new File(oriFile);
		if (oriF.exists() == false)
			return null;

		final PackageManager packageManager = WSApplication.getAppContext().getPackageManager();
		try
		{
			ApplicationInfo applicationInfo = packageManager.getApplicationInfo(WSApplication.getAppContext().getPackageName(), 0);
			String filePath = applicationInfo.dataDir + File.separator + "mylibs";
			File file = new File(filePath);
			// mkdir creates only the last level; the app's dataDir is its parent.
			if (file.exists() == false)
				file.mkdir();

			newSOPath = filePath + File.separator + newFile;
			File newSOFile = new File(newSOPath);
			if (newSOFile.exists() == false)
			{
				if (FileUtils.copyFileFromPath(oriFile, newSOPath) == false)
				{
					newSOPath = null;
				}
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
			newSOPath = null;
		}

		return newSOPath;
	}

	public static void loadFaceEngine()
	{
		String newSOFile = "libFaceEngine.so";
		
		// Only on the armeabi-v7a-neon ABI is the ApplicationUtils CPU suffix added to the name.
		// If copyToLibDir returns null, System.load is skipped silently.
		if (CpuFeatures.getAbi().equals("armeabi-v7a-neon"))
		{
			newSOFile = "libFaceEngine" + ApplicationUtils.getCpuSuffix() + ".so";
		}

		String soPath = copyToLibDir(MediaFiles.getCamerasDir() + "FaceCamera" + File.separator + newSOFile, newSOFile);
		if (soPath != null)
			System.load(soPath);
	}
	
	public static void loadFFmpegWrapper()
	{
		String newSOFile = "libFFmpegWrapper.so";
		
		if (CpuFeatures.getAbi().equals("armeabi-v7a-neon"))
		{
			// Same flow as loadFaceEngine, reading from the VideoRecCamera folder.
			newSOFile = "libFFmpegWrapper" + ApplicationUtils.getCpuSuffix() + ".so";
		}

		String soPath = copyToLibDir(MediaFiles.getCamerasDir() + "VideoRecCamera" + File.separator + newSOFile, newSOFile);
		if (soPath != null)
			System.load(soPath);
	}

	public static void loadPanoramaEngine()
	{
		String newSOFile = "libPanoramaEngine.so";
		// Same flow as loadFaceEngine, reading from the PanoramaCamera folder.
		if (CpuFeatures.getAbi().equals("armeabi-v7a-neon"))
		{
			newSOFile = "libPanoramaEngine" + ApplicationUtils.getCpuSuffix() + ".so";
		}

		String soPath = copyToLibDir(MediaFiles.getCamerasDir() + "PanoramaCamera" + File.separator + newSOFile, newSOFile);
		if (soPath != null)
			System.load(soPath);
	}

}
