/*
 * Runs a chain on the activity's thread. checkLocationAvailability asks the callback for
 * permission, offers the settings change once, or starts updates, and each fix then passes through
 * deliver to the callback. The public flags are state that the activity and this class both read
 * and set between calls. Nothing here reacts to the permission answer, so the caller has to call
 * checkLocationAvailability again after it arrives. Listening ends only with stopUpdates, and
 * after that no fixes reach the callback.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

/**
 * Gets one location fix from the framework LocationManager for an activity that implements
 * LocationCallback: asks for ACCESS_FINE_LOCATION (request code 1; the activity counts denials),
 * checks that a provider is on (when none is, locationStatus carries the location settings screen
 * as its resolution), then listens on the GPS and network providers and hands every fix, the last
 * known one first, to the callback until stopUpdates.
 */
public final class LocationHelper {

    /**
     * Of these methods, this class calls only onNeedLocationPermission,
     * onNeedLocationSettingsChange, onNewLocationAvailable and onError, and each only when
     * callback is not null.
     */
    public interface LocationCallback {
        void onNeedLocationPermission();

        void onExplainPermissionDialog(DialogInterface.OnClickListener onClickListener);

        void onRequestPermissionDialog(DialogInterface.OnClickListener onClickListener);

        void onPermissionDeclined();

        void onPermissionPermanentlyDeclined(View.OnClickListener onClickListener);

        void onNeedLocationSettingsChange();

        void onNewLocationAvailable(Location location);

        void onError();
    }

    public static final class Priority {
        public static final int HIGH_ACCURACY = 0;
    }

    public final class SettingsChecker {
        /** Starts the flow: permission first, then settings, then updates. */
        public void check() {
            checkLocationAvailability();
        }
    }

    public final Activity activity;
    public final LocationCallback callback;
    private final LocationManager locationManager;
    public final SettingsChecker settingsChecker = new SettingsChecker();

    public boolean autoStart = true;
    /**
     * When false, providers being off leads to onError instead of the settings offer.
     */
    public boolean resolveOnStart = true;
    public boolean quiet = false;
    public boolean permissionRequested = false;
    public int permissionDenialCount = 0;
    /**
     * True from the settings offer until a check finds a provider on; while it is true, the offer
     * is not repeated.
     */
    public boolean settingsChangePending = false;
    public boolean locationStatusOk = false;
    /**
     * Null whenever a provider is on; otherwise it holds RESOLUTION_REQUIRED with a PendingIntent
     * for the location source settings.
     */
    public Status locationStatus;
    /**
     * Set once a provider is registered; deliver passes fixes on only while it is true.
     */
    private boolean updating = false;

    /** Opens this app's system settings page, where a declined permission can still be granted. */
    public final View.OnClickListener deniedPermissionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The package URI points the details screen at this app.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activity.getPackageName(), null));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        }
    };

    /**
     * Only onLocationChanged acts; provider and status changes do nothing.
     */
    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            deliver(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /** priority: Priority.HIGH_ACCURACY, the only one; GPS and network are both used. */
    public LocationHelper(Activity activity, LocationCallback callback, int priority) {
        this.activity = activity;
        this.callback = callback;
        // May be null; startUpdates and stopUpdates then leave it alone.
        this.locationManager = (LocationManager) activity.getSystemService(Activity.LOCATION_SERVICE);
    }

    public final void requestPermission() {
        // Set before asking, even on old versions where no dialog appears.
        permissionRequested = true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // The answer goes to the activity's onRequestPermissionsResult with request code 1,
            // not to this class.
            activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        } else {
            // Before Android 6 the permission comes with the install, so checking goes on at once.
            checkLocationAvailability();
        }
    }

    /**
     * Needs the permission and a provider switched on. The settings change is offered once; while
     * it is pending and the providers are still off, nothing more happens.
     */
    public final void checkLocationAvailability() {
        if (!PermissionUtil.isGranted(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            if (callback != null) {
                callback.onNeedLocationPermission();
            }
            return;
        }
        // A new checker each time, so the providers' current state is read.
        if (!new LocationSettingsChecker(activity).enabled) {
            locationStatusOk = false;
            if (settingsChangePending) {
                // The offer was already made, so this waits for the user instead of repeating it.
                return;
            }
            if (resolveOnStart && callback != null) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                // FLAG_IMMUTABLE is required for PendingIntents from Android 12 on.
                locationStatus = new Status(CommonStatusCodes.RESOLUTION_REQUIRED, "Location is off",
                        PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_IMMUTABLE));
                settingsChangePending = true;
                callback.onNeedLocationSettingsChange();
            } else if (callback != null) {
                callback.onError();
            }
            return;
        }
        // Clears the pending offer so that a later outage can be offered again.
        locationStatus = null;
        settingsChangePending = false;
        locationStatusOk = true;
        startUpdates();
    }

    private void startUpdates() {
        // Prevents registering the listener twice when checks repeat.
        if (updating || locationManager == null) {
            return;
        }
        String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
        Location last = null;
        // A SecurityException if the permission was withdrawn, or an IllegalArgumentException for
        // a provider the device lacks, both end in stopUpdates and onError.
        try {
            for (String provider : providers) {
                if (locationManager.isProviderEnabled(provider)) {
                    // At most one fix every 5 s per provider, at any distance, delivered on the
                    // main thread.
                    locationManager.requestLocationUpdates(provider, 5000L, 0f, listener, Looper.getMainLooper());
                    // Set before the deliver call below, which would otherwise drop the last known
                    // fix.
                    updating = true;
                    // GPS is tried first, so its last fix wins over the network one when both
                    // exist.
                    if (last == null) {
                        last = locationManager.getLastKnownLocation(provider);
                    }
                }
            }
        } catch (SecurityException | IllegalArgumentException e) {
            if (!quiet) {
                Log.e(getClass().getSimpleName(), "Could not request location updates: " + e);
            }
            // Undoes any registration made before the failure, for example GPS registered and then
            // network failing.
            stopUpdates();
            if (callback != null) {
                callback.onError();
            }
            return;
        }
        if (last != null) {
            deliver(last);
        }
    }

    private void deliver(Location location) {
        // Fixes that arrive after stopUpdates are dropped.
        if (updating && callback != null) {
            callback.onNewLocationAvailable(location);
        }
    }

    public final void stopUpdates() {
        // Cleared first, so a fix already queued on the looper is ignored by deliver.
        updating = false;
        if (locationManager != null) {
            locationManager.removeUpdates(listener);
        }
    }
}
