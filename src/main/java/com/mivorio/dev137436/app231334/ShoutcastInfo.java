package com.mivorio.dev137436.app231334;

/**
 * A Shoutcast station's status, as its /7.html page gives it. The shared empty() instance means
 * "no data": screens compare with it by identity and then show only the item's own title.
 */
public class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    /** Non-zero while the station is on the air. */
    public final int status;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String streamTitle;

    /**
     * The values in the order of the /7.html body.
     */
    ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle != null ? streamTitle : "";
    }

    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * The title now playing; "" when the station gives none.
     */
    public String getStreamTitle() {
        return streamTitle;
    }
}
