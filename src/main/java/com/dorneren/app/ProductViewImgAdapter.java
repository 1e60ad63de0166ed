/*
 * Feeds an image grid from a list of picture urls, one fixed-height, centre-cropped ImageView per
 * position. Each position's view is built on first request, starts its own background download
 * into a cache folder on external storage, and is returned on every later call instead of a
 * recycled view.
 */
package com.dorneren.app;

import android.content.Context;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dorneren.utils.AsyncImageTask;

import java.io.File;
import java.util.ArrayList;

/**
 * The image grid of a skill's page: one square-cropped picture per url, downloaded into the app's
 * image cache. Each position keeps its own view, so a picture is fetched once.
 */
public class ProductViewImgAdapter extends BaseAdapter {
	private final Context context;
	private final ArrayList<String> urls;
	/**
	 * One slot per url, sized when the adapter is built, so the url list must not grow afterwards
	 * or getView would index past the end.
	 */
	private final ImageView[] views;
	private final File cacheDir;
	private final int height;

	public ProductViewImgAdapter(Context context, ArrayList<String> urls) {
		this.context = context;
		this.urls = urls;
		this.views = new ImageView[urls.size()];
		this.cacheDir = new File(Environment.getExternalStorageDirectory(), "com.dorneren.app");
		// 100dp in pixels, e.g. 300 at density 3.
		this.height = (int) (100 * context.getResources().getDisplayMetrics().density);
	}

	public int getCount() {
		return urls.size();
	}

	public String getItem(int position) {
		return urls.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored: a view is created and its download started only the first time a
		// position is asked for, so scrolling back never refetches.
		if (views[position] == null) {
			ImageView imageView = new ImageView(context);
			imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height));
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setBackgroundColor(Color.parseColor("#EEEEEE"));
			new AsyncImageTask(imageView, cacheDir, false).execute(urls.get(position));
			views[position] = imageView;
		}
		return views[position];
	}
}
