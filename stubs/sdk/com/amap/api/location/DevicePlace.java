// Part of the AMap SDK stand-in (no counterpart in the SDK): where the device is. The location,
// POI-search and reverse-geocoding stand-ins all read it from system properties, at each use:
// amap.lat, amap.lng, amap.province, amap.city, amap.district, amap.street, amap.address
// (defaults: a place in Beijing); amap.error, when set and not 0, makes each fix fail with that
// error code, as with no network or no permission.
package com.amap.api.location;

public final class DevicePlace {

	private DevicePlace() {
	}

	public static double latitude() {
		return Double.parseDouble(System.getProperty("amap.lat", "39.9087"));
	}

	public static double longitude() {
		return Double.parseDouble(System.getProperty("amap.lng", "116.3975"));
	}

	public static String province() {
		return System.getProperty("amap.province", "北京市");
	}

	public static String city() {
		return System.getProperty("amap.city", "北京市");
	}

	public static String district() {
		return System.getProperty("amap.district", "东城区");
	}

	public static String street() {
		return System.getProperty("amap.street", "东长安街");
	}

	public static String address() {
		return System.getProperty("amap.address", "北京市东城区东长安街天安门广场");
	}

	/** The error code fixes fail with; 0 (the default) for good fixes. */
	public static int errorCode() {
		return Integer.parseInt(System.getProperty("amap.error", "0"));
	}
}
