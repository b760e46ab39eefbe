/*
 * Tracks two slots: a base CaptureOverlayPanel and one ClickableOverlay placed over it.
 * switchLayout toggles an overlay: the base panel is hidden while the overlay opens and is shown
 * again when it closes. switchModelLayout closes any overlay and replaces the base panel. Each
 * replaced or closed overlay is hidden and then released. setContainer must be called before a
 * switch method reaches the container.
 */
package milero.activity.capture;

import android.view.View;
import android.view.ViewGroup;

import com.camera.anim.FileLogger;

public class LayoutController {
	
	private ClickableOverlay currentLayout;
	private CaptureOverlayPanel modelLayout;
	private ViewGroup container; 
	
	public void switchLayout(ClickableOverlay toSwitch){
		
		if(toSwitch==null){
			return;
		}
		// A different overlay replaces the current one, which is hidden and released first; the
		// same overlay is kept, so the branches below toggle it.
		if(!toSwitch.equals(currentLayout)){
			
			if(currentLayout!=null){
				currentLayout.hide();
				currentLayout.release();
				currentLayout = null;
			}
		
			currentLayout = toSwitch;
		}
		 if (currentLayout == null) {
			if (modelLayout != null && !modelLayout.isShowing()) {
				modelLayout.show();
				container.setVisibility(View.VISIBLE);
			}
		} else if (!currentLayout.isShowing()) {// not shown yet: open it
			if (modelLayout != null) {
				modelLayout.hide();
				// These four overlay types hide the container while open; any other type leaves it
				// visible.
				if (toSwitch instanceof ModelSelectLayout
						|| toSwitch instanceof MultiGridSettingsPanel
						|| toSwitch instanceof EffectPanel
						|| toSwitch instanceof FragmentLayout) {
					container.setVisibility(View.GONE);
				} else {
					container.setVisibility(View.VISIBLE);
				}

			}
			currentLayout.show();
		} else {// already shown: close it
			currentLayout.hide();
			currentLayout.release();
			currentLayout = null;
			// Closing an overlay shows the base panel and the container again if the panel was
			// hidden.
			if (modelLayout != null && !modelLayout.isShowing()) {
				modelLayout.show();
				container.setVisibility(View.VISIBLE);
			}
		}
		 
	}
	
	public void switchModelLayout(CaptureOverlayPanel toSwitch){
		FileLogger.verbose("LayoutControl", "switchModelLayout");
		if(toSwitch==null){
			return;
		}
		// Any open overlay is closed before the base panel changes.
		if(currentLayout!=null){
			currentLayout.hide();
			currentLayout.release();
			currentLayout = null;
		}
		// Compared by identity: the same panel is only re-shown if hidden, while a different one
		// replaces the old panel, which is hidden and released.
		if(modelLayout==toSwitch){
			if(!modelLayout.isShowing()){
				modelLayout.show();
				container.setVisibility(View.VISIBLE);
			}
		}else{
			if(modelLayout!=null){
				modelLayout.hide();
				modelLayout.release();
				modelLayout = null;
			}
			
			modelLayout = toSwitch;
			modelLayout.show();
			container.setVisibility(View.VISIBLE);
		}

	}
	
	
	public void clear(){
		if(currentLayout!=null){
			// Animation is turned off before each hide here; afterwards both slots are null, so
			// the next switch starts from an empty state.
			currentLayout.setAnimationEnabled(false);
			currentLayout.hide();
			currentLayout.release();
			currentLayout = null;
		}
		if(modelLayout!=null){
			modelLayout.setAnimationEnabled(false);
			modelLayout.hide();
			modelLayout.release();
			modelLayout = null;
		}
	}
	
	public CaptureOverlayPanel getModelLayout(){
		return modelLayout;
	}
	
	public ClickableOverlay getLayout(){
		return currentLayout;
	}
	
	public void setContainer(ViewGroup c){
		container = c;
	}
	
	
}
