/*
 * Shows one filter package, whose detail (file names, titles, description and zip URL) comes from
 * MediaCache or, failing that, from a remote detail request. Once the detail is known,
 * loadFilterPackage either unpacks an already complete zip and fills PersonalFiltersAdapter, or
 * starts a DownloadManager download. DownloadManager reports back through the handler set in
 * onResume, and handleMessage routes its messages either to the package itself or to per-filter
 * picture downloads in the adapter. The fields loaded, downloadUrl, fileNames and titles are
 * shared by these paths.
 */
package milero.mall;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.a.a.m;
import com.a.a.n;
import com.a.a.o;
import com.a.a.t;
import com.a.a.a.g;
import com.camera.anim.ApplicationUtils;
import com.camera.anim.BitmapUtils;
import com.camera.anim.MediaFiles;
import com.camera.anim.NetworkUtil;
import com.camera.anim.PrefsUtil;
import com.camera.anim.ToastUtil;
import com.camera.anim.ZipUtils;
import com.camera.util.WeakCallbackHandler;
import com.database.MediaCache;
import milero.mall.download.DownloadManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import milero.activity.BaseActivity;
import milero.activity.R;

public class PersonalFiltersActivity extends BaseActivity  implements
		Handler.Callback, View.OnClickListener {
	private File packageDir;
	private TextView loadingTv, backgroundTv;
	private View progressView;
	private ListView filtersList;
	private ImageView backgroundIv, backIv;
	private TextView retryTv, titleTv;
	private PersonalFiltersAdapter adapter;
	private RelativeLayout itemLayout;
	/**
	 * packageId stays 0 when the intent carries no extras.
	 */
	private int packageId, packageType;
	/**
	 * downloadUrl starts empty so the URL comparisons in handleMessage work before any detail is
	 * known.
	 */
	private String packageTitle, picUrl, downloadUrl = "";
	private Bitmap defaultBitmap;
	private boolean loaded = false;
	private List titles = new ArrayList();;
	private List fileNames = new ArrayList();
	private Handler handler;
	private String filterDescript = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mall_personalpackage);
		handler = new WeakCallbackHandler(this);
		Intent intent = getIntent();
		if(intent.getExtras() != null){
			packageId = intent.getExtras().getInt("packageid");
			packageType = intent.getExtras().getInt("type");
			picUrl = intent.getExtras().getString("packagefilterspicurl");
			packageTitle= intent.getExtras().getString("packageTitle");
		}
		// With packageId -1 the cache is skipped and packageDir stays null.
		if(packageId != -1){
			Map filters = MediaCache.getInstance().getDetailFilters(packageId);
			if(filters.size() > 0){
				for(Iterator it = filters.entrySet().iterator(); it.hasNext();){
					Map.Entry entry = (Map.Entry)it.next();
					String fileName = (String) entry.getKey();
					String title = (String) entry.getValue();
					fileNames.add(fileName);
					titles.add(title);
				}
				filterDescript = MediaCache.getInstance().getPackageDetailDescript(packageId);
				downloadUrl = MediaCache.getInstance().getPackageDetailPicUrl(packageId);
				// The cached detail counts as loaded only when both the description and the zip
				// URL are non-empty; otherwise initViews fetches it again.
				if(filterDescript != null && !filterDescript.isEmpty() && downloadUrl != null && !downloadUrl.isEmpty()){
					loaded = true;
				}
			}
			packageDir = new File(MediaFiles.getFiltersDir()+ packageId);
			if (!packageDir.exists()) {
				packageDir.mkdir();
			}
		}
		initViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered in onResume so that download messages reach this activity while it is in
		// front.
		DownloadManager.getInstance().setHandler(handler);
	}

	/**
	 * RGB_565 uses two bytes per pixel instead of four. If decoding runs out of memory, the error
	 * is logged and the field's previous value, null on first use, is returned.
	 */
	private Bitmap loadDefaultBitmap() {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			defaultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_filter, options);
		} catch (OutOfMemoryError ex) {
			ex.printStackTrace();
		}
		return defaultBitmap;
	}

	private void initViews() {
		filtersList = (ListView) findViewById(R.id.personfilters_lv);
		progressView = findViewById(R.id.filters_pb);
		loadingTv = (TextView) findViewById(R.id.loading_tv);
		backgroundTv = (TextView) findViewById(R.id.background_tv);
		retryTv = (TextView) findViewById(R.id.retry_tv);
		retryTv.setOnClickListener(this);
		backgroundIv = (ImageView) findViewById(R.id.background_iv);	
		itemLayout = (RelativeLayout) findViewById(R.id.personal_item_rl);
		ImageView imageView = (ImageView) itemLayout.findViewById(R.id.filter_iv);
		Bitmap defalutBitmap = loadDefaultBitmap();
		imageView.setImageBitmap(defalutBitmap);
		TextView titleTv = (TextView) itemLayout.findViewById(R.id.title_tv);
		titleTv.setTextColor(getResources().getColor(R.color.color_gray_light));
		this.titleTv = (TextView) findViewById(R.id.title_tv);
		backIv = (ImageView) findViewById(R.id.back_iv);
		backIv.setOnClickListener(this);
		this.titleTv.setText(packageTitle);
		// Without cached detail, a request is sent with the locale tag and package id under the
		// parameter names shown. Its results go to createDetailListener or createErrorListener.
		if(!loaded){
			n requestQueue = m.a();
			Map params = new HashMap();
			params.put("lang", ApplicationUtils.getLocaleTag(this));
			params.put("filterTableId", Integer.toString(packageId));
			requestQueue.a(new g(1,
					"http://api.example/public/index.php?_url=/milero/filterDetail", params,
					createDetailListener(), createErrorListener()));
		}else{
			loadFilters();
		}
	}
	private void loadFilters(){
		loadFilterPackage();
	}
	/**
	 * Returns the text after the last slash, for example "a/b/pkg.zip" gives "pkg.zip", or an
	 * empty string when there is no slash.
	 */
	private String getFileName(String url){
		int idx = url.lastIndexOf('/');
		return idx < 0 ? "" : url.substring(idx + 1);
	}
	/**
	 * Shows at most viplevel minus one filters, capped at the number known. The default level 1
	 * adds none, and level 4 with 10 files adds the first 3.
	 */
	private void initAdapter(){
		adapter = new PersonalFiltersAdapter(this, handler, packageId, picUrl);
		int viplevel = PrefsUtil.getInt("viplevel", 1);
		int max = viplevel - 1;
		if(max > fileNames.size()){
			max = fileNames.size();
		}
		for(int i = 0; i < max; i ++){
			adapter.addItem((String)fileNames.get(i), (String)titles.get(i));
		}
		filtersList.setAdapter(adapter);
		adapter.setListView(filtersList);
	}
	/**
	 * A null downloadUrl does nothing. A complete zip is unpacked into filtersDir/<id>/demo_<id>.
	 * Otherwise the download is started under the name demo_<id>, and its completion message (what
	 * 2 with this URL) calls this method again to unpack.
	 */
	private void loadFilterPackage() {
		if(downloadUrl != null){
			String packageName = "demo_" + packageId;
			String fileName = getFileName(downloadUrl);
			String filePath = MediaFiles.getFiltersDir() + packageId
					+ File.separator + fileName;
			boolean isExisted = ApplicationUtils.isFileComplete(packageName, filePath);
			if (isExisted) {
				ZipUtils.unzipTo(new File(filePath), MediaFiles
						.getFiltersDir()
						+ packageId + File.separator + "demo_"+ packageId);
				initAdapter();
				if (progressView.getVisibility() == View.VISIBLE) {
					progressView.setVisibility(View.GONE);
					loadingTv.setVisibility(View.GONE);
					backgroundIv.setVisibility(View.INVISIBLE);
					backgroundTv.setVisibility(View.INVISIBLE);
					retryTv.setVisibility(View.INVISIBLE);
					itemLayout.setVisibility(View.GONE);
				}
			} else {
				boolean isNetworkConnected = NetworkUtil.isConnected(this);
				if (isNetworkConnected) {
					DownloadManager.getInstance().startDownload(downloadUrl,
							packageName, packageDir);
				} else {
					ToastUtil.show(this, getResources().getString(
							R.string.networkError), Toast.LENGTH_LONG);
				}
			}
		}
	}

	private o.b_2 createDetailListener() {
		return new o.b_2() {

			@Override
			public void a(Object response) {
				parseResponse((JSONObject) response);
			}

			// Clears both lists before refilling them, so a repeated response does not append
			// duplicates. Any exception, such as a missing field or a wrong type, is passed to the
			// error listener with null.
			public void parseResponse(JSONObject object) {
				try {
					Map filterMap = new LinkedHashMap();
					fileNames.clear();
					titles.clear();
					int id = object.getInt("id");
					downloadUrl = object.getString("DetailDownloadUrl");
					filterDescript = object.getString("DetailFilterDescript");
					JSONArray detailTitle = object.getJSONArray("EachDetailTitle");
					int length = detailTitle.length();
					if (length > 0) {
						boolean flag = true;
						Vector selecterFilterDemo = new Vector();
						Random r = new Random();
						// visit every entry once, in random order
						while (flag) {
							// Draws indices at random and skips ones already taken, so each index
							// is used exactly once. For length 3 the loop ends when the third
							// distinct index is drawn.
							int index = r.nextInt(length);
							if (!selecterFilterDemo.contains(index)) {
								selecterFilterDemo.add(index);
								int indexnum = length - selecterFilterDemo.size();
								if (indexnum != 0) {
									flag = true;
								} else {
									flag = false;
								}
								JSONObject joArrayIndex = (JSONObject) detailTitle.get(index);
								String fileName = joArrayIndex.getString("Filename");
								String title = joArrayIndex.getString("Title");
								// The LinkedHashMap keeps this random order for the cache, but a
								// repeated file name keeps only one map entry while both lists get
								// it.
								filterMap.put(fileName, title);
								fileNames.add(fileName);
								titles.add(title);
							}
						}
					}
					MediaCache.getInstance().updatePackageDetail(id, downloadUrl, filterDescript);
					// Deletes the old filter rows for this id before inserting the new set, so
					// they are replaced rather than merged.
					MediaCache.getInstance().deleteDetailFilters(id);
					MediaCache.getInstance().insertDetailFilters(id, filterMap);
					loaded = true;
					loadFilters();
				} catch (Exception e) {
					createErrorListener().a(null);
				}
			}
		};
	}

	private o.a_2 createErrorListener() {
		return new o.a_2() {

			@Override
			public void a(t error) {
				// The error view is shown only while the loading views are visible, so a later
				// failure does not override content that is already displayed.
				if (progressView.getVisibility() == View.VISIBLE) {
					progressView.setVisibility(View.GONE);
					loadingTv.setVisibility(View.GONE);
					backgroundIv.setVisibility(View.VISIBLE);
					backgroundTv.setVisibility(View.VISIBLE);
					retryTv.setVisibility(View.VISIBLE);
				}
			}
		};
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (msg.arg1 != 1) {
			return false;
		}
		switch (msg.what) {
		case -1:
			String url = (String) msg.obj;
			// An exact match with downloadUrl means the package zip itself. A URL containing
			// picUrl belongs to one filter picture, which the adapter finds through the URL or the
			// "downname" extra.
			if (url.compareTo(downloadUrl) == 0) {
				if (progressView.getVisibility() == View.VISIBLE) {
					progressView.setVisibility(View.GONE);
					loadingTv.setVisibility(View.GONE);
					backgroundIv.setVisibility(View.VISIBLE);
					backgroundTv.setVisibility(View.VISIBLE);
					retryTv.setVisibility(View.VISIBLE);
				}
			}
			else if(picUrl != null && url.contains(picUrl)){
					adapter.downloadFailed(url);
			}
			break;
		case 2:
			String completedUrl = (String) msg.obj;
			if (completedUrl.compareTo(downloadUrl) == 0) {
				loadFilterPackage();
			}
			else if(picUrl != null && completedUrl.contains(picUrl)){
				Bundle bundle = msg.getData();
				String downname = null;
				if (bundle.getString("downname") != null){
					downname = bundle.getString("downname");
				}
				adapter.updateProgress(downname, 100);
			}
			break;
		case 1:
			String task = (String) msg.obj;
			if(picUrl != null && task.contains(picUrl)){
				Bundle bundle = msg.getData();
				String downname = null;
				if (bundle.getString("downname") != null){
					downname = bundle.getString("downname");
				}
				adapter.updateProgress(downname,msg.arg2);
			}

			break;
		}
		return true;
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(defaultBitmap != null){
			BitmapUtils.recycleBitmap(defaultBitmap);
		}
		if(adapter != null){
			adapter.recycleBitmaps();
		}
		for(int i = 0; i < fileNames.size(); i ++){
			String packageName = (String) fileNames.get(i);
			DownloadManager.getInstance().cancel(packageName);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.retry_tv:
			retryLoad();
			break;
		case R.id.back_iv:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Puts the loading views back and then makes the same choice initViews makes between sending
	 * the detail request and loading the package.
	 */
	public void retryLoad() {
		progressView.setVisibility(View.VISIBLE);
		loadingTv.setVisibility(View.VISIBLE);
		backgroundIv.setVisibility(View.VISIBLE);
		backgroundTv.setVisibility(View.INVISIBLE);
		retryTv.setVisibility(View.INVISIBLE);
		if(!loaded){
			n requestQueue = m.a();
			Map params = new HashMap();
			params.put("lang", ApplicationUtils.getLocaleTag(this));
			params.put("filterTableId", Integer.toString(packageId));
			requestQueue.a(new g(1,
							"http://api.example/public/index.php?_url=/milero/filterDetail", params,
							createDetailListener(), createErrorListener()));
		}else{
			loadFilters();
		}
	}
}
