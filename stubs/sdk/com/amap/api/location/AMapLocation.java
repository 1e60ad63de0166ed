// Stand-in for the AMap location SDK's AMapLocation (com.amap.api.location.AMapLocation): a fix, an
// android.location.Location with the address parts; the extras hold the address under "desc".
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {

	public static final int LOCATION_SUCCESS = 0;

	private String province;
	private String city;
	private String district;
	private String street;
	private String address;
	private int errorCode = LOCATION_SUCCESS;

	public AMapLocation(String provider) {
		super(provider);
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public String getDistrict() {
		return district;
	}

	public String getStreet() {
		return street;
	}

	public String getAddress() {
		return address;
	}

	/** 0 for a good fix. */
	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorInfo() {
		return errorCode == LOCATION_SUCCESS ? "success" : "error " + errorCode;
	}

	void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	void setAddressParts(String province, String city, String district, String street, String address) {
		this.province = province;
		this.city = city;
		this.district = district;
		this.street = street;
		this.address = address;
	}
}
