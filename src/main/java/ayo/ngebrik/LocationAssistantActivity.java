/*
 * Startup screen that finds the device location, turns it into a place name with Geocoder and
 * hands the results to ZantrioZ through static fields. LocationHelper does the searching and
 * reports back through the LocationHelper.LocationCallback methods here. Those methods update
 * statusText, show the permission and settings dialogs, and reveal the continue button once a fix
 * arrives. A seven-second countdown runs alongside it; when it ends, the continue button appears
 * even without a fix. Continue either opens ZantrioZ with pendingLocation set or, once permission
 * counts as permanently declined, closes the task and ends the process.
 */
package ayo.ngebrik;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.common.api.Status;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import unnamed.LocationHelper;
import unnamed.LocationSettingsChecker;
import unnamed.PermissionUtil;

/**
 * Implementing the callback interface lets LocationHelper drive this screen's status text and
 * dialogs.
 */
public class LocationAssistantActivity extends Activity implements LocationHelper.LocationCallback {

    /**
     * Helper class instance for easier handling of location operations.
     */
    private LocationHelper locationHelper;

    /**
     * Shows the current location status.
     */
    private TextView statusText;

    private Button continueButton;
    private TextView countdownText;
    /**
     * Both the countdown and the delayed reveal of the continue button use timeoutSeconds * 1000,
     * so 7 gives 7000 ms. Changing it moves both together.
     */
    private int timeoutSeconds = 7;
    /**
     * Set only in onPermissionPermanentlyDeclined. It switches the continue button from opening
     * ZantrioZ to exiting the app.
     */
    private boolean permissionDenied = false;
    /**
     * Starts as a single space, so pressing continue before any fix hands that space to
     * ZantrioZ.pendingLocation.
     */
    private String locationName = " ";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize the helper class for all location-related operations.
        locationHelper = new LocationHelper(this, this, LocationHelper.Priority.HIGH_ACCURACY);

        // With autoStart off, nothing starts until settingsChecker.check() at the end of onCreate.
        // By then statusText and continueButton exist for the callbacks that use them.
        locationHelper.resolveOnStart = true;

        setContentView(R.layout.location_info);

        // Create all our views and reference them.
        statusText = findViewById(R.id.location_status);
        // The status starts at "searching" and is replaced by the callbacks below.
        statusText.setText(getString(R.string.location_status_searching));

        continueButton = findViewById(R.id.continue2);
        // Hidden until either a fix arrives or the timeout elapses.
        continueButton.setVisibility(View.GONE);

        countdownText = findViewById(R.id.waktuberhitung); // TextView untuk countdown waktu
        countdownText.setVisibility(View.VISIBLE);
        // Ticks about once per second over 7000 ms.
        new CountDownTimer(timeoutSeconds * 1000, 1000) {
            public void onTick(long millisUntilFinished) {
                // Integer division shows whole seconds left, so 6500 ms remaining displays "6".
                countdownText.setText("" + millisUntilFinished / 1000);
            }

            public void onFinish() {
                countdownText.setVisibility(View.GONE);
            }
        }.start();

        // The same 7000 ms delay reveals continue even when no location ever arrives. This is what
        // lets the user leave a screen whose back key does nothing.
        continueButton.postDelayed(() -> {
            continueButton.setVisibility(View.VISIBLE);

        }, timeoutSeconds * 1000);

        continueButton.setOnClickListener(new View.OnClickListener() {

            public final void onClick(View v) {
                // System.exit(0) ends the process, so the finish() below only matters on the
                // ZantrioZ branch.
                if (permissionDenied) {
                    locationHelper.stopUpdates();
                    finishAffinity();                // Menutup semua aktivitas dalam task ini
                    System.exit(0);
                } else {
                    // Jika ya, lanjutkan dengan membuka aktivitas ZantrioZ
                    ZantrioZ.pendingLocation = locationName;
                    Intent intent = new Intent(LocationAssistantActivity.this, ZantrioZ.class);
                    startActivity(intent);
                }
                finish();
            }
        });

        locationHelper.autoStart = false;
        // This starts the whole chain; the permission, settings and location callbacks all follow
        // from it.
        locationHelper.settingsChecker.check();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        LocationHelper helper = locationHelper;
        boolean granted = false;
        // Only request code 1 is handled, and only the first grant result is checked.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                helper.checkLocationAvailability();
                granted = true;
            } else {
                // The denial count decides escalation. After the first denial the count is 1 and
                // only a log line is written. After the second the count is 2, and the callback
                // receives the helper's deniedPermissionListener.
                helper.permissionDenialCount++;
                if (!helper.quiet) {
                    Log.i(helper.getClass().getSimpleName(), "Location permission request denied.");
                }
                if (helper.permissionDenialCount >= 2 && helper.callback != null) {
                    helper.callback.onPermissionPermanentlyDeclined(helper.deniedPermissionListener);
                }
            }
        }
        // Once permission is granted the status text no longer asks for it.
        if (granted) {
            statusText.setOnClickListener(null);
        }
    }

    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this screen.
    }

    /**
     * Pause location updates when the app is no longer visible.
     */
    @Override
    protected void onPause() {
        // Stop searching for location when this Activity isn't in use anymore.
        locationHelper.stopUpdates();

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Searching again after a pause once location was available; running updates stay as
        // they are.
        if (locationHelper.locationStatusOk) locationHelper.checkLocationAvailability();
    }

    /**
     * Process the result from the location status issue resolution intent.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LocationHelper helper = locationHelper;
        // Request code 0 matches startIntentSenderForResult in onNeedLocationSettingsChange. Only
        // RESULT_OK updates the flags, but availability is rechecked either way, so the helper
        // re-evaluates a cancelled dialog too.
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                helper.settingsChangePending = false;
                helper.locationStatusOk = true;
            }
            helper.checkLocationAvailability();
        }
    }

    @Override
    public final void onNeedLocationPermission() {
        // The status text becomes a tap target that asks for permission again.
        statusText.setText("Need\nPermission");
        statusText.setOnClickListener(new View.OnClickListener() {

            public final void onClick(View v) {
                locationHelper.requestPermission();
            }
        });
        LocationHelper helper = locationHelper;
        // permissionRequested keeps the system dialog from being requested again while one is
        // already under way.
        if (!helper.permissionRequested) {
            // Without a registered activity nothing can be requested. The method logs (unless
            // quiet) and returns, but the tap listener set above stays.
            if (helper.activity == null) {
                if (!helper.quiet) {
                    Log.e(helper.getClass().getSimpleName(),
                            "Need location permission, but no activity is registered! Specify a valid activity when constructing "
                            + helper.getClass().getSimpleName() + " or register it explicitly with register().");
                }
                return;
            }
            // If Android says a rationale should be shown, the explanatory dialog from
            // onPermissionDeclined is used instead of asking directly.
            if (PermissionUtil.shouldShowRationale(helper.activity, Manifest.permission.ACCESS_FINE_LOCATION) && helper.callback != null) {
                helper.callback.onPermissionDeclined();
                return;
            }
            helper.requestPermission();
        }
    }


    @Override
    public final void onError() {
        // Only the text changes; colour, alpha and any click listener stay as they were.
        statusText.setText(getString(R.string.location_status_failed));
    }

    @Override
    public final void onPermissionPermanentlyDeclined(View.OnClickListener onClickListener) {
        // After this, pressing continue exits instead of moving on. Tapping the status runs the
        // listener supplied by the helper.
        permissionDenied = true;
        statusText.setText(getString(R.string.location_status_denied));
        statusText.setTextColor(Color.parseColor("#f73c27"));
        statusText.animate().alpha(0.5F).setDuration(100L);
        statusText.setOnClickListener(onClickListener);
    }

    @Override
    public final void onNewLocationAvailable(Location location) {
        // Null fixes are ignored and leave the screen unchanged.
        if (location == null) {
            return;
        }
        // A new LocationSettingsChecker is made for each fix. If it reports location disabled, the
        // fix is dropped without any status change.
        LocationSettingsChecker locChecker = new LocationSettingsChecker(this);
        if (!locChecker.enabled) {
            return;
        }

        double latitude = location.getLatitude();
        double longitude = location.getLongitude();

        // Geocoder uses the device's default locale, so the place names come in the user's
        // language.
        Geocoder geocoder = new Geocoder(this.getApplicationContext(), Locale.getDefault());
        List<Address> addresses = null;

        try {
            // On IOException addresses stays null. The resulting exception, like an empty list, is
            // caught below, where the fix is stored without a place name and the failure shown.
            addresses = geocoder.getFromLocation(latitude, longitude, 1);
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            // When a component is null, string concatenation writes "null ,", and the replaceAll
            // below turns each such piece into a space.
            String pattern = "null ,";
            //  SubAdminArea,AdminArea,CountryName
            locationName = addresses.get(0).getSubAdminArea() + " ," + addresses.get(0).getAdminArea() + " ," + addresses.get(0).getCountryName() + ".";
            // Example: a null sub-area, area "A" and country "B" first give "null ,A ,B.", which
            // then becomes " A ,B.".
            locationName = locationName.replaceAll(pattern, " ");
            ZantrioZ.latitude = location.getLatitude();
            ZantrioZ.longitude = location.getLongitude();

            // Stored as "latitude,longitude", for example "-6.2,106.8".
            ZantrioZ.locationString = location.getLatitude() + "," + location.getLongitude();
            statusText.setText("Lokasi Anda : " + locationName);
            statusText.setTextColor(Color.parseColor("#99cc00"));
            statusText.setOnClickListener(null);
            statusText.setAlpha(1F);
            statusText.animate().alpha(0.5F).setDuration(400);

            // Only names longer than six characters are saved. "A ,B." (5 characters) updates the
            // status text but not savedLocation.
            if (locationName.length() > 6) {
                ZantrioZ.savedLocation = locationName;
                ZantrioZ.savedCoordinates = location.getLatitude() + "," + location.getLongitude();
            }

            // A fix shows continue early and hides the countdown text. The timer itself keeps
            // running, and its onFinish hides the text again.
            continueButton.setVisibility(View.VISIBLE);
            countdownText.setVisibility(View.GONE);

        } catch (Exception e) {
            // This catch is reached when addresses is null or empty. The coordinates are still
            // published, but locationName keeps its previous value.
            e.printStackTrace();
            ZantrioZ.latitude = latitude;
            ZantrioZ.longitude = longitude;
            ZantrioZ.locationString = latitude + "," + longitude;
            onError();
        }
    }

    @Override
    public final void onRequestPermissionDialog(DialogInterface.OnClickListener onClickListener) {
        // The dialog cannot be cancelled, so the user has to press OK, which runs the helper's
        // listener.
        new AlertDialog.Builder(this).setMessage(R.string.dialog_request_permission).setPositiveButton(R.string.dialog_ok, onClickListener).setCancelable(false).show();
    }

    @Override
    public final void onPermissionDeclined() {
        // OK dismisses the dialog and asks for permission again.
        new AlertDialog.Builder(this).setMessage(R.string.dialog_request_denied).setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                locationHelper.requestPermission();
            }
        }).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            // Cancel only closes the dialog; the status text stays tappable so the user can ask
            // again later.
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();

                statusText.setOnClickListener(new View.OnClickListener() {
                    public final void onClick(View view) {
                        locationHelper.requestPermission();
                    }
                });
            }
        }).setCancelable(false).show();
    }

    @Override
    public final void onExplainPermissionDialog(DialogInterface.OnClickListener onClickListener) {
        new AlertDialog.Builder(this).setMessage(R.string.dialog_explain_permission).setPositiveButton(R.string.dialog_ok, onClickListener).setCancelable(false).show();
    }

    @Override
    public final void onNeedLocationSettingsChange() {
        // OK launches the settings resolution with request code 0, whose result comes back in
        // onActivityResult.
        new AlertDialog.Builder(this).setMessage(R.string.dialog_resolve_location_status).setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                LocationHelper helper = locationHelper;
                // Nothing happens after dismissal when locationStatus is null or has no
                // resolution.
                if (helper.locationStatus != null) {
                    if (helper.activity == null) {
                        if (!helper.quiet) {
                            Log.e(helper.getClass().getSimpleName(),
                                    "Need to resolve location status issues, but no activity is registered! Specify a valid activity when constructing "
                                    + helper.getClass().getSimpleName() + " or register it explicitly with register().");
                        }
                        return;
                    }
                    try {
                        Status status = helper.locationStatus;
                        Activity activity = helper.activity;
                        if (status.hasResolution()) {
                            activity.startIntentSenderForResult(status.getResolution().getIntentSender(), 0, null, 0, 0, 0);
                        }
                        return;
                    } catch (IntentSender.SendIntentException e) {
                        // When the resolution cannot be sent, the error is reported, the pending
                        // flag is cleared and availability is checked again, so the helper does
                        // not wait for a result that will never come.
                        if (!helper.quiet) {
                            Log.e(helper.getClass().getSimpleName(),
                                    "Error while attempting to resolve location status issues:\n" + e.toString());
                        }
                        if (helper.callback != null) {
                            helper.callback.onError();
                        }
                        helper.settingsChangePending = false;
                        helper.checkLocationAvailability();
                        return;
                    }
                }
            }
        }).setCancelable(false).show();
    }

}
