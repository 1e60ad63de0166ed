// Stand-in for the AMap location SDK's AMapLocationClient (com.amap.api.location.AMapLocationClient).
// The device's position is DevicePlace (system properties). startLocation() delivers a fix to the
// listener on the main thread at once and again every option interval until stopLocation()/onDestroy().
package com.amap.api.location;

import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class AMapLocationClient {

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private AMapLocationListener listener;
	private AMapLocationClientOption option = new AMapLocationClientOption();
	private boolean started;

	private final Runnable fix = new Runnable() {
		@Override
		public void run() {
			if (!started) {
				return;
			}
			AMapLocationListener l = listener;
			if (l != null) {
				l.onLocationChanged(currentFix());
			}
			if (started && option.getInterval() > 0) {
				handler.postDelayed(this, option.getInterval());
			}
		}
	};

	public AMapLocationClient(Context context) {
		this.context = context;
	}

	public void setLocationListener(AMapLocationListener listener) {
		this.listener = listener;
	}

	public void setLocationOption(AMapLocationClientOption option) {
		this.option = option;
	}

	public void startLocation() {
		if (started) {
			return;
		}
		started = true;
		handler.post(fix);
	}

	public void stopLocation() {
		started = false;
		handler.removeCallbacks(fix);
	}

	public void onDestroy() {
		stopLocation();
		listener = null;
	}

	private AMapLocation currentFix() {
		AMapLocation loc = new AMapLocation(LocationManager.NETWORK_PROVIDER);
		if (DevicePlace.errorCode() != AMapLocation.LOCATION_SUCCESS) {
			// a failed fix, as the SDK gives one: the error code, latitude and longitude 0, no address
			loc.setErrorCode(DevicePlace.errorCode());
			return loc;
		}
		loc.setLatitude(DevicePlace.latitude());
		loc.setLongitude(DevicePlace.longitude());
		loc.setTime(System.currentTimeMillis());
		// Accuracy is always 30 m here, and the option's location mode never changes a fix. AMap
		// reports each fix's own accuracy, and in Device_Sensors mode it uses satellites only.
		loc.setAccuracy(30f);
		if (option.isNeedAddress()) {
			loc.setAddressParts(DevicePlace.province(), DevicePlace.city(), DevicePlace.district(), DevicePlace.street(), DevicePlace.address());
			Bundle extras = new Bundle();
			extras.putString("desc", DevicePlace.address());
			loc.setExtras(extras);
		}
		return loc;
	}
}
