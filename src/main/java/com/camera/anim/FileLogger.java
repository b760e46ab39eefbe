package com.camera.anim;

import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 *
 * <p>
 * This class handles logging to file for development.
 * </p>
 * <p>
 * Before using this class you should:
 * </p>
 * <p>
 * 1. call #initLogDir(dirPath) to get log file path;<br/>
 * 2. call #setVersion to set the apk version;<br/>
 * 3. call log methods #verbose, #debug, #info, #warn, #error to print logs;<br/>
 * </p>
 *
 */

public class FileLogger {

    /**
     * Level index for formatLine: 0 to 4 maps to V, D, I, W, E. Any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    private final static String[] levelNames = {"V", "D", "I", "W", "E"};

    private static String logDir = null;

    private static String appVersion;

    /**
     * Set application version
     */
    public static void setVersion(String version) {
        appVersion = version;
    }

    /**
     * Initialize the log manager and prepare the directory for store log files.
     * @param logPath log file path.
     * @return true if initialized successful
     */
    public static boolean initLogDir(String logPath) {

        File directory = new File(logPath);
        if(directory != null && !directory.exists()) {
            directory.mkdirs();
        }

        // The path is stored as given and later joined directly with "milero.log", so it must
        // end with a separator. A null path throws in the File constructor above, so the method
        // returns true whenever it returns.
        logDir = logPath;
        return (logDir != null);
    }

    /**
     * LEVEL VERBOSE
     */
    public static void verbose (String tag, String msg) {
        // Null or empty messages are dropped, and nothing is written until initLogDir has set
        // logDir.
        if(msg == null || msg.length() < 1) return;
        if(logDir == null) return;
        writeToFile (formatLine(0, tag, msg));
    }

    /**
     * LEVEL DEBUG
     */
    public static void debug(String tag, String msg) {
        if(msg == null || msg.length() < 1) return;
        if(logDir == null) return;
        writeToFile (formatLine(1, tag, msg));
    }

    /**
     * LEVEL INFO
     */
    public static void info(String tag, String msg) {
        if(msg == null || msg.length() < 1) return;
        if(logDir == null) return;
        writeToFile (formatLine(2, tag, msg));
    }

    /**
     * LEVEL WARNING
     */
    public static void warn(String tag, String msg) {
        if(msg == null || msg.length() < 1) return;
        if(logDir == null) return;
        writeToFile (formatLine(3, tag, msg));
    }

    /**
     * LEVEL ERROR
     */
    public static void error(String tag, String msg) {
        if(msg == null || msg.length() < 1) return;
        if(logDir == null) return;
        writeToFile (formatLine(4, tag, msg));
    }

    /**
     * Current time formatted for a log line.
     * @return formatted timestamp
     */
    private static String timestamp() {
        // A new formatter is made on every call, because SimpleDateFormat is not thread-safe.
        // Locale.US keeps the digits ASCII whatever the device locale.
        SimpleDateFormat dfs = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        return dfs.format(new Date(System.currentTimeMillis()).getTime());
    }

    /**
     * Builds one log line: level, timestamp, tag and message.
     */
    private static String formatLine (int level, String tag, String msg) {
        StringBuilder logbuffer = new StringBuilder();

        // Each line is "level timestamp tag message", space separated. For example, debug("Cam",
        // "open") gives "D yyyy-MM-dd HH:mm:ss Cam open" and a newline.
        logbuffer.append(levelNames[level]); logbuffer.append(" ");
        logbuffer.append(timestamp()); logbuffer.append(" ");
        logbuffer.append(tag); logbuffer.append(" ");
        logbuffer.append(msg); logbuffer.append("\n");

        return logbuffer.toString();
    }

    /**
     * Appends a line to the log file; writes a device header into a new file
     * and rotates the file once it grows past 100 KB.
     */
    private static void writeToFile (String log) {

        // When external storage is not mounted, the line is dropped without any error.
        if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return;
        }

        FileWriter writer = null;
        try {
            File file = new File(logDir + "milero.log");
            File rereadfile;
            long size;

            if (!file.exists()) {
                file.getParentFile().mkdirs();
            } else if (file.isDirectory()) {
                file.delete();
            }

            // The file is opened in append mode before its size is read, so a file that did not
            // exist reads as size 0 and gets the header.
            writer = new FileWriter(file, true);
            size = file.length();

            // The device and version header is written only into an empty file, once per log file.
            if (size == 0) {
                writer.write("==============================================\n");
                writer.write("Device: " + Build.DEVICE + "\n");
                writer.write("Board: " + Build.BOARD + "\n");
                writer.write("Brand: " + Build.BRAND + "\n");
                writer.write("CPU_abi: " + Build.CPU_ABI + "\n");
                writer.write("Display: " + Build.DISPLAY + "\n");
                writer.write("Host: " + Build.HOST + "\n");
                writer.write("ID: " + Build.ID + "\n");
                writer.write("Model: " + Build.MODEL + "\n");
                writer.write("Product: " + Build.PRODUCT + "\n");
                writer.write("Tags: " + Build.TAGS + "\n");
                writer.write("Fingerprint: " + Build.FINGERPRINT + "\n");
                writer.write("SDK: " + Build.VERSION.SDK + "\n");
                writer.write("- - - - - - - - - - - - - - - - - -\n");
                writer.write("Version: " + appVersion + "\n");
                writer.write("================================================\n");

                size = FileUtils.getFileSize(logDir + "milero.log");
            }

            // The limit is 100 * 1024 = 102400 bytes. Past it, the current line is not written.
            // The file is moved to milero_last.log, and the next call starts a new file with a
            // header.
            if (size <= 100 * 1024) {
                writer.write(log);
            } else {
                rereadfile = new File(logDir + "milero_last.log");
                // Only one previous log is kept; an older milero_last.log is deleted first.
                if (rereadfile.exists()) {
                    FileUtils.deleteRecursively(rereadfile);
                }

                file.renameTo(rereadfile);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
