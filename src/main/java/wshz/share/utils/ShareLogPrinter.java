/*
 * Copies info and error log lines to logcat, to standard output and to an append-only file under
 * external storage at Android/data/share/logcat.log. The static block creates the directory and,
 * if the file is larger than 1 MiB (1048576 bytes), replaces it with an empty file. The size is
 * checked only when the class loads, so the file can grow past the limit while the process runs.
 */
package wshz.share.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ShareLogPrinter {
	private static final SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
	private static String mLogFile = null;

	static {
		String dirStr = Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/Android/data/share";
		File dir = new File(dirStr);
		
		if (!dir.exists()) {
			dir.mkdirs();
		}

		mLogFile = dirStr + "/logcat.log";
		
		// 将文件限制在1兆
		File f = new File(mLogFile);
		// length() is 0 for a missing file, so a missing log file is left alone here and is
		// created by the first write.
		if (f.length() > 1024 * 1024) {
			f.delete();
			try {
				f.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static void i(String TAG, String Msg) {
		Log.i(TAG, Msg);
		writeLog2File("I", TAG, Msg);
	}

	public static void e(String TAG, String Msg) {
		Log.e(TAG, Msg);
		writeLog2File("E", TAG, Msg);
	}

	/**
	 * Builds lines of the form "MM-dd HH:mm:ss.SSS: I/Tag(pid): message" ending in a newline.
	 */
	private static String getFormatLog(String type, String TAG, String Msg) {
		StringBuffer sb = new StringBuffer();
		sb.append(sdf.format(new Date())).append(": ").append(type).append("/").append(TAG).append("(")
				.append(android.os.Process.myPid()).append(")").append(": ").append(Msg).append("\n");
		System.out.println(sb.toString());
		return sb.toString();
	}

	private static void writeLog2File(String type, String TAG, String Msg) {
		File f = new File(mLogFile);
		FileWriter fw = null;
		try {
			// The file is opened in append mode and closed again for every line.
			fw = new FileWriter(f, true);
			fw.append(getFormatLog(type, TAG, Msg));
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fw != null) {
				try {
					fw.flush();
					fw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
