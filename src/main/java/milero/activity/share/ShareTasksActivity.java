/*
 * Shows the upload manager: a list of ShareTaskManager tasks with status, size, site and retry or
 * delete buttons, above a pager of advertisements that turns every five seconds. While the
 * activity is resumed, a receiver for task_state_changed redraws the list. The ad timer stops on
 * pause, while the email field is pressed, and while the root view is more than 100px taller than
 * the layout. uiHandler runs the UI work: message 0 turns the ad page, 1 replaces the ad list, 2
 * toasts a successful send and 3 scrolls to the uploading row. The timer task and the handler hold
 * the activity only weakly.
 */
package milero.activity.share;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.camera.anim.ApplicationUtils;
import com.camera.anim.FileUtils;
import com.camera.anim.ToastUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import milero.activity.ActivityStack;
import milero.activity.BaseActivity;
import milero.activity.R;
import milero.dialog.LoadingDialog;
import milero.share.ImageLoader;
import milero.share.ImageRequest;
import milero.share.ShareTaskManager;
import milero.share.sns.ShareListsHolder;
import milero.share.sns.ShareUtils;
import milero.share.serialization.EmailValidator;

import review.Advertisement;
import review.AdvertisementLoader;

import wshz.share.utils.ShareTask;

public class ShareTasksActivity extends BaseActivity implements OnClickListener, OnTouchListener{

	private NotificationManager notificationManager;
	private TaskAdapter taskAdapter;
	private ListView listView;
	private View noTaskIndicator;
	/**
	 * The last row drawn in the uploading state, or -1 if there has been none; message 3 scrolls
	 * to it.
	 */
	private int uploadingPosition = -1;
	private ShareTaskManager taskManager;
	private UploadListReceiver uploadReceiver;
	private ImageLoader thumbnailLoader;
	/**
	 * The advertisements the pager shows; message 1 replaces them all, and onDestroy clears them.
	 */
	private ArrayList adItems = new ArrayList();
	private ViewPager adPager;
	private AdPagerAdapter adAdapter;
	private AdvertisementLoader shareUploader;
	private Timer adTimer;
	private Handler uiHandler;
	private LoadingDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_upload_manager);
		ApplicationUtils.tileBackground(findViewById(R.id.activity_root));

		initState();
	}

	@Override
	protected void onDestroy() {

		// Releases the loader and recycles the cached ad bitmaps; adAdapter is nulled so a late
		// message 1 skips notifying it.
		if(thumbnailLoader != null){
			thumbnailLoader.release();
			thumbnailLoader = null;
		}
		if(adAdapter != null){
			adAdapter.recycleBitmaps();
			adAdapter = null;
		}
		adItems.clear();
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch(id){
		case 1:
			// Dialog id 1 is a loading dialog that cannot be cancelled, kept in progressDialog.
			progressDialog = new LoadingDialog(this,R.style.DialogStyle);
			progressDialog.setCancelable(false);
			dialog = progressDialog;
			break;
		default:
			break;
		}
		return dialog;
	}

	@SuppressWarnings("deprecation")
	private void initState(){
		adTimer = new Timer();
		// uiHandler must exist before the AdvertisementLoader it is given, and initViews runs
		// before startUpload so the pager and adapter are ready when ads arrive.
		uiHandler = new ActivityHandler(this);
		shareUploader = new AdvertisementLoader(this, uiHandler);

		taskManager = ShareTaskManager.getInstance(this);
		thumbnailLoader = new ImageLoader((new Handler()));
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		initViews();
		startUpload();
	}

	private void startUpload(){
		shareUploader.refreshAdvertisements();
	}

	@Override
	protected void onResume() {

		registerUploadReceiver();
		taskAdapter.notifyDataSetChanged();

		// The empty indicator follows the pending count, while the adapter's row count is the
		// total count.
		if(taskManager.getPendingCount() == 0){
			notificationManager.cancelAll();
			listView.setVisibility(View.GONE);
			noTaskIndicator.setVisibility(View.VISIBLE);
		}else{
			listView.setVisibility(View.VISIBLE);
			noTaskIndicator.setVisibility(View.GONE);
		}
		// Message 3 comes 200 ms later and scrolls to uploadingPosition, which getView sets while
		// drawing an uploading row.
		uiHandler.sendEmptyMessageDelayed(3, 200L);

		super.onResume();
	}

	private void initViews(){
		findViewById(R.id.upload_capture_butn).setOnClickListener(this);
		findViewById(R.id.upload_clear_list_butn).setOnClickListener(this);

		noTaskIndicator = findViewById(R.id.upload_no_task_indicator);
		listView = (ListView)findViewById(R.id.upload_list);
		taskAdapter = new TaskAdapter();
		listView.setAdapter(taskAdapter);

		adPager = (ViewPager)findViewById(R.id.upload_ad_pager);
		adAdapter = new AdPagerAdapter();
		adAdapter.activity = this;
		adAdapter.bitmapCache = new HashMap();
		adPager.setAdapter(adAdapter);
		LayoutListener layoutListener = new LayoutListener();
		layoutListener.layout = (ViewGroup)findViewById(R.id.activity_root);
		layoutListener.activity = this;
		layoutListener.layout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
	}

	// Stops the ad timer while the root view is more than 100px taller than the layout, restarts it otherwise.
	private static class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener{

		ViewGroup layout;
		ShareTasksActivity activity;

		@Override
		public void onGlobalLayout() {
			// This runs on every layout pass, and startAdTimer replaces any running timer, so each
			// pass also restarts the five-second countdown.
			if(layout.getRootView().getHeight() - layout.getHeight() > 100){
				activity.stopAdTimer();
			}else{
				activity.startAdTimer();
			}
		}
	}

	@Override
	protected void onPause() {

		unregisterUploadReceiver();
		stopAdTimer();

		super.onPause();
	}

	private void registerUploadReceiver(){
		// A new receiver is made on each resume, matching the unregister in onPause.
		uploadReceiver = new UploadListReceiver();

		IntentFilter filter = new IntentFilter();
		filter.addAction("task_state_changed");
		registerReceiver(uploadReceiver, filter);
	}

	private void unregisterUploadReceiver(){
		if(uploadReceiver != null){
			unregisterReceiver(uploadReceiver);
		}
	}

	public class UploadListReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {

			taskAdapter.notifyDataSetChanged();

			// Notifications are cancelled only when the manager holds no tasks at all.
			if(taskAdapter.getCount() == 0){
				notificationManager.cancelAll();
			}
		}
	}

	@Override
	public void onClick(View v) {

		switch(v.getId()){

		case R.id.upload_capture_butn:
			ActivityStack.finishAllOf(ShareTasksActivity.class);
			finish();
			break;
		case R.id.upload_clear_list_butn:
			// Removes succeeded tasks from the manager, then redraws the list.
			taskManager.clearSucceededTasks();
			notificationManager.cancelAll();
			taskAdapter.notifyDataSetChanged();
			break;
		}
	}

	/**
	 * Caches a row's child views in its tag so reused rows skip findViewById.
	 */
	private static class ViewHolder{
		ImageView thumb;
		ImageView indicator;
		TextView nameText;
		TextView sizeText;
		TextView siteText;
		Button retryButton;
		Button deleteButton;
		ProgressBar progressBar;
	}

	private class TaskAdapter extends BaseAdapter implements OnClickListener{

		@Override
		public int getCount() {

			// Rows map one-to-one to task indices in the manager, so getItem and getItemId just
			// return the position.
			return taskManager.getTotalCount();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			if(convertView == null){
				holder = new ViewHolder();
				convertView = LayoutInflater.from(ShareTasksActivity.this).inflate(R.layout.item_upload_manager, null);

				holder.thumb = (ImageView)convertView.findViewById(R.id.task_thumb);
				holder.nameText = (TextView)convertView.findViewById(R.id.task_image_name);
				holder.sizeText = (TextView)convertView.findViewById(R.id.task_image_size);

				holder.progressBar = (ProgressBar)convertView.findViewById(R.id.task_progress);
				holder.siteText = (TextView)convertView.findViewById(R.id.task_site_name);
				holder.indicator = (ImageView)convertView.findViewById(R.id.task_indicater);
				holder.retryButton = (Button)convertView.findViewById(R.id.butn_retry);
				holder.deleteButton = (Button)convertView.findViewById(R.id.butn_delete);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}

			// Each button carries its row position in its tag for onClick; this is set on every
			// call because rows are reused.
			holder.retryButton.setTag(position);
			holder.retryButton.setOnClickListener(this);
			holder.deleteButton.setTag(position);
			holder.deleteButton.setOnClickListener(this);

			ShareTask task = taskManager.getTask(position);

			if(task != null){
				switch(task.getTaskState()){

				case -1: // failed
					holder.progressBar.setVisibility(View.GONE);
					holder.indicator.setVisibility(View.VISIBLE);
					holder.indicator.setImageResource(R.drawable.share_fail);
					holder.retryButton.setVisibility(View.VISIBLE);
					// Size is whole KB below 1024 KB, otherwise MB to two decimals: 500,000 bytes
					// gives 488KB, and 3,500,000 bytes gives 3417 KB, shown as 3.34MB.
					int sizeFile = task.getRealSize()/1024;
					if(sizeFile<1024){
						holder.sizeText.setText(sizeFile+"KB");
					}else{
						holder.sizeText.setText(String.format("%.2f",sizeFile/1024f)+"MB");
					}
					holder.sizeText.setVisibility(View.VISIBLE);
					break;
				case 2: // waiting
					holder.progressBar.setVisibility(View.GONE);
					holder.indicator.setVisibility(View.VISIBLE);
					holder.indicator.setImageResource(R.drawable.upload_manager_wait);
					holder.retryButton.setVisibility(View.GONE);
					holder.sizeText.setVisibility(View.GONE);
					break;
				case 0: // uploading
					holder.indicator.setVisibility(View.GONE);
					holder.progressBar.setVisibility(View.VISIBLE);
					holder.retryButton.setVisibility(View.GONE);
					int sizeFile1 = task.getRealSize()/1024;
					if(sizeFile1<1024){
						holder.sizeText.setText(sizeFile1+"KB");
					}else{
						holder.sizeText.setText(String.format("%.2f",sizeFile1/1024f)+"MB");
					}
					holder.sizeText.setVisibility(View.VISIBLE);
					// Recorded for the scroll done by message 3.
					uploadingPosition = position;
					break;
				case 1: // succeeded

					holder.progressBar.setVisibility(View.GONE);
					holder.indicator.setVisibility(View.VISIBLE);
					holder.indicator.setImageResource(R.drawable.share_succ);
					holder.retryButton.setVisibility(View.GONE);
					int sizeFile2 = task.getRealSize()/1024;
					if(sizeFile2<1024){
						holder.sizeText.setText(sizeFile2+"KB");
					}else{
						holder.sizeText.setText(String.format("%.2f",sizeFile2/1024f)+"MB");
					}
					holder.sizeText.setVisibility(View.VISIBLE);
					break;

				}

				// The placeholder is set first so a reused row does not show the previous task's
				// image while the new thumbnail loads.
				holder.thumb.setImageResource(R.drawable.album_photo_bg);
				thumbnailLoader.load(new ImageRequest(holder.thumb, task.getSourceFilePath()));

				String filePath = task.getSourceFilePath();
				holder.nameText.setText(FileUtils.getFileName(filePath));
                // A negative index means the SNS name is unknown, and siteText is then
                // cleared.
                if(ShareUtils.getSnsIndex(task.getSnsName())>=0)
				holder.siteText.setText(ShareListsHolder.secondList[ShareUtils.getSnsIndex(task.getSnsName())]);
                else
				holder.siteText.setText("");
			}
		
			return convertView;
		}

		@Override
		public void onClick(View v) {
			// The tag is the row position set in getView.
			int index = (Integer)v.getTag();
			final ShareTask task = taskManager.getTask(index);

			if(task != null){
				switch(v.getId()){

				case R.id.butn_retry:
					// Retry applies only to failed tasks; with network type 0, a toast is shown
					// and the break leaves the switch without a redraw.
					if(task.getTaskState() == -1){
						if(ShareUtils.getNetworkType(ShareTasksActivity.this)==0){
                            ToastUtil.show(getApplicationContext(), R.string.networkError, Toast.LENGTH_SHORT);
                            break;
                        }else{
                            // State 2 (waiting) is set before the thread starts, so the redraw
                            // below already shows the row as waiting; retryTask runs off the UI
                            // thread.
                            task.setTaskState(2);
                            Thread thread = new Thread(){
                            public void run() {
                            taskManager.retryTask(task);
                                }
                            };
                            thread.start();
                        }

					}
					taskAdapter.notifyDataSetChanged();
					break;
				case R.id.butn_delete:
					taskManager.removeTask(task);
					taskAdapter.notifyDataSetChanged();
					break;
				}
			}
		}
	}

	private class AdPagerAdapter extends PagerAdapter{

		ShareTasksActivity activity;
		private HashMap bitmapCache;

		@Override
		public int getCount() {
			return activity.adItems.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return (view == object);
		}

		@Override
		public void destroyItem(ViewGroup container, int position,
				Object object) {
			container.removeView((View)object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Each page is built on demand from adItems; the image is decoded from the ad's local
			// file once and then reused from bitmapCache unless it has been recycled.
			final Advertisement advertisement = (Advertisement)activity.adItems.get(position);
			View view = View.inflate(activity, R.layout.item_internal_advertisement, null);
			container.addView(view);

			ImageView adImage = (ImageView)view.findViewById(R.id.ad_image);
			String path = advertisement.getLocalPath();
			Bitmap bitmap = (Bitmap)bitmapCache.get(path);
			if(bitmap == null || bitmap.isRecycled()){
				bitmap = BitmapFactory.decodeFile(path);
				bitmapCache.put(path, bitmap);
			}
			adImage.setImageBitmap(bitmap);


			final EditText emailEdit = (EditText)view.findViewById(R.id.ad_email);
			// Touches on the email field go to the activity's onTouch, which holds the ad timer
			// while the field is pressed.
			emailEdit.setOnTouchListener(activity);

			final Button submitButton = (Button)view.findViewById(R.id.ad_submit);
			submitButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View button) {

					String emailStr = emailEdit.getText().toString();
					// An invalid address only shows a toast; a valid one is sent through the
					// loader with the ad's id.
					if(emailStr == null || !EmailValidator.isValid(emailStr)){
						ToastUtil.show(activity, R.string.emailAddressIllegal, Toast.LENGTH_SHORT);
					}else{
						activity.shareUploader.sendEmail(emailStr, advertisement.getId());
						ToastUtil.show(activity, R.string.sendingEmail, Toast.LENGTH_LONG);
					}
				}
			});

			return view;
		}

		/**
		 * Recycles every cached bitmap not already recycled and empties the cache, so
		 * instantiateItem would decode the images again.
		 */
		public void recycleBitmaps(){
			Bitmap bitmap = null;
			final Set keys = bitmapCache.keySet();

			for(String key:(Set<String>)keys){
				bitmap = (Bitmap)bitmapCache.get(key);
				if(bitmap != null && !bitmap.isRecycled()){
					bitmap.recycle();
				}
			}

			bitmapCache.clear();
		}

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		switch(v.getId()){

		case R.id.ad_email:

			int action = event.getAction();
			if(action == MotionEvent.ACTION_DOWN){
				stopAdTimer();
			}
			else if(action == MotionEvent.ACTION_UP){
				startAdTimer();
			}
			break;
		}
		// Returning false leaves the touch to the EditText, so focus and the cursor still work.
		return false;
	}

	/**
	 * Any running timer is cancelled first, so at most one AdAdvanceTask is scheduled; the first
	 * advance comes 5 s after this call, then every 5 s.
	 */
	final void startAdTimer(){
		if(adTimer != null){
			stopAdTimer();
		}

		adTimer = new Timer();
		adTimer.schedule(new AdAdvanceTask(this),
				5000, 5000);
	}

	final void stopAdTimer(){
		if(adTimer != null){
			// A cancelled Timer cannot schedule again, so the field is nulled and startAdTimer
			// makes a new one.
			adTimer.cancel();
			adTimer.purge();
			adTimer = null;
		}
	}

	private void advanceAd(){
		// This runs on the timer thread, so it only posts message 0, and the handler wraps the
		// index: with 3 ads and page 2 showing, arg1 3 becomes page 0.
		int m_cur=adPager.getCurrentItem()+1;
		Message msg = uiHandler.obtainMessage(0);
		msg.arg1 = m_cur;
		msg.sendToTarget();
	}

	private static class AdAdvanceTask extends TimerTask{

		/**
		 * Weak so a pending timer tick does not keep a destroyed activity alive; ticks after it is
		 * collected do nothing.
		 */
		private WeakReference activityRef;

		AdAdvanceTask(ShareTasksActivity activity){
			activityRef = new WeakReference(activity);
		}

		@Override
		public void run() {
			ShareTasksActivity activity = (ShareTasksActivity)activityRef.get();

			if(activity != null){
				activity.advanceAd();
			}
		}
	}

	private static class ActivityHandler extends Handler{

		/**
		 * Weak for the same reason; messages that arrive after the activity is collected are
		 * ignored.
		 */
		private WeakReference activityRef;

		public ActivityHandler(ShareTasksActivity activity){
			activityRef = new WeakReference(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ShareTasksActivity activity = (ShareTasksActivity)activityRef.get();

			if(activity != null){
				switch(msg.what){

				case 1:
					// The loaded advertisements replace the pages; the pager shows only when
					// there are some.
					activity.adItems.clear();
					if(msg.obj != null){
						activity.adItems.addAll((ArrayList)msg.obj);
					}
					if(activity.adAdapter != null){
						activity.adAdapter.notifyDataSetChanged();
						activity.adPager.setVisibility(activity.adItems.size() > 0 ? View.VISIBLE : View.GONE);
					}
					break;
				case 2:
					// Only a successful send is reported; an arg1 other than 1 shows nothing.
					boolean sucess = (msg.arg1 == 1);
					if(sucess){
                        ToastUtil.show(activity, R.string.sendSuccessfully, Toast.LENGTH_LONG);
					}
					break;
				case 0:
					int arg1 = msg.arg1;
					int itemCount = activity.adItems.size();
					if(itemCount> 0){
						// Smooth-scrolls to arg1 modulo the ad count; with no ads this is skipped,
						// which also avoids a modulo by zero.
						activity.adPager.setCurrentItem(((arg1 % itemCount)), true);
					}
					break;

				case 3:
					int position = activity.uploadingPosition;
					// If no uploading row has been drawn, the row count is used instead.
					if(position == -1){
						position = activity.taskAdapter.getCount();
					}
					activity.listView.clearFocus();
					activity.taskAdapter.notifyDataSetChanged();
					activity.listView.setSelection(position);
					break;
				}
			}
		}
	}
}
