/*
 * Shows up to four image or video thumbnails as a grid of square tiles inside the inflated album
 * layout. Construction inflates the layout, finds the four image views and their frame containers,
 * and sizes each image to a quarter of the screen's short side. setImages picks a decode size and
 * a bitmap for the loader, then maps list entries to tiles in row order or, after
 * setIsVertical(true), column order, and hands each URL to the shared ImageLoader. Each tile's
 * callback sets the loaded bitmap and adds or removes a centred play icon in that tile's frame,
 * depending on the URL's extension.
 */
package milero.activity.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;

import com.camera.anim.ApplicationUtils;
import com.camera.anim.ImageLoader;
import com.camera.anim.ImageLoader.ImageCallback;

import java.util.List;

import milero.activity.R;

public class AlbumLayout extends LinearLayout {

    /**
     * Chooses the fill order used by setImages: false fills across rows (left-top, right-top,
     * left-bottom, right-bottom), true fills down columns (left-top, left-bottom, right-top,
     * right-bottom). It is read only when setImages runs.
     */
    private boolean isVertical = false;
    private int itemSize;
    /**
     * Number of tiles, and the divisor of the screen's short side; setImages gives all four tiles
     * list entries once the list reaches this count.
     */
    private final int maxCount = 4;
    /**
     * Size argument for every loadImage call made by the current setImages call; it is half the
     * scale argument, or 255 when that half is zero.
     */
    private int loadSize;

    private ImageView leftTopImage;
    private ImageView rightTopImage;
    private ImageView leftBottomImage;
    private ImageView rightBottomImage;

    private FrameLayout leftTopLayout;
    private FrameLayout rightTopLayout;
    private FrameLayout leftBottomLayout;
    private FrameLayout rightBottomLayout;

    private Context context;

    /**
     * Passed to the loader with each tile's URL; it is decoded from album_photo_bg in init and
     * replaced by whatever bitmap setImages receives, null included.
     */
    Bitmap defaultBitmap  = null;
    Bitmap fallbackBitmap = null;

    public AlbumLayout(Context context) {
        super(context);
        // The layout must be inflated before init, because init finds its children by id; in the
        // other order every findViewById would return null and the sizing calls would fail.
        inflate(context, R.layout.layout_album, this);
        init(context);
    }

    public AlbumLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Same inflate-then-init order as the single-argument constructor.
        inflate(context, R.layout.layout_album, this);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        // Integer division: a 1080-pixel short side gives 270-pixel tiles, and the play icon later
        // uses a third of that, 90 pixels.
        itemSize = ApplicationUtils.getScreenShortSide() / maxCount;
        leftTopImage      = (ImageView) findViewById(R.id.iv_left_top);
        rightTopImage     = (ImageView) findViewById(R.id.iv_right_top);
        leftBottomImage   = (ImageView) findViewById(R.id.iv_left_bottom);
        rightBottomImage  = (ImageView) findViewById(R.id.iv_right_bottom);
        leftTopLayout     = (FrameLayout)findViewById(R.id.iv_left_top_layout);
        rightTopLayout    = (FrameLayout)findViewById(R.id.iv_right_top_layout);
        leftBottomLayout  = (FrameLayout)findViewById(R.id.iv_left_bottom_layout);
        rightBottomLayout = (FrameLayout)findViewById(R.id.iv_right_bottom_layout);

        defaultBitmap = BitmapFactory.decodeResource(
                context.getResources(), R.drawable.album_photo_bg);

        // Forces every image view to an itemSize square, whatever sizes the XML declares.
        setViewLayoutParams(leftTopImage);
        setViewLayoutParams(rightTopImage);
        setViewLayoutParams(leftBottomImage);
        setViewLayoutParams(rightBottomImage);
    }

    private void setViewLayoutParams(View view) {
        // Existing params are edited in place, so their type and other fields such as margins or
        // weight survive; only a view without params gets new LinearLayout params.
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (layoutParams != null) {
            layoutParams.width  = itemSize;
            layoutParams.height = itemSize;
            view.setLayoutParams(layoutParams);
        } else {
            layoutParams = new LinearLayout.LayoutParams(itemSize, itemSize);
            view.setLayoutParams(layoutParams);
        }
    }

    /**
     * Shows or hides the play icon in one tile's frame and returns it. The icon is found by its
     * id, so showing twice reuses the existing one instead of stacking a second. Hiding removes it
     * and returns the removed view, or null if there was none. The icon is a third of itemSize on
     * each side and centred over the tile.
     */
    public ImageView togglePlayView(FrameLayout layout, boolean show) {
        ImageView playView = (ImageView)layout.findViewById(R.id.play_view);
        if (show) {
            if (playView == null) {
                playView = new ImageView(context);
                playView.setId(R.id.play_view);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(itemSize / 3, itemSize / 3);
                lp.gravity = Gravity.CENTER;
                playView.setLayoutParams(lp);
                layout.addView(playView);
                playView.setImageResource(R.drawable.video_play);
            }
        } else {
            if (playView != null) {
                layout.removeView(playView);
            }
        }
        
        return playView;
    }
    
    /**
     * Applies one scale type to all four tiles; the play icons are not changed.
     */
    public void setImageScaleType(ScaleType type) {
    	leftTopImage.setScaleType(type);
    	rightTopImage.setScaleType(type);
    	leftBottomImage.setScaleType(type);
    	rightBottomImage.setScaleType(type);
    }
    /**
     * Tiles that are already filled are not rearranged; call this before setImages.
     */
    public void setIsVertical(boolean isVertical) {
        this.isVertical = isVertical;
    }

    /**
     * Sets the same image on all four tiles without touching the frames, so a play icon left by an
     * earlier video stays until that tile is loaded again.
     */
    public void setDefaultImage(int resId) {
        leftTopImage.setImageResource(resId);
        rightTopImage.setImageResource(resId);
        leftBottomImage.setImageResource(resId);
        rightBottomImage.setImageResource(resId);
    }

    public void setDefaultImage(Bitmap bitmap) {
        leftTopImage.setImageBitmap(bitmap);
        rightTopImage.setImageBitmap(bitmap);
        leftBottomImage.setImageBitmap(bitmap);
        rightBottomImage.setImageBitmap(bitmap);
    }

    /**
     * scale 300 gives loadSize 150; scale 0 or 1 gives 0, which is replaced by 255. A null or
     * empty list returns without touching any tile, so the previous images stay. With four or more
     * entries only the first four are used. With fewer, each unused tile is loaded with a null
     * URL, and its callback's branch for a null bitmap and a null URL resets the tile to
     * album_photo_bg and removes its play icon.
     */
    public void setImages(List<String> images, Bitmap bitmap, int scale) {
        loadSize = scale / 2;

        if (loadSize == 0) {
            loadSize = 255;
        }

        // Set before any tile load starts, so all four loads of this call get the same bitmap.
        defaultBitmap = bitmap;

        // Column order: entries 0 and 1 fill the left column top to bottom, and entries 2 and 3
        // fill the right column.
        if (isVertical) {
            if (images != null && images.size() > 0) {
                int i = images.size();
                if (i >= maxCount) {
                    setLeftTop(images.get(0));
                    setLeftBottom(images.get(1));
                    setRightTop(images.get(2));
                    setRightBottom(images.get(3));
                } else {
                    setLeftTop(images.get(0));
                    // With three entries, left-top gets 0, left-bottom 1 and right-top 2, and
                    // right-bottom is cleared after the switch. Case 1 falls through to the empty
                    // default, which changes nothing.
                    switch (i) {
                    case 3:
                        setLeftBottom(images.get(1));
                        setRightTop(images.get(2));
                        break;
                    case 2:
                        setLeftBottom(images.get(1));
                        // The cast picks the String overload; a bare null would match both the
                        // String and the Bitmap versions and would not compile.
                        setRightTop((String) null);
                        break;
                    case 1:
                        setLeftBottom((String) null);
                        setRightTop((String) null);
                    default:
                        break;
                    }
                    // Right-bottom is the fourth slot in both orders, so any list shorter than
                    // four clears it.
                    setRightBottom((String) null);
                }
            }
        } else {
            // Row order: entries 0 and 1 fill the top row left to right, and entries 2 and 3 fill
            // the bottom row.
            if (images != null && images.size() > 0) {
                int i = images.size();
                if (i >= maxCount) {
                    setLeftTop(images.get(0));
                    setRightTop(images.get(1));
                    setLeftBottom(images.get(2));
                    setRightBottom(images.get(3));
                } else {
                    setLeftTop(images.get(0));
                    switch (i) {
                    case 3:
                        setRightTop(images.get(1));
                        setLeftBottom(images.get(2));
                        break;
                    case 2:
                        setRightTop(images.get(1));
                        setLeftBottom((String) null);
                        break;
                    case 1:
                        setRightTop((String) null);
                        setLeftBottom((String) null);
                    default:
                        break;
                    }
                    setRightBottom((String) null);
                }
            }
        }
    }

    /**
     * Loads url into the left-top tile; the three other URL setters below differ only in which
     * image view and frame they use.
     */
    private void setLeftTop(String url) {
        ImageLoader.getInstance().loadImage(context, url, leftTopImage, defaultBitmap, loadSize,
                new ImageCallback() {

                    @Override
                    public void onImageLoaded(Bitmap imageBitmap, ImageView imageView, String imageUrl) {
                        // The extension is the text after the last dot, so "clip.mp4" gives "mp4"
                        // and shows the play icon; a URL with no dot gives the whole URL. The
                        // match is case-sensitive, so "CLIP.MP4" gets no icon. Other extensions
                        // remove the icon, so a reused tile does not keep one from an earlier
                        // video.
                        if (imageBitmap != null) {
                            String fileExt = imageUrl.substring(imageUrl.lastIndexOf(".") + 1);
                            if ("mp4".equals(fileExt) || "3gp".equals(fileExt)) {
                                togglePlayView(leftTopLayout, true);
                            } else {
                                togglePlayView(leftTopLayout, false);
                            }
                            imageView.setImageBitmap(imageBitmap);
                        } else {
                            // A null bitmap with a non-null URL leaves the tile as it is; only a
                            // null URL, as setImages passes for unused tiles, resets it.
                            if (imageUrl == null) {
                                imageView.setImageResource(R.drawable.album_photo_bg);
                                togglePlayView(leftTopLayout, false);
                            }
                        }
                    }
                });
    }

    private void setRightTop(String url) {
        ImageLoader.getInstance().loadImage(context, url, rightTopImage, defaultBitmap, loadSize,
                new ImageCallback() {

                    @Override
                    public void onImageLoaded(Bitmap imageBitmap, ImageView imageView, String imageUrl) {
                        if (imageBitmap != null) {
                            String fileExt = imageUrl.substring(imageUrl.lastIndexOf(".") + 1);
                            if ("mp4".equals(fileExt) || "3gp".equals(fileExt)) {
                                togglePlayView(rightTopLayout, true);
                            } else {
                                togglePlayView(rightTopLayout, false);
                            }
                            imageView.setImageBitmap(imageBitmap);
                        } else {
                            if (imageUrl == null) {
                                imageView.setImageResource(R.drawable.album_photo_bg);
                                togglePlayView(rightTopLayout, false);
                            }
                        }
                    }
                });
    }

    private void setLeftBottom(String url) {
        ImageLoader.getInstance().loadImage(context, url, leftBottomImage, defaultBitmap, loadSize,
                new ImageCallback() {

                    @Override
                    public void onImageLoaded(Bitmap imageBitmap, ImageView imageView, String imageUrl) {
                        if (imageBitmap != null) {
                            String fileExt = imageUrl.substring(imageUrl.lastIndexOf(".") + 1);
                            if ("mp4".equals(fileExt) || "3gp".equals(fileExt)) {
                                togglePlayView(leftBottomLayout, true);
                            } else {
                                togglePlayView(leftBottomLayout, false);
                            }
                            imageView.setImageBitmap(imageBitmap);
                        } else {
                            if (imageUrl == null) {
                                imageView.setImageResource(R.drawable.album_photo_bg);
                                togglePlayView(leftBottomLayout, false);
                            }
                        }
                    }
                });
    }

    /**
     * setImages clears this tile with a null URL whenever the list has fewer than four entries.
     */
    private void setRightBottom(String url) {
        ImageLoader.getInstance().loadImage(context, url, rightBottomImage, defaultBitmap, loadSize,
                new ImageCallback() {

                    @Override
                    public void onImageLoaded(Bitmap imageBitmap, ImageView imageView, String imageUrl) {
                        if (imageBitmap != null) {
                            String fileExt = imageUrl.substring(imageUrl.lastIndexOf(".") + 1);
                            if ("mp4".equals(fileExt) || "3gp".equals(fileExt)) {
                                togglePlayView(rightBottomLayout, true);
                            } else {
                                togglePlayView(rightBottomLayout, false);
                            }
                            imageView.setImageBitmap(imageBitmap);
                        } else {
                            if (imageUrl == null) {
                                imageView.setImageResource(R.drawable.album_photo_bg);
                                togglePlayView(rightBottomLayout, false);
                            }
                        }
                    }
                });
    }

    /**
     * Bitmap setters: a null bitmap makes the tile INVISIBLE, which hides it but keeps its square
     * in the grid, unlike GONE; a non-null bitmap makes it visible again.
     */
    private void setLeftTop(Bitmap bitmap) {
        leftTopImage.setImageBitmap(bitmap);
        if (bitmap != null) {
            leftTopImage.setVisibility(View.VISIBLE);
        } else {
            leftTopImage.setVisibility(View.INVISIBLE);
        }
    }

    private void setRightTop(Bitmap bitmap) {
        rightTopImage.setImageBitmap(bitmap);
        if (bitmap != null) {
            rightTopImage.setVisibility(View.VISIBLE);
        } else {
            rightTopImage.setVisibility(View.INVISIBLE);
        }
    }

    private void setLeftBottom(Bitmap bitmap) {
        leftBottomImage.setImageBitmap(bitmap);
        if (bitmap != null) {
            leftBottomImage.setVisibility(View.VISIBLE);
        } else {
            leftBottomImage.setVisibility(View.INVISIBLE);
        }
    }

    private void setRightBottom(Bitmap bitmap) {
        rightBottomImage.setImageBitmap(bitmap);
        if (bitmap != null) {
            rightBottomImage.setVisibility(View.VISIBLE);
        } else {
            rightBottomImage.setVisibility(View.INVISIBLE);
        }
    }

}
