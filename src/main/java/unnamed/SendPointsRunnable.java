/*
 * Sends one points line for a user without waiting on or setting sending; a failed write clears
 * socketsOpen, and the line is not retried.
 */
package unnamed;

import ayo.ngebrik.ZantrioZ;

import java.util.Date;

public final class SendPointsRunnable implements Runnable {

    /**
     * Fixed at construction, while the timestamp is taken when run executes.
     */
    final long userId;

    public SendPointsRunnable(long userId) {
        this.userId = userId;
    }

    @Override
    public final void run() {
        if (ZantrioZ.connected && ZantrioZ.powerOn) {
            try {
                // For user 5 this sends "poin 5:" followed by the device clock in epoch milliseconds.
                ZantrioZ.writer.write("poin "+String.valueOf(this.userId) +":"+ (new Date()).getTime()+"\n");
                ZantrioZ.writer.flush();
            } catch (Exception ignored) {
                ZantrioZ.socketsOpen = false;
            }
        }
    }
}
