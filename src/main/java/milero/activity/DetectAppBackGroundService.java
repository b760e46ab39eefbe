package milero.activity;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.camera.CameraController;

import java.util.List;

public class DetectAppBackGroundService extends Service {

	private boolean stopped = false;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				while(!stopped){
					 if(isAppInBackground()){ 
						 if(CameraController.getCamera()!=null){ 
							 if (!WSApplication.getInstance().loggingEnabled){ 
								 Intent backgroundunIntent = new Intent("notification_background"); 
								 sendBroadcast(backgroundunIntent);
								 WSApplication.getInstance().loggingEnabled = true;
							 } 
						 } 
					 }else{
						 WSApplication.getInstance().loggingEnabled = false; 
					 }
					 
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopped = true;
		WSApplication.getInstance().loggingEnabled = false;
	}

	/**
	 * Returns true when the top task belongs to another package.
	 */
	static public boolean isAppInBackground() {
		ActivityManager activityManager = (ActivityManager) WSApplication
				.getInstance().getSystemService(Context.ACTIVITY_SERVICE);

		try {
			List<ActivityManager.RunningTaskInfo> appProcesses = activityManager
					.getRunningTasks(1);
			if (appProcesses.isEmpty()) {
				return false;
			}
			String topActivityPackageName = appProcesses.get(0).topActivity
					.getPackageName();
			if (!topActivityPackageName.equals(WSApplication.getInstance()
					.getPackageName())) {
				return true;
			}
			return false;
		} catch (SecurityException e) {
			return false;
		}
	}
	

}
