/*
 * Each tick decrements a points cooldown, counts down to sending the session id, and blanks the
 * status text. It also ends an overlong talk, counts activity time and hides an unpinned hint,
 * mostly only while powered and connected.
 */
package unnamed;

import ayo.ngebrik.ZantrioZ;

import java.util.TimerTask;

/**
 * Each run is one tick; every counter it moves lives on ZantrioZ, apart from hintTicks.
 */
public final class GameTickTask extends TimerTask {

    private static int frameCount = 0;
    private static int delayTicks = 0;
    private static int hintTicks = 0;

    @Override
    public final void run() {
        if (ZantrioZ.powerOn && ZantrioZ.connected && ZantrioZ.sendPointsCooldown > 0) {
            ZantrioZ.sendPointsCooldown--;
        }

        // once the delay runs out, send the session id
        if (ZantrioZ.powerOn && ZantrioZ.connected && ZantrioZ.sendPending && ZantrioZ.channel != ZantrioZ.standbyChannel) {
            // The countdown passes through -1 before sending: from 2, ticks leave 1, 0 and -1, and
            // the fourth qualifying tick sends. It pauses while the standby channel is selected.
            if (ZantrioZ.sendDelayTicks < 0) {
                ZantrioZ.sendPending = false;
                CommandSender.sendUnmute(ZantrioZ.sessionId);
            } else {
                ZantrioZ.sendDelayTicks--;
            }
        }

        // statusTicks climbs in the else branch, so while connected the text clears every seventh
        // tick. After time disconnected the count is already high, so the first connected tick
        // clears it.
        if (ZantrioZ.powerOn && ZantrioZ.connected && ZantrioZ.statusTicks > 5) {
            ZantrioZ.statusTicks = 0;
            if (!ZantrioZ.transmitting) {
                ZantrioZ.statusText = " ";
            }
        } else {
            ZantrioZ.statusTicks++;
        }

        // talk timeout -> play a sound
        if (ZantrioZ.powerOn && ZantrioZ.connected && ZantrioZ.talkTicks > ZantrioZ.talkLimit + ZantrioZ.talkGrace && ZantrioZ.talking) {
            ZantrioZ.voiceSession.stopRequested = true;
            ZantrioZ.talking = false;
            ZantrioZ.talkTicks = 0;
            ZantrioZ.soundPool.play(ZantrioZ.timeoutSound, 1.0f, 1.0f, 5, 0, 1.0f);
        } else if (ZantrioZ.powerOn && ZantrioZ.connected && ZantrioZ.talking) {
            ZantrioZ.talkTicks++;
        } else {
            ZantrioZ.talkTicks = 0;
        }

        // Receiving counts while powered even when not connected.
        if ((ZantrioZ.powerOn && ZantrioZ.connected && ZantrioZ.transmitting)
                || (ZantrioZ.powerOn && ZantrioZ.receiving)) {
            ZantrioZ.activityTicks++;
        } else {
            ZantrioZ.activityTicks = 0;
        }

        // the hint is cleared on the second tick unless pinned
        if (ZantrioZ.hintVisible && !ZantrioZ.hintPinned) {
            if (hintTicks > 0) {
                ZantrioZ.hintVisible = false;
            }
            hintTicks++;
        } else {
            hintTicks = 0;
        }
    }
}
