/*
 * Reverses Scrambler.encode with the same tables and reads the low nibble first, so the decoder's
 * predictor and index match the encoder's sample for sample.
 */
package unnamed;

/**
 * IMA ADPCM decoder for Scrambler's frames: 2048 bytes become 8192 bytes of 16-bit little-endian
 * mono PCM, starting from predictor 0 and step index 0.
 */
public final class Decoder {

    public static byte[] decode(byte[] adpcm) {
        byte[] out = new byte[adpcm.length * 4];
        int predictor = 0;
        int index = 0;
        for (int i = 0; i < adpcm.length * 2; i++) {
            int code = (i & 1) == 0 ? adpcm[i >> 1] & 0x0f : (adpcm[i >> 1] >> 4) & 0x0f;
            int step = Scrambler.STEP_TABLE[index];
            // Rebuilds the difference as step/8, plus step, step/2 and step/4 for bits 4, 2 and 1;
            // at step 7, code 5 gives 0 + 7 + 1 = 8.
            int delta = step >> 3;
            if ((code & 4) != 0) delta += step;
            if ((code & 2) != 0) delta += step >> 1;
            if ((code & 1) != 0) delta += step >> 2;
            predictor += (code & 8) != 0 ? -delta : delta;
            if (predictor > 32767) predictor = 32767;
            if (predictor < -32768) predictor = -32768;
            index += Scrambler.INDEX_TABLE[code];
            if (index < 0) index = 0;
            if (index > 88) index = 88;
            // Low byte first, with two output bytes per nibble, which is why the output is four
            // times the input length.
            out[2 * i] = (byte) predictor;
            out[2 * i + 1] = (byte) (predictor >> 8);
        }
        return out;
    }
}
