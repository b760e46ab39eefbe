/*
 * Stand-in for the app's decoration (sticker) filter base (the app's GL renderer is not in the
 * project; see README). A decoration is appended to the effect filter of a photo; while
 * skipProcessing is set it takes no animation steps, so a one-shot render keeps its state. It
 * decodes the decoration's pictures.
 */
package com.alletro.render.filter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.alletro.filter.PassThroughFilter;
import com.camera.anim.BitmapUtils;
import com.garnobex.FileDecryptor;

import milero.activity.WSApplication;

public class BaseFilter extends PassThroughFilter {
    protected boolean skipProcessing;

    public void setSkipProcessing(boolean skip) {
        this.skipProcessing = skip;
    }

    /** Decodes a picture of a decoration from the app's assets, where it is stored encrypted. */
    protected static Bitmap decodeDecoration(String assetPath) throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        byte[] key = "REPLACE_WITH_KEY".getBytes();
        return BitmapUtils.decodeStream(FileDecryptor.decryptStream(key,
                WSApplication.getInstance().getAssets().open(assetPath)), options);
    }
}
