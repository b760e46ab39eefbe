/*
 * Holds one download's source URL, save path, display name and asset icon path. It also holds
 * mutable state filled in while the DownloadManager worker and the service listener process it.
 */
package com.downloader;

import android.app.Notification;

public class DownloadItem {
    private String url;
    private String savePath;
    private String name;
    private String iconPath;
    private long totalSize;
    /**
     * Starts at zero and is increased by the worker after every buffer it reads.
     */
    private long downloadedSize;
    /**
     * Set by the service to the URL's hash code and used as the notification id, not as a
     * percentage.
     */
    private int progress;
    private Notification notification;

    public DownloadItem(String url, String savePath, String name, String iconPath) {
        this.url = url;
        this.savePath = savePath;
        this.name = name;
        this.iconPath = iconPath;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public void setProgress(int p) {
        // Prints the name and new value to standard output on every call.
        System.out.println(name + " " + p);
        this.progress = p;
    }

    public int getProgress() {
        return this.progress;
    }

    public void setNotification(Notification n) {
        this.notification = n;
    }

    public Notification getNotification() {
        return this.notification;
    }

    public void setDownloadedSize(long ds) {
        this.downloadedSize = ds;
    }

    public long getDownloadedSize() {
        return downloadedSize;
    }

    public String getUrl() {
        return url;
    }

    public String getSavePath() {
        return savePath;
    }

    public String getName() {
        return name;
    }

    public String getIconPath() {
        return iconPath;
    }
}
