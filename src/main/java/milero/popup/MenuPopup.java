/*
 * Full-width menu popup shown at the top of its anchor's window. Its items return home, open
 * SettingActivity or ShareTasksActivity, or exit. The static dismissedByKey flag links the key
 * listener to onKeyUp: a menu or back key that closes the menu sets the flag, and the screen's
 * next key-up clears it. That way the menu press that closed the menu does not reopen it. The key
 * listener is attached in show and detached on dismiss.
 */
package milero.popup;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import milero.activity.ActivityStack;
import milero.activity.R;
import milero.activity.SettingActivity;
import milero.activity.crop.CropOverlayFactory;
import milero.activity.share.ShareTasksActivity;

public class MenuPopup implements View.OnClickListener {
    /**
     * Static, so every MenuPopup shares it; each constructor resets it to false.
     */
    public static boolean dismissedByKey = false;
    private Context context;
    private PopupWindow popupWindow;
    private View anchorView;
    private View contentView;
    private View.OnKeyListener onKeyListener;

    public MenuPopup(View anchorView) {
        if (anchorView == null) {
            // A null anchor is rejected at once, because both its context and its window are
            // needed.
            throw new IllegalArgumentException("The anchor view can't be null.");
        }
        this.anchorView = anchorView;
        this.context = anchorView.getContext();
        dismissedByKey = false;
        init();
    }

    private void init() {
        createContentView();
        createPopupWindow();
        contentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touches that the content view receives itself close the menu; returning false
                // leaves them unconsumed.
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                return false;
            }
        });
        onKeyListener = new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_BACK) {
                    popupWindow.dismiss();
                    dismissedByKey = true;
                }
                return false;
            }
        };
    }

    private void createContentView() {
        contentView = View.inflate(context, R.layout.menu, null);
        contentView.findViewById(R.id.menu_upload).setOnClickListener(this);
        contentView.findViewById(R.id.menu_setting).setOnClickListener(this);
        contentView.findViewById(R.id.menu_exit).setOnClickListener(this);
        contentView.findViewById(R.id.menu_home).setOnClickListener(this);
        contentView.setFocusable(true);
        contentView.setFocusableInTouchMode(true);
    }

    private void createPopupWindow() {
        popupWindow = new PopupWindow(contentView, LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setAnimationStyle(R.style.menu_anim_portrait);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Once detached, no key reaches this listener until show attaches it again.
                contentView.setOnKeyListener(null);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.menu_home:
                ActivityStack.returnToHome(context);
                break;
            case R.id.menu_setting:
                ActivityStack.finishAllOf(SettingActivity.class);
                context.startActivity(new Intent(context, SettingActivity.class));
                break;
            case R.id.menu_upload:
                ActivityStack.finishAllOf(ShareTasksActivity.class);
                context.startActivity(new Intent(context, ShareTasksActivity.class));
                break;
            case R.id.menu_exit:
                CropOverlayFactory.clearCache();
                ActivityStack.exitAll(context);
                break;
        }

        // Each item click closes the menu if it is still showing.
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    /**
     * Shows the menu at the top of the anchor's window; the menu and back keys then close it.
     */
    public void show() {
        contentView.setOnKeyListener(onKeyListener);
        // Gravity.TOP with zero offsets puts the menu at the top edge of the anchor's window.
        popupWindow.showAtLocation(anchorView, Gravity.TOP, 0, 0);
    }

    /**
     * A screen's key-up: the menu key shows the menu, unless its press has just closed it.
     */
    public void onKeyUp(int keyCode) {
        // If menu is pressed while the menu is open, the key down closes it through the popup's
        // listener and sets the flag; the key up then reaches here, skips show and clears the
        // flag. If it is pressed while the menu is closed, the flag is false and the menu shows.
        if (keyCode == KeyEvent.KEYCODE_MENU && !dismissedByKey) {
            show();
        }
        // Cleared on every key-up, so only the single key-up right after a key dismissal is
        // skipped.
        dismissedByKey = false;
    }

    public void dismissIfShowing() {
        if (popupWindow.isShowing())
            popupWindow.dismiss();
    }
}
