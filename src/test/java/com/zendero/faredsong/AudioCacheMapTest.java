/*
 * Checks AudioCacheMap on its own under Robolectric. A written map reads back with the same items
 * in insertion order, and an unparseable file raises IOException. Merging keeps the newest items
 * within the capacity, a URI that is not in the map reads as empty without being added, and temp
 * paths differ for URIs with the same file name.
 */
package com.zendero.faredsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    @Test
    public void writtenMapReadsBackWithTheSameItemsInOrder() throws IOException {
        // Capacity 8 leaves room for both items, so nothing is evicted before the write.
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setItemState("b", 3, CacheItem.State.DOWNLOADED);
        map.setItemPath("b", "/cache/b");
        map.setItemFlag("b", true);
        map.setItemStatus("a", CacheItem.State.ERROR);
        map.writeTo(RuntimeEnvironment.getApplication(), "round.cache");

        AudioCacheMap read = new AudioCacheMap(8, null);
        read.readFrom(RuntimeEnvironment.getApplication(), "round.cache");
        // b was set first, so the expected order b, a shows that the file keeps insertion order
        // rather than sorting keys.
        assertEquals(Arrays.asList("b", "a"), new ArrayList<>(read.keySet()));
        CacheItem b = read.getItem("b");
        assertEquals("/cache/b", b.path);
        assertTrue(b.flag);
        assertEquals(3, b.size);
        assertEquals(CacheItem.State.DOWNLOADED, b.status);
        assertEquals(CacheItem.State.ERROR, read.getItem("a").status);
    }

    @Test(expected = IOException.class)
    public void unreadableFileIsAnIOException() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        try (OutputStream out = context.openFileOutput("bad.cache", Context.MODE_PRIVATE)) {
            // The uri field holds a number instead of a string, and readFrom is expected to report
            // that as IOException.
            out.write("[{\"uri\":1}]".getBytes());
        }
        new AudioCacheMap(8, null).readFrom(context, "bad.cache");
    }

    @Test
    public void mergeTakesTheOtherItemsWithinTheCapacity() {
        AudioCacheMap map = new AudioCacheMap(2, null);
        map.setItemPath("a", "/a");
        map.setItemPath("b", "/b");
        AudioCacheMap other = new AudioCacheMap(2, null);
        other.setItemPath("b", "/other/b");
        other.setItemPath("c", "/c");

        map.mergeFrom(other);
        // With capacity 2, taking b and c from other pushes out a, the eldest, and b takes the
        // other map's path.
        assertEquals(Arrays.asList("b", "c"), new ArrayList<>(map.keySet()));
        assertEquals("/other/b", map.getItemPath("b"));
    }

    @Test
    public void uriNotInTheMapIsEmptyAndNotAdded() {
        AudioCacheMap map = new AudioCacheMap(2, null);
        assertEquals(CacheItem.State.READY, map.getItem("x").status);
        assertEquals("", map.getItemPath("x"));
        assertFalse(map.hasItem("x"));
        // getItem on x returned a READY item, yet neither check finds x afterwards, so reading an
        // item does not insert it.
        assertFalse(map.containsItem("x"));
    }

    @Test
    public void twoUrisEndingAlikeGetTwoFilesInTheCacheFolder() {
        AudioCacheMap map = AudioCacheMap.emptyMap;
        String one = map.getItemTempPath("http://one.example/song.mp3");
        String two = map.getItemTempPath("http://two.example/song.mp3");
        // Both URIs end in song.mp3; the expected paths keep that name after a dash and still
        // differ from each other.
        assertTrue(one.startsWith(map.getCachePath() + "/") && one.endsWith("-song.mp3"));
        assertFalse(one.equals(two));
    }
}
