/*
 * Downloads an image on a background thread through HttpUtils.getImageURI, caching it under the
 * given file, and shows the resulting Uri in a CircleImageView. The view is updated only when a
 * Uri came back and the view's tag still equals the URL given to the constructor.
 */
package com.dorneren.utils;

import android.net.Uri;
import android.os.AsyncTask;

import com.dorneren.app.CircleImageView;

import java.io.File;

//图片异步下载
public final class AsyncCircleImageTask extends AsyncTask<String, Integer, Uri> {
	private CircleImageView imgview;
	private File filecache;
	private String imageUrl;

	public AsyncCircleImageTask(CircleImageView image, File file_cache, String imgUrl) {
		imgview = image;
		filecache = file_cache;
		imageUrl = imgUrl;
	}

	@Override
	protected Uri doInBackground(String... params) {
		Uri imageurl = null;
		try {
			// params[0] is the download URL, and the imageUrl field is used only for the tag
			// check. The two agree only if the caller passes the same string. Any exception leaves
			// the result null.
			imageurl = HttpUtils.getImageURI(params[0], filecache);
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
			// A different tag means the view has since been given another image, so this late
			// result is dropped rather than overwriting it.
			if(imgview.getTag() != null && imgview.getTag().equals(imageUrl)){
				imgview.setImageURI(result);
			}
		}
	}

}
