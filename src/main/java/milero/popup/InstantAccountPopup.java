/*
 * Popup listing the social networks from ShareLists, where each row shows whether that network is
 * logged in and lets the user pick one as the one-shot choice. Login state lives in PrefsUtil as a
 * boolean keyed by the network name. The chosen network is saved as an id under
 * "instant_current_selection". Tapping a row starts a login, or asks to log out if already logged
 * in. Tapping a row's check box logs in or selects. Login results come back through onOauthResult,
 * and showAt rereads the saved choice before each showing.
 */
package milero.popup;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.camera.anim.PrefsUtil;
import com.camera.anim.ToastUtil;

import milero.activity.R;
import milero.activity.share.OauthDialog;
import milero.dialog.BaseDialog;
import milero.dialog.MessageDialog;
import milero.share.sns.ShareLists;
import milero.share.sns.ShareUtils;
import milero.share.sns.SnsFactory;
import milero.share.sns.SnsShareBase;

class InstantAccountPopup implements View.OnClickListener, AdapterView.OnItemClickListener, OauthDialog.OauthCallback {
    private PopupWindow popupWindow;
    private View contentView;
    private View anchorView;
    private ListView listView;

    /**
     * snsKeys and snsLabels are indexed by the same position, so the two ShareLists arrays must
     * match in length and order; getCount uses the label count.
     */
    private String[] snsKeys = ShareLists.firstList;
    private String[] snsLabels = ShareLists.secondList;
    private Resources resources;
    private Activity activity;
    /**
     * Name of the network whose check box is ticked; null ticks none.
     */
    private String selectedSns;
    private SnsListAdapter adapter;
    private DismissListener dismissListener;

    public interface DismissListener {
        void onDismissed();
    }

    public InstantAccountPopup(View anchorView, Activity activity) {
        this.activity = activity;
        this.anchorView = anchorView;
        initViews();
    }

    public void setAnimStyle(int animStyle) {
        popupWindow.setAnimationStyle(animStyle);
    }

    public void showAt(int gravity) {
        refreshSelection();
        popupWindow.showAtLocation(anchorView, gravity, 0, 0);
    }

    private void refreshSelection() {
        // The saved id counts only while that network's login flag is still true. For example, an
        // id saved before a logout removed its name's flag gives null, so no box is ticked.
        int snsId = PrefsUtil.getInt("instant_current_selection", -1);
        if (snsId == -1 || !PrefsUtil.getBoolean(ShareUtils.getSnsName(snsId), false)) {
            selectedSns = null;
        } else {
            selectedSns = ShareUtils.getSnsName(snsId);
        }
        // Redraws the rows so the check boxes match the new selection.
        adapter.notifyDataSetChanged();
    }

    public void setDismissListener(DismissListener l) {
        dismissListener = l;
    }

    private void initViews() {
        resources = activity.getResources();
        createContentView();
        createPopupWindow();
    }

    private void createContentView() {
        contentView = View.inflate(activity, R.layout.popup_instant_account_setting, null);
        contentView.setFocusable(true);
        contentView.setFocusableInTouchMode(true);
        contentView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean consumed = false;
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        popupWindow.dismiss();
                        // Back is consumed here, so it closes the popup without being passed on.
                        consumed = true;
                        break;
                }
                return consumed;
            }
        });
        contentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean processed = false;
                int x = (int) event.getX();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Coordinates are relative to the content view; a down event at x = -1, or
                    // with y equal to the view's height, counts as outside and closes the popup.
                    if (x < 0 || x >= contentView.getWidth()
                            || y < 0 || y >= contentView.getHeight()) {
                        popupWindow.dismiss();
                        processed = true;
                    }
                }
                return processed;
            }
        });
        contentView.findViewById(R.id.cancel_butn).setOnClickListener(this);
        listView = (ListView) contentView.findViewById(R.id.sns_listview);

        adapter = new SnsListAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    private class SnsListAdapter extends BaseAdapter implements View.OnClickListener {

        @Override
        public int getCount() {
            return snsLabels.length;
        }

        @Override
        public Object getItem(int position) {
            return snsLabels[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            // Recycled rows are reused; every tag, text, image, listener and visibility is set
            // again below, so no value from another position survives.
            v = (v != null) ? v : LayoutInflater.from(activity).inflate(R.layout.item_share_snslist, null);
            // The row carries its position as a tag so setCheckVisible can find it with
            // findViewWithTag; only rows on screen can be found.
            v.setTag(position);
            String sns = snsKeys[position];
            ImageView logoCheck = (ImageView) v.findViewById(R.id.snslist_check);
            ImageView logo = (ImageView) v.findViewById(R.id.image_snsList);
            TextView label = (TextView) v.findViewById(R.id.text_snsList);
            label.setText(snsLabels[position]);
            // The check box picks the one-shot account; onClick reads the position from its tag.
            CheckBox checkBox = (CheckBox) v.findViewById(R.id.snslist_checkBox);
            checkBox.setTag(position);
            checkBox.setChecked(sns.equals(selectedSns));
            checkBox.setOnClickListener(this);
            logo.setImageResource(ShareUtils.getLogoResId(sns));
            // The check mark shows only when the login flag is set and the provider still reports
            // authorized. A stale flag is removed here, so drawing a row can clear saved login
            // state.
            if (PrefsUtil.getBoolean(sns, false)) {
                if (!SnsFactory.getProviderByName(activity, sns).isAuthorized()) {
                    logoCheck.setVisibility(View.GONE);
                    PrefsUtil.remove(sns);
                } else {
                    logoCheck.setVisibility(View.VISIBLE);
                }
            } else {
                logoCheck.setVisibility(View.GONE);
            }
            return v;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.snslist_checkBox:
                    // The position comes from the tag set in getView, round-tripped through
                    // toString and parseInt.
                    int position = Integer.parseInt(v.getTag().toString());
                    String sns = ShareLists.firstList[position];
                    SnsShareBase provider = SnsFactory.getProviderByName(activity, snsKeys[position]);
                    // When not logged in, a login starts with this popup as the callback and the
                    // box is unticked; selection needs a later tap, after onOauthResult has stored
                    // the flag. When logged in, the network becomes the one-shot choice.
                    if (!PrefsUtil.getBoolean(sns, false)) {
                        provider.login(InstantAccountPopup.this, activity);
                        ((CheckBox) v).setChecked(false);
                    } else {
                        selectSns(position);
                    }
                    break;
            }
        }

    }

    private void createPopupWindow() {
        popupWindow = new PopupWindow(activity);
        popupWindow.setBackgroundDrawable(null);
        popupWindow.setFocusable(true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setWidth(LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
        // Every close path calls popupWindow.dismiss: the cancel button, back, an outside touch
        // and selectSns. Each one therefore reaches dismissListener.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (dismissListener != null)
                    dismissListener.onDismissed();
            }
        });
        popupWindow.setContentView(contentView);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_butn:
                popupWindow.dismiss();
                break;
        }
    }

    private void setCheckVisible(int position, boolean visible) {
        // Returns quietly when that row is off screen; getView sets its icon from the saved flag
        // when it is next drawn.
        View row = listView.findViewWithTag(position);
        if (row == null) {
            return;
        }
        ImageView logoCheck = (ImageView) row.findViewById(R.id.snslist_check);
        if (visible) {
            logoCheck.setVisibility(View.VISIBLE);
        } else {
            logoCheck.setVisibility(View.GONE);
        }
    }

    private void selectSns(int position) {
        selectedSns = snsKeys[position];
        if (selectedSns != null) {
            PrefsUtil.putInt("instant_current_selection", ShareUtils.getSnsId(selectedSns));
            // The label at this position replaces the SNS_NAME placeholder in the tip text.
            String tip = resources.getString(R.string.setting_oneshot_swit_on_tip)
                    .replace("SNS_NAME", snsLabels[position]);
            Toast.makeText(activity, tip, Toast.LENGTH_LONG).show();
        } else {
            PrefsUtil.remove("instant_current_selection");
        }
        // Picking a network closes the popup, which also triggers the dismiss listener.
        popupWindow.dismiss();
    }

    @Override
    public void onOauthResult(final int snsId, boolean result) {
        final SnsShareBase api = SnsFactory.getProviderById(activity, snsId);
        if (result) {
            // follow_us defaults to true, so unless it has been turned off, each successful login
            // also calls follow on a new background thread that is not waited for.
            if (PrefsUtil.getBoolean("follow_us", true)) {
                new Thread() {
                    @Override
                    public void run() {
                        api.follow();
                    }
                }.start();
            }
            // Stored under the provider's name, the same key that getView and onItemClick read.
            PrefsUtil.putBoolean(api.getSnsName(), true);
            setCheckVisible(ShareUtils.getSnsIndex(api.getSnsName()), true);
        } else {
            ToastUtil.show(activity, R.string.share_error_oauth_failed, Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onItemClick(AdapterView parent, View view, final int position, long id) {
        // provider and snsKeys[position] are the same name here, which serves as the login flag
        // key.
        final String provider = ShareLists.firstList[position];
        final SnsShareBase api = SnsFactory.getProviderByName(activity, snsKeys[position]);
        if (!PrefsUtil.getBoolean(provider, false)) {
            api.login(InstantAccountPopup.this, activity);
        } else {
            MessageDialog dialog = new MessageDialog(activity, R.style.DialogStyle);
            dialog.setMessage(String.format(resources.getString(R.string.share_dialog_logout), snsLabels[position]));
            dialog.setPositiveText(R.string.common_ok);
            dialog.setNegativeText(R.string.common_cancel);
            dialog.setOnButtonClickListener(new BaseDialog.OnButtonClickListener() {
                @Override
                public void onClick(int button, Dialog owner) {
                    switch (button) {
                        // Only button value 0 logs out; every button value closes the dialog.
                        case 0:
                            api.logout();
                            PrefsUtil.remove(provider);
                            setCheckVisible(position, false);
                            // Logging out of the network that is the one-shot choice also clears
                            // that choice, so no stale id is left.
                            int oneShotSns = PrefsUtil.getInt("instant_current_selection", -1);
                            if (ShareUtils.getSnsId(provider) == oneShotSns) {
                                PrefsUtil.remove("instant_current_selection");
                            }
                            break;
                    }
                    owner.dismiss();
                }
            });
            dialog.show();
        }
    }
}
