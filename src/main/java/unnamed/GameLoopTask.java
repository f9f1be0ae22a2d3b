/*
 * Each run advances shared timing state held in static fields here and on ZantrioZ. It sends a
 * delayed command after a reply wait and pings the version after a long connected stretch. It also
 * refreshes the display and blink state, steps a channel scan, and updates the latency probe every
 * 81 runs.
 */
package unnamed;

import ayo.ngebrik.ZantrioZ;

import java.util.TimerTask;

public final class GameLoopTask extends TimerTask {

    public static int idleFrames = 0;
    public static long elapsedMs = 0L;

    private static int slowTicks = 0;
    private static int stallTicks = 0;

    private static EventDispatcher handler;
    private static int uiTicks = 0;

    @Override
    public final void run() {
        if (ZantrioZ.awaitingReply && ZantrioZ.powerOn && ZantrioZ.connected) {
            idleFrames++;
            // Fires on the third straight run still awaiting a reply on the saved channel, and
            // also restarts the version-ping count.
            if (idleFrames > 2 && ZantrioZ.channel == ZantrioZ.savedChannel) {
                CommandSender.sendDelayed(0);
                ZantrioZ.awaitingReply = false;
                idleFrames = 0;
                stallTicks = 0;
            }
        } else {
            idleFrames = 0;
        }

        if (ZantrioZ.powerOn && ZantrioZ.connected) {
            stallTicks++;
            if (stallTicks > 5000) {
                CommandSender.sendVersion();
                stallTicks = 0;
            }
        }

        slowTicks++;
        // slowTicks is always 1 after the increment, so this runs every time; with blinking
        // disabled, blinkOn is forced false.
        if (slowTicks > 0) {
            ZantrioZ.refreshDisplay();
            ZantrioZ.frameCount = 0;
            ZantrioZ.blinkOn = ZantrioZ.blinkEnabled && !ZantrioZ.blinkOn;
            slowTicks = 0;
        }

        // step through the channels until the target channel is reached
        if (ZantrioZ.connected && !ZantrioZ.scanStopped) {
            ZantrioZ.soundPool.play(ZantrioZ.tickSound, 0.5f, 0.5f, 1, 0, 0.5f);
            ZantrioZ.channel++;
            // With minChannel 1 and maxChannel 40, channel 40 steps to 41 and wraps to 1. A
            // targetChannel of 0 means no target, so this block never ends the scan.
            if (ZantrioZ.channel > ZantrioZ.maxChannel) {
                ZantrioZ.channel = ZantrioZ.minChannel;
            }
            ZantrioZ.channelWheel.setChannel(ZantrioZ.channel);
            if (ZantrioZ.targetChannel > 0 && ZantrioZ.channel == ZantrioZ.targetChannel) {
                ZantrioZ.scanStopped = true;
                ZantrioZ.setScanMode(0);
                ZantrioZ.scanPending = false;
                ZantrioZ.targetChannel = 0;
                ZantrioZ.savedChannel = ZantrioZ.channel;
            }
        }

        uiTicks++;
        if (uiTicks > 80) {
            uiTicks = 0;
            ZantrioZ.latencyProbe.update();
        }
    }
}
