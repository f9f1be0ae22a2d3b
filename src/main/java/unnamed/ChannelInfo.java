package unnamed;

/**
 * Holds label, detail and extra text. kind can only be set through the four-argument constructor.
 */
public final class ChannelInfo {

    public String detail, extra, label;

    private int kind;

    public ChannelInfo(int kind, String label, String detail, String extra) {
        super();
        this.kind = kind;
        this.label = label;
        this.detail = detail;
        this.extra = extra;
    }

    /**
     * Leaves every string null and kind 0.
     */
    public ChannelInfo() {
    }
}
