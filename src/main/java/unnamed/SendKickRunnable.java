/*
 * Writes kickCommand and the user id once, without waiting on sending; with kickCommand K and id 9
 * the line is "K 9". A failed write clears socketsOpen.
 */
package unnamed;

import ayo.ngebrik.ZantrioZ;

public final class SendKickRunnable implements Runnable{

    final long userId;

    public SendKickRunnable(long userId) {
        this.userId = userId;
    }

    @Override
    public final void run() {
        if (ZantrioZ.connected && ZantrioZ.powerOn) {
            try {
                ZantrioZ.writer.write(ZantrioZ.kickCommand+ " " + String.valueOf(this.userId)+"\n");
                ZantrioZ.writer.flush();
            } catch (Exception ignored) {
                ZantrioZ.socketsOpen = false;
            }
        }
    }
}
