/*
 * Stateless static helpers: a base-30 encoder, su detection by fixed paths and by running which, a
 * package-installed probe, a card-number checksum, a word-list text filter and two character
 * checks. isRooted calls hasSuBinary only when no listed path exists. isAppInstalled needs
 * swapCharPairs to restore its stored constant before decoding it.
 */
package unnamed;

import android.content.Context;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

public final class AppUtils {

    private String digits = "0123456789";

    /**
     * Digits are written most significant first, using only the first 30 table symbols (a to z,
     * then . : / ?). For 31, 31 % 30 = 1 gives 'b' and 31 / 30 = 1 gives another 'b', so the
     * result is "bb". Zero returns "&", and a negative value skips the loop and returns an empty
     * result.
     */
    public static String encodeBase30(long value) {
        if (value == 0L) return "&";

        String chars = "abcdefghijklmnopqrstuvwxyz.:/?;,!@#$%^&*-+";
        StringBuilder result = new StringBuilder();
        while (value > 0) {
            int idx = (int) (value % 30);
            result.insert(0, chars.charAt(idx));
            value /= 30;
        }
        return result.toString();
    }

    public static boolean isRooted() {
        String[] paths = {
                "/system/app/Superuser.apk",
                "/sbin/su",
                "/system/bin/su",
                "/system/xbin/su",
                "/data/local/xbin/su",
                "/data/local/bin/su",
                "/system/sd/xbin/su",
                "/system/bin/failsafe/su",
                "/data/local/su",
                "/su/bin/su"
        };
        boolean foundSu = false;
        for (String path : paths) {
            if (new File(path).exists()) {
                foundSu = true;
                break;
            }
        }
        // hasSuBinary starts a process, so it runs only when no listed path was found.
        return foundSu || hasSuBinary();
    }

    public static boolean isAppInstalled(Context context) {
        try {
            // the package name is stored pair-swapped and Base64-encoded
            String obfPackage = swapCharPairs("mb0VmLulGZ293dQ=");
            String packageName = new String(Base64.decode(obfPackage, 0));
            // getPackageInfo throws when the package is absent, and that exception, like any other
            // here, becomes false.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A string starting with 'A' that is exactly 14 characters long passes with no checksum. Every
     * other input needs exactly 15 characters. A shorter one fails at digits[14] and a longer one
     * at weighted[15], and these index exceptions are not caught here.
     */
    public static boolean isValidCardNumber(String card) {
        char[] digits = card.toCharArray();
        if (digits[0] == 'A' && digits.length == 14) return true;

        try {
            // If positions 11 to 14 are all '0', the input is rejected without a checksum.
            if (digits[14] != '0' || digits[13] != '0' || digits[12] != '0' || digits[11] != '0') {
                int[] weighted = new int[15];
                int total = 0;
                for (int i = 0; i < digits.length; i++) {
                    // Odd indices are doubled, and a two-digit product loses 9. For
                    // "000000000000018", index 13 gives 1 * 2 = 2 and index 14 adds 8, so the
                    // total is 10 and the number passes.
                    if (i > 0 && i % 2 != 0) {
                        weighted[i] = Integer.parseInt(String.valueOf(digits[i]));
                        weighted[i] *= 2;
                        if (weighted[i] >= 10) {
                            weighted[i] = (weighted[i] - 10) + 1;
                        }
                    } else {
                        weighted[i] = Integer.parseInt(String.valueOf(digits[i]));
                    }
                    total += weighted[i];
                }
                return total % 10 == 0;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            System.out.println("error cek");
            return false;
        }
        return false;
    }

    public static Boolean containsProfanity(String text) {
        String lower = text.toLowerCase();
        String[] badWords = new String[]{
                "#", "fuck", "asu", "bajingan", "bangsat", "tempik", "lonte", "itil",
                "jembut", "tai", "babi", "anjing", "kirik", "cocot", "congor", "pejuh",
                "bejuh", "sperma", "meki", "vagina",
                "ngentot", "kenthu", "Monyet", "Kunyuk", "bajingan", "Kontol", "Memek",
                "Ngentot", "Perek", "Pecun", "Banci", "Jablay", "Bego", "Goblok",
                "Idiot", "Geblek", "Orang", "Gila", "Sinting", "Tolol", "Sarap",
                "Setan", "Keparat", "Ngehe", "Bejad", "Gembel", "Brengsek", "Janchuk",
                "toge", "jembut", "gatel", "kakeane", "uteke", "matane", "ndasmu",
                "Jancuk", "Kampret", "Toke", "Kodok", "Berak", "Alay", "Maho",
                "Panjul", "Kentu", "Bolor", "sarkem", "Celek", "Pejring", "Bangke",
                "PeMae", "PeNdok", "Kiriiik", "Janngkriik", "Sikak", "Janchuk",
                "Kampret", "Kunyuk", "Toke", "Kodok", "Berak", "Alay", "Maho",
                "Kere", "Panjul", "Kentu", "Bolor", "Sarem", "Kebluk", "Medi", "Celek", "Kupret", "Cabul",
                "Bitch", "AssHole", "Fuck", "Dick", "Hell", "Silly", "Tacky",
                "Cheesy", "Damn", "Stupid", "Crazy", "Dumb", "bangsat", "kere",
                "congor", "upil", "kopok", "pejuh", "bejuh", "sperma", "meki",
                "vagina", "viagra", "ngebrik",
                "V E L M O R A X", "velmorax", " velmorax"
        };
        for (String word : badWords) {
            // Case is ignored on both sides. Matching is by substring with a space on one side, or
            // equal length for the whole text. So "pantai laut" matches "tai" through "tai ",
            // while "detail" alone does not.
            boolean matched = lower.contains(word.toLowerCase() + " ")
                    || lower.contains(" " + word.toLowerCase())
                    || (lower.contains(word.toLowerCase()) && lower.length() == word.length());
            if (matched) return true;
        }
        // Text with no ASCII letter, such as "123", also counts as a match; (?s) lets . cross line
        // breaks.
        return !text.matches("(?s).*[a-zA-Z]+.*");
    }

    private static boolean hasSuBinary() {
        Process process = null;
        try {
            // Any line of output counts as su being present. A failure to start or read gives
            // false, and the process is destroyed in every case.
            process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String result = reader.readLine();
            return result != null;
        } catch (Throwable t) {
            return false;
        } finally {
            if (process != null) process.destroy();
        }
    }

    /**
     * Each character must be a digit, an ASCII letter, '*', ',' or a space. An empty string has
     * nothing to reject and returns true.
     */
    public static boolean isAlphanumeric(String text) {
        for (char c : text.toCharArray()) {
            boolean allowed = false;
            String whitelist = "0123456789*, QWERTYUIOPASDFGHJKLZXCVBNMqwertzuiopasdfghjklyxcvbnm";
            for (char allowedChar : whitelist.toCharArray()) {
                if (allowedChar == c) {
                    allowed = true;
                    break;
                }
            }
            if (!allowed) return false;
        }
        return true;
    }

    public static boolean isInteger(String text) {
        try {
            // "-12" passes, while "2147483648" (past the int range), " 5" and null all throw and
            // return false.
            Integer.parseInt(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static String swapCharPairs(String text) {
        StringBuilder builder = new StringBuilder();
        char[] source = text.toCharArray();
        char[] output = new char[source.length];

        // Each pair is swapped unless its second character is '=', and a trailing odd character is
        // copied as is. For "abcd=", ab and cd become ba and dc and the lone '=' stays, giving
        // "badc=".
        for (int i = 0; i < source.length; i += 2) {
            if (i + 1 < source.length) {
                if (source[i + 1] != '=') {
                    output[i] = source[i + 1];
                    output[i + 1] = source[i];
                } else {
                    output[i] = source[i];
                    output[i + 1] = source[i + 1];
                }
                builder.append(output[i]).append(output[i + 1]);
            } else {
                output[i] = source[i];
                builder.append(output[i]);
            }
        }
        return builder.toString();
    }
}
