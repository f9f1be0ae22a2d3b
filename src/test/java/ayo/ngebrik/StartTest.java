/*
 * Robolectric tests for the path to the main screen: the location gate activity, the first start
 * of a new user through terms and registration, the login of a known user with its local database
 * row, and the channel keypad. Tests run in name order so the new user registers before the known
 * user logs in. tearDown closes AppHost after each test. The gate tests build
 * LocationAssistantActivity directly, while the others launch ZantrioZ through AppHost and wait on
 * its static fields or view text.
 */
package ayo.ngebrik;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.security.Permission;
import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.AppHost;
import unnamed.DatabaseHelper;
import unnamed.TermsDialog;

/** The location gate, the start and account (new and known user), then the channel keypad. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the new user runs first, as on a fresh install
public class StartTest {
    /**
     * Indexed by digit value, so DIGITS[3] is the id of the 3 key.
     */
    private static final int[] DIGITS = {R.id.channel_dialog_digit_0, R.id.channel_dialog_digit_1, R.id.channel_dialog_digit_2,
            R.id.channel_dialog_digit_3, R.id.channel_dialog_digit_4, R.id.channel_dialog_digit_5, R.id.channel_dialog_digit_6,
            R.id.channel_dialog_digit_7, R.id.channel_dialog_digit_8, R.id.channel_dialog_digit_9};

    @After
    public void tearDown() {
        AppHost.close();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void a_gateResolvesThePlaceAndContinuesToZantrioZ() {
        LocationManager manager = AppHost.prepareLocation();
        LocationAssistantActivity gate = Robolectric.buildActivity(LocationAssistantActivity.class).setup().get();
        View button = gate.findViewById(R.id.continue2);
        // The continue button stays hidden until a location fix has been resolved to a place.
        assertEquals(View.GONE, button.getVisibility());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-6.9175);
        fix.setLongitude(107.6191);
        // The fix goes through the LocationManager prepared by AppHost, and idle lets the app turn
        // it into the place text.
        shadowOf(manager).simulateLocation(fix);
        AppHost.idle();
        String place = "Kota Bandung ,Jawa Barat ,Indonesia.";
        assertEquals("Lokasi Anda : " + place, text(gate.getWindow().getDecorView(), R.id.location_status));
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        Intent next = shadowOf(gate).getNextStartedActivity();
        assertEquals(ZantrioZ.class.getName(), next.getComponent().getClassName());
        // The place is handed to ZantrioZ through a static field, and the gate finishes once it
        // has started ZantrioZ.
        assertEquals(place, ZantrioZ.pendingLocation);
        assertTrue(gate.isFinishing());
    }

    @Test
    public void b_twoDenialsTurnTheButtonIntoExit() {
        LocationAssistantActivity gate = Robolectric.buildActivity(LocationAssistantActivity.class).setup().get();
        // Request code 1 belongs to the permission request made on startup, and the results below
        // reuse it.
        assertEquals(1, shadowOf(gate).getLastRequestedPermission().requestCode);
        String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION};
        int[] denied = {PackageManager.PERMISSION_DENIED};
        TextView status = gate.findViewById(R.id.location_status);
        gate.onRequestPermissionsResult(1, perms, denied);
        // The first denial does not show the denied text yet; only the second does.
        assertNotEquals(gate.getString(R.string.location_status_denied), status.getText().toString());
        gate.onRequestPermissionsResult(1, perms, denied);
        assertEquals(gate.getString(R.string.location_status_denied), status.getText().toString());
        // Advancing the main looper by 7 seconds runs the delayed step that shows the button
        // again, now as an exit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        View button = gate.findViewById(R.id.continue2);
        assertEquals(View.VISIBLE, button.getVisibility());
        shadowOf(gate).clearNextStartedActivities(); // the permission request
        SecurityManager previous = System.getSecurityManager();
        // System.exit is turned into a SecurityException naming the status, so the test process
        // survives. checkPermission allows everything else, including restoring the previous
        // manager.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            button.performClick();
            fail("the exit button did not end the process");
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            System.setSecurityManager(previous);
        }
        assertTrue(gate.isFinishing());
        // Exiting starts no activity once the permission request has been cleared.
        assertNull(shadowOf(gate).getNextStartedActivity());
    }

    @Test
    public void c_newUserAcceptsTermsRegistersAndLogsIn() throws Exception {
        // This launch has no account on the API, so the terms dialog comes first.
        ZantrioZ z = AppHost.launch("3c4d5e6f");
        assertTrue("no terms", AppHost.waitFor(10000, () -> ShadowDialog.getLatestDialog() instanceof TermsDialog));
        Dialog terms = ShadowDialog.getLatestDialog();
        // Accepting the terms replaces them with the registration dialog.
        terms.findViewById(R.id.info_dialog_ok).performClick();
        Dialog register = ShadowDialog.getLatestDialog();
        assertNotSame(terms, register);
        assertFalse(terms.isShowing());
        assertTrue(register.isShowing());
        EditText name = register.findViewById(R.id.register_name);
        EditText address = register.findViewById(R.id.register_address);
        name.setText("Jo");
        address.setText("Jalan Merdeka 5");
        register.findViewById(R.id.register_done).performClick();
        // A two-letter name is rejected on the field, and nothing reaches the API.
        assertEquals("Nama tidak di perbolehkan", String.valueOf(name.getError()));
        assertTrue(register.isShowing());
        assertNull(AppHost.api.user(ZantrioZ.userId));
        name.setText("Sari Dewi");
        register.findViewById(R.id.register_done).performClick();
        assertFalse(register.isShowing());
        // The name view starts with the name, two spaces and the ID assigned at registration.
        assertTrue(AppHost.waitFor(10000, () -> AppHost.text(z, R.id.name_view).startsWith("Sari Dewi  ZZ 170 FLH")));
        Map<String, Object> stored = AppHost.api.user(ZantrioZ.userId);
        assertEquals("Sari Dewi", stored.get("nama"));
        assertEquals("ZZ 170 FLH", stored.get("pin"));
    }

    @Test
    public void d_knownUserLogsInAndKeepsTheLocalRow() throws Exception {
        ZantrioZ z = AppHost.launch("2b3c4d5e");
        assertTrue(AppHost.waitFor(10000, () -> AppHost.text(z, R.id.name_view).startsWith("Budi  ZZ 372 KE")));
        assertEquals("Poin: 1000", AppHost.text(z, R.id.points_view));
        // The joined channel lies between 11 and 310 inclusive.
        assertTrue(ZantrioZ.channel > 10 && ZantrioZ.channel <= 310);
        assertTrue(AppHost.waitFor(2000, () -> AppHost.text(z, R.id.channel_label).startsWith("CH " + ZantrioZ.channel)));
        assertEquals("EHKRJOA", ZantrioZ.userKey);
        try (Cursor row = ZantrioZ.databaseHelper.getReadableDatabase().rawQuery("SELECT nama, pin, poin FROM zantrioz WHERE id = ?",
                new String[]{DatabaseHelper.mixChars("EHKRJOA", "EHKRJOA")})) {
            assertTrue(row.moveToFirst());
            assertEquals("Budi", row.getString(0));
            assertEquals("ZZ 372 KE", row.getString(1));
            assertEquals("1000", row.getString(2));
        }
    }

    private static void keys(Dialog d, int... digits) {
        // A negative value presses the back key instead of a digit.
        for (int digit : digits) d.findViewById(digit < 0 ? R.id.channel_dialog_digit_back : DIGITS[digit]).performClick();
    }

    private static Dialog openKeypad(ZantrioZ z) {
        z.findViewById(R.id.keypad_button).performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void e_keypadChecksTheRangeAndJoinsTheChannel() throws Exception {
        ZantrioZ z = AppHost.launch("2b3c4d5e");
        assertTrue(AppHost.waitFor(10000, () -> ZantrioZ.displayName.equals("Budi")));
        z.findViewById(R.id.power_button).performClick();
        assertTrue(AppHost.waitFor(5000, () -> ZantrioZ.connected
                && String.valueOf(ZantrioZ.channel).equals(AppHost.voice.channelOf(String.valueOf(ZantrioZ.sessionId)))));
        Dialog d = openKeypad(z);
        keys(d, 1, 3, 1, 5, 6); // 1 cannot start a channel; a fourth digit is ignored
        assertEquals("315", text(d.getWindow().getDecorView(), R.id.channel_dialog_cha_display));
        d.findViewById(R.id.channel_dialog_digit_submit).performClick();
        // 315 exceeds 310, so submitting leaves the dialog open with the maximum message.
        assertEquals("Ch Maksimal 310", text(d.getWindow().getDecorView(), R.id.channel_dialog_status));
        assertTrue(d.isShowing());
        // Each back clears the last digit and shows a dash in its place, so '315' becomes '3--'.
        keys(d, -1, -1);
        assertEquals("3--", text(d.getWindow().getDecorView(), R.id.channel_dialog_cha_display));
        // One more back clears the 3; 205 then lies in range, and the dialog closes after joining.
        keys(d, -1, 2, 0, 5);
        d.findViewById(R.id.channel_dialog_digit_submit).performClick();
        assertFalse(d.isShowing());
        assertEquals(205, ZantrioZ.channel);
        String joined = String.valueOf(ZantrioZ.sessionId);
        assertTrue(AppHost.waitFor(3000, () -> "205".equals(AppHost.voice.channelOf(joined))));
        assertTrue(AppHost.text(z, R.id.channel_label).startsWith("CH 205"));
        int min = ZantrioZ.minChannel;
        ZantrioZ.minChannel = 250; // below the minimum: the channel becomes the minimum
        try {
            d = openKeypad(z);
            // 220 is below 250, so the app joins 250 and the dialog closes with the minimum
            // message.
            keys(d, 2, 2, 0);
            d.findViewById(R.id.channel_dialog_digit_submit).performClick();
            assertFalse(d.isShowing());
            assertEquals(250, ZantrioZ.channel);
            assertEquals("Ch Minimal 250", text(d.getWindow().getDecorView(), R.id.channel_dialog_status));
            assertTrue(AppHost.waitFor(3000, () -> "250".equals(AppHost.voice.channelOf(joined))));
        } finally {
            // minChannel is static, so restoring it keeps the raised minimum out of other tests.
            ZantrioZ.minChannel = min;
        }
    }
}
