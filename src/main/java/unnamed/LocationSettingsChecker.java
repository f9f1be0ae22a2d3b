/*
 * Takes a one-time snapshot at construction: enabled never changes afterwards, so callers build a
 * new instance to see the current state.
 */
package unnamed;

import android.content.Context;
import android.location.LocationManager;

/**
 * enabled is true when the GPS or the network location provider is switched on.
 */
public final class LocationSettingsChecker {

    public final boolean enabled;

    public LocationSettingsChecker(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean on = false;
        if (manager != null) {
            try {
                on = manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                        || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch (Exception e) {
                // A missing manager or any failure while asking leaves enabled false.
                e.printStackTrace();
            }
        }
        this.enabled = on;
    }
}
