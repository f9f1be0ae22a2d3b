/*
 * Holds a talker's four identity strings, fixed at construction, beside one mutable time stamp.
 */
package unnamed;

/**
 * Who is talking, from the head of an audio frame; lastSpeak is set by ZantrioZ.setPendingEntry
 * and is 0 when nobody is talking.
 */
public final class EventDispatcher {

    public final String name;
    public final String clientTag;
    public final String sessionId;
    public final String callsign;
    /**
     * The only field that changes after construction; it is neither final nor volatile.
     */
    public long lastSpeak;

    public EventDispatcher(String name, String clientTag, String sessionId, String callsign) {
        this.name = name;
        this.clientTag = clientTag;
        this.sessionId = sessionId;
        this.callsign = callsign;
    }
}
