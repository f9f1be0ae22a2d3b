/*
 * Writes muteCommand and the user id once, without waiting on sending. Unlike
 * CommandSender.sendMute, the line carries no seconds value, and a failed write clears
 * socketsOpen.
 */
package unnamed;

import ayo.ngebrik.ZantrioZ;

public final class SendMuteRunnable implements Runnable {

    final long userId;

    public SendMuteRunnable(long userId) {
        this.userId = userId;
    }

    @Override
    public final void run() {
        if (ZantrioZ.connected && ZantrioZ.powerOn) {
            try {
                ZantrioZ.writer.write(ZantrioZ.muteCommand+ " " + String.valueOf(this.userId)+"\n");
                ZantrioZ.writer.flush();
            } catch (Exception ignored) {
                ZantrioZ.socketsOpen = false;
            }
        }
    }
}
