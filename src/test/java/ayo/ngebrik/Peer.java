/*
 * Drives a second client against the voice server by hand, so tests can see what the app sends to
 * others and can send frames the app must react to. The constructor opens command, event and audio
 * sockets, each announced by a first line carrying the session id. It then starts a daemon reader
 * on the event and audio sockets, sends the entry line and joins a channel. Events become queued
 * String[] items for next to consume, received audio collects in a buffer, and close ends both
 * readers by shutting the sockets.
 */
package ayo.ngebrik;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A second client on the voice stand-in, speaking the protocol by hand: commands, events, audio. */
final class Peer implements AutoCloseable {
    final long sid;
    private final Socket ctl, evt, aud;
    /**
     * Filled only by readEvents; each element is one event split on '#', with the type at index 4
     * and, in the tests, the payload at index 5.
     */
    final BlockingQueue<String[]> events = new LinkedBlockingQueue<>();
    /**
     * Written by the audio reader thread and copied by audio(), so both lock on this buffer.
     */
    private final ByteArrayOutputStream audio = new ByteArrayOutputStream();

    /** Connects, sends its entry and joins the channel. */
    Peer(int port, long sid, String name, String id, int channel) throws IOException {
        this.sid = sid;
        ctl = open(port, "ctl " + sid);
        evt = open(port, "evt " + sid);
        aud = open(port, "aud " + sid);
        daemon(this::readEvents);
        daemon(this::readAudio);
        // Semicolon fields: index 1 is the name, 2 the ID and 9 a photo URL, which is empty here;
        // the tests read the app's own entry with the same indices.
        cmd("me " + sid + ";" + name + ";" + id + ";1;100;Online;;-6.2,106.8;Jakarta;;");
        cmd("ch " + channel);
    }

    private static Socket open(int port, String first) throws IOException {
        Socket s = new Socket("127.0.0.1", port);
        s.getOutputStream().write((first + "\n").getBytes(StandardCharsets.ISO_8859_1));
        return s;
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    void cmd(String line) throws IOException {
        OutputStream out = ctl.getOutputStream();
        out.write((line + "\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    /** One audio frame (head, tag, 2048 bytes) or the end tag, as the app's OutputWriter sends them. */
    void sendFrame(String name, byte[] encoded) throws IOException {
        // The name appears twice in the head, and the whole frame is built first so head and
        // payload go out in a single write call.
        String head = "#O#ZZ#" + sid + "#" + name + "#" + name + "##um#H#<AUDIO>|";
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(head.getBytes(StandardCharsets.ISO_8859_1));
        frame.write(encoded);
        aud.getOutputStream().write(frame.toByteArray());
    }

    void sendEnd() throws IOException {
        aud.getOutputStream().write("<EOS>".getBytes(StandardCharsets.ISO_8859_1));
    }

    /** The next event of this type (others are skipped), or null after the timeout. */
    String[] next(int type, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // The deadline is fixed once, so skipped events do not extend the wait, and max(1,
            // ...) keeps the poll timeout positive once it has passed. Events of other types are
            // removed from the queue for good.
            String[] e = events.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            if (e == null) return null;
            if (e.length > 4 && e[4].equals(String.valueOf(type))) return e;
        }
    }

    byte[] audio() {
        synchronized (audio) {
            return audio.toByteArray();
        }
    }

    private void readEvents() {
        try {
            InputStream in = evt.getInputStream();
            StringBuilder text = new StringBuilder();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) >= 0) {
                text.append(new String(buf, 0, n, StandardCharsets.ISO_8859_1));
                int a, b;
                // Cuts every complete <C>...</C> block out of the text, and a block still missing
                // its end tag waits for the next read. Deleting up to b + 4 also drops any bytes
                // before the start tag.
                while ((a = text.indexOf("<C>")) >= 0 && (b = text.indexOf("</C>", a)) > a) {
                    events.add(text.substring(a + 3, b).split("#"));
                    text.delete(0, b + 4);
                }
            }
        } catch (IOException ignored) {
        }
    }

    private void readAudio() {
        try {
            InputStream in = aud.getInputStream();
            byte[] buf = new byte[65000];
            int n;
            // Keeps reading until end of stream, or until close() breaks the socket with an
            // IOException.
            while ((n = in.read(buf)) >= 0) {
                synchronized (audio) {
                    audio.write(buf, 0, n);
                }
            }
        } catch (IOException ignored) {
        }
    }

    @Override
    public void close() throws IOException {
        ctl.close();
        evt.close();
        aud.close();
    }
}
