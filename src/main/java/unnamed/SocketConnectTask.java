/*
 * Wraps socket.connect() as a Runnable for whatever thread or executor runs it.
 */
package unnamed;

import io.socket.client.Socket;

public final class SocketConnectTask implements Runnable {

    private final Socket socket;

    public SocketConnectTask(Socket socket) {
        this.socket = socket;
    }

    @Override
    public final void run() {
        socket.connect();
    }
}
