// Stand-in for the AMap map SDK's UiSettings (com.amap.api.maps.UiSettings): the map's own controls.
package com.amap.api.maps;

public class UiSettings {

	private boolean compassEnabled;
	private boolean myLocationButtonEnabled;

	/**
	 * Flags are only stored; AMap shows or hides the control.
	 */
	public void setCompassEnabled(boolean enabled) {
		this.compassEnabled = enabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		this.myLocationButtonEnabled = enabled;
	}
}
