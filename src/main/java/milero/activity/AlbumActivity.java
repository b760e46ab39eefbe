/*
 * Shows photos and videos in a two-page pager: page 0 holds otherAlbumView, a flat photo list, and
 * page 1 holds currentAlbumView, an album list that can open one album's photos. onResume starts
 * an AlbumLoadTask with this activity as its listener, and onAlbumsLoaded hands albumList and
 * albumMap to the pages, building the pager only on its first run. The inOtherAlbum flag, set by
 * the page listener, picks which page's photo adapter the select, share, collage and delete
 * actions read. Select mode swaps the title bar for a count, slides in the bottom toolbar and
 * locks paging; layout changes and reloads go through a weakly held MessageHandler.
 */
package milero.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.analytics.AnalyticsUtil;
import com.alletro.ImageManager;
import com.ui.TabLinePageIndicator;
import com.camera.anim.ApplicationUtils;
import com.camera.anim.ImageLoader;
import com.camera.anim.ToastUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import milero.activity.gallery.AlbumListPage;
import milero.activity.gallery.AlbumLoadTask;
import milero.activity.gallery.AlbumPagerAdapter;
import milero.activity.gallery.AlbumViewPager;
import milero.activity.gallery.PhotoItem;
import milero.activity.gallery.PhotoListPage;
import milero.dialog.BaseDialog;
import milero.dialog.DeletePhotoDialog;
import milero.dialog.MessageDialog;
import milero.gallery.NewGalleryActivity;
import milero.popup.DeletePopup;
import milero.popup.SharePopup;

public class AlbumActivity extends BaseActivity implements View.OnClickListener, AlbumLoadTask.AlbumLoadListener{

	private ViewGroup rootLayout;
	private View progressBar;

	private ImageView backButton;
	private View selectButton;
	private TextView selectAllButton;
	private TextView titleText;
	private ViewGroup toolbarLayout;
	private PhotoListPage otherAlbumView;
	private AlbumListPage currentAlbumView;
	private AlbumViewPager contentPager;
	private TabLinePageIndicator pageIndicator;
	private DeletePopup deleteDialog;
	private Handler handler;
	/**
	 * Public; onAlbumsLoaded passes it to otherAlbumView.loadPhotos, and onDestroy clears it.
	 */
	public List albumList;
	/**
	 * Public; onAlbumsLoaded passes it to currentAlbumView.loadAlbums, and onDestroy clears it.
	 */
	public Map albumMap;
	/**
	 * Set from outside through setTotalCount. It is the denominator of the select-mode title and
	 * the value the select-all toggle compares against, and enterSelectMode does nothing while it
	 * is 0.
	 */
	private int totalCount;
	private TextView selectCancelButton;
	private View shareButton;
	private View collageButton;
	private View deleteButton;
	/**
	 * True while pager page 1 (currentAlbumView) is selected and false on page 0.
	 */
	public boolean inOtherAlbum = false;
	/**
	 * First selected path of the last share; the handler's 9999 case passes it to the share popup.
	 */
	private String currentPath;
	private ViewGroup titleLayout;
	private AlbumLoadTask loadTask;
	public List selectionList;
	/**
	 * Empty on page 0 and set to a fixed key on page 1 by the page listener.
	 */
	private String albumKey = "";
	private AlbumPagerAdapter pagerAdapter;
	private Button currentAlbumButton;
	private Button otherAlbumButton;
	/**
	 * Non-null only while a multi-item delete dialog is open; deleteSelected opens no second one
	 * until the dismiss listener clears it.
	 */
	private DeletePhotoDialog listDialog = null;
	private SharePopup menuHelper;
	/**
	 * Set in onDestroy so MessageHandler ignores messages that are handled after teardown.
	 */
	public boolean destroyed;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_album);
		ApplicationUtils.tileBackground(findViewById(R.id.layout_root));
		handler = new MessageHandler(this);
		totalCount = 0;
		destroyed = false;
		initViews();
		AnalyticsUtil.logAnalyticsGroupEvent("GalleryAct", null);
	}
	
	@Override
	protected void onResume() {
		// A load runs on the first resume, and on later resumes only when neither page is in
		// select mode, so a reload doesn't disturb a selection in progress.
		if(otherAlbumView == null || currentAlbumView == null){
			showProgress();
			// A fresh task each time; onStop cancels it and drops the reference.
			loadTask = new AlbumLoadTask(this,this);
			loadTask.execute(true);
		}else{
			if(!otherAlbumView.isSelectMode() && !currentAlbumView.isSelectMode()){
				showProgress();
				loadTask = new AlbumLoadTask(this,this);
				loadTask.execute(true);
			}
		}
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		// Stops an unfinished load while the activity is not visible; the next onResume starts a
		// new one.
		if(loadTask != null){
			loadTask.cancel(true);
			loadTask = null;
		}
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		// Set first so any message handled from here on is ignored.
		destroyed = true;
		
		if(handler != null){
			// Queued messages are removed by code before the handler reference is dropped, since
			// some are posted with a 320 ms delay.
			handler.removeMessages(11402992);
			handler.removeMessages(11402993);
			handler.removeMessages(11402994);
		}
		handler = null;
		
		// Cancels outstanding ImageLoader requests before the views below are released.
		ImageLoader.getInstance().cancelAll();
		System.gc();

		if(menuHelper != null){
			menuHelper.clearReferences();
		}
		menuHelper = null;
		loadTask = null;
		
		if(albumMap != null){
			albumMap.clear();
			albumMap = null;
		}

		if(albumList != null){
			albumList.clear();
			albumList = null;
		}

		if(selectionList != null){
			selectionList.clear();
			selectionList = null;
		}
		
		if(contentPager != null){
			contentPager.removeAllViewsInLayout();
			contentPager = null;
		}
		
		if(pagerAdapter != null){
			pagerAdapter.clear();
			pagerAdapter = null;
		}
		
		if(rootLayout != null){
			rootLayout.removeAllViewsInLayout();
			rootLayout = null;
		}
		
		if(otherAlbumView != null){
			otherAlbumView.release();
			otherAlbumView = null;
		}
		
		if(currentAlbumView != null){
			currentAlbumView.release();
			currentAlbumView = null;
		}
		
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first leaves select mode; on page 1 it then returns from one album's photos to the
		// album list. Otherwise the default handling runs.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if(inOtherAlbum == true){
				if(currentAlbumView != null && currentAlbumView.isSelectMode()){
					exitSelectMode();
					return true;
				}else if(currentAlbumView.isShowingPhotos()){
					cancelOtherSelection();
					return true;
				}
			}else{
				if(otherAlbumView != null && otherAlbumView.isSelectMode()){ 
					exitSelectMode();
					return true;
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * The select-all toggle deselects only when the selected count equals this value.
	 */
	public void setTotalCount(int count){
		this.totalCount = count;
	}
	
	/**
	 * Binds views, routes the clicks to onClick and creates both pages; onResume relies on the
	 * pages existing.
	 */
	private void initViews(){
		rootLayout = (ViewGroup) findViewById(R.id.layout_root);
		progressBar = findViewById(R.id.gallery_progress_bar);
		backButton = (ImageView) findViewById(R.id.button_back);
		selectButton = findViewById(R.id.button_select);
		selectAllButton = (TextView) findViewById(R.id.button_select_all);
		titleText = (TextView) findViewById(R.id.text_title);
		selectCancelButton = (TextView) findViewById(R.id.button_select_cancel);
		toolbarLayout = (ViewGroup) findViewById(R.id.layout_toolbar);
		shareButton = findViewById(R.id.button_share);
		collageButton = findViewById(R.id.button_collage);
		deleteButton = findViewById(R.id.button_delete);
		
		// swallow touches while the progress overlay is shown
		progressBar.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		contentPager = (AlbumViewPager) findViewById(R.id.album_content);
		pageIndicator = (TabLinePageIndicator) findViewById(R.id.indicator);
		// The pages are created here but go into the pager only on the first onAlbumsLoaded.
		otherAlbumView = new PhotoListPage(this);
		currentAlbumView = new AlbumListPage(this);
		
		backButton.setOnClickListener(this);
		selectButton.setOnClickListener(this);
		selectAllButton.setOnClickListener(this);
		selectCancelButton.setOnClickListener(this);
		shareButton.setOnClickListener(this);
		collageButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		
		titleLayout = (ViewGroup) findViewById(R.id.text_title_layout);
		currentAlbumButton = (Button)findViewById(R.id.current_album);
		otherAlbumButton = (Button)findViewById(R.id.other_album);
		currentAlbumButton.setOnClickListener(this);
		otherAlbumButton.setOnClickListener(this);
		
		// Starts with the current_album button highlighted, matching page 0; the page listener
		// swaps the colors afterward.
		currentAlbumButton.setBackgroundResource(0);
		currentAlbumButton.setTextColor(getResources().getColor(R.color.gallery_tab_select_color));
		otherAlbumButton.setBackgroundResource(0);
		otherAlbumButton.setTextColor(getResources().getColor(R.color.gallery_tab_normal_color));
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_capture:
			ActivityStack.restartActivity(this, CaptureActivity.class);
			finish();
			break;
			
		// Tab buttons only move the pager; the page listener set in onAlbumsLoaded updates
		// inOtherAlbum and the tab colors.
		case R.id.current_album:{
			if(contentPager != null){
				contentPager.setCurrentItem(0);
			}
			break;
		}
			
		case R.id.other_album:{
			if(contentPager != null){
				contentPager.setCurrentItem(1);
			}
			break;
		}
		// Same order as the back key: leave select mode, then leave an open album on page 1, and
		// otherwise finish.
		case R.id.button_back:
			if(inOtherAlbum == true){
				if(currentAlbumView.isSelectMode()){
					exitSelectMode();
				}else if(currentAlbumView.isShowingPhotos()){
					cancelOtherSelection();
				}else{
					finish();
				}
			}else{
				if(otherAlbumView != null && otherAlbumView.isSelectMode()){
					exitSelectMode();
				}else{
					finish();
				}
			}
			break;
			
		case R.id.button_select:
			if(inOtherAlbum == true){
				currentAlbumView.enterSelectMode();
			}else{
				if(otherAlbumView != null){
					otherAlbumView.enterSelectMode();
				}
			}
			break;
			
			// Toggle: when the selected count equals totalCount (for example 12 of 12) everything
			// is deselected, otherwise everything is selected; the grid is redrawn and the toolbar
			// and title are refreshed from the new selected paths.
			case R.id.button_select_all:{
				if(inOtherAlbum == true){
					if(currentAlbumView.getPhotoAdapter().getSelectedCount() == totalCount){
						currentAlbumView.getPhotoAdapter().deselectAll();
					}else{
						currentAlbumView.getPhotoAdapter().selectAll();
					}
					currentAlbumView.getPhotoAdapter().notifyDataSetChanged();
					updateSelectionState(currentAlbumView.getPhotoAdapter().getSelectedPaths());
				}else{
					if(otherAlbumView != null){
						if(otherAlbumView.getPhotoAdapter().getSelectedCount() == totalCount){
							otherAlbumView.getPhotoAdapter().deselectAll();
						}else{
							otherAlbumView.getPhotoAdapter().selectAll();
						}
						otherAlbumView.getPhotoAdapter().notifyDataSetChanged();
						updateSelectionState(otherAlbumView.getPhotoAdapter().getSelectedPaths());
					}
				}
				break;
			}

		case R.id.button_select_cancel:
			if(otherAlbumView != null && (otherAlbumView.isSelectMode() == true || currentAlbumView.isSelectMode() == true)){
				exitSelectMode();
			}
			break;
			
		case R.id.button_share:
			shareSelected();
			break;
			
		case R.id.button_collage:{
			AnalyticsUtil.logAnalyticsGroupEvent("Gallery", "collage");
			startCollage();
			break;
		}
			
		// The popup is built once and reused; only its text changes with the selection.
		case R.id.button_delete:{
			AnalyticsUtil.logAnalyticsGroupEvent("Gallery", "delete");
			int size = 0;
			if(inOtherAlbum){
				size = currentAlbumView.getPhotoAdapter().getSelectedCount();
			}else{
				size = otherAlbumView.getPhotoAdapter().getSelectedCount();
			}
			
			if(size > 0){
				if(deleteDialog == null){
					deleteDialog = new DeletePopup(rootLayout, new DeletePopup.DeleteListener() {
						@Override
						public void onCancel() {
						}
						@Override
						public void onConfirm() {
							deleteSelected();
						}
					});
				}
				// With one item the text depends on the characters after the last dot: "clip.mp4"
				// gives "mp4" and the video text, and a path with no dot yields the whole path, so
				// it gets the photo text. The match is case-sensitive, so "MP4" also gets the
				// photo text.
				if(size == 1){
					String imagePath = null;
					if(inOtherAlbum){
						imagePath = (String)currentAlbumView.getPhotoAdapter().getSelectedPaths().get(0);
					}else{
						imagePath = (String)otherAlbumView.getPhotoAdapter().getSelectedPaths().get(0);
					}
					String suffix = imagePath.substring(imagePath.lastIndexOf(".") + 1);
					if("mp4".equals(suffix) || "3gp".equals(suffix)){
						deleteDialog.setDeleteText(R.string.delete_video);
					}else{
						deleteDialog.setDeleteText(R.string.gallery_delete_photo);
					}
				}else{
					deleteDialog.setDeleteText(R.string.gallery_delete_selected);
				}
				deleteDialog.setAnimStyle(R.style.popup_bottom_anim);
				deleteDialog.showAtGravity(Gravity.BOTTOM);
			}
			break;
		}
				
		default:
			break;
		}
	}

	/**
	 * Puts the title bar into single-album mode: locks paging, hides the indicator and tabs, and
	 * shows the item's album name, or an empty title for null.
	 */
	public void updateSelectionUi(PhotoItem item){
		if(contentPager != null){
			contentPager.setScrollEnabled(false);
			pageIndicator.setVisibility(View.GONE);
			selectButton.setVisibility(View.VISIBLE);
			titleText.setVisibility(View.VISIBLE);
			titleText.setText(item == null ? "" : item.getAlbumName());
			titleLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Undoes updateSelectionUi; on page 1 the select button stays out of sight, as the page
	 * listener leaves it.
	 */
	public void showNormalToolbar(){
		if(contentPager != null){
			contentPager.setScrollEnabled(true);
			pageIndicator.setVisibility(View.VISIBLE);
			titleLayout.setVisibility(View.VISIBLE);
			if(inOtherAlbum == true){
				selectButton.setVisibility(View.INVISIBLE);
			}
			titleText.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns page 1 from one album's photos to its album list.
	 */
	private void cancelOtherSelection(){
		if(currentAlbumView.isShowingPhotos()){
			currentAlbumView.showAlbums();
		}
	}

	/**
	 * Does nothing with no items. Otherwise it swaps the title bar for cancel, select-all and an
	 * N/M count and slides the toolbar in. Collage, delete and share start disabled until
	 * updateSelectionState sees a selection.
	 */
	public void enterSelectMode(){
		if(totalCount > 0){
			selectCancelButton.setVisibility(View.VISIBLE);
			selectAllButton.setVisibility(View.VISIBLE);
			selectButton.setVisibility(View.INVISIBLE);
			backButton.setVisibility(View.INVISIBLE);
			titleLayout.setVisibility(View.GONE);
			titleText.setVisibility(View.VISIBLE);
			toolbarLayout.clearAnimation();
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.push_bottom_in);
			toolbarLayout.startAnimation(anim);
			toolbarLayout.setVisibility(View.VISIBLE);
			setCollageEnabled(false);
			setShareEnabled(false);
			// After 320 ms the handler anchors the pager above the toolbar so the toolbar doesn't
			// cover the grid.
			handler.sendMessageDelayed(handler.obtainMessage(11402994, R.id.layout_toolbar, 0), 320);
			int selectedSize = 0;
			
			if(inOtherAlbum == true){
				selectedSize = currentAlbumView.getPhotoAdapter().getSelectedCount();
			}else{
				selectedSize = otherAlbumView.getPhotoAdapter().getSelectedCount();
			}
			
			titleText.setText(String.format("%d/%d", selectedSize, totalCount));
			// The label reads cancel when everything is already selected, matching what the
			// select-all toggle will do.
			if(selectedSize == totalCount){
				selectAllButton.setText(getString(R.string.common_cancel));
			}else{
				selectAllButton.setText(getString(R.string.gallery_select_all));
			}
			pageIndicator.setVisibility(View.GONE);
			contentPager.setScrollEnabled(false);
		}
	}

	/**
	 * Undoes enterSelectMode and clears the active page's selection; 320 ms later, arg1 0 goes to
	 * the handler's anchoring case.
	 */
	private void exitSelectMode(){
		selectCancelButton.setVisibility(View.INVISIBLE);
		selectAllButton.setVisibility(View.INVISIBLE);
		selectButton.setVisibility(View.VISIBLE);
		backButton.setVisibility(View.VISIBLE);
		titleLayout.setVisibility(View.VISIBLE);
		titleText.setVisibility(View.GONE);
		toolbarLayout.clearAnimation();
		toolbarLayout.setAnimation(AnimationUtils.loadAnimation(this, R.anim.push_bottom_out));
		toolbarLayout.setVisibility(View.GONE);
		handler.sendMessageDelayed(handler.obtainMessage(11402994, 0, 0), 320);
		pageIndicator.setVisibility(View.VISIBLE);
		contentPager.setScrollEnabled(true);
		// On page 1 the album title and locked paging come back from the first entry, because the
		// lines above re-enabled the indicator and paging.
		if(inOtherAlbum == true){
			currentAlbumView.clearSelection();
			updateSelectionUi(currentAlbumView.getPhotoAdapter().getEntry(0));
		}else{
			otherAlbumView.clearSelection();
		}
	}

	/**
	 * One selected item is deleted at once: the file goes through ImageManager, the item leaves
	 * the adapter, select mode ends and a reload message refreshes both pages. Several items go to
	 * a DeletePhotoDialog instead, and the same exit and reload run when it is dismissed.
	 */
	private void deleteSelected(){
		List list = null;
		if(inOtherAlbum == true){
			list = currentAlbumView.getPhotoAdapter().getSelectedItems();
		}else{
			list = otherAlbumView.getPhotoAdapter().getSelectedItems();
		}
		
		if(list.size() == 1){
			PhotoItem item = (PhotoItem)list.get(0);
			String imagePath = item.getImagePath();
			ImageManager.deleteImage(getApplicationContext(), imagePath, false);
			if(inOtherAlbum == true){
				currentAlbumView.getPhotoAdapter().removeItem((PhotoItem)list.get(0));
			}else{
				otherAlbumView.getPhotoAdapter().removeItem((PhotoItem)list.get(0));
			}
			exitSelectMode();
			handler.sendMessage(handler.obtainMessage(11402993));
		}else{
			// While a dialog is open, another confirm opens nothing; onDismiss releases the dialog
			// and clears the field.
			if(listDialog == null){
				if(inOtherAlbum == true){
					listDialog = new DeletePhotoDialog(this, list, currentAlbumView.getPhotoAdapter());
				}else{
					listDialog = new DeletePhotoDialog(this, list, otherAlbumView.getPhotoAdapter());
				}
				listDialog.show();
				listDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
						exitSelectMode();
						handler.sendMessage(handler.obtainMessage(11402993));
						listDialog.release();
						listDialog = null;
					}
				});
			}
		}
	}

	/**
	 * Up to 7 selected items go straight to PuzzleActivity. More than 7 show a message, and there
	 * the button reported as 1 still starts PuzzleActivity with the full selection, while any
	 * other button only dismisses it.
	 */
	private void startCollage(){
		int selectedCount = 0;
		if(inOtherAlbum == true){
			selectedCount = currentAlbumView.getPhotoAdapter().getSelectedCount();
		}else{
			selectedCount = otherAlbumView.getPhotoAdapter().getSelectedCount();
		}
		
		if(selectedCount > 7){
			MessageDialog dialog = new MessageDialog(this, R.style.DialogStyle);
			
			String chosenTips = this.getString(R.string.puzzle_chosen_max_tips);
			// The tip is formatted with 1 and 7, and then every '/' and '1' character is removed
			// from the result, including any inside the resource text itself.
			chosenTips = String.format(chosenTips, 1, 7);
			chosenTips = chosenTips.replace("/", "");
			chosenTips = chosenTips.replace("1", "");
			dialog.setMessage(chosenTips);
			
			dialog.setPositiveText(R.string.common_cancel);
			dialog.setNegativeText(R.string.common_ok);
			dialog.setOnButtonClickListener(new BaseDialog.OnButtonClickListener() {
				@Override
				public void onClick(int which, Dialog dialog) {
					switch (which) {
					case 1:
						startActivityWithSelection(PuzzleActivity.class);
						break;

					default:
						break;
					}
					dialog.dismiss();
				}
			});
			dialog.show();
		}else{
			startActivityWithSelection(PuzzleActivity.class);
		}
	}

	private void shareSelected(){
		List list = null;
		if(inOtherAlbum == true){
			list = currentAlbumView.getPhotoAdapter().getSelectedPaths();
			if(list == null || list.size() <= 0){
				return;
			}
			currentPath = (String)list.get(0);
		}else{
			list = otherAlbumView.getPhotoAdapter().getSelectedPaths();
			if(list == null || list.size() <= 0){
				return;
			}
			currentPath = (String)list.get(0);
		}
		AnalyticsUtil.logAnalyticsGroupEvent("Gallery", "share");
		String suffix = currentPath.substring(currentPath.lastIndexOf(".") + 1);
		if("mp4".equals(suffix) || "3gp".equals(suffix)){
			Uri uri = Uri.fromFile(new File(currentPath));
			Intent share = new Intent("android.intent.action.SEND");
			PackageInfo info = null;
			try {
				share.setType("video/*");
				share.putExtra(Intent.EXTRA_STREAM, uri);
				PackageManager pm = getPackageManager();
				// getPackageInfo throws when the package isn't installed, which leaves info null.
				info = pm.getPackageInfo("com.instagram.android", 0);
			}catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			if (info != null) {
				share.setPackage("com.instagram.android");
				startActivity(share);
			}else{
				ToastUtil.show(this, R.string.install_instagram, 1);
			}
		}else{
			menuHelper = new SharePopup(rootLayout, (ViewGroup) findViewById(R.id.layout_title), this, handler);
			menuHelper.show();
		}
		exitSelectMode();
	}

	/**
	 * Passes the selected paths as the image_paths extra and leaves select mode; with nothing
	 * selected it does nothing. The cast needs getSelectedPaths to return an ArrayList.
	 */
	private void startActivityWithSelection(Class cls){
		ArrayList<String> list = null;
		if(inOtherAlbum == true){
			list = (ArrayList<String>)currentAlbumView.getPhotoAdapter().getSelectedPaths();
		}else{
			list = (ArrayList<String>)otherAlbumView.getPhotoAdapter().getSelectedPaths();
		}
		if(list != null && !list.isEmpty()){
			Intent intent = new Intent(this, cls);
			intent.putStringArrayListExtra("image_paths", list);
			startActivity(intent);
			exitSelectMode();
		}
	}
	
	/**
	 * Finishes any open NewGalleryActivity before starting a new one at the given position in
	 * paths. On page 1 the title text, which is the album name, goes along as image_folder; on
	 * page 0 that extra is null.
	 */
	public void openGalleryAt(int position, ArrayList<String> paths){
		ActivityStack.finishAllOf(NewGalleryActivity.class);
		Intent intent = new Intent(this, NewGalleryActivity.class);
		intent.putExtra("comeMode", "Album");
		intent.putExtra("image_position", position);
		intent.putStringArrayListExtra("image_path_list", paths);
		intent.putExtra("image_folder", inOtherAlbum ? titleText.getText().toString() : null);
		startActivity(intent);
	}

	/**
	 * Also toggles delete, so collage and delete share one enabled state.
	 */
	private void setCollageEnabled(boolean enabled){
		collageButton.setEnabled(enabled);
		deleteButton.setEnabled(enabled);
	}
	
	private void setShareEnabled(boolean enabled){
		shareButton.setEnabled(enabled);
	}
	
	/**
	 * While shown, the overlay swallows touches (see initViews) until hideProgress hides it.
	 */
	private void showProgress() {
		if (progressBar.getVisibility() != View.VISIBLE) {
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	public void hideProgress() {
		if (progressBar.getVisibility() == View.VISIBLE) {
			progressBar.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Refreshes the select-mode UI from the selected paths: collage and delete need at least one,
	 * share needs exactly one, and any mp4 or 3gp path turns collage off but leaves delete on.
	 * Example: [a.jpg, b.mp4] with totalCount 20 gives collage off, delete on, share off and the
	 * title "2/20".
	 */
	public void updateSelectionState(List list){
		int size = 0;
		if(inOtherAlbum){
			size = currentAlbumView.getPhotoAdapter().getSelectedCount();
		}else{
			size = otherAlbumView.getPhotoAdapter().getSelectedCount();
		}
		if(size == totalCount){
			selectAllButton.setText(getString(R.string.common_cancel));
		}else{
			selectAllButton.setText(getString(R.string.gallery_select_all));
		}
		
		int length = list.size();
		setCollageEnabled(length > 0);
		setShareEnabled(length == 1);
		// videos can be deleted but not used in a collage
		for(int i = 0; i < length; i++){
			String imagePath = (String)list.get(i);
			String suffix = imagePath.substring(imagePath.lastIndexOf(".") + 1);
			if("mp4".equals(suffix) || "3gp".equals(suffix)){
				collageButton.setEnabled(false);
				deleteButton.setEnabled(true);
				break;
			}
		}
		
		titleText.setText(String.format("%d/%d", length, totalCount));
	}
	
	public String getAlbumKey(){
		return albumKey;
	}
	
	public void setAlbumKey(String key){
		this.albumKey = key;
	}	
	/**
	 * Holds the activity weakly so queued messages don't keep it alive, and ignores messages once
	 * the activity is gone or marked destroyed.
	 */
	private class MessageHandler extends Handler {
		WeakReference activityRef = null;

		MessageHandler(AlbumActivity activity) {
			activityRef = new WeakReference(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			AlbumActivity activity = null;
			if (activityRef != null) {
				activity = (AlbumActivity) activityRef.get();
			}
			if (activity != null && !activity.destroyed) {
				switch (msg.what) {
				// share popup is ready for the selected file
				case 9999:
					menuHelper.setImagePath(currentPath);
					menuHelper.performShare();
					break;

				// albums loaded or changed, refresh the pages
				case 11402993:{
					activity.onAlbumsLoaded();
					break;
				}
					
				// place the pager above the given view id (0 clears the rule)
				case 11402994:{
					// Casts the pager's layout params, so the pager must sit inside a
					// RelativeLayout.
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentPager.getLayoutParams();
					params.addRule(RelativeLayout.ABOVE, msg.arg1);
					contentPager.setLayoutParams(params);
					break;
				}

				default:
					break;
				}
			}
		}

	}

	/**
	 * The first call loads both pages, puts them in the pager as otherAlbumView (page 0) then
	 * currentAlbumView (page 1), and attaches the page listener. Later calls, including the reload
	 * message after a delete, only reload the pages with the current albumList and albumMap.
	 */
	@Override
	public void onAlbumsLoaded() {
		if(pagerAdapter == null){
			List list = new ArrayList();
			if(otherAlbumView != null){
				otherAlbumView.loadPhotos(albumList);
				currentAlbumView.loadAlbums(albumMap);
				list.add(otherAlbumView);
				list.add(currentAlbumView);
				pagerAdapter = new AlbumPagerAdapter(list);
				contentPager.setAdapter(pagerAdapter);
				pageIndicator.setViewPager(contentPager);
				
				pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageSelected(int page) {
						switch (page) {
						case 0:{
							inOtherAlbum = false;
							albumKey = "";
							selectButton.setVisibility(View.VISIBLE);
							currentAlbumButton.setTextColor(getResources().getColor(R.color.gallery_tab_select_color));
							otherAlbumButton.setTextColor(getResources().getColor(R.color.gallery_tab_normal_color));
							currentAlbumView.clearSelection();
							break;
						}

						case 1:{
							inOtherAlbum = true;
							albumKey = "otherAlbumKey";
							selectButton.setVisibility(View.GONE);
							currentAlbumButton.setTextColor(getResources().getColor(R.color.gallery_tab_normal_color));
							otherAlbumButton.setTextColor(getResources().getColor(R.color.gallery_tab_select_color));
							otherAlbumView.clearSelection();
							break;
						}
							
						default:
							break;
						}
					}
					
					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					}
					
					@Override
					public void onPageScrollStateChanged(int state) {
					}
				});
			}
		}else{
			otherAlbumView.loadPhotos(albumList);
			currentAlbumView.loadAlbums(albumMap);
		}
	}
}
