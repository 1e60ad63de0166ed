// Stand-in for the AMap map SDK's Marker (com.amap.api.maps.model.Marker): a marker on an AMap.
package com.amap.api.maps.model;

import java.util.List;

public class Marker {

	private final LatLng position;
	private final List<Marker> owner;

	/** owner is the map's marker list, which destroy() removes it from. */
	public Marker(LatLng position, List<Marker> owner) {
		this.position = position;
		this.owner = owner;
	}

	public LatLng getPosition() {
		return position;
	}

	public void destroy() {
		owner.remove(this);
	}
}
