package app.channel;

/**
 * The reporter type chosen in InitOptions; its source code tells the event sender where the
 * events come from.
 */
public enum ChannelInfo {
    /**
     * The only reporter type; its source code is 0.
     */
    REPORTER_TYPE_DEFAULT(0);

    private final int source;

    ChannelInfo(int source) {
        this.source = source;
    }

    public int getSource() {
        return source;
    }
}
