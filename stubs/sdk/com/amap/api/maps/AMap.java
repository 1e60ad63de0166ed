// Stand-in for the AMap map SDK's AMap (com.amap.api.maps.AMap): the map controller of a MapView.
// It keeps the camera (target, zoom), the markers and circles added, and the click listener; a tap on
// the MapView reaches the listener with the point under the finger (Web Mercator around the camera).
package com.amap.api.maps;

import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;

import java.util.ArrayList;
import java.util.List;

public class AMap {

	public interface OnMapClickListener {
		void onMapClick(LatLng latLng);
	}

	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Circle> circles = new ArrayList<Circle>();
	private OnMapClickListener mapClickListener;
	private MyLocationStyle myLocationStyle;
	private boolean myLocationEnabled;
	private LatLng cameraTarget = new LatLng(39.90923, 116.397428);
	private float zoom = 10f;

	AMap() {
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		this.mapClickListener = listener;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void moveCamera(CameraUpdate update) {
		if (update.target != null) {
			cameraTarget = update.target;
		}
		zoom = Math.max(3f, Math.min(20f, update.zoom));
	}

	public LatLng getCameraTarget() {
		return cameraTarget;
	}

	public float getZoom() {
		return zoom;
	}

	public void setMyLocationStyle(MyLocationStyle style) {
		this.myLocationStyle = style;
	}

	public void setMyLocationEnabled(boolean enabled) {
		// This is only a flag here: no position is sought and no dot is drawn. AMap shows the
		// my-location layer when it is enabled.
		this.myLocationEnabled = enabled;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options.getPosition(), markers);
		markers.add(marker);
		return marker;
	}

	public Circle addCircle(CircleOptions options) {
		Circle circle = new Circle(options);
		circles.add(circle);
		return circle;
	}

	/** The markers on the map now. */
	public List<Marker> getMapScreenMarkers() {
		// Returns every marker added, wherever it lies. AMap gives only the markers inside the
		// visible screen.
		return new ArrayList<Marker>(markers);
	}

	/** Removes every marker and circle. */
	public void clear() {
		markers.clear();
		circles.clear();
	}

	/** A tap at (x, y) px on a view of width x height px showing this map, density in px per dp. */
	void click(float x, float y, int width, int height, float density) {
		if (mapClickListener == null) {
			return;
		}
		double world = 256.0 * Math.pow(2, zoom);
		double cx = (cameraTarget.longitude + 180.0) / 360.0 * world;
		double latRad = Math.toRadians(cameraTarget.latitude);
		double cy = (1 - Math.log(Math.tan(latRad) + 1 / Math.cos(latRad)) / Math.PI) / 2 * world;
		double px = cx + (x - width / 2.0) / density;
		double py = cy + (y - height / 2.0) / density;
		double lng = px / world * 360.0 - 180.0;
		double n = Math.PI - 2 * Math.PI * py / world;
		double lat = Math.toDegrees(Math.atan(Math.sinh(n)));
		mapClickListener.onMapClick(new LatLng(lat, lng));
	}
}
