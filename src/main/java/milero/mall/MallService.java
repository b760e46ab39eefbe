/*
 * Syncs mall data once when created and then stops itself. It parses a cached camera download
 * description, or fetches it on a worker thread when the file is missing or its version differs
 * from the app's version code, removing outdated or partial camera archives before fetching again.
 * It also asks the server for the filter package count, which MallActivity uses as its refresh
 * range, and fetches package 1 if its title or picture url is not cached. When parsing ends or
 * fails, message 0 is posted after one second and handleMessage calls stopSelf.
 */
package milero.mall;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.a.a.a.g;
import com.a.a.m;
import com.a.a.n;
import com.a.a.o;
import com.camera.util.WeakCallbackHandler;
import com.camera.anim.ApplicationUtils;
import com.camera.anim.FileUtils;
import com.camera.anim.MediaFiles;
import com.camera.anim.PrefsUtil;
import com.database.MediaCache;
import com.rensabex.CpuFeatures;
import milero.mall.download.DownloadManager;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import milero.activity.WSApplication;

public class MallService extends Service implements Handler.Callback{

	/**
	 * Set by loadDownloadInfo and read by parseDownloadInfo, so loadDownloadInfo must run first.
	 */
	private File cacheFile = null;
    /**
     * ABI of this device, matched against the cpu field of each camera entry.
     */
    private String mPlatform = CpuFeatures.getAbi();
    private Handler mHandler = new WeakCallbackHandler(this);
    /**
     * Set after the first fetch attempt so parseDownloadInfo does not start another fetch even
     * when the fetched version still differs.
     */
    private boolean isDownloadSucc = false;
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	/**
	 * The three calls are independent: the filter requests are queued right away and do not wait
	 * for the download description.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	    loadDownloadInfo();
	    checkFilterPackages();
	    requestFilterCount();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	
	/**
	 * load download info from file or network.
	 */
	private void loadDownloadInfo(){
		cacheFile = new File(MediaFiles.getCamerasDir() + "camera_downinfor.json");
		if(!cacheFile.exists()){
			new Thread(downloadRunnable).start();
		}else{			
			parseDownloadInfo();
		}
	}
	
	private Runnable downloadRunnable = new Runnable(){
		@Override
		public void run() {
			File desFile = new File(MediaFiles.getCamerasDir() + "camera_downinfor.json");
			HttpURLConnection conn = null;
			InputStream is = null;
			FileOutputStream fos = null;
			
			try {
				int versionCode = MallService.this.getPackageManager().getPackageInfo(MallService.this.getPackageName(), 0).versionCode;				
				// The description is fetched from a path that includes the app's version code, so
				// each app version asks for its own file.
				URL url = new URL(DownloadManager.baseUrl + versionCode + File.separator + "camera_downinfor.json");// url
				conn = (HttpURLConnection)url.openConnection();
				is= conn.getInputStream(); //get input stream.			
				fos=new FileOutputStream(desFile);  
		        byte [] buffer=new byte[1024];  
		        int temp=0;  
		        while((temp=is.read(buffer))!=-1)// read stream write to file.  
		        {  
		            fos.write(buffer,0,temp);    
		        }  
		        fos.flush();
			} catch (Exception e) {
				e.printStackTrace();
				closeQuietly(fos);
				// If the output file was opened before the failure it may be partial, so it is
				// deleted; parseDownloadInfo then fails to read it and still schedules the stop.
				if(fos != null) desFile.delete();
			}finally{
				closeQuietly(fos);
				closeQuietly(is);
				if(conn != null) conn.disconnect();
				// Runs on success and failure alike, so parsing and the stop message always follow
				// a fetch attempt, here on the worker thread.
				isDownloadSucc = true;
				parseDownloadInfo();
			}			
		}
	};
		
	/**
	 * Reads the whole file as one JSON object and compares its version with the installed version
	 * code. A mismatch before any fetch flags a modes update for MallActivity, clears stale
	 * archives and starts a fetch, returning without the stop message since the fetch thread
	 * parses again when done. Otherwise, or when reading or parsing throws, message 0 is posted
	 * after 1000 ms.
	 */
	private void parseDownloadInfo(){
		StringBuffer sb = new StringBuffer();
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(cacheFile));
			String line = null;
			while((line = br.readLine()) != null){
				sb.append(line);
			}
			JSONObject jsonobj = new JSONObject(sb.toString());
			int verCode = jsonobj.getInt("version");
			int verCode1 = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			if(verCode != verCode1){
				if(!isDownloadSucc){
					if(verCode != verCode1){
					    //camera modes version update.
					    WSApplication.getInstance().setModesUpdatePending(true);
					}
					removeStaleDownloads(jsonobj);
					new Thread(downloadRunnable).start();
					return;
				}
			}

			mHandler.sendEmptyMessageDelayed(0, 1000);
		} catch (Exception e) {
			mHandler.sendEmptyMessageDelayed(0, 1000);
		} finally {
			closeQuietly(br);
		}
	}
	
	/**
	 * Skipped entirely on armeabi-v7a-neon. Otherwise only the first camera entry whose cpu equals
	 * this ABI is examined: each listed archive that is complete with a different MD5, or only
	 * partly downloaded, is deleted along with its log records. Names resolving outside the
	 * cameras folder are skipped, and any JSON or file error ends the scan silently.
	 */
	private void removeStaleDownloads(JSONObject jobj) {
		if (!mPlatform.equals("armeabi-v7a-neon")) {
			try {
				JSONArray jday = jobj.getJSONArray("cameras");
				for (int i = 0; i < jday.length(); i++) {
					JSONObject jobj1 = (JSONObject) jday.get(i);
					String platform = jobj1.getString("cpu");
					if (mPlatform.equals(platform)) {
						JSONArray jday1 = jobj1.getJSONArray("downloudinfor");
						for (int j = 0; j < jday1.length(); j++) {
							JSONObject jobj2 = (JSONObject) jday1.get(j);
							String md5 = jobj2.getString("md5");
							String cameraName = jobj2.getString("name");
							File cameraFile = new File(MediaFiles.getCamerasDir() + cameraName + ".zip");
							if (!isInCamerasDir(cameraFile)) {
								continue;
							}
							if (ApplicationUtils.isDownloadComplete(cameraName)) {
								if (!md5.equals(FileUtils.getFileMd5(cameraFile))) {
									cameraFile.delete();
									MediaCache.getInstance().deleteLogsByName(cameraName);
								}
							} else if (ApplicationUtils.isDownloadPartial(cameraName)) {
								cameraFile.delete();
								MediaCache.getInstance().deleteLogsByName(cameraName);
							}
						}
						// Only one platform entry is processed.
						return;
					}
				}
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Compares canonical paths, so a name containing .. that resolves outside the folder returns
	 * false; the added separator makes a sibling such as .../cameras2 fail against a base of
	 * .../cameras.
	 */
	private static boolean isInCamerasDir(File file) throws IOException {
		String base = new File(MediaFiles.getCamerasDir()).getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}
	
	/**
	 * Accepts null and ignores close errors so cleanup in catch and finally blocks does not throw.
	 */
	private static void closeQuietly(Closeable c) {
		if (c == null) {
			return;
		}
		try {
			c.close();
		} catch (IOException e) {
		}
	}
	
    /**
     * Sends no parameters and no error listener; only a successful reply updates the stored count.
     */
    private void requestFilterCount() {	    
        n requestQueue = m.a();
        Map<String, String> params = new HashMap<String, String>();

        g request = new g(1, "http://api.example/public/index.php?_url=/milero/filterPackageCount",
                params, buildFilterCountListener(),
                null);
        requestQueue.a(request);
    }
    
    private o.b_2 buildFilterCountListener() {
        return new o.b_2() {
          @Override
          public void a(Object response) {
              handleResponse((JSONObject)response);
          }
          public void handleResponse(JSONObject response) {
              try {                 
                  int count = response.getInt("size");
                  // MallActivity.onRefresh uses this as the upper end of its range, falling back
                  // to 10 when it is 0.
                  PrefsUtil.putInt("filterpackage_count", count);
              } catch (Exception e) {
                
              }
          }
        };
    }
	
	/**
	 * Fetches only package 1, and only when its cached title or picture url is null or empty.
	 */
	private void checkFilterPackages(){
	    String title = MediaCache.getInstance().getPackageTitle(1);
	    String path = MediaCache.getInstance().getPackageFiltersPicUrl(1);
	    if(title == null || title.isEmpty() || path == null || path.isEmpty()){
	        n requestQueue = m.a();
	        Map<String, String> params = new HashMap<String, String>();
	        params.put("lang", ApplicationUtils.getLocaleTag(this));
	        params.put("from", "1");
	        params.put("to", "1"); 
	        g request = new g(1, "http://api.example/public/index.php?_url=/milero/filterPackageQuery",
	                params, buildFilterPackagesListener(),
	                null);
	        requestQueue.a(request);
	    }
	}
	
    private o.b_2 buildFilterPackagesListener() {
        return new o.b_2() {
          @Override
          public void a(Object response) {
              handleResponse((JSONObject)response);
          }
          public void handleResponse(JSONObject response) {
              try {
                  JSONArray array = response.getJSONArray("filterpackages");
                  int size = array.length();
                  for(int i = 0 ; i < size ; i++){
                      JSONObject jobj = array.getJSONObject(i);
                      int id = jobj.getInt("id");
                      String preUrl = jobj.getString("DemoPic");
                      String filtersUrl = jobj.getString("DownloadUrl");
                      int enableLock = jobj.getInt("type");
                      int verCode = jobj.getInt("version");
                      String title = jobj.getString("title");
                      String summary = jobj.getString("Descript");
                      // Delete then insert replaces any existing row for the id; if an entry lacks
                      // a field, the exception ends the loop and packages already stored stay.
                      MediaCache.getInstance().deleteFilterPackage(id);
                      MediaCache.getInstance().insertFilterPackage(id, preUrl, filtersUrl, enableLock, verCode, title, summary, "", "");
                  }                 
              } catch (Exception e) {
              }
          }
        };
    }
	
	/**
	 * Every message code stops the service.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		switch(msg.what){
		case 0:			
			stopSelf();
			break;
		default:
			stopSelf();
			break;
		}
		return true;
	}
	
}
