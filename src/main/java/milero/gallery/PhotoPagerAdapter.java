/*
 * Feeds gallery paths to a ViewPager as PhotoFragment pages and tracks which page is current.
 * getItem and onPageSelected pass the current fragment to setPrimaryFragment. That method demotes
 * the old fragment to its preview and asks a BitmapLoader for the new one's full image. The
 * adapter finds fragments by position through a static cache that fragments fill in onCreateView.
 * It also keeps the counter text and the edit buttons in step with the current item, and release
 * must be called to stop the loader thread.
 */
package milero.gallery;

import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.WeakHashMap;

import milero.activity.R;

public class PhotoPagerAdapter extends FragmentStatePagerAdapter implements
        ViewPager.OnPageChangeListener {
	
	private int currentPosition;
	/**
	 * Static and shared with PhotoFragment, keyed by Integer position. Lookups miss for pages
	 * whose view has not been created.
	 */
	private static WeakHashMap fragmentCache;
	
	private List<String> paths;
	private NewGalleryActivity activity;
	
	private TextView counterView;
	private LinearLayout buttonsLayout;
	
	private BitmapLoader loader;
	private PhotoFragment currentFragment;
	int scrollState = ViewPager.SCROLL_STATE_IDLE;

	public PhotoPagerAdapter(NewGalleryActivity context, FragmentManager manager, Looper looper,
            TextView counterView, LinearLayout buttonsLayout) {
        super(manager);
        
        activity = context;
        this.counterView = counterView;
        this.buttonsLayout = buttonsLayout;
        // The loader's handler runs on the given looper, which is also where decoded bitmaps are
        // handed to fragments.
        loader = new BitmapLoader(looper);
        currentPosition = 0;
        loader.start();
    }
	
	public void setPaths(List<String> paths) {
        this.paths = paths;
        updateControls();
    }
	
	public void release() {
        if (loader != null) {
            loader.quit();
            loader = null;
        }
        if (paths != null) {
        	// Clears the caller's own list, since setPaths keeps the reference without copying it.
        	paths.clear();
            paths = null;
        }
        counterView = null;
        buttonsLayout = null;
        activity = null;
    }
	
	public int getCount() {
        return paths == null ? 0 : paths.size();
    }
	
	@Override
    public int getItemPosition(Object object) {
        // Every page is reported as changed, so notifyDataSetChanged rebuilds all pages, for
        // example after removePath.
        return PagerAdapter.POSITION_NONE;
    }
	
	public String getPath(int position) {
        return (paths != null && (position >= 0 && position < paths.size()))
                ? paths.get(position)
                : null;
    }
	
	public Fragment getItem(int position) {
        PhotoFragment fragment = PhotoFragment.newInstance(position,
                paths.get(position));
        // Covers the first page shown, before any onPageSelected call.
        if (position == currentPosition) {
            // initialize current
            setPrimaryFragment(fragment);
        }
        activity.syncInfoScroll();
        return fragment;
    }
	
	public void removePath(int position) {
        if (position > -1 && position < getCount()) {
            paths.remove(position);
            // force prompt and controls refresh
            updateControls();
        }
    }
	
	public void clearCurrentBitmap() {
        if (currentFragment != null) {
            currentFragment.showBitmap((Bitmap) null);
        }
    }
	
	public void reloadCurrent() {
        if (currentFragment != null) {
            loader.request(currentFragment.getPath(), currentFragment,
                    300, true);
        }
    }
	
	private void setPrimaryFragment(PhotoFragment fragment) {
        if (currentFragment != null) {
            currentFragment.showBitmap((Bitmap) null);
            currentFragment.setPrimary(false);
        }
        if (fragment != null) {
            fragment.setPrimary(true);
            // Delays by 300 ms and clears pending requests, so during a fast swipe only the page
            // that stays selected gets decoded.
            loader.request(fragment.getPath(), fragment,
                    300, true);
        }
        currentFragment = fragment;
    }
	
	private void updateControls() {
        if (counterView != null && currentPosition >= 0) {
            int count = getCount();
            if (count > 0) {
                // Shows a 1-based position: currentPosition 2 with 10 items gives "3/10". The text
                // is left unchanged when the list is empty.
                counterView.setText(String.format("%d/%d",
                        new Object[] {Integer.valueOf(currentPosition + 1),
                        Integer.valueOf(count)}));
            }
        }
        if ((paths != null) && (paths.size() > currentPosition)) {
            String photoPath = paths.get(currentPosition);  
            String file_type = photoPath.substring(photoPath
        			.lastIndexOf(".") + 1);
            // editing and collage are not available for videos
            if ("mp4".equals(file_type) || "3gp".equals(file_type)) {
            	buttonsLayout.findViewById(R.id.button_collage).setEnabled(false);
            	buttonsLayout.findViewById(R.id.button_edit).setEnabled(false);
            }
            else {
            	buttonsLayout.findViewById(R.id.button_collage).setEnabled(true);
            	buttonsLayout.findViewById(R.id.button_edit).setEnabled(true);
            	buttonsLayout.findViewById(R.id.button_share).setEnabled(true);
            }
        }
    }
	
	public void onPageSelected(int position) {
		currentPosition = position;
		updateControls();
        // If the selected page has no cached fragment, passing null only demotes the old one.
        setPrimaryFragment((PhotoFragment) getFragmentCache().get(position));
        activity.showFileInfo(paths.get(position));
    }
	
	public void onPageScrolled(int position, float positionOffset,
            int positionOffsetPixels) {
        // The first scroll callback after the pager starts settling resets the state and re-syncs
        // the info view, so this runs once per settle.
        if (scrollState == ViewPager.SCROLL_STATE_SETTLING) {
            scrollState = ViewPager.SCROLL_STATE_IDLE;
            activity.syncInfoScroll();
        }
    }
	
	public void onPageScrollStateChanged(int state) {
        if (scrollState != state) 
            scrollState = state;
    }
	
	static WeakHashMap getFragmentCache() {
        if (fragmentCache == null) {
            fragmentCache = new WeakHashMap(5);
        }
        return fragmentCache;
    }
}
