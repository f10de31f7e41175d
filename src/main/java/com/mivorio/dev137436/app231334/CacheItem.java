package com.mivorio.dev137436.app231334;

/**
 * The record kept for one cached audio URL: the name of its file in the cache directory, whether
 * that file is kept (saved), its download or playback state and the playback progress.
 */
public class CacheItem {
    /**
     * Download states set by the cache service, and player states set by the screens.
     */
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    private static final CacheItem EMPTY = new CacheItem();

    /** Name of the file in the cache directory; empty while no file was assigned. */
    public String fileName = "";
    public boolean saved;
    public CacheState state = CacheState.NONE;
    /** Playback progress; the screens reset it to 0. */
    public int progress;

    /**
     * The one shared record returned for a key that has none. It is read, never changed.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
