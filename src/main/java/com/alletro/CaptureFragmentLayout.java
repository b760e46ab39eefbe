/*
 * Hosts one of three capture layouts, chosen by setType, and keeps it in step with up to three
 * photos decoded from file paths. setType inflates the layout in place of the previous one and
 * decides whether this view receives camera texture frames. Every other slot method reads the type
 * and currentView that setType leaves behind, so setType must run first. setBackground decodes the
 * paths through setBitmapList and fills the two or three image slots, using a bundled default
 * bitmap for empty ones; type 3 instead hands the raw paths to FragmentView3. setDeleteImage shows
 * a white-bordered copy of one slot and restoreImage puts the plain bitmap back, slot taps are
 * reported by index through OnViewItemClickListener, and release frees the bitmaps held.
 */
package com.alletro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.camera.anim.ApplicationUtils;
import com.camera.anim.BitmapUtils;
import com.alletro.render.BaseRenderer;

import java.util.ArrayList;
import java.util.List;

import milero.activity.R;

public class CaptureFragmentLayout extends RelativeLayout implements View.OnClickListener, BaseRenderer.TextureListener {
    private Context context;
    /**
     * Layout selector: 1 shows two image slots, 2 shows three, and 3 shows a FragmentView3; any
     * other value inflates nothing. It starts at 1, but no view exists until setType runs.
     */
    private int type = 1;
    private View currentView;
    private LayoutInflater inflater;
    private CameraCapture cameraCapture;
    /**
     * Last FragmentView3 found by setType(3). It is not cleared when switching to type 1 or 2, so
     * the camera-direction and position getters keep delegating to it until release.
     */
    private FragmentView3 fragmentView3;
    private OnViewItemClickListener viewItemClickListener;
    /**
     * Kept so that a FragmentView3 inflated later by setType(3) gets the same listener.
     */
    private FragmentView3.OnFragmentItemClickListener fragmentItemClickListener;
    /**
     * When true, setBackground leaves some empty slots blank instead of filling them with
     * defaultBitmap.
     */
    private boolean previewStarted = false;

    /**
     * Last path decoded for each slot; setBitmapList compares incoming list elements to these by
     * reference to skip decoding again.
     */
    private String firstPath;
    private String secondPath;
    private String thirdPath;
    private Bitmap firstBitmap;
    private Bitmap secondBitmap;
    private Bitmap thirdBitmap;
    /**
     * The single white-bordered copy shown by setDeleteImage; drawMarkOverlay replaces it on each
     * mark.
     */
    private Bitmap overlayBitmap;
    private Bitmap defaultBitmap;
    private List bitmapList;

    /**
     * Horizontal distance in raw pixels that the touch listener tolerates before it treats a move
     * as a drag.
     */
    private int touchSlop = 30;
    private float touchDownX = 0;

    // Consumes the gesture; a horizontal drag beyond touchSlop is handed on as a new ACTION_DOWN.
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchDownX = event.getX();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (Math.abs(event.getX() - touchDownX) > touchSlop) {
                        // Returning false with the action rewritten lets the view's own touch
                        // handling receive this move as the start of a new gesture; with touchSlop
                        // 30, a 31 px sideways move qualifies and a 30 px move does not.
                        event.setAction(MotionEvent.ACTION_DOWN);
                        return false;
                    }
                    return true;
                // Any release, dragged or not, reports slot 0 and then falls through to return
                // false, since there is no break.
                case MotionEvent.ACTION_UP:
                    if (viewItemClickListener != null) {
                        viewItemClickListener.onItemClick2(0);
                    }
            }
            return false;
        }

    };

    public CaptureFragmentLayout(Context context) {
        super(context);
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        // Placeholder for empty slots; it is decoded once here and recycled only by release.
        defaultBitmap = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.camera_fragment_background);
        bitmapList = new ArrayList();
        // Adds the three slot references as they are now, and all three are null at construction.
        bitmapList.add(firstBitmap);
        bitmapList.add(secondBitmap);
        bitmapList.add(thirdBitmap);
    }

    public void setOnViewItemClickListener(OnViewItemClickListener itemClickListener) {
        this.viewItemClickListener = itemClickListener;
    }

    public void setOnFragmentItemClickListener(FragmentView3.OnFragmentItemClickListener itemClickListener) {
        this.fragmentItemClickListener = itemClickListener;
        // Applied at once when a FragmentView3 already exists; otherwise setType(3) applies the
        // stored listener.
        if (fragmentView3 != null) {
            fragmentView3.setOnFragmentItemClickListener(fragmentItemClickListener);
        }
    }

    /**
     * Requires currentView from setType. Types 1 and 2 toggle each slot view and type 3 toggles
     * FragmentView3, then the whole layout is toggled as well.
     */
    public void setViewEnable(boolean enable) {
        switch (type) {
            case 1:
                currentView.findViewById(R.id.fragment_type_1_1).setEnabled(enable);
                currentView.findViewById(R.id.fragment_type_1_2).setEnabled(enable);
                break;
            case 2:
                currentView.findViewById(R.id.fragment_type_2_1).setEnabled(enable);
                currentView.findViewById(R.id.fragment_type_2_2).setEnabled(enable);
                currentView.findViewById(R.id.fragment_type_2_3).setEnabled(enable);
                break;
            case 3:
                if (fragmentView3 != null)
                    fragmentView3.setEnabled(enable);
                break;
            default:
                break;
        }
        currentView.setEnabled(enable);
    }

    /**
     * Must be set before setType for the render listener to be registered or cleared there.
     */
    public void setCameraCapture(CameraCapture cameraCapture) {
        this.cameraCapture = cameraCapture;
    }

    /**
     * Returns false when no FragmentView3 has been inflated.
     */
    public boolean getCameraDirection() {
        if (fragmentView3 != null)
            return fragmentView3.getCameraDirection();
        return false;
    }

    public void setCameraBtnDirection(boolean front) {
        if (fragmentView3 != null)
            fragmentView3.setCameraDirection(front);
    }

    /**
     * Set before setBackground to choose which placeholder rules it applies.
     */
    public void setPreviewStartEnd(boolean startEnd) {
        previewStarted = startEnd;
    }

    public boolean getPreviewStartEnd() {
        return previewStarted;
    }

    /**
     * Precondition: setType has inflated currentView. The list is decoded into the slot bitmaps
     * first, so the slot fields below already hold the new images.
     */
    public void setBackground(List list) {
        setBitmapList(list);
        switch (type) {
            case 1:
                ImageView imageView1 = (ImageView) currentView.findViewById(R.id.fragment_type_1_1);
                ImageView imageView2 = (ImageView) currentView.findViewById(R.id.fragment_type_1_2);

                imageView1.setImageBitmap(firstBitmap);
                imageView2.setImageBitmap(secondBitmap);
                // Empty slots cannot be tapped; filled slots report their index through onClick.
                if (null == firstBitmap)
                    imageView1.setClickable(false);
                else
                    imageView1.setOnClickListener(this);
                if (null == secondBitmap)
                    imageView2.setClickable(false);
                else
                    imageView2.setOnClickListener(this);
                // With preview running and both slots empty, only the second slot shows the
                // placeholder; if the first slot is filled, an empty second slot stays blank.
                if (null == firstBitmap) {
                    if (null == secondBitmap) {
                        imageView2.setImageBitmap(defaultBitmap);
                    }
                } else imageView2.setImageBitmap(secondBitmap);
                // Before preview starts, every empty slot shows the placeholder, overriding the
                // rules above.
                if (!previewStarted) {
                    if (null == firstBitmap) {
                        imageView1.setImageBitmap(defaultBitmap);
                    }
                    if (null == secondBitmap) {
                        imageView2.setImageBitmap(defaultBitmap);
                    }
                }
                break;
            case 2:
                ImageView imageView21 = (ImageView) currentView.findViewById(R.id.fragment_type_2_1);
                ImageView imageView22 = (ImageView) currentView.findViewById(R.id.fragment_type_2_2);
                ImageView imageView23 = (ImageView) currentView.findViewById(R.id.fragment_type_2_3);

                imageView21.setImageBitmap(firstBitmap);
                imageView22.setImageBitmap(secondBitmap);
                imageView23.setImageBitmap(thirdBitmap);

                if (null == firstBitmap)
                    imageView21.setClickable(false);
                else
                    imageView21.setOnClickListener(this);
                if (null == secondBitmap)
                    imageView22.setClickable(false);
                else
                    imageView22.setOnClickListener(this);
                if (null == thirdBitmap)
                    imageView23.setClickable(false);
                else
                    imageView23.setOnClickListener(this);

                // During preview, with slot 1 empty each empty later slot gets the placeholder;
                // with slot 1 filled and slots 2 and 3 empty, only slot 3 does, so the screen
                // shows photo, blank, placeholder.
                if (null == firstBitmap) {
                    if (null == secondBitmap) {
                        imageView22.setImageBitmap(defaultBitmap);
                    }
                    if (null == thirdBitmap) {
                        imageView23.setImageBitmap(defaultBitmap);
                    }
                } else {
                    if (null == secondBitmap && null == thirdBitmap) {
                        imageView23.setImageBitmap(defaultBitmap);
                    }
                }
                if (!previewStarted) {
                    if (null == firstBitmap) {
                        imageView21.setImageBitmap(defaultBitmap);
                    }
                    if (null == secondBitmap) {
                        imageView22.setImageBitmap(defaultBitmap);
                    }
                    if (null == thirdBitmap) {
                        imageView23.setImageBitmap(defaultBitmap);
                    }
                }
                break;
            case 3:
                if (fragmentView3 != null) {
                    // Type 3 receives the raw path list rather than the decoded bitmaps and
                    // chooses its own placeholders.
                    fragmentView3.setImages(list, previewStarted);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Requires currentView. In type 1 any index other than 0 marks the second slot, and in type 2
     * any index above 1 marks the third.
     */
    public void setDeleteImage(int index) {
        switch (type) {
            case 1:
                if (index == 0) {
                    drawMarkOverlay(firstBitmap);
                    ((ImageView) currentView.findViewById(R.id.fragment_type_1_1)).setImageBitmap(overlayBitmap);
                } else {
                    drawMarkOverlay(secondBitmap);
                    ((ImageView) currentView.findViewById(R.id.fragment_type_1_2)).setImageBitmap(overlayBitmap);
                }
                break;
            case 2:
                if (index == 0) {
                    drawMarkOverlay(firstBitmap);
                    ((ImageView) currentView.findViewById(R.id.fragment_type_2_1)).setImageBitmap(overlayBitmap);
                } else if (index == 1) {
                    drawMarkOverlay(secondBitmap);
                    ((ImageView) currentView.findViewById(R.id.fragment_type_2_2)).setImageBitmap(overlayBitmap);
                } else {
                    drawMarkOverlay(thirdBitmap);
                    ((ImageView) currentView.findViewById(R.id.fragment_type_2_3)).setImageBitmap(overlayBitmap);
                }
                break;
            case 3:
                if (fragmentView3 != null) {
                    fragmentView3.setDeleteImage(index);
                }
                break;
        }
    }

    // Copies the bitmap into overlayBitmap and outlines it with a white border.
    private void drawMarkOverlay(Bitmap bitmap) {
        if (bitmap != null) {
            // The previous marked copy is recycled first, so at most one overlay is held at a
            // time; any slot still showing it is pointed back at its own bitmap beforehand.
            if (overlayBitmap != null && currentView != null) {
                // findViewById returns null for ids absent from the current layout and the
                // instanceof check then skips them, so all five ids can be checked whatever the
                // type.
                unmarkView(R.id.fragment_type_1_1, firstBitmap);
                unmarkView(R.id.fragment_type_1_2, secondBitmap);
                unmarkView(R.id.fragment_type_2_1, firstBitmap);
                unmarkView(R.id.fragment_type_2_2, secondBitmap);
                unmarkView(R.id.fragment_type_2_3, thirdBitmap);
            }
            BitmapUtils.recycleBitmap(overlayBitmap);
            // copy with true yields a mutable ARGB_8888 bitmap, which the Canvas below needs in
            // order to draw on it.
            overlayBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            Canvas canvas = new Canvas(overlayBitmap);
            Paint paintRect = new Paint();
            paintRect.setColor(Color.WHITE);
            // The stroke is centred on the rectangle edges at the bitmap bounds, so about half of
            // the 10 dp width falls outside and the visible border is about 5 dp wide.
            paintRect.setStrokeWidth(ApplicationUtils.dpToPx(10));
            paintRect.setStyle(Paint.Style.STROKE);
            canvas.drawBitmap(overlayBitmap, 0f, 0f, null);
            canvas.drawRect(0, 0, bitmap.getWidth(), bitmap.getHeight(), paintRect);
        }
    }

    // Points the slot view back at its own bitmap if it still shows the marked copy.
    private void unmarkView(int id, Bitmap bitmap) {
        View view = currentView.findViewById(id);
        // Compares by identity, so only the exact overlay object counts as marked.
        if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap() == overlayBitmap) {
            ((ImageView) view).setImageBitmap(bitmap);
        }
    }

    /**
     * Hands the marked copy to BitmapUtils.recycleBitmap, then points the slot chosen by the same
     * index rules as setDeleteImage back at its own bitmap; type 3 delegates to
     * FragmentView3.undoDelete.
     */
    public void restoreImage(int index) {
        BitmapUtils.recycleBitmap(overlayBitmap);
        switch (type) {
            case 1:
                if (index == 0) {
                    ((ImageView) currentView.findViewById(R.id.fragment_type_1_1)).setImageBitmap(firstBitmap);
                } else {
                    ((ImageView) currentView.findViewById(R.id.fragment_type_1_2)).setImageBitmap(secondBitmap);
                }
                break;
            case 2:
                if (index == 0) {
                    ((ImageView) currentView.findViewById(R.id.fragment_type_2_1)).setImageBitmap(firstBitmap);
                } else if (index == 1) {
                    ((ImageView) currentView.findViewById(R.id.fragment_type_2_2)).setImageBitmap(secondBitmap);
                } else {
                    ((ImageView) currentView.findViewById(R.id.fragment_type_2_3)).setImageBitmap(thirdBitmap);
                }
                break;
            case 3:
                if (fragmentView3 != null) {
                    fragmentView3.undoDelete(index);
                }
                break;
            default:
                break;

        }
    }

    /**
     * A null or empty list recycles all three slot bitmaps and forgets their paths. A non-empty
     * list must hold at least two entries, since index 1 is read unconditionally; the third slot
     * changes only when a third entry exists, and otherwise thirdBitmap is kept.
     */
    private void setBitmapList(List list) {
        if (list != null && list.size() > 0) {
            // Reference comparison: only a different String object triggers a decode, even if its
            // text equals the cached path. A null entry decodes to null, so the old bitmap is
            // recycled and the slot becomes empty.
            if (firstPath != list.get(0)) {
                Bitmap firstB = loadBitmap((String) list.get(0));
                // loadBitmap decodes a new object on each call, so this differs from the cached
                // bitmap unless both are null.
                if (firstB != firstBitmap) {
                    BitmapUtils.recycleBitmap(firstBitmap);
                    firstBitmap = firstB;
                }
                firstPath = (String) list.get(0);
            }
            if (secondPath != list.get(1)) {
                Bitmap secondB = loadBitmap((String) list.get(1));
                if (secondB != secondBitmap) {
                    BitmapUtils.recycleBitmap(secondBitmap);
                    secondBitmap = secondB;
                }
                secondPath = (String) list.get(1);
            }
            if (list.size() > 2 && thirdPath != list.get(2)) {
                Bitmap bitmapB = loadBitmap((String) list.get(2));
                if (bitmapB != thirdBitmap) {
                    BitmapUtils.recycleBitmap(thirdBitmap);
                    thirdBitmap = bitmapB;
                }
                thirdPath = (String) list.get(2);
            }
        } else {
            BitmapUtils.recycleBitmap(firstBitmap);
            BitmapUtils.recycleBitmap(secondBitmap);
            BitmapUtils.recycleBitmap(thirdBitmap);
            firstPath = null;
            secondPath = null;
            thirdPath = null;
            firstBitmap = null;
            secondBitmap = null;
            thirdBitmap = null;
        }

    }

    /**
     * Decodes the whole file at full size; BitmapFactory.decodeFile yields null when the file
     * cannot be read or decoded.
     */
    public Bitmap loadBitmap(String path) {
        if (path != null) {
            return BitmapFactory.decodeFile(path);
        } else {
            return null;
        }
    }

    /**
     * The old layout is removed before the new one is inflated. Inflating with a null root drops
     * the layout's root params, hence the explicit MATCH_PARENT params. Only type 3 with the front
     * camera active registers this view as texture listener, checked once per call, so
     * onTextureFrame runs only in that state. An unknown type is stored and leaves no layout
     * attached.
     */
    public void setType(int type) {
        this.type = type;
        this.removeView(currentView);
        currentView = null;
        switch (type) {
            case 1:
                currentView = inflater.inflate(R.layout.camera_fragment_1, null);
                LayoutParams params1 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                currentView.setLayoutParams(params1);
                if (cameraCapture != null) {
                    cameraCapture.setRenderListener(null);
                }
                break;
            case 2:
                currentView = inflater.inflate(R.layout.camera_fragment_2, null);
                LayoutParams params2 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                currentView.setLayoutParams(params2);
                if (cameraCapture != null) {
                    cameraCapture.setRenderListener(null);
                }
                break;
            case 3:
                currentView = inflater.inflate(R.layout.camera_fragment_3, null);
                LayoutParams params3 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                currentView.setLayoutParams(params3);
                // Looked up on each setType(3) because a fresh layout was inflated, and the stored
                // item listener is attached to it again.
                fragmentView3 = (FragmentView3) currentView.findViewById(R.id.fragment_type_3);
                if (fragmentView3 != null) {
                    fragmentView3.setOnFragmentItemClickListener(fragmentItemClickListener);
                }
                if (cameraCapture != null) {
                    if (cameraCapture.isFrontCamera()) {
                        cameraCapture.setRenderListener(this);
                    } else {
                        cameraCapture.setRenderListener(null);
                    }
                }
                break;
        }
        if (currentView != null) {
            addView(currentView);
        }

    }

    /**
     * Position of the FragmentView3 circle, or 0 when none exists.
     */
    public int getFragmentLeft() {
        return fragmentView3 != null ? fragmentView3.getCircleLeft() : 0;
    }

    public int getFragmentTop() {
        return fragmentView3 != null ? fragmentView3.getCircleTop() : 0;
    }

    /**
     * Recycles each non-null bitmap in bitmapList and empties it; the list holds only the
     * references added to it, not the current slot fields.
     */
    public void recycleBitmaps() {
        if (bitmapList != null) {
            for (int i = 0; i < bitmapList.size(); i++) {
                Bitmap b = (Bitmap) bitmapList.get(i);
                if (b != null) {
                    b.recycle();
                }
            }
            bitmapList.clear();
        }
    }

    /**
     * Drops the camera reference and empties the list, then setBitmapList(null) frees the three
     * slot bitmaps and paths before the overlay, placeholder and FragmentView3 are freed. The
     * attached layout is not removed.
     */
    public void release() {
        cameraCapture = null;
        recycleBitmaps();
        bitmapList = null;
        setBitmapList(null);
        BitmapUtils.recycleBitmap(overlayBitmap);
        overlayBitmap = null;
        BitmapUtils.recycleBitmap(defaultBitmap);
        defaultBitmap = null;
        if (fragmentView3 != null) {
            fragmentView3.recycle();
            fragmentView3 = null;
        }
    }

    /**
     * Maps each slot view id to its slot index, and the first slot of both layouts reports 0.
     * setBackground registers this listener only on filled slots.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fragment_type_1_1:
                if (viewItemClickListener != null) {
                    viewItemClickListener.onItemClick2(0);
                }
                break;
            case R.id.fragment_type_1_2:
                if (viewItemClickListener != null) {
                    viewItemClickListener.onItemClick2(1);
                }
                break;
            case R.id.fragment_type_2_1:
                if (viewItemClickListener != null) {
                    viewItemClickListener.onItemClick2(0);
                }
                break;
            case R.id.fragment_type_2_2:
                if (viewItemClickListener != null) {
                    viewItemClickListener.onItemClick2(1);
                }
                break;
            case R.id.fragment_type_2_3:
                if (viewItemClickListener != null) {
                    viewItemClickListener.onItemClick2(2);
                }
                break;
        }
    }

    /**
     * Called with camera frame pixels only while this view is the registered render listener, that
     * is type 3 with the front camera; the frame goes on unchanged to FragmentView3.
     */
    @Override
    public void onTextureFrame(int[] pixels, int width, int height) {
        if (fragmentView3 != null)
            fragmentView3.setPixels(pixels, width, height);
    }

    /**
     * Receives the tapped slot index, from 0 to 2.
     */
    public interface OnViewItemClickListener {
        void onItemClick2(int position);
    }
}
