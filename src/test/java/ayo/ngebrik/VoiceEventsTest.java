/*
 * Feeds the app's event reader and audio path through pipes instead of a socket. launch starts the
 * app unpowered, sets session 42 and channel 63 by hand and attaches an InputReader to a pipe; ev
 * writes framed events into it, and the tests wait for the screen text, toasts and static ZantrioZ
 * fields each event changes. The last three tests need no launch: FrameReader with
 * AudioPlayerThread, OutputWriter, and the Scrambler and Decoder pair are driven directly, with
 * ShadowAudioTrack capturing what is played. Events are handled on the reader's thread, so checks
 * are timed waits.
 */
package ayo.ngebrik;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

import stubs.AppHost;
import unnamed.AudioPlayerThread;
import unnamed.Decoder;
import unnamed.FrameReader;
import unnamed.InputReader;
import unnamed.OutputWriter;
import unnamed.Scrambler;
import unnamed.VoiceSession;

/** InputReader's event types on the screen, and the receiving end of the audio: FrameReader's frames, the codec. */
@RunWith(RobolectricTestRunner.class)
public class VoiceEventsTest {
    ZantrioZ z;
    PipedOutputStream out;

    @After
    public void down() {
        AppHost.close();
    }

    /** The app (powered off) with an InputReader on a pipe, as session 42 on channel 63. */
    void launch() throws Exception {
        z = AppHost.launch("2b3c4d5e");
        // Waits for login to have set the channel and nickname before the fields below are set by
        // hand.
        assertTrue(AppHost.waitFor(10000, () -> ZantrioZ.channel > 0 && ZantrioZ.nickname.startsWith("ZZ")));
        ZantrioZ.sessionId = 42;
        ZantrioZ.channel = 63;
        ZantrioZ.voiceSession = new VoiceSession();
        out = new PipedOutputStream();
        // The 64 KB pipe buffer lets ev write a whole batch without blocking on the reader.
        new InputReader(new PipedInputStream(out, 65536)).start();
    }

    /** Writes events as the server does ("\n" after each); values without '#' are sender 7 "Sari" "ZZ 500 AA". */
    void ev(Object... typeValue) throws Exception {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < typeValue.length; i += 2) {
            String v = String.valueOf(typeValue[i + 1]);
            // A value starting with '#' is written whole without the '#', so a test can give its
            // own sender, source or target; otherwise the header is sender 7, its callsign and
            // name, target 42 and the type, e.g. ev(8, "0") ends in #42#8#0</C>.
            b.append("<C>").append(v.startsWith("#") ? v.substring(1) : "7#ZZ 500 AA#Sari#42#" + typeValue[i] + "#" + v).append("</C>\n");
        }
        // ISO-8859-1 turns each char into exactly one byte.
        out.write(b.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    String toastAfter(Object... typeValue) throws Exception {
        // Resetting first makes a null result mean that no toast came within 3 s, which the first
        // assertion below relies on.
        ShadowToast.reset();
        ev(typeValue);
        // A timeout is not a failure here; the method then returns null.
        AppHost.waitFor(3000, () -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    boolean shows(int id, String text) throws InterruptedException {
        return AppHost.waitFor(3000, () -> AppHost.text(z, id).contains(text));
    }

    @Test
    public void eventsChangeWhatTheScreenShows() throws Exception {
        launch();
        int points = AppHost.api.points("EHKRJOA");
        // Target 43 is not this session (42), so no toast appears.
        assertNull(toastAfter(4, "#7#ZZ 500 AA#Sari#43#4#lain"));
        assertEquals("Sari mencolek anda", toastAfter(4, "Sari mencolek anda"));
        // Two events in one write; each adds a numbered history line, hence 1. and 2.
        ev(5, "63", 18, "63");
        assertTrue(shows(R.id.history_text, "1. Sari ZZ 500 AA\n2. Sari ZZ 500 AA"));
        assertEquals("Sari", ZantrioZ.speakerName);
        assertTrue(ZantrioZ.receiving && ZantrioZ.blinkEnabled);
        ev(7, "x=Dewi");
        assertTrue(shows(R.id.status_text, "Masuk: Dewi"));
        ev(8, "0");
        assertTrue(shows(R.id.status_text, "BEEP"));
        // Only the second event names the current channel 63; the check waits for the effect after
        // both.
        ev(9, "64");
        ev(9, "63");
        assertTrue(shows(R.id.status_text, "Ijin Private Aktif"));
        assertTrue(ZantrioZ.privateActive);
        ev(1, "x");
        assertTrue(AppHost.waitFor(2000, () -> ZantrioZ.speakerCallsign.equals("ZZ 500 AA")));
        // Set by hand so the test can see type 10 clear it and request a stop of the voice
        // session.
        ZantrioZ.talking = true;
        ev(10, "63");
        assertTrue(shows(R.id.status_text, "Private OFF"));
        assertFalse(ZantrioZ.privateActive || ZantrioZ.talking);
        assertTrue(ZantrioZ.voiceSession.stopRequested);
        ZantrioZ.talking = true;
        // Re-armed so type 6 is seen to stop talking on its own.
        ZantrioZ.voiceSession.stopRequested = false;
        ev(6, "63");
        assertTrue(AppHost.waitFor(2000, () -> !ZantrioZ.talking && ZantrioZ.voiceSession.stopRequested));
        ev(11, "100");
        // The label gains the channel's name and NC tag, and 100 is also kept as savedChannel.
        assertTrue(shows(R.id.channel_label, "CH 100 Komunitas 100 [NC]"));
        assertEquals(100, ZantrioZ.savedChannel);

        ev(12, "100");
        assertTrue(AppHost.waitFor(3000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Sari mengajak anda menjadi warga channel 100")));
        // Marks 100 as the warga channel, so type 13 on 100 below has something to clear.
        ZantrioZ.wargaChannel = "100";
        // Written whole: the third header field here is 100 instead of a name.
        ev(21, "#7#ZZ 500 AA#100#42#21#x");
        assertTrue(AppHost.waitFor(2000, () -> ZantrioZ.shareMode));
        assertEquals("Status warga dicabut oleh Sari", toastAfter(13, "100"));
        assertEquals("", ZantrioZ.wargaChannel);
        ZantrioZ.points = 100;
        // 100 plus the 25 before the colon gives 125.
        assertEquals("Anda mendapatkan Bonus Poin dari: Sari ZZ 500 AA", toastAfter(15, "25:x"));
        assertTrue(shows(R.id.points_view, "Poin: 125"));
        assertEquals("Anda mendapat poin", toastAfter(16, "10"));
        // Type 16 also reaches the api record, 10 above its value at launch, and the view shows
        // that sum.
        assertTrue(AppHost.waitFor(3000, () -> AppHost.api.points("EHKRJOA") == points + 10));
        assertTrue(shows(R.id.points_view, "Poin: " + (points + 10)));
        assertEquals("halo semua", toastAfter(17, "halo semua"));
        ev(19, "1500");
        assertTrue(shows(R.id.points_view, "Poin: 1500"));
        // With power off, type 20 with 3 leaves a pending send with 3 ticks of delay.
        ZantrioZ.powerOn = false;
        ev(20, "3");
        assertTrue(AppHost.waitFor(2000, () -> ZantrioZ.sendPending && ZantrioZ.sendDelayTicks == 3));
    }

    @Test
    public void userListAndCall() throws Exception {
        launch();
        String me = "42;Budi;ZZ 372 KE;0;1000;Online;";
        // Type 33 is the whole list joined by |; field 6 of this session's own entry is m, and
        // muted follows it.
        ev(33, me + "m;0,0;Bandung;;|7;Sari;ZZ 500 AA;1;5;Online;p;0,0;Jakarta;;");
        assertTrue(AppHost.waitFor(3000, () -> VoiceTest.rows().equals("ZZ 372 KE ZZ 500 AA ")));
        assertTrue(ZantrioZ.muted);
        // Two type 31 adds, from sources 63 and 64; only the entry sent from the current channel
        // 63 is listed afterwards.
        ev(31, "#8#ZZ 600 BB#63#42#31#8;Dewi;ZZ 600 BB;0;5;Online;;0,0;Bogor;;", 31, "#9#ZZ 700 CC#64#42#31#9;Eko;ZZ 700 CC;0;5;Online;;0,0;;;");
        // 32 rewrites this session's entry with an empty field 6, clearing muted; 30 from sender 7
        // removes that sender's row.
        ev(32, me + ";0,0;Bandung;;", 30, "#7#ZZ 500 AA#Sari#42#30#63");
        assertTrue(AppHost.waitFor(3000, () -> VoiceTest.rows().equals("ZZ 372 KE ZZ 600 BB ")));
        assertFalse(ZantrioZ.muted);

        // an event split over two reads after a handled one in the same read
        byte[] two = "<C>7#ZZ 500 AA#Sari#42#7#x=Dewi</C>\n<C>7#ZZ 500 AA#Sari#42#8#0</C>\n".getBytes(StandardCharsets.ISO_8859_1);
        // The first event is 36 bytes, so these 50 hold it whole plus 14 bytes of the second,
        // which the reader must keep until the rest arrives.
        out.write(two, 0, 50);
        out.flush();
        assertTrue(AppHost.waitFor(2000, () -> ZantrioZ.statusText.equals("Masuk: Dewi")));
        out.write(two, 50, two.length - 50);
        out.flush();
        assertTrue(AppHost.waitFor(2000, () -> ZantrioZ.statusText.equals("BEEP")));

        // Type 2 with code 1001 and a label starts a call: inCall is set and an activity is
        // started.
        ev(2, "1001#Private");
        assertTrue(AppHost.waitFor(3000, () -> ZantrioZ.inCall));
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The started intent may be recorded on the application or on the activity, so either is
        // accepted.
        assertTrue(AppHost.waitFor(3000, () -> (call == null ? shadowOf(z).getNextStartedActivity() : call) != null));
        // The Mute screen is built here so type 3 with the same code can be seen to finish it.
        Mute screen = Robolectric.buildActivity(Mute.class).setup().get();
        assertEquals("ZZ 500 AA (Sari)", ZantrioZ.callPeerLabel);
        assertEquals(1001, ZantrioZ.callCode);
        ev(3, "1001");
        assertTrue(AppHost.waitFor(3000, () -> !ZantrioZ.inCall && screen.isFinishing()));
    }

    /** An accept without its extra field, a 31 whose source is no channel number, a bonus that is no number: the next event still shows. */
    @Test
    public void eventsWithOddFieldsLeaveTheReaderRunning() throws Exception {
        launch();
        // Each odd event is followed in the same write by a type 7 naming its type, so the status
        // text changes only if the reader got past the odd one.
        for (Object[] odd : new Object[][] {{2, "1001"}, {31, "8;Dewi;ZZ 600 BB;0;5;Online;;0,0;Bogor;;"}, {15, "x"}}) {
            ev(odd[0], odd[1], 7, "x=" + odd[0]);
            assertTrue(shows(R.id.status_text, "Masuk: " + odd[0]));
        }
        // The accept without its label still set the call code.
        assertEquals(1001, ZantrioZ.callCode);
        ev(3, "1001");
        assertTrue(AppHost.waitFor(3000, () -> !ZantrioZ.inCall));
        AppHost.waitFor(300, () -> false);
    }

    @Test
    public void framesAndEndTag() throws Exception {
        ByteArrayOutputStream heard = new ByteArrayOutputStream();
        // Collects every byte any AudioTrack plays; synchronized because the player thread writes
        // while the test reads.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            synchronized (heard) {
                heard.write(data, 0, data.length);
            }
        });
        AudioPlayerThread player = new AudioPlayerThread();
        player.start();
        PipedOutputStream audio = new PipedOutputStream();
        new FrameReader(new PipedInputStream(audio, 65536), player).start();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        for (int i = 0; i < 2; i++) {
            // Each frame is a #-separated header naming sender 7, then <AUDIO>| and 2048 encoded
            // bytes of 4096 samples; from advances by 4096 so the tone runs on across frames.
            stream.write("#O#ZZ#7#Sari#ZZ 500 AA##um#H#<AUDIO>|".getBytes(StandardCharsets.ISO_8859_1));
            stream.write(Scrambler.encode(VoiceTest.tone(600, i * 4096, 8192)));
        }
        stream.write("<EOS>".getBytes(StandardCharsets.ISO_8859_1));
        byte[] all = stream.toByteArray();
        // Set to x so the check at the end sees the reader replace it with a space.
        ZantrioZ.statusText = "x";
        // Five writes, paused apart, that cut through the first header, the first frame's audio,
        // the second header and the last two bytes of <EOS>.
        for (int[] cut : new int[][] {{0, 20}, {20, 1500}, {1500, 2100}, {2100, all.length - 2}, {all.length - 2, all.length}}) {
            audio.write(all, cut[0], cut[1] - cut[0]);
            audio.flush();
            Thread.sleep(100);
        }
        long end = System.currentTimeMillis() + 5000;
        while (heard.size() < 2 * 8192 + ZantrioZ.endTone11025.length && System.currentTimeMillis() < end) Thread.sleep(20);
        byte[] h;
        synchronized (heard) {
            h = heard.toByteArray();
        }
        assertEquals(2 * 8192 + ZantrioZ.endTone11025.length, h.length);
        assertEquals(600, VoiceTest.pitch(Arrays.copyOfRange(h, 0, 2 * 8192)), 15);
        assertArrayEquals(ZantrioZ.endTone11025, Arrays.copyOfRange(h, 2 * 8192, h.length));
        assertEquals("Sari", ZantrioZ.activeSpeaker.name);
        assertEquals("7", ZantrioZ.activeSpeaker.sessionId);
        assertEquals("ZZ 500 AA", ZantrioZ.activeSpeaker.callsign);
        assertTrue(ZantrioZ.activeSpeaker.lastSpeak > 0);
        assertEquals(" ", ZantrioZ.statusText);

        // a reconnect: the new player has its track when the old one, with little queued, is stopped
        AudioPlayerThread next = new AudioPlayerThread();
        next.start();
        Thread.sleep(200);
        player.stopRequested = true;
        player.join(2000);
        assertFalse(player.isAlive());
        synchronized (heard) {
            heard.reset();
        }
        // 8192 bytes from what was heard show the new player still plays after the old one has
        // ended.
        next.writeBlocking(h, 8192);
        assertTrue(AppHost.waitFor(3000, () -> heard.size() >= 8192));
        next.stopRequested = true;
    }

    /** The sending end of the audio: a flush sends the whole rest, padded to whole blocks, then the end tag; finished ends the writer. */
    @Test
    public void writerFlushAndFinish() throws Exception {
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        OutputWriter writer = new OutputWriter(sent);
        writer.start();
        assertTrue(AppHost.waitFor(2000, () -> writer.buffer != null));
        // 12288 bytes are one and a half 8192-byte blocks, so the flush pads the rest to a whole
        // block and sends 2 frames.
        writer.buffer.append(VoiceTest.tone(440, 0, 12288), 12288);
        writer.flushRequested = true;
        assertTrue(AppHost.waitFor(3000, () -> VoiceTest.text(sent.toByteArray()).endsWith("<EOS>")));
        assertEquals(2, VoiceTest.count(VoiceTest.text(sent.toByteArray()), "<AUDIO>|"));
        writer.finished = true;
        // Setting finished alone must end the thread within 2 s.
        writer.join(2000);
        assertFalse(writer.isAlive());
    }

    /** IMA ADPCM 4:1: a 440 Hz tone at two levels keeps its pitch within 5 Hz and its RMS level within 10 %. */
    @Test
    public void codecKeepsPitchAndLevel() {
        for (double amplitude : new double[] {8000, 1000}) {
            byte[] pcm = new byte[8192];
            for (int i = 0; i < 4096; i++) {
                // 16-bit samples at 11025 Hz, low byte first.
                short s = (short) (amplitude * Math.sin(2 * Math.PI * 440 * i / 11025));
                pcm[2 * i] = (byte) s;
                pcm[2 * i + 1] = (byte) (s >> 8);
            }
            byte[] coded = Scrambler.encode(pcm);
            // 4 bits per sample: 4096 samples give 2048 bytes.
            assertEquals(2048, coded.length);
            byte[] back = Decoder.decode(coded);
            assertEquals(8192, back.length);
            assertEquals(440, VoiceTest.pitch(back), 5);
            assertEquals(VoiceTest.rms(pcm), VoiceTest.rms(back), VoiceTest.rms(pcm) * 0.1);
        }
    }
}
