/*
 * Robolectric tests for the profile dialog and the nickname editor of ZantrioZ, run against the
 * servers from AppHost. start seeds a user with chosen points and grade on AppHost.api, launches
 * the app and waits for login; when asked, it also powers on and waits until the voice server
 * holds the app's entry line. Each test opens the dialog through the menu and acts through click
 * and ok, which idle the main looper afterwards. It then checks the points on the API, the static
 * fields of ZantrioZ and the entry fields on the voice server, while down powers off if needed and
 * clears shared state.
 */
package ayo.ngebrik;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import stubs.AppHost;
import unnamed.AudioPlayerThread;
import unnamed.InfoDialog;
import unnamed.NameGradeDialog;
import unnamed.TermsDialog;

/** The profile dialog (menu Profil) and the nickname editor, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    static final String BUDI = "EHKRJOA";
    ZantrioZ z;

    /** Budi logs in with these points and grade (set on the API stand-in). */
    void start(int points, int grade, boolean on) throws Exception {
        AppHost.startServers();
        AppHost.api.addUser(BUDI, "Budi", "ZZ 372 KE", "budi@zantrioz.test", points, grade, "", "");
        ZantrioZ.statuses = new ArrayList<>();
        z = AppHost.launch("2b3c4d5e");
        assertTrue(AppHost.waitFor(10000, () -> !ZantrioZ.statuses.isEmpty() && ZantrioZ.points == points));
        if (on) {
            z.findViewById(R.id.power_button).performClick();
            // A non-null entry means the voice server has received the app's entry line, which the
            // entryField checks depend on.
            assertTrue(AppHost.waitFor(10000, () -> ZantrioZ.connected && entry() != null));
        }
    }

    @After
    public void down() throws Exception {
        if (ZantrioZ.powerOn) { // power off logs out on its own thread, which then sets the points
            // Setting -1 first lets the wait below see the logout thread write the points back.
            // The wait's result is ignored, so a slow logout does not fail the test.
            ZantrioZ.points = -1;
            z.findViewById(R.id.power_button).performClick();
            AppHost.waitFor(3000, () -> ZantrioZ.points >= 0);
        }
        AppHost.close();
        // Some tests set these properties before launch; clearing them keeps them out of later
        // tests in the same JVM.
        System.clearProperty("zantrioz.email");
        System.clearProperty("zantrioz.photo");
    }

    static String entry() {
        // Null until the voice server has an entry for the app's current session id.
        return AppHost.voice.entryOf(String.valueOf(ZantrioZ.sessionId));
    }

    static boolean entryField(int i, String value) {
        String e = entry();
        // The limit -1 keeps trailing empty fields, so an entry ending in ';;' still has indices 9
        // and 10. A plain split would drop them and index 9 would throw.
        return e != null && e.split(";", -1)[i].equals(value);
    }

    Dialog profile() {
        // The menu click posts the dialog work, and idle runs it before the latest dialog is read.
        shadowOf(z).clickMenuItem(R.id.menu_profile);
        AppHost.idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof NameGradeDialog && d.isShowing());
        return d;
    }

    static void click(Dialog d, int id) {
        d.findViewById(id).performClick();
        AppHost.idle();
    }

    static void ok(AlertDialog a) {
        a.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void paidStatusIsChargedOnTheStandIn() throws Exception {
        start(1000, 0, false);
        Dialog d = profile();
        ((Spinner) d.findViewById(R.id.statusSpinner)).setSelection(2);
        AppHost.idle();
        assertEquals("poin anda akan berkurang 500", toast());
        click(d, R.id.saveButton);
        assertEquals(500, AppHost.api.points(BUDI));
        assertEquals(500, ZantrioZ.points);
        assertEquals("VIP", ZantrioZ.currentStatusLabel);
        assertFalse(d.isShowing());
        assertTrue(AppHost.text(z, R.id.name_view).contains("VIP"));
    }

    @Test
    public void gradeUpgradeChargesRefreshesAndResorts() throws Exception {
        start(1000, 0, true);
        Dialog d = profile();
        // Grade 0 to 1 costs 1000 here, so exactly 1000 points fall to 0, and the button then
        // offers grade 2.
        click(d, R.id.gradeButton);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Poin anda akan berkurang 1000", shadowOf(confirm).getMessage().toString());
        ok(confirm);
        assertEquals(0, AppHost.api.points(BUDI));
        assertEquals("Sukses Menaikkan Grade", toast());
        assertEquals("Grade 1", text(d, R.id.gradeLabel));
        assertEquals("Poin : 0", text(d, R.id.pointsLabel));
        assertEquals("Naikkan Ke Grade 2", text(d, R.id.gradeButton));
        // Field 3 of the entry carries the grade, so the voice server receives the new grade 1.
        assertTrue(AppHost.waitFor(3000, () -> entryField(3, "1")));
        // too few points for grade 2: refused before any charge
        click(d, R.id.gradeButton);
        // With 0 points against the 2000 needed, confirming ends in a refusal toast and the grade
        // stays 1.
        ok(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Poin tidak cukup, perlu 2000 poin", toast());
        assertEquals(1, ZantrioZ.grade);
    }

    @Test
    public void nameChangeCosts10000AndSendsTheName() throws Exception {
        start(12000, 0, true);
        Dialog d = profile();
        // 12000 points minus the 10000 charge leaves 2000, which both the API and the dialog then
        // show.
        click(d, R.id.changeName);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = (EditText) shadowOf(ask).getView();
        input.setText("Budiman");
        ok(ask);
        assertEquals("Budiman", AppHost.api.user(BUDI).get("nama"));
        assertEquals(2000, AppHost.api.points(BUDI));
        assertEquals("Budiman", text(d, R.id.nameLabel));
        assertEquals("Poin : 2000", text(d, R.id.pointsLabel));
        // Field 1 of the entry carries the display name.
        assertTrue(AppHost.waitFor(3000, () -> entryField(1, "Budiman")));
        // too few points now: the stand-in refuses, the name stays
        click(d, R.id.changeName);
        ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText("Budi");
        ok(ask);
        // The API refuses this charge, so the app reports a failed save and keeps the old name
        // both locally and on the API.
        assertEquals("Koneksi ke server. Gagal Menyimpan Nama Budi", toast());
        assertEquals("Budiman", ZantrioZ.displayName);
        assertEquals("Budiman", AppHost.api.user(BUDI).get("nama"));
    }

    @Test
    public void privacyChecksAreSavedAndSentWithTheHandshake() throws Exception {
        // Set before start so the login picks up this email and photo; down clears them again.
        System.setProperty("zantrioz.email", "budi@zantrioz.test");
        System.setProperty("zantrioz.photo", "http://127.0.0.1/budi.jpg");
        start(1000, 0, true);
        // Field 4 shows the points while the privacy box is still checked.
        assertTrue(AppHost.waitFor(3000, () -> entryField(4, "1000")));
        Dialog d = profile();
        ((CheckBox) d.findViewById(R.id.privacyCheck)).setChecked(false);
        ((CheckBox) d.findViewById(R.id.phoneCheck)).setChecked(true);
        ((CheckBox) d.findViewById(R.id.videoCheck)).setChecked(true);
        click(d, R.id.saveButton);
        // After privacy is unchecked, field 4 holds '-' instead of the points, and the photo URL
        // travels in field 9.
        assertTrue(AppHost.waitFor(3000, () -> entryField(4, "-") && entryField(9, "http://127.0.0.1/budi.jpg")));
        android.content.SharedPreferences p = z.getSharedPreferences("zantrioz", Context.MODE_PRIVATE);
        // Unchecking privacy stores 'points' as false, and the phone and video boxes leave 'phone'
        // and 'photo' true in the 'zantrioz' preferences.
        assertFalse(p.getBoolean("points", true));
        assertTrue(p.getBoolean("phone", false) && p.getBoolean("photo", false));
    }

    @Test
    public void loudnessVirtualizerAndCloseApp() throws Exception {
        start(1000, 0, false);
        Dialog d = profile();
        click(d, R.id.loudOn);
        click(d, R.id.virtualOn);
        assertTrue(AudioPlayerThread.virtualizer.getEnabled());
        d.cancel();
        d = profile(); // the toggles come back as left
        // loudOn hidden after reopening means loudness is still on from the click before the
        // cancel.
        assertFalse(d.findViewById(R.id.loudOn).isShown());
        assertTrue(d.findViewById(R.id.loudOff).isShown() && d.findViewById(R.id.virtualOff).isShown());
        click(d, R.id.virtualOff);
        // The virtualizer is a static on AudioPlayerThread, so its state follows the button at
        // once.
        assertFalse(AudioPlayerThread.virtualizer.getEnabled());
        click(d, R.id.loudOff);
        assertTrue(d.findViewById(R.id.loudOn).isShown());
        // offered while disconnected only
        assertTrue(d.findViewById(R.id.closeAppButton).isShown());
        click(d, R.id.closeAppButton);
        // Robolectric records the kill instead of ending the test process.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void termsInfoAndNetControlGuideDialogs() throws Exception {
        start(1000, 0, false);
        Dialog d = profile();
        // Hidden for this ordinary user; it shows for the admin launched below.
        assertFalse(d.findViewById(R.id.playingTestButton).isShown());
        click(d, R.id.termsButton);
        // The terms button closes the profile before opening TermsDialog, so profile() has to be
        // called again.
        assertFalse(d.isShowing());
        assertTrue(ShadowDialog.getLatestDialog() instanceof TermsDialog);
        click(profile(), R.id.infoButton);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info instanceof InfoDialog);
        assertEquals("Poin: 1000", text(info, R.id.pointsHeader));
        // Closing and relaunching with the admin email switches to the admin account within the
        // same test.
        AppHost.close();
        System.setProperty("zantrioz.email", "admin@zantrioz.test");
        z = AppHost.launch("1a2b3c4d");
        // Once the admin's status code reaches 400, the guide shows it as the channel text.
        assertTrue(AppHost.waitFor(10000, () -> ZantrioZ.statusCode == 400));
        click(profile(), R.id.playingTestButton);
        Dialog guide = ShadowDialog.getLatestDialog();
        assertEquals("NC CH 400", text(guide, R.id.itemDetailsGrade));
        // The guide's button closes the guide and returns to NameGradeDialog.
        click(guide, R.id.give_name_grade);
        assertFalse(guide.isShowing());
        assertTrue(ShadowDialog.getLatestDialog() instanceof NameGradeDialog);
    }

    @Test
    public void nicknameCosts5Points() throws Exception {
        // 7 points cover one nickname change at 5 points, leaving 2, which is too few for a second
        // one.
        start(7, 0, true);
        shadowOf(z).clickMenuItem(R.id.menu_nickname);
        AppHost.idle();
        Dialog d = ShadowDialog.getLatestDialog();
        EditText name = d.findViewById(R.id.name_edit_dialog_name);
        assertEquals("ZZ 372 KE", name.getText().toString());
        name.setText("ZZ 372 KX");
        click(d, R.id.name_edit_dialog_ok);
        assertEquals(2, ZantrioZ.points);
        // Field 2 of the entry carries the nickname.
        assertTrue(AppHost.waitFor(3000, () -> entryField(2, "ZZ 372 KX")));
        // too few points: refused, the ID stays
        shadowOf(z).clickMenuItem(R.id.menu_nickname);
        AppHost.idle();
        d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.name_edit_dialog_name)).setText("ZZ 372 KY");
        click(d, R.id.name_edit_dialog_ok);
        assertEquals("Poin tidak cukup \n perlu 5 poin", toast());
        assertEquals("ZZ 372 KX", ZantrioZ.nickname);
    }

    /** Rules: status list and costs, grade ceiling, name checks. */
    @Test
    public void dialogRules() throws Exception {
        // 5100 points afford the 5000-point status once, leaving 100, and grade 50 is already the
        // ceiling.
        start(5100, 50, false);
        Dialog d = profile();
        Spinner s = d.findViewById(R.id.statusSpinner);
        // Four statuses are offered while every one is affordable; after the charge only three
        // remain.
        assertEquals(4, s.getCount());
        s.setSelection(3);
        AppHost.idle();
        click(d, R.id.saveButton);
        assertEquals(100, AppHost.api.points(BUDI));
        // Sultan, no longer affordable, is listed and preselected as the current status (VIP is not)
        d = profile();
        s = d.findViewById(R.id.statusSpinner);
        assertEquals(3, s.getCount());
        assertEquals("Sultan - 5000 Poin", s.getSelectedItem());
        // Saving the current status unchanged charges nothing and still closes the dialog.
        click(d, R.id.saveButton); // kept: no charge
        assertFalse(d.isShowing());
        assertEquals(100, AppHost.api.points(BUDI));
        assertEquals("Sultan", ZantrioZ.currentStatusLabel);
        // a free status: applied locally, no charge, preselected next time
        d = profile();
        s = d.findViewById(R.id.statusSpinner);
        // Index 1 is a free status, applied without any API charge.
        s.setSelection(1);
        AppHost.idle();
        click(d, R.id.saveButton);
        assertEquals("Sibuk", ZantrioZ.currentStatusLabel);
        assertEquals(100, AppHost.api.points(BUDI));
        d = profile();
        assertEquals("Sibuk - 0 Poin", ((Spinner) d.findViewById(R.id.statusSpinner)).getSelectedItem());
        // grade ceiling
        d = profile();
        // Resetting toasts ensures the toast read below comes from this grade click. At the
        // ceiling no confirm dialog is opened.
        ShadowToast.reset();
        click(d, R.id.gradeButton);
        assertEquals("Grade Maximum", toast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // name checks
        EditText name = d.findViewById(R.id.nameField);
        // Each case pairs an input with the error expected on the name field, and the input
        // doubles as the failure message.
        String[][] cases = {{"ab", "Pakai Nama Yang Benar"}, {"Si Babi", "Pakai Nama Yang Baik"},
                {"Bu-di", "Karakter tidak diperbolehkan"}};
        for (String[] c : cases) {
            name.setText(c[0]);
            click(d, R.id.saveButton);
            assertEquals(c[0], c[1], String.valueOf(name.getError()));
            // A rejected name keeps the dialog open and leaves displayName unchanged.
            assertTrue(d.isShowing());
        }
        assertEquals("Budi", ZantrioZ.displayName);
    }
}
