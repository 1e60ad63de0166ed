// Stand-in for the AMap search SDK's RegeocodeAddress (com.amap.api.services.geocoder.RegeocodeAddress).
package com.amap.api.services.geocoder;

/**
 * Only five fields; the SDK's also has township, adcode, pois and roads.
 */
public class RegeocodeAddress {

	private final String province;
	private final String city;
	private final String district;
	private final StreetNumber streetNumber;
	private final String formatAddress;

	RegeocodeAddress(String province, String city, String district, StreetNumber streetNumber, String formatAddress) {
		this.province = province;
		this.city = city;
		this.district = district;
		this.streetNumber = streetNumber;
		this.formatAddress = formatAddress;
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

	public StreetNumber getStreetNumber() {
		return streetNumber;
	}

	public String getFormatAddress() {
		return formatAddress;
	}
}
