/*
 * Shows one gallery item in the pager as a zoomable PhotoView. onCreateView decodes a small
 * preview sized from the container and registers the fragment in the adapter's position cache.
 * When the adapter marks the fragment primary, the background loader decodes a screen-sized image
 * with decodeFull and hands it to showBitmap, which applies EXIF rotation, adjusts the zoom limits
 * and swaps the image in. Passing null to showBitmap, or destroying the fragment, returns the view
 * to the preview and recycles the larger bitmap. Items ending in mp4 or 3gp get a play overlay
 * that opens an external player.
 */
package milero.gallery;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.opengl.GLES10;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.camera.anim.ApplicationUtils;
import com.camera.anim.BitmapUtils;
import com.camera.anim.MediaFiles;
import com.camera.anim.ThumbnailManager;
import com.rensabex.EditEngine;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

import milero.activity.R;
import milero.activity.edit.FilterUtils;

import uk.co.senab.photoview.PhotoView;

public class PhotoFragment extends Fragment {
	private WeakReference photoViewRef; // PhotoView for displaying a bitmap
	private WeakReference previousBitmapRef; // last bitmap for recycling
	private Bitmap bitmap; // cached, scaled down preview
	private boolean primary; // prevent loading non-primary fragments
	/**
	 * Largest texture edge found in onCreateView. A value of 0 means unknown, and then showBitmap
	 * never re-decodes at a smaller size.
	 */
	private int maxTextureSize;

	/**
	 * Path and position are stored in the arguments bundle, so they survive when the fragment is
	 * recreated; getPath and getPosition read them back.
	 */
	static PhotoFragment newInstance(int position, String path) {
        PhotoFragment fragment = new PhotoFragment();
        Bundle args = new Bundle();
        args.putString("path", path);
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        FrameLayout layout = null;
        
        // With no container, no view is built and null is returned.
        if (container != null) {
        	int[] v = new int[1];
            GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, v, 0);
            maxTextureSize = v[0];
            // When the GL query yields 0, the code falls back to scanning EGL configs.
            if (maxTextureSize == 0) {
                maxTextureSize = queryMaxTextureSize();
            }
        	
            final String path = getPath();
        	// The preview is decoded at one eighth of the container size; decodeScaled does the
        	// shrinking.
        	bitmap = decodeScaled(path, container.getWidth(), 
                container.getHeight());
        	
            layout = new FrameLayout(container.getContext());
            layout.setLayoutParams(new LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT));
            
            PhotoView photoView = new PhotoView(container.getContext());
            photoView.setLayoutParams(new LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            photoView.setImageBitmap(bitmap);
            
            photoViewRef = new WeakReference(photoView);
            WeakHashMap fragmentCache = PhotoPagerAdapter.getFragmentCache();
            if (fragmentCache != null) {
                // Lets the adapter's onPageSelected find this fragment by its position.
                fragmentCache.put(Integer.valueOf(getPosition()), this);
            }
            
            // The host activity must be a NewGalleryActivity, or this cast throws.
            photoView.setOnViewTapListener((NewGalleryActivity) this.getActivity());
            layout.addView(photoView);
            
            // The extension is everything after the last dot and is compared case-sensitively. A
            // path with no dot yields the whole path as its extension, so the item is treated as
            // an image.
            final String file_type = path.substring(path
        			.lastIndexOf(".") + 1);
            if (file_type.equals("mp4") || file_type.equals("3gp")) {
	            ImageView videoView = new ImageView(container.getContext());
	            FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
	            		LayoutParams.WRAP_CONTENT,
	            		LayoutParams.WRAP_CONTENT);
	            param.gravity = Gravity.CENTER;
	            videoView.setLayoutParams(param);
	            videoView.setImageResource(R.drawable.video_play);
	            
	            layout.addView(videoView);
	            videoView.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// play the video in an external player
						Intent intent = new Intent(Intent.ACTION_VIEW);
						File file = new File(path);
						// The MIME type comes from the extension, giving "video/mp4" or
						// "video/3gpp".
						intent.setDataAndType(Uri.fromFile(file),
								"3gp".equals(file_type) ? "video/3gpp" : "video/" + file_type);
						try {
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
							Log.w("PhotoFragment", "No player for " + path, e);
						}
						
					}
				});
            }
        }
        return layout;
    }
	
	/**
	 * Finds the limit without a GL context: it initializes the default EGL display and takes the
	 * largest EGL_MAX_PBUFFER_WIDTH over all of its configs. eglGetConfigs is called twice, first
	 * with no array to get the count, then to fill an array of that size.
	 */
	public int queryMaxTextureSize() {
        final int[] maxSize = new int[1];
        final EGL10 egl = (EGL10) EGLContext.getEGL();

        final EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        egl.eglInitialize(display, new int[2]);

        final int[] configsCount = new int[1];
        egl.eglGetConfigs(display, null, 0, configsCount);
        final EGLConfig[] configs = new EGLConfig[configsCount[0]];
        egl.eglGetConfigs(display, configs, configsCount[0], configsCount);

        final int[] value = new int[1];
        maxSize[0] = 0;
        
        for (int i = 0; i < configsCount[0]; i++) {
        	egl.eglGetConfigAttrib(display, configs[i], EGL10.EGL_MAX_PBUFFER_WIDTH, 
					value);
        	if(maxSize[0] < value[0]) {
        		maxSize[0] = value[0];
            }
        	Log.i("GLHelper", Integer.toString(value[0]));
        }
        
        egl.eglTerminate(display);

        Log.i("GLHelper", "Maximum GL texture size: " + Integer.toString(maxSize[0]));

        return maxSize[0];
    }
	
	/**
	 * Maps the EXIF orientation tag to degrees. Mirrored or transposed orientations, a missing tag
	 * and an unreadable file all give 0.
	 */
	private int readRotation(String path) {
		ExifInterface exif;
		int rotate_degree = 0;
		try {
			exif = new ExifInterface(path);
			int gps_orintation = exif.getAttributeInt(
					ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch(gps_orintation)
			{
			case ExifInterface.ORIENTATION_ROTATE_90:
				rotate_degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				rotate_degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				rotate_degree = 270;
				break;
			case ExifInterface.ORIENTATION_UNDEFINED:
			case ExifInterface.ORIENTATION_NORMAL:
				rotate_degree = 0;
				break;
			default:
				rotate_degree = 0;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return rotate_degree;
	}
	
	/**
	 * Returns a rotated copy when EXIF calls for one and recycles the input, so callers must use
	 * only the returned bitmap. A 4000x3000 image tagged ROTATE_90 comes back as 3000x4000. EXIF
	 * is read twice, once for the test and once for the angle.
	 */
	public Bitmap rotateBitmap(String path, Bitmap b) {
		if (readRotation(path) != 0) {
			Matrix matrix = new Matrix();
			matrix.setRotate(readRotation(path));
			Bitmap b2 = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
			// createBitmap can return the very same object, and that one must not be recycled.
			if (b2 != b)
				b.recycle();
			b = b2;
		}
		
		return b;
	}
	
	@Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.v(getClass().getSimpleName(), "onPause : " + hashCode());
        super.onPause();
    }
    
    @Override
    public void onDestroy() {
        // recycle the cached preview bitmap
        BitmapUtils.recycleBitmap(bitmap);
        bitmap = null;
        // Recycles the full-size bitmap shown last. Clearing primary stops a late delivery from
        // being displayed.
        recycleOldBitmap(null);
        setPrimary(false);
        super.onDestroy();
    }
    
    String getPath() {
        return getArguments().getString("path");
    }
    
    int getPosition() {
        return getArguments().getInt("position");
    }
    
    void setPrimary(boolean visible) {
        primary = visible;
    }

    /**
     * Receives bitmaps delivered by the loader, or null from the adapter to revert to the preview.
     */
    void showBitmap(Bitmap bm) {
        final PhotoView photoView = getPhotoView();
        if (photoView == null) {
            return;
        }

        if (bm == null || bm.isRecycled()) {
            // reset to the small preview bitmap
            recycleOldBitmap(bm);
            if (isAdded()) {
                photoView.setImageBitmap(bitmap);
            }
            return;
        }
        // Non-primary fragments ignore loaded bitmaps, so only the current page holds a full-size
        // image.
        if (primary) {
            recycleOldBitmap(bm);
            // save a weak reference to the bitmap to recycle upon changing
            previousBitmapRef = new WeakReference(bm);
            if (isAdded()) {
                final int width = bm.getWidth();
                final int height = bm.getHeight();
                
                BitmapUtils.Size2 fit = FilterUtils.fitSize(isPortrait() ? 0 : 90,
        				new BitmapUtils.Size2(width,height),
        				ApplicationUtils.getScreenShortSide(), ApplicationUtils.getScreenLongSide());
                
                // Zoom needed to fill the screen from the fitted size. With a 1080x1920 screen and
                // a fit of 100x200, this is max(10.8, 9.6) = 10.8, which gives a max scale of 10.8
                // and a mid scale of 5.4. The limits change only when the zoom is above 4, and it
                // is capped at 30.
                float scale = Math.max((float) ApplicationUtils.getScreenShortSide()/(float) fit.width,
                		(float) ApplicationUtils.getScreenLongSide()/(float) fit.height);
                if (scale > 4) {
                	//prevent too large value
                	if (scale > 30) {
                		scale = 30;
                	}
                	
                	// The setter order keeps the mid scale below the max after each call, whether
                	// the new limits are lower or higher than the current ones.
                	float curScale = photoView.getMidScale();
                	if (curScale > scale) {
                		photoView.setMidScale(scale / 2);
                		photoView.setMaxScale(scale);
                	} else {
                		photoView.setMaxScale(scale);
                		photoView.setMidScale(scale / 2);
                	}
                }
                
                Bitmap b1 = rotateBitmap(getPath(), bm);
                // Tracks the rotated bitmap, which is the one actually shown, so that it is the
                // one recycled next time.
                previousBitmapRef = new WeakReference(b1);
           
                // images beyond the GL texture limit are shown downscaled
                Bitmap b2 = (maxTextureSize == 0 || (width < maxTextureSize && height < maxTextureSize))
                    				? b1 : decodeScaled(getPath(), fit.width, fit.height);

                // When either side of the loaded, unrotated bitmap reaches the texture limit, a
                // fresh decode at the fit size is shown instead. decodeScaled shrinks that target
                // by 8 again, so a 1080x1920 fit becomes 135x240.
                photoView.setImageBitmap(b2);
            }
        }
    }
    
    private boolean isPortrait() {        
        int orientation = getActivity().getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            return true;
        }
        return false;
    }
    
    /**
     * Recycles the previously shown full-size bitmap unless it is the one passed in, which the
     * caller is about to show or keep.
     */
    private void recycleOldBitmap(Bitmap recyclableBitmap) {
        if (previousBitmapRef != null) {
            final Bitmap previousBitmap = (Bitmap) previousBitmapRef.get();
            if (recyclableBitmap != previousBitmap) {
                BitmapUtils.recycleBitmap(previousBitmap);
            }
        } else if (recyclableBitmap != null) {
            BitmapUtils.recycleBitmap(null);
        }
    }
    
    private PhotoView getPhotoView() {
        return (photoViewRef != null) ? (PhotoView) photoViewRef.get() : null;
    }
    
    /**
     * Builds the small preview. Videos get a thumbnail from MediaFiles; other files use a
     * ThumbnailManager thumbnail, or else a decode whose method depends on EditEngine's type code.
     * Targets are divided by 8 with rounding up, so 1080x1920 becomes 135x240 and 1x1 stays 1x1. A
     * zero size falls back to half of each screen side.
     */
    private Bitmap decodeScaled(String path, int targetWidth,
            int targetHeight) {
        // downscale by 8x to save memory
        targetWidth = (targetWidth + 7) >> 3;
        targetHeight = (targetHeight + 7) >> 3;
        
        // do not decode with raw width/height that might OOM
        if (targetWidth == 0 || targetHeight == 0) {
            targetWidth = ApplicationUtils.getScreenShortSide() / 2;
            targetHeight = ApplicationUtils.getScreenLongSide() / 2;
        }

        String file_type = path.substring(path
    			.lastIndexOf(".") + 1);
        Bitmap thumbnail = null;
        
        if (file_type.equals("mp4") || file_type.equals("3gp")) {
        	thumbnail = MediaFiles.createVideoThumbnail(path, 0, 0, 1, false);
        }
        else {
        	thumbnail = ThumbnailManager.getThumbnail(path, true);
        	
	        if (thumbnail == null) {
	        	int imageType = EditEngine.nativeGetType(path);
	        	if (imageType == 1) {
	        		thumbnail = BitmapUtils.decodeSized(path, targetWidth, targetHeight,
	                        Config.ARGB_8888);
	        	} else {
	        		thumbnail = BitmapUtils.decodeFit(path, targetWidth, targetHeight,
	                        Config.ARGB_8888);
	        	}
	        }
        }
        return thumbnail;
    }
    
    /**
     * Static so BitmapLoader's thread can call it without a fragment. Images are fitted to the
     * screen's short and long sides. It uses RGB_565, two bytes per pixel instead of four, unless
     * the device counts as multi-core with high memory.
     */
    public static Bitmap decodeFull(String path) {
    	String file_type = path.substring(path
    			.lastIndexOf(".") + 1);
    	Bitmap thumbnail = null;
        
        if (file_type.equals("mp4") || file_type.equals("3gp")) {
        	thumbnail = MediaFiles.createVideoThumbnail(path, 0, 0, 1, false);
        }
        else {
            Config config = ApplicationUtils.isMultiCoreHighMemory() ? Config.ARGB_8888
                    : Config.RGB_565;
            thumbnail = BitmapUtils.decodeFit(path, ApplicationUtils.getScreenShortSide(),
                    ApplicationUtils.getScreenLongSide(), config);
        }
        return thumbnail;
    }
}
