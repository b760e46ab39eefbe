/*
 * Keeps a saved list of image-sharing tasks and uploads them one at a time on a background worker
 * thread. Each task is keyed by its source path, SNS name and id joined together. A map holds the
 * tasks, a synchronized list holds their display order, and a queue holds the runnables waiting to
 * upload. addTask, addTasks and retryTask queue work and start ShareTaskService, and startSharing
 * starts the worker, which runs each queued task through runTask and processTask until the queue
 * is empty. Task states are 2 queued, 0 uploading, 1 succeeded and -1 failed, and the list is
 * saved as JSON in the private file tasks_cache.
 */
package milero.share;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.exif.ExifWrapper;
import com.camera.anim.BitmapUtils;
import com.camera.anim.FileUtils;
import com.camera.anim.ToastUtil;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import milero.activity.R;
import milero.activity.share.ShareTaskService;
import milero.share.sns.ShareUtils;
import milero.share.sns.SnsFactory;
import milero.share.sns.SnsShareBase;

import wshz.share.ShareHelper;
import wshz.share.utils.ShareTask;
import wshz.share.utils.SnsProtocol;

public class ShareTaskManager implements SnsProtocol {
	/**
	 * Single instance, built on the first getInstance call.
	 */
	private static ShareTaskManager instance;
	/**
	 * Maps each task key to its task; every upload step checks membership here to see whether the
	 * task is still wanted.
	 */
	private ConcurrentHashMap tasksByKey;
	/**
	 * Keys in display order, with tasks added at runtime placed at index 0; getTask indexes this
	 * list and writeTasksToCache saves in this order.
	 */
	private List keyOrder;
	/**
	 * Holds TaskRunnable entries; the worker drains it with remove() and stops when it is empty.
	 */
	private LinkedBlockingQueue taskQueue;
	private Context context;
	/**
	 * Read from the worker, timer and caller threads; several methods copy it to a local first, so
	 * a concurrent reset to null cannot fall between the check and the call.
	 */
	private volatile ShareHelper.ShareTaskListener listener;
	private List pendingTasks;
	private Handler handler;
	private boolean running;
	private WorkerThread worker;
	/**
	 * Running tallies updated on state changes; the public count getters scan the map instead of
	 * reading them.
	 */
	private AtomicInteger succeededCount;
	private AtomicInteger failedCount;
	
	private ShareTaskManager(Context context){
		tasksByKey = new ConcurrentHashMap();
		keyOrder = Collections.synchronizedList(new ArrayList());
		taskQueue = new LinkedBlockingQueue();
		pendingTasks = new ArrayList();
		// Handler() binds to the Looper of the thread that first calls getInstance, so that thread
		// needs one; ToastRunnable posts run there.
		handler = new Handler();
		running = true;
		succeededCount = new AtomicInteger();
		failedCount = new AtomicInteger();
		this.context = context;
		// Loading runs in the constructor, so the first getInstance call may queue restored tasks
		// and start ShareTaskService.
		reloadTasks();
	}
	
	public static synchronized ShareTaskManager getInstance(Context context) {
		if(instance == null) {
			// Stores the application context, so the long-lived instance keeps no shorter-lived
			// context.
			instance = new ShareTaskManager(context.getApplicationContext());
		}
		return instance;
	}
	
	public void reloadTasks(){
		loadTasksFromCache();
	}
	
	private void loadTasksFromCache(){
		String strTasks = null;
		try {
			strTasks = FileUtils.readFileText(context.getFileStreamPath("tasks_cache"));
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		// A read failure or a missing file loads nothing.
		if(strTasks == null)
			return;
		
		JSONArray jTasks = null;
		try {
			jTasks = new JSONArray(strTasks);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if(jTasks == null)
			return;
		else {
			int size = jTasks.length();
			// Each entry is parsed on its own; a missing field throws JSONException and skips only
			// that entry.
			for(int i=0; i<size; i++){
				try {
					JSONObject task = jTasks.getJSONObject(i);
					String src_filePath = task.getString("source_file_path");
					String sns_name = task.getString("sns_name");
					String status = task.getString("status");
					String location_name = task.getString("location_name");
					String latitude = task.getString("lat");
					String longitude = task.getString("long");
					String id = task.getString("id");
					ShareTask sTask = new ShareTask(src_filePath, sns_name, status, location_name, latitude, longitude, id);
					int state = task.getInt("task_state");
					// An upload cut off by the restart waits again.
					if(state == 0)
						state = 2;
					sTask.setTaskState(state);
					sTask.setRealSize(task.getInt("real_size"));
					String key = src_filePath + sns_name + id;
					// The first entry with a key wins, and tasks already in memory are not
					// replaced when reloadTasks runs again.
					if(!tasksByKey.containsKey(key)){
						// Removing before appending keeps each key once, and appending keeps the
						// order the file was saved in.
						keyOrder.remove(key);
						keyOrder.add(key);
						tasksByKey.put(key, sTask);
						// Only state 2 goes back in the queue; finished tasks are restored for
						// display and counted.
						if(state == 2)
							taskQueue.add(new TaskRunnable(sTask, this));
						else if(state == -1){
							if(tasksByKey.containsKey(key))
								failedCount.incrementAndGet();
						}
						else if(state == 1)
							succeededCount.incrementAndGet();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if(taskQueue.size() > 0)
				ShareTaskService.start(context);
		}
	}
	
	/**
	 * Rewrites the whole cache from keyOrder. The old file is deleted first, so with no tasks
	 * nothing is written and the next load restores nothing.
	 */
	private void writeTasksToCache(){
		JSONArray arrs = new JSONArray();
		//Clear old cache.
		FileUtils.deleteRecursively(context.getFileStreamPath("tasks_cache"));
		//Write tasks into a cache file.
		for(String key:(List<String>)keyOrder){
			ShareTask task = (ShareTask)tasksByKey.get(key);
			// A key whose map entry is gone is skipped.
			if(task != null) {
				arrs.put(taskToJson(task));
			}
		}
		//Saving tasks.
		if(arrs.length() > 0){
			try {
				FileUtils.writeFileText(context.getFileStreamPath("tasks_cache"), arrs.toString());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns null instead of a partly filled object when any put fails.
	 */
	private JSONObject taskToJson(ShareTask task){
		JSONObject tJson = new JSONObject();
		try {
			tJson.put("source_file_path", task.getSourceFilePath());
			tJson.put("sns_name", task.getSnsName());
			tJson.put("status", task.getStatus());
			tJson.put("task_state", task.getTaskState());
			tJson.put("real_size", task.getRealSize());
			tJson.put("lat", task.getLatitude());
			tJson.put("long", task.getLongitude());
			tJson.put("location_name", task.getLocationName());
			tJson.put("id", task.getId());
		} catch (JSONException e) {
			e.printStackTrace();
			tJson = null;
		}
		return tJson;
	}
	
	/**
	 * A duplicate key returns false and changes nothing. A new task goes to the front of keyOrder
	 * but the back of the queue, so the list shows it first while uploads run in the order they
	 * were added.
	 */
	public boolean addTask(ShareTask task) {
		String key = task.getSourceFilePath() + task.getSnsName() + task.getId();
		if(!tasksByKey.containsKey(key)){
			keyOrder.add(0, key);
			tasksByKey.put(key, task);
			taskQueue.add(new TaskRunnable(task, this));
			pendingTasks.add(0, task);
			
			ShareTaskService.start(context);//called cause there's new task.
			
			ShareHelper.ShareTaskListener currentListener = listener;
			if(currentListener != null){
				currentListener.onTaskAdded();
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Handles each task like addTask, but starts the service and calls onTaskAdded once, only when
	 * at least one task was new; an empty list returns false.
	 */
	public boolean addTasks(ArrayList tasks){
		if(tasks.size()  == 0){
			return false;
		}
		boolean bHandled = false;
		for(ShareTask task: (ArrayList<ShareTask>) tasks){
			String key = task.getSourceFilePath() + task.getSnsName() + task.getId();
			if(!tasksByKey.containsKey(key)){
				keyOrder.add(0, key);
				tasksByKey.put(key, task);
				taskQueue.add(new TaskRunnable(task, this));
				pendingTasks.add(0, task);
				bHandled = true;
			}
		}
		if(bHandled){
			ShareTaskService.start(context);//called cause there's new task.
			ShareHelper.ShareTaskListener currentListener = listener;
			if(currentListener != null){
				currentListener.onTaskAdded();
			}
		}
		return bHandled;
	}
	
	/**
	 * Decrements the failed tally and queues the task again; runTask still skips it unless its
	 * state is 2 when the worker reaches it.
	 */
	public void retryTask(ShareTask task) {
		failedCount.decrementAndGet();
		taskQueue.add(new TaskRunnable(task, this));
		pendingTasks.add(0, task);
		ShareTaskService.start(context);//called cause there's new task.
	}
	
	/**
	 * Counts every key in keyOrder, whatever the task's state.
	 */
	public int getPendingCount(){
		return keyOrder.size();
	}
	
	public int getTotalCount(){
		return tasksByKey.size();
	}
	
	/**
	 * Counts state-1 tasks by scanning the map; the loop is bounded by the size read before
	 * iterating.
	 */
	public int getSucceededCount() {
		int nCountTotal = tasksByKey.size();
		int nCountSucc = 0;
		Iterator it_entryset = tasksByKey.entrySet().iterator();
		for(int i=0; i<nCountTotal; i++) {
			ShareTask task = (ShareTask)((Map.Entry) it_entryset.next()).getValue();
			if(task.getTaskState() == 1) {
				nCountSucc++;
			}
		}
		return nCountSucc;
	}
	
	public int getFailedCount() {
		int nCountTotal = tasksByKey.size();
		int nCountFailed = 0;
		Iterator it_entryset = tasksByKey.entrySet().iterator();
		for(int i=0; i<nCountTotal; i++) {
			ShareTask task = (ShareTask)((Map.Entry) it_entryset.next()).getValue();
			if(task.getTaskState() == -1) {
				nCountFailed++;
			}
		}
		return nCountFailed;
	}
	
	/**
	 * With an empty queue it returns before storing the listener. If a worker is alive, only the
	 * listener is swapped and the queued tasks are left to that worker.
	 */
	public synchronized void startSharing(ShareHelper.ShareTaskListener listener) {
		if(listener == null) {
			throw new RuntimeException("ShareTaskListener mustn't be null");
		}
		if(taskQueue.size() == 0) {
			return;
		}
		this.listener = listener;
		if(worker != null && worker.isAlive()) {
			return;
		}
		worker = new WorkerThread();
		worker.start();
	}
	
	public void saveTasks(){
		writeTasksToCache();
	}
	
	public ShareTask removeTask(ShareTask task){
		ShareTask removeTask = null;
		String key = task.getSourceFilePath() + task.getSnsName() + task.getId();
		// Returns null for a task whose key is not listed.
		if(!keyOrder.contains(key)) {
			return null;
		} else {
			keyOrder.remove(key);
			removeTask = (ShareTask)tasksByKey.remove(key);
			
			int state = task.getTaskState();
			if(state == -1)
				failedCount.decrementAndGet();
			else if(state == 1)
				succeededCount.decrementAndGet();
			
			// A running upload is cancelled on a separate thread and marked -1. With the key
			// already gone from the map, processTask's post-upload branches skip it, so no finish
			// callback or count follows.
			if(state == 0){//Cancel uploading thread.
				new Thread(){
					@Override
					public void run() {
						SnsShareBase shareProvider = SnsFactory.getProviderByName(context, task.getSnsName());
						shareProvider.cancelUpload();
					}
				}.start();
				task.setTaskState(-1);//Set the task to fail status.
			}
			
			ShareHelper.ShareTaskListener currentListener = listener;
			if(currentListener != null) {
				currentListener.onTaskDeleted(task);
			}
			// Removal is saved at once; additions are saved only through saveTasks.
			writeTasksToCache();
			return removeTask;
		}
	}
	
	public void clearSucceededTasks() {
		// Index walk with i-- after each removal. With [A(1), B(1), C(2)], removing A at i=0
		// shifts B to index 0, and i-- makes the loop check it next.
		for(int i=0; i<keyOrder.size(); i++) {
			String key = (String)keyOrder.get(i);
			ShareTask task = (ShareTask)tasksByKey.get(key);
			if(task != null && task.getTaskState() == 1) {
				tasksByKey.remove(key);
				keyOrder.remove(i);
				i--;
			}
		}
		ShareHelper.ShareTaskListener currentListener = listener;
		if(currentListener != null) {
			currentListener.onAllTaskCleared();
		}
		succeededCount.set(0);;
		writeTasksToCache();
	}
	
	public ShareTask getTask(int pos) {
		// An index at or past the end returns null; a negative index throws from List.get.
		if(pos >= keyOrder.size()) {
			return null;
		}
		String key = (String) keyOrder.get(pos);
		return (ShareTask)tasksByKey.get(key);
	}
	
	/**
	 * Runs on the worker thread. It prepares the image, then uploads under a timeout. Each failure
	 * sets -1, calls onTaskFinished(false) and bumps failedCount only while the task is still in
	 * the map.
	 */
	private void processTask(ShareTask task) {
		String provider = task.getSnsName();
		String shareText = task.getStatus();
		String srcPath = task.getSourceFilePath();
		int orientation = 0;
		// For kanbox the original file is uploaded unchanged; other providers get their
		// orientation read and a scaled copy made.
		if(!provider.equals("kanbox")){
			orientation = ExifWrapper.readOrientation(srcPath);
			srcPath = ShareUtils.scaleImageForShare(srcPath);
		}
		File imageFile = new File(srcPath);
		// A missing file fails before any network check.
		if (!imageFile.exists()) {
			task.setTaskState(-1);
			if(listener != null) {
				listener.onTaskFinished(task, false);
			}
			if(tasksByKey.containsKey(task.getSourceFilePath() + task.getSnsName() + task.getId()))
				failedCount.incrementAndGet();
			return;
		}
		//Compressed pic bitmap according to sns provider's limitation.
		SnsShareBase shareEngine = SnsFactory.getProviderByName(context,provider);
		int netType = ShareUtils.getNetworkType(context);
		int maxSizeInKB = shareEngine.getMaxSize(netType);
		int srcSizeInKB = (int) (imageFile.length() / 1024);
		int quality = 100;
		int inSampleSize = 0;
		// Only files over the provider's limit for the current network are recompressed; otherwise
		// quality 100 and inSampleSize 0 go to getCachedImagePath.
		if(srcSizeInKB > maxSizeInKB){
			inSampleSize = 0;
			BitmapUtils.Size2 imageSize = BitmapUtils.getImageSize(srcPath);
			// Examples: netType 2 with 5000 KB gives 95, then 90 because it is above 4096; netType
			// 1 with 3000 KB gives 85; netType 0 keeps 100.
			switch(netType){
			case 2:
				quality = 95;
				if(srcSizeInKB > 4096)
					quality = 90;
				break;
			case 1:
				quality = 90;
				if(srcSizeInKB > 2048)
					quality = 85;
				break;
			case 0:
				break;
			default:
				break;
			}
			// Steps by pixel count: 3000x2000 = 6,000,000 is not below 5242880 but is below
			// 16777216, so inSampleSize is 4.
			if(imageSize.width * imageSize.height < 1363148.8 ){
				inSampleSize = 1;
			}else if(imageSize.width * imageSize.height < 5242880){
				inSampleSize = 2;
			}else if(imageSize.width * imageSize.height < 16777216){
				inSampleSize = 4;
			}else{
				inSampleSize = 8;
			}
		}
		
		if(!provider.equalsIgnoreCase("kanbox")){
			srcPath = ShareUtils.getCachedImagePath(srcPath, inSampleSize, quality, netType);
			// The source's EXIF orientation is written onto the prepared file only for values 2 to
			// 8.
			if(orientation > 1 && orientation < 9){
				ExifWrapper.setOrientation(srcPath, orientation);
			}
		}
		int realSize = (int) new File(srcPath).length();
		task.setRealFilePath(srcPath);
		task.setRealSize(realSize);
		int realSizeInKB = realSize /1024;

		// With no network the task fails after the image was already prepared; the toast goes
		// through handler rather than being shown from the worker.
		if(netType == 0){
			handler.post(new ToastRunnable(R.string.networkError, context));
			task.setTaskState(-1);
			if(listener != null) {
				listener.onTaskFinished(task, false);
			}
			if(tasksByKey.containsKey(task.getSourceFilePath() + task.getSnsName() + task.getId()))
				failedCount.incrementAndGet();
			return;
		}
		StringBuffer out_text = new StringBuffer(shareText);
		// A default description is added only when the text is empty and the provider is tencent
		// or sina; a topic suffix is appended in every case.
		if(out_text.toString().equals("")){
			if(provider.equals("tencent"))				
				out_text.append(context.getResources().getString(R.string.share_default_imgdesc_tencent));
			else if(provider.equals("sina"))
				out_text.append(context.getResources().getString(R.string.share_default_imgdesc_sina));
		}
		
		if(provider.equals("twitter") || (provider.equals("facebook") || provider.equals("tumblr"))){
			//Share to forign sns.
			out_text.append(context.getString(R.string.share_empty) + context.getString(R.string.app_topic_forgn_sns));
		}else{
			//Share to chinese sns.
			out_text.append(context.getString(R.string.share_empty) + context.getString(R.string.app_topic_china_sns));
		}

		Log.i("MileRo", task.toString());
		Timer timer = null;
		
		// Example: netType 1 at 800 KB gives 400 * 1000 = 400000 ms, and 150 KB gives 75000 ms,
		// below the default; 100 KB or less keeps 300000.
		int timeout = 300 * 1000;//TimeOut : 5min.
		if(netType == 1 && realSizeInKB > 100){
			timeout = realSizeInKB/2 * 1000;//Half a second per KB.
		}
		String key = task.getSourceFilePath() + task.getSnsName() + task.getId();
		// A task removed after it was dequeued is not uploaded and gets no callback.
		if(tasksByKey.containsKey(key)){
			timer = new Timer();
			timer.schedule(new TaskTimeout(task, this), timeout);
			task.setTaskState(0);
			if(listener != null)
				listener.onTaskStarted();
			boolean uploaded;
			try {
				uploaded = shareEngine.upload(out_text.toString(), srcPath, task, listener);
			} finally {
				// Cancelling in finally stops the timeout from firing after upload returns or
				// throws.
				timer.cancel();
			}
			if(uploaded){
				//Successfully uploaded.
				if(tasksByKey.containsKey(key)){
					// handleTimeout takes the same lock and checks state 0, so only one of success
					// and timeout reports the task.
					synchronized(task){
						if(task.getTaskState() == 0){
							task.setTaskState(1);
							if(listener != null) {
								listener.onTaskFinished(task, true);
							}
							succeededCount.incrementAndGet();
						}
					}
				}
			}else{
				//It failed to share, mark it as failure.
				if(tasksByKey.containsKey(key)){
					// As on success, a timeout or a removal may already have moved the task out of 0.
					synchronized(task){
						if(task.getTaskState() == 0){
							task.setTaskState(-1);
							if(listener != null) {
								listener.onTaskFinished(task, false);
							}
							if(tasksByKey.containsKey(task.getSourceFilePath() + task.getSnsName() + task.getId()))
								failedCount.incrementAndGet();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Processes only state-2 tasks still in the map. A RuntimeException turns the task into a
	 * failure if it was still queued or uploading, under the same task lock as the other
	 * finishers.
	 */
	private void runTask(final ShareTask task) {
		if(task == null) {
			return;
		}
		if(task.getTaskState() != 2){
			return;
		}
		String key = task.getSourceFilePath() + task.getSnsName() + task.getId();
		if(tasksByKey.containsKey(key)){
			try {
				processTask(task);
			} catch (RuntimeException e) {
				Log.e("MileRo", "Share task failed", e);
				synchronized(task){
					int state = task.getTaskState();
					if(state == 0 || state == 2){
						task.setTaskState(-1);
						failedCount.incrementAndGet();
						if(listener != null) {
							listener.onTaskFinished(task, false);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Timer job whose weak reference lets it do nothing once the manager is gone.
	 */
	private static class TaskTimeout extends TimerTask{
		private ShareTask task;
		private WeakReference managerRef;
		public TaskTimeout(ShareTask task, ShareTaskManager manager){
			this.task = task;
			this.managerRef = new WeakReference(manager);
		}
		@Override
		public void run() {
			ShareTaskManager manager = (ShareTaskManager) this.managerRef.get();
			if(manager != null){
				manager.handleTimeout(task);
			}
		}
	}
	
	/**
	 * Runs on the Timer thread. It cancels the provider's upload and marks the task failed only if
	 * it is still in the map; processTask then finds state -1 and reports nothing more.
	 */
	private void handleTimeout(ShareTask task){
		synchronized(task){
			if(task.getTaskState() != 0){
				return;
			}else{
				SnsShareBase shareProvider = SnsFactory.getProviderByName(context, task.getSnsName());
				shareProvider.cancelUpload();
				String key = task.getSourceFilePath() + task.getSnsName() + task.getId();
				if(tasksByKey.containsKey(key)){
					task.setTaskState(-1);
					failedCount.incrementAndGet();
					ShareHelper.ShareTaskListener currentListener = listener;
					if(currentListener != null){
						currentListener.onTaskFinished(task, false);
					}
				}
			}
		}
	}

	private class WorkerThread extends Thread {
		public void run() {
			while(running) {
				try {
					// remove() throws once the queue is empty. That exception is what ends the
					// worker, notifies the listener and stops the service.
					Runnable runnable = (Runnable) taskQueue.remove();
					runnable.run();
				} catch (Exception e) {
					// Under the lock of startSharing, which leaves a task queued meanwhile to this
					// worker.
					synchronized(ShareTaskManager.this) {
						// An exception thrown by a task also lands here; with tasks left, the loop
						// goes on.
						if(!taskQueue.isEmpty()) {
							continue;
						}
						if(listener != null) {
							listener.onAllTaskFinised();
						}
						// Clearing the listener means the next startSharing must supply one; the
						// service is stopped only here.
						listener = null;
						ShareTaskService.stop(context);//called when all tasks end.
					}
					break;
				}
			}
		}
	}
	
	/**
	 * Queue entry pairing a task with a weak reference to the manager, so a queued entry does not
	 * keep the manager alive.
	 */
	private static class TaskRunnable implements Runnable{
		private ShareTask task;
		private WeakReference managerRef;
		public TaskRunnable(ShareTask task, ShareTaskManager manager){
			this.task = task;
			this.managerRef = new WeakReference(manager);
		}
		@Override
		public void run() {
			ShareTaskManager manager = (ShareTaskManager) managerRef.get();
			if(manager != null){
				manager.runTask(task);
			}
		}
		
	}
	
	/**
	 * Resolves the string resource only when run, and shows nothing if the context has been
	 * collected.
	 */
	private static class ToastRunnable implements Runnable{
		private int resId;
		private WeakReference contextRef;
		public ToastRunnable(int resId, Context context){
			this.resId = resId;
			this.contextRef = new WeakReference(context);
		}
		@Override
		public void run() {
			Context context = (Context) contextRef.get();
			if(context != null){
				ToastUtil.show(context, resId, Toast.LENGTH_LONG);
			}
		}
		
	}
}
