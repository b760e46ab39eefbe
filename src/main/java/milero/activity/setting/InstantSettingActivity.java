/*
 * Lets the user bind or unbind share networks and choose one of them as the instant-share target.
 * Rows index the parallel arrays snsKeys and snsNames by position. A boolean pref under each key
 * marks a network as bound, and selectedSns holds the chosen key in memory until the back button
 * writes its id to the "instant_current_selection" pref. Tapping a row either starts a login or
 * asks to unbind; the login result comes back in onOauthResult, which marks the row bound. Ticking
 * a row's check box picks the target, and for an unbound network it starts a login first.
 */
package milero.activity.setting;

import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.camera.anim.ApplicationUtils;
import com.camera.anim.PrefsUtil;
import com.camera.anim.ToastUtil;

import java.io.File;

import milero.activity.BaseActivity;
import milero.activity.R;
import milero.activity.share.OauthDialog;
import milero.dialog.BaseDialog;
import milero.dialog.MessageDialog;
import milero.share.cache.FriendStorage;
import milero.share.sns.ShareLists;
import milero.share.sns.ShareUtils;
import milero.share.sns.SnsFactory;
import milero.share.sns.SnsShareBase;

public class InstantSettingActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, OauthDialog.OauthCallback {

    /**
     * snsKeys and snsNames are read at the same index, so both lists must stay the same length and
     * order.
     */
    private String[] snsKeys = ShareLists.firstList;
    private String[] snsNames = ShareLists.secondList;

    private ListView snsListView;
    private SnsListAdapter adapter;

    private Resources resources;
    /**
     * Holds the network key chosen for instant share, or null. It is saved to prefs only when the
     * back button is pressed.
     */
    private String selectedSns;
    private String friendsCachePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instant_setting);
        ApplicationUtils.tileBackground(findViewById(R.id.activity_root));

        initSelection();
        initViews();
    }

    private void initSelection() {

        resources = getResources();
        // The stored id is -1 when nothing has been chosen yet. A choice whose network is no
        // longer authorized is dropped both here and from prefs.
        selectedSns = ShareUtils.getSnsName(PrefsUtil.getInt("instant_current_selection", -1));
        if (selectedSns != null && !SnsFactory.getProviderByName(this, selectedSns).isAuthorized()) {
            selectedSns = null;
            PrefsUtil.remove("instant_current_selection");
        }

    }

    private void initViews() {

        findViewById(R.id.back_butn).setOnClickListener(this);
        snsListView = (ListView) findViewById(R.id.sns_listview);
        adapter = new SnsListAdapter();
        snsListView.setAdapter(adapter);
        snsListView.setOnItemClickListener(this);

    }

    @Override
    protected void onResume() {

        super.onResume();
        final ScrollView scrollView  = (ScrollView) findViewById(R.id.instant_scroll);
        // Scrolls the page to 20dp from the top each time the screen resumes.
        scrollView.smoothScrollTo(0, ApplicationUtils.dpToPx(20));
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.back_butn:
                // The key is saved as its numeric id. The tip replaces the "SNS_NAME" marker with
                // the display name found at that key's index.
                if (selectedSns != null) {
                    int snsId = ShareUtils.getSnsId(selectedSns);
                    PrefsUtil.putInt("instant_current_selection", snsId);
                    String tip = resources.getString(R.string.setting_oneshot_swit_on_tip);
                    tip = tip.replace("SNS_NAME", snsNames[ShareUtils.getSnsIndex(selectedSns)]);
                    Toast.makeText(this, tip, Toast.LENGTH_LONG).show();
                } else {
                    PrefsUtil.remove("instant_current_selection");
                }
                finish();
                break;
            default:
                break;
        }

    }

    @Override
    public void onItemClick(AdapterView parent, View view, final int position, long id) {

        final String snsKey = ShareLists.firstList[position];
        final SnsShareBase sns = SnsFactory.getProviderByName(this, snsKeys[position]);
        // The network's boolean pref decides between starting a login, whose result comes back to
        // onOauthResult, and asking to unbind.
        if (!PrefsUtil.getBoolean(snsKey, false)) {
            sns.login(this, this);
        } else {

            MessageDialog unbindDialog = new MessageDialog(this, R.style.DialogStyle);
            unbindDialog.setMessage(String.format(getString(R.string.share_dialog_logout), snsNames[position]));
            unbindDialog.setPositiveText(R.string.common_ok);
            unbindDialog.setNegativeText(R.string.common_cancel);
            unbindDialog.setOnButtonClickListener(new BaseDialog.OnButtonClickListener() {
                @Override
                public void onClick(int which, Dialog dialog) {

                    switch (which) {
                        // Only button index 0 unbinds; any other index just dismisses the dialog.
                        case 0:
                            sns.logout();
                            // The cached friend list for this network is deleted along with the
                            // login, under the files dir in friends/<network name>.
                            friendsCachePath = getFilesDir() + File.separator + "friends" + File.separator + sns.getSnsName();
                            FriendStorage.deleteFile(friendsCachePath);
                            PrefsUtil.remove(snsKey);
                            // updateBindState redraws the row as unbound, or refreshes the adapter
                            // if that row is off screen.
                            updateBindState(position, false);
                            int snsId = PrefsUtil.getInt("instant_current_selection", -1);
                            // If this network was the instant-share choice, or is the one just
                            // ticked, that choice is cleared too so it does not point at an
                            // unbound account.
                            if (ShareUtils.getSnsId(snsKey) == snsId) {
                                PrefsUtil.remove("instant_current_selection");
                            }
                            if (snsKey.equals(selectedSns)) {
                                selectedSns = null;
                            }
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                            break;
                    }
                    dialog.dismiss();

                }
            });
            unbindDialog.show();

        }

    }

    private void updateBindState(int position, boolean isBind) {

        // Rows are found through the position tag that getView sets on each row view.
        View item = snsListView.findViewWithTag(position);
        if (item == null) {
            // The row is not shown: getView draws it from the prefs when it is.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        TextView snsName = (TextView) item.findViewById(R.id.snsname_text);
        ImageView logo = (ImageView) item.findViewById(R.id.image_snsList);
        if (isBind) {
            snsName.setText(R.string.bound);
            logo.setImageResource(ShareUtils.getLogoResIdAlt(snsKeys[position]));
        } else {
            snsName.setText(R.string.unbound);
            logo.setImageResource(ShareUtils.getGrayLogoResId(snsKeys[position]));
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

    }

    public View getRootView() {
        return findViewById(R.id.activity_root);
    }

    @Override
    public void onOauthResult(int snsId, boolean success) {

        final SnsShareBase snsBase = SnsFactory.getProviderById(this, snsId);
        if (success) {
            if (PrefsUtil.getBoolean("follow_us", true)) {
                // Following runs on a plain background thread so the callback does not wait on it.
                // It happens only when "follow_us" is true, which is the default.
                Thread followThread = new Thread() {
                    public void run() {
                        snsBase.follow();
                    }
                };
                followThread.start();
            }
            // The bound flag is written before the row is redrawn, because getView reads it when
            // the adapter refreshes.
            PrefsUtil.putBoolean(snsBase.getSnsName(), true);
            int snsPosition = ShareUtils.getSnsIndex(snsBase.getSnsName());
            updateBindState(snsPosition, true);
        } else {
            ToastUtil.show(getApplicationContext(), R.string.share_error_oauth_failed, Toast.LENGTH_SHORT);
        }

    }

    private class SnsListAdapter extends BaseAdapter implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

        public int getCount() {
            return snsNames.length;
        }

        public Object getItem(int idx) {
            return snsNames[idx];
        }

        public long getItemId(int idx) {
            return idx;
        }

        public View getView(int idx, View convertView, ViewGroup container) {

            String snsKey = snsKeys[idx];
            if (convertView == null) {
                convertView = LayoutInflater.from(InstantSettingActivity.this).inflate(R.layout.item_share_snslist, null);
            }
            // Tags the row with its position so updateBindState can find it.
            convertView.setTag(idx);
            ImageView snsCheck = (ImageView) convertView.findViewById(R.id.snslist_check);

            TextView snsName = (TextView) convertView.findViewById(R.id.text_snsList);
            ImageView logo = (ImageView) convertView.findViewById(R.id.image_snsList);
            TextView userName = (TextView) convertView.findViewById(R.id.snsname_text);

            snsName.setText(snsNames[idx]);

            // The check box picks the instant-share network; it is found by its network key.
            CheckBox snsCheckBox = (CheckBox) convertView.findViewById(R.id.snslist_checkBox);
            // The listener is removed before the recycled box is set, so restoring a row's state
            // does not fire onCheckedChanged and change the selection.
            snsCheckBox.setOnCheckedChangeListener(null);
            snsCheckBox.setTag(snsKey);
            snsCheckBox.setChecked(snsKey.equals(selectedSns));
            snsCheckBox.setOnCheckedChangeListener(this);

            // A network flagged as bound but no longer authorized is shown as unbound and loses
            // its flag here, while the row is drawn.
            if (PrefsUtil.getBoolean(snsKey, false)) {
                SnsShareBase sns = SnsFactory.getProviderByName(InstantSettingActivity.this, snsKey);
                if (!sns.isAuthorized()) {
                    userName.setText(R.string.unbound);
                    //logo
                    logo.setImageResource(ShareUtils.getGrayLogoResId(snsKey));
                    PrefsUtil.remove(snsKey);
                } else {
                    // The account name replaces the row text only when one is known; otherwise the
                    // text stays as it is.
                    if (sns.getHelper().getAccount() != null) {
                        userName.setText(sns.getHelper().getAccount());
                    }
                    logo.setImageResource(ShareUtils.getLogoResIdAlt(snsKey));
                }
            } else {
                userName.setText(R.string.unbound);
                logo.setImageResource(ShareUtils.getGrayLogoResId(snsKey));
            }

            return convertView;

        }

        @Override
        public void onClick(View v) {

        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {

            String snsKey = compoundButton.getTag().toString();

            if (checked) {
                // Ticking an unbound network, other than "wechat", undoes the tick and starts a
                // login. The user has to tick again after binding.
                if (!snsKey.equals("wechat") && !PrefsUtil.getBoolean(snsKey, false)) {
                    compoundButton.setChecked(false);
                    SnsShareBase sns = SnsFactory.getProviderByName(getApplicationContext(), snsKey);
                    sns.login(InstantSettingActivity.this, InstantSettingActivity.this);
                } else {
                    String oldSns = selectedSns;
                    // selectedSns is changed before the old box is unticked. That untick calls
                    // back here with checked false, and because the old key no longer equals
                    // selectedSns, the new choice is kept.
                    selectedSns = snsKey;
                    CheckBox oldSnsCheck = (CheckBox) snsListView.findViewWithTag(oldSns);
                    if (oldSnsCheck != null) {
                        oldSnsCheck.setChecked(false);
                    }
                }
            } else {
                // Unticking clears the choice only if this box was the chosen one.
                if (snsKey.equals(selectedSns)) {
                    selectedSns = null;
                }
            }

        }

    }
}
