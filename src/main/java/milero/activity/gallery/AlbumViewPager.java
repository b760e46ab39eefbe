/*
 * ViewPager whose scroll offset can be frozen: while setScrollEnabled(false) is in force, each
 * scrollTo call is dropped, so the pager's position cannot change through it.
 */
package milero.activity.gallery;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class AlbumViewPager extends ViewPager {

	private boolean scrollEnabled = true;
	public AlbumViewPager(Context context) {
		super(context);
	}
	
	public AlbumViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setScrollEnabled(boolean enabled) {
		scrollEnabled = enabled;
	}
	
	@Override
	public void scrollTo(int x, int y) {
		if (scrollEnabled) {
			super.scrollTo(x, y);
		}
	}

}
