// Stand-in for the device's geocoding service (Robolectric shadow of android.location.Geocoder,
// registered in robolectric.properties): Robolectric's own ShadowGeocoder does not answer the
// blocking getFromLocationName(String, int) that the search dialog calls.
package com.cyratia.algomaps;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(Geocoder.class)
public class GeocoderShadow {
	static List<Address> addresses = new ArrayList<Address>();

	// the addresses this stand-in knows, for every Geocoder
	public static void setFromLocation(List<Address> list) {
		addresses = list;
	}

	// of the known addresses, those whose first address line is the query, at most max
	@Implementation
	protected List<Address> getFromLocationName(String name, int max) {
		List<Address> found = new ArrayList<Address>();
		for (Address a : addresses)
			if (found.size() < max && name.equalsIgnoreCase(a.getAddressLine(0)))
				found.add(a);
		return found;
	}
}
