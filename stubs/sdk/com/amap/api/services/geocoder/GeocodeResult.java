// Stand-in for the AMap search SDK's GeocodeResult (com.amap.api.services.geocoder.GeocodeResult): the
// answer to an address-to-point search, which the app never asks for.
package com.amap.api.services.geocoder;

public class GeocodeResult {

	GeocodeResult() {
	}
}
