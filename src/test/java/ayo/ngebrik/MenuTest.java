/*
 * Drives the main activity under Robolectric through AppHost. start launches it for a device id
 * and waits until the nickname begins with ZZ. The helpers open menu screens, read views, find the
 * latest alert and press its buttons. Each test then checks what reaches the screen, the requests
 * the API server recorded, shared preferences or toasts. ZantrioZ fields are static and shared
 * across tests, so start resets statuses, and down closes the host and clears the system
 * properties that tests set.
 */
package ayo.ngebrik;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import stubs.AppHost;
import unnamed.PrivacyDialog;

/** Info screens, the NC change form and the menu actions, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    /**
     * Address that the about dialog and the update notice are expected to open.
     */
    static final String STORE = "https://play.google.com/store/apps/details?id=ayo.ngebrik";
    /**
     * The main activity of the current launch, replaced on each start.
     */
    ZantrioZ z;

    void start(String device) throws Exception {
        // Emptied before launch, so the wait below sees only statuses loaded by this launch.
        ZantrioZ.statuses = new java.util.ArrayList<>();
        z = AppHost.launch(device);
        // Waits up to 10 s for a nickname starting with ZZ and either a status list or a terms
        // dialog.
        assertTrue(AppHost.waitFor(10000, () -> ZantrioZ.nickname.startsWith("ZZ")
                && (!ZantrioZ.statuses.isEmpty() || ShadowDialog.getLatestDialog() instanceof unnamed.TermsDialog)));
    }

    @After
    public void down() {
        AppHost.close();
        // Cleared so that one test's account does not carry into the next launch.
        System.clearProperty("zantrioz.email");
        System.clearProperty("zantrioz.photo");
    }

    /** Opens a screen from the menu as the app starts it. */
    <T extends Activity> T open(int menuId, Class<T> screen) {
        shadowOf(z).clickMenuItem(menuId);
        // The intent the menu click started is checked to target the screen, then used to build
        // it, so the screen gets the same extras.
        Intent intent = shadowOf(z).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static AlertDialog alert() {
        // Runs pending main-looper work first, so a dialog shown from a posted task is found.
        AppHost.idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message(AlertDialog a) {
        return shadowOf(a).getMessage().toString();
    }

    static void press(AlertDialog a, int button) {
        a.getButton(button).performClick();
        // Lets the click's handlers finish before the caller checks results.
        AppHost.idle();
    }

    @Test
    public void infoScreensShowTheStandInsMessages() throws Exception {
        start("2b3c4d5e");
        Info_NC nc = open(R.id.menu_info_nc, Info_NC.class);
        assertEquals("Panduan Net Control", text(nc, R.id.text4));
        assertEquals("Jaga channel tetap tertib dan ramah.", text(nc, R.id.text3));
        Info_Channel ch = open(R.id.menu_info_channel, Info_Channel.class);
        String info = text(ch, R.id.grid_text3);
        // Both fragments must appear; on failure the message shows the whole text.
        assertTrue(info, info.contains("Net Control :\n -") && info.contains("jam 07:00 - 22:00"));
        assertEquals("Belum ada pergantian NC di channel ini.", text(ch, R.id.grid_text4));
        info_user user = open(R.id.menu_info_user, info_user.class);
        assertEquals("Selamat datang", text(user, R.id.info_user_primary));
        assertEquals("Selamat bergabung di ZantrioZ.", text(user, R.id.info_user_secondary));
        // The button finishes the screen and starts the main activity again.
        user.findViewById(R.id.info_user_button).performClick();
        assertTrue(user.isFinishing());
        assertEquals(ZantrioZ.class.getName(), shadowOf(user).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Fills in name, ID, note and consent, then submits; the form is returned for checks.
     */
    GantiNC fill(String id, boolean agree) {
        GantiNC form = open(R.id.menu_ganti_nc, GantiNC.class);
        ((TextView) form.findViewById(R.id.editText3)).setText("Budi");
        ((TextView) form.findViewById(R.id.editText2)).setText(id);
        ((TextView) form.findViewById(R.id.editText5)).setText("NC baru");
        ((CheckBox) form.findViewById(R.id.checkBox)).setChecked(agree);
        form.findViewById(R.id.button2).performClick();
        return form;
    }

    @Test
    public void gantiNcPostsAndShowsSuccessAndRefusal() throws Exception {
        start("2b3c4d5e");
        GantiNC form = fill("ZZ 041 EB", true);
        assertTrue(form.findViewById(R.id.viewNc).isShown());
        // The first recorded request carries the typed ID under id_baru.
        assertEquals("ZZ 041 EB", AppHost.api.ncRequests().get(0).get("id_baru"));
        assertTrue(message(alert()).startsWith("Permohonan anda berhasil Terkirim"));
        assertTrue(form.isFinishing());
        // Relaunches for a second device id within the same test.
        AppHost.close();
        start("9f8e7d6c5b"); // not registered: the stand-in refuses
        fill("ZZ 041 EB", true);
        assertTrue(message(alert()).startsWith("Permohonan anda gagal"));
        assertEquals(1, AppHost.api.ncRequests().size());
    }

    /** Rules of the NC form: the ID must start with "ZZ ", be 4 to 11 long, and the box be checked. */
    @Test
    public void gantiNcChecks() throws Exception {
        start("2b3c4d5e");
        // Baseline count before any invalid submission.
        int posted = AppHost.api.ncRequests().size();
        // A missing prefix, 3 characters (under 4) and 12 characters (over 11), each paired with
        // the error text expected on the ID field.
        String[][] cases = {{"041 EB", "ID tidak benar.harus diawali ZZ "}, {"ZZ ", "ID tidak benar, jumlah karakter kurang"},
                {"ZZ 041 EB 99", "ID salah, lebih dari ketentuan"}};
        for (String[] c : cases) {
            GantiNC form = fill(c[0], true);
            assertEquals(c[1], String.valueOf(((TextView) form.findViewById(R.id.editText2)).getError()));
            // An invalid form stays open.
            assertFalse(form.isFinishing());
        }
        GantiNC form = fill("ZZ 041 EB", false);
        assertEquals("Harus di setujui", String.valueOf(((CheckBox) form.findViewById(R.id.checkBox)).getError()));
        assertFalse(form.isFinishing());
        // No invalid form posted anything.
        assertEquals(posted, AppHost.api.ncRequests().size());
    }

    @Test
    public void signOutClearsTheAccount() throws Exception {
        // These properties set the account the app starts with.
        System.setProperty("zantrioz.email", "budi@zantrioz.test");
        System.setProperty("zantrioz.photo", "http://127.0.0.1/budi.jpg");
        start("2b3c4d5e");
        assertEquals("budi@zantrioz.test", ZantrioZ.email);
        shadowOf(z).clickMenuItem(R.id.menu_sign_out);
        AppHost.idle();
        assertEquals("", ZantrioZ.email);
        assertNull(ZantrioZ.profilePhoto);
        // Sign out shows two toasts, its own and then the revoke one, while revoke alone shows
        // only one.
        assertTrue(ShadowToast.showedToast("Google Sign Out done."));
        assertEquals("Google access revoked.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void revokeClearsTheAccount() throws Exception {
        System.setProperty("zantrioz.email", "budi@zantrioz.test");
        System.setProperty("zantrioz.photo", "http://127.0.0.1/budi.jpg");
        start("2b3c4d5e");
        assertNotNull(ZantrioZ.profilePhoto);
        shadowOf(z).clickMenuItem(R.id.menu_revoke);
        AppHost.idle();
        assertEquals("", ZantrioZ.email);
        assertNull(ZantrioZ.profilePhoto);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Google access revoked.", ShadowToast.getTextOfLatestToast());
    }

    void touch(int action) {
        // A touch at (10, 10) on the talk area, with the looper idled afterwards.
        z.findViewById(R.id.talk_background).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
        AppHost.idle();
    }

    @Test
    public void talkModeIsUsedByTheTalkButton() throws Exception {
        start("2b3c4d5e");
        if (ZantrioZ.channel == 300) z.findViewById(R.id.next_button).performClick(); // CH 300 needs a permission
        z.findViewById(R.id.power_button).performClick();
        // Waits up to 10 s for the connection after pressing power.
        assertTrue(AppHost.waitFor(10000, () -> ZantrioZ.connected));
        shadowOf(z).clickMenuItem(R.id.menu_talk_mode);
        assertTrue(z.talkModeDialog.isShowing());
        // The negative button selects toggle mode, stored under toggle, and leaves the dialog
        // open.
        press(z.talkModeDialog, AlertDialog.BUTTON_NEGATIVE); // "Tekan sekali"
        assertTrue(ZantrioZ.pushToTalkMode && z.talkModeDialog.isShowing());
        assertTrue(message(z.talkModeDialog).contains("tekan sekali"));
        assertTrue(z.getSharedPreferences("zantrioz", Context.MODE_PRIVATE).getBoolean("toggle", false));
        touch(MotionEvent.ACTION_DOWN);
        touch(MotionEvent.ACTION_UP);
        assertTrue(ZantrioZ.talking); // toggled on
        touch(MotionEvent.ACTION_DOWN);
        touch(MotionEvent.ACTION_UP);
        // A second full press turns talking off again.
        assertFalse(ZantrioZ.talking);
        press(z.talkModeDialog, AlertDialog.BUTTON_POSITIVE); // "Tahan"
        assertFalse(ZantrioZ.pushToTalkMode);
        // In hold mode, talking lasts only while the finger is down.
        touch(MotionEvent.ACTION_DOWN);
        assertTrue(ZantrioZ.talking);
        touch(MotionEvent.ACTION_UP);
        assertFalse(ZantrioZ.talking);
    }

    @Test
    public void aboutOffersPrivacyStoreAndExit() throws Exception {
        start("2b3c4d5e");
        shadowOf(z).clickMenuItem(R.id.menu_about);
        // Neutral opens the privacy dialog, negative the store page and positive kills the
        // process; the menu is reopened before each.
        press(alert(), AlertDialog.BUTTON_NEUTRAL);
        assertTrue(ShadowDialog.getLatestDialog() instanceof PrivacyDialog);
        shadowOf(z).clickMenuItem(R.id.menu_about);
        press(alert(), AlertDialog.BUTTON_NEGATIVE);
        Intent store = shadowOf(z).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(STORE, store.getDataString());
        shadowOf(z).clickMenuItem(R.id.menu_about);
        press(alert(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void updateNoticeWhenTheServerBuildIsNewer() throws Exception {
        AppHost.startServers();
        // Server build 139; the finally block restores 138 so later tests start from it.
        AppHost.api.setSetting("build", 139L);
        try {
            start("2b3c4d5e");
            assertTrue(AppHost.waitFor(3000, () -> alert() != null));
            assertEquals("Silahkan update aplikasi ZantrioZ Versi 1.3.8 melalui playstore", message(alert()));
            press(alert(), AlertDialog.BUTTON_POSITIVE);
            assertEquals(STORE, shadowOf(z).getNextStartedActivity().getDataString());
        } finally {
            AppHost.api.setSetting("build", 138L);
        }
    }

    @Test
    public void pokeShowsATimedPopupToast() throws Exception {
        start("2b3c4d5e");
        z.findViewById(R.id.power_button).performClick();
        // Waits until the voice server holds an entry for this session.
        assertTrue(AppHost.waitFor(10000, () -> ZantrioZ.connected && AppHost.voice.entryOf(String.valueOf(ZantrioZ.sessionId)) != null));
        // A second client joins the same channel on the voice port and is closed at the end of the
        // block.
        try (Peer sari = new Peer(AppHost.voice.port(), 777L, "Sari", "ZZ 100 AA", ZantrioZ.channel)) {
            // Waits up to 3 s for a message with code 33 before sending.
            assertNotNull(sari.next(33, 3000));
            // Pokes this session; the toast text names the sender.
            sari.cmd("colek " + ZantrioZ.sessionId);
            assertTrue(AppHost.waitFor(3000, () -> "Sari mencolek anda".equals(ShadowToast.getTextOfLatestToast())));
        }
        int shown = ShadowToast.shownToastCount();
        // Advances the main looper by 9 s of fake time, so the repeating toast runs out.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertTrue(ShadowToast.shownToastCount() >= shown + 6); // shown again each second
        // After the run, the timed toast has been cancelled.
        assertTrue(shadowOf(z.timedToast).isCancelled());
    }
}
