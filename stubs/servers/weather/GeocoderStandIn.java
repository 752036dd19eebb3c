/*
 * Stand-in for the platform's reverse-geocoding backend (an online service), which cannot be had
 * here: a Robolectric shadow of android.location.Geocoder for tests, answering getFromLocation
 * with the WeatherServer table's place within half a degree of the position, or none.
 * Use: @Config(shadows = GeocoderStandIn.class).
 */
package weather;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Implements(Geocoder.class)
public final class GeocoderStandIn {
	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
		if (Math.abs(latitude) > 90 || Math.abs(longitude) > 180) {
			throw new IllegalArgumentException("latitude " + latitude + ", longitude " + longitude);
		}

		List<Address> addresses = new ArrayList<Address>();

		for (String[] row : WeatherServer.PLACES) {
			if (addresses.size() < maxResults && Math.abs(Double.parseDouble(row[2]) - latitude) < 0.5
					&& Math.abs(Double.parseDouble(row[3]) - longitude) < 0.5) {
				// Addresses here always use Locale.US and have only locality and country set,
				// while Geocoder's own results follow the locale it was constructed with.
				Address address = new Address(Locale.US);
				address.setLocality(row[0]);
				address.setCountryName(row[1]);
				addresses.add(address);
			}
		}

		return addresses;
	}
}
