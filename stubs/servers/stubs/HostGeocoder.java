// Stand-in for the device's geocoder service under Robolectric: every Geocoder answers with the
// addresses the host set (Robolectric's own shadow keeps them per instance, and the app makes a new
// Geocoder for each fix). Registered in src/test/resources/robolectric.properties.
package stubs;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class HostGeocoder {
    public static List<Address> addresses = new ArrayList<>();

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    /**
     * Coordinates are ignored: unlike Android's Geocoder, every call gets the first maxResults
     * host addresses.
     */
    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        return new ArrayList<>(addresses.subList(0, Math.min(maxResults, addresses.size())));
    }
}
