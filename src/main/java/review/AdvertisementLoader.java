/*
 * Produces a list of promotions for the given Handler, either from a JSON cache file younger than
 * seven days or by fetching and parsing an XML config over HTTP, and saves each promotion's image
 * into a cache directory. Either path delivers the list as message 1 with the list in obj;
 * sendEmail posts an address and id and reports message 2 with arg1 set to 1 on success. The cache
 * file holds modify_time and one serialized Advertisement string per promotion, and is rewritten
 * after new images are saved.
 */
package review;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;

import com.camera.anim.FileUtils;
import com.camera.anim.HttpUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import milero.share.serialization.ObjectSerializer;

public class AdvertisementLoader {

	/**
	 * Always ends with a separator, because file names are appended to it directly.
	 */
	private String cacheDir;
	private Handler handler;
	
	public AdvertisementLoader(Context context, Handler handler) {
		this.handler = handler;
		initCacheDir(context);
	}

	/**
	 * Uses Android/data/<package> on mounted external storage, else the app's internal cache
	 * directory, and creates it if needed.
	 */
	private void initCacheDir(Context context) {
		if(Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
			cacheDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android" +
			File.separator + "data" + File.separator + context.getPackageName() + File.separator;
		}else{
			cacheDir = context.getCacheDir().getAbsolutePath() + File.separator;
		}
		File cacheDirFile = new File(cacheDir);
		if(!cacheDirFile.exists())
			cacheDirFile.mkdirs();
	}
	
	/**
	 * Without the network flag, a non-empty cached list is used, its missing images fetched on a
	 * plain thread and message 1 sent from there; an empty or expired cache falls back to the
	 * network path.
	 */
	public void loadAdvertisements(boolean fromNetwork) {
		if(fromNetwork) {
			new ConfigLoadTask().execute();
		}else{
			final ArrayList advertisements = readCachedAdvertisements();
			if(advertisements != null && advertisements.size() != 0) {
				new Thread() {
					public void run() {
						downloadImages(advertisements);
						// message 1: advertisements loaded
						Message msg = handler.obtainMessage(1);
						msg.obj = advertisements;
						msg.sendToTarget();
					}
				}.start();
			}else{
				loadAdvertisements(true);
			}
		}
	}

	/**
	 * Downloads only entries without a local path; a failed download stores null again, so the
	 * next cached load retries it. The cache is rewritten whenever any download was attempted.
	 */
	private void downloadImages(ArrayList advertisements) {
		boolean shouldSaveCache = false;
		for(Object oObj : advertisements) {
			Advertisement advertisement = (Advertisement) oObj;
			if(advertisement.getLocalPath() == null) {
				advertisement.setLocalPath(downloadImage(advertisement.getUrl()));
				shouldSaveCache = true;
			}
		}
		if(shouldSaveCache) {
			writeCachedAdvertisements(advertisements);
		}
	}

	public void refreshAdvertisements() {
		loadAdvertisements(false);
	}
	
	public void sendEmail(String email, String id) {
		new SendEmailTask().execute(new String[]{email, id});
	}
	
	/**
	 * Never returns null: a missing or unreadable file, an expired cache or a parse error gives an
	 * empty or partial list. The age limit 7*24*60*60*1000 is 604,800,000 ms, which still fits in
	 * an int.
	 */
	private ArrayList readCachedAdvertisements() {
		String text = null;
		ArrayList result = new ArrayList();
		try {
			text = FileUtils.readFileText(new File(cacheDir + "advertisements.json"));
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(text != null) {
			try {
				JSONObject jsonObject = new JSONObject(text);
				long modifyTime = jsonObject.getLong("modify_time");
				// the cache is used for seven days
				if(System.currentTimeMillis() - modifyTime < 7*24*60*60*1000) {
					JSONArray advertisements = jsonObject.getJSONArray("advertisements");
					int count = advertisements.length();
					for(int i=0;i<count;i++) {
						String uriString = advertisements.getString(i);
						Object obj = ObjectSerializer.deserialize(uriString, Advertisement.class);
						if(obj instanceof Advertisement) {
							result.add((Advertisement) obj);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * Any serialization or JSON failure returns before writing, so the old file stays in place; an
	 * empty list is never written.
	 */
	private void writeCachedAdvertisements(ArrayList uris) {
		if(uris == null || uris.size() == 0)
			return;
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("modify_time", System.currentTimeMillis());
		} catch (JSONException e) {
			return;
		}
		JSONArray advertisements = new JSONArray();
		for(Object obj : uris) {
			try {
				advertisements.put(ObjectSerializer.serialize((Advertisement)obj));
			} catch (IOException e) {
				return;
			}
		}
		try {
			jsonObject.put("advertisements", advertisements);
		} catch (JSONException e) {
			return;
		}
		String text = jsonObject.toString();
		try {
			FileUtils.writeFileText(new File(cacheDir + "advertisements.json"), text);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The file name is the part between the last slash and the last dot, so a path ending in
	 * /img/banner.png is saved as banner; when the last dot comes before the last slash the name
	 * runs to the end. Returns null when the request or the save fails.
	 */
	private String downloadImage(String imageUrl) {
		String localUrl = null;
		if(imageUrl != null) {
			ByteArrayOutputStream baos = null;
			try {
				baos = HttpUtils.sendRequest(imageUrl, "GET", null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(baos != null) {
				int nameStart = imageUrl.lastIndexOf('/') +1;
				int nameEnd = imageUrl.lastIndexOf('.');
				if(nameEnd < nameStart)
					nameEnd = imageUrl.length();
				String name = imageUrl.substring(nameStart, nameEnd);
				localUrl = saveImage(name, baos);
			}
		}
		return localUrl;
	}
	
	/**
	 * Returns the absolute path, or null when writing fails; the stream is closed in either case.
	 */
	private String saveImage(String name, ByteArrayOutputStream baos) {
		File imageFile = new File(cacheDir + name);
		byte[] data = baos.toByteArray();
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(imageFile);
			fos.write(data);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if(fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return imageFile.getAbsolutePath();
	}
	
	/**
	 * Runs the download, image caching and cache writing in the background and hands the list to
	 * the handler from onPostExecute on the UI thread; a failed config request delivers null.
	 */
	private class ConfigLoadTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object... params) {
			return fetchAdvertisements(params);
		}

		@Override
		protected void onPostExecute(Object result) {
			deliverResult((ArrayList)result);
		}
		
		protected ArrayList fetchAdvertisements(Object... params) {
			ArrayList result = downloadConfig();
			if(result != null) {
				cacheImages(result);
				writeCachedAdvertisements(result);
			}
			return result;
		}

		protected void deliverResult(ArrayList result) {
			Message msg = handler.obtainMessage(1);
			msg.obj = result;
			msg.sendToTarget();
			super.onPostExecute(result);
		}
		
		/**
		 * Unlike downloadImages, downloads every entry and keeps the earlier path when a download
		 * fails.
		 */
		private void cacheImages(ArrayList advertisements) {
			for(Object oObj : advertisements) {
				Advertisement advertisement = (Advertisement) oObj;
				String url = advertisement.getUrl();
				String localPath = downloadImage(url);
				if(localPath != null)
					advertisement.setLocalPath(localPath);
			}
		}

		private ArrayList downloadConfig() {
			String configText = null;
			try {
				configText = HttpUtils.sendRequestString("http://api.vendor.example/resource/001/323/config_for_android.xml", "GET", null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(configText != null)
				return parseConfig(configText);
			return null;
		}

		/**
		 * Each Promotion element becomes one Advertisement, taking its id and PortraitImage child
		 * texts; other tags are ignored. Any exception stops parsing and returns the promotions
		 * collected so far.
		 */
		private ArrayList parseConfig(String configText) {
			XmlPullParser parser = Xml.newPullParser();
			StringReader reader = new StringReader(configText);
			ArrayList result = null;
			try {
				parser.setInput(reader);
				int eventType = parser.getEventType();
				Advertisement advertisement = null;
				String nodeName;
				while(eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType){
					case XmlPullParser.START_DOCUMENT:
						result = new ArrayList();
						break;
					case XmlPullParser.START_TAG:
						nodeName = parser.getName();
						if(nodeName.equals("Promotion")) {
							advertisement = new Advertisement();
						}else if(nodeName.equals("id")) {
							advertisement.setId(parser.nextText());
						}else if(nodeName.equals("PortraitImage")) {
							advertisement.setUrl(parser.nextText());
						}
						break;
					case XmlPullParser.END_TAG:
						nodeName = parser.getName();
						if(nodeName.equals("Promotion") && advertisement != null) {
							result.add(advertisement);
							advertisement = null;
						}
						break;
					}
					eventType = parser.next();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}finally {
				reader.close();
			}
			return result;
		}
		
	}
	
	private class SendEmailTask extends AsyncTask {
		
		@Override
		protected Object doInBackground(Object... params) {
			return sendEmailRequest((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			deliverEmailResult((Boolean)result);
		}

		/**
		 * Succeeds only when a response came back and does not contain the text error.
		 */
		protected Boolean sendEmailRequest(String... emailAddr) {
			String email = emailAddr[0];
			String id = emailAddr[1];
			
			Bundle data = new Bundle();
			data.putString("email", email);
			data.putString("id", id);
			try {
				String response = HttpUtils.sendRequestString("http://my.vendor.example/promo/sendEmail", "POST", data);
				if(response != null && !response.contains("error")) {
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}
		
		protected void deliverEmailResult(Boolean result) {
			// message 2: e-mail request finished, arg1 tells success
			Message msg = handler.obtainMessage(2);
			msg.arg1 = result?1:0;
			msg.sendToTarget();
		}
		
	}
}
