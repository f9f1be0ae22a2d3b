package unnamed;

import ayo.ngebrik.ZantrioZ;

/**
 * Sends muteCommand with the given value once, without waiting on sending. A failed write marks
 * the sockets closed.
 */
public final class SendMuteRunnable implements Runnable {

    final long mute;

    public SendMuteRunnable(long arg) {
        this.mute = arg;
    }

    @Override
    public final void run() {
        if (ZantrioZ.connected && ZantrioZ.powerOn) {
            try {
                ZantrioZ.writer.write(ZantrioZ.muteCommand+ " " + String.valueOf(this.mute)+"\n");
                ZantrioZ.writer.flush();
            } catch (Exception ignored) {
                ZantrioZ.socketsOpen = false;
            }
        }
    }
}
