/*
 * Static helpers that each send one newline-terminated text command over ZantrioZ.writer. Every
 * helper except writeCommand starts a new thread, checks connected and powerOn just before
 * writing, and clears socketsOpen if the write throws. Some helpers first poll every 50 ms until
 * the shared sending flag is false, and some until pendingCommand is non-empty. Only flushPending
 * sets sending around its own write. flushPending and sendDelayed then call updateListener and
 * refreshListener when they are set.
 */
package unnamed;

import ayo.ngebrik.ZantrioZ;

import java.io.BufferedWriter;

public final class CommandSender {

    /**
     * Writes the line on the caller's thread and flushes it at once; for command "mute" and val 7
     * the line is "mute 7". Any exception is swallowed, and the result is -1 whether or not the
     * write succeeded.
     */
    public static int writeCommand(BufferedWriter bufferedWriter, String command, int val) {
        try {
            bufferedWriter.write(command + " " + String.valueOf(val)+"\n");
            bufferedWriter.flush();
        } catch (Exception ignored) {
        }
        return -1;
    }


    public static void flushPending () {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                // Polls while another sender holds the sending flag; the loop also ends once
                // connected or powerOn turns false, so a dropped link does not keep this thread
                // waiting here.
                while (ZantrioZ.sending && ZantrioZ.connected && ZantrioZ.powerOn) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Waits until pendingCommand has at least one character; here it only gates the
                // send, because the line written below is built from handshakeCommand and
                // handshakeValue.
                while (ZantrioZ.pendingCommand.length()<=0) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException ignored) {}
                }
                // Checked again because the link can drop during the waits above.
                if (ZantrioZ.connected && ZantrioZ.powerOn) {
                    // Claims the writer so that senders waiting on sending hold back until this
                    // line is flushed; the flag is released even if the write threw.
                    ZantrioZ.sending = true;
                    try {
                        ZantrioZ.writer.write(ZantrioZ.handshakeCommand+ " " + ZantrioZ.handshakeValue+"\n");
                        ZantrioZ.writer.flush();
                    } catch (Exception ignored) {
                        ZantrioZ.socketsOpen = false;
                    }
                    ZantrioZ.sending = false;

                    // Each listener is read from its static field at this moment and skipped when
                    // null.
                    if (ZantrioZ.updateListener != null) {
                        ZantrioZ.updateListener.update();
                    }
                    if (ZantrioZ.refreshListener != null) {
                        ZantrioZ.refreshListener.refresh();
                    }
                }
            }
        }).start();
    }

    public static void sendDelayed(final int milliseconds) {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                // A delay of zero or less skips the sleep.
                if (milliseconds > 0){
                    try {
                        Thread.sleep(milliseconds);
                    } catch (InterruptedException ignored) {}
                }
                // After the delay the request goes ahead only if channel still == savedChannel, so
                // a stale request is dropped. For example, sendDelayed(500) followed by a channel
                // switch 200 ms later sends nothing.
                if(ZantrioZ.channel == ZantrioZ.savedChannel) {
                    while (ZantrioZ.pendingCommand.length()<=0) {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException ignored) {}
                    }
                    // joinAllowed must also be true. This path neither waits on nor sets sending.
                    // With pendingCommand P and channel 12 the line is "P 12".
                    if (ZantrioZ.connected && ZantrioZ.powerOn&&ZantrioZ.joinAllowed) {
                        try {
                            ZantrioZ.writer.write(ZantrioZ.pendingCommand+ " " + String.valueOf(ZantrioZ.channel)+"\n");
                            ZantrioZ.writer.flush();
                        } catch (Exception ignored) {
                            ZantrioZ.socketsOpen = false;
                        }

                        if (ZantrioZ.updateListener != null) {
                            ZantrioZ.updateListener.update();
                        }
                        if (ZantrioZ.refreshListener != null) {
                            ZantrioZ.refreshListener.refresh();
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Sends "colek <userId>" once. It does not wait on sending.
     */
    public static void sendColek(final long userId) {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                // A failed write only clears socketsOpen, and no listener is notified.
                if (ZantrioZ.connected && ZantrioZ.powerOn) {
                    try {
                        ZantrioZ.writer.write("colek " + String.valueOf(userId)+"\n");
                        ZantrioZ.writer.flush();
                    } catch (Exception ignored) {
                        ZantrioZ.socketsOpen = false;
                    }
                }
            }
        }).start();
    }

    /**
     * userId 42 with seconds 3 sends timedMuteCommand followed by " 42 3".
     */
    public static void sendMute(final long userId, final int seconds) {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                if (ZantrioZ.connected && ZantrioZ.powerOn) {
                    try {
                        ZantrioZ.writer.write(ZantrioZ.timedMuteCommand+" " + String.valueOf(userId)+" "+seconds+"\n");
                        ZantrioZ.writer.flush();
                    } catch (Exception ignored) {
                        ZantrioZ.socketsOpen = false;
                    }
                }
            }
        }).start();
    }

    public static void sendIdentity() {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                // Waits for sending to clear, but does not set sending during its own write.
                while (ZantrioZ.sending && ZantrioZ.connected && ZantrioZ.powerOn) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (ZantrioZ.connected && ZantrioZ.powerOn) {
                    try {
                        // displayName is read at send time, not when the method was called.
                        ZantrioZ.writer.write(ZantrioZ.identityCommand+" " + ZantrioZ.displayName+"\n");
                        ZantrioZ.writer.flush();
                    } catch (Exception ignored) {
                        // A failure here also resets sending to false.
                        ZantrioZ.socketsOpen = false;
                        ZantrioZ.sending = false;
                    }
                }
            }
        }).start();
    }

    public static void sendPermit(final long userId) {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                // Sent at once, without waiting on sending or pendingCommand.
                if (ZantrioZ.connected && ZantrioZ.powerOn) {
                    try {
                        ZantrioZ.writer.write(ZantrioZ.permitCommand+ " " + String.valueOf(userId)+"\n");
                        ZantrioZ.writer.flush();
                    } catch (Exception ignored) {
                        ZantrioZ.socketsOpen = false;
                    }
                }
            }
        }).start();
    }

    public static void sendVersion() {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                // Waits only for a non-empty pendingCommand, not for sending, before writing
                // versionCommand and versionValue.
                while (ZantrioZ.pendingCommand.length()<=0) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException ignored) {}
                }
                if (ZantrioZ.connected && ZantrioZ.powerOn) {
                    try {
                        ZantrioZ.writer.write(ZantrioZ.versionCommand+ " " + ZantrioZ.versionValue+"\n");
                        ZantrioZ.writer.flush();
                    } catch (Exception ignored) {
                        try {
                            ZantrioZ.socketsOpen = false;
                            ZantrioZ.sending = false;
                        } catch (Exception e) {
                            ZantrioZ.socketsOpen = false;
                            ZantrioZ.sending = false;
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Sends unmuteCommand with userId once, without waiting on sending.
     */
    public static void sendUnmute(final long userId) {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                if (ZantrioZ.connected && ZantrioZ.powerOn) {
                    try {
                        ZantrioZ.writer.write(ZantrioZ.unmuteCommand+ " " + String.valueOf(userId)+"\n");
                        ZantrioZ.writer.flush();
                    } catch (Exception ignored) {
                        ZantrioZ.socketsOpen = false;
                    }
                }
            }
        }).start();
    }
}
