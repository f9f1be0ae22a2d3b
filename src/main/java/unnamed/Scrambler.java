/*
 * Encodes each sample as a 4-bit step count against a running predictor, updated exactly as
 * Decoder updates it, so both sides stay in step.
 */
package unnamed;

/**
 * IMA ADPCM encoder, 4:1: 8192 bytes of 16-bit little-endian mono PCM (4096 samples) become 2048
 * bytes, two samples a byte, the first in the low nibble. Every frame starts from predictor 0 and
 * step index 0, so frames decode on their own.
 */
public final class Scrambler {

    /**
     * Step index change per code; the sign bit does not matter, so both halves of the table are
     * the same.
     */
    static final int[] INDEX_TABLE = {-1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8};

    /**
     * 89 steps, index 0 to 88, which the clamps below keep.
     */
    static final int[] STEP_TABLE = {
            7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
            50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307,
            337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066,
            2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899,
            15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767};

    public static byte[] encode(byte[] pcm) {
        int samples = pcm.length / 2;
        byte[] out = new byte[samples / 2];
        int predictor = 0;
        int index = 0;
        for (int i = 0; i < samples; i++) {
            // The low byte is taken unsigned and the high byte shifted; the short cast
            // sign-extends the result to a signed 16-bit sample.
            int sample = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
            int step = STEP_TABLE[index];
            int diff = sample - predictor;
            int code = 0;
            if (diff < 0) {
                code = 8;
                diff = -diff;
            }
            // Example: sample 100, predictor 0, step 7 sets bits 4, 2 and 1, so delta is 7 + 3 + 1
            // = 11, the predictor becomes 11, the code is 7 and the index becomes 8.
            int delta = step >> 3;
            if (diff >= step) {
                code |= 4;
                diff -= step;
                delta += step;
            }
            step >>= 1;
            if (diff >= step) {
                code |= 2;
                diff -= step;
                delta += step;
            }
            step >>= 1;
            if (diff >= step) {
                code |= 1;
                delta += step;
            }
            // Uses the quantized delta, not the true difference, so the result mirrors the
            // decoder.
            predictor += (code & 8) != 0 ? -delta : delta;
            if (predictor > 32767) predictor = 32767;
            if (predictor < -32768) predictor = -32768;
            index += INDEX_TABLE[code];
            if (index < 0) index = 0;
            if (index > 88) index = 88;
            if ((i & 1) == 0) {
                // The even sample sets the whole byte, so the odd one can OR its nibble into the
                // high half.
                out[i >> 1] = (byte) code;
            } else {
                out[i >> 1] |= (byte) (code << 4);
            }
        }
        return out;
    }
}
