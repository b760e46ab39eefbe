/*
 * Downloads one URL into a directory as a single stream and stores the byte count in MediaCache
 * after every chunk. A later instance for the same URL can then resume with an HTTP Range request.
 * The constructor loads the saved count and length, and download picks the resumable or the fresh
 * path from them. Both paths write 1 KB chunks into the output file and call the listener. They
 * stop when pause is set and return the bytes held so far rather than throwing. The output name
 * comes from the URL, the Content-Disposition header or a random UUID.
 */
package milero.mall.download;

import android.content.Context;
import android.util.Log;

import com.database.MediaCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 文件下载器
 * 
 */
public class FileDownloader {
	private Context context;
	private String url;
	private Map<Integer, Integer> segmentMap;
	private int downloadedBytes = 0;
	private int totalBytes = 0;
	private String taskId;
	private boolean paused;
	private File outputFile;

	public FileDownloader(Context context, String taskId, String url) {
		this.segmentMap = new ConcurrentHashMap<>();
		this.context = context;
		this.taskId = taskId;
		this.url = url;
		// Saved progress is used only when exactly one thread entry exists; otherwise the count
		// starts at 0.
		Map<Integer, Integer> logdata = MediaCache.getInstance().getDownloadedThreads(url);
		if (logdata.size() == 1) {
			for (Map.Entry<Integer, Integer> entry : logdata.entrySet()) {
				downloadedBytes = entry.getValue();
			}
		}
		// A non-positive length makes download take the fresh path.
		totalBytes = MediaCache.getInstance().getFileLength(url);
	}

	public void pause() {
		paused = true;
	}

	public boolean isPaused() {
		return paused;
	}

	public File getOutputFile() {
		return outputFile;
	}

	protected synchronized void saveProgress(int threadId, int pos) {
		MediaCache.getInstance().updateDownloadLength(taskId, url, threadId, pos);
	}

	public int download(File dir, ProgressListener listener) {
		// A log that says complete means the file is gone (callers check it first): start again.
		if (totalBytes > 0 && downloadedBytes >= totalBytes) {
			// For example, a saved 2048 of 2048 clears the logs and resets both counts to 0, so
			// the fresh path runs.
			MediaCache.getInstance().deleteLogsByPath(url);
			downloadedBytes = 0;
			totalBytes = 0;
		}
		if (totalBytes > 0) {
			return downloadResumable(dir, listener);
		} else {
			return downloadFresh(dir, listener);
		}
	}

	public int downloadResumable(File dir, ProgressListener listener) {
		Log.i("xyc", "downloadWithOutConnect start ");
		HttpURLConnection conn = null;
		InputStream is = null;
		RandomAccessFile fos = null;
		// The Range end is inclusive: 1000 saved of 5000 requests "bytes=1000-4999".
		int startPos = downloadedBytes;
		int endPos = totalBytes - 1;
		try {
			URL urlrc = new URL(url);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			conn = (HttpURLConnection) urlrc.openConnection();
			conn.setConnectTimeout(5 * 1000);
			conn.setReadTimeout(30 * 1000);
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Range", "bytes=" + startPos + "-" + endPos);
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Accept", "*/*");
			String fileName = resolveFileName(conn);
			outputFile = new File(dir, fileName);
			// The file is not truncated, so bytes already on disk before startPos are kept; "rwd"
			// writes content synchronously.
			fos = new RandomAccessFile(outputFile, "rwd");
			// This call opens the connection. A 200 instead of 206 means the server ignored Range
			// and is sending the whole file, so writing restarts at offset 0.
			if (conn.getResponseCode() == 200) {
				startPos = 0;
				downloadedBytes = 0;
			}
			fos.seek(startPos);
			is = conn.getInputStream();
			byte[] buffer = new byte[1024];
			int offset = 0;
			// Pause is checked before each read. Stopping leaves the count below total with
			// progress saved, ready for a later resume.
			while (!isPaused() && (offset = is.read(buffer, 0, 1024)) != -1) {
				fos.write(buffer, 0, offset);
				downloadedBytes += offset;
				saveProgress(1, downloadedBytes);

				if (listener != null) {
					Log.i("xyc", fileName + "  " + downloadedBytes);
					listener.onProgress(downloadedBytes, totalBytes);
				}
			}
			// The finish time is recorded only on an exact match with the expected length.
			if (downloadedBytes == totalBytes) {
				MediaCache.getInstance().updateFinishTime(taskId, url, System.currentTimeMillis());
			}
			Log.i("xyc", "downloadWithOutConnect end ");
		} catch (Exception e) {
			logError(e.toString());
			Log.i("xyc", url + "downloadWithOutConnect down error");
		} finally {
			if (conn != null)
				conn.disconnect();
			try {
				if (is != null)
					is.close();
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return downloadedBytes;
	}

	public int downloadFresh(File dir, ProgressListener listener) {
		HttpURLConnection conn = null;
		InputStream is = null;
		RandomAccessFile fos = null;
		try {
			Log.i("xyc", "downloadWithConnect start ");
			URL urlrc = new URL(url);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			conn = (HttpURLConnection) urlrc.openConnection();
			conn.setConnectTimeout(5 * 1000);
			conn.setReadTimeout(30 * 1000);
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Accept", "*/*");
			conn.connect();
			if (conn.getResponseCode() == 200) {
				// getContentLength gives -1 when the length is unknown. The throw is caught below,
				// and the method returns the count unchanged.
				totalBytes = conn.getContentLength();
				if (totalBytes <= 0) {
					throw new RuntimeException("Unkown file size ");
				}
				Map<Integer, Integer> logdata = new ConcurrentHashMap<>();
				logdata.put(1, downloadedBytes);
				// Old logs are replaced by one entry for thread 1, holding the length and starting
				// count, before streaming, so an interrupted download can resume.
				MediaCache.getInstance().deleteLogsByPath(url);
				MediaCache.getInstance().saveThreadLogs(taskId, url, logdata, totalBytes, 0L);
				String fileName = resolveFileName(conn);
				outputFile = new File(dir, fileName);
				fos = new RandomAccessFile(outputFile, "rwd");
				fos.seek(0);
				is = conn.getInputStream();
				byte[] buffer = new byte[1024];
				int offset = 0;
				while (!isPaused() && (offset = is.read(buffer, 0, 1024)) != -1) {
					fos.write(buffer, 0, offset);
					downloadedBytes += offset;
					saveProgress(1, downloadedBytes);
					if (listener != null) {
						Log.i("xyc", fileName + "  " + downloadedBytes);
						listener.onProgress(downloadedBytes, totalBytes);
					}
				}
				if (downloadedBytes == totalBytes) {
					MediaCache.getInstance().updateFinishTime(taskId, url, System.currentTimeMillis());
				}
				Log.i("xyc", "downloadWithConnect end ");
			} else {
				Log.i("xyc", "server no response ");
			}
		} catch (Exception e) {
			logError(e.toString());
			Log.i("xyc", url + "downloadWithConnect down error");
		} finally {
			if (conn != null)
				conn.disconnect();
			try {
				if (is != null)
					is.close();
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return downloadedBytes;
	}

	/**
	 * 获取文件名
	 */
	private String resolveFileName(HttpURLConnection conn) {
		// A URL ending in '/' yields an empty name, which triggers the header scan. Headers are
		// walked by index until getHeaderField returns null.
		String filename = this.url.substring(this.url.lastIndexOf('/') + 1);
		if (filename == null || "".equals(filename.trim())) {
			for (int i = 0;; i++) {
				String mine = conn.getHeaderField(i);
				if (mine == null)
					break;
				if ("content-disposition".equalsIgnoreCase(conn.getHeaderFieldKey(i))) {
					// The value is lowercased and everything after "filename=" is taken, so
					// "attachment; filename=a.zip" gives "a.zip". getName then drops any directory
					// part, and empty, "." and ".." are rejected.
					Matcher m = Pattern.compile(".*filename=(.*)").matcher(mine.toLowerCase());
					if (m.find()) {
						String name = new File(m.group(1)).getName();
						if (!"".equals(name.trim()) && !".".equals(name) && !"..".equals(name))
							return name;
					}
				}
			}
			filename = UUID.randomUUID() + ".tmp";
		}
		return filename;
	}

	private static void logError(String msg) {
		Log.i("FileDownloader", msg);
	}
}
