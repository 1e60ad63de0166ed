// Stand-in for the AMap search SDK's PoiSearch (com.amap.api.services.poisearch.PoiSearch).
// searchPOIAsyn answers, on the main thread with rCode 1000, with the place at the asked point: one
// PoiItem at the bound's centre (or the device's position when no bound is set) whose title, address,
// province, city and district come from the device place setting (see com.amap.api.location.DevicePlace).
// Pages after the first are empty.
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.location.DevicePlace;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;

public class PoiSearch {

	public interface OnPoiSearchListener {
		void onPoiSearched(PoiResult result, int rCode);

		void onPoiItemSearched(PoiItem item, int rCode);
	}

	public static class Query {
		private final String queryString;
		private final String category;
		private final String city;
		private int pageSize = 20;
		private int pageNum;

		public Query(String queryString, String category, String city) {
			this.queryString = queryString;
			this.category = category;
			this.city = city;
		}

		public void setPageSize(int pageSize) {
			this.pageSize = pageSize;
		}

		public int getPageSize() {
			return pageSize;
		}

		/** Pages count from 0. */
		public void setPageNum(int pageNum) {
			this.pageNum = pageNum;
		}

		public int getPageNum() {
			return pageNum;
		}

		public String getQueryString() {
			return queryString;
		}

		public String getCategory() {
			return category;
		}

		public String getCity() {
			return city;
		}
	}

	public static class SearchBound {
		private final LatLonPoint center;
		private final int range;
		private final boolean distanceSort;

		public SearchBound(LatLonPoint center, int radiusInMeters, boolean isDistanceSort) {
			this.center = center;
			this.range = radiusInMeters;
			this.distanceSort = isDistanceSort;
		}

		public LatLonPoint getCenter() {
			return center;
		}

		public int getRange() {
			return range;
		}
	}

	public static final int CODE_SUCCESS = 1000;

	private final Context context;
	private final Query query;
	private OnPoiSearchListener listener;
	private SearchBound bound;

	public PoiSearch(Context context, Query query) {
		this.context = context;
		this.query = query;
	}

	public void setOnPoiSearchListener(OnPoiSearchListener listener) {
		this.listener = listener;
	}

	public void setBound(SearchBound bound) {
		this.bound = bound;
	}

	public void searchPOIAsyn() {
		final OnPoiSearchListener l = listener;
		final ArrayList<PoiItem> pois = new ArrayList<PoiItem>();
		// The keyword, category, city, search range and distance sort are ignored, as is page size
		// beyond being positive. Only one item describing the device place comes back. AMap
		// returns matching places within the range, one page at a time.
		if (query.getPageNum() == 0 && query.getPageSize() > 0) {
			LatLonPoint point = bound != null && bound.getCenter() != null ? bound.getCenter()
					: new LatLonPoint(DevicePlace.latitude(), DevicePlace.longitude());
			String id = "poi-" + point.getLatitude() + "," + point.getLongitude();
			pois.add(new PoiItem(id, point, DevicePlace.street(), DevicePlace.address(),
					DevicePlace.province(), DevicePlace.city(), DevicePlace.district()));
		}
		final PoiResult result = new PoiResult(query, pois);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (l != null) {
					l.onPoiSearched(result, CODE_SUCCESS);
				}
			}
		});
	}
}
