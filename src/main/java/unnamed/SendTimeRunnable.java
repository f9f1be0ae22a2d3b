/*
 * Sends timeCommand with the stored user id after the sending flag is free, holding the flag while
 * it writes; a failed write clears socketsOpen.
 */
package unnamed;

import ayo.ngebrik.ZantrioZ;

public final class SendTimeRunnable implements Runnable {

    final long userId;

    public SendTimeRunnable(long userId) {
        this.userId = userId;
    }

    @Override
    public final void run() {
        // The loop also ends once connected or powerOn turns false, so it does not keep spinning
        // after a disconnect.
        while (ZantrioZ.sending && ZantrioZ.connected && ZantrioZ.powerOn) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (ZantrioZ.connected && ZantrioZ.powerOn) {
            ZantrioZ.sending = true;
            try {
                ZantrioZ.writer.write(ZantrioZ.timeCommand+" "+String.valueOf(this.userId)+"\n");
                ZantrioZ.writer.flush();
            } catch (Exception ignored) {
                ZantrioZ.sending = false;
                ZantrioZ.socketsOpen = false;
            }
            ZantrioZ.sending = false;
        }
    }
}
