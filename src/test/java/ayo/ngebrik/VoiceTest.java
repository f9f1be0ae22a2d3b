/*
 * Runs the whole app against AppHost's voice server, powered on in setup and waiting until its own
 * callsign is a list row. rows reads the list's callsign column; tone, pitch and rms make and
 * measure 11025 Hz 16-bit PCM; MIC feeds a continuous 440 Hz tone to the recorder. These helpers
 * are also used by the other test classes. change runs any channel-changing action and checks the
 * server side, the list, that exactly one ch line was sent, and the label; Peers are opened with
 * try-with-resources so they leave before AppHost closes.
 */
package ayo.ngebrik;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import stubs.AppHost;
import unnamed.Decoder;
import unnamed.Scrambler;

/** The app and a Peer on the voice stand-in: power and watchdog, channel changes, talking both ways, limits, the overlay. */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    ZantrioZ z;

    @Before
    public void up() throws Exception {
        z = AppHost.launch("2b3c4d5e");
        assertTrue(AppHost.waitFor(10000, () -> ZantrioZ.channel > 0 && ZantrioZ.nickname.startsWith("ZZ")));
        z.findViewById(R.id.power_button).performClick();
        // The own nickname in the list shows the server accepted the join.
        assertTrue(AppHost.waitFor(10000, () -> ZantrioZ.connected && rows().contains(ZantrioZ.nickname)));
    }

    @After
    public void down() {
        AppHost.close();
    }

    /**
     * Joins each item's column 2 with a trailing space, so an empty list gives "" and two rows
     * compare as "A B ".
     */
    static String rows() {
        // Reaches the activity through appContext, so static callers in other tests need no
        // reference to it.
        ListView list = ((ZantrioZ) ZantrioZ.appContext).findViewById(R.id.user_list);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) b.append(((String[]) list.getAdapter().getItem(i))[2]).append(' ');
        return b.toString();
    }

    /** A sine of this pitch, 16-bit little-endian at 11025 Hz, starting at sample from. */
    static byte[] tone(double hz, int from, int bytes) {
        byte[] pcm = new byte[bytes];
        for (int i = 0; i < bytes / 2; i++) {
            // Amplitude 8000 of 32767; from lets consecutive chunks continue the same wave without
            // a jump.
            short s = (short) (8000 * Math.sin(2 * Math.PI * hz * (from + i) / 11025));
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        return pcm;
    }

    /** Pitch in Hz by zero crossings. */
    static double pitch(byte[] pcm) {
        int n = pcm.length / 2, crossings = 0;
        for (int i = 1; i < n; i++) if ((sample(pcm, i - 1) < 0) != (sample(pcm, i) < 0)) crossings++;
        // A sine crosses zero twice per cycle: 4096 samples of 440 Hz span about 163.5 cycles,
        // about 327 crossings, and 327 / 2 * 11025 / 4096 is about 440.
        return crossings / 2.0 * 11025 / n;
    }

    static double rms(byte[] pcm) {
        double sum = 0;
        for (int i = 0; i < pcm.length / 2; i++) sum += (double) sample(pcm, i) * sample(pcm, i);
        // Empty input gives 0.0 / 0, which is NaN.
        return Math.sqrt(sum / (pcm.length / 2));
    }

    static short sample(byte[] pcm, int i) {
        // Little-endian: the low byte masked to unsigned, the high byte shifted with its sign.
        return (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
    }

    static MotionEvent touch(int action) {
        return MotionEvent.obtain(0, 0, action, 10, 10, 0);
    }

    static final ShadowAudioRecord.AudioRecordSource MIC = new ShadowAudioRecord.AudioRecordSource() {
        // pos counts samples handed out, so each read continues the tone; being static, it carries
        // over between tests that use MIC.
        int pos;

        @Override
        public int readInByteArray(byte[] buf, int off, int size, boolean blocking) {
            System.arraycopy(tone(440, pos, size), 0, buf, off, size);
            // size is in bytes, two per sample.
            pos += size / 2;
            return size;
        }
    };

    static String text(byte[] b) {
        return new String(b, StandardCharsets.ISO_8859_1);
    }

    static int count(String s, String part) {
        // Limit -1 keeps trailing empty pieces, so a match at the very end counts: "a<EOS>" splits
        // into 2 pieces, count 1.
        return s.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    /** The "ch" lines the server got from the app's current session. */
    static int joins() {
        synchronized (AppHost.voice.log) {
            return (int) AppHost.voice.log.stream().filter(l -> l.startsWith(ZantrioZ.sessionId + " ch ")).count();
        }
    }

    /** Runs a channel change and waits until the app is joined there with one "ch" and its list shows who: returns the channel. */
    int change(Runnable action, int expected, String shown, String gone) throws Exception {
        // Cleared first so joins counts only lines from this change.
        AppHost.voice.log.clear();
        action.run();
        // A positive expected channel is matched on the server; -1 means a scan, where the wait is
        // for the scan to stop and the server to show the app on whatever channel it stopped on.
        assertTrue(AppHost.waitFor(5000, () -> expected > 0 ? String.valueOf(expected).equals(AppHost.voice.channelOf("" + ZantrioZ.sessionId))
                : ZantrioZ.scanStopped && String.valueOf(ZantrioZ.channel).equals(AppHost.voice.channelOf("" + ZantrioZ.sessionId))));
        assertTrue(AppHost.waitFor(3000, () -> rows().contains(shown) && !rows().contains(gone)));
        // A 700 ms pause whose result is ignored, so a late second ch line would still be counted
        // below.
        AppHost.waitFor(700, () -> false);
        assertEquals(1, joins());
        assertTrue(AppHost.text(z, R.id.channel_label).startsWith("CH " + ZantrioZ.channel));
        return ZantrioZ.channel;
    }

    @Test
    public void powerOnOffAndWatchdog() throws Exception {
        long sid = ZantrioZ.sessionId;
        List<String> mine = new ArrayList<>();
        // Keeps this session's log lines without their session prefix.
        for (String l : AppHost.voice.log) if (l.startsWith(sid + " ")) mine.add(l.substring(l.indexOf(' ') + 1));
        // identity, version and handshake go out on threads of their own, in any order; the join comes last
        assertTrue(mine.toString(), mine.subList(0, 3).stream().anyMatch(l -> l.startsWith("me " + sid + ";Budi;ZZ 372 KE;")));
        assertEquals("ch " + ZantrioZ.channel, mine.get(mine.size() - 1));
        assertTrue(mine.contains("ver 138") && mine.contains("nama Budi"));
        try (Peer peer = new Peer(AppHost.voice.port(), 777002, "Sari", "ZZ 500 AA", ZantrioZ.channel)) {
            assertTrue(AppHost.waitFor(5000, () -> rows().equals("ZZ 372 KE ZZ 500 AA ")));
            // Points set to 0 before power-off; the wait below still expects the view to read
            // 1000.
            ZantrioZ.points = 0;
            z.findViewById(R.id.power_button).performClick();
            // The Peer gets a type 30 event when the app leaves.
            assertNotNull(peer.next(30, 3000));
            assertTrue(AppHost.waitFor(5000, () -> !ZantrioZ.connected && rows().isEmpty() && AppHost.voice.channelOf("" + sid) == null
                    && AppHost.text(z, R.id.points_view).equals("Poin: 1000")));
        }
        z.findViewById(R.id.power_button).performClick();
        assertTrue(AppHost.waitFor(5000, () -> ZantrioZ.connected && ZantrioZ.sessionId != sid && rows().contains("ZZ 372 KE")));
        long second = ZantrioZ.sessionId;
        // The server drops the second session; the app must reconnect by itself, with a new
        // session on the same channel, within 15 s.
        AppHost.voice.drop("" + second);
        assertTrue(AppHost.waitFor(15000, () -> ZantrioZ.sessionId != second && ZantrioZ.connected && rows().contains("ZZ 372 KE")
                && String.valueOf(ZantrioZ.channel).equals(AppHost.voice.channelOf("" + ZantrioZ.sessionId))));
    }

    @Test
    public void channelChanges() throws Exception {
        int home = 20; // away from the channels below, whatever channel the login picked
        ZantrioZ.channel = home;
        ZantrioZ.resetChannelDelayed(0);
        assertTrue(AppHost.waitFor(5000, () -> "20".equals(AppHost.voice.channelOf("" + ZantrioZ.sessionId))));
        // One Peer stays on home and the other on 101, so each change can be checked by which
        // callsign the list shows.
        try (Peer sari = new Peer(AppHost.voice.port(), 777003, "Sari", "ZZ 500 AA", home);
             Peer dewi = new Peer(AppHost.voice.port(), 777004, "Dewi", "ZZ 600 BB", 101)) {
            assertTrue(AppHost.waitFor(5000, () -> rows().contains("ZZ 500 AA")));
            change(() -> ZantrioZ.channelWheel.selectChannel(100), 100, "ZZ 372 KE", "ZZ 500 AA");
            // Leaving home gives the home Peer a type 30.
            assertNotNull(sari.next(30, 2000));
            change(() -> z.findViewById(R.id.next_button).performClick(), 101, "ZZ 600 BB", "ZZ 500 AA");
            change(() -> z.findViewById(R.id.previous_button).performClick(), 100, "ZZ 372 KE", "ZZ 600 BB");
            change(() -> ZantrioZ.channelWheel.selectChannel(ZantrioZ.maxChannel), ZantrioZ.maxChannel, "ZZ 372 KE", "ZZ 600 BB");
            // next from maxChannel wraps to minChannel, and previous from there wraps back.
            change(() -> z.findViewById(R.id.next_button).performClick(), ZantrioZ.minChannel, "ZZ 372 KE", "ZZ 600 BB");
            change(() -> z.findViewById(R.id.previous_button).performClick(), ZantrioZ.maxChannel, "ZZ 372 KE", "ZZ 600 BB");
            // Keypad digits 2, 0, 5 and submit tune channel 205 and close the dialog.
            change(() -> {
                z.findViewById(R.id.keypad_button).performClick();
                android.app.Dialog d = ShadowDialog.getLatestDialog();
                for (int id : new int[] {R.id.channel_dialog_digit_2, R.id.channel_dialog_digit_0, R.id.channel_dialog_digit_5,
                        R.id.channel_dialog_digit_submit}) d.findViewById(id).performClick();
                assertFalse(d.isShowing());
            }, 205, "ZZ 372 KE", "ZZ 600 BB");
            change(() -> {
                try {
                    z.findViewById(R.id.scan_button).performClick();
                    // Scan runs until the channel passes 208, then the second tap stops it; -1
                    // lets change accept wherever it stopped.
                    assertTrue(AppHost.waitFor(3000, () -> ZantrioZ.channel > 208));
                    z.findViewById(R.id.scan_button).performClick();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }, -1, "ZZ 372 KE", "ZZ 600 BB");
            assertTrue(ZantrioZ.channel > 208);
            // A type 11 event from the server moves the app back to home.
            change(() -> AppHost.voice.event("" + ZantrioZ.sessionId, 11, "" + home), home, "ZZ 500 AA", "ZZ 600 BB");
        }
    }

    @Test
    public void talkBothWays() throws Exception {
        try (Peer peer = new Peer(AppHost.voice.port(), 777001, "Sari", "ZZ 500 AA", ZantrioZ.channel)) {
            assertTrue(AppHost.waitFor(5000, () -> rows().contains("ZZ 500 AA")));
            // Set before the touch, so recording reads the 440 Hz tone.
            ShadowAudioRecord.setSource(MIC);
            View talk = z.findViewById(R.id.talk_background);
            talk.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
            assertTrue(ZantrioZ.talking);
            // Type 18 reaches the Peer once talking starts, with the speaker's name in field 2.
            String[] onAir = peer.next(18, 3000);
            assertEquals("Budi", onAir[2]);
            assertTrue(AppHost.waitFor(3000, () -> count(text(peer.audio()), "<AUDIO>|") >= 2));
            talk.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
            assertTrue(AppHost.waitFor(3000, () -> text(peer.audio()).endsWith("<EOS>")));
            String got = text(peer.audio());
            assertEquals(1, count(got, "<EOS>"));
            // 11 is the length of "#H#<AUDIO>|", so a is the start of the first 2048-byte encoded
            // block.
            int a = got.indexOf("#H#<AUDIO>|") + 11;
            assertTrue(got.startsWith("#O#ZZ#" + ZantrioZ.sessionId + "#Budi#ZZ 372 KE#"));
            byte[] pcm = Decoder.decode(Arrays.copyOfRange(peer.audio(), a, a + 2048));
            assertEquals(440, pitch(pcm), 15);

            ByteArrayOutputStream heard = new ByteArrayOutputStream();
            ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
                synchronized (heard) {
                    heard.write(data, 0, data.length);
                }
            });
            // Three frames of one continuous 600 Hz tone, then the end tag.
            for (int i = 0; i < 3; i++) peer.sendFrame("Sari", Scrambler.encode(tone(600, i * 4096, 8192)));
            peer.sendEnd();
            assertTrue(AppHost.waitFor(3000, () -> AppHost.text(z, R.id.speaker_name).equals("Sari")));
            assertTrue(AppHost.waitFor(5000, () -> heard.size() >= 3 * 8192 + ZantrioZ.endTone11025.length));
            byte[] h;
            synchronized (heard) {
                h = heard.toByteArray();
            }
            assertEquals(600, pitch(Arrays.copyOfRange(h, 0, 3 * 8192)), 15);
            // then the end tone, after the voice
            boolean tone = false;
            // The end tone is looked for at every sample boundary after the voice, not only
            // directly after it.
            for (int k = 3 * 8192; k + ZantrioZ.endTone11025.length <= h.length && !tone; k += 2) {
                tone = Arrays.equals(ZantrioZ.endTone11025, Arrays.copyOfRange(h, k, k + ZantrioZ.endTone11025.length));
            }
            assertTrue(tone);
            assertTrue(ZantrioZ.historyText.contains(". Sari ZZ 500 AA"));
            assertTrue(AppHost.waitFor(3000, () -> AppHost.text(z, R.id.speaker_name).isEmpty()));
        }
    }

    @Test
    public void talkLimitHangUpAndRefusals() throws Exception {
        // The test moves off the standby channel to 63 first; "-" is given as the callsign that
        // must be absent.
        if (ZantrioZ.channel == ZantrioZ.standbyChannel) change(() -> ZantrioZ.channelWheel.selectChannel(63), 63, "ZZ 372 KE", "-");
        ZantrioZ.grade = 1;
        ZantrioZ.wargaChannel = "7";
        ZantrioZ.channelHasNc[ZantrioZ.channel] = true;
        // With grade 1, a warga channel and an NC channel the limit is 300 + 180 + 600 = 1080;
        // with none of them it drops to 60.
        assertTrue(AppHost.waitFor(1000, () -> ZantrioZ.talkLimit == 300 + 180 + 600));
        ZantrioZ.grade = 0;
        ZantrioZ.wargaChannel = "";
        ZantrioZ.channelHasNc[ZantrioZ.channel] = false;
        assertTrue(AppHost.waitFor(1000, () -> ZantrioZ.talkLimit == 60));
        try (Peer peer = new Peer(AppHost.voice.port(), 777005, "Sari", "ZZ 500 AA", ZantrioZ.channel)) {
            assertTrue(AppHost.waitFor(5000, () -> rows().contains("ZZ 500 AA")));
            ShadowAudioRecord.setSource(MIC);
            View talk = z.findViewById(R.id.talk_background);
            talk.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
            assertTrue(AppHost.waitFor(3000, () -> count(text(peer.audio()), "<AUDIO>|") >= 1));
            // Jumping the tick count past limit plus grace ends the transmission: talking clears
            // and the Peer gets the end tag.
            ZantrioZ.talkTicks = ZantrioZ.talkLimit + ZantrioZ.talkGrace;
            assertTrue(AppHost.waitFor(3000, () -> !ZantrioZ.talking && text(peer.audio()).endsWith("<EOS>")));
            talk.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));

            // A second press starts a new transmission, seen as audio after the first <EOS>.
            talk.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
            assertTrue(AppHost.waitFor(3000, () -> !text(peer.audio()).endsWith("<EOS>")));
            // The Peer's diam command cuts it off, giving the second <EOS>.
            peer.cmd("diam " + ZantrioZ.sessionId);
            assertTrue(AppHost.waitFor(3000, () -> !ZantrioZ.talking && count(text(peer.audio()), "<EOS>") == 2));
            talk.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));

            ZantrioZ.blocked = true;
            talk.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
            assertFalse(ZantrioZ.talking);
            ZantrioZ.blocked = false;

            AppHost.voice.log.clear();
            // Muted with 2; the app unmutes itself within 8 s and logs an unmute line for its own
            // session.
            peer.cmd("mute " + ZantrioZ.sessionId + " 2");
            assertTrue(AppHost.waitFor(3000, () -> ZantrioZ.muted));
            talk.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
            assertFalse(ZantrioZ.talking);
            assertEquals("Anda sedang di diamkan", ShadowToast.getTextOfLatestToast());
            assertTrue(AppHost.waitFor(8000, () -> !ZantrioZ.muted));
            assertTrue(AppHost.voice.log.contains(ZantrioZ.sessionId + " unmute " + ZantrioZ.sessionId));
            AppHost.waitFor(300, () -> false);
            // The refused presses sent no audio: still only two end tags.
            assertEquals(2, count(text(peer.audio()), "<EOS>"));
        }
    }

    @Test
    public void overlay() throws Exception {
        int home = ZantrioZ.channel;
        try (Peer peer = new Peer(AppHost.voice.port(), 777006, "Sari", "ZZ 500 AA", home)) {
            assertTrue(AppHost.waitFor(5000, () -> rows().contains("ZZ 500 AA")));
            shadowOf(z).clickMenuItem(R.id.menu_overlay);
            // The menu item starts the Melayang service; Robolectric records the intent and the
            // test creates the service from it.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals(Melayang.class.getName(), started.getComponent().getClassName());
            ServiceController<Melayang> service = Robolectric.buildService(Melayang.class, started).create();
            // The overlay's other views are found from the talk button's root view.
            View root = Melayang.talkButton.getRootView();
            assertTrue(AppHost.waitFor(1000, () -> ("CH " + home).equals(Melayang.channelText.getText().toString())
                    && "Budi".equals(Melayang.expandedTitle.getText().toString())));

            ShadowAudioRecord.setSource(MIC);
            Melayang.talkButton.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
            assertTrue(AppHost.waitFor(3000, () -> count(text(peer.audio()), "<AUDIO>|") >= 1));
            Melayang.talkButton.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
            assertTrue(AppHost.waitFor(3000, () -> !ZantrioZ.talking && text(peer.audio()).endsWith("<EOS>")));

            root.findViewById(R.id.button7).performClick();
            // button7 reports the user count of the current channel; it matches the server's
            // count, 2 with the Peer there.
            assertEquals(AppHost.voice.usersOn("" + home), ZantrioZ.writeResult);
            assertEquals(2, ZantrioZ.writeResult);
            // The first tap also drops [LOCK] from the label and a second tap puts it back.
            assertTrue(AppHost.waitFor(1000, () -> !AppHost.text(z, R.id.channel_label).contains("[LOCK]")));
            root.findViewById(R.id.button7).performClick();
            assertTrue(AppHost.waitFor(1000, () -> AppHost.text(z, R.id.channel_label).contains("[LOCK]")));
            BufferedWriter ctl = ZantrioZ.writer; // the query's write fails, the link stays up: no reply comes
            ZantrioZ.writer = new BufferedWriter(Writer.nullWriter());
            ZantrioZ.writer.close();
            Timer rescue = new Timer(); // ends a wait that does not end by itself
            rescue.schedule(new TimerTask() { public void run() { ZantrioZ.writeResult = 99; } }, 8000);
            root.findViewById(R.id.button7).performClick();
            rescue.cancel();
            // The real writer is restored before the channel changes below need it.
            ZantrioZ.writer = ctl;
            assertEquals("CH Aktif Tidak ditemukan", ShadowToast.getTextOfLatestToast());
            assertTrue(AppHost.text(z, R.id.channel_label).contains("[LOCK]"));

            // Wraps to minChannel when home is the last channel.
            int next = home >= ZantrioZ.maxChannel ? ZantrioZ.minChannel : home + 1;
            change(() -> root.findViewById(R.id.nextChannelButton).performClick(), next, "ZZ 372 KE", "ZZ 500 AA");
            // button5 brings the app back to home, where the Peer is listed again.
            change(() -> root.findViewById(R.id.button5).performClick(), home, "ZZ 500 AA", "-");

            root.findViewById(R.id.minimizeButton).performClick();
            assertEquals(View.GONE, root.findViewById(R.id.expandedContainer).getVisibility());
            assertEquals(View.VISIBLE, root.findViewById(R.id.minimizedContainer).getVisibility());
            root.findViewById(R.id.expandButton).performClick();
            assertEquals(View.VISIBLE, root.findViewById(R.id.expandedContainer).getVisibility());
            assertEquals(View.GONE, root.findViewById(R.id.minimizedContainer).getVisibility());

            View move = root.findViewById(R.id.moveButton);
            // A drag from a down at (200, 300) to (250, 280) leaves the window at x 50 and y 80.
            move.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 300, 0));
            move.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 250, 280, 0));
            WindowManager.LayoutParams at = (WindowManager.LayoutParams) root.getLayoutParams();
            assertEquals(50, at.x);
            assertEquals(80, at.y);

            // stop makes the service stop itself; destroying it clears serviceRunning and starts
            // the main activity again.
            root.findViewById(R.id.stopButton).performClick();
            assertTrue(shadowOf(service.get()).isStoppedBySelf());
            service.destroy();
            assertFalse(ZantrioZ.serviceRunning);
            assertEquals(ZantrioZ.class.getName(),
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
