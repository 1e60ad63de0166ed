// Stand-in for the AMap map SDK's CameraUpdate (com.amap.api.maps.CameraUpdate): a camera move.
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;

public class CameraUpdate {

	/** null keeps the current target. */
	final LatLng target;
	final float zoom;

	CameraUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
