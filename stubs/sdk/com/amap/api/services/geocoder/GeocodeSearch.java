// Stand-in for the AMap search SDK's GeocodeSearch (com.amap.api.services.geocoder.GeocodeSearch).
// getFromLocationAsyn answers, on the main thread with rCode 1000, with the address of the asked point
// taken from the device place setting (see com.amap.api.location.DevicePlace).
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.location.DevicePlace;

public class GeocodeSearch {

	public interface OnGeocodeSearchListener {
		void onRegeocodeSearched(RegeocodeResult result, int rCode);

		void onGeocodeSearched(GeocodeResult result, int rCode);
	}

	/** Coordinates in AMap's own (GCJ-02) system. */
	public static final String AMAP = "autonavi";
	/** Raw GPS (WGS-84) coordinates. */
	public static final String GPS = "gps";

	public static final int CODE_SUCCESS = 1000;

	private final Context context;
	private OnGeocodeSearchListener listener;

	public GeocodeSearch(Context context) {
		this.context = context;
	}

	public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
		this.listener = listener;
	}

	public void getFromLocationAsyn(RegeocodeQuery query) {
		final OnGeocodeSearchListener l = listener;
		// The query's point, radius and coordinate type are ignored, so every point gets the
		// device place's address. AMap looks up the address at the asked point instead.
		RegeocodeAddress address = new RegeocodeAddress(DevicePlace.province(), DevicePlace.city(), DevicePlace.district(),
				new StreetNumber(DevicePlace.street()), DevicePlace.address());
		final RegeocodeResult result = new RegeocodeResult(query, address);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (l != null) {
					l.onRegeocodeSearched(result, CODE_SUCCESS);
				}
			}
		});
	}
}
