package milero.activity.share;

import android.view.ViewGroup;
import android.view.ViewTreeObserver;

// Stops the ad timer while the root view is more than 100px taller than the layout, restarts it otherwise.
class ShareTasksActivity$1 implements ViewTreeObserver.OnGlobalLayoutListener{

	ViewGroup layout;
	ShareTasksActivity activity;

	@Override
	public void onGlobalLayout() {
		// For example, a root of 1920 and a layout of 1100 differ by 820, which stops rotation; a
		// difference of 70 restarts it.
		if(layout.getRootView().getHeight() - layout.getHeight() > 100){
			activity.stopAdTimer();
		}else{
			activity.startAdTimer();
		}
	}
}
