/*
 * Lets the user compose a post with one or more photos, a text whose length is counted against
 * 140, optional #topics, @mentions and a location, then send it to the checked social networks or
 * hand the photos to other apps. Photos arrive by intent, from the picker or from saved state into
 * photoPaths, which PhotosView displays. Network choices live in selectedSns and are mirrored to
 * the last_sns_selection preference as the list's string form. Sending turns each selected network
 * and each existing photo file into a ShareTask, optionally after a confirm dialog. Location,
 * mention and photo pickers return through onActivityResult under request codes 102, 101 and 100.
 */
package milero.activity.share;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.camera.anim.ApplicationUtils;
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
import java.util.Set;

import milero.activity.ActivityStack;
import milero.activity.BaseActivity;
import milero.activity.CaptureActivity;
import milero.activity.LoadPictureActivity;
import milero.activity.R;
import milero.activity.share.location.LocationActivity;
import milero.dialog.ConfirmDialog;
import milero.popup.MenuPopup;
import milero.share.PhotosView;
import milero.share.cache.LimitTextWatcher;
import milero.share.cache.TopicPopup;
import milero.share.cache.TopicStorage;
import milero.share.sns.ShareLists;
import milero.share.sns.ShareUtils;
import milero.share.sns.SnsFactory;
import milero.share.sns.SnsShareBase;

import wshz.share.utils.ShareTask;

public class ShareActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,
		OauthDialog.OauthCallback, PhotosView.PhotosViewListener {
	private android.content.res.Resources resources;
	private PhotosView photosView;
	private CheckBox topicRoundCheckBox;
	private ImageView mentionButton;
	private TextView limitText;
	private EditText descriptionEdit;
	private InputMethodManager inputMethodManager;
	/**
	 * Set once the first window focus has sized photosView against the description box, so later
	 * focus changes leave the sizes alone.
	 */
	private boolean layoutAdjusted = false;
	
	private SnsAdapter snsAdapter;
	private ListView snsListView;
	/**
	 * Location picked in LocationActivity; null when none was chosen or the picker was cancelled,
	 * and tasks then carry empty coordinates and city.
	 */
	private GeoAddress location;
	/**
	 * Names from ShareLists.firstList the user has checked, in checking order; its toString form
	 * is what last_sns_selection stores.
	 */
	private ArrayList selectedSns = new ArrayList();
	private ArrayList photoPaths = new ArrayList();
	/**
	 * Rebuilt from scratch on each send; the confirm dialog's listener reads this field when
	 * clicked, so a reused dialog submits the latest tasks.
	 */
	private ArrayList shareTasks = new ArrayList();
	/**
	 * Mention lists keyed by network name; a key may map to null as a placeholder put by
	 * openMention.
	 */
	private HashMap selectedMentions = new HashMap();
	/**
	 * Mentions of networks that were unchecked, kept so that checking the network again restores
	 * them.
	 */
	private HashMap removedMentions = new HashMap();
	private TopicPopup mentionPopup;
	private ConfirmDialog confirmDialog;
	private ImageView locationButton;
	private TextView mentionNumText;
	private View shareLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);
		// Order matters: initLayout restores the saved network selection, initViews creates
		// photosView and the text box that handleIntent fills, and restoreState runs last so saved
		// photos and text replace those from the launching intent.
		initLayout();
		initViews();
		handleIntent(getIntent(), true);
		snsAdapter = new SnsAdapter();
		snsListView.setAdapter(snsAdapter);
		restoreState(savedInstanceState);
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		photosView.clearPhotos();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The menu key opens the app menu.
		shareLayoutHelper.onKeyUp(keyCode);
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Only acts when the activity is recreated; the saved photo list replaces the current one, and
	 * a non-empty saved status replaces the text.
	 */
	private void restoreState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			photoPaths.clear();
			photoPaths.addAll(savedInstanceState.getStringArrayList("photos"));
			photosView.setPhotoPaths(photoPaths);
			String status = savedInstanceState.getString("status");
			if ((status != null) && (!status.equals(""))) {
				descriptionEdit.setText(status);
			}
		}
	}

	private void initLayout() {
		shareLayout = findViewById(R.id.share_layout);
		ApplicationUtils.tileBackground(shareLayout);
		// The string is the value Context.INPUT_METHOD_SERVICE names.
		inputMethodManager = ((InputMethodManager) getSystemService("input_method"));
		shareLayoutHelper = new MenuPopup(shareLayout);
		resources = getResources();
		loadLastSelection();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putStringArrayList("photos", photoPaths);
		outState.putString("status", descriptionEdit.getText().toString());
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onResume() {
		// Refreshes the rows so check marks reflect logins that finished while away; getView also
		// drops networks whose provider is no longer authorized.
		snsAdapter.notifyDataSetChanged();
		super.onResume();
	}

	/**
	 * Fills photoPaths from an intent: any intent with an action is treated as an incoming share,
	 * taking EXTRA_TEXT as the status and one shared file path; otherwise a single image_path
	 * extra wins over an image_paths list. With newIntent true the old paths are cleared first, so
	 * the result replaces rather than appends.
	 */
	private void handleIntent(Intent intent, boolean newIntent) {
		if (newIntent) {
			photoPaths.clear();
		}
		String status = null;
		String intentAction = intent.getAction();
		if (intentAction != null) {
			status = intent.getStringExtra("android.intent.extra.TEXT");
			String sharePath = ShareUtils.getSharedFilePath(intent,this);
			photoPaths.add(sharePath);
		} else {
			String tmpPath = intent.getStringExtra("image_path");
			if (tmpPath != null) {
				photoPaths.add(tmpPath);
			} else if (intent.hasExtra("image_paths")) {
				ArrayList paths = intent
						.getStringArrayListExtra("image_paths");
				photoPaths.addAll(paths);
			}
		}
		// PhotosView is only updated when there is at least one path.
		if (photoPaths.size() != 0) {
			photosView.setPhotoPaths(photoPaths);
		}
		if (status != null) {
			descriptionEdit.setText(status);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent, true);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Views have real sizes only once the window is shown, so sizing waits for focus.
		if (hasFocus) {
			adjustLayout();
		}
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Gives photosView a third of the description box width (for a 300-pixel box, (int)(0.33*300)
	 * = 99) and the box's full height.
	 */
	private void adjustLayout() {
		if (!layoutAdjusted) {
			View descEdit = findViewById(R.id.share_img_desc);
			int w = descEdit.getWidth();
			int h = descEdit.getHeight();
			RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) photosView
					.getLayoutParams();
			layoutParams1.width = ((int) (0.33D * w));
			layoutParams1.height = h;
			photosView.setLayoutParams(layoutParams1);
			RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) descEdit
					.getLayoutParams();
			layoutParams2.width = (w - layoutParams1.width);
			layoutParams2.height = h;
			layoutAdjusted = true;
		}
	}

	/**
	 * Rebuilds selectedSns from the stored list string: "[sina, twitter]" loses its brackets to
	 * "sina, twitter" and is split on ", ". A name is kept only if it is in ShareLists.firstList
	 * and its own preference flag is true.
	 */
	private void loadLastSelection() {
		String lastSelection = PrefsUtil.getString(
				"last_sns_selection", null);
		if (lastSelection != null) {
			String[] selection = lastSelection.substring(1, -1 + lastSelection.length()).split(", ");
			List firstList = Arrays.asList(ShareLists.firstList);
			for (int i = 0; i < selection.length; i++) {
				if ((PrefsUtil.getBoolean(selection[i],false))&&(firstList.contains(selection[i]))) {
					selectedSns.add(selection[i]);
				} 
			}
		}
	}

	@Override
	protected void onPause() {
		// Hides the soft keyboard whenever this screen leaves the foreground.
		inputMethodManager.hideSoftInputFromWindow(
				shareLayout.getWindowToken(), 0);
		super.onPause();
	}

	/**
	 * Popup tied to the share layout; onKeyUp passes every key release to it.
	 */
	private MenuPopup shareLayoutHelper;

	private void initViews() {
		snsListView = (ListView) findViewById(R.id.share_snslist);
		topicRoundCheckBox = (CheckBox) findViewById(R.id.share_topic_round);
		// The topic checkbox is shown only for supported locales; hidden, it still reports its
		// state through check_round.
		if (ApplicationUtils.isLocaleSupported()){
			topicRoundCheckBox.setVisibility(View.VISIBLE);
			CharSequence checkText = getResources().getString(R.string.share_milero);
			topicRoundCheckBox.setText(checkText);
		}else{
			topicRoundCheckBox.setVisibility(View.GONE);
		}
		// With saving off, the checkbox starts from its layout state after recreation, and
		// check_round is then rewritten to match it.
		topicRoundCheckBox.setSaveEnabled(false);
		topicRoundCheckBox.setOnCheckedChangeListener(this);
		if (topicRoundCheckBox.isChecked()){
			PrefsUtil.putBoolean("check_round",true);
		}else{
			PrefsUtil.putBoolean("check_round",false);
		}
		ImageButton backButton = (ImageButton) findViewById(R.id.share_back_butn);
		backButton.setOnClickListener(this);
		findViewById(R.id.share_capture_butn).setOnClickListener(this);
		findViewById(R.id.share_send_butn).setOnClickListener(this);
		findViewById(R.id.share_more_butn).setOnClickListener(this);
		mentionButton = (ImageView) findViewById(R.id.share_mention_butn);
		mentionButton.setOnClickListener(this);
		// Enabled later by updateMentionButton once a mention-capable network is checked.
		mentionButton.setEnabled(false);
		findViewById(R.id.share_topic_container).setOnClickListener(this);
		descriptionEdit = (EditText) findViewById(R.id.share_img_desc);
		int selectionStart = descriptionEdit.getText().toString().length();
		descriptionEdit.setSelection(selectionStart);
		// Shows the length as n/140 and turns it red past 140, e.g. 141 characters show 141/140 in
		// red.
		descriptionEdit.addTextChangedListener(new LimitTextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				int length = s.length();
				limitText.setText(String.format("%d/140",
						new Object[] { Integer.valueOf(length) }));
				if (length <= 140) {
					limitText.setTextColor(Color.BLACK);
				} else {
					limitText.setTextColor(Color.RED);
				}
				super.afterTextChanged(s);
			}
		});
		// photosView is built in code and inserted as the first child of the description box's
		// parent, left of the box and above the location button (RelativeLayout rules 0 and 2 are
		// LEFT_OF and ABOVE).
		photosView = new PhotosView(this);
		((RelativeLayout) descriptionEdit.getParent()).addView(photosView, 0,
				new RelativeLayout.LayoutParams(-1, -1));
		RelativeLayout.LayoutParams photoLayout = (RelativeLayout.LayoutParams) photosView
				.getLayoutParams();
		photoLayout.addRule(0, R.id.share_img_desc);
		photoLayout.addRule(2, R.id.share_location);
		photosView.setLayoutParams(photoLayout);
		photosView.setPhotosViewListener(this);
		locationButton = ((ImageView) findViewById(R.id.share_location));
		locationButton.setOnClickListener(this);
		mentionNumText = ((TextView) findViewById(R.id.mention_num));
		mentionNumText.setText(String.valueOf(0));
		limitText = ((TextView) findViewById(R.id.text_limitation));
		limitText.setText(String.format("%d/140", new Object[] { Integer.valueOf(0) }));
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean checked) {
		switch (button.getId()) {
		case R.id.share_topic_round:
			if (checked) {
				PrefsUtil.putBoolean("check_round", true);
			} else {
				PrefsUtil.putBoolean("check_round", false);
			}
			break;
		case R.id.snslist_checkBox:
			// Row checkboxes carry their position as tag, which indexes ShareLists.firstList.
			int i = (Integer) button.getTag();
			String name = ShareLists.firstList[i];
			if (checked) {
				// A network counts as logged in when the preference flag under its name is true;
				// only then is it selected, its earlier mentions restored and the selection saved.
				if (PrefsUtil.getBoolean(ShareLists.firstList[i],false)) {
					if (!selectedSns.contains(name)) {
						selectedSns.add(name);
						ArrayList mentions = (ArrayList) removedMentions
								.get(name);
						if (mentions != null) {
							selectedMentions.put(name, mentions);
							updateMentionCount();
						}
						PrefsUtil.putString(
								"last_sns_selection",
								selectedSns.toString());
					}
				} else {
					// Not logged in: the box is unchecked again, which re-enters this method with
					// checked false, and the provider's login flow starts with this activity as
					// the OAuth callback.
					button.setChecked(false);
					SnsShareBase provider = SnsFactory.getProviderByName(this,
							ShareLists.firstList[i]);
					provider.login(this, this);
				}
			} else {
				// Unchecking moves the network's mentions aside into removedMentions so
				// re-checking restores them.
				selectedSns.remove(name);
				ArrayList mentions = (ArrayList) selectedMentions
						.remove(name);
				if (mentions != null) {
					removedMentions.put(name, mentions);
					updateMentionCount();
				}
				PrefsUtil.putString("last_sns_selection", selectedSns.toString());
			}
			updateMentionButton();
		}
	}

	/**
	 * Sums mentions across all networks; null placeholder lists add nothing.
	 */
	private void updateMentionCount() {
		int i = 0;
		Set s = selectedMentions.keySet();
		for(Object key : s){
			ArrayList mentions = (ArrayList) selectedMentions.get(key);
			if (mentions != null) {
				i+=mentions.size();
			}
		}
		mentionNumText.setText(String.valueOf(i));
	}

	private void updateMentionButton() {
		// Only these three networks enable the mention button.
		if ((selectedSns.contains("sina")) || (selectedSns.contains("tencent"))
				|| (selectedSns.contains("twitter"))){
			mentionButton.setEnabled(true);
		}else{
			mentionButton.setEnabled(false);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.share_send_butn:
			// Sending needs at least one network, at least one photo and a network type other than
			// 0, which shows the network error.
			if (selectedSns.size() == 0){
				showToast(R.string.share_warning_no_selected);
			}else if (photoPaths.size() == 0){
				showToast(R.string.share_warning_no_image);
			}else if(ShareUtils.getNetworkType(this) == 0){
				showToast(R.string.networkError);
			}else{
				share();
			}
			break;
		case R.id.share_location:
			Intent locationIntent = new Intent(this, LocationActivity.class);
			// Request code 102 comes back to onActivityResult carrying the location.
			startActivityForResult(locationIntent, 102);
			break;
		case R.id.share_mention_butn:
			openMention();
			break;
		case R.id.share_capture_butn:
			logSwitchView("CaptureActivity", "ShareActivity");
			// Returns to the camera by restarting CaptureActivity and closing this screen.
			ActivityStack.restartActivity(this, CaptureActivity.class);
			finish();
			break;
		case R.id.share_more_butn:
			if (photoPaths.size() == 0){
				showToast(R.string.share_warning_no_image);
			}else{
				shareToOtherApps();
			}
			break;
		case R.id.share_topic_container:
			showTopicPopup(v);
			break;
		case R.id.share_back_butn:
			finish();
		}
	}

	/**
	 * Builds tasks and does nothing if none were made, e.g. when no photo file exists. With
	 * share_confirm off (it defaults on) tasks are submitted at once; otherwise a confirm dialog,
	 * created once and reused, submits on action -1 and only closes on -2. ShareTasksActivity
	 * opens only when submission reports success.
	 */
	private void share() {
		prepareShare();
		if (shareTasks.size() > 0) {
			boolean shareConfirm = PrefsUtil.getBoolean("share_confirm",true);
			if (!shareConfirm) {
				if (ShareUtils.submitShareTasks(shareTasks, this)){
					startActivity(new Intent(this,ShareTasksActivity.class));
				}
			} else {
				if (confirmDialog == null) {
					confirmDialog = new ConfirmDialog(this, R.style.DialogStyle, "share_confirm");
					confirmDialog.setOnActionListener(new ConfirmDialog.OnActionListener() {
						@Override
						public void onAction(int actionId) {
							switch (actionId) {
							case -1:
								if (ShareUtils.submitShareTasks(shareTasks, ShareActivity.this)) {
									startActivity(new Intent(ShareActivity.this,ShareTasksActivity.class));
								}
								break;
							case -2:
								break;
							}
							confirmDialog.dismiss();
						}
					});
					confirmDialog.show();
				}else{
					confirmDialog.show();
				}
			}
		}
	}

	private void shareToOtherApps() {
		// One photo goes out through a plain ACTION_SEND chooser with the description as text.
		if (photoPaths.size() == 1) {
			Uri uri = Uri.fromFile(new File((String) photoPaths.get(0)));
			Intent shareIntent = new Intent("android.intent.action.SEND");
			shareIntent.setType("image/*");
			shareIntent.putExtra("android.intent.extra.SUBJECT",
					resources.getString(R.string.share));
			shareIntent.putExtra("android.intent.extra.STREAM", uri);
			shareIntent.putExtra("android.intent.extra.TEXT",
					descriptionEdit.getText().toString());
			startActivity(Intent.createChooser(shareIntent, getTitle()));
		} else if (photoPaths.size() > 1) {
			ArrayList uris = new ArrayList();
			for (Iterator it = photoPaths.iterator(); it.hasNext();){
				String path = (String) it.next();
				uris.add(Uri.fromFile(new File(path)));
			}
			Intent emailIntent = new Intent("android.intent.action.SEND_MULTIPLE");
			emailIntent.setType("image/*");
			emailIntent.putExtra("android.intent.extra.SUBJECT", "From MileRo");
			emailIntent.putParcelableArrayListExtra("android.intent.extra.STREAM",uris);
			List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(emailIntent,65536);
			List<Intent> targetedShareIntents = new ArrayList<Intent>();
			for (ResolveInfo info : resInfo) {
				String packageName = info.activityInfo.packageName;
				Intent targetedShare = new Intent(emailIntent).setPackage(packageName);
				targetedShareIntents.add(targetedShare);
			}
			if (targetedShareIntents.size() == 0) {
				ToastUtil.show(this, R.string.setting_no_mail_client, 1);
				return;
			}
			Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0),getResources().getString(R.string.share));
			chooserIntent.putExtra("android.intent.extra.INITIAL_INTENTS", targetedShareIntents.toArray(new Parcelable[0]));
			startActivity(chooserIntent);
		}
	}

	/**
	 * Saves the current selection before building, so the next visit starts from it.
	 */
	private void prepareShare() {
		shareTasks.clear();
		PrefsUtil.putString("last_sns_selection",selectedSns.toString());
		buildShareTasks();
	}

	/**
	 * Collects the #tags in the status and merges them into TopicStorage.
	 */
	private void showWarning(String status) {
		ArrayList topics = extractTags(status);
		TopicStorage topicStorage = new TopicStorage(this);
		topicStorage.mergeTopics(topics);
	}

	/**
	 * Pairs up '#' characters: each pair yields the text between them with both marks kept, and an
	 * unpaired last '#' is dropped. For "go #red# and #sky" the result is ["#red#"].
	 */
	private ArrayList extractTags(String str) {
		ArrayList ret = new ArrayList();
		char[] chars = str.toCharArray();
		int open = -1;
		for (int j = 0, len = chars.length; j < len; j++){
			if (chars[j] == '#') {
				if (open == -1) {
					open = j;
					continue;
				}
				ret.add(str.substring(open, j + 1));
				open = -1;
			}
		}
		return ret;
	}

	private void buildShareTasks() {
		String status = descriptionEdit.getText().toString();
		showWarning(status);
		String latitude = "";
		String longitude = "";
		String cityName = "";
		if (location != null) {
			latitude = location.latitude;
			longitude = location.longitude;
			cityName = location.cityName;
		}
		Iterator snsIterator = selectedSns.iterator();
		while (snsIterator.hasNext()) {
			String sns = (String) snsIterator.next();
			StringBuilder builder = new StringBuilder();
			ArrayList mentions = (ArrayList) this.selectedMentions.get(sns);
			if (mentions != null){
				Iterator mention = mentions.iterator();
				while (mention.hasNext()) {
					String name = (String) mention.next();
					builder.append("@").append(name).append(" ");
				}
			}
			builder.append(status);
			String description = builder.toString();
			Iterator pathIterator = this.photoPaths.iterator();
			int m = 0;
			while (pathIterator.hasNext()) {
				String path = (String) pathIterator.next();
				File file = new File(path);
				if (file.exists()) {
					ShareTask task = null;
					// With more than one path, each existing file's text gets a running suffix "
					// _1", " _2" and so on; the counter skips missing files, while this size test
					// counts all paths.
					if (photoPaths.size() == 1){
						task = new ShareTask(path, sns,description,cityName, latitude, longitude,String.valueOf(System.currentTimeMillis()));
					}else{
						int number = m + 1;
						task = new ShareTask(path, sns, description + " _" + number, cityName, latitude, longitude, String.valueOf(System.currentTimeMillis()));
						m = number;
					}
					shareTasks.add(task);
				}
			}
		}
	}

	/**
	 * Shows or hides a row's check mark, finding the row by the position tag getView puts on it.
	 */
	private void setCheckVisible(int index, boolean visible) {
		View snsView = snsListView.findViewWithTag(Integer.valueOf(index));
		ImageView checkView = (ImageView) snsView.findViewById(R.id.snslist_check);
		if (visible){
			checkView.setVisibility(View.VISIBLE);
		}else{
			checkView.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 102:
			// Result code -1 is RESULT_OK; any other result clears the location.
			if (resultCode == -1) {
				location = ((GeoAddress) data.getParcelableExtra("location"));
			}else{
				location = null;
			}
			super.onActivityResult(requestCode, resultCode, data);
			break;
		case 100:
			// A picker result of 2 with data replaces the photo list through handleIntent.
			if (resultCode == 2 && data != null) {
				handleIntent(data, true);
			}
			super.onActivityResult(requestCode, resultCode, data);
			break;
		case 101:
			// On OK each selected network takes the list stored under its name, and networks with
			// no such extra keep their old list; any other result drops all mentions.
			if (resultCode == -1) {
				Iterator it = selectedSns.iterator();
				while (it.hasNext()) {
					String name = (String) it.next();
					ArrayList mentions = data.getStringArrayListExtra(name);
					if (mentions != null){
						selectedMentions.put(name, mentions);
					}
				}
				updateMentionCount();
			} else {
				selectedMentions.clear();
				mentionNumText.setText(String.valueOf(0));
			}
			super.onActivityResult(requestCode, resultCode, data);
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onOauthResult(int snsId, boolean result) {
		final SnsShareBase provider = SnsFactory.getProviderById(getApplicationContext(), snsId);
		if (result) {
			if (PrefsUtil.getBoolean("follow_us", true)) {
				new Thread(){
					@Override
					public void run() {
						provider.follow();
					}
				}.start();
			}
			PrefsUtil.putBoolean(provider.getSnsName(), true);
			setCheckVisible(ShareUtils.getSnsIndex(provider.getSnsName()), true);
		} else {
			showToast(R.string.share_error_oauth_failed);
		}
	}

	@Override
	public void pickPhotos() {
		Intent intent = new Intent(this, LoadPictureActivity.class);
		intent.putExtra("title_id", R.string.edit_selectpic);
		// Integer.MAX_VALUE leaves the pick count unbounded; current paths are passed so the
		// picker starts from them.
		intent.putExtra("max_count", 2147483647);
		intent.putExtra("image_paths", photoPaths);
		intent.putExtra("allow_duplicate", false);
		startActivityForResult(intent, 100);
	}

	@Override
	public void removePhoto(String photoPath) {
		// Removes only the first path equal to the given one.
		photoPaths.remove(photoPath);
	}

	/**
	 * Lists ShareLists.secondList labels, while firstList at the same position gives the network
	 * name used for logos, preference flags and selection.
	 */
	private class SnsAdapter extends BaseAdapter {
		private String[] texts = ShareLists.secondList;
		private String[] names = ShareLists.firstList;

		@Override
		public int getCount() {
			return texts.length;
		}

		@Override
		public Object getItem(int position) {
			return texts[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String name = names[position];
			if (convertView == null){
				convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_share_snslist, null);
			}
			convertView.setTag(Integer.valueOf(position));
			ImageView checkView = (ImageView) convertView.findViewById(R.id.snslist_check);
			TextView text = (TextView) convertView.findViewById(R.id.text_snsList);
			ImageView logo = (ImageView) convertView.findViewById(R.id.image_snsList);
			text.setText(texts[position]);
			logo.setImageResource(ShareUtils.getLogoResId(name));
			// A flag without a real authorization is treated as logged out: the check mark hides,
			// the network leaves the selection and its flag is removed.
			if (PrefsUtil.getBoolean(name, false)){
				SnsShareBase provider = SnsFactory.getProviderByName(ShareActivity.this, name);
				if(!provider.isAuthorized()){
					checkView.setVisibility(View.GONE);
					selectedSns.remove(name);
					PrefsUtil.remove(name);
				}else{
					checkView.setVisibility(View.VISIBLE);
				}
			}else{
				checkView.setVisibility(View.GONE);
			}
			CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.snslist_checkBox);
			// The listener is detached while the recycled checkbox is set to match selectedSns, so
			// filling a row does not fire onCheckedChanged.
			checkBox.setOnCheckedChangeListener(null);
			checkBox.setTag(Integer.valueOf(position));
			checkBox.setChecked(selectedSns.contains(name));
			checkBox.setOnCheckedChangeListener(ShareActivity.this);
			return convertView;
		}
	}

	/**
	 * Gives each selected mention-capable network a key (a null list if it has none yet), passes
	 * all lists in a Bundle under datas and starts MentionActivity for request 101. Nothing starts
	 * if the map is still empty.
	 */
	private void openMention() {
		if (selectedSns.size() == 0) {
			ToastUtil.show(this, R.string.share_warning_no_selected, 1);
		} else {
			Intent intent = new Intent(this, MentionActivity.class);
			if ((selectedSns.contains("sina"))&&(!selectedMentions.containsKey("sina"))){
				selectedMentions.put("sina", null);
			}
			if ((selectedSns.contains("tencent"))&&(!selectedMentions.containsKey("tencent"))){
				selectedMentions.put("tencent", null);
			}
			if ((selectedSns.contains("twitter"))&&(!selectedMentions.containsKey("twitter"))){
				selectedMentions.put("twitter", null);
			}
			if (selectedMentions.size() > 0) {
				Bundle bundle = new Bundle();
				Iterator s = selectedMentions.keySet().iterator();
				while (s.hasNext()) {
					String name = (String) s.next();
					ArrayList mentions = (ArrayList) selectedMentions.get(name);
					bundle.putStringArrayList(name, mentions);
				}
				intent.putExtra("datas", bundle);
				startActivityForResult(intent, 101);
			}
		}
	}

	 /**
	  * Needs a selected network; otherwise opens a TopicPopup whose chosen topic is inserted at
	  * the cursor. onMore inserts "##" and puts the cursor between the marks: at cursor 5 the
	  * marks fill 5 and 6 and the cursor goes to 6, then the keyboard is forced up.
	  */
	 private void showTopicPopup(View anchor){
		 if (selectedSns.size() == 0) {
			 ToastUtil.show(this, R.string.share_warning_no_selected, 1);
		 }else{
		 mentionPopup = new TopicPopup(anchor, new TopicPopup.TopicSelectListener() {
			@Override
			public void onMore() {
				IntPair ip = insertText(descriptionEdit, "##");
				descriptionEdit.setSelection(((Integer) ip.first).intValue() + 1);
				inputMethodManager.toggleSoftInput(2, 1);
			}
			@Override
			public void onSelect(String topic) {
				insertText(descriptionEdit, topic);
			}
		});
		mentionPopup.selectMore();}
	 }
	 
	
	/**
	 * Inserts at the selection end by rebuilding the whole text, moves the cursor past the insert
	 * and returns its start and end, e.g. "ab" inserted at 2 returns (2, 4).
	 */
	private IntPair insertText(EditText view, String text){
		int start = view.getSelectionEnd();
		StringBuilder sb = new StringBuilder(view.getText());
		sb.insert(start, text);
		view.setText(sb);
		view.setSelection(start + text.length());
		return new IntPair(start, start + text.length());
	}

}
