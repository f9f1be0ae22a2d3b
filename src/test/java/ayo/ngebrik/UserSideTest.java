/*
 * Drives the app as the plain user whose api record is BUDI, beside a Peer on channel 11. Setup
 * powers on, moves the app to channel 11 and waits until the voice server has it there, then
 * connects the Peer and waits for both callsigns as list rows. One test follows a warga invite
 * from the Peer through decline, accept and revocation, checking the app field, the api record,
 * the database row and what the Peer sees. The other walks the row action items and their point
 * costs.
 */
package ayo.ngebrik;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.AppHost;
import unnamed.DatabaseHelper;
import unnamed.NameGradeDialog;

/** The app as Budi (a plain user, ZZ 372 KE): the invitee of warga, and the rules of the row's action list. */
@RunWith(RobolectricTestRunner.class)
public class UserSideTest extends UserListCase {
    /**
     * PEER_ID is the callsign the Peer registers with, so row() can find its entry.
     */
    static final String BUDI = "EHKRJOA", PEER_ID = "ZZ 041 EB";

    @Before
    public void up() throws Exception {
        z = AppHost.launch("2b3c4d5e");
        z.findViewById(R.id.power_button).performClick();
        assertTrue(AppHost.waitFor(10000, () -> ZantrioZ.connected));
        ZantrioZ.channel = 11; // the standby channel, as the keypad would tune it
        ZantrioZ.resetChannelDelayed(0);
        assertTrue(AppHost.waitFor(5000, () -> "11".equals(AppHost.voice.channelOf(String.valueOf(ZantrioZ.sessionId)))));
        peer = new Peer(AppHost.voice.port(), 900002, "Pak RT", PEER_ID, 11);
        assertTrue(AppHost.waitFor(5000, () -> row(PEER_ID) >= 0 && row("ZZ 372 KE") >= 0));
    }

    /**
     * Sends warga for this session from the Peer and waits up to 3 s for a dialog with the invite
     * title, so an older dialog does not satisfy the wait.
     */
    AlertDialog invite() throws Exception {
        peer.cmd("warga " + ZantrioZ.sessionId);
        assertTrue(AppHost.waitFor(3000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Undangan warga".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString())));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Pak RT mengajak anda menjadi warga channel 11", shadowOf(d).getMessage().toString());
        return d;
    }

    String sid() {
        return String.valueOf(ZantrioZ.sessionId);
    }

    @Test
    public void wargaInviteDeclinedAcceptedAndReleased() throws Exception {
        press(invite(), DialogInterface.BUTTON_NEGATIVE); // "Tolak"
        assertEquals("", ZantrioZ.wargaChannel);
        assertEquals("", AppHost.api.user(BUDI).get("warga"));
        // Reset so the second invite() cannot pick up the first, already answered dialog.
        ShadowAlertDialog.reset();
        press(invite(), DialogInterface.BUTTON_POSITIVE); // "Terima"
        assertEquals("11", ZantrioZ.wargaChannel);
        assertEquals("11", AppHost.api.user(BUDI).get("warga"));
        assertEquals("Anda sekarang  menjadi warga 11", ShadowToast.getTextOfLatestToast());
        String key = ZantrioZ.userKey;
        // The row id and the stored value are both built with mixChars from userKey, the value
        // keyed with userKey plus 5, so the test computes them the same way.
        try (Cursor c = ZantrioZ.databaseHelper.getReadableDatabase().rawQuery("SELECT warga FROM zantrioz WHERE id=?",
                new String[] {DatabaseHelper.mixChars(key, key)})) {
            assertTrue(c.moveToFirst());
            assertEquals(DatabaseHelper.mixChars("11", key + "5"), c.getString(0));
        }
        String[] e;
        // Reads type-32 events until one carries this session's entry with field 6 equal to wl;
        // null means none came within 3 s of the last one.
        do e = peer.next(32, 3000); while (e != null && !(e[5].startsWith(sid() + ";Budi;") && e[5].split(";")[6].equals("wl")));
        assertNotNull("yeswarga: the Peer's row of Budi shows warga", e);
        peer.cmd("lepas " + ZantrioZ.sessionId);
        assertTrue(AppHost.waitFor(3000, () -> ZantrioZ.wargaChannel.isEmpty()));
        assertTrue(AppHost.waitFor(3000, () -> "Status warga dicabut oleh Pak RT".equals(ShadowToast.getTextOfLatestToast())));
    }

    /** Types of the events the Peer got up to and including the first of this type. */
    List<String> eventsUntil(int type) throws InterruptedException {
        List<String> seen = new ArrayList<>();
        String[] e;
        do {
            e = peer.events.poll(3, java.util.concurrent.TimeUnit.SECONDS);
            assertNotNull("no type " + type + " after " + seen, e);
            seen.add(e[4]);
        } while (!e[4].equals(String.valueOf(type)));
        return seen;
    }

    @Test
    public void actionListRules() throws Exception {
        // own row: the profile dialog, no points moved
        int start = AppHost.api.points(BUDI);
        assertEquals("Profil", shadowOf(tap("ZZ 372 KE")).getItems()[0].toString());
        choose("ZZ 372 KE", 0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof NameGradeDialog);
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals(start, AppHost.api.points(BUDI));
        // a plain user: items 2 to 5 do nothing; the poke after them is the first thing the Peer gets
        peer.events.clear();
        for (int item = 2; item <= 5; item++) choose(PEER_ID, item);
        peer.cmd("ijin " + peer.sid); // the Peer holds flag p, but the app has no active message: item 1 still pokes
        choose(PEER_ID, 1);
        List<String> seen = eventsUntil(4);
        // Types 32 and 9 are set aside, so what is compared is what the actions sent: the poke
        // alone.
        seen.removeAll(List.of("32", "9"));
        assertEquals(List.of("4"), seen);
        // Only the poke cost points: 2, the same amount the refusal toast below names.
        assertEquals(start - 2, AppHost.api.points(BUDI));
        // a moderator: item 2 mutes for 20 s, item 3 toggles the permission, 4 and 5 stay admin only
        ZantrioZ.isModerator = true;
        choose(PEER_ID, 2);
        choose(PEER_ID, 3);
        choose(PEER_ID, 4);
        choose(PEER_ID, 5);
        choose(PEER_ID, 1);
        seen = eventsUntil(4);
        seen.removeAll(List.of("32"));
        // Mute, permission and poke arrive in that order; items 4 and 5 sent nothing.
        assertEquals(List.of("20", "10", "4"), seen);
        ZantrioZ.isModerator = false;
        // send points: once, then the 2-minute cooldown
        choose(PEER_ID, 0);
        choose(PEER_ID, 0);
        assertEquals("Jeda 2 menit untuk kirim poin", ShadowToast.getTextOfLatestToast());
        // 14 in all: 2 for each of the two pokes and 10 for the single send, the second send being
        // stopped by the cooldown.
        assertEquals(start - 14, AppHost.api.points(BUDI));
        // too few points: the toast, not the action
        ZantrioZ.sendPointsCooldown = 0;
        AppHost.api.setPoints(BUDI, 1);
        // The api record and the app's own field are both set to 1.
        ZantrioZ.points = 1;
        choose(PEER_ID, 0);
        assertEquals("Poin tidak cukup \n perlu 10 poin", ShadowToast.getTextOfLatestToast());
        choose(PEER_ID, 1);
        assertEquals("Poin tidak cukup \n perlu 2 poin", ShadowToast.getTextOfLatestToast());
        shadowOf(z).clickMenuItem(R.id.menu_private_message);
        AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(message).getView()).setText("halo");
        press(message, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Poin tidak cukup \n perlu 5 poin", ShadowToast.getTextOfLatestToast());
        assertEquals(1, AppHost.api.points(BUDI));
        // Nothing of type 4 reaches the Peer within 0.5 s of the refused poke.
        assertNull(peer.next(4, 500));
    }
}
