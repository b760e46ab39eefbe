/*
 * Takes one captured photo from raw bytes or a camera frame to a saved, indexed JPEG. The bytes or
 * frame go to a working JPEG. A native ImageEngine then applies flip, rotation, date and logo
 * stamps and one effect, and renders to an output path. persist() moves the working file into the
 * originals folder and registers the output with the media index, cache and thumbnails. The public
 * fields hold the capture settings read by the render methods. Paths are reassigned along the way,
 * so read getWorkingPath and getOutputPath after each step rather than caching them.
 */
package com.alletro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;

import com.camera.anim.ApplicationUtils;
import com.camera.anim.BitmapUtils;
import com.camera.anim.FileLogger;
import com.camera.anim.FileUtils;
import com.camera.anim.MediaFiles;
import com.camera.anim.PrefsUtil;
import com.camera.anim.ThumbnailManager;
import com.camera.util.Watermark;
import com.alletro.filter.PassThroughFilter;
import com.database.ImageIndex;
import com.database.MediaCache;
import com.velraria.DeviceHelper;
import com.rensabex.EditEngine;
import com.rensabex.EffectEngine;
import com.rensabex.ImageEngine;
import milero.activity.autoreview.WaterMarkAdapter;

import java.io.File;

public class ImageItem {

    public String note = "";
    public boolean processed;
    public int width;
    public int height;
    /**
     * Passed to the engine's flip call. It is reset to 0 after each render, so a later saveTo
     * takes its rename branch. It is also packed into the high 16 bits of the cache entry's date
     * value.
     */
    public int filterType;
    /**
     * Rotation in degrees. Values of 90 and 270 swap width and height in renderPreview and
     * applyEffects.
     */
    public int rotation;
    public int sceneMode;
    public int effectType;
    public float centerX;
    public float centerY;
    public float strength;
    public float saturation;
    public int level;
    public float radius;
    /**
     * Four values passed in order to setParamRect for effects 0x4b and 0x3f. When this is null,
     * the (centerX, centerY) point is used instead.
     */
    public int[] regionBounds;
    public boolean hasWatermark;

    /** Longest wait for the renderer to draw the frame of a capture. */
    private static final int FRAME_TIMEOUT_MS = 5000;

    /**
     * renderPreview polls this until it becomes true. Because it starts true, a wait only happens
     * after other code clears it.
     */
    public boolean engineReady = true;
    public boolean frontCamera = false;
    private final ImageEngine imageEngine;
    private String workingPath;
    private String outputPath;
    private PassThroughFilter params;
    /**
     * Used by save() as the persist flag. saveTo forces it back to true.
     */
    private boolean autoSave;
    /**
     * Once set, persist returns true without doing anything. It is set when there is nothing to
     * index, and after each cache insert with that insert's result.
     */
    private boolean indexed;
    private String title;
    /**
     * When true, persist deletes the working file instead of moving it into the originals folder.
     */
    public boolean copied;

    protected ImageItem() {
        FileLogger.verbose("ImageItem", "create ImageItem");
        imageEngine = new ImageEngine();
        // A new JPEG name in the originals folder, so the working file exists apart from any
        // rendered output.
        workingPath = MediaFiles.buildFileName(MediaFiles.getOriginalDir(), MediaFiles.FORMAT_JPG);
        autoSave = true;
    }

    public static ImageItem newInstance() {
        return new ImageItem();
    }

    public String getWorkingPath() {
        return this.workingPath;
    }

    public String getOutputPath() {
        return this.outputPath;
    }

    public void setParams(PassThroughFilter filter) {
        this.params = filter;
    }

    public PassThroughFilter getParams() {
        return this.params;
    }

    public void setOutputPath(String imagePath) {
        this.outputPath = imagePath;
    }

    public void setAutoSave(boolean autoSave) {
        this.autoSave = autoSave;
    }

    public boolean isAutoSave() {
        return this.autoSave;
    }

    public void setWorkingPath(String imagePath) {
        this.workingPath = imagePath;
    }

    /**
     * Writes the bytes to workingPath only when a size can be read from them. Otherwise it returns
     * false and writes nothing, though frontCamera is still recorded.
     */
    protected boolean decodeBytes(Context context, byte[] data, boolean frontCamera) {

        this.frontCamera = frontCamera;

        BitmapUtils.Size2 imageSize = BitmapUtils.getImageSize(data);
        if (imageSize != null) {
            FileUtils.writeBytes(data, workingPath);

            width = imageSize.width;
            height = imageSize.height;
            return true;
        }

        return false;
    }

    /**
     * Does nothing when engineReady is already true; otherwise polls every 50 ms until hasImage() returns
     * 1. An interrupt is swallowed and polling continues.
     */
    public void waitForEngine() {
        if (!engineReady) {
            // This loop has no time limit. It blocks until the engine reports an image.
            while (1 != imageEngine.hasImage()) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // The region is read only after an image exists. Marking the item ready then lets
            // renderPreview and later waits pass straight through.
            imageEngine.readRegion();
            engineReady = true;
        }
    }

    /**
     * Sets the engine's read region and saves the image either to a new name in the originals
     * folder (outputPath) or to a new photo path (workingPath). Returns true only when the
     * engine's save returns 0.
     */
    protected boolean renderPreview(int srcWidth, int srcHeight, int dstWidth, int dstHeight, boolean toOutputDir) {

        imageEngine.setReadRegion(srcWidth, srcHeight, dstWidth, dstHeight);

        width = dstWidth;
        height = dstHeight;
        // For example, 1080x1920 with rotation 90 is recorded as width 1920 and height 1080.
        if (rotation == 90 || rotation == 270) {
            int t = width;
            width = height;
            height = t;
        }

        imageEngine.setQuality(95);

        if (toOutputDir) {
            outputPath = MediaFiles.buildFileName(MediaFiles.getOriginalDir(), MediaFiles.FORMAT_JPG);
        } else {
            workingPath = MediaFiles.newPhotoPath(MediaFiles.FORMAT_JPG);
        }

        // The plain effect is prepared before waiting, so it is in place when the frame arrives.
        imageEngine.ensureEffect(0);

        // waiting for engine ready; without a drawn frame within FRAME_TIMEOUT_MS the capture
        // fails
        try {
            // Polls in 50 ms steps, at most 100 times for 5000 ms. An interrupt ends the whole
            // wait, and the check below then decides.
            for (int waited = 0; !engineReady && waited < FRAME_TIMEOUT_MS; waited += 50) {
                Thread.sleep(50);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (!engineReady) {
            // A frame drawn after this finds nothing to wait for.
            engineReady = true;
            imageEngine.release();
            return false;
        }

        int r = toOutputDir
                ? imageEngine.save(outputPath)
                : imageEngine.save(workingPath);

        imageEngine.release();

        // Cleared so that later saveTo and applyEffects calls do not flip again.
        filterType = 0;

        return r == 0;
    }

    /**
     * Crops only when capture_mode is 0 and the scale preference is "1:1" (default "4:3"). It cuts
     * a centred square whose side is the shorter edge and overwrites the file at quality 100. For
     * example, 3000x4000 gives top 500 and bottom 3500, a 3000x3000 square. Returns true when no
     * crop is needed, false when the size cannot be read, and otherwise the save result. width and
     * height change only on success.
     */
    private boolean applyCenterCrop(String path) {
        boolean success = true;
        if (PrefsUtil.getInt("capture_mode", 0) == 0) {
            String key = "effect_scale_size";
            String value = "4:3";
            value = PrefsUtil.getString(key, value);
            if ("1:1".equals(value)) {
                success = false;
                Rect srcRect = new Rect();
                BitmapUtils.Size2 imageSize = BitmapUtils.getImageSize(path);
                if (imageSize != null) {
                    if (imageSize.height > imageSize.width) {
                        srcRect.left = 0;
                        srcRect.top = (imageSize.height - imageSize.width) / 2;
                        srcRect.right = imageSize.width;
                        srcRect.bottom = imageSize.height - (imageSize.height - imageSize.width) / 2;
                    } else {
                        srcRect.left = (imageSize.width - imageSize.height) / 2;
                        srcRect.top = 0;
                        srcRect.right = imageSize.width - (imageSize.width - imageSize.height) / 2;
                        srcRect.bottom = imageSize.height;
                    }
                    EditEngine engine = new EditEngine();
                    engine.ensureHandle();
                    engine.setSource(path, 1);
                    engine.crop(srcRect.left, srcRect.top, srcRect.right, srcRect.bottom);
                    success = engine.saveCompressed(path, 100);
                    engine.release();
                    if (success) {
                        this.width = srcRect.width();
                        this.height = srcRect.height();

                    }
                }
            }
        }
        return success;
    }

    /**
     * Accepts only the six listed frame formats and returns false for any other. The frame always
     * ends up under outputPath, whichever folder toOutputDir picks.
     */
    protected boolean renderFrame(byte[] frameData, int frameFormat, int frameWidth, int frameHeight, boolean toOutputDir, boolean mirrorImage) {

        boolean success;

        switch (frameFormat) {
            case 17:
            case 18:
            case 842094169:
            case 842094176:
            case 842094177:
            case 842094178:
                break;
            default:
                return false;
        }

        int psFormat = mapFormat(frameFormat);
        imageEngine.loadFrame(frameData, frameWidth, frameHeight, psFormat);

        imageEngine.flip(filterType);

        width = frameWidth;
        height = frameHeight;

        // swap to the rotated orientation
        int t = width;
        width = height;
        height = t;

        // Rotates by 270 only for the two listed device ids when mirroring, and by 90 otherwise.
        if (((DeviceHelper.deviceId == 218103809) || (DeviceHelper.deviceId == 218103811)) && mirrorImage) {
            imageEngine.rotate(270);
        } else {
            imageEngine.rotate(90);
        }

        imageEngine.setQuality(95);

        if (toOutputDir) {
            outputPath = MediaFiles.buildFileName(MediaFiles.getOriginalDir(), MediaFiles.FORMAT_JPG);
        } else {
            outputPath = MediaFiles.newPhotoPath(MediaFiles.FORMAT_JPG);
        }

        imageEngine.ensureEffect(effectType);

        // Success needs the engine to hold an image and renderAndSave to return 0.
        success = 1 == imageEngine.hasImage()
                && imageEngine.renderAndSave(outputPath, params) == 0;

        imageEngine.release();

        filterType = 0;

        return success;
    }

    /**
     * With a nonzero filterType, loads the given file, flips it, saves it to workingPath and
     * returns the save result. Otherwise it renames the given file onto workingPath and returns
     * false. In both cases width and height are then reread from workingPath.
     */
    protected boolean saveTo(String outputPath) {
        autoSave = true;
        boolean flag = true;
        if (filterType != 0) {
            imageEngine.setSource(outputPath, 1);
            imageEngine.flip(filterType);
            flag = imageEngine.save(workingPath) == 0;
            imageEngine.release();
            filterType = 0;
        } else {
            FileUtils.renameFile(outputPath, workingPath);
            flag = false;
        }
        BitmapUtils.Size2 imageSize = BitmapUtils.getImageSize(workingPath);
        if (imageSize != null) {
            this.width = imageSize.width;
            this.height = imageSize.height;
        }
        return flag;
    }

    protected boolean applyEffects() {
        if (width == 0 || height == 0) {
            return false;
        }
        // The crop runs even for items already marked processed, which return right after it.
        applyCenterCrop(workingPath);

        if (processed)
            return true;

        int result = 0;
        try {

            if (rotation == 90 || rotation == 270) {
                int t = width;
                width = height;
                height = t;
            }
            imageEngine.setSource(workingPath, 1);

            if (effectType != 22) {
                imageEngine.flip(filterType);
            }

            imageEngine.rotate(rotation);

            imageEngine.setQuality(95);

            // The stamp size starts from half the side sum, after integer division. For example,
            // 3000x4000 gives 3500 × 0.25 × 0.618 = 540. Small images are raised to a floor of 80.
            int d = (int) (((width + height) / 2) * 0.25 * 0.618);
            if (d < 80)
                d = 80;
            boolean stamp = PrefsUtil.getBoolean("water_mark", false);
            int position = PrefsUtil.getInt("water_mark_location_position", 0);
            if (hasWatermark) {
                Bitmap dateBitmap;
                // Logo and date are drawn as one bitmap only when the water_mark preference is on,
                // the location position is 0 and water_mark_position is nonzero. Clearing stamp
                // then stops the logo from being drawn again further down.
                if (stamp && position == 0 && 0 != PrefsUtil.getInt("water_mark_position", 0)) {  // draw the logo together with the date stamp
                    Bitmap logo = loadWatermark(width, height);
                    dateBitmap = Watermark.stampDate(d, logo);
                    if (logo != null) {
                        logo.recycle();
                    }
                    stamp = false;
                } else {
                    dateBitmap = Watermark.stampDate(d, null);
                }

                int bitmapWidth = dateBitmap.getWidth();
                int bitmapHeight = dateBitmap.getHeight();

                int[] pixels = new int[bitmapWidth * bitmapHeight];
                dateBitmap.getPixels(pixels, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);

                imageEngine.drawTextStamp(pixels, bitmapWidth, bitmapHeight);

                dateBitmap.recycle();
            }

            if (0 != PrefsUtil.getInt("water_mark_position", 0) && stamp) {
                drawWatermark(position, width, height);
            }


            // The returned id addresses the effect instance for the parameter setters that follow.
            int id = imageEngine.ensureEffect(effectType);
            if (effectType == 0x411) {
                // The float settings are truncated to int. The radius is left at the engine's
                // value when it is NaN.
                int fCenterX = (int) centerX;
                int fCenterY = (int) centerY;
                int fStrength = (int) strength;
                int fSaturation = (int) saturation;
                int lLevel = level;
                float fRadius = radius;
                EffectEngine.setParamPair(id, fCenterX, fCenterY);
                EffectEngine.setParamFlag512(id, fStrength);
                EffectEngine.setParamFlag2048(id, lLevel);
                EffectEngine.setParamFlag1024(id, fSaturation);
                if (!Float.isNaN(fRadius)) {
                    EffectEngine.setParamScalar(id, fRadius);
                }
            } else if (effectType == 0x4b || effectType == 0x3f) {
                if (regionBounds != null) {
                    EffectEngine.setParamRect(id, regionBounds[0], regionBounds[1], regionBounds[2], regionBounds[3]);
                } else {
                    EffectEngine.setParamPoint(id, centerX, centerY);
                }
            }

            outputPath = MediaFiles.newPhotoPath(MediaFiles.FORMAT_JPG);

            // result is 1 only if the engine holds an image and renderAndSave returns 0.
            result = 1 == imageEngine.hasImage()
                    && imageEngine.renderAndSave(outputPath, params) == 0
                    ? 1 : 0;

        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        } finally {
            imageEngine.release();
        }

        return result != 0;
    }

    /**
     * Does nothing when the logo cannot be decoded. position is passed straight to the engine's
     * placement.
     */
    private void drawWatermark(int position, float width, float height) {
        Bitmap bitmap = loadWatermark(width, height);
        if (bitmap != null) {
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();

            int[] pixels = new int[bitmapWidth * bitmapHeight];
            bitmap.getPixels(pixels, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);

            imageEngine.drawWatermark(pixels, bitmapWidth, bitmapHeight, position);

            bitmap.recycle();
        }
    }

    /**
     * Scales the selected logo so its width is a quarter of the shorter image side, e.g. 3000x4000
     * gives 750 px, so a 300 px logo is scaled by 2.5. Resources come from the application.
     * Returns null when decoding fails.
     */
    private Bitmap loadWatermark(float width, float height) {
        Bitmap bitmap = BitmapFactory.decodeResource(ApplicationUtils.getContext().getResources(), WaterMarkAdapter.getSelectedLogo());
        if (bitmap != null) {
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();

            Matrix matrix = new Matrix();
            float s = (width > height) ? height * 0.25f : width * 0.25f;
            float scale = s / bitmapWidth;
            matrix.postScale(scale, scale); //长和宽放大缩小的比例
            Bitmap resizeBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight,
                    matrix, true);
            bitmap.recycle();
            return resizeBmp;
        }
        return null;
    }


    /**
     * Uses the autoSave flag to choose whether the working file is kept.
     */
    public boolean save() {
        return persist(autoSave);
    }

    /**
     * Runs at most one indexing pass per item and exits early when there is no output path or no
     * output file. When persist is true and copied is false, it moves the working file beside the
     * output in the originals folder. It then flips that file for front-camera shots, rotates it
     * by 270 (the two listed devices with the front camera) or by 90, and saves it in place.
     * Otherwise it deletes the working file. The output is then added to the cache, thumbnails and
     * image index.
     */
    public boolean persist(boolean persist) {

        if (indexed)
            return true;

        if (outputPath == null) {
            indexed = true;
            return false;
        }

        boolean saved = false;
        do {
            File file = new File(outputPath);
            if (!file.exists()) {
                indexed = true;
                break;
            }

            if (persist && !copied) {
                String dst = MediaFiles.appendFileName(MediaFiles.getOriginalDir(), outputPath);
                FileUtils.renameFile(workingPath, dst);
                if (persist) {
                    EditEngine engine = new EditEngine();
                    engine.ensureHandle();
                    engine.setSource(dst, 1);
                    if (frontCamera) {
                        engine.flip(1);
                    }
                    if (((DeviceHelper.deviceId == 218103809) || (DeviceHelper.deviceId == 218103811)) && frontCamera) {
                        engine.rotate(270);
                    } else {
                        engine.rotate(90);
                    }
                    engine.saveToFile(dst);
                    engine.release();
                }
                workingPath = dst;
            } else {
                FileUtils.deletePath(workingPath);
            }

            ImageIndex.registerOriginal(ApplicationUtils.getContext(), workingPath);

            long modDate = file.lastModified();
            int separator = outputPath.lastIndexOf(File.separator);
            String name = outputPath.substring(separator + 1);
            // Rotation sits in the low 16 bits and filterType above it. For example, filterType 1
            // with rotation 90 gives 65626.
            int dateTaken = (((filterType) << 16) | rotation);

            indexed = MediaCache.getInstance().addEntry(outputPath, name, modDate, title, dateTaken, null);

            ThumbnailManager.createThumbnail(outputPath);
            ImageIndex.registerImage(ApplicationUtils.getContext(), outputPath);
            // The capture counter advances only when the cache insert succeeded.
            if (indexed) {
                MediaFiles.saveCaptureNumber();
            }

            saved = indexed;

        } while (false);

        return saved;
    }

    /**
     * Frees what the item holds besides its files: the engine's image and the decoration filter.
     */
    public void release() {
        imageEngine.release();
        if (params != null) {
            params.release();
            params = null;
        }
    }

    public void deleteFiles() {
        FileUtils.deletePath(workingPath);
        FileUtils.deletePath(outputPath);
    }

    // maps a camera frame format to the engine's pixel format
    protected static int mapFormat(int format) {
        switch (format) {
            case 4:
                return 8195;
            case 5:
                return 8193;
            case 17:
                return 4115;
            case 18:
                return 4114;
            case 256:
                return 61441;
            case 842094169:
                return 4097;
            case 842094176:
                return 4098;
            case 842094177:
                return 4099;
            default:
                return 0;
        }
    }
}
