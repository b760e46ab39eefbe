/*
 * Builds the bitmaps a collage screen shows: thumbnails, cropped cells, framed and shadowed
 * images, asset images, solid fills and orientation-aware sizes. Most paths read the source
 * dimensions first, pick a source rectangle and a destination size, allocate an empty bitmap and
 * let BitmapEngine.cropByShape fill it from the file. The result is then passed through
 * applyExifOrientation, and the unrotated bitmap is recycled whenever a new one comes back. The
 * static borderWidth and shadowColor are shared by the shadow and frame routines. Most decoding
 * methods catch OutOfMemoryError and return null or the last bitmap built instead of throwing.
 */
package milero.activity.collage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import com.camera.anim.ApplicationUtils;
import com.camera.anim.BitmapUtils;
import com.database.ImageIndex;
import com.exif.ExifWrapper;
import com.rensabex.BitmapEngine;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class BitmapHelper {
    
    //=============================================================
    // Static data (configuration)
    
    private static int borderWidth = (int)(2f * ApplicationUtils.getDensity());
    
    /**
     * ARGB colour for the drop shadows; frameWithShadow swaps in 0 when the shadow is suppressed.
     */
    private static int shadowColor = 0x88444343;

    
    //=============================================================
    // Creating thumbnails

    public static Bitmap loadThumbnail(Context context, String sourcePath) {
        // Stays null if neither the indexed thumbnail nor the source file can be decoded; the
        // caller then receives null.
        Bitmap dst = null;
        
        // Try and load the thumb from the ImageIndex database
        String thumbPath = ImageIndex.getThumbnailPath(context, sourcePath);
        if (thumbPath != null && new File(thumbPath).exists()) {
            dst = BitmapUtils.decodeFileWithConfig(thumbPath, Bitmap.Config.ARGB_8888);
        }
        
        // If we couldn't get the thumb from disk, decode it the hard way
        if (dst == null) {
            final File file = new File(sourcePath);
            
            if (file != null && file.exists()) {
                final Bitmap.Config config = Bitmap.Config.ARGB_8888;
                final BitmapUtils.Size2 imageSize = BitmapUtils.getImageSize(sourcePath);
                
                if (imageSize != null) {
                    // Fixed 100dp width with height kept to the source aspect, e.g. density 2 and
                    // a 4000x3000 source give 200x150.
                    final int destWidth = (int)(100f * ApplicationUtils.getDensity());
                    final int destHeight = imageSize.height * destWidth / imageSize.width;
                    Log.v("AutoReviewActivity", "size = " + destWidth + "x" + destHeight);
                    dst = Bitmap.createBitmap(destWidth, destHeight, config);
                    // The whole source rectangle is scaled into dst, so nothing is cropped here.
                    BitmapEngine.cropByShape(sourcePath, dst, new Rect(0, 0, imageSize.width, imageSize.height));
                }
            }
        }
        if (dst != null) {
            // Orientation is read from the source file even when the pixels came from the indexed
            // thumbnail.
            final int orientation = ExifWrapper.readOrientation(sourcePath);
            Bitmap oriented = BitmapUtils.applyExifOrientation(dst, orientation);
            // Recycle only when a new bitmap was returned; recycling the same object would destroy
            // the result.
            if (oriented != dst) {
                dst.recycle();
                dst = oriented;
            }
        }

        return dst;
    }
    
    public static Bitmap createThumbnail(String filePath, int format) {
        Bitmap dst = null;
        // The smaller RGB_565 format halves memory on devices not reported as multi-core,
        // high-memory.
        final Bitmap.Config config = ApplicationUtils.isMultiCoreHighMemory() ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
        final BitmapUtils.Size2 imageSize = BitmapUtils.getImageSize(filePath);
        if (imageSize != null) {
            // Both targets are three quarters of the short screen side, e.g. 1080 gives 810.
            final int screenWidth = ApplicationUtils.getScreenShortSide() * 3 / 4;
            final int screenHeight = ApplicationUtils.getScreenShortSide() * 3 / 4;
            final float aspectRatio = (float)imageSize.height / (float)imageSize.width;
            // Images more than twice as tall as wide are center-cropped to exactly 1:2; e.g.
            // 1000x3000 crops rows 500..2500 into a 405x810 bitmap.
            if (aspectRatio > 2.f) {
                final Rect crop = new Rect(0, (imageSize.height - imageSize.width * 2) / 2, imageSize.width, 
                        imageSize.width * 2 + (imageSize.height - imageSize.width * 2) / 2);
                dst = Bitmap.createBitmap(screenWidth/2, screenWidth/2*2, config);
                BitmapEngine.cropByShape(filePath, dst, crop);
            } else if ((float)imageSize.width / (float)imageSize.height > 2.f) {
                // Format 2 keeps the whole wide panorama, scaled to screenWidth wide with the
                // height following the aspect ratio.
                if (format == 2) {
                    final Rect crop = new Rect(0, 0, imageSize.width, imageSize.height);
                    dst = Bitmap.createBitmap(screenWidth, screenWidth * imageSize.height / imageSize.width, config);
                    BitmapEngine.cropByShape(filePath, dst, crop);
                } else {
                    // Other formats center-crop wide images to 2:1; e.g. 3000x1000 crops columns
                    // 500..2500 into an 810x405 bitmap.
                    final Rect crop = new Rect((imageSize.width - imageSize.height * 2) / 2, 0, 
                            imageSize.height * 2 + (imageSize.width - imageSize.height * 2) / 2, imageSize.height);
                    dst = Bitmap.createBitmap(screenHeight/2*2, screenHeight/2, config);
                    BitmapEngine.cropByShape(filePath, dst, crop);
                }
            } else {
                // Images within 2:1 in both directions are scaled whole, without cropping.
                dst = decodeScaled(filePath, config);
            }
        }
        
        if (dst != null) {
            final int orientation = ExifWrapper.readOrientation(filePath);
            Bitmap rotated = BitmapUtils.applyExifOrientation(dst, orientation);
            if (rotated != dst) {
                dst.recycle();
                return rotated;
            } else {
                return dst;
            }
        } else {
            return null;
        }
    }
    
    //=============================================================
    // Loading and sizing
    
    private static Bitmap decodeScaled(String filePath, Bitmap.Config config) {
        Bitmap bitmap = null;
        try {
            final BitmapUtils.Size2 imageSize = BitmapUtils.getImageSize(filePath);
            if (imageSize != null) {
                // Width is capped at three quarters of the short screen side and never enlarged;
                // with 1080, a 600x900 image stays 600x900 while 4000x3000 becomes 810x607 after
                // integer division.
                final int width0 = ApplicationUtils.getScreenShortSide() * 3 / 4;
                final int width1 = width0 < imageSize.width ? width0 : imageSize.width;
                final int height1 = width1 * imageSize.height / imageSize.width;
                bitmap = Bitmap.createBitmap(width1, height1, config);
                BitmapEngine.cropByShape(filePath, bitmap, new Rect(0, 0, imageSize.width, imageSize.height));
            }            
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * imageSize must be non-null. Every branch allocates regionSize by 2*regionSize; only the
     * source crop rectangle differs. cacheSizePenalty is not read.
     */
    public static Bitmap decodeCropped(int format, String filePath, BitmapUtils.Size2 imageSize, int regionSize, int cacheSizePenalty) {
        Bitmap bitmap = null;
        try {
            switch (format) {
            default:
                // Same 1:2 center crop as createThumbnail for very tall images.
                if (((float)imageSize.height / (float)imageSize.width) > 2.f) {
                    final Rect crop = new Rect(0, (imageSize.height - imageSize.width * 2) / 2, imageSize.width, 
                            imageSize.width * 2 + (imageSize.height - imageSize.width * 2) / 2);
                    bitmap = Bitmap.createBitmap(regionSize, regionSize*2, 
                            ApplicationUtils.isMultiCoreHighMemory() ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
                    BitmapEngine.cropByShape(filePath, bitmap, crop);
                } else if ((float)imageSize.width / (float)imageSize.height > 2.f) {
                    // Wide images are center-cropped to a 2:1 region of the source.
                    final Rect crop = new Rect((imageSize.width - imageSize.height * 2) / 2, 0, 
                            imageSize.height * 2 + (imageSize.width - imageSize.height * 2) / 2, imageSize.height);
                    bitmap = Bitmap.createBitmap(regionSize, regionSize*2, 
                            ApplicationUtils.isMultiCoreHighMemory() ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
                    BitmapEngine.cropByShape(filePath, bitmap, crop);
                } else {
                    final Rect crop = new Rect(0, 0, imageSize.width, imageSize.height);
                    bitmap = Bitmap.createBitmap(regionSize, regionSize*2, 
                            ApplicationUtils.isMultiCoreHighMemory() ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
                    BitmapEngine.cropByShape(filePath, bitmap, crop);
                }
                break;
                
            case 2:
                
                // Format 2 applies the tall-image crop but always takes the whole source for wide
                // images.
                if (((float)imageSize.height / (float)imageSize.width) > 2.f) {
                    final Rect crop = new Rect(0, (imageSize.height - imageSize.width * 2) / 2, imageSize.width, 
                            imageSize.width * 2 + (imageSize.height - imageSize.width * 2) / 2);
                    bitmap = Bitmap.createBitmap(regionSize, regionSize*2, 
                            ApplicationUtils.isMultiCoreHighMemory() ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
                    BitmapEngine.cropByShape(filePath, bitmap, crop);
                } else {
                    final Rect crop = new Rect(0, 0, imageSize.width, imageSize.height);
                    bitmap = Bitmap.createBitmap(regionSize, regionSize*2, 
                            ApplicationUtils.isMultiCoreHighMemory() ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
                    BitmapEngine.cropByShape(filePath, bitmap, crop);
                }
                break;
            }
            if (bitmap != null) {
                final int orientation = ExifWrapper.readOrientation(filePath);
                Bitmap rotated = BitmapUtils.applyExifOrientation(bitmap, orientation);
                if (rotated != bitmap) {
                    bitmap.recycle();
                    bitmap = rotated;
                }
            }
            
            // Format 1: put the image on a white frame and add a drop shadow
            if (format == 1) {
                Bitmap withOwnBackground = drawOnWhite(bitmap);
                if (withOwnBackground != null) {
                    Bitmap tmp = addShadow(withOwnBackground, borderWidth);
                    if (tmp != null && tmp != withOwnBackground) {
                        withOwnBackground.recycle();
                        bitmap.recycle();
                        bitmap = tmp;
                    }
                }
            }
            
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return bitmap;        
    }

    private static Bitmap drawOnWhite(Bitmap originalBitmap) {
        // The copy keeps the input size, so the image is scaled down into a rectangle inset by
        // SMALL_GAP on every side and the white margin shows around it.
        Bitmap newBitmap = Bitmap.createBitmap(originalBitmap.getWidth(), originalBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);
        
        canvas.drawColor(0xFFFFFFFF);
        Rect sourceRect = new Rect(AspectRatioUtil.SMALL_GAP,
                AspectRatioUtil.SMALL_GAP,
                originalBitmap.getWidth() - AspectRatioUtil.SMALL_GAP,
                originalBitmap.getHeight() - AspectRatioUtil.SMALL_GAP);
        canvas.drawBitmap(originalBitmap, null, sourceRect, new Paint());
        canvas.save();
        return newBitmap;
    }

    //=============================================================
    // Drawing
    
    protected static Bitmap addShadow(Bitmap image, int shadowSize) {
        Bitmap bitmap = null;
        if (image != null) {
            bitmap = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.save();
            canvas.restore();
            final Rect imageRect = new Rect(shadowSize*2, shadowSize*2, image.getWidth() - shadowSize*2, image.getHeight() - shadowSize*2);
            final Paint paint = new Paint();
            paint.setAntiAlias(true);
            // Two passes with opposite offsets put shadow on all four sides: first toward the
            // lower right, then toward the upper left.
            paint.setShadowLayer(shadowSize, shadowSize, shadowSize, shadowColor);
            canvas.drawRect(imageRect, paint);
            paint.reset();
            paint.setShadowLayer(shadowSize, -shadowSize, -shadowSize, shadowColor);
            canvas.drawRect(imageRect, paint);
            paint.reset();
            // The image is drawn last, covering the rectangles so only their shadows remain
            // visible.
            canvas.drawBitmap(image, null, imageRect, new Paint());
            canvas.save();
        }
        return bitmap;
    }
    
    public static int getBorderWidth() {
        return borderWidth;
    }
    
    
    //=============================================================
    // Framing

    public static Bitmap frameWithShadow(Bitmap origBitmap, int width, int height, boolean suppressShadow) {
        Bitmap bitmap = null;
        // Returns null for a null or recycled source or a non-positive size.
        if (origBitmap != null && !origBitmap.isRecycled() && width > 0 && height > 0) {
            final int shadowSize = borderWidth;
            final int shadowColor = suppressShadow ? 0 : BitmapHelper.shadowColor;
            final int gapSize = AspectRatioUtil.SMALL_GAP;
            final int edgeSize = shadowSize;
            // imageRect is the white frame, inset by 2*borderWidth for the shadow; gapRect sits a
            // further SMALL_GAP inside it and receives the picture.
            final Rect imageRect = new Rect(edgeSize*2, edgeSize*2, width - edgeSize*2, height - edgeSize*2);
            final Rect gapRect = new Rect(edgeSize*2 + gapSize, edgeSize*2 + gapSize, width - gapSize - edgeSize*2, height - gapSize - edgeSize*2);
            
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            final Paint paint = new Paint();
            final Canvas canvas = new Canvas(bitmap);

            // A transparent shadow colour (suppressShadow) keeps the layout identical but draws no
            // visible shadow.
            paint.setShadowLayer(shadowSize, shadowSize, shadowSize, shadowColor);
            canvas.drawRect(imageRect, paint);
            paint.reset();

            paint.setShadowLayer(shadowSize, -shadowSize, -shadowSize, shadowColor);
            canvas.drawRect(imageRect, paint);
            paint.reset();

            // The white fill paints over the two shadow-casting rectangles, leaving only their
            // shadows outside the frame.
            paint.setColor(0xFFFFFFFF);
            canvas.drawRect(imageRect, paint);
            paint.reset();

            // The source is scaled to fit gapRect regardless of its own aspect ratio.
            canvas.drawBitmap(origBitmap, null, gapRect, paint);
        }
        return bitmap;
    }
    
    
    //=============================================================
    // Loading stock content

    public static Bitmap loadAssetBitmap(Context context, String name) {
        Bitmap bitmap = null;
        try {
            InputStream is = context.getAssets().open(name);
            try {
                // The stream is closed in finally even if decoding throws; IO failure or
                // OutOfMemoryError yields null.
                bitmap = BitmapFactory.decodeStream(is);
            } finally {
                is.close();
            }
        } catch (IOException e) { 
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Center-crops the source to the target aspect ratio and scales it to the target size, so the
     * result matches the request after EXIF rotation. A zero target dimension keeps the full image
     * at its native size. A missing file returns null.
     */
    public static Bitmap loadScaledBitmap(String sourceFile, int targetWidth, int targetHeight) {
        Bitmap bitmap = null;
        if (new File(sourceFile).exists()) {
            try {
                final int orientation = ExifWrapper.readOrientation(sourceFile);
                int neededWidth = 0;
                int neededHeight = 0;
                // Rotated orientations swap the requested dimensions
                if (orientation == 5 || orientation == 6 || orientation == 7 || orientation == 8) {
                    neededWidth = targetHeight;
                    neededHeight = targetWidth;
                } else {
                    neededWidth = targetWidth;
                    neededHeight = targetHeight;
                }

                final BitmapUtils.Size2 imageSize = BitmapUtils.getImageSize(sourceFile);
                Rect srcRect;
                int dstWidth, dstHeight;
                if (neededWidth * neededHeight == 0) {
                    srcRect = new Rect(0, 0, imageSize.width, imageSize.height);
                    dstWidth = imageSize.width;
                    dstHeight = imageSize.height;
                } else {
                    // If the source is relatively wider than the target, its width is trimmed,
                    // otherwise its height. E.g. 4000x3000 to 100x100 crops a 3000x3000 square
                    // offset 500 in x.
                    final int cropWidth = imageSize.width * neededHeight > imageSize.height * neededWidth ? imageSize.height * neededWidth / neededHeight : imageSize.width;
                    final int cropHeight = imageSize.width * neededHeight > imageSize.height * neededWidth ? imageSize.height : imageSize.width * neededHeight / neededWidth;
                    final int cropOffsetX = (imageSize.width - cropWidth) / 2;
                    final int cropOffsetY = (imageSize.height - cropHeight) / 2;
                    srcRect = new Rect(cropOffsetX, cropOffsetY, cropWidth + cropOffsetX, cropHeight + cropOffsetY);
                    dstWidth = neededWidth;
                    dstHeight = neededHeight;
                }
                bitmap = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
                BitmapEngine.cropByShape(sourceFile, bitmap, srcRect);

                if (bitmap != null) {
                    Bitmap tmp;
                    tmp = BitmapUtils.applyExifOrientation(bitmap, orientation);
                    if (tmp != bitmap) {
                        bitmap.recycle();
                        bitmap = tmp;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * Returns an ARGB_8888 bitmap entirely filled with the given colour.
     */
    public static Bitmap createSolidBitmap(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.save();
        canvas.drawColor(color);
        canvas.restore();
        canvas.save();
        return bitmap;
    }

    /**
     * Gives the size as displayed after EXIF rotation: width and height swap for orientations 5 to
     * 8, and every other value, including unknown ones, keeps the stored size.
     */
    public static BitmapUtils.Size2 getOrientedSize(String imageFile, BitmapUtils.Size2 imageSize) {
        final int orientation = ExifWrapper.readOrientation(imageFile);
        BitmapUtils.Size2 sizer;
        switch(orientation) {
        case 5:
        case 6:
        case 7:
        case 8:
            sizer = new BitmapUtils.Size2(imageSize.height, imageSize.width);
            break;
        case 1:
        case 2:
        case 3:
        case 4:
        default:
            sizer = new BitmapUtils.Size2(imageSize.width, imageSize.height);
            break;
        }
        return sizer;
    }
    
}
