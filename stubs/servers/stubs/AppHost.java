// Stand-in for the device that hosts the app: starts the stand-in servers on this machine, points
// the app's settings at them and drives the app's own start (LocationAssistantActivity, then
// ZantrioZ) under Robolectric. Used by the start command (StartApp) and by the tests.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import ayo.ngebrik.LocationAssistantActivity;
import ayo.ngebrik.R;
import ayo.ngebrik.ZantrioZ;

import java.util.Collections;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import unnamed.TermsDialog;

public final class AppHost {
    public static VoiceServer voice;
    public static ApiServer api;
    public static ChatServer chat;
    private static org.robolectric.android.controller.ActivityController<ZantrioZ> main;

    /** Starts the three stand-in servers once per JVM and points the settings at them. */
    public static synchronized void startServers() throws Exception {
        if (api != null) return;
        voice = new VoiceServer(0);
        api = new ApiServer(voice.port()).start(0);
        chat = new ChatServer(0).start();
        System.setProperty("zantrioz.api", api.url());
        System.setProperty("zantrioz.voice", "127.0.0.1");
        System.setProperty("zantrioz.stats", api.statsUrl());
        System.setProperty("zantrioz.chat", chat.url());
    }

    /** The device: location permission granted, providers on, and the place its geocoder answers. */
    public static LocationManager prepareLocation() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.RECORD_AUDIO);
        LocationManager manager = app.getSystemService(LocationManager.class);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Address address = new Address(Locale.getDefault());
        address.setSubAdminArea("Kota Bandung");
        address.setAdminArea("Jawa Barat");
        address.setCountryName("Indonesia");
        HostGeocoder.addresses = Collections.singletonList(address);
        return manager;
    }

    /** The location gate with a granted permission and one fix, then its continue button. */
    public static Intent passLocationGate() {
        LocationManager manager = prepareLocation();
        LocationAssistantActivity gate = Robolectric.buildActivity(LocationAssistantActivity.class).setup().get();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-6.9175);
        fix.setLongitude(107.6191);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);
        idle();
        gate.findViewById(R.id.continue2).performClick();
        idle();
        return shadowOf(gate).getNextStartedActivity();
    }

    /**
     * ZantrioZ on a device with this ANDROID_ID, after the location gate, once this launch's own
     * login has filled its name view (or, for a new device, the terms show): the static state that
     * an earlier launch in the same JVM left behind is then replaced.
     */
    public static ZantrioZ launch(String androidId) throws Exception {
        startServers();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        Intent intent = passLocationGate();
        main = Robolectric.buildActivity(ZantrioZ.class, intent).setup();
        ZantrioZ z = main.get();
        waitFor(10000, () -> text(z, R.id.name_view).length() > 0 || ShadowDialog.getLatestDialog() instanceof TermsDialog);
        return z;
    }

    /** Closes the app as the user would: ZantrioZ is destroyed (power off, timers stopped). */
    public static void close() {
        if (main != null) main.pause().stop().destroy();
        main = null;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; false after the timeout. */
    public static boolean waitFor(long millis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        idle();
        return condition.getAsBoolean();
    }

    public static String text(ZantrioZ z, int id) {
        return ((TextView) z.findViewById(id)).getText().toString();
    }

    /** What the main screen shows, a line a view. */
    public static String screen(ZantrioZ z) {
        StringBuilder out = new StringBuilder();
        out.append("channel: ").append(text(z, R.id.channel_label)).append('\n');
        out.append("name:    ").append(text(z, R.id.name_view)).append('\n');
        out.append("points:  ").append(text(z, R.id.points_view)).append('\n');
        out.append("status:  ").append(text(z, R.id.status_text)).append('\n');
        out.append("speaker: ").append(text(z, R.id.speaker_name)).append('\n');
        android.widget.ListView list = z.findViewById(R.id.user_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            String[] u = (String[]) list.getAdapter().getItem(i);
            out.append("user:    ").append(u[2]).append("  ").append(u[1]).append("  flags=").append(u[6]).append('\n');
        }
        return out.toString();
    }
}
