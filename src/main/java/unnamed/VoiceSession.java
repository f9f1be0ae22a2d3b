/*
 * Runs one polling loop that owns an AudioRecord for the thread's whole life. Each pass reads the
 * shared flags, then either fills an 8192-byte block and appends it to the writer's buffer, or
 * stops the recorder and ends the over. Other threads set released, stopRequested and finished,
 * while this thread sets ready and clears stopRequested. Recording is paced to real time from the
 * start of each over.
 */
package unnamed;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import ayo.ngebrik.ZantrioZ;

/**
 * Microphone side of push-to-talk. While ZantrioZ.talking, not released and not
 * stopped (stopRequested), it records 16-bit mono PCM at ZantrioZ.sampleRate into the buffer of
 * ZantrioZ.audioWriter, 8192 bytes at a time, and ready is true. When the over ends it sets the
 * writer's flushRequested (the rest and the end tag go out), clears ready and stopRequested. Ends
 * when finished is set.
 */
public final class VoiceSession extends Thread {

    // Set by Melayang and ZantrioZ on release, cleared on press.
    public volatile boolean released = false;
    public volatile boolean stopRequested = false;
    public volatile boolean ready = false;
    public volatile boolean finished = false;

    @Override
    public final void run() {
        int minBuffer = AudioRecord.getMinBufferSize(ZantrioZ.sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // Asks for at least one whole block of buffer, even when the minimum is smaller.
        AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, ZantrioZ.sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, 8192));
        // If the recorder cannot start, the thread ends without ever setting ready.
        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            recorder.release();
            return;
        }
        byte[] block = new byte[8192];
        boolean recording = false;
        long overStart = 0L;
        long recorded = 0L;
        try {
            while (!finished) {
                // Read once per pass, so the writer cannot change between the check and the
                // append.
                OutputWriter writer = ZantrioZ.audioWriter;
                if (ZantrioZ.talking && !released && !stopRequested && writer != null && writer.buffer != null) {
                    if (!recording) {
                        recorder.startRecording();
                        recording = true;
                        // overStart and recorded restart with each over for the pacing below.
                        overStart = System.currentTimeMillis();
                        recorded = 0L;
                    }
                    ready = true;
                    int filled = 0;
                    // The flags are checked again between reads, so a release cuts the block short
                    // and the partial block is still appended.
                    while (filled < block.length && ZantrioZ.talking && !released && !stopRequested) {
                        int n = recorder.read(block, filled, block.length - filled);
                        // read returns 0 or a negative error code on failure, and the loop then
                        // keeps what it has.
                        if (n <= 0) {
                            break;
                        }
                        filled += n;
                    }
                    if (filled > 0) {
                        writer.buffer.append(block, filled);
                        // Never faster than real time, even where read does not block.
                        recorded += filled;
                        // Example: at 8000 Hz one second is 16000 bytes, so 8192 bytes cover 512
                        // ms; if 300 ms have passed, the thread sleeps 212 ms.
                        long ahead = overStart + recorded * 1000L / (ZantrioZ.sampleRate * 2L) - System.currentTimeMillis();
                        if (ahead > 0) {
                            Thread.sleep(ahead);
                        }
                    } else {
                        // Nothing was read, so the loop backs off instead of spinning.
                        Thread.sleep(20);
                    }
                } else {
                    if (recording) {
                        recorder.stop();
                        recording = false;
                    }
                    // ready marks an over in progress, so the flush is requested once per over.
                    if (ready) {
                        if (writer != null) {
                            writer.flushRequested = true;
                        }
                        ready = false;
                        stopRequested = false;
                    } else if (!ZantrioZ.talking) {
                        // A stop that came between overs must not block the next one.
                        stopRequested = false;
                    }
                    Thread.sleep(20);
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            // Reached on interrupt too: it stops the recorder if it is recording and always
            // releases it.
            if (recording) {
                recorder.stop();
            }
            recorder.release();
        }
    }
}
