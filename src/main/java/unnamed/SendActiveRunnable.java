/*
 * Waits while another sender holds the sending flag, then writes one line built from
 * closeCallCommand and closingCallCode on the shared writer. It never sets sending itself.
 */
package unnamed;

import ayo.ngebrik.ZantrioZ;

public final class SendActiveRunnable implements Runnable {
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
            try {
                // "1" is appended to closeCallCommand with no space. closeCallCommand X and
                // closingCallCode 2 send "X1 2".
                ZantrioZ.writer.write(ZantrioZ.closeCallCommand+"1 "+ZantrioZ.closingCallCode+"\n");
                ZantrioZ.writer.flush();
            } catch (Exception ignored) {
                ZantrioZ.socketsOpen = false;
                // A failed write also resets sending to false.
                ZantrioZ.sending = false;
            }
        }
    }
}
