/*
 * Lists the filters of one package, each with a demo image and a button that downloads the filter
 * or, once downloaded, opens it in the camera. addItem builds each row, taking its state and
 * progress from download progress saved in MediaCache. A tap starts a download through
 * DownloadManager into a per-package folder. updateProgress and downloadFailed then update the
 * matching item and redraw only its visible row through refreshItemView. That redraw needs the
 * ListView given through setListView. States run 0 not downloaded, 1 downloading, 2 downloaded and
 * 3 partly downloaded, and getView and refreshItemView turn them into button text, colours and the
 * progress view.
 */
package milero.mall;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.database.MediaCache;
import com.garnobex.EffectManager;
import com.ui.ProcessView;
import com.camera.anim.BitmapUtils;
import com.camera.anim.MediaFiles;
import com.camera.anim.NetworkUtil;
import com.camera.anim.PrefsUtil;
import com.camera.anim.ToastUtil;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import milero.activity.ActivityStack;
import milero.activity.CaptureActivity;
import milero.activity.R;
import milero.mall.download.DownloadManager;

public class PersonalFiltersAdapter extends BaseAdapter {
	private Context context;
	private ListView listView;
	private Handler handler;
	private LayoutInflater inflater;

	/**
	 * items and bitmaps are kept index-aligned: entry i of bitmaps is a soft reference to the demo
	 * image of entry i of items, so both are only appended together.
	 */
	private List items = new ArrayList();
	private List bitmaps = new ArrayList();
	private int packageId = 0;
	private File filterDir;
	private String downloadUrlPrefix;
	
	/**
	 * Creates the package folder and its filter_<id> subfolder used as the download target. mkdir
	 * creates one level only, so the filters root must already exist for these to be made.
	 */
	public PersonalFiltersAdapter(Context context,Handler handler,int packageId,String downloadUrlPrefix){
		super();
		this.context = context;
		this.handler = handler;
		this.packageId = packageId;
		this.downloadUrlPrefix = downloadUrlPrefix;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	
		File file = new File(MediaFiles.getFiltersDir() + packageId);
		if(!file.exists()){
			file.mkdir();
		}
		filterDir = new File(MediaFiles.getFiltersDir() + packageId + File.separator + "filter_" + packageId);
		if(!filterDir.exists()){
			filterDir.mkdir();
		}
	}

	/**
	 * A reference cleared by the garbage collector yields null, which is passed to
	 * BitmapUtils.recycleBitmap like any other.
	 */
	public void recycleBitmaps(){
		for (Iterator iterator = bitmaps.iterator(); iterator.hasNext();) {
			SoftReference reference = (SoftReference) iterator.next();
			if(reference != null){
				BitmapUtils.recycleBitmap((Bitmap) reference.get());
			}
		}
	}
	
	/**
	 * Must be set before updateProgress or downloadFailed runs, since refreshItemView reads this
	 * list view.
	 */
	public void setListView(ListView listView){
		this.listView = listView;
	}
	
	/**
	 * Each saved progress entry maps completed bytes to file size: the keys are summed and the
	 * file size is taken from the last entry. For entries 300→1000 and 200→1000, completesize is
	 * 500 and filesize 1000, giving progress 50 and state 3.
	 */
	private void refreshItemState(FilterItem item){
		int filesize = 0;
		int completesize = 0;
		
		Map map = MediaCache.getInstance().getDownloadProgressByName(item.getName());
		if(map.size() > 0){
			for (Iterator iterator = map.entrySet().iterator(); iterator.hasNext();) {
				Map.Entry entry = (Map.Entry) iterator.next();
				completesize += ((Integer)entry.getKey()).intValue();
				filesize = (Integer)entry.getValue();
			}
		}

		if(filesize > 0){
			// The float division keeps fractions before truncation, for example 333 of 1000 gives
			// 33; completesize equal to filesize gives 100 and state 2.
			int progress = (int) (((float)completesize / filesize) * 100);
			if(completesize > 0 && completesize < filesize){
				item.setState(3);
			}else if(completesize > 0 && completesize == filesize){
				item.setState(2);
			}else{
				item.setState(0);
			}
			item.setProgress(progress);
		}else{
			item.setState(0);
			item.setProgress(0);
		}
	}
	
	/**
	 * The demo image path is <filters root><id>/demo_<id>/<name>.png. decodeFile returns null when
	 * the file is missing, and that null is stored like a cleared reference.
	 */
	public void addItem(String name,String descript){
		Bitmap bitmap = null;
		String path = MediaFiles.getFiltersDir() + packageId + File.separator + "demo_" + packageId + 
			File.separator + name + ".png";
		FilterItem filterItem = new FilterItem(name,descript);
		refreshItemState(filterItem);
		items.add(filterItem);

		BitmapFactory.Options options = new BitmapFactory.Options();
		// RGB_565 uses two bytes per pixel, half of ARGB_8888, with no alpha.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		try{
			bitmap = BitmapFactory.decodeFile(path,options);
			bitmaps.add(new SoftReference(bitmap));
		}catch(OutOfMemoryError e){
			// A null reference is still added so bitmaps stays aligned with items.
			bitmaps.add(new SoftReference(null));
		}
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

	
	static class PersonalFilterHolder {
		ImageView filterIcon;
		TextView titleView;
		TextView openView;
		RelativeLayout openLayout;
		ProcessView processView;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		PersonalFilterHolder personalFilterHolder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.mall_personal_filters_item, parent,false);
			personalFilterHolder = new PersonalFilterHolder();
			
			personalFilterHolder.filterIcon = (ImageView) convertView.findViewById(R.id.filter_iv);
			personalFilterHolder.titleView = (TextView)convertView.findViewById(R.id.title_tv);
			personalFilterHolder.openView = (TextView) convertView.findViewById(R.id.open_tv);
			personalFilterHolder.openLayout = (RelativeLayout) convertView.findViewById(R.id.open_rl);
			personalFilterHolder.processView = (ProcessView) convertView.findViewById(R.id.process_view);
			
			convertView.setTag(personalFilterHolder);
		}else {
			personalFilterHolder = (PersonalFilterHolder) convertView.getTag();
		}


		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		try{
			// When the soft reference was cleared, the image is decoded again and cached at the
			// same index; on OutOfMemoryError the icon keeps whatever the reused row showed.
			Bitmap bitmap = (Bitmap)((SoftReference)bitmaps.get(position)).get();
			if(bitmap == null){
				bitmap = BitmapFactory.decodeFile(MediaFiles.getFiltersDir() + packageId + File.separator + "demo_" + packageId + 
						File.separator + ((FilterItem)items.get(position)).getName() + ".png",options);
				bitmaps.set(position, new SoftReference(bitmap));
			}
			personalFilterHolder.filterIcon.setImageBitmap(bitmap);
		}catch(OutOfMemoryError e){

		}

		personalFilterHolder.titleView.setText(((FilterItem)items.get(position)).getDescript());

		// States 0 and 2 hide the progress view; states 1 and 3 show it with the saved progress.
		if(((FilterItem)items.get(position)).getState() == 0 || ((FilterItem)items.get(position)).getState() == 2){
			personalFilterHolder.processView.setVisibility(View.GONE);
			convertView.setBackgroundResource(R.drawable.cameras_item_bg_selecter);
		}else{
			personalFilterHolder.processView.setVisibility(View.VISIBLE);
			personalFilterHolder.processView.setColors(context.getResources().getColor(R.color.color_white),
					context.getResources().getColor(R.color.color_sky_blue));
			personalFilterHolder.processView.setProgress(((FilterItem)items.get(position)).getProgress());
		}


		// The button is disabled only while a download runs, so a partly downloaded filter (state
		// 3) can be tapped to download again.
		if(((FilterItem)items.get(position)).getState() == 1){
			personalFilterHolder.openLayout.setEnabled(false);
			personalFilterHolder.openView.setEnabled(false);
		}else {
			personalFilterHolder.openLayout.setEnabled(true);
			personalFilterHolder.openView.setEnabled(true);
		}
		
		// Downloaded items show "open" in sky blue; all others show "free", grey while downloading
		// and orange otherwise.
		if(((FilterItem)items.get(position)).getState() == 2){
			personalFilterHolder.openView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.btn_fee_bg));
			personalFilterHolder.openView.setText(R.string.open);
			personalFilterHolder.openView.setTextColor(context.getResources().getColor(R.color.color_sky_blue));
		}else {
			personalFilterHolder.openView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.btn_free_bg));
			personalFilterHolder.openView.setText(R.string.free);
			if(((FilterItem)items.get(position)).getState() == 1){
				personalFilterHolder.openView.setTextColor(context.getResources().getColor(R.color.color_gray_light));
			}else{
				personalFilterHolder.openView.setTextColor(context.getResources().getColor(R.color.color_orange));
			}
		}

		final PersonalFilterHolder finalHolder = personalFilterHolder;
		personalFilterHolder.openLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A successful download start moves the item to state 1 and disables the button at
				// once, before any progress callback arrives.
				if(((FilterItem)items.get(position)).getState() == 2){
					openFilter(position);
				}else{
					if(downloadFilter(position)){
						((FilterItem)items.get(position)).setState(1);
						finalHolder.openLayout.setEnabled(false);
						finalHolder.openView.setEnabled(false);
						notifyDataSetChanged();
					}
				}
			}
		});
			
		return convertView;
	}
	
	/**
	 * The effect id and group id are derived from the package and row: package 3 at row 2 gives
	 * effect 4296 + 60 + 2 = 4358 and group 12003. Capture mode 0 is stored before CaptureActivity
	 * restarts.
	 */
	private void openFilter(int position){
        PrefsUtil.putInt("effect_type_id", 4296 + packageId * 20 + position);
        EffectManager.setGroupId(12000 + packageId);
        PrefsUtil.putInt("capture_mode", 0);
        ActivityStack.restartActivity(context, CaptureActivity.class);
	}
	
	/**
	 * Builds the url as prefix + name + ".zip", so a filter named warm is fetched from prefix +
	 * "warm.zip". Returns false with no message when the prefix is null, and shows a network error
	 * toast when offline.
	 */
	private boolean downloadFilter(int position){
		if(downloadUrlPrefix != null){
			if(NetworkUtil.isNetworkAvailable(context)){
				String url = downloadUrlPrefix + ((FilterItem)items.get(position)).getName() + ".zip";
				DownloadManager.getInstance().startDownload(
						url,((FilterItem)items.get(position)).getName(),filterDir);
				return true;
			}else{
				ToastUtil.show(context, context.getResources().getString(R.string.networkError),
					Toast.LENGTH_LONG);
			}
		}
		
		return false;
	}
	
	protected synchronized void updateProgress(String name,int progress){
		for (int i = 0; i < items.size(); i++) {
			// Only the first item with this name is updated, then the loop stops.
			if(!name.equals(((FilterItem)items.get(i)).getName())){
				continue;
			}

			((FilterItem)items.get(i)).setProgress(progress);
			// Any progress below 100 marks the item as downloading; 100 marks it downloaded.
			if(progress < 100){
				((FilterItem)items.get(i)).setState(1);
			}else{
				((FilterItem)items.get(i)).setState(2);
			}
			refreshItemView(i);
			break;
		}
	}
	
	/**
	 * The item whose download from url failed goes back to the state that its saved progress
	 * gives, so its button works again.
	 */
	protected synchronized void downloadFailed(String url){
		for (int i = 0; i < items.size(); i++) {
			FilterItem item = (FilterItem)items.get(i);
			// The item is found by rebuilding the same url that downloadFilter used, so both must
			// form it the same way.
			if(url.equals(downloadUrlPrefix + item.getName() + ".zip")){
				refreshItemState(item);
				refreshItemView(i);
				break;
			}
		}
	}
	
	/**
	 * Mutable model for one row; progress runs 0 to 100 and is set by refreshItemState and
	 * updateProgress.
	 */
	private class FilterItem{
		private String name;
		private String descript;
		private int progress = 0;
		// 0: not downloaded, 1: downloading, 2: downloaded, 3: partially downloaded
		private int state = 0;
		
		public FilterItem(String name,String descript){
			this.name = name;
			this.descript = descript;
		}
		
		public String getName(){
			return name;
		}
		
		public String getDescript(){
			return descript;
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
	
	private void refreshItemView(int position){
		// ListView children exist only for visible rows, so the child index is position minus the
		// first visible position: with row 4 first on screen, position 6 is child 2. Off-screen
		// rows return null and are drawn from the item on their next getView.
		int visiblePosition = listView.getFirstVisiblePosition();
		View view = listView.getChildAt(position - visiblePosition);
		if(view == null){
			return;
		}
		int progress = ((FilterItem)items.get(position)).getProgress();
		PersonalFilterHolder holder = (PersonalFilterHolder) view.getTag();
		if(holder == null){
			return;
		}
		// At 100 the row switches to its enabled "open" look; otherwise it shows the new progress
		// with a disabled grey "free" button.
		if(progress == 100){
			holder.processView.setVisibility(View.GONE);
			holder.openView.setText(R.string.open);
			holder.openLayout.setEnabled(true);
			holder.openView.setEnabled(true);
			holder.openView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.btn_fee_bg));
			holder.openView.setTextColor(context.getResources().getColor(R.color.color_sky_blue));
		}else{
			holder.processView.setProgress(progress);
			holder.processView.invalidate();
			holder.openView.setText(R.string.free);
			holder.openLayout.setEnabled(false);
			holder.openView.setEnabled(false);
			holder.openView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.btn_free_bg));
			holder.openView.setTextColor(context.getResources().getColor(R.color.color_gray_light));
		}
	}
}
