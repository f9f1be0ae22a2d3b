/*
 * Touches only ZantrioZ statics and runs on whatever thread is given it: it polls sending every 50
 * ms, and it holds the flag across its own write so other waiting senders stay back.
 */
package unnamed;

import ayo.ngebrik.ZantrioZ;

/**
 * Sends "mygrade <grade>" once the writer is free, then notifies the update and refresh
 * listeners.
 */
public final class SendGradeRunnable implements Runnable {
    public SendGradeRunnable() {}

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
            // Set before writing and cleared afterwards even when the write threw, so the flag
            // never stays set after a failure.
            ZantrioZ.sending = true;
            try {
                ZantrioZ.writer.write("mygrade "+ZantrioZ.grade+"\n");
                ZantrioZ.writer.flush();
            } catch (Exception ignored) {
                ZantrioZ.socketsOpen = false;
            }
            ZantrioZ.sending = false;

            if (ZantrioZ.updateListener != null) {
                ZantrioZ.updateListener.update();
            }

            if (ZantrioZ.refreshListener != null) {
                ZantrioZ.refreshListener.refresh();
            }
        }
    }
}
