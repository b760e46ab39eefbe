/*
 * Loads bitmaps for image views and keeps a shared map from URL to WeakReference. A cached bitmap
 * can therefore still be reclaimed by the garbage collector, after which it is loaded again.
 * loadImage decodes on TaskThreadPool and reports the result through a Handler to an
 * ImageCallback. It takes video thumbnails for .mp4 and .3gp and uses BitmapUtils.decodeThumbnail
 * otherwise. displayImage downloads the bytes in an AsyncTask and sets the result on the view
 * directly. downloadBytes and downloadImageToCache are standalone download helpers.
 */
package com.camera.anim;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import wshz.share.utils.CommonUtil;

public class ImageLoader
{

	private static ImageLoader instance;
	public Map bitmapCache=Collections.synchronizedMap(new HashMap());

	public static ImageLoader getInstance()
	{
		if (instance == null)
		{
			instance = new ImageLoader();
		}

		return instance;
	}

	public ImageLoader()
	{

	}

	public void loadImage(Context appContext,
			final String url, final ImageView imageView,Bitmap defaultBitmap,int iconSize, final ImageCallback callback)
	{

		// The Handler binds to the calling thread's Looper, so the callback runs on that thread.
		// The caller therefore needs a Looper, such as the main thread, or this constructor
		// throws.
		Handler handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				callback.onImageLoaded((Bitmap) msg.obj, imageView, url);
			}
		};
		if (bitmapCache != null&&bitmapCache.containsKey(url))
		{
			// A key mapped to a null reference returns without calling the callback. A cleared
			// reference falls through to a fresh decode.
			WeakReference<Bitmap>bitmapRef=(WeakReference<Bitmap>)bitmapCache.get(url);
			if(bitmapRef==null)
				return;
			Bitmap bitmap=bitmapRef.get();
			if (bitmap != null)
			{
				handler.sendMessage(handler.obtainMessage(0, bitmap));
				return;
			}
		}
		if(url!=null&&imageView!=null)
		{
			// The default bitmap is shown while the decode runs.
			imageView.setImageBitmap(defaultBitmap);
		}
		// Even a null url is submitted; its task then delivers a null bitmap to the callback.
		TaskThreadPool.getInstance().execute(
				new BitmapDecodeTask(url, iconSize, handler));
	}

	public void cancelAll()
	{
		TaskThreadPool.getInstance().shutdown();
	}

	public class BitmapDecodeTask implements Runnable
	{
		private String url;
		private int size;
		private android.os.Handler handler;

		public BitmapDecodeTask(String url, int size, Handler handler)
		{
			this.url = url;
			this.size = size;
			this.handler = handler;
		}

		public void run()
		{
			Bitmap bitmap = null;
			try
			{
				if (url != null)
				{
					// The extension is taken after the last dot and compared case-sensitively, so
					// "clip.MP4" goes to decodeThumbnail. With no dot, lastIndexOf gives -1, so
					// the index is 0 and the whole url is compared.
					int i=url.lastIndexOf(".")+1;
					String ext=url.substring(i);
					if(ext.equals("mp4")||ext.equals("3gp"))
					{
						bitmap=MediaFiles.createVideoThumbnail(url, 0, 0, 3, true);
					}else{
						bitmap = BitmapUtils.decodeThumbnail(url, size,
								size);
					}
				}
			}
			catch (Exception e1)
			{
				e1.printStackTrace();
			}

			// Only a non-null bitmap is cached, but the callback still receives null after a
			// failure.
			if (bitmap != null)
			{
				bitmapCache.put(url, new WeakReference<Bitmap>(bitmap));
			}
			if (handler != null)
			{
				Message message = handler.obtainMessage(0, bitmap);
				handler.sendMessage(message);
			}
			else
			{
				FileLogger.info("ImageUtil","ImageUtil,task handler==null");
			}
		}
	}

	public interface ImageCallback
	{
		public void onImageLoaded(Bitmap imageDrawable, ImageView imageView,
				String imageUrl);
	}
	
	public void displayImage(Context appContext,final String url,final ImageView imageView){
		// The cache is used only when the reference still holds an unrecycled bitmap. Otherwise a
		// new download task starts, with no placeholder shown meanwhile.
		if(bitmapCache.containsKey(url)&&((WeakReference<Bitmap>)bitmapCache.get(url)).get()!=null&&!((WeakReference<Bitmap>)bitmapCache.get(url)).get().isRecycled()){
			imageView.setImageBitmap(((WeakReference<Bitmap>)bitmapCache.get(url)).get());
		}else{
			new LoadBitmapTask(imageView).execute(url);
		}
	}
	
	private class LoadBitmapTask extends AsyncTask<String, Bitmap, Bitmap>{
		
		/**
		 * The weak reference lets the view be collected during a download. If the view is gone,
		 * the bitmap is neither shown nor cached.
		 */
		private final WeakReference<ImageView>imageViewRef;
		private String currentUrl=null;
		public LoadBitmapTask(ImageView imageView){
			imageViewRef=new WeakReference<ImageView>(imageView);
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			onBitmapLoaded(result);
		}
		
		@Override
		protected Bitmap doInBackground(String... params) {
			return decodeUrl(params);
		}
		
		protected Bitmap decodeUrl(String...params){
			Bitmap bitmap=null;
			// Saved here so onBitmapLoaded can cache under the same URL this task downloaded.
			currentUrl=params[0];
			byte[]datas=null;
			try {
				if(currentUrl!=null){
					datas=downloadBytes(currentUrl);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A failed or empty download gives null. decodeByteArray also returns null for bytes
			// it cannot decode.
			if(datas!=null&&datas.length!=0){
		    	BitmapFactory.Options options = new BitmapFactory.Options();
		    	bitmap = BitmapFactory.decodeByteArray(datas, 0, datas.length, options);
			}
			return bitmap;
		}
		
		protected void onBitmapLoaded(Bitmap bitmap){
			if(imageViewRef!=null&&bitmap!=null){
				ImageView imageView=imageViewRef.get();
				if(imageView!=null){
					imageView.setImageBitmap(bitmap);
					bitmapCache.put(currentUrl,new WeakReference<Bitmap>(bitmap));
				}
			}
		}
	}
	
	/**
	 * Reads the whole body into memory with 20-second connect and read timeouts. Errors, including
	 * HTTP error statuses raised by getInputStream, propagate as IOException. The stream is closed
	 * and the connection disconnected in finally.
	 */
	public static byte[] downloadBytes(String imgUrl) throws IOException {
		byte[] datas = null;
		URL myFileUrl = null;
		myFileUrl = new URL(imgUrl);
		HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
		conn.setRequestMethod("GET");
		conn.setConnectTimeout(20000);
		conn.setReadTimeout(20000);
		InputStream is = conn.getInputStream();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			int ch = 0;
			byte[] b = new byte[1024 * 6]; // 6K
			while ((ch = is.read(b)) != -1) {
				bos.write(b, 0, ch);
			}
		} finally {
			is.close();
			conn.disconnect();
		}
		datas = bos.toByteArray();
		return datas;
	}
	
    /**
     * Caches the download as <thumbDir><CommonUtil.getMd5(url)>.jpg and returns that path. If the
     * file already exists, its path comes back without any network access. Any failure returns "",
     * and a failed transfer deletes the partial file first.
     */
    public static String downloadImageToCache(String urlStr){
    	HttpURLConnection con;
    	URL url;
    	StringBuffer file=new StringBuffer(MediaFiles.getThumbDir());
    	try {
	    	file.append(CommonUtil.getMd5(urlStr)).append(".jpg");
	    	File f=new File(file.toString());
	    	if(!f.exists()){
	    		url=new URL(urlStr);
	    		con=(HttpURLConnection) url.openConnection();
				FileOutputStream out=null;
				InputStream is=null;
				try {
					byte[] b=new byte[1024];
					out=new FileOutputStream(f);
					is=con.getInputStream();
					int read=-1;
					while((read=is.read(b))!=-1){
						out.write(b,0,read);
					}
					out.flush();
				} catch (Exception e) {
					e.printStackTrace();
					f.delete();
					return "";
				}finally{
					if(out!=null)
						out.close();
					if(is!=null)
						is.close();
					con.disconnect();
				}
	    	}
    	} catch (MalformedURLException e) {
			e.printStackTrace();
			return "";
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
		return file.toString();
    }
    
}
