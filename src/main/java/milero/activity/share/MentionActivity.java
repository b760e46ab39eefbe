/*
 * Lets the user pick friends to mention on one or more social platforms, one pager page per
 * platform, and returns the chosen names per platform. The incoming "datas" bundle maps each
 * platform name to names already selected; these seed selectedUsers, and a friend fetch per
 * platform is started through FriendRepository, whose results reach the screen through
 * MentionHandler. Full lists are cached in allUsers, while each list view shows loadedUsers, which
 * a search swaps for filtered results. Ticking a user adds the name to pendingUsers; OK merges
 * pending into selected, and cancel or back reload the original bundle before returning.
 */
package milero.activity.share;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.camera.anim.ApplicationUtils;
import com.camera.anim.BitmapUtils;
import com.camera.anim.ImageLoader;
import com.camera.anim.ToastUtil;
import com.wshz.widgets.LazyListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import milero.activity.BaseActivity;
import milero.activity.R;
import milero.share.cache.FriendRepository;
import milero.share.cache.LimitTextWatcher;
import milero.share.sns.ShareLists;
import milero.share.sns.ShareUtils;
import milero.share.sns.SnsFactory;
import milero.share.sns.SnsShareBase;
import milero.share.user.ShareUser;
import milero.share.weibo.WeiboUser;

public class MentionActivity extends BaseActivity implements
    View.OnClickListener, LazyListView.OnRefreshListener {

  private ViewPager pager;
  private MentionPagerAdapter pagerAdapter;
  private EditText searchEdit;
  private Button okButton, cancelButton;

  //缓存已经加载过的用户列表
  private HashMap<String, ArrayList<ShareUser>> allUsers = new HashMap<String, ArrayList<ShareUser>>();
  /**
   * What each list actually shows: the full list taken from allUsers or a search result; a channel
   * with no entry here gets no adapter update.
   */
  private HashMap<String, ArrayList<ShareUser>> loadedUsers = new HashMap<String, ArrayList<ShareUser>>();
  /**
   * Names chosen per platform, seeded from the intent and sent back as the result; unticking
   * removes names from here at once.
   */
  private HashMap<String, ArrayList<String>> selectedUsers = new HashMap<String, ArrayList<String>>();
  /**
   * Names ticked in this session, merged into selectedUsers only when OK is pressed.
   */
  private HashMap<String, ArrayList<String>> pendingUsers = new HashMap<String, ArrayList<String>>();
  /**
   * One list view per platform, keyed by the name that is also its tag; entries appear only once
   * the pager instantiates that page.
   */
  private HashMap<String, LazyListView> listViews = new HashMap<String, LazyListView>();

  private FriendRepository shareManager;
  private MentionHandler handler;

  /**
   * Platform names in the bundle's key order; pager positions index this list.
   */
  private ArrayList<String> platforms = new ArrayList<String>();
  private String focusPlatform = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The layout and initShare must come before readIntent, which sets the adapter on the pager
    // that initViews looks up.
    setContentView(R.layout.activity_mention);
    initShare();
    readIntent(getIntent());

    refreshAllPlatforms();

    super.onCreate(savedInstanceState);
  }

  /**
   * Every key of "datas" becomes a platform, a missing list counts as empty, and a copy is stored
   * so edits here leave the intent's list alone. The bundle must be present, since keySet is
   * called on it directly; with no keys the activity finishes at once.
   */
  private void readIntent(Intent intent) {
    Bundle bundle = intent.getBundleExtra("datas");
    Set<String> names = bundle.keySet();
    for (String name : names) {
      platforms.add(name);
      ArrayList<String> users = bundle.getStringArrayList(name);
      if (users == null) {
        users = new ArrayList<String>();
      }
      if (users.size() != 0) {
        focusPlatform = name;
      }
      selectedUsers.put(name, new ArrayList<String>(users));
    }
    if (selectedUsers.size() == 0) {
      finish();
    } else {
      if (pagerAdapter == null) {
        pagerAdapter = new MentionPagerAdapter();
        pager.setAdapter(pagerAdapter);
      } else {
        pagerAdapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Clears both caches and requests friends for every selected platform; the results arrive later
   * as what-1 messages on the handler.
   */
  private void refreshAllPlatforms() {
    loadedUsers.clear();
    allUsers.clear();

    Set<String> names = selectedUsers.keySet();
    for (String name : names) {
      SnsShareBase provider = SnsFactory.getProviderByName(this, name);
      shareManager.fetchFriends(provider, null, false);
    }
  }

  private void initShare() {

    // The handler is created first because the repository instance is obtained with it.
    handler = new MentionHandler(this);
    shareManager = FriendRepository.getInstance(handler, this);

    initViews();
  }

  private void initViews() {

    ApplicationUtils.tileBackground(findViewById(R.id.activity_root));

    searchEdit = (EditText) findViewById(R.id.mention_search_edit);

    okButton = (Button) findViewById(R.id.mention_ok);
    cancelButton = (Button) findViewById(R.id.mention_cancle);
    okButton.setOnClickListener(this);
    cancelButton.setOnClickListener(this);
    findViewById(R.id.back_butn).setOnClickListener(this);

    pager = (ViewPager) findViewById(R.id.user_pager);
    // Keeps up to three pages on each side alive; together with the empty destroyItem, a page's
    // list view is built once and kept.
    pager.setOffscreenPageLimit(3);
  }

  /**
   * If nothing is shown yet for the channel but a full list is cached, that same list object
   * starts being shown. The channel's view then gets a UserListAdapter on the first call and a
   * refresh afterwards; with no loadedUsers entry nothing changes.
   */
  private void showUserList(String name) {

    if (loadedUsers != null && allUsers != null
        && !loadedUsers.containsKey(name)) {
      if (allUsers.containsKey(name)) { // 有数据所以初始化
        ArrayList<ShareUser> usersRef = allUsers.get(name);
        loadedUsers.put(name, usersRef);
      }
    }

    if (loadedUsers != null && loadedUsers.containsKey(name)) {

      BaseAdapter adapter = listViews.get(name).getAdapter();
      if (adapter == null) {
        adapter = new UserListAdapter(name);
        listViews.get(name).setAdapter(
            adapter);
      } else {
        adapter.notifyDataSetChanged();
      }
    }
  }

  @Override
  public void onClick(View v) {

    switch (v.getId()) {
      case R.id.back_butn:
      case R.id.mention_cancle:
        // Cancel still returns RESULT_OK, with the selection the activity was started with, so
        // removals and pending additions are dropped.
        restoreSelection();
        finishWithResult();
        break;
      case R.id.mention_ok:
        // Entries are walked for the count taken up front, and each pending name is appended to
        // its channel's selected list, which readIntent created for every platform.
        int pendingSize = pendingUsers.size();
        Iterator<Map.Entry<String, ArrayList<String>>> iter = pendingUsers
            .entrySet().iterator();
        for (int i = 0; i < pendingSize; i++) { // 把待选择加到选择库里
          Map.Entry<String, ArrayList<String>> entry = iter.next();
          String key = entry.getKey();
          ArrayList<String> val = entry.getValue();
          for (int j = 0; j < val.size(); j++) {
            selectedUsers.get(key).add(val.get(j));
          }
        }
        finishWithResult();
        break;
    }
  }

  @Override
  public void onRefresh(LazyListView view) {
    // The view's tag holds its platform name; the cached full list is passed with the refresh
    // request.
    String channel = view.getTag().toString();
    shareManager.fetchFriends(
        SnsFactory.getProviderByName(this, channel), allUsers.get(channel),
        true);
  }

  /**
   * One string-list extra per platform, in platforms order; platforms without a list are skipped.
   */
  private void finishWithResult() {
    Intent uids = new Intent();
    for (String channel : platforms) {
      ArrayList<String> userChannel = selectedUsers.get(channel);
      if (userChannel != null) {
        uids.putStringArrayListExtra(channel, userChannel);
      }
    }
    setResult(Activity.RESULT_OK, uids);
    finish();
  }

  /**
   * Puts back the lists from the launching intent, so names unticked here return and pending ticks
   * are dropped.
   */
  private void restoreSelection() {
    Bundle bundle = getIntent().getBundleExtra("datas");
    for (String channel : platforms) {
      ArrayList<String> users = bundle.getStringArrayList(channel);
      selectedUsers.put(channel, users == null ? new ArrayList<String>() : users);
    }
  }

  /**
   * Back acts like cancel; the default back handling is not called, as finishWithResult already
   * closes the screen.
   */
  @SuppressLint("NewApi")
  public void onBackPressed() {
    this.restoreSelection();
    this.finishWithResult();
  }

  @Override
  protected void onDestroy() {
    // Saving must precede the clears below, or the repository would receive an empty map.
    shareManager.saveFriendsByTopic(allUsers);
    BitmapUtils.recycleCache();
    loadedUsers.clear();
    allUsers.clear();
    super.onDestroy();
  }

  private class MentionPagerAdapter extends PagerAdapter {

    @Override
    public int getCount() {
      // Equals the size of platforms, since readIntent adds each key to both.
      return selectedUsers.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

      String channel = platforms.get(position);
      View v = View.inflate(MentionActivity.this,
          R.layout.item_mention_pager, null);
      container.addView(v);
      // All pages share one search field; each instantiated page re-tags it and adds another
      // watcher, and every watcher keeps the channel it captured in bindSearch, so one edit runs a
      // search for each instantiated channel.
      searchEdit.setTag(channel);
      bindSearch(searchEdit);
      LazyListView listView = (LazyListView) v
          .findViewById(R.id.user_list);
      listView.setTag(channel);
      listView.setLazyListListener(MentionActivity.this);
      listViews.put(channel, listView);
      return v;
    }

    @Override
    public CharSequence getPageTitle(int position) {
      return ShareLists.secondList[ShareUtils.getSnsIndex(platforms
          .get(position))];
    }

    @Override
    public boolean isViewFromObject(View v, Object obj) {
      return v == obj;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object obj) {

    }

    private void bindSearch(EditText editText) {
      final String channel = (String) editText.getTag();
      LimitTextWatcher tw = new LimitTextWatcher() {

        // Non-empty text sets searching to false so what-2 results are accepted, requests a search
        // over the full list and disables pull-to-refresh. Empty text sets it true so late results
        // are ignored, drops the channel from loadedUsers so showUserList falls back to the cached
        // full list, and re-enables refresh.
        @Override
        public void afterTextChanged(Editable search) {
          String searchStr = search.toString();
          if (!searchStr.equals("")) {
            handler.setSearching(false);
            shareManager.syncFriends(channel, allUsers.get(channel), searchStr);
            listViews.get(channel).enableRefresh(false);
          } else {
            handler.setSearching(true);
            loadedUsers.remove(channel);
            showUserList(channel);
            listViews.get(channel).enableRefresh(true);
          }

        }
      };
      editText.addTextChangedListener(tw);
    }
  }

  final class MentionViewHolder {
    public ImageView image;
    public TextView name;
    public ImageView checkBox;
  }

  private class UserListAdapter extends BaseAdapter implements View.OnClickListener {

    private String channel;

    public UserListAdapter(String name) {
      channel = name;
    }

    @Override
    public int getCount() {
      // Reads loadedUsers on every call, so replacing the channel's list there changes the rows
      // after notifyDataSetChanged.
      ArrayList<ShareUser> users = loadedUsers.get(channel);
      return users.size();
    }

    @Override
    public Object getItem(int index) {
      ArrayList<ShareUser> users = loadedUsers.get(channel);
      return users.get(index);
    }

    @Override
    public long getItemId(int index) {
      return index;
    }

    @Override
    public View getView(int index, View contentView, ViewGroup parent) {

      ArrayList<ShareUser> users = loadedUsers.get(channel);
      LayoutInflater inflater = LayoutInflater.from(MentionActivity.this);
      MentionViewHolder holder = new MentionViewHolder();

      // A new row is inflated on every call; the recycled view passed in is not reused.
      contentView = inflater.inflate(R.layout.metion_listview_item, null);
      holder.image = (ImageView) contentView.findViewById(R.id.metion_img);
      holder.name = (TextView) contentView.findViewById(R.id.mention_name);
      holder.checkBox = (ImageView) contentView.findViewById(R.id.image_check);

      ShareUser user = users.get(index);
      String url = user.getAvatarUrl();
      // Tencent avatar URLs get "/100" appended before loading.
      if (channel.equals("tencent")) {
        url += "/100";
      }
      if (holder != null) {
        holder.image.setImageResource(R.drawable.album_photo_bg);
        ImageLoader.getInstance().displayImage(MentionActivity.this, url,
            holder.image);
        // Platform and user are tagged on both the check image and the row, so one click handler
        // serves both.
        holder.checkBox.setTag(R.id.tag_key_sns, channel);
        holder.checkBox.setTag(R.id.tag_key_user, user);

        contentView.setTag(R.id.tag_key_sns, channel);
        contentView.setTag(R.id.tag_key_user, user);

        // Sina users with a non-empty remark name show as "name(remark)"; others show only the
        // name.
        if (channel.equals("sina")
            && user instanceof WeiboUser) {
          String remarkName = ((WeiboUser) user).getRemarkName();
          if (remarkName != null && !remarkName.equals("")) {
            holder.name.setText(user.getName() + "(" + remarkName + ")");
          } else {
            holder.name.setText(user.getName());
          }

        } else {
          holder.name.setText(user.getName());
        }

        // The tag under tag_key_no_check records state for onClick: tag_key_check when selected,
        // tag_key_no_check when not.
        if (isSelected(channel, user.getName())) {
          holder.checkBox.setBackgroundResource(R.drawable.metion_checkbox_s);
          holder.checkBox.setTag(R.id.tag_key_no_check, R.id.tag_key_check);
          contentView.setTag(R.id.tag_key_no_check, R.id.tag_key_check);

        } else {
          holder.checkBox.setBackgroundResource(R.drawable.metion_checkbox_n);
          holder.checkBox.setTag(R.id.tag_key_no_check, R.id.tag_key_no_check);
          contentView.setTag(R.id.tag_key_no_check, R.id.tag_key_no_check);
        }
        holder.checkBox.setOnClickListener(this);
        contentView.setOnClickListener(this);
      }
      return contentView;
    }

    /**
     * True when the name is in the platform's selected or pending list; with no selected list for
     * the platform the result is false even if the name is pending.
     */
    private boolean isSelected(String name, String user) {
      ArrayList<String> selectedChannel = selectedUsers.get(name);
      ArrayList<String> pendingChannel = pendingUsers.get(name);
      boolean selected = false;
      if (selectedChannel == null) {
        selected = false;
      } else if (pendingChannel == null) {
        selected = selectedChannel.contains(user);
      } else {
        selected = selectedChannel.contains(user)
            || pendingChannel.contains(user);
      }
      return selected;
    }

    @Override
    public void onClick(View v) {
      String channel = (String) v.getTag(R.id.tag_key_sns);
      ShareUser user = (ShareUser) v.getTag(R.id.tag_key_user);
      // An unticked row adds the name to pending (creating the list on first use) unless it is
      // already selected, and marks the user mentioned. A ticked row removes the name's first
      // occurrence from both pending and selected lists.
      if ((Integer) v.getTag(R.id.tag_key_no_check) == R.id.tag_key_no_check) {
        if (!isSelected(channel, user.getName())) {
          if (pendingUsers.get(channel) == null) {
            ArrayList<String> users = new ArrayList<String>();
            users.add(user.getName());
            pendingUsers.put(channel, users);
          } else {
            pendingUsers.get(channel).add(user.getName());
          }
          user.markMentioned();
        }
      } else {
        if (pendingUsers.get(channel) != null) {
          pendingUsers.get(channel).remove(user.getName());
        }
        if (selectedUsers.get(channel) != null) {
          selectedUsers.get(channel).remove(user.getName());
        }
      }
      // Redraws the rows so the check images follow the new state.
      notifyDataSetChanged();
    }
  }

  /**
   * Holds the activity weakly, so queued results don't keep a closed screen alive; messages
   * arriving after it is collected are dropped.
   */
  private static class MentionHandler extends Handler {
    private boolean searching;
    private WeakReference<MentionActivity> activityRef;

    public MentionHandler(MentionActivity activity) {
      activityRef = new WeakReference<MentionActivity>(activity);
    }

    public void setSearching(boolean searching) {
      this.searching = searching;
    }

    @Override
    public void handleMessage(Message msg) {
      MentionActivity activity = activityRef.get();
      if (activity != null) {
        // what 1 carries a full friend list, what 2 a search result that is dropped while
        // searching is true, meaning the search box was cleared.
        switch (msg.what) {
          case 1:
            handleUserResult(activity, msg);
            break;
          case 2:
            // 防止延迟结果
            if (!searching) {
              handleSearchResult(activity, msg);
            }
            break;
        }
        super.handleMessage(msg);
      }
    }

    private void handleSearchResult(MentionActivity activity, Message msg) {
      // arg1 is a platform index turned into its name; elements of obj that are not ShareUser are
      // skipped, and the rest are sorted and shown in place of the channel's list. A null obj
      // reports a refresh error.
      String channel = ShareUtils.getSnsName(msg.arg1);
      ArrayList<ShareUser> users = new ArrayList<ShareUser>();
      LazyListView lv = activity.listViews.get(channel);
      if (msg.obj != null) {
        ArrayList<?> shareUsers = (ArrayList<?>) msg.obj;
        for (Object object : shareUsers) {
          if (object instanceof ShareUser) {
            users.add((ShareUser) object);
          }
        }
        Collections.sort(users);
        activity.loadedUsers.put(channel, users);
        activity.showUserList(channel);
        lv.notifyDidRefresh();
      } else {
        lv.notifyRefreshError();
      }
    }

    private void handleUserResult(MentionActivity activity, Message msg) {
      String channel = ShareUtils.getSnsName(msg.arg1);
      ArrayList<ShareUser> users = new ArrayList<ShareUser>();
      LazyListView lv = activity.listViews.get(channel);
      if (msg.obj != null) {
        ArrayList<?> shareUsers = (ArrayList<?>) msg.obj;
        for (Object object : shareUsers) {
          if (object instanceof ShareUser) {
            users.add((ShareUser) object);
          }
        }
        // The same list object goes into both caches, so the view shows the full list and later
        // searches filter it.
        if (users.size() >= 0) {
          activity.allUsers.put(channel, users);
          activity.loadedUsers.put(channel, users);

          activity.showUserList(channel);
          lv.notifyDidRefresh();
          ToastUtil.show(activity, R.string.refreshSuccessfully, 0);
        }
      } else {
        // On failure the old cache is kept; a refresh error is reported only when nothing is
        // loaded for the channel, otherwise the refresh ends normally.
        ToastUtil.show(activity, R.string.networkError, 0);
        //保留老的缓存结果
        ArrayList<ShareUser> loadedUserList = activity.loadedUsers
            .get(channel);
        if (loadedUserList == null || loadedUserList.size() == 0) {
          lv.notifyRefreshError();
        } else {
          lv.notifyDidRefresh();
        }
      }
    }
  }

}
