/*
 * Reads a byte stream of control messages, each enclosed between ZantrioZ.controlStartTag and
 * controlEndTag, and applies them to the shared static state in ZantrioZ. Each message body is
 * split on '#' into sender id, source id, source, target session, type code and value, with an
 * optional seventh field. A message acts only when its target session equals ZantrioZ.sessionId
 * and control is not paused; the type code then picks one branch that sets flags, texts, counters
 * or lists, or calls ZantrioZ helpers. Complete messages are consumed after each read, while a
 * trailing partial one stays buffered.
 */
package unnamed;

import ayo.ngebrik.Mute;
import ayo.ngebrik.ZantrioZ;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public final class InputReader extends Thread {
    private InputStream input;
    /**
     * Created when run starts and null before then, which resetBuffer tolerates.
     */
    public PcmBuffer buffer;

    public static String lastSourceId = "";
    public static String lastPayload = "";

    public InputReader(InputStream input) {
        this.input = input;
    }

    /**
     * Returns the first index at or after from where needle fully matches, or -1; the last
     * position checked is haystack.length - needle.length, so a tag ending exactly at the end of
     * the data is found.
     */
    private static int indexOfBytes(byte[] haystack, byte[] needle, int from) {
        while (from <= haystack.length - needle.length) {
            int matched = 0;
            try {
                while (matched < needle.length && haystack[from + matched] == needle[matched]) {
                    matched++;
                }
                if (matched == needle.length) {
                    return from;
                }
                from++;
                continue;
            } catch (Exception e) {
                e.printStackTrace();
            }
            break;
        }
        return -1;
    }

    public volatile boolean stopped = false;

    /**
     * Drops all buffered bytes by zeroing size, if run has already created the buffer.
     */
    public final void resetBuffer() {
        PcmBuffer buf = this.buffer;
        if (buf != null) {
            buf.size = 0;
        }
    }

    @Override
    public final void run() {
        buffer = new PcmBuffer();

        byte[] readBuffer = new byte[65000];
        while (!stopped) {
            try {
                int read = input.read(readBuffer, 0, 65000);
                // lastIndex is the start of the last message handled, so each search begins after
                // it; done is the end of the last complete message and is the amount consumed
                // after the pass.
                int lastIndex = -1;
                int done = 0;
                if (read == -1) return;
                if (read > 0) {
                    buffer.append(readBuffer, read);
                }
                // One snapshot serves the whole pass; bytes that arrive meanwhile wait for the
                // next read.
                byte[] snap = buffer.snapshot();

                while (true) {
                    int start = indexOfBytes(snap, ZantrioZ.controlStartTag, lastIndex + 1);
                    // With lastIndex at -1 a missing tag returns -1, which is not greater, so the
                    // loop ends; later searches start past lastIndex, so any hit is greater.
                    if (start <= lastIndex) break;
                    int end = indexOfBytes(snap, ZantrioZ.controlEndTag, start);
                    // No end tag after this start means the message is incomplete; done still
                    // points past the previous message, so this one stays buffered.
                    if (end <= start) break;
                    // Set before the body is parsed, so even a message that is skipped or
                    // malformed is consumed.
                    done = end + ZantrioZ.controlEndTag.length;
                    int nextStart = indexOfBytes(snap, ZantrioZ.controlStartTag, start + 1);
                    // A second start tag before the end tag means the first message was cut short;
                    // the body is taken from the later start.
                    if (nextStart > start && nextStart < end) {
                        start = nextStart;
                    }
                    String payload = "";
                    int i = 0;
                    // Three bytes after start are skipped, then each byte up to the end tag
                    // becomes one char.
                    while (i < (end - start) - 3) {
                        try {
                            payload += (char) snap[start + 3 + i];
                            i++;
                        } catch (ArrayIndexOutOfBoundsException e) {
                            e.printStackTrace();
                        }
                    }
                    String[] parts = payload.split("#");
                    // A body with no '#' ends the pass; it is consumed through done, but messages
                    // after it in this snapshot are left for the next read.
                    if (parts.length <= 1) break;

                    long senderId;
                    long targetSession = 0;
                    int type;
                    String sourceId = "";
                    String source = "";
                    String value = "";
                    // Example: "12#K1#S#77#3#x" gives senderId 12, sourceId "K1", source "S",
                    // targetSession 77, type 3 and value "x". With fewer than six fields the value
                    // access fails first, so targetSession stays 0 and type becomes 0, which
                    // matches no branch.
                    try {
                        senderId = Long.parseLong(parts[0]); // id
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        senderId = 0;
                    }
                    try {
                        sourceId = parts[1]; // id
                        source = parts[2]; // asal
                        value = parts[5];
                        try {
                            targetSession = Long.parseLong(parts[3]); //ketujuan
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            targetSession = 0;
                        }
                        type = Integer.parseInt(parts[4]); // kode intruksi
                    } catch (Exception e) {
                        e.printStackTrace();
                        type = 0;
                    }
                    // Messages for another session, or any message while control is paused, are
                    // consumed without effect.
                    if (targetSession == ZantrioZ.sessionId && !ZantrioZ.controlPaused) {
                        if (type == 2) { // diterima accept
                            // On acceptance the peer label becomes field 1 followed by the source
                            // in parentheses, field 6 is optional extra info, and an unparsable
                            // code leaves the previous callCode in place.
                            ZantrioZ.callStartTime = new Date().toString();
                            try {
                                ZantrioZ.callCode = Integer.parseInt(parts[5]);
                            } catch (NumberFormatException e2) {
                                e2.printStackTrace();
                            }
                            ZantrioZ.inCall = true;
                            ZantrioZ.callConnected = true;
                            ZantrioZ.voiceSession.stopRequested = true;
                            ZantrioZ.talking = false;
                            ZantrioZ.callInfo = parts.length > 6 ? parts[6] : "";
                            ZantrioZ.callPeerLabel = parts[1] + " (" + source + ")";
                        } else if (type == 3) { // ditutup finish
                            // Ends the call and closes the call screen only if one is open.
                            ZantrioZ.inCall = false;
                            ZantrioZ.callConnected = false;
                            ZantrioZ.callCode = 0;
                            ZantrioZ.callInfo = "";
                            Mute screen = Mute.getInstance(); // null once the user has left the call screen
                            if (screen != null) screen.finish();
                        } else if (type == 4) { // ditolak reject
                            ZantrioZ.notifyUser();
                            ZantrioZ.popupMessage = parts[5];
                            ZantrioZ.popupHandled = false;
                        } else if (type == 5) {
                            // Appends a numbered history line; for example, with a count of 4,
                            // source "S" and field 1 "K1", the line is "5. S K1".
                            ZantrioZ.newUserJoined = true;
                            ZantrioZ.historyCount++;
                            ZantrioZ.historyText = ZantrioZ.historyText + ZantrioZ.historyCount + ". " + source + " " + parts[1] + "\n";
                            ZantrioZ.refreshHistory();
                        } else if (type == 6) {
                            ZantrioZ.voiceSession.stopRequested = true;
                            ZantrioZ.talking = false;
                        } else if (type == 7) {
                            // The status text takes the part after the first '=' in the value;
                            // with no '=' the status is left unchanged.
                            ZantrioZ.entryCounter = 0;
                            String[] fields = parts[5].split("=");
                            try {
                                ZantrioZ.statusText = "Masuk: " + fields[1];
                            } catch (Exception e2) {
                                // no name after '='
                            }
                        } else if (type == 8) {
                            ZantrioZ.playBeep();
                            ZantrioZ.statusText = "BEEP";
                        } else if (type == 9) {
                            try {
                                // Private mode is switched on only when the value names the
                                // current channel; the status text differs for channel 300.
                                if (Integer.parseInt(parts[5]) == ZantrioZ.channel) {
                                    ZantrioZ.notifyUser();
                                    ZantrioZ.privateActive = true;
                                    ZantrioZ.statusText = (ZantrioZ.channel == 300) ? "Modulasi Aktif" : "Ijin Private Aktif";
                                }
                            } catch (NumberFormatException e2) {
                                e2.printStackTrace();
                            }
                        } else if (type == 10) {
                            ZantrioZ.notifyUser();
                            ZantrioZ.privateActive = false;
                            ZantrioZ.privateCode = "";
                            ZantrioZ.statusText = (ZantrioZ.channel == 300) ? "Modulasi OFF" : "Private OFF";
                            // Leaving private mode also stops any current transmission.
                            ZantrioZ.voiceSession.stopRequested = true;
                            ZantrioZ.talking = false;

                        } else if (type == 11) {
                            try {
                                // Switches to the channel given in the value; an unparsable number
                                // leaves the channel unchanged and skips the reset.
                                ZantrioZ.channel = Integer.parseInt(parts[5]);
                                ZantrioZ.resetChannelDelayed(0);
                            } catch (NumberFormatException e2) {
                                // malformed channel number is ignored
                            }
                        } else if (type == 12) {
                            ZantrioZ.inviteReceived = true;
                            ZantrioZ.inviteChannel = parts[5]; //channel
                            ZantrioZ.inviteSender = source; // pengirim
                            ZantrioZ.inviteSenderId = parts[1];
                            ZantrioZ.notifyUser();
                        } else if (type == 13) {
                            ZantrioZ.shareInviteReceived = true;
                            // With wargaChannel cleared, a later type 21 message turns on share
                            // mode only when its source is empty, since the match ignores case but
                            // not content.
                            ZantrioZ.wargaChannel = "";

                            ZantrioZ.inviteSender = source; // pengirim
                            ZantrioZ.inviteSenderId = parts[1];
                        } else if (type == 30) {
                            // Removes the user by the numeric sender id from field 0, which is 0
                            // when that field did not parse.
                            ZantrioZ.removeUserById(senderId);
                            ZantrioZ.userListChanged = true;
                        } else if (type == 31) {
                            try {
                                // Adds a user only when the source field parses to the current
                                // channel number; a non-numeric source is logged and ignored.
                                if (Integer.parseInt(source) == ZantrioZ.channel) {
                                    ZantrioZ.addUserEntry(value);
                                    ZantrioZ.userListChanged = true;
                                }
                            } catch (NumberFormatException e2) {
                                e2.printStackTrace();
                            }
                        } else if (type == 32) {
                            ZantrioZ.updateUserEntry(value);
                            ZantrioZ.userListChanged = true;
                        } else if (type == 33) {
                            ZantrioZ.parseUserList(value);
                            ZantrioZ.userListChanged = true;
                        } else if (type == 21) {
                            try {
                                if (source.equalsIgnoreCase(ZantrioZ.wargaChannel)) {
                                    ZantrioZ.shareMode = true;
                                }
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }
                        } else if (type == 20) {
                            try {
                                ZantrioZ.configValue = Integer.parseInt(value);
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }
                        } else if (type == 19) {
                            try {
                                ZantrioZ.joinPoints = Integer.parseInt(value);
                                // joinToggle flips on every valid value, so two messages with the
                                // same points still differ in the toggle.
                                ZantrioZ.joinToggle = !ZantrioZ.joinToggle;
                            } catch (NumberFormatException e2) {
                                e2.printStackTrace();
                            }
                        } else if (type == 18) {
                            // The sender starts talking: it becomes the current speaker and is
                            // appended to the history the same way as type 5.
                            ZantrioZ.startTalking();
                            ZantrioZ.speakerActive = true;
                            ZantrioZ.speakerId = parts[0];
                            ZantrioZ.speakerName = source;
                            ZantrioZ.lastSpeakerName = source;
                            ZantrioZ.historyCount++;
                            ZantrioZ.historyText = ZantrioZ.historyText + ZantrioZ.historyCount + ". " + source + " " + parts[1] + "\n";
                            ZantrioZ.refreshHistory();
                        } else if (type == 16) {
                            if (ZantrioZ.channel != 300) {
                                ZantrioZ.onPointReceived();
                                ZantrioZ.pointInfo = sourceId + ":" + parts[5];
                                ZantrioZ.pointReceived = true;
                                ZantrioZ.pointMessage = "Anda mendapat poin";
                            }
                        } else if (type == 1) {
                            String speakerCode = "";
                            try {
                                speakerCode = parts[5];
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }

                            // Outside private mode this message changes nothing; inside it the
                            // sender becomes the speaker, and a non-empty code also sets the
                            // callsign and notifies the user.
                            if (ZantrioZ.privateActive) {
                                ZantrioZ.speakerActive = true;
                                ZantrioZ.speakerId = parts[0];
                                ZantrioZ.speakerName = source;
                                ZantrioZ.lastSpeakerName = source;
                                ZantrioZ.speakerCode = speakerCode;
                                if (speakerCode.length() > 0) {
                                    ZantrioZ.speakerCallsign = parts[1];
                                    ZantrioZ.speakerName = source;
                                    ZantrioZ.notifyUser();
                                }
                            }
                        } else if (type == 17) {
                            ZantrioZ.previewText = value;
                            ZantrioZ.previewHandled = false;
                        } else if (type == 15) {
                            // Example: a value of "25:x" adds 25 to points; a non-numeric first
                            // part leaves points unchanged, but the countdown of 10, the popup and
                            // the bonus flag are still set.
                            ZantrioZ.onBonusPoints();
                            String[] fields = parts[5].split(":");
                            ZantrioZ.bonusCountdown = 10;
                            try {
                                ZantrioZ.points += Integer.parseInt(fields[0]);
                            } catch (NumberFormatException e2) {
                                e2.printStackTrace();
                            }
                            ZantrioZ.popupMessage = "Anda mendapatkan Bonus Poin dari: " + parts[2] + " " + parts[1];
                            ZantrioZ.popupHandled = false;
                            ZantrioZ.bonusReceived = true;
                        } else if (type == 99) {
                            // Ends the whole application process, not just this thread.
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    }
                    // The next search begins one byte past this start, which may be the later
                    // start chosen above.
                    lastIndex = start;
                }
                // Only whole events are dropped; a part of the next one stays for the next read.
                buffer.consume(done);
                // Anything left beyond 4112 bytes after consuming is discarded, so an unterminated
                // message cannot grow the buffer without limit.
                if (buffer.size > 4112)
                    buffer.size = 0;
            } catch (IOException e2) {
                e2.printStackTrace();
                break;
            } catch (NullPointerException e) {
                e.printStackTrace();
                return;
            }
        }
    }
}
