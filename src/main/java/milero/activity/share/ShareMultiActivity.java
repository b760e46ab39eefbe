/*
 * Runs a share screen where the user writes a caption of up to 140 characters, picks photos,
 * chooses social networks, mentions users and can attach a place, then posts to every chosen
 * network. The chosen network keys are stored in the "last_sns_selection" preference in
 * List.toString form, such as "[sina, tencent]". They are read back by stripping the brackets and
 * splitting on ", ". Each network's login flag is a boolean preference named by its key, and the
 * grid redraws from these preferences. onResume fills the label and key lists and onPause empties
 * them, so the grid is rebuilt on every resume. Sending builds one ShareTask per chosen network
 * and per photo file on disk, and hands the tasks to ShareUtils.submitShareTasks.
 */
package milero.activity.share;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.analytics.AnalyticsUtil;
import com.camera.anim.ApplicationUtils;
import com.camera.anim.BitmapUtils;
import com.camera.anim.IntPair;
import com.camera.anim.PrefsUtil;
import com.camera.anim.ToastUtil;
import com.location.GeoAddress;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import milero.activity.ActivityStack;
import milero.activity.BaseActivity;
import milero.activity.CaptureActivity;
import milero.activity.LoadPictureActivity;
import milero.activity.R;
import milero.activity.capture.DisplayUtil;
import milero.activity.share.location.LocationActivity;
import milero.activity.wxapi.WxInstallChecker;
import milero.dialog.BaseDialog;
import milero.dialog.GpsAlertDialog;
import milero.popup.MenuPopup;
import milero.share.PhotosView;
import milero.share.cache.LimitTextWatcher;
import milero.share.cache.TopicPopup;
import milero.share.cache.TopicStorage;
import milero.share.sns.ShareLists;
import milero.share.sns.SnsFactory;
import milero.share.sns.SnsShareBase;
import milero.share.sns.ShareUtils;

import wshz.share.utils.ShareTask;

/**
 * Acts as its own click listener, grid item listener, OAuth callback and PhotosView listener, so
 * every user action arrives through methods of this class.
 */
public class ShareMultiActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, OauthDialog.OauthCallback, PhotosView.PhotosViewListener {
	/**
	 * Static, so it keeps its value across instances; it holds "sharePage" or "loginPage", and
	 * onKeyDown reads it to decide what Back does.
	 */
	public static String currentPage = "sharePage";
	private EditText descEditText;
	/**
	 * Filled from the launching intent or the gallery result, handed to PhotosView by reference,
	 * and saved under "photos" in the instance state.
	 */
	private ArrayList photoPaths = new ArrayList();
	/**
	 * Emptied and rebuilt on every send attempt, so tasks from an earlier attempt never carry
	 * over.
	 */
	private ArrayList shareTasks = new ArrayList();
	private Resources resources;
	private SnsAdapter snsAdapter;

	/**
	 * Parallel arrays: index i names the same network in snsLabels and snsKeys, and the grid
	 * relies on this to pair a shown label with its preference key.
	 */
	private String[] snsLabels = ShareLists.snsLabels;
	private String[] snsKeys = ShareLists.snsKeys;
	/**
	 * Keys of the chosen networks; addSnsSelection and removeSnsSelection rebuild it from the
	 * stored preference string before changing it.
	 */
	private ArrayList selectedSns = new ArrayList();
	private ImageView mentionButton;// 提到按钮
	private RelativeLayout mentionUpLayout;// @按钮的上传父控件
	private boolean layoutAdjusted = false;
	private GridView snsGrid;//社交网络gridview
	private View shareLayout;
	private static final int GALLERY_REQUEST_CODE = 100;
	private static final int MENTION_REQUEST_CODE = 101;
	private static final int LOCATION_REQUEST_CODE = 102;
	/**
	 * Maps a network key to an ArrayList of user names; an entry may hold null after
	 * openMentionPage adds placeholders.
	 */
	private HashMap mentions = new HashMap();// 提到某人
	TextView mentionButtonText;// 提到按钮的字数
	/**
	 * These two caches hold the mention list of sina or tencent while that network is deselected,
	 * under the same key, so refreshMentionState can restore it later.
	 */
	private HashMap tencentMentionsCache = new HashMap();
	private HashMap sinaMentionsCache = new HashMap();
	private HashMap pendingMentions = new HashMap();
	private GeoAddress location;
	private CheckBox topicCheckBox;
	TextView locationText;
	private ImageView locationButton;
	private MenuPopup layoutHelper;
	private TextView mentionCountText;
	private InputMethodManager inputMethodManager;
	private int[] snsIconResIds = { R.drawable.multi_sina_bg, R.drawable.multi_tencent_bg,
			R.drawable.multi_renren_bg, R.drawable.multi_douban_bg,
			R.drawable.multi_facebook_bg, R.drawable.multi_twitter_bg };
	private RelativeLayout shareContainer;
	private LinearLayout loginLayout;
	private boolean wxInstalled = false;
	private PhotosView photosView;
	private TextView limitText;
	private TopicPopup topicPicker;
	/**
	 * Both are captured before each text change, so the watcher can put back the previous text and
	 * cursor when an edit goes past 140 characters.
	 */
	private String lastSequence = "";
	private int cursorPosition = 0;

	private ArrayList snsNameList = new ArrayList();//社交网络name 列表 
	private ArrayList snsKeyList = new ArrayList(); // 社交网络key 列表 
	private ArrayList snsIconList = new ArrayList();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_multi_share);
		initViews();
		bindViews();
		handleIntent(getIntent(), true);// 将intent带来的图片路径放入photoPaths中
		restoreState(savedInstanceState);
	}

	/**
	 * Appends rather than replaces, so it relies on onPause having emptied the lists; with six
	 * keys the grid shows six cells.
	 */
	public void fillSnsLists() {
		for (int i = 0; i < snsLabels.length; i++) {
			this.snsNameList.add(this.snsLabels[i]);
		}
		for (int j = 0; j < snsKeys.length; j++) {
			this.snsKeyList.add(this.snsKeys[j]);
		}
		for (int k = 0; k < snsIconResIds.length; k++) {
			this.snsIconList.add(Integer.valueOf(this.snsIconResIds[k]));
		}
	}

	/**
	 * Releases the photo strip's images when the screen is destroyed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.gc();
		photosView.clearPhotos();
	}

	/**
	 * On the login page, Back only swaps the login layout for the share container and consumes the
	 * key; otherwise the activity finishes.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (currentPage.equals("loginPage")) {
				shareContainer.setVisibility(View.VISIBLE);
				loginLayout.setVisibility(View.GONE);
				currentPage = "sharePage";
				return true;
			}
			finish();
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The popup helper sees every key release first, and the event is still passed to the base
	 * class.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The menu key opens the app menu.
		layoutHelper.onKeyUp(keyCode);
		return super.onKeyUp(keyCode, event);

	}

	/**
	 * 恢复状态
	 * @param savedInstanceState
	 */
	private void restoreState(Bundle savedInstanceState) {
		// Only a recreated activity has a bundle; the saved list replaces photoPaths and is given
		// to the strip, and a non-empty saved caption is put back.
		if (savedInstanceState != null) {
			photoPaths = savedInstanceState.getStringArrayList("photos");
			photosView.setPhotoPaths(photoPaths);
			String statusString = savedInstanceState.getString("status");
			if (statusString != null && !statusString.equals("")) {
				descEditText.setText(statusString);
			}
		}
	}

	/**
	 * 初始化布局和已选择的社交网络
	 */
	private void initViews() {
		// Mention caches start empty; the stored network selection is read here, before views are
		// bound.
		tencentMentionsCache.clear();
		sinaMentionsCache.clear();
		shareLayout = this.findViewById(R.id.share_layout);
		ApplicationUtils.tileBackground(shareLayout);
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		layoutHelper = new MenuPopup(shareLayout);
		resources = getResources();
		loadSelectedSns();
	}

	/**
	 * The keys "photos" and "status" must match those read in restoreState.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putStringArrayList("photos", photoPaths);
		outState.putString("status", descEditText.getText().toString());
		super.onSaveInstanceState(outState);
	}

	/**
	 * 填充社交网络列表并设置gridview
	 */
	@Override
	protected void onResume() {
		// The adapter is recreated on each resume, so login or expiry changes made on other
		// screens show in the grid; the WeChat check and mention state are also refreshed.
		super.onResume();
		fillSnsLists();// 填充
		snsAdapter = new SnsAdapter();
		snsGrid.setAdapter(this.snsAdapter);// 社交网络选择
		snsGrid.setOnItemClickListener(this);
		// A transparent selector hides the grid's default press highlight.
		snsGrid.setSelector(new ColorDrawable(0));

		this.wxInstalled = WxInstallChecker.isInstalled(this);
		refreshMentionState();
	}

	/**
	 * 把intent带来的图片路径放入photoPaths中
	 * @param intent
	 * @param save
	 */
	private void handleIntent(Intent intent, boolean save) {
		// With save set, earlier photos are dropped first; every call here passes true, so a new
		// intent or gallery result replaces the whole photo list.
		if (save) {
			photoPaths.clear();
		}
		String filePath;
		// An intent with an action is an external share and yields one path. Otherwise every
		// entry of "image_paths" is used.
		if (intent.getAction() != null) { // 首先判断intent是否带了action
			String subject = intent.getStringExtra(Intent.EXTRA_TEXT);
			filePath = ShareUtils.getSharedFilePath(intent, this);

			photoPaths.add(filePath);
		} else if (intent.hasExtra("image_paths")) { //外部设置了转发的图片内容
			ArrayList paths = intent
					.getStringArrayListExtra("image_paths");
			photoPaths.addAll(paths);
		}

		if (photoPaths.size() != 0) {
			// inJustDecodeBounds reads only the first photo's width and height without loading its
			// pixels.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapUtils.decodeFile((String) photoPaths.get(0), options);

			int width = options.outWidth;
			int height = options.outHeight;

			boolean sizeExceeded = (width >= 4000 || height >= 4000);
			if (sizeExceeded) {
			}
		}

		// NOTE update adapter when photoPaths is modified
		if (photoPaths.size() != 0) 
		{
			// The strip is only updated when there is at least one path, so an intent without
			// images leaves it as it was.
			photosView.setPhotoPaths(photoPaths);
		}

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent, true);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			adjustLayoutSizes();
		}
		super.onWindowFocusChanged(hasFocus);
	}
	
	/**
	 * 调整布局大小
	 */
	private void adjustLayoutSizes() {
		// Runs once, guarded by layoutAdjusted: the strip gets a third of the description's
		// measured width and the same height, and the description's params get the rest. For
		// example, a width of 900 gives the strip 297 and the description 603.
		if (!layoutAdjusted) { //照片编辑 photosView yong Layout（布局）
			View labelLayout = findViewById(R.id.share_img_desc);
			int width = labelLayout.getWidth();
			int height = labelLayout.getHeight();

			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) photosView
					.getLayoutParams();
			params.width = (int) (width * 0.33);
			params.height = height;
			photosView.setLayoutParams(params);

			params = (RelativeLayout.LayoutParams) labelLayout
					.getLayoutParams();
			params.width = (width - photosView.getLayoutParams().width);
			params.height = height;

			layoutAdjusted = true;
		}
	}

	/**
	 * 从偏好设置里面读取选中的社交网络
	 */
	private void loadSelectedSns() {
		// Example: "[sina, tencent]" becomes "sina, tencent" and then {"sina","tencent"}; a key is
		// kept only if its login flag is true and ShareLists.snsKeys holds it. A stored "[]"
		// splits to one empty string, which is not a key, so nothing is selected.
		String appSkNames = PrefsUtil.getString("last_sns_selection", null);//读取选择的社交网络，如果没有选择则null
		if (appSkNames != null) {
			appSkNames = appSkNames.substring(1, appSkNames.length() - 1);//去掉前后的括号
			String[] skNames = appSkNames.split(", ");//用", "分割
			List firstList = Arrays.asList(ShareLists.snsKeys);
			for (int i = 0; i < skNames.length; i++) {
				String name = skNames[i];
				if (PrefsUtil.getBoolean(name, false))// 判断是否有保存的登录状态
				{
					if (firstList.contains(name))//如果包含其中一个，选择网络成功
					{
						selectedSns.add(name);
					}

				}
			}
		}
	}

	/**
	 * 删除社交网络的选择
	 * @param snsKey
	 */
	private void removeSnsSelection(String snsKey) {

		
		// The contains check is a substring test on the whole stored string; when it matches, the
		// list is rebuilt from storage, the key is removed and the list is written back. For
		// example, removing sina from "[sina, tencent]" stores "[tencent]", and removing the last
		// key stores "[]".
		String appSkNames = PrefsUtil.getString("last_sns_selection", null);
		
		if (appSkNames != null){ //有选中的社交网络
		
			if (appSkNames.contains(snsKey)){ //判断该network是否选中了
				
				appSkNames = appSkNames.substring(1, appSkNames.length() - 1);//去掉前后的括号
				String[] skNames = appSkNames.split(", ");//用", "分割
				selectedSns.clear();
				for (int i = 0; i < skNames.length; i++) {
					String name = skNames[i];
					selectedSns.add(name);
				}
				if(selectedSns != null){
					selectedSns.remove(snsKey);
					PrefsUtil.putString("last_sns_selection", selectedSns.toString());
				}
				
				
			} 
			
		}


	}
	
	/**
	 * 添加被选中的社交网络
	 * @param snsKey
	 */
	private void addSnsSelection(String snsKey) {

		
		// Empty names are skipped, so a stored "[]" yields an empty list before the key is added;
		// a key already present is not added twice. With no stored value the selection becomes
		// just this key, for example "[sina]".
		String appSkNames = PrefsUtil.getString("last_sns_selection", null);
		if (appSkNames != null){ //有选中的社交网络
			
				appSkNames = appSkNames.substring(1, appSkNames.length() - 1);//去掉前后的括号
				String[] skNames = appSkNames.split(", ");//用", "分割
				selectedSns.clear();
				for (int i = 0; i < skNames.length; i++) {
					String name = skNames[i];
					if (name.length() > 0) {
						selectedSns.add(name);
					}
				}
				// A key that the stored string already holds is not added again.
				if (!selectedSns.contains(snsKey)) {
					selectedSns.add(snsKey);
				}

		}else{
			selectedSns.clear();
			selectedSns.add(snsKey);
		}
		if(selectedSns != null){
			PrefsUtil.putString("last_sns_selection", selectedSns.toString());
		}

	}

	/**
	 * Hides the keyboard and empties the grid's lists so the next onResume refills them without
	 * duplicates.
	 */
	@Override
	protected void onPause() {
		inputMethodManager.hideSoftInputFromWindow(shareLayout.getWindowToken(), 0);
		super.onPause();

		this.snsNameList.clear();
		this.snsKeyList.clear();
		this.snsIconList.clear();
	}

	/**
	 * Looks up and wires the views, adds the photo strip and pen icon next to the caption, and
	 * sets the caption watcher and counters.
	 */
	private void bindViews() {
		snsGrid = (GridView) findViewById(R.id.share_snslist);

		topicCheckBox = (CheckBox) findViewById(R.id.share_topic_round);
		topicCheckBox.setText(getResources().getString(R.string.share_milero));
		// The topic box state is written to "check_round" only here, at bind time.
		if (topicCheckBox.isChecked()) {
			PrefsUtil.putBoolean("check_round", true);
		} else {
			PrefsUtil.putBoolean("check_round", false);
		}
		((ImageButton) findViewById(R.id.share_back_butn)).setOnClickListener(this); //返回键
		findViewById(R.id.share_send_butn).setOnClickListener(this);//分享按钮

		mentionButton = (ImageView) findViewById(R.id.share_mention_butn);
		mentionButton.setOnClickListener(this);
		mentionButton.setEnabled(false);
		locationText = (TextView) findViewById(R.id.share_location_text);
		findViewById(R.id.share_topic_layout).setOnClickListener(this);
		mentionButtonText = (TextView) findViewById(R.id.mention_num);
		mentionButtonText.setOnClickListener(this);
		mentionUpLayout = (RelativeLayout) findViewById(R.id.mention_up);
		mentionUpLayout.setOnClickListener(this);//layout 监听和多有layout的变化一致
		descEditText = (EditText) findViewById(R.id.share_img_desc);//编辑文字
		// Puts the cursor at the end of any existing caption.
		descEditText.setSelection(descEditText.getText().toString().length()); 
		// Keeps the caption at 140 characters or fewer; its own setText calls fire this watcher
		// again, but the new length is then at most 140, so that pass only updates the counter.
		descEditText.addTextChangedListener(new LimitTextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				Editable editable = descEditText.getText();

				lastSequence = s.toString();
				// Stores the cursor one position before the current selection end; the revert
				// branch below moves the cursor back to this spot.
				cursorPosition = (Selection.getSelectionEnd(editable) - 1);
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				Editable editable = descEditText.getText();
				int len = descEditText.length();

				// Example: typing one character into a 140-character caption gives 141, and
				// because lastSequence has 140 characters, the old text is restored. Pasting 20
				// characters into a 130-character caption gives 150, and because lastSequence has
				// 130, the text is cut to its first 140 characters with the cursor capped at the
				// new length.
				if (len > 140) {
					if (lastSequence.length() == 140) {
						descEditText.setText(lastSequence);
						editable = descEditText.getText();

						len = editable.length();
						if (cursorPosition > len)
							cursorPosition = len;
						Selection.setSelection(editable, cursorPosition);
					} else {
						String str = editable.toString();

						cursorPosition = Selection.getSelectionEnd(editable);

						str = str.substring(0, 140);
						descEditText.setText(str);
						editable = descEditText.getText();

						len = editable.length();
						if (cursorPosition > len)
							cursorPosition = len;
						Selection.setSelection(editable, cursorPosition);
					}
				}
				limitText.setText(String.format("%d/140", new Object[] { Integer.valueOf(len) }));
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// The strip is inserted into the caption's parent and laid out to its left; its width is
		// set later in adjustLayoutSizes, once the caption has been measured.
		photosView = new PhotosView(this);//图片加载
		RelativeLayout labelParent = (RelativeLayout) descEditText.getParent();
		labelParent.addView(photosView, 0, new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		RelativeLayout.LayoutParams photosParams = (RelativeLayout.LayoutParams) photosView
				.getLayoutParams();
		photosParams.addRule(RelativeLayout.LEFT_OF, R.id.share_img_desc);
		photosView.setLayoutParams(photosParams);

		// A 25dp pen icon is also placed left of the caption, 10dp from the top with 5dp of left
		// padding.
		ImageView penImage = new ImageView(this);
		penImage.setImageResource(R.drawable.share_pen);//笔头的图标
		labelParent.addView(penImage, 0, new RelativeLayout.LayoutParams(
				DisplayUtil.dipToPx(this, 25.0F),
				DisplayUtil.dipToPx(this, 25.0F)));
		RelativeLayout.LayoutParams penParams = (RelativeLayout.LayoutParams) penImage
				.getLayoutParams();
		penParams.addRule(RelativeLayout.LEFT_OF, R.id.share_img_desc);
		penImage.setPadding(DisplayUtil.dipToPx(this, 5.0F), 0, 0, 0);
		penParams.topMargin = DisplayUtil.dipToPx(this, 10.0F);
		penImage.setLayoutParams(penParams);

		photosView.setPhotosViewListener(this);

		locationButton = (ImageView) findViewById(R.id.share_location);
		locationButton.setOnClickListener(this);

		// This finds the same R.id.mention_num view as mentionButtonText, so both fields point at
		// one badge, which starts at 0 and hidden.
		mentionCountText = (TextView) findViewById(R.id.mention_num);
		mentionCountText.setText(String.valueOf(0));
		mentionCountText.setVisibility(View.INVISIBLE);

		limitText = (TextView) findViewById(R.id.text_limitation);
		limitText.setText(String.format("%d/140", new Object[] { Integer.valueOf(0) }));

		shareContainer = (RelativeLayout) findViewById(R.id.share_layout_view);
		loginLayout = (LinearLayout) findViewById(R.id.share_layout_login);
	}

	/**
	 * 展示位置信息
	 */
	private void showLocationMenu() {

		// Shows the current address with delete and edit buttons; edit opens LocationActivity with
		// the current place name when there is one, and the result comes back in onActivityResult
		// under LOCATION_REQUEST_CODE.
		GpsAlertDialog location_menu = new GpsAlertDialog(this,R.style.DialogStyle);
	        
		location_menu.setPositiveText(R.string.location_delete);
		location_menu.setNegativeText(R.string.location_edit);
		location_menu.getSecondTitle().setVisibility(View.VISIBLE);
		location_menu.setSecondTitle(this.getResources().getString(R.string.current_location));
		location_menu.getMessageView().setTextColor(Color.rgb(204, 204, 204));
		location_menu.setMessage(locationText.getText().toString());
		FrameLayout.LayoutParams customParams = (FrameLayout.LayoutParams)location_menu.getLayoutRoot().getLayoutParams();
		customParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
		customParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;	        	
		customParams.gravity = Gravity.LEFT;
		location_menu.getLayoutRoot().setLayoutParams(customParams);
			 
		location_menu.setOnButtonClickListener(new BaseDialog.OnButtonClickListener() {
				
				@Override
				public void onClick(int which, Dialog dialog) {
					// 0：删除位置，1：编辑位置
					if(which == 0){
						location = null;
						locationText.setText("");
					} else if (which == 1){
						Intent intent = new Intent(ShareMultiActivity.this, LocationActivity.class);
						if(location != null){
							intent.putExtra(LocationActivity.EXTRA_NAME, location.name);
						}
						ShareMultiActivity.this.startActivityForResult(intent, LOCATION_REQUEST_CODE);
					}
					dialog.dismiss();
					
				}
			});
		
		location_menu.show();

	}

	/**
	 * 更新mention的信息
	 */
	private void updateMentionCount() {
		// Adds up the list sizes of all networks and skips null lists; for example, two sina and
		// one tencent mention show "3". The badge is visible only when the count is above zero and
		// the mention button is enabled.
		int mentionCount = 0;
		for (Iterator it = mentions.keySet().iterator(); it.hasNext();) {
			String snsName = (String) it.next();
			ArrayList list = (ArrayList) mentions.get(snsName);
			if (list != null) {
				mentionCount += list.size();
			}
		}
		if (mentionCount > 0) {
			mentionCountText.setText(String.valueOf(mentionCount));
			if (mentionButton.isEnabled()) {
				mentionCountText.setVisibility(View.VISIBLE);
			} else {
				mentionCountText.setVisibility(View.INVISIBLE);
			}
		} else {
			mentionCountText.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * For sina and tencent: if the network is chosen, its cached list is merged back and the cache
	 * entry is cleared. The cached list is appended when the current list lacks some of its names;
	 * otherwise it becomes the entry. If the network is not chosen, its list moves into the cache
	 * and leaves mentions. The mention button is enabled only while at least one of the two is
	 * chosen.
	 */
	private void refreshMentionState() {
		if (selectedSns.contains("sina")) {
			ArrayList sinaMentions = (ArrayList) sinaMentionsCache
					.get("sina");
			if (sinaMentions != null) {
				if (mentions.get("sina") != null
						&& !((ArrayList) mentions.get("sina"))
								.containsAll(sinaMentions)) {
					((ArrayList) mentions.get("sina")).addAll(sinaMentions);
				} else {
					mentions.put("sina", sinaMentions);
				}
				sinaMentionsCache.remove("sina");
			}
			mentionButton.setEnabled(true);
		} else {
			if (mentions.get("sina") != null) {
				sinaMentionsCache.put("sina", mentions.get("sina"));
			}
			mentions.remove("sina");
		}

		if (selectedSns.contains("tencent")) {
			ArrayList tencentMentions = (ArrayList) tencentMentionsCache
					.get("tencent");
			if (tencentMentions != null) {
				if (mentions.get("tencent") != null
						&& !((ArrayList) mentions.get("tencent"))
								.containsAll(tencentMentions)) {
					((ArrayList) mentions.get("tencent"))
							.addAll(tencentMentions);
				} else {
					mentions.put("tencent", tencentMentions);
				}
				tencentMentionsCache.remove("tencent");
			}
			mentionButton.setEnabled(true);
		} else {
			if (mentions.get("tencent") != null)
				tencentMentionsCache.put("tencent", mentions.get("tencent"));
			mentions.remove("tencent");
		}

		if (!selectedSns.contains("sina") && !selectedSns.contains("tencent")) {
			mentionButton.setEnabled(false);
		}

		updateMentionCount();
	}

	/**
	 * Handles every click wired in bindViews.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.share_back_butn:
		case R.id.share_titlebar:
			finish();
			break;
		case R.id.share_send_butn:
			// Checks run in order: a network, then a photo, then a connection (network type 0
			// means none); only the first failure shows a toast.
			if (selectedSns.size() == 0) {
				showToast(R.string.share_warning_no_selected);
			} else if (photoPaths.size() == 0) {
				showToast(R.string.share_warning_no_image);
			} else if (ShareUtils.getNetworkType(this) == 0) {
				showToast(R.string.networkError);
			} else {
				submitShare();
			}
			break;
		case R.id.share_location:
			if (locationText.getText().equals("")) {
				startActivityForResult(new Intent(this, LocationActivity.class)
						, LOCATION_REQUEST_CODE);
			} else {
				showLocationMenu();
			}
			break;
		case R.id.share_topic_layout:
			// Below 139 characters, so inserting "##" at 138 still reaches only 140.
			if(descEditText.getText().length() < 139){
				showTopicPicker(v);
			}
			break;
		case R.id.share_mention_butn:
			openMentionPage();
			break;
		case R.id.mention_up:
			// A disabled mention button means neither sina nor tencent is chosen, so a hint is
			// shown instead of opening the page.
			if (!mentionButton.isEnabled()) {
				ToastUtil.show(this, R.string.share_bind_sina_tencent, Toast.LENGTH_SHORT);
			} else {
				openMentionPage();
			}
			break;

		// Logs the switch, then restarts the capture screen through ActivityStack and closes this
		// one.
		case R.id.share_capture_butn:
			logSwitchView("CaptureActivity", "ShareActivity");
			ActivityStack.restartActivity(this, CaptureActivity.class);
			finish();
			break;
		}
	}

	/**
	 * The screen closes only when at least one task was built and submitting them returned true;
	 * with no photo file on disk there are no tasks and the screen stays open.
	 */
	private void submitShare() {
		saveSelectionAndPrepare();
		if ((shareTasks.size() > 0)
				&& (ShareUtils.submitShareTasks(shareTasks, this)))
			finish();
	}

	/**
	 * Stores the current selection before building tasks, so the next visit starts with the same
	 * networks.
	 */
	private void saveSelectionAndPrepare() {
		this.shareTasks.clear();

		PrefsUtil.putString("last_sns_selection", this.selectedSns.toString());

		this.buildShareTasks();
	}

	/**
	 * Parses #topic# pairs from the caption and merges them into TopicStorage.
	 */
	private void shareTopics(String content) {
		ArrayList array = parseTopics(content);
		new TopicStorage(this).mergeTopics(array);
	}

	/**
	 * Each pair of '#' closes one topic, including both marks. For example, "a #x# b #y" yields
	 * ["#x#"]; the unmatched "#y" is dropped, and "##" yields "##".
	 */
	private ArrayList parseTopics(String comtent) {
		char[] chars = comtent.toCharArray();
		int s = -1;
		int e = -1;
		ArrayList topics = new ArrayList();
		for (int i = 0, len = chars.length; i < len; i++) {
			if (chars[i] == '#') {
				if (s == -1) {
					s = i;
				} else if (e == -1) {
					e = i;
					topics.add(comtent.substring(s, e + 1));
					s = -1;
					e = -1;
				}
			}
		}
		return topics;
	}
	/**
	 * 准备转发的任务
	 */
	private void buildShareTasks() {
		// Builds one task per chosen network and per existing photo; lat, lng and address stay
		// empty without a location. Each network also logs a "SocialWeb" analytics event.
		String content = this.descEditText.getText().toString();//转发文本内容
		shareTopics(content);
		String desc = content;//描述
		String lat = "";
		String lng = "";
		String address = "";
		if (location != null) //分享位置
		{
			lat = this.location.latitude;
			lng = this.location.longitude;
			address = this.location.name;
		}
		for (Iterator snsIterator = this.selectedSns.iterator(); snsIterator
				.hasNext();) //转发的社交网络
		{
			String snsName = (String) snsIterator.next();
			AnalyticsUtil.logAnalyticsGroupEvent("SocialWeb", snsName);

			StringBuilder mentionsBuilder = new StringBuilder();//@人
			ArrayList mentionList = (ArrayList) this.mentions.get(snsName);
			if (mentionList != null) {
				for (Iterator mentionIterator = mentionList.iterator(); mentionIterator
						.hasNext();) {
					String user = (String) mentionIterator.next();
					mentionsBuilder.append("@").append(user).append(" ");
				}
			}
		
			
			// Mentions come before the caption; for example, mentions ["a","b"] and caption "hi"
			// give "@a @b hi ".replace-free text "@a @b hi".
			String tempDesc = mentionsBuilder.append(desc).toString(); //转发的内容，desc和中mentions一起连接的字符串
			int i = 0;
			for (Iterator pathIterator = this.photoPaths.iterator(); pathIterator
					.hasNext();) //被转发的图片
			{
				String path = (String) pathIterator.next();

				if (new File(path).exists()) {
					ShareTask task = null;
					// With several paths, each existing photo gets a numbered suffix per network:
					// with two photos and text "hi", the tasks say "hi _1" and "hi _2". The
					// counter starts at 0 for each network and counts only files that exist.
					if (this.photoPaths.size() == 1) {
						task = new ShareTask(path, snsName, tempDesc, address,
								lat, lng, String.valueOf(System
										.currentTimeMillis()));
					} else {
						task = new ShareTask(path, snsName, tempDesc + " _"
								+ ++i, address, lat, lng, String
								.valueOf(System.currentTimeMillis()));
					}
					task.setRealSize((int) new File(path).length());
					this.shareTasks.add(task);
				}
			}
		}
	}

	/**
	 * Maps a grid index to its key through snsKeyList and adds that key to the stored selection.
	 */
	private void selectSnsAt(int index, boolean notifyAdapter) {
		this.addSnsSelection((String) this.snsKeyList.get(index));
		

	}
	/**
	 * 两个activity之间返回的处理
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Routes results by request code; the base class still receives every result afterwards.
		switch (requestCode) {
		case LOCATION_REQUEST_CODE:
			// A successful location pick copies six strings from the result bundle into a new
			// GeoAddress and shows its address.
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				location = new GeoAddress();
				location.latitude = bundle.getString("latitude");
				location.longitude = bundle.getString("longitude");
				location.id = bundle.getString("id");
				location.name = bundle.getString("name");
				location.type = bundle.getString("type");
				location.address = bundle.getString("address");
				locationText.setText(location.address);
			}
			break;
		case GALLERY_REQUEST_CODE:
			// The gallery answers with result code 2, not RESULT_OK; its intent has no action, so
			// handleIntent replaces the photo list with its "image_paths" extra.
			if (resultCode == 2) {
				if (data != null) {
					handleIntent(data, true);
				}
			}
			break;
		case MENTION_REQUEST_CODE:
			if (resultCode == RESULT_OK) {
				// Only chosen networks are read; each one's list comes back under its own key, and
				// a missing list leaves the old entry in place.
				for (Iterator it = selectedSns.iterator(); it.hasNext();) {
					String snsName = (String) it.next();
					ArrayList mentionData = data
							.getStringArrayListExtra(snsName);
					if (mentionData != null) {
						mentions.put(snsName, mentionData);
					}
				}
				updateMentionCount();
			} else {
				// Any other mention result drops all mentions and resets the badge to a hidden 0.
				mentions.clear();
				mentionCountText.setText(String.valueOf(0));
				mentionCountText.setVisibility(View.INVISIBLE);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * On success, following runs on a background thread if "follow_us" is unset or true; the login
	 * flag is stored, the network is added to the selection and the mention state is refreshed. On
	 * failure, only a toast is shown.
	 */
	@Override
	public void onOauthResult(int snsId, boolean isOauthSuccess) {
		final SnsShareBase sns = SnsFactory.getProviderById(getApplicationContext(),
				snsId);
		if (isOauthSuccess) {
			boolean following = PrefsUtil.getBoolean("follow_us", true);
			if (following) {
				new Thread() {
					public void run() {
						sns.follow();
					}
				}.start();
			}
			PrefsUtil.putBoolean(sns.getSnsName(), true);
			this.selectSnsAt(ShareUtils.getSnsIndex(sns.getSnsName()), true);
			refreshMentionState();
		} else {
			this.showToast(R.string.share_error_oauth_failed);
		}
	}

	/**
	 * Opens the picker with the current paths, a limit of Integer.MAX_VALUE and no duplicates; the
	 * picker's answer arrives under GALLERY_REQUEST_CODE.
	 */
	@Override
	public void pickPhotos() {
		Intent intent = new Intent(this, LoadPictureActivity.class);
		intent.putExtra("title_id", R.string.edit_selectpic);
		intent.putExtra("max_count", 2147483647);
		intent.putExtra("image_paths", photoPaths);
		intent.putExtra("allow_duplicate", false);
		startActivityForResult(intent, GALLERY_REQUEST_CODE);

	}

	/**
	 * Removes the first path equal to the given one from the list shared with the strip.
	 */
	@Override
	public void removePhoto(String photoPath) {
		photoPaths.remove(photoPath);
	}

	/**
	 * Does nothing beyond a toast when no network is chosen.
	 */
	private void openMentionPage() {
		if (selectedSns.size() == 0) {
			ToastUtil.show(this, R.string.share_warning_no_selected, Toast.LENGTH_LONG);
		} else {
			Intent intent = new Intent(this, MentionActivity.class);
			// Chosen sina or tencent networks get a null placeholder, so MentionActivity gets a
			// key for each of them in the "datas" bundle; if mentions stays empty because only
			// other networks are chosen, no page opens.
			if (selectedSns.contains("sina") && !mentions.containsKey("sina")) {
				mentions.put("sina", null);
			}
			if (selectedSns.contains("tencent")
					&& !mentions.containsKey("tencent")) {
				mentions.put("tencent", null);
			}
			if (mentions.size() > 0) {
				Bundle data = new Bundle();
				for (Iterator it = mentions.keySet().iterator(); it.hasNext();) {
					String snsName = (String) it.next();
					data.putStringArrayList(snsName, (ArrayList) mentions
							.get(snsName));
				}
				intent.putExtra("datas", data);
				startActivityForResult(intent, MENTION_REQUEST_CODE);
			}
		}
	}

	/**
	 * Grid cells come from snsNameList for labels and snsKeyList for preference keys, so both must
	 * hold the same networks in the same order.
	 */
	public class SnsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return snsNameList.size();
		}

		@Override
		public Object getItem(int position) {
			return snsNameList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Icon rules: not logged in shows gray; an OAuth state of -1 or 0 shows gray and deletes
		 * the login flag, and 0 also shows the expired badge. Any other state shows the account
		 * name when there is one, and a colored logo only if the key appears in the stored
		 * selection string.
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final String snsName = (String) snsKeyList.get(position);
			View view = convertView;
			if (view == null) {
				view = LayoutInflater.from(getApplicationContext()).inflate(
						R.layout.item_multi_share_snslist, null);
			}
			// The position is stored as the view's tag.
			view.setTag(position);
			ImageView snsImage = (ImageView) view.findViewById(R.id.image_snsList);
			TextView snsName2 = (TextView) view.findViewById(R.id.share_snslist_text);
			TextView snsExpired = (TextView) view.findViewById(R.id.share_snslist_name);
			snsName2
					.setText((CharSequence) snsNameList.get(position));
			
			if (!PrefsUtil.getBoolean(snsName, false)) {
				snsImage.setBackgroundResource(ShareUtils
						.getGrayLogoResId(snsName));
			} else {
				SnsShareBase provider = SnsFactory.getProviderByName(
						ShareMultiActivity.this, snsName);
				// -1：未授权，0：授权已过期
				if (provider.getOAuthState() == -1) {
					snsImage.setBackgroundResource(ShareUtils
							.getGrayLogoResId(snsName));
					PrefsUtil.remove(snsName);
				} else if (provider.getOAuthState() == 0) {
					snsImage.setBackgroundResource(ShareUtils
							.getGrayLogoResId(snsName));
					PrefsUtil.remove(snsName);
					snsExpired
							.setBackgroundResource(R.drawable.share_expired);
				} else {
					if (provider.getHelper().getAccount() != null) {
						snsName2.
								setText(provider.getHelper().getAccount());
					}
					String appSkNames = PrefsUtil.getString(
							"last_sns_selection", null);
					if (appSkNames != null && appSkNames.contains(snsName)) {
						snsImage.setBackgroundResource(ShareUtils
								.getLogoResIdAlt(snsName));
					} else {
						snsImage.setBackgroundResource(ShareUtils
								.getGrayLogoResId(snsName));
					}
				}
			}
			return view;
		}

	}

	/**
	 * Choosing a topic inserts it at the cursor; "more" inserts "##", puts the cursor between the
	 * two marks and forces the keyboard open. For example, with the cursor at 5, "##" fills 5 to 7
	 * and the cursor lands at 6.
	 */
	private void showTopicPicker(View focus) {
		topicPicker = new TopicPopup(focus, new TopicPopup.TopicSelectListener() {
			@Override
			public void onSelect(String topic) {
				insertText(descEditText, topic);
			}

			@Override
			public void onMore() {
				IntPair pair = insertText(descEditText, "##");
				descEditText.setSelection(Math.min(((Integer) pair.first).intValue() + 1, descEditText.length()));
				inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
			}
		});
		topicPicker.selectMore();
	}
	
	/**
	 * Inserts at the selection end and places the cursor after the inserted text, capped at the
	 * length; for example, "abc" with the cursor at 1 and text "#t#" gives "a#t#bc", cursor 4 and
	 * pair (1,4). setText also runs the 140-character watcher.
	 */
	private IntPair insertText(EditText et, String text){
		int pos = et.getSelectionEnd();
		StringBuilder builder = new StringBuilder(et.getText());
		builder.insert(pos, text);
		et.setText(builder);
		et.setSelection(Math.min(text.length() + pos, et.length()));
		return new IntPair(pos, pos+text.length());
	}
	
	public View getShareLayout(){
		return findViewById(R.id.share_layout);
	}
	
	public SnsAdapter getSnsAdapter(){
		return snsAdapter;
	}

	/**
	 * A tap on a logged-in network toggles it in the stored selection, while a tap on any other
	 * network starts that provider's login, whose outcome arrives in onOauthResult. Mention state
	 * and the grid are refreshed either way.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		SnsShareBase sns;
		String snsName = (String) snsKeyList.get(position);
		// 是否已登录
		boolean selectSns = PrefsUtil.getBoolean((String) snsKeyList.get(position), false);
		if(selectSns){
			// want to deselect it
			if(PrefsUtil.getString(
					"last_sns_selection", null) != null 
					&& PrefsUtil.getString("last_sns_selection", null)
					.contains(snsName)){
				removeSnsSelection(snsName);
			// want to select another
			} else {
				addSnsSelection(snsName);
			}
		} else {
			sns = SnsFactory.getProviderByName(this, (String) snsKeyList.get(position));
			sns.login(ShareMultiActivity.this, ShareMultiActivity.this);
		}
			
		refreshMentionState();
		snsAdapter.notifyDataSetChanged();	
		
	}
}
