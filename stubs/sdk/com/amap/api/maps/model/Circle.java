// Stand-in for the AMap map SDK's Circle (com.amap.api.maps.model.Circle): a circle drawn on an AMap.
package com.amap.api.maps.model;

public class Circle {

	private final CircleOptions options;

	/**
	 * There is no remove() here, unlike AMap's Circle.
	 */
	public Circle(CircleOptions options) {
		this.options = options;
	}
}
