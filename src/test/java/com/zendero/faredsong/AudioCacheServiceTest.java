/*
 * Drives AudioCacheService end to end under Robolectric, with a local HTTP server as the audio
 * source. Each test starts the service through AndroidHost and binds it for direct calls. It then
 * checks the broadcasts the service sends, the files it writes to the cache folder and the cache
 * files it saves. setUp must register the broadcast recorder before the service starts. events()
 * both reads and clears what was recorded, so later assertions see only the broadcasts sent since
 * its previous call.
 */
package com.zendero.faredsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String ACTION = "com.zendero.faredsong.AudioCache.action.";
    private static final String BROADCAST = AndroidHost.AUDIO_CACHE_BROADCAST;
    private static final String EXTRA = "com.zendero.faredsong.extra.";
    private static final int SIZE = 40000;

    private HttpServer server;
    /**
     * The server counts requests on its own thread, so the count is volatile for the test thread
     * to read.
     */
    private volatile int requests;
    private AndroidHost host;
    private List<Intent> got;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Serves SIZE bytes of audio; a name ending in .html is a page, one starting with missing is not found.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every response declares and writes SIZE bytes, even a 404, so tests can compare file
        // lengths and download progress with SIZE.
        server.createContext("/", exchange -> {
            requests++;
            String name = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type", name.endsWith(".html") ? "text/html" : "audio/mpeg");
            exchange.sendResponseHeaders(name.startsWith("/missing") ? 404 : 200, SIZE);
            exchange.getResponseBody().write(new byte[SIZE]);
            exchange.close();
        });
        server.start();
        host = new AndroidHost();
        // Recording starts before startNewService so that no broadcast from the service is missed.
        got = host.record(AndroidHost.AUDIO_CACHE_EVENTS);
        startNewService();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void startNewService() throws ClassNotFoundException {
        host.start(request("START", null));
        // bind goes through the service's ServiceBinder, so service is the same instance that the
        // host runs.
        service = host.bind(AudioCacheService.class);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private Intent request(String action, String uri) {
        return new Intent(host.app, AudioCacheService.class).setAction(ACTION + action)
                .putExtra(EXTRA + "FROM_URI", uri);
    }

    /** The broadcasts received since the last call; a status change shows as its status in lower case. */
    private List<String> events() {
        List<String> names = new ArrayList<>();
        for (Intent intent : got) {
            // Stripping the shared prefix turns, for example, the prefix plus DOWNLOADED into
            // DOWNLOADED.
            String name = intent.getAction().substring(BROADCAST.length());
            names.add(name.equals("STATUS_CHANGE") ? intent.getStringExtra(EXTRA + "STATUS").toLowerCase() : name);
        }
        got.clear();
        return names;
    }

    private AudioCacheMap readCacheFile(String name) throws IOException {
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.readFrom(host.app, name);
        return map;
    }

    @Test
    public void downloadsEachUriIntoTheCacheFolderInTheForeground() throws Exception {
        // The PendingIntent carries the play action; the test later expects it as the first
        // broadcast the app sends.
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("play"), 0);
        host.app.startService(request("DOWNLOAD", url("a.mp3")).putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        host.app.startService(request("DOWNLOAD", url("b.mp3")));
        // After three run steps the notification already reports SIZE as progress, yet the service
        // has not left the foreground; host.run below drains the rest.
        host.runNext();
        host.runNext();
        host.runNext();
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
        assertEquals(SIZE, shown.extras.getInt(Notification.EXTRA_PROGRESS));
        assertFalse(shadowOf(service).isForegroundStopped());

        host.run();
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
        // Both requests are queued before either download starts. The downloads then run one after
        // the other, each as a status change followed by its event.
        assertEquals(Arrays.asList("queued", "queued", "downloading", "DOWNLOADING", "downloaded", "DOWNLOADED",
                "downloading", "DOWNLOADING", "downloaded", "DOWNLOADED"), events());
        for (String name : new String[]{"a.mp3", "b.mp3"}) {
            File file = new File(service.getItemPath(url(name)));
            assertEquals(new File(service.getCachePath()), file.getParentFile());
            assertEquals(SIZE, file.length());
        }
        assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void cachedUriIsReadyWithoutAnotherFetch() throws Exception {
        host.start(request("DOWNLOAD", url("a.mp3")));
        events();
        host.start(request("DOWNLOAD", url("a.mp3")));
        assertEquals(Arrays.asList("ready", "ALREADY_IN_CACHE"), events());
        // One request in total shows that the second DOWNLOAD was answered from the cache without
        // a new fetch.
        assertEquals(1, requests);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void failedDownloadIsAnErrorAndLeavesNoFile() throws Exception {
        // missing.mp3 gets a 404 and page.html a text/html type; both are expected to end in the
        // same error sequence.
        for (String name : new String[]{"missing.mp3", "page.html"}) {
            host.start(request("DOWNLOAD", url(name)));
            // The last broadcast is read before events() clears the list.
            Intent error = got.get(got.size() - 1);
            assertEquals(url(name), error.getStringExtra(EXTRA + "FILE"));
            assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains(url(name)));
            assertEquals(Arrays.asList("queued", "downloading", "DOWNLOADING", "error", "ERROR"), events());
            assertFalse(new File(service.getItemPath(url(name))).exists());
        }
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void savedCacheLoadsBackInANewProcess() throws Exception {
        host.start(new Intent(request("LOAD_CACHE", null)).putExtra(EXTRA + "FILENAME", "a.cache"));
        // a.cache has never been written, so loading it gives only an ERROR event.
        assertEquals(Arrays.asList("ERROR"), events());
        service.switchCache("a.cache", false);
        host.start(request("DOWNLOAD", url("a.mp3")));
        events();
        host.start(request("SAVE_CACHE", null));
        assertEquals(Arrays.asList("SAVED"), events());

        host.stop(AudioCacheService.class);
        // null is registered under a.cache before a fresh service switches to it. The test then
        // expects LOADED and the downloaded item back, with its file still present.
        AudioCacheService.registerCache("a.cache", null);
        startNewService();
        service.switchCache("a.cache", false);
        host.run();
        assertEquals(Arrays.asList("LOADED"), events());
        assertEquals(CacheItem.State.DOWNLOADED, service.getItem(url("a.mp3")).status);
        assertTrue(new File(service.getItemPath(url("a.mp3"))).exists());
    }

    @Test
    public void destroyedServiceSavesItsUnsavedChanges() throws Exception {
        service.switchCache("d.cache", false);
        host.run();
        // The test itself never saves this change; the stop and the run after it are expected to
        // write it to d.cache.
        service.setItemStatus("u", CacheItem.State.QUEUED);
        host.stop(AudioCacheService.class);
        // run lets any service started by the stop finish before d.cache is read.
        host.run();
        assertTrue(readCacheFile("d.cache").hasItem("u"));
    }

    @Test
    public void mergeAndDeleteFoldsAnotherCacheFileIntoTheActiveOne() throws Exception {
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setItemPath("u", "/other/u");
        other.writeTo(host.app, "other.cache");
        service.setItemStatus("v", CacheItem.State.READY);
        for (String name : new String[]{"other.cache", "gone.cache"}) {
            // gone.cache does not exist. The two loader runs still yield just one LOADED event,
            // and both names end up flagged as not found in the service's preferences.
            host.start(new Intent(host.app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", name)
                    .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        }
        // ready is the status change from setting v before the loaders ran.
        assertEquals(Arrays.asList("ready", "LOADED"), events());
        assertEquals("/other/u", service.getItemPath("u"));
        assertTrue(service.hasItem("v"));
        // The merge keeps v and takes u from the other file, which is then deleted.
        assertFalse(host.app.getFileStreamPath("other.cache").exists());
        for (String name : new String[]{"other.cache", "gone.cache"}) {
            assertTrue(host.app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_" + name, false));
        }
    }

    @Test
    public void deleteRemovesTheFileOfACachedUri() throws Exception {
        host.start(request("DOWNLOAD", url("a.mp3")));
        String path = service.getItemPath(url("a.mp3"));
        events();
        host.start(request("DELETE", url("a.mp3")));
        assertEquals(Arrays.asList("ready", "DELETED"), events());
        assertFalse(new File(path).exists());
        assertFalse(service.getItem(url("a.mp3")).flag);
        // Deleting a URI the cache never held returns false and does not add it.
        assertFalse(service.deleteItem(url("b.mp3")));
        assertFalse(service.hasItem(url("b.mp3")));

        // A folder with a child inside cannot be removed as a single file. deleteItem still
        // returns true, and the failure arrives as an error broadcast once the main looper idles.
        File folder = new File(service.getCachePath(), "folder");
        new File(folder, "inside").mkdirs();
        service.cacheMap.setItemPath("folder", folder.getPath());
        assertTrue(service.deleteItem("folder"));
        AndroidHost.idleMain();
        // got.get(0) is that error because events() cleared the list after the DELETE request.
        assertEquals(host.app.getString(R.string.unable_to_delete_file, folder.getPath()),
                got.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void cachePastItsCapacityDropsItsEldestItem() throws Exception {
        AudioCacheMap small = new AudioCacheMap(1, null);
        // Registered at capacity 1, this map is the one switchCache makes active, so each new item
        // evicts the previous one.
        AudioCacheService.registerCache("small.cache", small);
        service.switchCache("small.cache", false);
        File eldest = new File(service.getCachePath(), "eldest.mp3");
        File folder = new File(service.getCachePath(), "folder");
        new File(folder, "inside").mkdirs();
        eldest.createNewFile();
        small.setItemPath("eldest", eldest.getPath());
        small.setItemPath("folder", folder.getPath());
        // Adding folder evicts eldest and deletes its file (DELETED). Adding new evicts folder,
        // whose non-empty directory cannot be deleted, so the ERROR is at index 1.
        small.setItemPath("new", "");
        AndroidHost.idleMain();
        assertFalse(eldest.exists());
        assertEquals(host.app.getString(R.string.unable_to_delete_file, folder.getPath()),
                got.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertEquals(Arrays.asList("DELETED", "ERROR"), events());
        assertEquals(Arrays.asList("new"), new ArrayList<>(small.keySet()));
    }

    @Test
    public void lateDownloadIsRecordedInTheCacheFileItWasAskedFor() throws Exception {
        service.switchCache("a.cache", false);
        host.run();
        host.app.startService(request("DOWNLOAD", url("a.mp3")));
        // One run step handles the DOWNLOAD request before the switch, so the download finishes
        // while b.cache is active.
        host.runNext();
        service.switchCache("b.cache", false);
        events();
        host.run();
        assertTrue(events().contains("DOWNLOADED"));
        // The finished download goes to a.cache, where it was asked for, both in memory through
        // findCache and in the saved file, and not into the active b.cache.
        assertFalse(service.hasItem(url("a.mp3")));
        AudioCacheMap saved = readCacheFile("a.cache");
        assertEquals(CacheItem.State.DOWNLOADED, saved.getItem(url("a.mp3")).status);
        assertTrue(new File(saved.getItemPath(url("a.mp3"))).exists());
        assertEquals(CacheItem.State.DOWNLOADED, AudioCacheService.findCache("a.cache").getItem(url("a.mp3")).status);
    }

    @Test
    public void boundClientSetsAndReadsItemsAndHearsEachStatusChange() {
        String uri = url("a.mp3");
        service.setItemStatus(uri, CacheItem.State.QUEUED);
        service.setItemState(uri, 5, CacheItem.State.DOWNLOADED);
        service.setItemFlag(uri, true);
        // Idling delivers the status broadcasts; setItemFlag adds none, so only queued and
        // downloaded appear.
        AndroidHost.idleMain();
        assertEquals(uri, got.get(0).getStringExtra(EXTRA + "FILE"));
        assertEquals(Arrays.asList("queued", "downloaded"), events());
        CacheItem item = service.getItem(uri);
        assertEquals(5, item.size);
        assertTrue(item.flag);
        assertTrue(service.hasItem(uri) && service.containsItem(uri));
    }
}
