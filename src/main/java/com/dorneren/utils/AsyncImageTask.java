/*
 * Fetches an image Uri on a background thread and shows it in an ImageView on the UI thread. When
 * reload is true it uses HttpUtils.getDownImageURI, otherwise getImageURI, both with the same
 * cache file. Any exception, including unboxing a null reload, leaves the result null and the view
 * unchanged.
 */
package com.dorneren.utils;

import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.File;

//图片异步下载
public final class AsyncImageTask extends AsyncTask<String, Integer, Uri> {
	private ImageView imgview;
	private File filecache;
	private Boolean reload;

	public AsyncImageTask(ImageView image, File file_cache, Boolean img_reload) {
		imgview = image;
		filecache = file_cache;
		reload = img_reload;
	}

	@Override
	protected Uri doInBackground(String... params) {
		Uri imageurl = null;
		try {
			if(reload){
				imageurl = HttpUtils.getDownImageURI(params[0], filecache);
			}else{
				imageurl = HttpUtils.getImageURI(params[0], filecache);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return imageurl;
	}

	/**
	 * 响应结果
	 */
	@Override
	protected void onPostExecute(Uri result) {
		super.onPostExecute(result);
		if (null != imgview && null != result) {
			imgview.setImageURI(result);
		}
	}

}
