package unnamed;

/**
 * Holds label, detail and extra text. id can only be set through the four-argument constructor.
 */
public final class ChannelInfo {

    public String detail, extra, label;

    private int id;

    public ChannelInfo(int id, String label, String detail, String extra) {
        super();
        this.id = id;
        this.label = label;
        this.detail = detail;
        this.extra = extra;
    }

    /**
     * Leaves every string null and id 0.
     */
    public ChannelInfo() {
    }
}
