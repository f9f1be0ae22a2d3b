/*
 * Plays mono 16-bit PCM at ZantrioZ.sampleRate on its own thread. Producers queue bytes into a
 * PcmBuffer with writeBlocking. run opens an AudioTrack, waits for at least one minimum-size
 * buffer, writes an even-length chunk from the buffer's front and removes only what the track
 * accepted. Each written chunk also yields a level pushed to ZantrioZ. stopRequested ends the loop
 * and releases the track. The static failed flag, cleared by each new instance, reports a track
 * that could not start or resume.
 */
package unnamed;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.audiofx.Virtualizer;

import ayo.ngebrik.ZantrioZ;

import java.util.HashMap;
import java.util.Map;

public final class AudioPlayerThread extends Thread {

    private AudioTrack audioTrack = null;
    public static Virtualizer virtualizer;
    private static boolean failed = false;
    private static final Map<Object, AudioTrack> tracks = new HashMap<>();

    // Made with the thread, so PCM queued before run() has opened the track is kept.
    private final PcmBuffer buffer = new PcmBuffer();
    private int sampleRate = ZantrioZ.sampleRate;
    public volatile boolean stopRequested = false;
    public long level = 0L;

    public AudioPlayerThread() {
        failed = false;
    }

    public static boolean isFailed() {
        return failed;
    }

    public static void releaseAll() {
        for (Map.Entry<Object, AudioTrack> entry : tracks.entrySet()) {
            AudioTrack track = entry.getValue();
            track.flush();
            track.release();
        }
        tracks.clear();
    }

    // averages every tenth 16-bit sample into a level value
    private void updateLevel(byte[] pcm, int length) {
        this.level = 0L;
        // Samples are little-endian. A negative low byte sign-extends to subtract 256, so 1 is
        // added to the high byte to cancel it: low 0xFF with high 0x00 gives (0 + 1) << 8 + (-1) =
        // 255. The bound length - 18 keeps i + 1 in range. The division below needs a positive
        // length, and run calls this only with at least 1024 bytes.
        for (int i = 0; i < length - 18; i += 20) {
            short sample;
            if (pcm[i] < 0) {
                sample = (short) (((pcm[i + 1] + 1) << 8) + pcm[i]);
            } else {
                sample = (short) ((pcm[i + 1] << 8) + pcm[i]);
            }
            this.level += Math.abs(sample);
        }
        // The summed magnitudes are scaled by 70 per byte, and the same value feeds both the mic
        // and receive displays.
        this.level = this.level * 70L / length;
        ZantrioZ.setMicLevel(this.level);
        ZantrioZ.setReceiveLevel(this.level);
    }

    /**
     * Retries every 10 ms until all length bytes fit at once, so the caller blocks until playback
     * frees room. A chunk over 65534 bytes can never fit. Interrupts do not end the wait.
     */
    public final void writeBlocking(byte[] pcm, int length) {
        while (true) {
            if (buffer.append(pcm, length)) {
                return;
            }
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public final void clearBuffer() {
        if (buffer != null) {
            // The bytes stay in the array and are overwritten by later appends.
            buffer.size = 0;
        }
    }

    @Override
    public final void run() {
        // A non-positive result is an error code and becomes 2048; anything under 1024 is raised
        // to 1024.
        int minBuffer = AudioTrack.getMinBufferSize(sampleRate,
                AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (minBuffer <= 0) minBuffer = 2048;
        if (minBuffer < 1024) minBuffer = 1024;

        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,
                minBuffer, AudioTrack.MODE_STREAM);

        // If play fails, the track is rebuilt and play is tried once more. A second failure sets
        // failed and ends the thread before any audio is written.
        try {
            audioTrack.play();
        } catch (IllegalStateException e) {
            audioTrack.release();
            minBuffer = AudioTrack.getMinBufferSize(sampleRate,
                    AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
            if (minBuffer <= 0) minBuffer = 2048;
            if (minBuffer < 1024) minBuffer = 1024;
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                    AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    minBuffer, AudioTrack.MODE_STREAM);
            try {
                minBuffer = AudioTrack.getMinBufferSize(sampleRate,
                        AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
                if (minBuffer <= 0) minBuffer = 2048;
                if (minBuffer < 1024) minBuffer = 1024;
                audioTrack.release();
                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                        AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,
                        minBuffer, AudioTrack.MODE_STREAM);
                try {
                    audioTrack.play();
                } catch (IllegalStateException iae) {
                    iae.printStackTrace();
                    audioTrack.release();
                    failed = true;
                    return;
                }
            } catch (IllegalStateException iae) {
                iae.printStackTrace();
                failed = true;
                return;
            }
        }

        while (!stopRequested) {
            boolean paused = false;
            // Waits until at least minBuffer bytes are queued or a stop is requested. While starved
            // the track is paused once and the level reported as zero.
            while (buffer.size < minBuffer && !stopRequested) {
                try {
                    try {
                        Thread.sleep(25L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (!paused && buffer.size < minBuffer) {
                        audioTrack.pause();
                        paused = true;
                        this.level = 0L;
                        ZantrioZ.setMicLevel(this.level);
                        try {
                            Thread.sleep(25L);
                        } catch (InterruptedException ie) {
                            ie.printStackTrace();
                        }
                        paused = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The track was paused while starved, so it is resumed before writing; if that fails,
            // failed is set and the thread ends.
            if (paused) {
                try {
                    audioTrack.play();
                } catch (IllegalStateException | NullPointerException e2) {
                    e2.printStackTrace();
                    failed = true;
                    return;
                }
            }

            int writeSize = buffer.size;
            // Trimming an odd count avoids writing half a sample: with 2049 bytes queued, 2048 are
            // copied.
            if (writeSize % 2 > 0) writeSize--;
            byte[] chunk = buffer.peek(writeSize);

            // This is false when the wait ended on a stop, or when trimming pushed the count under
            // minBuffer; nothing is written then.
            if (writeSize >= minBuffer) {
                updateLevel(chunk, writeSize);
                ZantrioZ.setMicLevel(this.level);
                try {
                    int written = audioTrack.write(chunk, 0, chunk.length);
                    // A partial write leaves the rest at the front for the next pass, and a
                    // negative error code removes nothing.
                    if (written > 0) {
                        buffer.consume(written);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        try {
            audioTrack.stop();
            audioTrack.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        audioTrack = null;
        this.level = 0L;
        ZantrioZ.setMicLevel(this.level);
    }
}
