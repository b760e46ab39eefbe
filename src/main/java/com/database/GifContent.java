package com.database;

import android.graphics.Bitmap;

public class GifContent {
    public int type;
    /**
     * file name includes full path
     **/
    public String path = null;
    /**
     * file name
     **/
    public String name = null;
    /**
     * create time
     **/
    public long time = 0;
    /**
     * file ID in database. if it's not in database,the value is -1.
     **/
    public int id = -1;
    /**
     * file width
     */
    public int width = 0;
    /**
     * file height
     */
    public int height = 0;
    public int rotation = 0;
    public String locale = null;
    /**
     * 效果名字
     */
    public String effect = null;
    /**
     * 缩略图
     */
    public Bitmap thumb = null;
    /**
     * 效果参数
     */
    public String additional = "";

    public GifContent() {
    }

    /**
     * May be called more than once. thumb is null afterwards either way.
     */
    public void recycleThumb() {
        if (thumb != null && !thumb.isRecycled()) {
            thumb.recycle();
        }
        thumb = null;
    }

    @Override
    public String toString() {
        // additional is appended right after height, with no label or separator.
        return "GifContent [path=" + path + ", name=" + name + ", time="
                + time + ", thumb=" + thumb + ", width=" + width + ", height="
                + height + additional + "]";
    }

    public String getPath() {
        return path;
    }
}
