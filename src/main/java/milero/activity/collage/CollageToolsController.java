/*
 * Builds the three bottom tool panels (template, freedom and erect) from one inflated layout and
 * routes their button clicks. Most edit buttons send the view id to the EditPanel, while the add
 * and adjust buttons call the activity. Listeners are wired lazily on a panel's first show. Each
 * panel's enabled flag serves as the marker that wiring is done: it is set false at init and true
 * after wiring. After release, the next show call inflates fresh panels.
 */
package milero.activity.collage;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import milero.activity.PuzzleActivity;
import milero.activity.R;

public class CollageToolsController implements View.OnClickListener {
	
	private PuzzleActivity activity;
	/**
	 * Set by initViews and cleared by release. Each show method checks it to decide whether to
	 * inflate again.
	 */
	private boolean initialized;
	private ThrottledClickListener clickThrottle;
	
	/**
	 * The panel returned by the most recent show call.
	 */
	public ViewGroup currentToolsView;
	private ViewGroup templateTools;
	private ViewGroup templateScroll;
	private ViewGroup freedomTools;
	private ViewGroup freedomScroll;
	private ViewGroup erectTools;
	private ViewGroup erectScroll;
	/**
	 * The adjust button lives in the template panel, but its selected state affects clicks from
	 * any panel.
	 */
	private Button adjustButton;
	
	private EditPanel callback;
	
	public CollageToolsController(PuzzleActivity a, EditPanel callback) {
		this.activity = a;
		this.callback = callback;
		initViews();
	}

	private void initViews(){
		clickThrottle = new ThrottledClickListener();
		
		ViewGroup collageTools = (ViewGroup)activity.getLayoutInflater().inflate(R.layout.collage_tools,null);
		
		templateTools = (ViewGroup)collageTools.findViewById(R.id.collage_tools_template);
		freedomTools = (ViewGroup)collageTools.findViewById(R.id.collage_tools_freedom);
		erectTools = (ViewGroup)collageTools.findViewById(R.id.collage_tools_erect);
		adjustButton = (Button)templateTools.findViewById(R.id.template_switch_adjust);
		
		// Disabled means listeners are not yet attached. The show methods flip this to true once
		// they wire the buttons.
		templateTools.setEnabled(false);
		freedomTools.setEnabled(false);
		erectTools.setEnabled(false);
		//detach the tool panels from the inflated parent
		collageTools.removeAllViews();
		initialized = true;
	}
	
	/**
	 * Because initialized becomes false, any later show call rebuilds the panels instead of using
	 * the nulled fields.
	 */
	public void release(){
		erectTools = null;
		templateTools = null;
		freedomTools = null;
		initialized = false;
		activity = null;
		callback = null;
	}
	
	public View showTemplateTools(){
		if(!initialized){
			initViews();
		}
		currentToolsView = templateTools;
		// template bottom menu
		if(!templateTools.isEnabled())
		{
			templateScroll=(ViewGroup) templateTools.findViewById(R.id.collage_tools_template_scroll);
			templateTools.findViewById(R.id.template_switch_add).setOnClickListener(this);
			templateTools.findViewById(R.id.template_switch_adjust).setOnClickListener(this);
			templateTools.findViewById(R.id.collage_edit_template).setOnClickListener(this);
			templateTools.findViewById(R.id.collage_edit_size).setOnClickListener(this);
			templateTools.findViewById(R.id.collage_edit_style).setOnClickListener(this);
			templateTools.findViewById(R.id.collage_edit_pattern).setOnClickListener(this);
			templateTools.findViewById(R.id.collage_edit_color).setOnClickListener(this);
			templateTools.findViewById(R.id.collage_edit_frame).setOnClickListener(this);
			templateTools.setEnabled(true);
		}
		return templateTools;
	}

	public View showFreedomTools(){
		if(!initialized){
			initViews();
		}
		currentToolsView = freedomTools;
		if(!freedomTools.isEnabled())
		{
			freedomScroll=(ViewGroup) freedomTools.findViewById(R.id.collage_tools_freedom_scroll);
			freedomTools.findViewById(R.id.freedom_switch_add).setOnClickListener(this);
			freedomTools.findViewById(R.id.freedom_edit_template).setOnClickListener(this);
			freedomTools.findViewById(R.id.freedom_edit_pattern).setOnClickListener(this);
			freedomTools.setEnabled(true);
		}
		return freedomTools;
	}

	public View showErectTools(){
		if(!initialized){
			initViews();
		}
		currentToolsView = erectTools;
		if(!erectTools.isEnabled())
		{
			erectScroll=(ViewGroup) erectTools.findViewById(R.id.collage_tools_erect);
			erectTools.findViewById(R.id.erect_switch_add).setOnClickListener(this);
			erectTools.findViewById(R.id.erect_edit_style).setOnClickListener(this);
			erectTools.findViewById(R.id.erect_edit_pattern).setOnClickListener(this);
			erectTools.findViewById(R.id.erect_edit_color).setOnClickListener(this);
			erectTools.findViewById(R.id.erect_edit_frame).setOnClickListener(this);
			erectTools.setEnabled(true);
	    }
		return erectTools;
	}

	/**
	 * Used by the activity to sync the adjust state. It does nothing if the button was not found.
	 */
	public void setAdjustSelected(boolean selected){
		if(adjustButton != null){
			adjustButton.setSelected(selected);
		}
	}
	
	@Override
	public void onClick(View v) {
		// Any click other than the adjust button first leaves adjust mode and then performs its
		// own action. For example, tapping collage_edit_color while adjusting hides the middle
		// tools, clears the selection, and then opens the color category.
		if(adjustButton.isSelected()){
			if(v.getId() != R.id.template_switch_adjust){//退出调整模式
				activity.hideMiddleTools();
				adjustButton.setSelected(false);
			}
		}
		
		// All edit ids fall through to the same two calls. The blank lines only group them, and
		// the id passed to openCategory tells the callback which category to open.
		switch(v.getId()){
		case R.id.collage_edit_template:
		case R.id.freedom_edit_template:
		case R.id.collage_edit_size:	
		case R.id.collage_edit_style:		
		case R.id.erect_edit_style:
			
		case R.id.collage_edit_pattern:
		case R.id.freedom_edit_pattern:
		case R.id.erect_edit_pattern:
			
		case R.id.collage_edit_color:
		case R.id.erect_edit_color:
			
		case R.id.collage_edit_frame:
		case R.id.erect_edit_frame:     
			activity.closeEditor(false);
			callback.openCategory(v.getId());
			break;
		case R.id.template_switch_add:
		case R.id.freedom_switch_add:
		case R.id.erect_switch_add:
    		activity.addPhotos();
			break;
		case R.id.template_switch_adjust:
			// This toggles the selection, and the middle tools are shown whichever way it ends up.
			if(v.isSelected()){
				v.setSelected(false);
			}else{
				v.setSelected(true);
			}
			activity.showMiddleTools();
			break;
		}
		
	}
	
	/**
	 * Tracks the time of the last accepted click.
	 */
	private class ThrottledClickListener implements View.OnClickListener {
		private long lastClickTime = 0;

		@Override
		public void onClick(View v) {
			onClick(v, true);
		}

		// With checkPrevious set, clicks within 400 ms of the last one are ignored.
		public void onClick(View v, boolean checkPrevious) {
			long currentTime = System.currentTimeMillis();
			// A rejected click does not update the time, so the 400 ms window counts from the last
			// accepted click. Clicks at 0, 300 and 450 ms accept the first and the third.
			if (checkPrevious && currentTime - lastClickTime < 400)
				return;

			setLastClickTime(System.currentTimeMillis());
		}

		void setLastClickTime(long lastClickTime) {
			this.lastClickTime = lastClickTime;
		}
	}
}
