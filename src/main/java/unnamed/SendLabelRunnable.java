/*
 * Sends labelCommand with the stored user id once the sending flag is free, and holds the flag
 * across its own write; for user 7 the line is labelCommand followed by " 7".
 */
package unnamed;

import ayo.ngebrik.ZantrioZ;

public final class SendLabelRunnable implements Runnable {

    final long userId;

    public SendLabelRunnable(long userId) {
        this.userId = userId;
    }

    @Override
    public final void run() {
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
                ZantrioZ.writer.write(ZantrioZ.labelCommand+" "+String.valueOf(this.userId)+"\n");
                ZantrioZ.writer.flush();
            } catch (Exception ignored) {
                ZantrioZ.socketsOpen = false;
            }
            // Cleared even after a failed write, so waiting senders are not blocked.
            ZantrioZ.sending = false;
        }
    }
}
