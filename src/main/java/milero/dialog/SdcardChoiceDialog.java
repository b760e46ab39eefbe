/*
 * A two-option radio dialog with a title, whose texts and starting check come from the
 * constructor. initViews runs inside the BaseDialog constructor and finds the radio buttons and
 * rows, then bindTexts fills in the texts and checks. Tapping a row checks its radio button,
 * unchecks the other and reports 0 for the first row or 1 for the last to the choice listener. On
 * focus the window is sized from the screen shape and the title height.
 */
package milero.dialog;

import android.content.Context;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import milero.activity.R;

public class SdcardChoiceDialog extends BaseDialog implements View.OnClickListener {

    public interface OnChoiceListener {
        public void onChoice(int which);
    }

    private TextView titleView;
    private RadioButton firstButton;
    private RadioButton lastButton;
    private RelativeLayout firstLayout;
    private RelativeLayout lastLayout;
    private OnChoiceListener listener;

    public SdcardChoiceDialog(Context context, int defaultIndex, int[] resIds, OnChoiceListener listener) {
        super(context, R.style.DialogStyle);
        this.listener = listener;
        setCanceledOnTouchOutside(true);
        // Runs after super, so the radio buttons found in initViews are already set.
        bindTexts(defaultIndex, resIds);
    }

    /**
     * resIds needs at least three entries: the title, the first option text and the last option
     * text.
     */
    private void bindTexts(int defaultIndex, int[] resIds) {
        titleView = (TextView) findViewById(R.id.title);
        findViewById(R.id.first_img).setVisibility(View.GONE);
        findViewById(R.id.last_img).setVisibility(View.GONE);
        TextView first = (TextView) findViewById(R.id.first_text);
        TextView last = (TextView) findViewById(R.id.last_text);
        titleView.setText(resIds[0]);
        first.setText(resIds[1]);
        last.setText(resIds[2]);

        // defaultIndex counts from 1 here: 1 checks the first option, 2 the last, any other value
        // neither, while onChoice reports 0 and 1.
        firstButton.setChecked(1 == defaultIndex);
        lastButton.setChecked(2 == defaultIndex);
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.dialog_sdcard);
        firstButton = (RadioButton) findViewById(R.id.first_button);
        lastButton = (RadioButton) findViewById(R.id.last_button);
        firstLayout = (RelativeLayout) findViewById(R.id.first_layout);
        lastLayout = (RelativeLayout) findViewById(R.id.last_layout);
        // The whole row, not only the radio button, takes the tap.
        firstLayout.setOnClickListener(this);
        lastLayout.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.first_layout:
                firstButton.setChecked(true);
                lastButton.setChecked(false);
                if (listener != null){
                    listener.onChoice(0);
                }
                break;
            case R.id.last_layout:
                firstButton.setChecked(false);
                lastButton.setChecked(true);
                if (listener != null){
                    listener.onChoice(1);
                }
                break;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            adjustLayout();
        }
        super.onWindowFocusChanged(hasFocus);
    }

    private void adjustLayout() {
        Display display = getWindow().getWindowManager().getDefaultDisplay();
        Window window = getWindow();
        android.view.WindowManager.LayoutParams p = window.getAttributes();
        int relativeH = findViewById(R.id.layout_root).getHeight();
        // Landscape uses 60% of the screen width, portrait 80%.
        if (display.getWidth() > display.getHeight()) {
            p.width = (int) (display.getWidth() * 0.6);
        } else {
            p.width = (int) (display.getWidth() * 0.8);
        }

        // Title height times its line count is added to the root height; e.g. a root of 300 and a
        // 40 px title over 2 lines gives 380.
        p.height = relativeH + titleView.getHeight() * titleView.getLineCount();
        window.setAttributes(p);
    }

}
