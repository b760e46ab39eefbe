/*
 * Lists the downloadable camera modes and lets the user download each one and then open it. Each
 * row's state (0 none, 1 downloading, 2 open, 3 partly downloaded) is read from MediaCache at
 * construction and in refreshAll. A click on a row's price area either starts a download
 * (downloadItem) or, once the state is 2, unpacks the mode if needed and restarts CaptureActivity
 * (openCamera). Progress comes back through updateProgress, which redraws only the affected
 * visible row. For that redraw, setListView must be called before any progress update.
 */
package milero.mall;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.camera.anim.ApplicationUtils;
import com.camera.anim.MediaFiles;
import com.camera.anim.NetworkUtil;
import com.camera.anim.PrefsUtil;
import com.camera.anim.ToastUtil;
import com.camera.anim.ZipUtils;
import com.database.MediaCache;
import com.rensabex.CpuFeatures;
import com.ui.ProcessView;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import milero.activity.ActivityStack;
import milero.activity.CaptureActivity;
import milero.activity.R;
import milero.mall.download.DownloadManager;

/**
 * Rows are CameraItem objects kept in a raw List. Row order is fixed in the constructor.
 */
public class CameraModeAdapter extends BaseAdapter{
	private LayoutInflater inflater;
	private List items = new ArrayList();
	private Context context;
	private Handler handler;
	private ListView listView;
	/**
	 * These names are the item keys. They are used for cache lookups, download names, zip file
	 * names and the mode switch in openCamera.
	 */
	public static String panoramaName = "PanoramaCamera";
	public static String faceName = "FaceCamera";
	public static String videoRecName = "VideoRecCamera"; 
	public static String decolorName = "DecolorCamera";
	public static String tiltShiftName = "TiltShiftCamera";
	
	/**
	 * Every item is built with free set to true and given its cached state. The video recording
	 * item is created for all devices but is only listed when isBeforeJellyBean is false, so on
	 * older devices there are four rows and the face item is at position 0.
	 */
	public CameraModeAdapter(Context context, Handler handler){
		this.context = context;
		this.handler = handler;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		CameraItem item5 = new CameraItem(R.drawable.cameras_videorec_selector, videoRecName, this.context.getResources().getString(R.string.model_video), "VideoRecCamera is VideoRecCamera", true);
		refreshItemState(item5);
		CameraItem item1 = new CameraItem(R.drawable.cameras_face_selector, faceName, this.context.getResources().getString(R.string.capture_smile), "FaceCamera is FaceCamera", true);
		refreshItemState(item1);
		CameraItem item2 = new CameraItem(R.drawable.cameras_panorama_selector, panoramaName, this.context.getResources().getString(R.string.capture_panorama), "ParoramaCamera is Parorama", true);
		refreshItemState(item2);
		CameraItem item3 = new CameraItem(R.drawable.cameras_decolor_selector, decolorName, this.context.getResources().getString(R.string.capture_decolor), "DecolorCamera is DecolorCamera", true);
		refreshItemState(item3);
		CameraItem item4 = new CameraItem(R.drawable.cameras_tiltshift_selector, tiltShiftName, this.context.getResources().getString(R.string.capture_tiltshift_f), "TiltShiftCamera is TiltShiftCamera", true);
		refreshItemState(item4);
		
	    if (!ApplicationUtils.isBeforeJellyBean()) {
	    	items.add(item5);
	    }
	 	items.add(item1);
		items.add(item2);
		items.add(item3);
		items.add(item4);
	}
	
	/**
	 * Treats each map entry as downloaded amount (key) and total (value). The key is summed, and
	 * total is taken from the last entry the iterator visits. For example, {40:100} gives progress
	 * 40 and state 3, {100:100} gives state 2, and an empty map or a zero total gives state 0 with
	 * progress 0.
	 */
	private void refreshItemState(CameraItem item){
		Map downloadState = MediaCache.getInstance().getDownloadProgressByName(item.getKey());
		int downloaded = 0;
		int total = 0;
		if (downloadState.size() > 0) {
			for (Iterator it = downloadState.entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				downloaded += (Integer) entry.getKey();
				total = (Integer) entry.getValue();
			}
		}
		if (total > 0) {
			// The float cast keeps the ratio from being truncated to 0 by integer division before
			// it is scaled to a percentage.
			int progress = (int) ((downloaded/(float)total) * 100);
			if(downloaded > 0 && downloaded < total)
				item.setState(3);
			else if(downloaded > 0 && downloaded == total)
				item.setState(2);
			else
				item.setState(0);
			item.setProgress(progress);
		} else {
			item.setState(0);
			item.setProgress(0);
		}
		
	}
	/**
	 * Re-reads every item's state from the cache but does not call notifyDataSetChanged, so the
	 * caller must redraw the list.
	 */
	public void refreshAll(){
		for(int i = 0; i < items.size(); i ++){
			CameraItem item = (CameraItem) items.get(i);
			refreshItemState(item);
		}
	}
	
	/**
	 * Needed by refreshItemView, which looks up row views through this ListView.
	 */
	public void setListView(ListView listview){
		this.listView = listview;
	}
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.mall_goods_cameras_item, parent, false);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.camera_iv);
			holder.title = (TextView) convertView.findViewById(R.id.title_tv);
			holder.description = (TextView) convertView.findViewById(R.id.descrpt_tv);
			holder.priceText = (TextView) convertView.findViewById(R.id.free_tv);
			holder.freeLayout = (RelativeLayout) convertView.findViewById(R.id.free_rl);
			holder.progressView = (ProcessView) convertView.findViewById(R.id.process_view);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// states: 0 none, 1 downloading, 2 open, 3 partly downloaded
		if(((CameraItem)items.get(position)).getState() == 0 || ((CameraItem)items.get(position)).getState() == 2){
			holder.progressView.setVisibility(View.GONE);
			convertView.setBackgroundResource(R.drawable.cameras_item_bg_selecter);
		}
		else{
			holder.progressView.setVisibility(View.VISIBLE);
			int color = context.getResources().getColor(R.color.color_white);
			int fcolor = context.getResources().getColor(R.color.color_sky_blue);
			holder.progressView.setColors(color,fcolor);
			holder.progressView.setProgress(((CameraItem)items.get(position)).getProgress());
		}
		holder.icon.setImageResource(((CameraItem)items.get(position)).getIconRes());
		// The icon is enabled only when the mode is ready to open.
		if(((CameraItem)items.get(position)).getState() != 2){
			holder.icon.setEnabled(false);
		}
		else{
			holder.icon.setEnabled(true);
		}
		holder.title.setText(((CameraItem)items.get(position)).getTitle());
		holder.description.setText(((CameraItem)items.get(position)).getDescription());
		// Only an active download (state 1) disables the price button. A partial download (state
		// 3) can be clicked again to resume or restart.
		if(((CameraItem)items.get(position)).getState() == 1){
			holder.freeLayout.setEnabled(false);
			holder.priceText.setEnabled(false);
		}else{
			holder.freeLayout.setEnabled(true);
			holder.priceText.setEnabled(true);
		}
		if(((CameraItem)items.get(position)).getState() == 2){
			holder.priceText.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.btn_fee_bg));
			holder.priceText.setText(R.string.open);	
			holder.priceText.setTextColor(context.getResources().getColor(R.color.color_sky_blue));
		}
		else{
			holder.priceText.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.btn_free_bg));
			if(((CameraItem)items.get(position)).isFree()){
				holder.priceText.setText(R.string.free);
			}else{
				holder.priceText.setText("$1.0");
			}
			if(((CameraItem)items.get(position)).getState() == 1){
				holder.priceText.setTextColor(context.getResources().getColor(R.color.color_gray_light));
			}else{
				holder.priceText.setTextColor(context.getResources().getColor(R.color.color_orange));
			}
		}
   
		// A new listener is attached on every bind, so the captured position always matches the
		// current row.
		holder.freeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(getItemState(position) == 2){
					openCamera(position);
				}else{
					// The row is only marked as downloading, and redrawn, when downloadItem
					// reports that it started something.
					if(downloadItem(position)){
						((CameraItem)items.get(position)).setState(1);
						notifyDataSetChanged();
					}
				}
			}
		});
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});
		return convertView;
	}

	/**
	 * Reads the state at click time rather than the value captured when the view was bound.
	 */
	private int getItemState(int position) {
		return ((CameraItem) items.get(position)).getState();
	}
	/**
	 * Returns false only when there is no network connection; it returns true otherwise, even if
	 * the package lookup throws. Restricted keys get a real download into the cameras directory,
	 * with a URL such as baseUrl + "12/armeabi-v7a/FaceCamera.zip" for versionCode 12. Other keys
	 * get a locally generated progress sequence instead.
	 */
	private boolean downloadItem(int position){
		boolean isNetworkConnected = NetworkUtil.isConnected(context);
		if(isNetworkConnected){
			final String key = ((CameraItem)items.get(position)).getKey();
			if(ApplicationUtils.isRestrictedMallItem(key)){
				try {
					int appVerCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
					String url =
						DownloadManager.baseUrl + appVerCode + File.separator + CpuFeatures.getAbi() + File.separator + key + ".zip";
					DownloadManager.getInstance().startDownload(url, key, new File(MediaFiles.getCamerasDir()));
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}else{
				// simulated download progress for items that need no download
				new Thread(new Runnable() {
					@Override
					public void run() {
						// Sends 100 messages about 50 ms apart, about five seconds in all. Each
						// one has what 1 and progress 1 to 99 in arg2, and the last has what 2
						// with arg2 100. Every message carries the item key under "downname" and
						// arg1 0.
						for (int i = 1; i < 101; i++) {
							try {
								Thread.sleep(50);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							Message msg = new Message();
							msg.what = 1;
							msg.arg1 = 0;
							msg.arg2 = i;
							if (msg.arg2 == 100) {
								msg.what = 2;
							}
							msg.getData().putString("downname", key);
							handler.sendMessage(msg);
						}
					}
				}).start();
				// Stores a single entry of 1 to 100 for this key in the cache right away, without
				// waiting for the generated sequence to finish.
				Map threadInfo = new ConcurrentHashMap();
				threadInfo.put(1, 100);
				MediaCache.getInstance().saveThreadLogs(key, "", threadInfo, 100, System.currentTimeMillis());
			}
			return true;
		}else{
			ToastUtil.show(context, context.getResources().getString(R.string.networkError), Toast.LENGTH_LONG);
			return false;
		}
		
	}
	/**
	 * Restricted items are unzipped from the cameras directory into a folder named after the key
	 * before the mode is switched. Each key writes its own capture_mode number and then restarts
	 * CaptureActivity. An unknown key does nothing.
	 */
	private void openCamera(int position){
		String key = ((CameraItem)items.get(position)).getKey();
		if(ApplicationUtils.isRestrictedMallItem(key)){
			ZipUtils.unzipTo(new File(MediaFiles.getCamerasDir() + key + ".zip"), MediaFiles.getCamerasDir()+key+File.separator);
		}
		if(key.equals(panoramaName)){
			PrefsUtil.putInt("capture_mode", 1);
			ActivityStack.restartActivity(context, CaptureActivity.class);
		}
		else if(key.equals(faceName)){
			PrefsUtil.putInt("capture_mode", 7);
			ActivityStack.restartActivity(context, CaptureActivity.class);
		}
		else if(key.equals(videoRecName)){
			PrefsUtil.putInt("capture_mode", 10);
			ActivityStack.restartActivity(context, CaptureActivity.class);
		}
		else if(key.equals(decolorName)){
			PrefsUtil.putInt("capture_mode", 2);
			ActivityStack.restartActivity(context, CaptureActivity.class);
		}
		else if(key.equals(tiltShiftName)){
			PrefsUtil.putInt("capture_mode", 5);
			ActivityStack.restartActivity(context, CaptureActivity.class);
		}
	}
	/**
	 * Updates only the first item whose key matches. Below 100 the item is marked downloading (1),
	 * and at 100 or above it is marked ready to open (2). Only that row's view is touched, rather
	 * than the whole list being rebuilt.
	 */
	protected void updateProgress(String downName, int progress) {
		for(int j = 0; j < items.size(); j ++){
			if(((CameraItem)items.get(j)).getKey().equals(downName)){
				((CameraItem)items.get(j)).setProgress(progress);
				if(progress < 100){
					((CameraItem)items.get(j)).setState(1);
				}
				else{
					((CameraItem)items.get(j)).setState(2);
				}
				refreshItemView(j);
				break;
			}
		}
	}
	
	/**
	 * The child index is relative to the first visible row. For example, item 4 with first visible
	 * position 2 is child 2. An off-screen item gives a null child and is skipped, and its new
	 * state is shown when getView binds it later.
	 */
	private void refreshItemView(int itemIndex) {
		int firstVisiblePos = listView.getFirstVisiblePosition();// 获得当前第一项的position  
		View immutableView = listView.getChildAt(itemIndex - firstVisiblePos);
		if(immutableView != null){
			int progress = ((CameraItem)items.get(itemIndex)).getProgress();
			ViewHolder viewHolder = (ViewHolder) immutableView.getTag();
			if(viewHolder != null){
				// Applies the same styling as getView uses for state 2. The other branch matches
				// state 1.
				if(progress == 100){
					viewHolder.progressView.setVisibility(View.GONE);
					viewHolder.icon.setEnabled(true);
					viewHolder.priceText.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.btn_fee_bg));
					viewHolder.freeLayout.setEnabled(true);
					viewHolder.priceText.setEnabled(true);
					viewHolder.priceText.setText(R.string.open);	
					viewHolder.priceText.setTextColor(context.getResources().getColor(R.color.color_sky_blue));
				}else{
					viewHolder.progressView.setProgress(progress);
					viewHolder.progressView.invalidate();
					viewHolder.icon.setEnabled(false);
					viewHolder.freeLayout.setEnabled(false);
					viewHolder.priceText.setEnabled(false);
					viewHolder.priceText.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.btn_free_bg));
					if(((CameraItem)items.get(itemIndex)).isFree()){
						viewHolder.priceText.setText(R.string.free);
					}else{
						viewHolder.priceText.setText("$1.0");
					}
					viewHolder.priceText.setTextColor(context.getResources().getColor(R.color.color_gray_light));
				}
			}
		}
	}

	/**
	 * Caches a row's child views in the row's tag, so getView and refreshItemView avoid repeated
	 * findViewById calls.
	 */
	static class ViewHolder {
		ImageView icon;
		TextView title;
		TextView description;
		RelativeLayout freeLayout;
		ProcessView progressView;
		TextView priceText;
	}

	/**
	 * Mutable row model. State and progress start at 0 and are changed only through their setters
	 * by the adapter.
	 */
	private class CameraItem {
		private int iconRes;
		private String key;
		private String title;
		private String description;
		private boolean free;
		private int state;
		private int progress;
		
		public CameraItem(int iconRes, String key, String title, String description, boolean free){
			this.iconRes = iconRes;
			this.key = key;
			this.title = title;
			this.description = description;
			this.free = free;

		}
		
		public int getIconRes() {
			return iconRes;
		}

		public String getKey() {
			return key;
		}
		public String getTitle(){
			return title;
		}
		public String getDescription(){
			return description;
		}
		public boolean isFree(){
			return free;
		}
		public int getState() {
			return state;
		}

		public void setState(int state) {
			this.state = state;
		}

		public int getProgress() {
			return progress;
		}

		public void setProgress(int progress) {
			this.progress = progress;
		}
	}
}
