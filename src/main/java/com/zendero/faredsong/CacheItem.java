package com.zendero.faredsong;

/**
 * One cached audio file: where it lies, whether it is flagged as downloaded, its size and its
 * status.
 */
public class CacheItem {
    public enum State {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String path = "";
    public boolean flag;
    public int size;
    public State status = State.READY;

    /**
     * A new item each time, so a caller that changes it changes no other.
     *
     * @return The item reported for a URI that is not in the cache
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
