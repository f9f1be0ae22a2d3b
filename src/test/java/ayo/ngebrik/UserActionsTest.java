/*
 * Robolectric tests of an admin's actions on another user, with a Peer as that user in the same
 * channel. up launches the app as admin, powers on and waits for channel 400. It then joins a Peer
 * with session 900001 and waits for its row; z, peer and the row, tap, choose and press helpers
 * are inherited from UserListCase. Each test picks a row or speaker action, then checks the events
 * that reached the Peer (type at index 4, payload at index 5), the row's flags column and the
 * admin's points on the API.
 */
package ayo.ngebrik;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.AppHost;

/** From the admin's app (ZZ 041 EB) against a Peer on its channel: row actions, speaker actions, message, call. */
@RunWith(RobolectricTestRunner.class)
public class UserActionsTest extends UserListCase {
    /**
     * ADMIN is the admin's user key on the API, and PEER_ID is the ID the Peer sends in its entry.
     */
    static final String ADMIN = "BENJVOK", PEER_ID = "ZZ 900 PE";

    @Before
    public void up() throws Exception {
        // Set before launch so the app logs in with the admin email.
        System.setProperty("zantrioz.email", "admin@zantrioz.test");
        z = AppHost.launch("1a2b3c4d");
        z.findViewById(R.id.power_button).performClick();
        assertTrue(AppHost.waitFor(10000, () -> ZantrioZ.connected && ZantrioZ.channel == 400 && ZantrioZ.isAdmin));
        peer = new Peer(AppHost.voice.port(), 900001, "Pak Peer", PEER_ID, 400);
        assertTrue(AppHost.waitFor(5000, () -> row(PEER_ID) >= 0));
    }

    String flags(String id) {
        int i = row(id);
        // Column 6 of the row holds single-letter flags. It is null while the row is absent, which
        // keeps the waits below polling.
        return i < 0 ? null : ((String[]) ((ListView) z.findViewById(R.id.user_list)).getAdapter().getItem(i))[6];
    }

    String[] event(int type) throws InterruptedException {
        // Waits up to 3000 ms, discarding other event types, and fails the test if none arrives.
        String[] e = peer.next(type, 3000);
        assertNotNull("peer got no type " + type, e);
        return e;
    }

    void flagsBecome(String expected) throws InterruptedException {
        assertTrue(AppHost.waitFor(3000, () -> expected.equals(flags(PEER_ID))));
    }

    @Test
    public void rowShowsDetailsAndSendsTenPoints() throws Exception {
        AlertDialog d = tap(PEER_ID);
        assertEquals(PEER_ID, shadowOf(d).getTitle().toString());
        String info = ((TextView) ((android.view.ViewGroup) shadowOf(d).getView()).getChildAt(0)).getText().toString();
        assertTrue(info, info.startsWith("Pak Peer") && info.contains("Lokasi: Jakarta"));
        // Bandung (the app's fix) to Jakarta (the Peer's entry): about 110 to 125 km
        double km = Double.parseDouble(info.replaceAll("(?s).*Jarak: ([0-9.,]+) km.*", "$1").replace(',', '.'));
        assertTrue(info, km > 100 && km < 130);
        int before = AppHost.api.points(ADMIN);
        // Item 0 sends 10 points: the API balance drops by 10 and the Peer receives type 16
        // carrying '10'.
        shadowOf(d).clickOnItem(0);
        AppHost.idle();
        assertEquals("10 Poin anda terkirim", ShadowToast.getTextOfLatestToast());
        assertEquals(before - 10, AppHost.api.points(ADMIN));
        assertTrue(AppHost.waitFor(2000, () -> AppHost.text(z, R.id.points_view).equals("Poin: " + (before - 10))));
        assertEquals("10", event(16)[5]);
    }

    @Test
    public void receivedPointsAreClaimedOnTheApi() throws Exception {
        int before = AppHost.api.points(ADMIN);
        // The Peer sends points to the app's session, and the app claims them on the API, raising
        // the balance by 10.
        peer.cmd("poin " + ZantrioZ.sessionId + ":1000");
        assertTrue(AppHost.waitFor(3000, () -> AppHost.api.points(ADMIN) == before + 10));
        assertTrue(AppHost.waitFor(3000, () -> AppHost.text(z, R.id.points_view).equals("Poin: " + (before + 10))));
        assertEquals("Anda mendapat poin", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pokeCostsTwoPointsAndReachesThePeer() throws Exception {
        int before = AppHost.api.points(ADMIN);
        // Item 1 is the poke: it costs 2 points, and the Peer receives a type 4 text naming the
        // admin.
        choose(PEER_ID, 1);
        assertEquals("Admin Zantrio mencolek anda", event(4)[5]);
        assertEquals(before - 2, AppHost.api.points(ADMIN));
    }

    @Test
    public void adminMutesForSecondsAndUnmutes() throws Exception {
        choose(PEER_ID, 2);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Diam berapa detik?", shadowOf(ask).getTitle().toString());
        // A non-number is refused on the input field, and nothing is sent.
        ZantrioZ.numberInput.setText("lama");
        press(ask, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Harus Angka", ZantrioZ.numberInput.getError().toString());
        choose(PEER_ID, 2);
        ZantrioZ.numberInput.setText("30");
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("30", event(20)[5]);
        // The Peer has received type 20 with the seconds and the row gains 'm'; choosing item 2
        // again toggles it back.
        flagsBecome("m");
        choose(PEER_ID, 2); // now "Buka diam"
        flagsBecome("");
    }

    @Test
    public void permissionAndAdminActionsReachThePeer() throws Exception {
        choose(PEER_ID, 3); // ijin
        assertEquals("400", event(9)[5]);
        flagsBecome("p");
        choose(PEER_ID, 4); // p: waktu (SendTimeRunnable)
        event(10);
        flagsBecome("");
        // A frame from the Peer marks it as speaking ('u'), and its end tag clears the flag.
        peer.sendFrame("Pak Peer", new byte[2048]);
        flagsBecome("u");
        choose(PEER_ID, 4); // u: diam (SendMuteRunnable)
        event(6);
        peer.sendEnd();
        flagsBecome("");
        choose(PEER_ID, 5); // no w/l: warga (SendLabelRunnable)
        // The invite carries the channel at index 5 and the admin's display name at index 2.
        String[] invite = event(12);
        assertEquals("400", invite[5]);
        assertEquals("Admin Zantrio", invite[2]);
        // The Peer accepts the invite, and the row then shows both 'w' and 'l'.
        peer.cmd("yeswarga 400");
        flagsBecome("wl");
        choose(PEER_ID, 5); // w: lepas (SendKickRunnable)
        event(13);
        flagsBecome("");
    }

    @Test
    public void viewButtonOpensTheRowUrl() throws Exception {
        // The Peer resends its entry with a photo URL in field 9, which shows up as column 9 of
        // its row.
        peer.cmd("me 900001;Pak Peer;" + PEER_ID + ";1;100;Online;;-6.2,106.8;Jakarta;http://foto.test/p.jpg;");
        assertTrue(AppHost.waitFor(3000, () -> tapRowUrl().equals("http://foto.test/p.jpg")));
        AlertDialog d = tap(PEER_ID);
        // The second child of the details view is the view button.
        Button view = (Button) ((android.view.ViewGroup) shadowOf(d).getView()).getChildAt(1);
        view.performClick();
        AlertDialog page = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(d, page);
        assertEquals(PEER_ID, shadowOf(page).getTitle().toString());
        assertEquals("http://foto.test/p.jpg", shadowOf((WebView) shadowOf(page).getView()).getLastLoadedUrl());
    }

    String tapRowUrl() {
        int i = row(PEER_ID);
        return i < 0 ? "" : ((String[]) ((ListView) z.findViewById(R.id.user_list)).getAdapter().getItem(i))[9];
    }

    @Test
    public void speakerQuickActions() throws Exception {
        // Event types expected for items 0 to 3; round 4 picks item 0 again but cancels.
        int[] expected = {4, 9, 20, 20};
        for (int which = 0; which < 5; which++) {
            // Each round speaks again so the speaker name is shown and clickable; the end tag
            // after the choice closes that speech.
            peer.sendFrame("Pak Peer", new byte[2048]);
            assertTrue(AppHost.waitFor(3000, () -> AppHost.text(z, R.id.speaker_name).equals("Pak Peer")));
            z.findViewById(R.id.speaker_name).performClick();
            AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(4, shadowOf(list).getItems().length);
            shadowOf(list).clickOnItem(which == 4 ? 0 : which);
            AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
            // Item 3 asks for seconds, while item 2 sends 20 without any input, as the check below
            // shows.
            if (which == 3) ZantrioZ.numberInput.setText("45");
            press(confirm, which == 4 ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE);
            peer.sendEnd();
            if (which == 4) {
                // next also consumes any other events that arrive within that second.
                assertNull("cancel sends nothing", peer.next(4, 1000));
            } else {
                String[] e = event(expected[which]);
                if (which >= 2) assertEquals(which == 2 ? "20" : "45", e[5]);
            }
        }
    }

    /** The menu's private message. */
    void message(String text) {
        shadowOf(z).clickMenuItem(R.id.menu_private_message);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(text);
        press(d, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void privateMessageGoesWithTheEntry() throws Exception {
        int before = AppHost.api.points(ADMIN);
        message("ada yang di Bandung?");
        String[] e;
        // Type 32 may arrive for other entries, so only the one starting with the app's session id
        // is checked.
        do e = event(32); while (!e[5].startsWith(ZantrioZ.sessionId + ";"));
        assertTrue(e[5], e[5].endsWith(";ada yang di Bandung?"));
        // The private message costs 5 points.
        assertEquals(before - 5, AppHost.api.points(ADMIN));
    }

    @Test
    public void privateCallOpensMuteAndClosesOnBoth() throws Exception {
        message("ngobrol yuk");
        choose(PEER_ID, 3);
        flagsBecome("p");
        // With the Peer's permission granted and a message sent, item 1 opens a private room,
        // whose code arrives in type 2.
        choose(PEER_ID, 1); // p + message: room (SendRoomRunnable)
        String code = event(2)[5];
        Intent[] started = new Intent[1];
        assertTrue(AppHost.waitFor(3000, () -> (started[0] = shadowOf(z).getNextStartedActivity()) != null));
        assertEquals(Mute.class.getName(), started[0].getComponent().getClassName());
        // The started intent is built into the Mute activity by hand, since Robolectric does not
        // launch it.
        ActivityController<Mute> call = Robolectric.buildActivity(Mute.class, started[0]).setup();
        assertEquals(PEER_ID + " (Pak Peer)", ((TextView) call.get().findViewById(R.id.call_peer)).getText().toString());
        call.get().findViewById(R.id.call_close).performClick();
        call.destroy();
        // Closing the call sends type 3 with the same room code, and the app then leaves the call.
        assertEquals(code, event(3)[5]);
        assertTrue(AppHost.waitFor(3000, () -> !ZantrioZ.inCall));
        AppHost.waitFor(250, () -> false); // a display tick sees the call end
        // the Peer calls; the user leaves the call screen with back; the Peer hangs up
        peer.cmd("room " + ZantrioZ.sessionId);
        String code2 = event(2)[5];
        assertTrue(AppHost.waitFor(3000, () -> (started[0] = shadowOf(z).getNextStartedActivity()) != null));
        call = Robolectric.buildActivity(Mute.class, started[0]).setup();
        // After back and teardown of the screen, the Peer's close command ends the call: the Peer
        // receives type 3 and inCall becomes false.
        call.get().onBackPressed();
        call.pause().stop().destroy();
        peer.cmd("tutup1 " + code2);
        event(3);
        assertTrue(AppHost.waitFor(3000, () -> !ZantrioZ.inCall));
        // the app still hears the server after the call
        peer.cmd("colek " + ZantrioZ.sessionId);
        assertTrue(AppHost.waitFor(3000, () -> "Pak Peer mencolek anda".equals(ShadowToast.getTextOfLatestToast())));
    }
}
