/*
 * Declares what a bound client can do with the audio cache: start downloads, and read or set each
 * item's path, flag, size and status. Every call is keyed by the URI the audio came from, and a
 * listener is told of status changes.
 */
package com.zendero.faredsong;

import android.app.PendingIntent;

/**
 * The audio cache as a bound client uses it.
 */
public interface AudioCacheApi {
    interface StatusListener {
        void onStatusChange(String fromUri, CacheItem.State status);
    }

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadItem(String fromUri);

    String getCachePath();

    boolean deleteItem(String fromUri);

    CacheItem getItem(String fromUri);

    boolean containsItem(String fromUri);

    boolean hasItem(String fromUri);

    String getItemPath(String fromUri);

    String getItemFileName(String fromUri);

    void setItemFlag(String fromUri, boolean flagged);

    void setItemSize(String fromUri, int size);

    void setItemState(String fromUri, int size, CacheItem.State status);

    void setItemStatus(String fromUri, CacheItem.State status);
}
