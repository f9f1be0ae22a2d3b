// Stand-in for the radio screen's socket.io chat server (Radio's chat URL, system property
// zantrioz.chat), for runs and tests on this machine only.
package stubs;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Events, as Radio uses them: join(nickname) -> everyone gets userjoinedthechat(nickname);
 * messagedetection(nickname, text) -> everyone (the sender too) gets message
 * {senderNickname, message}; a joined client's disconnect -> userdisconnect(nickname).
 */
public final class ChatServer {

    private static final String NICK = "nickname";
    private final SocketIOServer server;
    private final int port;

    /** port 0 picks a free one. */
    public ChatServer(int port) {
        this.port = port != 0 ? port : freePort();
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(this.port);
        server = new SocketIOServer(config);

        server.addEventListener("join", String.class, (client, nickname, ack) -> {
            client.set(NICK, nickname);
            server.getBroadcastOperations().sendEvent("userjoinedthechat", nickname);
        });
        server.addMultiTypeEventListener("messagedetection", (client, args, ack) -> {
            Map<String, Object> msg = new LinkedHashMap<>();
            msg.put("senderNickname", args.get(0));
            msg.put("message", args.get(1));
            server.getBroadcastOperations().sendEvent("message", msg);
        }, String.class, String.class);
        server.addDisconnectListener(client -> {
            Object nickname = client.get(NICK);
            if (nickname != null)
                server.getBroadcastOperations().sendEvent("userdisconnect", nickname);
        });
    }

    public ChatServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop();
    }

    public int port() {
        return port;
    }

    /** The value for Radio's chat URL (system property zantrioz.chat). */
    public String url() {
        return "http://127.0.0.1:" + port;
    }

    private static int freePort() {
        try (ServerSocket s = new ServerSocket()) {
            s.setReuseAddress(true);
            s.bind(new InetSocketAddress("127.0.0.1", 0));
            return s.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
