/*
 * Full-width popup with a delete button and a cancel button, shown over an anchor view at a
 * gravity the caller picks. The delete button confirms. The cancel button, the back key and a
 * touch landing outside the content view's bounds all cancel. Each path dismisses the window first
 * and then calls the optional DeleteListener. The content view and window are built once in the
 * constructor, so the setters work before or between showings.
 */
package milero.popup;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;

import milero.activity.R;

public class DeletePopup implements View.OnClickListener {
    private Context context;
    private PopupWindow popupWindow;
    private View contentView;
    private View anchorView;
    private DeleteListener listener;
    private Button deleteButton;

    public DeletePopup(View anchorView, DeleteListener listener) {
        this.anchorView = anchorView;
        context = anchorView.getContext();
        this.listener = listener;
        initViews();
    }

    /**
     * Only sets the window's animation style resource; it is used for the next showing.
     */
    public void setAnimStyle(int style) {
        popupWindow.setAnimationStyle(style);
    }

    public void setDeleteText(int resId) {
        deleteButton.setText(resId);
    }

    /**
     * Offsets are zero, so placement comes only from the gravity within the anchor's window.
     */
    public void showAtGravity(int gravity) {
        popupWindow.showAtLocation(anchorView, gravity, 0, 0);
    }

    private void initViews() {
        createContentView();
        createPopupWindow();
    }

    private void createContentView() {
        contentView = View.inflate(context, R.layout.popup_delete, null);
        // Focus in touch mode lets the content view itself receive the back key through the
        // listener below.
        contentView.setFocusable(true);
        contentView.setFocusableInTouchMode(true);
        contentView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        popupWindow.dismiss();
                        if (listener != null)
                            listener.onCancel();
                        break;
                }
                // Returning false leaves the key event unconsumed even after the popup has been
                // closed.
                return false;
            }
        });
        contentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean processed = false;
                int x = (int) event.getX();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Touch coordinates are relative to the content view, so negative values, or
                    // values reaching its width or height, lie outside it; on a 720-pixel-wide
                    // view, x = 720 already counts as outside.
                    if (x < 0 || x >= contentView.getWidth()
                            || y < 0 || y >= contentView.getHeight()) {
                        popupWindow.dismiss();
                        if (listener != null)
                            listener.onCancel();
                        processed = true;
                    }
                }
                return processed;
            }
        });
        deleteButton = (Button) contentView.findViewById(R.id.popup_delete);
        deleteButton.setOnClickListener(this);
        contentView.findViewById(R.id.popup_cancel).setOnClickListener(this);
    }

    public void setDeleteLabel(int resId) {
        deleteButton.setText(resId);
    }

    public void setDeleteCaption(int titleId) {
        deleteButton.setText(titleId);
    }

    private void createPopupWindow() {
        popupWindow = new PopupWindow(context);
        popupWindow.setBackgroundDrawable(null);
        popupWindow.setFocusable(true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        // The width spans the window; the height follows the inflated layout.
        popupWindow.setWidth(LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
        popupWindow.setContentView(contentView);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.popup_delete:
                popupWindow.dismiss();
                if (listener != null)
                    listener.onConfirm();
                break;
            case R.id.popup_cancel:
                popupWindow.dismiss();
                if (listener != null)
                    listener.onCancel();
                break;
        }
    }

    /**
     * Both callbacks run after the popup is already dismissed, so a listener may safely show it
     * again.
     */
    public interface DeleteListener {
        void onConfirm();

        void onCancel();
    }

}
