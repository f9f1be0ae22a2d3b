package unnamed;

import ayo.ngebrik.ZantrioZ;

/**
 * Sends roomCommand with the channel. Write errors are swallowed and leave socketsOpen unchanged.
 */
public final class SendRoomRunnable implements Runnable {

    final long channel;

    public SendRoomRunnable(long arg) {
        this.channel = arg;
    }

    @Override
    public final void run() {
        if (ZantrioZ.connected && ZantrioZ.powerOn) {
            try {
                ZantrioZ.writer.write(ZantrioZ.roomCommand+ " " + String.valueOf(this.channel)+"\n");
                ZantrioZ.writer.flush();
            } catch (Exception ignored) {}
        }
    }
}
