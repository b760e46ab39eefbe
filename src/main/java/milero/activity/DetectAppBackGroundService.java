package milero.activity;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.camera.CameraController;

public class DetectAppBackGroundService extends Service {

	private volatile boolean stopped = false;
	private boolean started = false;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (started) {
			return super.onStartCommand(intent, flags, startId);
		}
		started = true;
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
	 * Returns true when the app's process is no longer in the foreground. (getRunningTasks lists
	 * only the app's own tasks since API 21, so it can't tell that another app is on top.)
	 */
	static public boolean isAppInBackground() {
		return !ActivityStack.isAppRunningForeground(WSApplication.getInstance());
	}
	

}
