/*
 * Wraps socket.disconnect() as a Runnable for whatever thread or executor runs it.
 */
package unnamed;

import io.socket.client.Socket;

public final class SocketDisconnectTask implements Runnable {

    private final Socket socket;

    public SocketDisconnectTask(Socket socket) {
        this.socket = socket;
    }

    @Override
    public final void run() {
        socket.disconnect();
    }
}
