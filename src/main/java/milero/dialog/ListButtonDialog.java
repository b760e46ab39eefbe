/*
 * A dialog holding a vertical list of buttons built at runtime from pairs of text resource and
 * view id, with an optional title. Each tap passes the tapped button's view id to the BaseDialog
 * listener as its which value, so the ids given here are what the listener receives, next to the 3
 * that BaseDialog sends on cancel. On each focus gain the window takes the measured size of the
 * root layout.
 */
package milero.dialog;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.camera.anim.ApplicationUtils;

import milero.activity.R;

/**
 * 长按钮列表对话框
 *
 *
 */
public class ListButtonDialog extends BaseDialog implements View.OnClickListener {
    /**
     * Set in initViews during the super constructor; addButtons fills it.
     */
    private ViewGroup buttonContainer;
    private Context context;

    public ListButtonDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.dialog_long_button);
        buttonContainer = (ViewGroup) findViewById(R.id.layout_middle);
        setCanceledOnTouchOutside(true);
    }

    /**
     * 添加按钮到对话框中
     */
    public void addButtons(final int[] extras, final int[] ids) {
        // Both arrays must be non-null and of equal length, or nothing changes; index i pairs text
        // extras[i] with id ids[i]. A valid call replaces any buttons added earlier.
        if ((null != extras && null != ids) && ids.length == extras.length) {
            buttonContainer.removeAllViews();
            int maxWidth = ApplicationUtils.dpToPx(160);
            int margin = ApplicationUtils.dpToPx(10);
            int textColor = getContext().getResources().getColor(R.color.dialog_text);
            for (int i = 0; i < ids.length; i++) {
                Button button = new Button(getContext());
                button.setId(ids[i]);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        context.getResources().getDimensionPixelSize(R.dimen.button_height));
                // The gap goes above every button but the first, so the top of the list has no
                // extra space.
                if (i != 0) {
                    params.topMargin = margin;
                }
                button.setLayoutParams(params);
                button.setBackgroundResource(R.drawable.selector_puzzle_btn_bg);
                button.setMaxWidth(maxWidth);
                button.setText(extras[i]);
                button.setTextColor(textColor);
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                // All buttons share this dialog as their click listener; onClick tells them apart
                // only by id.
                button.setOnClickListener(this);
                int padding = context.getResources().getDimensionPixelSize(R.dimen.dp_10);
                button.setPadding(padding, padding, padding, padding);
                buttonContainer.addView(button);
            }

        }

    }

    @Override
    public void setTitle(int titleResId) {
        // The title and divider are shown only here, so a dialog without setTitle has neither.
        TextView tv = (TextView) findViewById(R.id.dialog_title);
        tv.setText(titleResId);
        tv.setVisibility(View.VISIBLE);
        findViewById(R.id.divider).setVisibility(View.VISIBLE);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        if (hasFocus) {
            Window window = getWindow();
            android.view.WindowManager.LayoutParams p = window.getAttributes();

            View parent = findViewById(R.id.layout_root);
            int width = parent.getWidth();
            int height = parent.getHeight();

            // The window takes the root layout's measured size, so it wraps the buttons.
            p.width = width;
            p.height = height;

            window.setAttributes(p);
        }

        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onClick(View v) {
        dispatchButtonClick(v.getId());
    }
}
