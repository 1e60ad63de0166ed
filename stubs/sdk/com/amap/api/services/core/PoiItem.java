// Stand-in for the AMap search SDK's PoiItem (com.amap.api.services.core.PoiItem): a place found by PoiSearch.
package com.amap.api.services.core;

/**
 * Keeps only seven fields; the SDK's PoiItem holds many more, such as phone and distance, and is
 * Parcelable.
 */
public class PoiItem {

	private final String poiId;
	private final LatLonPoint point;
	private final String title;
	private final String snippet;
	private final String provinceName;
	private final String cityName;
	private final String adName;

	public PoiItem(String poiId, LatLonPoint point, String title, String snippet, String provinceName, String cityName, String adName) {
		this.poiId = poiId;
		this.point = point;
		this.title = title;
		this.snippet = snippet;
		this.provinceName = provinceName;
		this.cityName = cityName;
		this.adName = adName;
	}

	public String getPoiId() {
		return poiId;
	}

	public LatLonPoint getLatLonPoint() {
		return point;
	}

	public String getTitle() {
		return title;
	}

	/** The address. */
	public String getSnippet() {
		return snippet;
	}

	public String getProvinceName() {
		return provinceName;
	}

	public String getCityName() {
		return cityName;
	}

	/** The district. */
	public String getAdName() {
		return adName;
	}
}
