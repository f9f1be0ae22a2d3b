package unnamed;

/**
 * A radio station: its stream link, name and frequency. id can only be set through the
 * four-argument constructor.
 */
public final class ChannelInfo {

    public String name, frequency, link;

    private int id;

    public ChannelInfo(int id, String link, String name, String frequency) {
        super();
        this.id = id;
        this.link = link;
        this.name = name;
        this.frequency = frequency;
    }

    /**
     * Leaves every string null and id 0.
     */
    public ChannelInfo() {
    }
}
