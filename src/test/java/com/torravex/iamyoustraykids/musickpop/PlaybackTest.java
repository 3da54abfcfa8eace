/*
 * Drives the player screen through AppHarness by tapping list rows, clicking buttons and menu
 * items, and moving the main looper's clock on. It then checks AudioService's state and what the
 * screen shows: title, time labels, seek bar, and whether play or pause is visible. The screen's
 * playlist holds three tones, A, B and C, in that order. Each lasts two minutes unless a test sets
 * its own media info before the screen starts.
 */
package com.torravex.iamyoustraykids.musickpop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PlaybackTest {
    private final AppHarness app = new AppHarness();
    private Audio447199 screen;

    /**
     * The row must already be laid out, or the view holder is null.
     */
    private void tap(int row) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        app.settle();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        app.settle();
    }

    /**
     * Moving the clock also moves the fake player's position; settle then delivers any service
     * intents this started.
     */
    private void runFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        app.settle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Replaces the harness's two-minute provider; set it before a track is picked, since a
     * source's info is looked up when the source is set.
     */
    private static void mediaInfo(final ShadowMediaPlayer.MediaInfo info) {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return info;
            }
        });
    }

    @Test
    public void tapPlaysTheRowAndPauseThenPlayResumes() {
        screen = app.start();
        tap(1);
        assertTrue(app.audio.isPlaying());
        assertEquals("Tone B", app.audio.getTitle());
        assertEquals("Tone B", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        // 120000 ms gives "2:00".
        assertEquals("2:00", text(R.id.time_total));

        runFor(5);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(120000, bar.getMax());
        // After five seconds of play, the bar follows the player to within a second.
        assertEquals(app.audio.getPosition(), bar.getProgress(), 1000);
        assertTrue(bar.getProgress() > 3000);
        assertEquals(TimeFormat.format(bar.getProgress()), text(R.id.time_current));
        int pausedAt = app.audio.getPosition();
        click(R.id.pause);
        assertTrue(app.audio.isPaused());
        assertTrue(shown(R.id.play));
        // Ten seconds pass while paused; on play, the position is back within 100 ms of where it
        // stopped.
        runFor(10);
        click(R.id.play);
        assertTrue(app.audio.isPlaying());
        assertEquals("Tone B", app.audio.getTitle());
        assertEquals(pausedAt, app.audio.getPosition(), 100);
        assertTrue(shown(R.id.pause));
        assertTrue(shown(R.id.time_current));
    }

    @Test
    public void nextAndPreviousWrapAroundThePlaylist() {
        screen = app.start();
        tap(0);
        click(R.id.next);
        assertEquals("Tone B", text(R.id.track_title));
        // From B, previous goes to A, and again it wraps to C; next from C wraps to A at index 0.
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Tone C", text(R.id.track_title));
        assertTrue(app.audio.isPlaying());
        click(R.id.next);
        assertEquals("Tone A", text(R.id.track_title));
        assertEquals(0, app.audio.getPlaylist().currentIndex());
    }

    @Test
    public void seekBarMovesThePlayerAndTimesPastAnHour() {
        // Two hours, 7200000 ms, shows as "2:00:00".
        mediaInfo(new ShadowMediaPlayer.MediaInfo(2 * 3600 * 1000, 0));
        screen = app.start();
        tap(0);
        assertEquals("2:00:00", text(R.id.time_total));
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Acts as a user drag to 3723000 ms, which is 1 h 2 min 3 s, shown as "1:02:03".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3723000, true);
        app.settle();
        assertEquals(3723000, app.audio.getPosition());
        assertEquals("1:02:03", text(R.id.time_current));
        assertEquals(3723000, bar.getProgress());
    }

    @Test
    public void trackEndFollowsTheRepeatMode() {
        screen = app.start();
        tap(1);
        // 121 seconds pass the end of Tone B, so Tone C plays; 120 more end Tone C, the last
        // track, and playback stops.
        runFor(121);
        assertEquals("Tone C", text(R.id.track_title));
        runFor(120);
        assertFalse(app.audio.isTrackLoaded());
        assertEquals("No track", text(R.id.track_title));
        assertTrue(shown(R.id.play));

        // The repeat indicator sets ONE_TRACK, so Tone C plays again after it ends.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, app.audio.getRepeatMode());
        tap(2);
        runFor(121);
        assertTrue(app.audio.isPlaying());
        assertEquals("Tone C", app.audio.getTitle());

        // Repeat all makes the end of Tone C wrap round to Tone A.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        runFor(120);
        assertTrue(app.audio.isPlaying());
        assertEquals("Tone A", text(R.id.track_title));
        assertEquals(0, app.audio.getPlaylist().currentIndex());
    }

    @Test
    public void stopFromTheOptionsMenu() {
        screen = app.start();
        tap(0);
        shadowOf(screen).clickMenuItem(R.id.stop);
        app.settle();
        assertEquals(AudioService.PlaybackState.Stopped, app.audio.getPlaybackState());
        // Once stopped, the position is -1 and the time label shows "0:00".
        assertEquals(-1, app.audio.getPosition());
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void playerErrorReachesTheTitle() {
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(120000, 0);
        // Schedules an error with what 1 and extra -1004 at one second in; two seconds of play
        // reach it, and the title shows both numbers.
        info.scheduleErrorAtOffset(1000, 1, -1004);
        mediaInfo(info);
        screen = app.start();
        tap(2);
        runFor(2);
        assertEquals(AudioService.PlaybackState.Stopped, app.audio.getPlaybackState());
        assertEquals("Unable to play Tone C (error 1, -1004)", text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }
}
