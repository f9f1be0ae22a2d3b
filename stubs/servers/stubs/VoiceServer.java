// Stand-in for the app's voice relay server, for runs and tests on this machine: plain Java
// sockets on 127.0.0.1 speaking the app's voice protocol (three connections per client:
// ctl commands, evt events, aud audio frames relayed to the others in the sender's room).
package stubs;

import java.io.*;
import java.net.*;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Voice relay stand-in. Text on ctl and evt is ISO-8859-1, so every byte a client writes comes
 * back unchanged in the events (the client reads the evt stream byte by byte, one char a byte).
 * Each event is written as {@code <C>payload</C>} plus a "\n".
 */
public final class VoiceServer {
    private static final Charset CS = StandardCharsets.ISO_8859_1;
    private static final byte[] AUDIO = bytes("<AUDIO>|"), EOS = bytes("<EOS>"), HEAD = bytes("#O#");
    private static final int PAYLOAD = 2048;
    private static final byte[] STOP = new byte[0];

    private final ServerSocket server;
    private final Map<String, Client> clients = new LinkedHashMap<>();
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private int nextRoom = 1000;
    private volatile boolean stopped;

    /** Binds 127.0.0.1:port (0 = a free port) and starts accepting. */
    public VoiceServer(int port) throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        daemon(this::acceptLoop, "voice-accept");
    }

    public static void main(String[] args) throws Exception {
        VoiceServer s = new VoiceServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("voice stand-in on 127.0.0.1:" + s.port());
        Thread.currentThread().join();
    }

    public int port() { return server.getLocalPort(); }

    /** Closes the listening socket and every client connection. */
    public void stop() {
        stopped = true;
        try { server.close(); } catch (IOException ignored) { }
        List<Client> all;
        synchronized (this) { all = new ArrayList<>(clients.values()); }
        for (Client c : all) remove(c);
        for (Socket s : sockets) close(s);
    }

    // ---- accessors for tests ----

    /** Number of connected users whose channel is {@code channel} (what "aktif" replies). */
    public synchronized int usersOn(String channel) { return members(channel.trim()).size(); }

    public synchronized int clientCount() { return clients.size(); }

    /** The client's channel, or null (unknown session or no "ch" yet). */
    public synchronized String channelOf(String sid) { Client c = find(sid); return c == null ? null : c.channel; }

    /** The client's flags as a viewer on its own channel sees them, or null. */
    public synchronized String flagsOf(String sid) { Client c = find(sid); return c == null ? null : c.flags(c); }

    /** The client's stored entry as it sees itself, or null. */
    public synchronized String entryOf(String sid) { Client c = find(sid); return c == null ? null : c.entryFor(c); }

    /** The private call code the client is in, or null. */
    public synchronized Integer callOf(String sid) { Client c = find(sid); return c == null ? null : c.call; }

    /** The "ver" value the client sent, or null. */
    public synchronized String versionOf(String sid) { Client c = find(sid); return c == null ? null : c.version; }

    /** Every ctl line received, as "sid line", in order. */
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());

    /** Drops the client as a server would on its side: its connections close. */
    public void drop(String sid) { Client c; synchronized (this) { c = find(sid); } if (c != null) remove(c); }

    /** Sends one event of this type and value to the client, as from the server itself. */
    public synchronized void event(String sid, int type, String value) { Client c = find(sid); if (c != null) send(c, c, "0", "Server", type, value, null); }

    // ---- connections ----

    private final class Client {
        final String sid;
        final Sink evtOut = new Sink(), audOut = new Sink();
        final List<Socket> socks = new ArrayList<>();
        String channel, warga = "", version;
        String[] entry;
        boolean permitted, muted, onAir, gone;
        Integer call;

        Client(String sid) {
            this.sid = sid;
            entry = new String[] {sid, "-", "-", "0", "-", "", "", "0,0", "", "", ""};
        }

        String name() { return entry[1]; }
        String id() { return entry[2]; }
        int grade() {
            try { return Integer.parseInt(entry[3].trim()); } catch (NumberFormatException e) { return 0; }
        }

        /** Stores an entry as the client wrote it; the server owns sessionId and flags. */
        void setEntry(String raw) {
            String[] f = raw.split(";", -1);
            String[] e = new String[11];
            for (int i = 0; i < 11; i++) e[i] = i < f.length ? f[i] : "";
            if (f.length > 11) e[10] = String.join(",", Arrays.copyOfRange(f, 10, f.length));
            for (int i = 0; i < 11; i++) e[i] = e[i].replace('#', ' ').replace('|', ' ');
            entry = e;
        }

        String flags(Client viewer) {
            StringBuilder b = new StringBuilder();
            if (permitted) b.append('p');
            if (muted) b.append('m');
            if (onAir) b.append('u');
            if (!warga.isEmpty() && viewer != null && warga.equals(viewer.channel)) b.append('w');
            if (!warga.isEmpty()) b.append('l');
            return b.toString();
        }

        String entryFor(Client viewer) {
            String[] f = entry.clone();
            f[0] = sid;
            f[6] = flags(viewer);
            return String.join(";", f);
        }
    }

    /** One writer thread per outgoing stream, so a slow reader never blocks the server. */
    private final class Sink {
        final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();

        void start(Socket s, Client c) {
            daemon(() -> {
                try {
                    OutputStream out = s.getOutputStream();
                    while (!stopped) {
                        List<byte[]> batch = new ArrayList<>();
                        batch.add(queue.take());
                        queue.drainTo(batch);
                        ByteArrayOutputStream b = new ByteArrayOutputStream();
                        for (byte[] x : batch) {
                            if (x == STOP) return;
                            b.write(x, 0, x.length);
                        }
                        out.write(b.toByteArray());
                        out.flush();
                    }
                } catch (IOException | InterruptedException e) {
                    remove(c);
                }
            }, "voice-out-" + c.sid);
        }
    }

    private void acceptLoop() {
        while (!stopped) {
            try {
                Socket s = server.accept();
                sockets.add(s);
                daemon(() -> handle(s), "voice-conn");
            } catch (IOException e) {
                if (stopped || server.isClosed()) return;
            }
        }
    }

    private void handle(Socket s) {
        Client c = null;
        try {
            s.setTcpNoDelay(true);
            InputStream in = s.getInputStream();
            String first = firstLine(in);
            String[] w = first == null ? new String[0] : first.trim().split("\\s+");
            if (w.length < 2) { close(s); return; }
            synchronized (this) {
                c = clients.computeIfAbsent(key(w[1]), Client::new);
                c.socks.add(s);
            }
            switch (w[0]) {
                case "ctl": {
                    BufferedReader r = new BufferedReader(new InputStreamReader(in, CS));
                    OutputStream out = s.getOutputStream();
                    String line;
                    while ((line = r.readLine()) != null) {
                        String reply = command(c, line);
                        if (reply != null) { out.write((reply + "\n").getBytes(CS)); out.flush(); }
                    }
                    break;
                }
                case "evt":
                    c.evtOut.start(s, c);
                    while (in.read() >= 0) { } // nothing is expected; only waits for the close
                    break;
                case "aud":
                    c.audOut.start(s, c);
                    audioLoop(c, in);
                    break;
                default:
                    close(s);
                    return;
            }
        } catch (IOException ignored) {
        }
        if (c != null) remove(c);
        close(s);
        sockets.remove(s);
    }

    /** Removes a client: ends its call (3 to the peer) and sends 30 to its channel. */
    private void remove(Client c) {
        synchronized (this) {
            if (c.gone) return;
            c.gone = true;
            clients.remove(c.sid, c);
            if (c.call != null) endCall(c.call, c);
            if (c.channel != null) for (Client o : members(c.channel)) send(o, c, c.id(), c.name(), 30, c.channel, null);
        }
        c.evtOut.queue.add(STOP);
        c.audOut.queue.add(STOP);
        List<Socket> socks;
        synchronized (this) { socks = new ArrayList<>(c.socks); }
        for (Socket s : socks) close(s);
    }

    // ---- commands (ctl) ----

    /** Runs one ctl line; returns the reply line for "aktif", else null. */
    private synchronized String command(Client c, String line) {
        if (c.gone) return null;
        line = line.trim();
        log.add(c.sid + " " + line);
        int sp = line.indexOf(' ');
        String cmd = sp < 0 ? line : line.substring(0, sp);
        String arg = sp < 0 ? "" : line.substring(sp + 1).trim();
        String[] args = arg.split("\\s+");
        String a0 = args[0];
        Client target = find(a0.contains(":") ? a0.substring(0, a0.indexOf(':')) : a0);
        switch (cmd) {
            case "ch": join(c, a0); break;
            case "me": c.setEntry(arg); changed(c); break;
            case "nama": c.entry[1] = arg.replace('#', ' ').replace('|', ' ').replace(';', ' '); changed(c); break;
            case "ver": c.version = arg; break;
            case "colek": send(target, c, c.id(), c.name(), 4, c.name() + " mencolek anda", null); break;
            case "mute":
                if (target == null) break;
                target.muted = true;
                send(target, c, c.id(), c.name(), 20, args.length > 1 ? args[1] : "0", null);
                changed(target);
                break;
            case "unmute": if (target != null) { target.muted = false; changed(target); } break;
            case "ijin":
                if (target == null) break;
                target.permitted = !target.permitted;
                send(target, c, c.id(), c.name(), target.permitted ? 9 : 10, target.channel, null);
                changed(target);
                break;
            case "diam": send(target, c, c.id(), c.name(), 6, c.channel, null); break;
            case "waktu":
                if (target == null) break;
                target.permitted = false;
                send(target, c, c.id(), c.name(), 10, target.channel, null);
                changed(target);
                break;
            case "warga": send(target, c, c.id(), c.name(), 12, c.channel, null); break;
            case "yeswarga": c.warga = arg; changed(c); break;
            case "lepas":
                if (target == null) break;
                target.warga = "";
                send(target, c, c.id(), c.name(), 13, target.channel, null);
                changed(target);
                break;
            case "room": startCall(c, target); break;
            case "tutup1":
                try { endCall(Integer.parseInt(a0), c); } catch (NumberFormatException ignored) { }
                break;
            case "poin": send(target, c, c.id(), c.name(), 16, "10", null); break;
            case "mygrade":
                c.entry[3] = a0;
                if (c.channel != null) for (Client o : members(c.channel)) sendList(o);
                break;
            case "aktif": return String.valueOf(members(a0).size());
            default: break;
        }
        return null;
    }

    /** ch: 30 to the old members, 31 (source = channel) and 5 to the new ones, 33 to the sender. */
    private void join(Client c, String ch) {
        if (ch.isEmpty()) return;
        String old = c.channel;
        if (!ch.equals(old)) {
            if (old != null) for (Client o : members(old)) if (o != c) send(o, c, c.id(), c.name(), 30, old, null);
            c.channel = ch;
            for (Client o : members(ch)) {
                if (o == c) continue;
                send(o, c, c.id(), ch, 31, c.entryFor(o), null);
                send(o, c, c.id(), c.name(), 5, ch, null);
            }
        }
        sendList(c);
    }

    /** 32 with the subject's entry to every member of its channel (the subject too). */
    private void changed(Client subject) {
        if (subject.channel == null) return;
        for (Client o : members(subject.channel)) send(o, subject, subject.id(), subject.name(), 32, subject.entryFor(o), null);
    }

    /** 33 to one viewer: its channel's entries, highest grade first, joined with '|'. */
    private void sendList(Client viewer) {
        if (viewer.channel == null) return;
        List<Client> list = members(viewer.channel);
        list.sort((x, y) -> Integer.compare(y.grade(), x.grade()));
        StringBuilder b = new StringBuilder();
        for (Client o : list) b.append(b.length() > 0 ? "|" : "").append(o.entryFor(viewer));
        send(viewer, viewer, viewer.id(), viewer.channel, 33, b.toString(), null);
    }

    /** room: a private call; 2 to both (value = code, extra "Private", sourceId/source = the peer). */
    private void startCall(Client c, Client target) {
        if (target == null || target == c) return;
        if (c.call != null) endCall(c.call, c);
        if (target.call != null) endCall(target.call, c);
        int code = nextRoom++;
        c.call = code;
        target.call = code;
        send(c, target, target.id(), target.name(), 2, String.valueOf(code), "Private");
        send(target, c, c.id(), c.name(), 2, String.valueOf(code), "Private");
    }

    /** Ends a call: 3 to each member still connected. */
    private void endCall(int code, Client by) {
        for (Client o : new ArrayList<>(clients.values())) {
            if (o.call == null || o.call != code) continue;
            o.call = null;
            send(o, by, by.id(), by.name(), 3, String.valueOf(code), null);
        }
        if (by.call != null && by.call == code) by.call = null;
    }

    // ---- audio (aud) ----

    /**
     * Parses the sender's stream in order: each frame is [#O#...#H#] + "<AUDIO>|" + 2048 bytes and is
     * consumed whole, so tag-like bytes inside a payload are never taken for tags; "<EOS>" ends an over.
     */
    private void audioLoop(Client c, InputStream in) throws IOException {
        byte[] buf = new byte[1 << 16], rd = new byte[1 << 15];
        int len = 0, n;
        while ((n = in.read(rd)) >= 0) {
            if (len + n > buf.length) buf = Arrays.copyOf(buf, Math.max(buf.length * 2, len + n));
            System.arraycopy(rd, 0, buf, len, n);
            len += n;
            int pos = 0;
            while (true) {
                int a = indexOf(buf, len, AUDIO, pos), e = indexOf(buf, len, EOS, pos);
                if (e >= 0 && (a < 0 || e < a)) {
                    endOver(c);
                    pos = e + EOS.length;
                    continue;
                }
                if (a < 0 || len - a < AUDIO.length + PAYLOAD) break;
                int h = indexOf(buf, a, HEAD, pos);
                int end = a + AUDIO.length + PAYLOAD;
                relayFrame(c, Arrays.copyOfRange(buf, h >= 0 ? h : a, end));
                pos = end;
            }
            System.arraycopy(buf, pos, buf, 0, len - pos);
            len -= pos;
            if (len > (1 << 20)) len = 0; // a megabyte with no tag in it is not audio
        }
    }

    /** Who hears the sender: its call peer, or the others on its channel who are not in a call. */
    private List<Client> room(Client c) {
        List<Client> r = new ArrayList<>();
        for (Client o : clients.values()) {
            if (o == c || o.gone) continue;
            if (c.call != null ? c.call.equals(o.call) : (o.call == null && c.channel != null && c.channel.equals(o.channel))) r.add(o);
        }
        return r;
    }

    private synchronized void relayFrame(Client c, byte[] frame) {
        if (c.gone) return;
        List<Client> room = room(c);
        if (!c.onAir) {
            c.onAir = true;
            String where = c.call != null ? String.valueOf(c.call) : c.channel;
            for (Client o : room) send(o, c, c.id(), c.name(), 18, where, null);
            changed(c); // flag u reaches the others' rows
        }
        for (Client o : room) o.audOut.queue.add(frame);
    }

    private synchronized void endOver(Client c) {
        if (c.gone) return;
        boolean wasOnAir = c.onAir;
        c.onAir = false;
        for (Client o : room(c)) o.audOut.queue.add(EOS);
        if (wasOnAir) changed(c);
    }

    // ---- helpers ----

    /**
     * Queues {@code <C>senderId#sourceId#source#targetSession#type#value[#extra]</C>} for one
     * receiver. An empty value is sent as "0": the client drops an event whose value field is missing.
     */
    private void send(Client to, Client about, String sourceId, String source, int type, String value, String extra) {
        if (to == null || to.gone) return;
        String v = value == null || value.isEmpty() ? "0" : value;
        String s = "<C>" + about.sid + "#" + clean(sourceId) + "#" + clean(source) + "#" + to.sid + "#" + type
                + "#" + clean(v) + (extra == null ? "" : "#" + clean(extra)) + "</C>\n";
        to.evtOut.queue.add(s.getBytes(CS));
    }

    private List<Client> members(String channel) {
        List<Client> r = new ArrayList<>();
        for (Client o : clients.values()) if (!o.gone && channel.equals(o.channel)) r.add(o);
        return r;
    }

    private Client find(String sid) {
        Client c = clients.get(key(sid));
        return c == null || c.gone ? null : c;
    }

    private static String key(String sid) {
        String s = sid.trim();
        try { return Long.toString(Long.parseLong(s)); } catch (NumberFormatException e) { return s; }
    }

    private static String clean(String s) { return s == null ? "" : s.replace('#', ' '); }

    private static byte[] bytes(String s) { return s.getBytes(CS); }

    /** The first line, read byte by byte so nothing after it is taken from the stream. */
    private static String firstLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int x;
        while ((x = in.read()) >= 0 && x != '\n') {
            if (b.size() > 256) return null;
            if (x != '\r') b.write(x);
        }
        return x < 0 && b.size() == 0 ? null : b.toString(CS);
    }

    /** First index of needle in buf[from, limit), or -1. */
    private static int indexOf(byte[] buf, int limit, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= limit - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (buf[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static void close(Socket s) { try { s.close(); } catch (IOException ignored) { } }

    private static void daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }
}
