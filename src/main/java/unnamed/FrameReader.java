/*
 * Reads a byte stream into a growing PcmBuffer, finds audio frames marked by
 * ZantrioZ.audioFrameTag, decodes each frame's payload with Decoder and writes the result to an
 * AudioPlayerThread. A frame is the tag position plus 2056 bytes: 8 leading bytes, then 2048
 * payload bytes. An optional text block between the frame-info start and end tags, placed before a
 * frame, is split on '#' into the static lastSourceId and lastPayload fields and a pending
 * EventDispatcher. When no frame tag is found, a buffer that begins with the end-of-stream tag
 * plays a closing tone. The thread runs until stopped, end of stream, an IOException or a
 * NullPointerException.
 */
package unnamed;

import ayo.ngebrik.ZantrioZ;

import java.io.IOException;
import java.io.InputStream;

public final class FrameReader extends Thread {
    private InputStream input;
    private AudioPlayerThread sink;
    /**
     * Created only when run starts, so it is null before that; other threads may read it or clear
     * it through resetBuffer.
     */
    public PcmBuffer buffer;
    /**
     * Static, so every reader shares it; it holds field 4 of the latest info block, and
     * lastPayload holds field 5.
     */
    public static String lastSourceId = "";
    public static String lastPayload = "";
    private byte[] readBuffer;

    public FrameReader(InputStream input, AudioPlayerThread sink) {
        this.input = input;
        this.sink = sink;
    }

    /**
     * Compares needle at each position from the given index onward and returns the first position
     * where every byte matches, or -1 when there is none.
     */
    private static int indexOfBytes(byte[] haystack, byte[] needle, int from) {
        while (from < haystack.length - needle.length) {
            int matched = 0;
            try {
                while (matched < needle.length && haystack[from + matched] == needle[matched]) {
                    matched++;
                }
                if (matched == needle.length) {
                    return from;
                }
                from++;
                continue;
            } catch (Exception e) {
                e.printStackTrace();
            }
            break;
        }
        return -1;
    }

    public volatile boolean stopped = false;

    /**
     * Drops all accumulated bytes by zeroing size; does nothing if run has not created the buffer
     * yet.
     */
    public final void resetBuffer() {
        PcmBuffer buf = this.buffer;
        if (buf != null) {
            buf.size = 0;
        }
    }

    @Override
    public final void run() {
        buffer = new PcmBuffer();
        readBuffer = new byte[65000];
        while (!stopped) {
            try {
                // Blocks until some bytes arrive and appends up to 65000 per call; -1 (end of
                // stream) ends the thread without draining the buffer.
                int n = input.read(readBuffer, 0, 65000);
                if (n == -1) return;
                if (n > 0) {
                    buffer.append(readBuffer, n);
                }

                // Handles as many complete frames as the buffer holds and leaves a partial one for
                // the next read.
                while (true) {
                    int frameStart = indexOfBytes(buffer.snapshot(), ZantrioZ.audioFrameTag, 0);
                    if (frameStart < 0) {
                        if (buffer.snapshot().length > 0) {
                            byte[] tail = buffer.snapshot();
                            // A buffer shorter than three bytes makes the tag check throw; the
                            // exception is printed and the bytes stay buffered.
                            try {
                                // an end-of-stream tag plays the closing tone for the current sample rate
                                if (tail[0] == ZantrioZ.endOfStreamTag[0] && tail[1] == ZantrioZ.endOfStreamTag[1]
                                        && tail[2] == ZantrioZ.endOfStreamTag[2]) {
                                    byte[] tone;
                                    // Only 11025 and 16000 have tones; for any other rate nothing
                                    // is played, but the buffer and the status text are still
                                    // cleared.
                                    if (ZantrioZ.sampleRate == 11025) {
                                        tone = ZantrioZ.endTone11025;
                                        sink.writeBlocking(tone, tone.length);
                                    } else if (ZantrioZ.sampleRate == 16000) {
                                        tone = ZantrioZ.endTone16000;
                                        sink.writeBlocking(tone, tone.length);
                                    }
                                    buffer.size = 0;
                                    ZantrioZ.statusText = " ";
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        break;
                    }
                    byte[] snap = buffer.snapshot();
                    int available = snap.length - frameStart;
                    // Example: a tag at index 100 needs at least 2156 bytes in the snapshot; fewer
                    // means the frame is incomplete, and the loop waits for more input.
                    if (available < 2056) break;
                    int infoStart = indexOfBytes(snap, ZantrioZ.frameInfoStartTag, 0);
                    int offset = 0;
                    // The info block counts only if both its tags lie before the frame tag and in
                    // order; if a second start tag lies inside it, the later start is used.
                    if (infoStart > -1 && infoStart < frameStart) {
                        int infoEnd = indexOfBytes(snap, ZantrioZ.frameInfoEndTag, 0);
                        if (infoEnd > -1 && infoEnd < frameStart && infoEnd > infoStart) {
                            int nextStart = indexOfBytes(snap, ZantrioZ.frameInfoStartTag, infoStart + 1);
                            if (nextStart > infoStart && nextStart < infoEnd) {
                                infoStart = nextStart;
                            }
                            String payload = "";
                            // Skips three bytes at infoStart, then copies each byte up to infoEnd
                            // as one char.
                            while (offset < (infoEnd - infoStart) - 3) {
                                try {
                                    payload += (char) snap[infoStart + 3 + offset];
                                    offset++;
                                } catch (ArrayIndexOutOfBoundsException oob) {
                                    oob.printStackTrace();
                                }
                            }
                            // Example: "a#b#c#d#e#f" gives lastSourceId "e", lastPayload "f" and
                            // an EventDispatcher built from "c", "a", "b", "d". With fewer than
                            // six fields the placeholder entry is set instead, though lastSourceId
                            // may already hold field 4.
                            String[] parts = payload.split("#");
                            try {
                                lastSourceId = parts[4];
                                lastPayload = parts[5];
                                ZantrioZ.setPendingEntry(new EventDispatcher(parts[2], parts[0], parts[1], parts[3]));
                            } catch (Exception err) {
                                err.printStackTrace();
                                ZantrioZ.setPendingEntry(new EventDispatcher("", "", "0", "0"));
                            }
                        }
                    }
                    // Copies the 2048 bytes that follow the 8-byte frame prefix.
                    byte[] packet = new byte[256 * 8];
                    offset = 0;
                    for (int i = 0; i < packet.length; i++) {
                        packet[i] = snap[offset + frameStart + 8];
                        offset++;
                    }
                    try {
                        // Consumed before decoding, so a frame that fails to decode is still
                        // dropped and does not hold up later frames; any info block before the
                        // frame is dropped with it.
                        buffer.consume(frameStart + 2056);
                        byte[] decoded = Decoder.decode(packet);
                        // Exactly 8192 decoded bytes are passed to the sink for each frame.
                        sink.writeBlocking(decoded, 8 * 1024);
                    } catch (Exception ex) {
                        try {
                            ex.printStackTrace();
                        } catch (ArrayIndexOutOfBoundsException eer) {
                            eer.printStackTrace();
                            buffer.size = 0;
                        }
                    }
                }

                // Leftover bytes beyond 4104 are discarded, which keeps the buffer bounded when
                // the input holds no recognisable frame tag.
                if (buffer.size > 4104)
                    buffer.size = 0;

            } catch (IOException e) {
                e.printStackTrace();
                break;
            } catch (NullPointerException e2) {
                e2.printStackTrace();
                return;
            }

        }

    }
}
