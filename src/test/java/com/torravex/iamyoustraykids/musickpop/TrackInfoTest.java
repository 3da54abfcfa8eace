/*
 * Tests the track info dialog, reached through context group 6, for an asset, a remote file and a
 * live stream. A local HTTP server is started per test on a free port. It answers /7.html with the
 * page and status held in fields and counts each hit, so a test can change the reply between
 * lookups and tell whether the screen asked again. Tags come from the metadata retriever shadow,
 * keyed by data source, and background work can be held in a queue and run when the test chooses.
 */
package com.torravex.iamyoustraykids.musickpop;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackInfoTest.ManagedDialogs.class)
public class TrackInfoTest {
    /** Managed dialogs as Android keeps them: prepared at each showing, saved and restored. */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        /**
         * Robolectric injects the activity this shadow stands for.
         */
        @RealObject
        private Activity activity;

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            // @Direct runs Activity's own method body instead of the shadow's, so the real
            // managed-dialog code creates, prepares and tracks the dialog.
            return reflector(Real.class, activity).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            reflector(Real.class, activity).removeDialog(id);
        }

        @ForType(Activity.class)
        interface Real {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void removeDialog(int id);
        }
    }

    private HttpServer server;
    /**
     * Volatile because the server thread reads status and page and bumps hits while the test
     * thread changes and reads them.
     */
    private volatile int status = 200;
    private volatile String page = "";
    private volatile int hits;
    private String base;
    private AppHarness app;

    @Before
    public void setUp() throws IOException {
        // Port 0 takes a free port, and a backlog of 0 leaves the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                hits++;
                // The body's byte count is sent as the length, and closing the exchange ends the
                // response.
                byte[] body = page.getBytes("ISO-8859-1");
                exchange.sendResponseHeaders(status, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        // Built from the port actually bound, since it differs per run.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        app = new AppHarness();
        app.start();
        // The manager hands the screen a playlist of an asset, a remote track and a live stream
        Playlist p = new Playlist.PlaylistBuilder(Audio447199.class.getName(), "Audio447199/playlist_872495_679314_447199")
                .addTracks(new String[]{"tone_a.wav", base + "song.mp3", base + "stream"},
                        new String[]{"Tone A", "Song", "Radio"}, new String[]{"A tone", "A song", "A radio"},
                        new String[]{"asset", "remote", "live"}).build();
        // Same hand delivery as a finished load: the manager holds the playlist and the loaded
        // broadcast tells the screen.
        Audio447199_PlaylistManager.setLoadedPlaylist(p);
        Intent loaded = new Intent("com.example.iamyoustraykids.musickpop.Audio447199.PlaylistManager.broadcast.PLAYLIST_LOADED");
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app.app).sendBroadcast(loaded);
        app.settle();
    }

    @After
    public void tearDown() {
        // Stops the server at once so the next test can bind its own.
        server.stop(0);
    }

    /**
     * Returns the latest dialog, which is a progress dialog instead of the info dialog while the
     * lookup is still held back.
     */
    private Dialog info(int track) {
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(6);
        app.controller.get().onContextItemSelected(item);
        app.settle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Hidden fields give null, so a test can assert that a field is absent.
     */
    private static String text(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    /**
     * The retriever shadow returns these values only for a data source whose string matches the
     * key exactly.
     */
    private static void tags(String source, String title, String artist) {
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "1999");
    }

    @Test
    public void assetAndRemoteTracksShowTheirTags() {
        // Robolectric names an asset's descriptor by the test's choice
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                // Every descriptor and offset maps to this one key, matching the asset tags
                // registered below.
                return "asset";
            }
        });
        tags("asset", "Tagged A", "Artist A");
        // An empty title tag, so the dialog falls back to the playlist title.
        tags(base + "song.mp3", "", "Artist B");

        Dialog dialog = info(0);
        assertTrue(dialog.isShowing());
        assertEquals("Tagged A", text(dialog, R.id.title_text));
        assertEquals("Artist A", text(dialog, R.id.artist_text));
        assertEquals("Album", text(dialog, R.id.album_text));
        assertEquals("1999", text(dialog, R.id.year_text));
        assertEquals("A tone", text(dialog, R.id.description_text));
        dialog.dismiss();

        // No title in the file: the playlist's
        dialog = info(1);
        assertEquals("Song", text(dialog, R.id.title_text));
        assertEquals("Artist B", text(dialog, R.id.artist_text));
        assertEquals(null, text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void liveStreamShowsItsStatsAndABadPageIsNotAskedAgain() {
        // The values 12, 30, 100, 9 and 128 reappear below as listeners, peak, maximum, unique and
        // bitrate; everything after the sixth comma, comma included, becomes the song line.
        page = "<html><body>12,1,30,100,9,128,Artist - Song, Part 2</body></html>";
        Dialog dialog = info(2);
        // The dialog joins its lines with the platform separator.
        String nl = System.getProperty("line.separator");
        assertEquals("Radio" + nl + nl + "Artist - Song, Part 2", text(dialog, R.id.title_text));
        assertEquals("Stream online" + nl + "Listeners: 12 (9 unique)" + nl + "Peak listeners: 30" + nl
                + "Maximum listeners: 100" + nl + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
        dialog.dismiss();

        // A server error may pass: asked again next time
        status = 500;
        info(2).dismiss();
        status = 200;
        page = "<html><body>not a stats page</body></html>";
        info(2).dismiss();
        // Three hits: the good page, the 500 and the bad page, so an error reply does not stop the
        // next request.
        assertEquals(3, hits);

        // A page that is no stats page is not
        dialog = info(2);
        // Still three: after a reply that is not a stats page, the screen does not fetch again,
        // and the dialog shows only the title.
        assertEquals(3, hits);
        assertTrue(dialog.isShowing());
        assertEquals("Radio", text(dialog, R.id.title_text));
        assertEquals(null, text(dialog, R.id.shoutcast_text));
    }

    /** Background work waits until the test runs it. */
    private List<Runnable> holdBackgroundWork() {
        // Must be called before the lookup starts; each task is queued instead of run.
        final List<Runnable> queued = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                queued.add(command);
            }
        });
        return queued;
    }

    /**
     * Runs the held tasks in order and clears the list so a later call does not run them twice,
     * then settles so their results reach the screen.
     */
    private void run(List<Runnable> queued) {
        for (Runnable command : queued) {
            command.run();
        }
        queued.clear();
        app.settle();
    }

    @Test
    public void cancellingTheProgressDialogStopsTheLookup() {
        // Tags are ready, so only the cancel can stop the info dialog from appearing.
        tags(base + "song.mp3", "Tagged B", "Artist B");
        List<Runnable> queued = holdBackgroundWork();
        Dialog progress = info(1);
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        progress.cancel();
        run(queued);
        assertFalse(progress.isShowing());
        // After the held work runs, no newer dialog has been shown, so the cancelled lookup did
        // not open the info dialog.
        assertTrue(ShadowDialog.getLatestDialog() == progress);
    }

    @Test
    public void rotationRestartsALookupAndKeepsTheInfoDialog() {
        tags(base + "song.mp3", "Tagged B", "Artist B");
        List<Runnable> queued = holdBackgroundWork();
        info(1);
        app.controller.recreate();
        app.settle();
        // Recreating during the lookup shows a progress dialog again on the new activity.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        run(queued);
        assertEquals("Tagged B", text(ShadowDialog.getLatestDialog(), R.id.title_text));

        // Any lookup started now would sit in the queue, which is never run again, so tags after
        // this recreate must come from the restored managed dialog.
        app.controller.recreate();
        app.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Tagged B", text(dialog, R.id.title_text));
        assertEquals("Artist B", text(dialog, R.id.artist_text));
    }
}
