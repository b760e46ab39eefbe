/*
 * Shows a popup list of topics anchored to a view and reports the user's choice to a
 * TopicSelectListener. The constructor creates a TopicStorage, inflates popup_topic, and
 * configures the PopupWindow in that order. Clicks on list rows go through TopicClickListener,
 * where the last row means "more" and any other row selects that topic string. The back key or any
 * touch on the content dismisses the popup.
 */
package milero.share.cache;

import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.ArrayList;

import milero.activity.R;

public class TopicPopup {
	private View anchor;
	private TopicSelectListener listener;
	private TopicStorage storage;
	private View contentView;
	private ListView topicList;
	private ArrayList topics;
	private PopupWindow popup;
	private TopicClickListener clickListener;
	
	public TopicPopup(View anchorView,TopicSelectListener listener){
		this.anchor = anchorView;
		this.listener = listener;
		
		initData();
	}
	
	public void selectMore(){
		this.listener.onMore();
	}

	
	private void initData(){
		this.storage = new TopicStorage(anchor.getContext());
		clickListener = new TopicClickListener();
		
		// initView must run first, because initPopup installs the contentView it creates.
		initView();
		initPopup();
	}
	
	private void initView() {
		contentView = View.inflate(anchor.getContext(), R.layout.popup_topic,
				null);
		topicList = (ListView)contentView.findViewById(R.id.recentTopics);
		topicList.setOnItemClickListener(clickListener);
		
		// The content must be focusable to receive the back key in the key listener below.
		contentView.setFocusable(true);
		contentView.setFocusableInTouchMode(true);

		contentView.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					popup.dismiss();
					return true;
				}
				return false;
			}
		});

		contentView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false lets the touch carry on to the list, so a row click is still
				// handled after the dismiss.
				popup.dismiss();
				/**
				 * 此处不拦截触摸事件
				 */
				return false;
			}
		});
	}

	private void initPopup() {
		popup = new PopupWindow(anchor.getContext());
		// A background drawable lets the focusable popup close on outside touches.
		popup.setBackgroundDrawable(new BitmapDrawable());
		popup.setFocusable(true);
		popup.setTouchable(true);
		popup.setOutsideTouchable(true);
		// The width is a fixed 260 pixels, while the height follows the content.
		popup.setWidth(260);
		popup.setHeight(LayoutParams.WRAP_CONTENT);
		popup.setAnimationStyle(R.style.popup_right_anim);
		popup.setContentView(contentView);
	}
	
	
	private class TopicClickListener implements AdapterView.OnItemClickListener{

		@Override
		public void onItemClick(AdapterView parent, View view, int position,
				long id) {
			
			// With four topics, position 3 calls onMore and positions 0 to 2 call onSelect with
			// that topic. The popup is dismissed after either call.
			if(position == topics.size()-1){
				listener.onMore();
			}else{
				listener.onSelect((String)topics.get(position));
			}
			
			popup.dismiss();
		}
		
	}
	
	/**
	 * Callers receive the chosen topic text through onSelect, or a request for more through
	 * onMore. selectMore also fires onMore.
	 */
	public interface TopicSelectListener{
		
		public void onSelect(String topic);
		
		public void onMore();
	}
}
