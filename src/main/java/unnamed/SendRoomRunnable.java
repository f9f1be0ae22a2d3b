package unnamed;

import ayo.ngebrik.ZantrioZ;

/**
 * Sends roomCommand with the user id. Write errors are swallowed and leave socketsOpen unchanged.
 */
public final class SendRoomRunnable implements Runnable {

    final long userId;

    public SendRoomRunnable(long userId) {
        this.userId = userId;
    }

    @Override
    public final void run() {
        if (ZantrioZ.connected && ZantrioZ.powerOn) {
            try {
                ZantrioZ.writer.write(ZantrioZ.roomCommand+ " " + String.valueOf(this.userId)+"\n");
                ZantrioZ.writer.flush();
            } catch (Exception ignored) {}
        }
    }
}
