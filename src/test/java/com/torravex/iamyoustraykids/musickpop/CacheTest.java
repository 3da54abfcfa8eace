/*
 * Runs the screen, AudioService, AudioCacheService and the downloader together through AppHarness
 * against a local HTTP server, to check downloading, caching, deleting and syncing tracks. Each
 * test starts the screen, picks context actions by group id and track row, and settles the app. It
 * then checks the cache service's items, the files on disk, the reports it broadcasts, whether its
 * foreground work stopped and what audio_cache.dat holds. The server sends each body in two halves
 * and counts requests. For paths starting with /slow it holds back the second half until released,
 * so a download can be cancelled midway. The network is switched by setting or clearing
 * Robolectric's active network info.
 */
package com.torravex.iamyoustraykids.musickpop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Sent in two halves of 100 KiB, so a /slow request pauses exactly halfway.
     */
    private static final byte[] SONG = new byte[200 * 1024];

    /**
     * Built per test; its constructor clears the static state that an earlier test left behind.
     */
    private final AppHarness app = new AppHarness();
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Counts every request, so a track already cached, or a pick made offline, can be shown to
     * fetch nothing.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Opens once a /slow request has sent its first half; release lets that handler send the rest
     * and is also opened in tearDown.
     */
    private final CountDownLatch started = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private Audio447199 screen;

    @Before
    public void setUp() throws Exception {
        // Port 0 takes any free port; playlist reads the real one back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool, so a /slow request held on release does not stall other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            hits.incrementAndGet();
            // Paths starting with /page answer as an HTML page, which a download must not keep as
            // audio.
            exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The declared length is the whole song, even while a /slow request holds back its
            // second half.
            exchange.sendResponseHeaders(200, SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SONG, 0, SONG.length / 2);
                out.flush();
                if (path.startsWith("/slow")) {
                    started.countDown();
                    // Waits at most 5 seconds, so a test that never releases still ends.
                    release.await(5, TimeUnit.SECONDS);
                }
                out.write(SONG, SONG.length / 2, SONG.length / 2);
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
    }

    /** Opens the screen, then notes the cache service's reports. */
    private void start() {
        screen = app.start();
        IntentFilter filter = new IntentFilter();
        // The four outcomes the cache service reports, each under the same prefix.
        for (String action : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR"}) {
            filter.addAction("com.example.iamyoustraykids.musickpop.AudioCache.broadcast." + action);
        }
        // A filter with this category still matches intents that carry no category, as well as
        // those sent with CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The prefix added above is 59 characters long, so only the outcome's name, such
                // as "DOWNLOADED", is kept.
                broadcasts.add(intent.getAction().substring(59));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Opened before stopping, so a handler still waiting on a /slow request returns instead of
        // holding its thread.
        release.countDown();
        server.stop(0);
    }

    @Test
    public void screenMergesItsOldCacheFileAndANewServiceLoadsTheSavedOne() throws Exception {
        // audio_cache.dat gets a, unpinned; the screen's older file, Audio447199_cache.dat, gets
        // b, pinned.
        AudioCacheMap shared = new AudioCacheMap(null);
        shared.setPath("http://h/a.mp3", "/music/a.mp3");
        shared.writeTo(app.app.getFileStreamPath("audio_cache.dat"));
        AudioCacheMap old = new AudioCacheMap(null);
        old.setPath("http://h/b.mp3", "/music/b.mp3");
        old.setPinned("http://h/b.mp3", true);
        old.writeTo(app.app.getFileStreamPath("Audio447199_cache.dat"));

        start();
        assertTrue(app.cache.containsCache("http://h/a.mp3"));
        assertTrue(app.cache.isCached("http://h/b.mp3"));
        // Once merged, the older file is removed.
        assertFalse(app.app.getFileStreamPath("Audio447199_cache.dat").exists());

        // The screen goes away before the service does, so the fresh service below has only the
        // saved file to go by.
        app.controller.pause().stop().destroy();
        AudioCacheService fresh = reloaded();
        assertEquals("/music/a.mp3", fresh.getCachePath("http://h/a.mp3"));
        assertTrue(fresh.isCached("http://h/b.mp3"));
        assertEquals("/music/b.mp3", fresh.getCachePath("http://h/b.mp3"));
    }

    @Test
    public void downloadKeepsTheFileThenFindsItInCacheThenDeletesIt() throws Exception {
        String url = remote("/song.mp3");
        // Action 12 on track 0 downloads it; settle runs the downloader, so the whole file is
        // there when pick returns.
        pick(12, 0);
        CacheItem item = app.cache.getCacheItem(url);
        assertTrue(item.pinned);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.state);
        assertArrayEquals(SONG, Files.readAllBytes(new File(item.path).toPath()));
        // The file lands in the cache map's directory and holds every byte the server sent.
        assertTrue(item.path.startsWith(app.cache.cache.getDirectory()));
        assertTrue(shadowOf(app.cache).isForegroundStopped());
        // The result is already in audio_cache.dat, read here through a separate map.
        assertTrue(saved("audio_cache.dat").isCached(url));

        // The same action again: the server is not asked a second time, and the item turns READY
        // and is reported as ALREADY_IN_CACHE.
        pick(12, 0);
        assertEquals(1, hits.get());
        assertEquals(CacheItem.CacheStatus.READY, app.cache.getCacheItem(url).state);
        assertTrue(shadowOf(app.cache).isForegroundStopped());

        // Saved as READY, so the delete changes only the pin; it comes a millisecond after the save,
        // offline, as a delete needs no network
        app.deliver(new Intent("com.example.iamyoustraykids.musickpop.AudioCache.action.SAVE_CACHE", null,
                app.app, AudioCacheService.class));
        app.settle();
        Thread.sleep(2);
        // Clears the active network; the delete below must still go through.
        network(-1);
        // Action 19 removes both the file and the cache entry.
        pick(19, 0);
        assertFalse(new File(item.path).exists());
        assertFalse(app.cache.isCached(url));
        // One report per pick, in the order the picks were made.
        assertEquals(Arrays.asList("DOWNLOADED", "ALREADY_IN_CACHE", "DELETED"), broadcasts);
        // The deletion also reaches the saved file.
        assertFalse(reloaded().isCached(url));
    }

    /** Going away, the service saves what changed; a new one reads it back from audio_cache.dat. */
    private AudioCacheService reloaded() {
        // Destroys the service directly; settle then delivers whatever intents its shutdown
        // starts.
        app.cache.onDestroy();
        app.settle();
        // Drops what is kept in memory under this name, so the fresh service's answers have to
        // come from the file.
        AudioCacheService.putCache("audio_cache.dat", null);
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        // Points the fresh service at the file; settle lets it finish loading before it is asked
        // anything.
        fresh.setCurrentFile("audio_cache.dat");
        app.settle();
        return fresh;
    }

    @Test
    public void downloadAndPlayPlaysTheTrackOnceItIsDownloaded() throws Exception {
        String url = remote("/song.mp3");
        // Action 11 downloads track 0 and then plays it.
        pick(11, 0);
        assertTrue(app.cache.isCached(url));
        assertTrue(app.audio.isPlaying());
        assertEquals(url, app.audio.getCurrentItem().uri);
        // The private player field is read to check that its data source is the cached file's path
        // and not the URL.
        MediaPlayer player = ReflectionHelpers.getField(app.audio, "player");
        assertEquals(DataSource.toDataSource(app.cache.getCachePath(url)), shadowOf(player).getDataSource());
        assertFalse(app.audio.isStreaming());
    }

    @Test
    public void cancelStopsARunningDownloadAtOnce() throws Exception {
        String url = remote("/slow.mp3");
        // Android keeps one downloader while it has work, so CANCEL reaches the running download
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        // Called without settle, so the downloader's start intent stays queued and goes to the
        // downloader made above instead of a fresh one from deliver.
        screen.onContextItemSelected(item(12, 0));
        downloader.onStartCommand(shadowOf(app.app).getNextStartedService(), 0, 1);
        // Blocks until the server has sent half the song, so the download is midway.
        assertTrue(started.await(5, TimeUnit.SECONDS));
        // Action 13 cancels track 0; its intent goes to the same downloader with start id 2.
        screen.onContextItemSelected(item(13, 0));
        downloader.onStartCommand(shadowOf(app.app).getNextStartedService(), 0, 2);
        // Lets the server finish; finish then runs the downloader's queued work, and settle
        // delivers what it sent the cache service.
        release.countDown();
        AppHarness.finish(downloader);
        app.settle();
        CacheItem item = app.cache.getCacheItem(url);
        // Cancelled midway, the item keeps no pin and no partial file.
        assertEquals(CacheItem.CacheStatus.CANCELLED, item.state);
        assertFalse(item.pinned);
        assertFalse(new File(item.path).exists());
        assertTrue(shadowOf(app.cache).isForegroundStopped());
    }

    @Test
    public void noNetworkStartsNothingAndAWebPageIsNotKept() throws Exception {
        String url = remote("/song.mp3", "/page.mp3");
        // Offline, the download never starts: state NONE, no foreground notification and no
        // request.
        network(-1);
        pick(12, 0);
        assertEquals(CacheItem.CacheStatus.NONE, app.cache.getCacheItem(url).state);
        assertNull(shadowOf(app.cache).getLastForegroundNotification());
        assertEquals(0, hits.get());

        network(ConnectivityManager.TYPE_WIFI);
        // The second track's address, which the server answers as text/html.
        String page = url.replace("song", "page");
        pick(12, 1);
        CacheItem item = app.cache.getCacheItem(page);
        // A page is marked ERROR, with no pin and no file kept, and it is the only report.
        assertEquals(CacheItem.CacheStatus.ERROR, item.state);
        assertFalse(item.pinned);
        assertFalse(new File(item.path).exists());
        assertTrue(shadowOf(app.cache).isForegroundStopped());
        assertEquals(Arrays.asList("ERROR"), broadcasts);
    }

    @Test
    public void cacheSyncKeepsFilesOffWifiAndCorrectsStates() throws Exception {
        String kept = remote("/a.mp3", "/b.mp3", "/c.mp3");
        String done = kept.replace("/a", "/b");
        String gone = kept.replace("/a", "/c");
        // The cache directory may not exist yet.
        File dir = new File(app.cache.cache.getDirectory());
        dir.mkdirs();
        for (String url : new String[]{kept, done, gone}) {
            // Named after the address's last segment, such as a.mp3.
            File file = new File(dir, url.substring(url.lastIndexOf('/') + 1));
            app.cache.cache.setPath(url, file.getPath());
            app.cache.setCacheStatus(url, CacheItem.CacheStatus.DOWNLOADED);
            if (!url.equals(gone)) {
                // gone gets no file, so its entry points at nothing.
                file.createNewFile();
            }
        }
        app.cache.setCachePinned(kept, true);
        app.cache.setCachePinned(gone, true);
        // gone is also marked PLAYING, a state the sync turns into STOPPED.
        app.cache.setCacheStatus(gone, CacheItem.CacheStatus.PLAYING);
        // Mobile data rather than Wi-Fi, so the sync runs off Wi-Fi.
        network(ConnectivityManager.TYPE_MOBILE);

        // Binding again runs the sync
        app.controller.stop().start();
        app.settle();
        // kept (pinned) and done (unpinned) keep their files; gone, whose file is missing, is no
        // longer cached.
        assertTrue(app.cache.isCached(kept));
        assertTrue(app.cache.isCached(done));
        assertFalse(app.cache.isCached(gone));
        assertEquals(CacheItem.CacheStatus.STOPPED, app.cache.getCacheItem(gone).state);
    }

    @Test
    public void screenSyncsTheCacheThatLoadsAfterItOpens() throws Exception {
        Playlist playlist = playlist("/a.mp3", "/b.mp3");
        String gone = playlist.uriAt(0);
        String stale = playlist.uriAt(1);
        Audio447199_PlaylistManager.setLoadedPlaylist(playlist);
        // The manager's SAVE is delivered with the screen's playlist file name while this playlist
        // is loaded, before the screen opens.
        app.deliver(new Intent("com.example.iamyoustraykids.musickpop.Audio447199.PlaylistManager.action.SAVE", null,
                app.app, Audio447199_PlaylistManager.class).putExtra(
                "com.example.iamyoustraykids.musickpop.PlaylistManager.extra.FILENAME", "Audio447199_playlist.json"));
        AudioCacheMap saved = new AudioCacheMap(null);
        // The path lies in the map's directory, but no file is made there, so gone's entry is
        // stale.
        saved.setPath(gone, new File(saved.getDirectory(), "a.mp3").getPath());
        saved.setPinned(gone, true);
        // stale has only a status, PLAYING, and no path.
        saved.setStatus(stale, CacheItem.CacheStatus.PLAYING);
        saved.writeTo(app.app.getFileStreamPath("audio_cache.dat"));

        // The cache is loaded only after the screen opens, yet the sync still applies to it.
        start();
        assertFalse(app.cache.isCached(gone));
        assertEquals(CacheItem.CacheStatus.STOPPED, app.cache.getCacheItem(stale).state);
    }

    @Test
    public void downloadMadeForAnotherCacheFileIsRecordedThere() throws Exception {
        String url = remote("/song.mp3");
        // No settle yet: the download waits while the service switches to other.dat.
        screen.onContextItemSelected(item(12, 0));
        app.cache.setCurrentFile("other.dat");
        // Now the download runs; its result goes to audio_cache.dat, the file that was current
        // when the download began, and not to the map the service now holds.
        app.settle();
        AudioCacheMap saved = saved("audio_cache.dat");
        assertTrue(saved.isCached(url));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, saved.getStatus(url));
        assertArrayEquals(SONG, Files.readAllBytes(new File(saved.getPath(url)).toPath()));
        assertFalse(app.cache.containsCache(url));
        assertTrue(broadcasts.contains("DOWNLOADED"));
        assertTrue(shadowOf(app.cache).isForegroundStopped());
    }

    @Test
    public void contextActionsPlayPauseRestartAndStop() {
        remote("/a.mp3");
        // Action 14 plays track 0.
        pick(14, 0);
        assertTrue(app.audio.isPlaying());
        // Five seconds pass on the main looper's clock, so the fake player's position moves on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Action 16 pauses; action 15 then resumes from the paused spot.
        pick(16, 0);
        assertTrue(app.audio.isPaused());
        pick(15, 0);
        assertTrue(app.audio.isPlaying());
        String uri = app.audio.getCurrentItem().uri;
        // Progress is set to 40 so the restart below can be seen to reset it to 0.
        app.cache.setCacheProgress(uri, 40);
        // The five seconds already played are kept across the pause.
        assertTrue(app.audio.getPosition() >= 5000);
        // Action 18 restarts the track from its start; action 17 stops playback.
        pick(18, 0);
        assertTrue(app.audio.getPosition() < 1000);
        assertEquals(0, app.cache.getCacheItem(uri).progress);
        pick(17, 0);
        assertEquals(AudioService.PlaybackState.Stopped, app.audio.getPlaybackState());
    }

    /** A playlist of the server's files. */
    private Playlist playlist(String... paths) {
        // The real port the server took.
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        String[] urls = new String[paths.length];
        String[] titles = new String[paths.length];
        String[] types = new String[paths.length];
        for (int i = 0; i < paths.length; i++) {
            urls[i] = base + paths[i];
            titles[i] = "Song " + i;
            types[i] = "remote";
        }
        return new Playlist.PlaylistBuilder(Audio447199.class.getName(),
                "Audio447199/playlist_872495_679314_447199")
                .addTracks(urls, titles, titles, types).build();
    }

    /** Hands the screen a playlist of the server's files, as its playlist manager does; returns the first address. */
    private String remote(String... paths) {
        // The screen opens first, so it is there to get the broadcast below.
        start();
        Playlist playlist = playlist(paths);
        Audio447199_PlaylistManager.setLoadedPlaylist(playlist);
        Intent loaded = new Intent("com.example.iamyoustraykids.musickpop.Audio447199.PlaylistManager.broadcast.PLAYLIST_LOADED");
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app.app).sendBroadcast(loaded);
        // settle lets the screen take the playlist and delivers any intents it starts.
        app.settle();
        return playlist.uriAt(0);
    }

    private static RoboMenuItem item(int action, int track) {
        // The item id carries the track row and the group id the action, which is how
        // onContextItemSelected tells the two apart.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(action);
        return item;
    }

    private void pick(int action, int track) {
        // The screen must report the item as handled, or the test fails here.
        assertTrue(screen.onContextItemSelected(item(action, track)));
        app.settle();
    }

    private void network(int type) {
        ConnectivityManager manager = (ConnectivityManager) app.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type clears the active network; any other type gives a connected network of
        // that type.
        shadowOf(manager).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private AudioCacheMap saved(String filename) throws Exception {
        // A map of its own, so the file is read as it is on disk and not as the service holds it.
        AudioCacheMap map = new AudioCacheMap(null);
        map.readFrom(app.app.getFileStreamPath(filename));
        return map;
    }
}
