package com.zendero.faredsong;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cached items keyed by the URI they were downloaded from, in the order they were added.
 * Past its capacity the map drops its eldest item and deletes that item's file. The saver, loader
 * and updater services keep a map in a private file as a JSON array of its items.
 */
public class AudioCacheMap extends LinkedHashMap<String, CacheItem> {
    public interface DeleteListener {
        void onDelete(String fromUri, String toPath, boolean deleted);
    }

    public static final AudioCacheMap emptyMap = new AudioCacheMap(0, null);

    private final int capacity;
    public AudioCacheApi.StatusListener statusListener;
    public DeleteListener deleteListener;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
        if (size() <= capacity) {
            return false;
        }
        File file = new File(eldest.getValue().path);
        boolean deleted = !file.exists() || file.delete();
        if (deleteListener != null) {
            deleteListener.onDelete(eldest.getKey(), eldest.getValue().path, deleted);
        }
        return true;
    }

    /**
     * @return The folder on external storage where downloads go
     */
    public String getCachePath() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.zendero.faredsong/cache").getPath();
    }

    /**
     * The last segment of the URI, after a hash of the whole URI so that two URIs ending alike
     * get two files.
     */
    public String getItemFileName(String fromUri) {
        if (fromUri == null) {
            return "";
        }
        String segment = Uri.parse(fromUri).getLastPathSegment();
        return Integer.toHexString(fromUri.hashCode()) + (segment != null ? "-" + segment : "");
    }

    /**
     * @return The file in the cache folder that a download of the URI is written to
     */
    public String getItemTempPath(String fromUri) {
        return new File(getCachePath(), getItemFileName(fromUri)).getPath();
    }

    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean containsItem(String fromUri) {
        return containsKey(fromUri);
    }

    public boolean hasItem(String fromUri) {
        return containsItem(fromUri);
    }

    public synchronized String getItemPath(String fromUri) {
        return getItem(fromUri).path;
    }

    /**
     * @return The item of the URI, added first when the URI is new
     */
    private CacheItem item(String fromUri) {
        CacheItem item = get(fromUri);
        if (item == null) {
            item = new CacheItem();
            put(fromUri, item);
        }
        return item;
    }

    public synchronized void setItemPath(String fromUri, String path) {
        item(fromUri).path = path;
    }

    public synchronized void setItemFlag(String fromUri, boolean flagged) {
        item(fromUri).flag = flagged;
    }

    public synchronized void setItemSize(String fromUri, int size) {
        item(fromUri).size = size;
    }

    public synchronized void setItemState(String fromUri, int size, CacheItem.State status) {
        item(fromUri).size = size;
        setItemStatus(fromUri, status);
    }

    public synchronized void setItemStatus(String fromUri, CacheItem.State status) {
        item(fromUri).status = status;
        if (statusListener != null) {
            statusListener.onStatusChange(fromUri, status);
        }
    }

    public synchronized void mergeFrom(AudioCacheMap other) {
        putAll(other);
    }

    /**
     * Writes the items to the file of that name in the app's private files.
     */
    public synchronized void writeTo(Context context, String fileName) throws IOException {
        JSONArray items = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> entry : entrySet()) {
                CacheItem item = entry.getValue();
                items.put(new JSONObject().put("uri", entry.getKey()).put("path", item.path)
                        .put("flag", item.flag).put("size", item.size)
                        .put("status", item.status.name()));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(items.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Adds the items that writeTo wrote to the file of that name to this map.
     *
     * @throws java.io.FileNotFoundException if there is no such file
     */
    public synchronized void readFrom(Context context, String fileName) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(fileName)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        try {
            JSONArray items = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < items.length(); i++) {
                JSONObject json = items.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.path = json.getString("path");
                item.flag = json.getBoolean("flag");
                item.size = json.getInt("size");
                item.status = CacheItem.State.valueOf(json.getString("status"));
                put(json.getString("uri"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
