package unnamed;

import ayo.ngebrik.ZantrioZ;

import java.io.IOException;
import java.io.InputStream;

public final class FrameReader extends Thread {
    private InputStream input;
    private AudioPlayerThread sink;
    public PcmBuffer buffer;
    public static String lastSourceId = "";
    public static String lastPayload = "";
    private byte[] readBuffer;

    public FrameReader(InputStream input, AudioPlayerThread sink) {
        this.input = input;
        this.sink = sink;
    }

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
                int n = input.read(readBuffer, 0, 65000);
                if (n == -1) return;
                if (n > 0) {
                    buffer.append(readBuffer, n);
                }

                while (true) {
                    int a = indexOfBytes(buffer.snapshot(), ZantrioZ.audioFrameTag, 0);
                    if (a < 0) {
                        if (buffer.snapshot().length > 0) {
                            byte[] tail = buffer.snapshot();
                            try {
                                // an end-of-stream tag plays the closing tone for the current sample rate
                                if (tail[0] == ZantrioZ.endOfStreamTag[0] && tail[1] == ZantrioZ.endOfStreamTag[1]
                                        && tail[2] == ZantrioZ.endOfStreamTag[2]) {
                                    byte[] tone;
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
                    int b = snap.length - a;
                    if (b < 2056) break;
                    int c = indexOfBytes(snap, ZantrioZ.frameInfoStartTag, 0);
                    int d = 0;
                    if (c > -1 && c < a) {
                        int e = indexOfBytes(snap, ZantrioZ.frameInfoEndTag, 0);
                        if (e > -1 && e < a && e > c) {
                            int f = indexOfBytes(snap, ZantrioZ.frameInfoStartTag, c + (1));
                            if (f > c && f > c && f < e) {
                                c = f;
                            }
                            String payload = "";
                            while (d < (e - c) - 3) {
                                try {
                                    payload += (char) snap[c + 3 + d];
                                    d++;
                                } catch (ArrayIndexOutOfBoundsException oob) {
                                    oob.printStackTrace();
                                }
                            }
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
                    byte[] packet = new byte[256 * 8];
                    d = 0;
                    for (int i4 = 0; i4 < packet.length; i4++) {
                        packet[i4] = snap[d + a + 8 + 0];
                        d++;
                    }
                    try {
                        buffer.consume(a + 2056);
                        byte[] decoded = Decoder.decode(packet);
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
