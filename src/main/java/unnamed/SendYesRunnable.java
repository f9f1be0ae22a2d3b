/*
 * Writes "yes" joined directly to labelCommand, then a space and wargaChannel; with labelCommand L
 * and channel 12 the line is "yesL 12".
 */
package unnamed;

import ayo.ngebrik.ZantrioZ;

public final class SendYesRunnable implements Runnable {
    public SendYesRunnable() {
    }

    @Override
    public final void run() {
        if (ZantrioZ.connected && ZantrioZ.powerOn) {
            try {
                ZantrioZ.writer.write("yes"+ZantrioZ.labelCommand+" "+ZantrioZ.wargaChannel+"\n");
                ZantrioZ.writer.flush();
            } catch (Exception ignored) {
                ZantrioZ.socketsOpen = false;
            }
        }
    }
}
