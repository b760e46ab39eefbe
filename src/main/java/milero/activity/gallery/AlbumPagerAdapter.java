/*
 * Pager adapter over GalleryPage objects: it attaches each page's root view to the pager when its
 * position is instantiated and detaches it when destroyed.
 */
package milero.activity.gallery;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class AlbumPagerAdapter extends PagerAdapter {
	private List items;
	
	public AlbumPagerAdapter(List pages) {
		this.items = pages;
	}
	@Override
	public int getCount() {
		return (null != items) ? items.size() : 0;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// A plain identity test is enough because instantiateItem returns the root view itself as
		// the page key.
		return view == object;
	}
	@Override
	public void destroyItem(ViewGroup container, int position, Object object){
		 if(items != null){
			 container.removeView(((GalleryPage)items.get(position)).getRootView());
		 }
	}
	@Override
	public Object instantiateItem(ViewGroup container, int position){
		View view = null;
		 if(items!= null){
			 container.addView(((GalleryPage)items.get(position)).getRootView());
	         view = ((GalleryPage)items.get(position)).getRootView();
		 }
		 return view; 
		
	}
	/**
	 * After clear, getCount returns 0 and instantiateItem and destroyItem do nothing.
	 */
	public void clear(){
		items = null;
	}

}
