/*
 * Tests call the app's helpers directly, without a running host. They cover AppUtils' checks and
 * codes, DatabaseHelper.mixChars, PcmBuffer alone and between two threads, and
 * ApiClient.parseResponse's return codes and dialogs. They also cover NameGradeDialog's
 * derivations into ZantrioZ statics and BitsliceRound. Each test builds its own inputs; the parse
 * and identity tests set ZantrioZ statics before calling.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.os.Looper;

import ayo.ngebrik.ZantrioZ;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The rules the app rests on: checks and codes, the buffers, response codes, the start's derivations. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void appUtilsChecksAndCodes() {
        // Values from 30 up give two characters and values below give one, for example 30 → "ba"
        // and 31 → "bb". Negative input gives an empty string.
        assertEquals("bb", AppUtils.encodeBase30(31));
        assertEquals("ba", AppUtils.encodeBase30(30));
        assertEquals("?", AppUtils.encodeBase30(29));
        assertEquals("&", AppUtils.encodeBase30(0));
        assertEquals("", AppUtils.encodeBase30(-5));

        // Changing only the last digit of an accepted number makes it fail. A 14-character value
        // starting with a letter passes, and a trailing non-digit fails.
        assertTrue(AppUtils.isValidCardNumber("490154203237518"));
        assertFalse(AppUtils.isValidCardNumber("490154203237519"));
        assertFalse(AppUtils.isValidCardNumber("123456789010000")); // characters 11..14 all zero
        assertTrue(AppUtils.isValidCardNumber("A1234567890123"));
        assertFalse(AppUtils.isValidCardNumber("49015420323751X"));

        // Line breaks are tolerated and case is ignored, as "Anjing" shows. Digits only and the
        // empty string are also rejected.
        assertFalse(AppUtils.containsProfanity("Budi Santoso"));
        assertFalse(AppUtils.containsProfanity("Budi\nSantoso"));
        assertTrue(AppUtils.containsProfanity("Anjing"));
        assertTrue(AppUtils.containsProfanity("shell game"));
        assertTrue(AppUtils.containsProfanity("12345"));
        assertTrue(AppUtils.containsProfanity(""));

        // Letters, digits, spaces, commas, asterisks and the empty string pass, while '!' and '.'
        // fail.
        assertTrue(AppUtils.isAlphanumeric("Budi, 12*"));
        assertTrue(AppUtils.isAlphanumeric(""));
        assertFalse(AppUtils.isAlphanumeric("Budi!"));
        assertFalse(AppUtils.isAlphanumeric("Jl. Mawar"));

        // A leading minus is accepted, but a leading space, a decimal point and 2147483648 (one
        // past Integer.MAX_VALUE) are not.
        assertTrue(AppUtils.isInteger("-7"));
        assertFalse(AppUtils.isInteger(" 7"));
        assertFalse(AppUtils.isInteger("4.2"));
        assertFalse(AppUtils.isInteger("2147483648"));

        // Adjacent pairs swap, but a pair holding '=' is kept; in "a=bce", "a=" stays, "bc"
        // becomes "cb" and the lone "e" stays.
        assertEquals("badc", AppUtils.swapCharPairs("abcd"));
        assertEquals("ba=", AppUtils.swapCharPairs("ab="));
        assertEquals("a=cbe", AppUtils.swapCharPairs("a=bce"));

        // The result turns true only after the shadow package manager has a package with that name
        // installed.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertFalse(AppUtils.isAppInstalled(activity));
        PackageInfo blockedApp = new PackageInfo();
        blockedApp.packageName = "net.indovwt";
        shadowOf(activity.getPackageManager()).installPackage(blockedApp);
        assertTrue(AppUtils.isAppInstalled(activity));
    }

    @Test
    public void mixCharsAddsTheKeyWalkedBackAndForth() {
        // Each result character is the input character plus a key character: the key is walked
        // from its end backwards, then forwards. With "abc" and "xyz", 97+122, 98+121 and 99+120
        // all give 0xDB.
        assertEquals("\u00db\u00db\u00db", DatabaseHelper.mixChars("abc", "xyz"));
        assertEquals(new String(new char[]{'a' + 'z', 'b' + 'y', 'c' + 'x', 'd' + 'y', 'e' + 'z'}),
                DatabaseHelper.mixChars("abcde", "xyz"));
        // Six input characters with a three-character key give null, while five do not.
        assertNull(DatabaseHelper.mixChars("abcdef", "xyz"));
        // Sums wrap in char arithmetic: 0xFFFF + 0x62 = 0x10061, which keeps 0x0061, 'a'.
        assertEquals("a", DatabaseHelper.mixChars("\uffff", "b"));
        assertNull(DatabaseHelper.mixChars(null, "k"));
        assertNull(DatabaseHelper.mixChars("a", ""));
    }

    @Test
    public void pcmBufferIsAnAllOrNothingFifo() {
        // append takes the first n bytes of the array; peek reads without removing and snapshot
        // shows everything held.
        PcmBuffer buffer = new PcmBuffer();
        assertTrue(buffer.append(new byte[]{1, 2, 3, 4, 5}, 4));
        assertArrayEquals(new byte[]{1, 2}, buffer.peek(2));
        assertArrayEquals(new byte[]{1, 2, 3, 4}, buffer.snapshot());
        buffer.consume(3);
        assertArrayEquals(new byte[]{4}, buffer.snapshot());
        // The buffer holds at most 65534 bytes: 1 held plus 65534 (65535 in all) is rejected
        // whole, while 1 plus 65533 fits.
        assertFalse(buffer.append(new byte[65534], 65534));
        assertArrayEquals(new byte[]{4}, buffer.snapshot());
        assertTrue(buffer.append(new byte[65533], 65533));
        assertEquals(65534, buffer.snapshot().length);
        // Consuming more than is held simply empties the buffer.
        buffer.consume(70000);
        assertEquals(0, buffer.snapshot().length);
    }

    /** One thread appends numbered blocks while another peeks and consumes, as the recorder and the writer do. */
    @Test
    public void pcmBufferBetweenTwoThreads() throws Exception {
        PcmBuffer buffer = new PcmBuffer();
        // The producer writes 20000 blocks of 100 bytes, each filled with its index, and yields
        // while the buffer is full. It is a daemon so a stuck run does not keep the JVM alive.
        Thread producer = new Thread(() -> {
            for (int i = 0; i < 20000; i++) {
                byte[] block = new byte[100];
                Arrays.fill(block, (byte) i);
                while (!buffer.append(block, 100)) Thread.yield();
            }
        });
        producer.setDaemon(true);
        producer.start();
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        long end = System.currentTimeMillis() + 20000;
        while (got.size() < 2000000 && System.currentTimeMillis() < end) {
            // Only the peeked count is consumed, so bytes appended between peek and consume stay
            // queued rather than being lost.
            byte[] part = buffer.peek(buffer.size);
            buffer.consume(part.length);
            got.write(part, 0, part.length);
        }
        byte[] all = got.toByteArray();
        assertEquals(2000000, all.length);
        // Byte i must equal (byte)(i / 100), which proves order with no loss or duplication; for
        // example byte 250 comes from block 2.
        for (int i = 0; i < all.length; i++) if (all[i] != (byte) (i / 100)) fail("byte " + i);
    }

    /**
     * The main looper is idled so posted dialogs appear; the latest dialog is compared by identity
     * with the one before, and null means the call showed none.
     */
    private static AlertDialog dialogAfter(Runnable call) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        call.run();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog after = ShadowAlertDialog.getLatestAlertDialog();
        return after == before ? null : after;
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void parseResponseCodesAndDialogs() {
        // parseResponse shows its dialogs through ZantrioZ.appContext, so a live activity is set
        // first.
        ZantrioZ.appContext = Robolectric.buildActivity(Activity.class).setup().get();
        int[] code = new int[1];
        // A null body gives -1 and "{}" gives -2, each with a dialog naming the action. "sukses":
        // false gives 0 and shows the server's message only when the third argument is true. true
        // gives 1; a body without "sukses", or one that is not JSON, gives -3 with no dialog.
        AlertDialog d = dialogAfter(() -> code[0] = ApiClient.parseResponse(null, "login", false));
        assertEquals(-1, code[0]);
        assertTrue(message(d).contains("FAILED ACTION:login") && message(d).contains("connection failed"));
        d = dialogAfter(() -> code[0] = ApiClient.parseResponse("{}", "status", false));
        assertEquals(-2, code[0]);
        assertTrue(message(d).contains("FAILED ACTION:status") && message(d).contains("connection timeout"));
        d = dialogAfter(() -> code[0] = ApiClient.parseResponse("{\"sukses\":false,\"message\":\"Poin kurang\"}", "kirim", true));
        assertEquals(0, code[0]);
        assertEquals("Poin kurang", message(d));
        assertNull(dialogAfter(() -> code[0] = ApiClient.parseResponse("{\"sukses\":false,\"message\":\"x\"}", "login", false)));
        assertEquals(0, code[0]);
        assertNull(dialogAfter(() -> code[0] = ApiClient.parseResponse("{\"sukses\":true}", "login", true)));
        assertEquals(1, code[0]);
        assertNull(dialogAfter(() -> code[0] = ApiClient.parseResponse("{\"data\":1}", "login", true)));
        assertEquals(-3, code[0]);
        assertNull(dialogAfter(() -> code[0] = ApiClient.parseResponse("<html>", "login", true)));
        assertEquals(-3, code[0]);
    }

    @Test
    public void identityDerivations() {
        // decodeVersionCode writes nickname and derivedCode from a 15-digit code and returns
        // false; a five-character code returns true.
        ZantrioZ.rawCode = "490154203237518"; // a device id: tail 7518, prefix 0 + permuted 3 and 2
        assertFalse(NameGradeDialog.decodeVersionCode());
        assertEquals("ZZ 065 NAS", ZantrioZ.nickname);
        assertEquals("IHFASFALYQU", ZantrioZ.derivedCode);
        ZantrioZ.rawCode = "12345";
        assertTrue(NameGradeDialog.decodeVersionCode());

        // The hex digits are read despite the surrounding spaces and the " =x" tail in this input.
        ZantrioZ.rawCode = " 2b3c4d5e =x"; // 725372254
        NameGradeDialog.decodeHexCode();
        assertEquals("ZZ 372 KE", ZantrioZ.nickname);
        assertEquals("EHKRJOA", ZantrioZ.derivedCode);
        ZantrioZ.rawCode = "1a2b3c4d"; // 439041101
        NameGradeDialog.decodeHexCode();
        assertEquals("ZZ 041 EB", ZantrioZ.nickname);
        assertEquals("BENJVOK", ZantrioZ.derivedCode);
        // Each call overwrites only what it derives, so the values from the previous call remain
        // when a case derives nothing.
        ZantrioZ.rawCode = "ff"; // too short: nothing changes
        NameGradeDialog.decodeHexCode();
        assertEquals("ZZ 041 EB", ZantrioZ.nickname);
        ZantrioZ.rawCode = "1000000"; // 16777216: 8 digits, the nickname changes but not the code
        NameGradeDialog.decodeHexCode();
        assertEquals("ZZ 772 Q", ZantrioZ.nickname);
        assertEquals("BENJVOK", ZantrioZ.derivedCode);
    }

    /**
     * Collects every instance field of BitsliceState and asserts each is a long; entry values are
     * matched to fields through this same list, so the field order stays consistent.
     */
    private static List<Field> words() {
        List<Field> out = new ArrayList<>();
        for (Field f : BitsliceState.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers())) continue;
            assertEquals(f.getName(), long.class, f.getType());
            f.setAccessible(true);
            out.add(f);
        }
        return out;
    }

    @Test
    public void bitsliceRoundRunsEveryBitAsItsOwnLane() throws Exception {
        List<Field> w = words();
        // A fixed seed makes the random entry state repeatable.
        Random random = new Random(42);
        BitsliceState s = new BitsliceState();
        long[] entry = new long[w.size()];
        for (int i = 0; i < entry.length; i++) w.get(i).setLong(s, entry[i] = random.nextLong());
        new BitsliceRound(s, (byte) 0).permute(null, null);
        // For each of the 64 bit positions, a state is built whose words are all zeros or all ones
        // by that position's entry bit. After one round, each word must still be all zeros or all
        // ones, matching the full run's bit at that position, so no step mixes bits across
        // positions.
        for (int lane = 0; lane < 64; lane++) {
            BitsliceState one = new BitsliceState();
            for (int i = 0; i < entry.length; i++) w.get(i).setLong(one, (entry[i] >>> lane & 1) == 0 ? 0L : -1L);
            new BitsliceRound(one, (byte) 0).permute(null, null);
            for (int i = 0; i < entry.length; i++)
                assertEquals(w.get(i).getName() + " lane " + lane, (w.get(i).getLong(s) >>> lane & 1) == 0 ? 0L : -1L, w.get(i).getLong(one));
        }
        // These words must leave the round equal to their entry values.
        for (String name : Arrays.asList("w6", "w9", "w11", "w17", "w20", "w29", "w33", "w35", "w45", "w53", "w61", "w63", "w121", "w135")) {
            Field f = BitsliceState.class.getDeclaredField(name);
            assertEquals(name, entry[w.indexOf(f)], f.getLong(s));
        }
        // the values the comments say are left in the state on return
        assertEquals(s.w57 & ~s.w41, s.w72);
        assertEquals(s.w72, s.w79);
        assertEquals(s.w57 & s.w41, s.w131);
        assertEquals(s.w131, s.w150);
        assertEquals(s.w131, s.w128);
        assertEquals(s.w39 & ~s.w31, s.w123);
        assertEquals(s.w123, s.w125);
        assertEquals(s.w39 & s.w31, s.w118);
        assertEquals(s.w118, s.w48);
        // w135 was just shown to be unchanged, so w114 and w97 are tied to its entry value.
        assertEquals(s.w135 & ~s.w26, s.w114);
        assertEquals(s.w135 ^ s.w26, s.w97);
    }
}
