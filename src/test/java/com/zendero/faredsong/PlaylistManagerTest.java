/*
 * Drives the PlaylistManager service through AndroidHost and checks the broadcasts it sends, the
 * status it stores and the current playlist it shares with AudioService.playlist. Each test
 * records broadcasts by action, starts service intents, and reads the recorded list by index, so
 * the assertions rely on the order in which the requests ran. setUp clears both static playlist
 * fields so that each test starts with none. The cancel test skips the host and pauses the
 * service's worker looper, so several commands queue up before any of them runs.
 */
package com.zendero.faredsong;

import static com.zendero.faredsong.PlaylistManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String EXTRA = "com.zendero.faredsong.PlaylistManager.extra.";
    private AndroidHost host;

    @Before
    public void setUp() {
        host = new AndroidHost();
        setCurrentPlaylist(null);
        AudioService.playlist = null;
    }

    /**
     * Builds an explicit intent to PlaylistManager from the action prefix plus a name, such as
     * SAVE, LOAD, EXPAND or CANCEL, with no data URI.
     */
    private Intent intent(String action) {
        return new Intent(getActionPrefix() + "action." + action, null, host.app,
                PlaylistManager.class);
    }

    /**
     * Two tracks but only one description, so the second track's description is absent.
     */
    private static Playlist playlist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p1", "Songs");
        expander.basePath = "/music";
        expander.imagePath = "cover.png";
        expander.description = "Some songs";
        expander.category = "folk";
        return expander.addTracks(new String[] {"a.mp3", "b.mp3"}, new String[] {"A", "B"},
                new String[] {"first"}, new String[] {"mp3", "mp3"}).build();
    }

    private static String status(Intent intent) {
        return intent.getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void savedPlaylistLoadsBack() throws Exception {
        List<Intent> got = host.record(BROADCAST_PLAYLIST_SAVED, BROADCAST_PLAYLIST_LOADED);
        setCurrentPlaylist(playlist());
        host.start(intent("SAVE").putExtra(EXTRA + "FILENAME", "list.json"));
        // Clearing the current playlist before loading means the playlist checked below can only
        // have come from the file.
        setCurrentPlaylist(null);
        host.start(createLoadIntent(host.app, "list.json"));

        assertEquals(BROADCAST_PLAYLIST_SAVED, got.get(0).getAction());
        assertEquals(BROADCAST_PLAYLIST_LOADED, got.get(1).getAction());
        assertEquals("p1", got.get(1).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = getCurrentPlaylist();
        // Loading also hands the same instance to AudioService.playlist.
        assertSame(loaded, AudioService.playlist);
        assertEquals("Songs", loaded.title);
        assertEquals("/music cover.png Some songs folk", loaded.basePath + " " + loaded.imagePath
                + " " + loaded.description + " " + loaded.category);
        assertEquals(2, loaded.tracks.size());
        Playlist.Track b = loaded.tracks.get(1);
        // Track b had no description, so it comes back empty and leaves two spaces between B and
        // mp3.
        assertEquals("b.mp3 B  mp3", b.file + " " + b.title + " " + b.description + " " + b.type);
    }

    @Test
    public void loadReportsMissingStaleAndUnnamedFiles() throws Exception {
        List<Intent> got = host.record(BROADCAST_PLAYLIST_NOT_LOADED, BROADCAST_ERROR);
        // never.json was never written, so this load reports NOT_FOUND.
        host.start(createLoadIntent(host.app, "never.json"));
        new Playlist.PlaylistStore(playlist()).save(host.app, "old.json");
        // Sleeping 5 ms makes the file older than the 1 ms maximum age passed next, so that load
        // reports STALE.
        Thread.sleep(5);
        host.start(intent("LOAD").putExtra(EXTRA + "FILENAME", "old.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        // A LOAD with no FILENAME extra is reported as BROADCAST_ERROR with ERROR_LOADING, not as
        // a playlist that was not loaded.
        host.start(intent("LOAD"));

        assertEquals(BROADCAST_PLAYLIST_NOT_LOADED, got.get(0).getAction());
        assertEquals("NOT_FOUND", status(got.get(0)));
        assertEquals("STALE", status(got.get(1)));
        assertEquals(BROADCAST_ERROR, got.get(2).getAction());
        assertEquals("ERROR_LOADING", status(got.get(2)));
    }

    @Test
    public void saveAndExpandNeedACurrentPlaylist() throws Exception {
        List<Intent> got = host.record(BROADCAST_ERROR);
        host.start(intent("SAVE").putExtra(EXTRA + "FILENAME", "list.json"));
        host.start(intent("EXPAND"));

        // Exactly two errors: with no current playlist, each request yields a single error
        // broadcast and nothing else that is recorded.
        assertEquals(2, got.size());
        assertEquals("ERROR_SAVING", status(got.get(0)));
        assertEquals("ERROR_EXPANDING", status(got.get(1)));
    }

    @Test
    public void expandBuildsTracksFromResourcesAndSaves() throws Exception {
        List<Intent> got = host.record(BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED);
        setCurrentPlaylist(playlist());
        // SAVE_AFTER_EXPANDING makes the expand be followed by a save to FILENAME, so SAVED
        // arrives after EXPANDED.
        host.start(expandIntent().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILENAME", "expanded.json"));

        assertEquals(BROADCAST_PLAYLIST_EXPANDED, got.get(0).getAction());
        assertEquals("p1", got.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(BROADCAST_PLAYLIST_SAVED, got.get(1).getAction());
        // The framework arrays phoneTypes and emailAddressTypes serve as the track files and
        // titles given in expandIntent.
        String[] files = host.app.getResources().getStringArray(android.R.array.phoneTypes);
        String[] titles = host.app.getResources().getStringArray(android.R.array.emailAddressTypes);
        Playlist expanded = getCurrentPlaylist();
        assertSame(expanded, AudioService.playlist);
        // Expanding keeps the current playlist's own fields, such as its category.
        assertEquals("folk", expanded.category);
        assertEquals(files.length, expanded.tracks.size());
        assertEquals(titles[0], expanded.tracks.get(0).title);
        // The title array is shorter than the file array, and the last track, which has no title,
        // gets an empty one.
        assertEquals("", expanded.tracks.get(files.length - 1).title);
    }

    private Intent expandIntent() {
        return intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", android.R.array.phoneTypes)
                .putExtra(EXTRA + "TITLES_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", android.R.array.postalAddressTypes)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", android.R.array.imProtocols);
    }

    @Test
    public void cancelStopsQueuedLoadAndExpand() throws Exception {
        List<Intent> got = host.record(BROADCAST_ERROR);
        setCurrentPlaylist(playlist());
        // Built directly rather than through the host, so the worker looper can be paused before
        // any command runs.
        ServiceController<PlaylistManager> c =
                Robolectric.buildService(PlaylistManager.class)
                        .create();
        // Reads the service's private worker looper; pausing it holds the next three commands in
        // its queue.
        Looper looper = ReflectionHelpers.getField(c.get(), "mServiceLooper");
        shadowOf(looper).pause();
        c.withIntent(createLoadIntent(host.app, "never.json")).startCommand(0, 1);
        c.withIntent(expandIntent()).startCommand(0, 2);
        // CANCEL is sent while load and expand are still queued; the assertions require both of
        // them to end as cancelled.
        c.withIntent(intent("CANCEL")).startCommand(0, 3);
        shadowOf(looper).unPause();
        // The worker queue drains first, then the main looper is idled before destroy, so the
        // recorder holds what was sent.
        shadowOf(looper).idle();
        AndroidHost.idleMain();
        c.destroy();

        assertEquals(2, got.size());
        assertEquals("CANCELLED_LOADING", status(got.get(0)));
        assertEquals("CANCELLED_EXPANDING", status(got.get(1)));
        // The stored status keeps the last outcome, which is the cancelled expand.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, readStatus(host.app));
    }

    @Test
    public void statusHelpersReadTheStoredStatus() throws Exception {
        // Before any request the stored status reads UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, readStatus(host.app));
        setCurrentPlaylist(playlist());
        host.start(intent("SAVE").putExtra(EXTRA + "FILENAME", "list.json"));

        // A finished save leaves SAVED, which none of the three in-progress helpers counts as
        // loading, saving or expanding.
        assertEquals(PlaylistStatus.SAVED, readStatus(host.app));
        assertFalse(isExpanding(host.app));
        assertFalse(isLoadingOrExpanding(host.app));
        assertFalse(isSavingOrExpanding(host.app));
    }
}
