/*
 * ImagePagerAdapter builds one ImageView per URL on demand, and each is loaded by an
 * AsyncImageTask given cacheDir. The first page comes from the extra, or from the saved page after
 * recreation, and falls back to the first page when out of range. showIndex keeps the "n/total"
 * counter in step through the page listener.
 */
package com.dorneren.app;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorneren.utils.AsyncImageTask;

import java.io.File;
import java.util.ArrayList;

/**
 * Full-screen pictures of a skill, one page each. Extras: image_urls (ArrayList<String>) and
 * image_index (the page shown first). Tapping a picture closes the screen.
 */
public class ProductImgBrowerActivity extends Activity {
	private ViewPager viewPager;
	private TextView text_image_index;
	private ArrayList<String> urls;
	private File cacheDir;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_browser);
		cacheDir = new File(Environment.getExternalStorageDirectory(), "com.dorneren.app");

		Object extra = getIntent().getSerializableExtra("image_urls");
		// A missing or wrongly typed extra gives an empty list: no pages and an empty counter.
		urls = extra instanceof ArrayList ? (ArrayList<String>) extra : new ArrayList<String>();
		int index = getIntent().getIntExtra("image_index", 0);
		if (savedInstanceState != null) {
			index = savedInstanceState.getInt("image_index", index);
		}
		// For example, index 5 with 3 URLs opens page 1 of 3.
		if (index < 0 || index >= urls.size()) {
			index = 0;
		}

		text_image_index = (TextView) findViewById(R.id.text_image_index);
		viewPager = (ViewPager) findViewById(R.id.img_browser_viewpager);
		viewPager.setAdapter(new ImagePagerAdapter());
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showIndex(position);
			}
		});
		viewPager.setCurrentItem(index);
		// Set directly as well, because starting on page 0 fires no page-change event.
		showIndex(index);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("image_index", viewPager.getCurrentItem());
	}

	private void showIndex(int position) {
		if (urls.isEmpty()) {
			text_image_index.setText("");
		} else {
			// Positions count from zero, so the second of 4 pictures shows 2/4.
			text_image_index.setText((position + 1) + "/" + urls.size());
		}
	}

	private class ImagePagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return urls.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the view itself as the page's key, so comparing identity is
			// enough.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView imageView = new ImageView(ProductImgBrowerActivity.this);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});
			container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			// A new load starts every time a page is rebuilt. Pages are removed in destroyItem and
			// loaded again when they return.
			new AsyncImageTask(imageView, cacheDir, false).execute(urls.get(position));
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
