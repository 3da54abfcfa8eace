/*
 * Checks the main screen's track list, title, control tints, shuffle and repeat indicators,
 * options menu and long-press track menu. Each test builds a new harness, may seed the screen's
 * shared preferences, starts the screen, and reads back views, toasts, started intents, stored
 * modes and the audio object's modes. The PLAYLIST_MODE and REPEAT_MODE keys hold enum names; they
 * link what the screen stores to what the next start shows. The harness playlist lists Tone A,
 * Tone B and Tone C.
 */
package com.torravex.iamyoustraykids.musickpop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    // The toolbar theme's primary (active controls) and accent (inactive indicators)
    private static final int ACTIVE = 0xFF3F51B5;
    private static final int INACTIVE = 0xFF9E9E9E;

    /**
     * JUnit makes a new instance for each test, so every test gets its own harness.
     */
    private final AppHarness app = new AppHarness();

    /**
     * The same private preferences file the screen reads, so values written here before start act
     * as stored modes.
     */
    private SharedPreferences prefs() {
        return app.app.getSharedPreferences("com.example.iamyoustraykids.musickpop.AudioActivity", Context.MODE_PRIVATE);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String title(Audio447199 screen) {
        return text(screen.getWindow().getDecorView(), R.id.track_title);
    }

    /**
     * Tints compare as SRC_IN colour filters, so the view must use that mode as well as the colour
     * for the check to pass.
     */
    private static void assertTint(Audio447199 screen, int id, int color) {
        assertEquals(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN),
                ((ImageView) screen.findViewById(id)).getColorFilter());
    }

    /**
     * Gives the drawable's source resource id, so a test can tell the repeat-one icon from the
     * plain repeat icon.
     */
    private static int iconOf(Audio447199 screen, int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * The row is a child index among laid-out rows; performLongClick returns true only if
     * something handled it, and the menu is taken as the latest dialog.
     */
    private static AlertDialog longPress(Audio447199 screen, int row) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertTrue(list.getChildAt(row).performLongClick());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void opensWithTheTracksNoTrackThemedControlsAndStoredModes() {
        // commit writes at once, so the screen sees both modes when it starts.
        prefs().edit().putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ONE_TRACK").commit();
        Audio447199 screen = app.start();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(3, list.getChildCount());
        assertEquals("Tone A", text(list.getChildAt(0), R.id.track_name));
        assertEquals("Tone C", text(list.getChildAt(2), R.id.track_name));
        assertEquals("No track", title(screen));
        assertEquals(ACTIVE, ((TextView) screen.findViewById(R.id.track_title)).getCurrentTextColor());
        assertTint(screen, R.id.play, ACTIVE);
        assertTint(screen, R.id.next, ACTIVE);
        // Active here only because SHUFFLE was stored; with nothing stored the next test starts
        // inactive.
        assertTint(screen, R.id.indicator_shuffle, ACTIVE);
        assertTint(screen, R.id.indicator_repeat, ACTIVE);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, iconOf(screen, R.id.indicator_repeat));
        // The stored repeat mode is also pushed into the audio object, not just shown.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, app.audio.getRepeatMode());
    }

    @Test
    public void shuffleIndicatorTogglesAndTheSubmenuSetsIt() {
        Audio447199 screen = app.start();
        assertTint(screen, R.id.indicator_shuffle, INACTIVE);
        // Each click flips the mode, shows a toast, stores it, retints the indicator and sets the
        // audio object's shuffle mode.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        assertTint(screen, R.id.indicator_shuffle, ACTIVE);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, app.audio.getShuffleMode());

        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", prefs().getString("PLAYLIST_MODE", null));
        assertTint(screen, R.id.indicator_shuffle, INACTIVE);

        // The submenu item sets the mode outright instead of toggling; onPrepareOptionsMenu is
        // then called by hand so the checked state is refreshed from that mode.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        assertTint(screen, R.id.indicator_shuffle, ACTIVE);
        Menu menu = shadowOf(screen).getOptionsMenu();
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void repeatIndicatorCyclesOffOneAllAndTheSubmenuSetsIt() {
        Audio447199 screen = app.start();
        View repeat = screen.findViewById(R.id.indicator_repeat);
        // From the default OFF, clicks go ONE_TRACK, ALL_TRACKS, then back to OFF.
        repeat.performClick();
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", prefs().getString("REPEAT_MODE", null));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, iconOf(screen, R.id.indicator_repeat));
        assertTint(screen, R.id.indicator_repeat, ACTIVE);

        repeat.performClick();
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals("ALL_TRACKS", prefs().getString("REPEAT_MODE", null));
        // Repeat-all uses the plain repeat icon; only ONE_TRACK uses the repeat-one icon.
        assertEquals(R.drawable.ic_repeat_black_24dp, iconOf(screen, R.id.indicator_repeat));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, app.audio.getRepeatMode());

        repeat.performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals("OFF", prefs().getString("REPEAT_MODE", null));
        // Back at OFF, the indicator returns to the inactive tint.
        assertTint(screen, R.id.indicator_repeat, INACTIVE);

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", prefs().getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, app.audio.getRepeatMode());
        Menu menu = shadowOf(screen).getOptionsMenu();
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void shareSendsListeningToFromTheMenuAndTheTrackMenu() {
        Audio447199 screen = app.start();
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // With no track selected, the shared text names the app instead of a track.
        assertEquals("Listening to Music Player", sent.getStringExtra(Intent.EXTRA_TEXT));

        AlertDialog menu = longPress(screen, 1);
        // List item 4 in the long-press menu is Share, so the text names the pressed row's track.
        shadowOf(menu.getListView()).performItemClick(4);
        assertEquals("Listening to Tone B", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsWithProgressOnItsMenuItem() {
        Audio447199 screen = app.start();
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        // No action view until refresh is pressed.
        assertNull(refresh.getActionView());
        screen.onOptionsItemSelected(refresh);
        // While the expand request runs, the menu item shows a progress bar, and the request goes
        // out as a service start with the EXPAND action.
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        assertEquals("com.example.iamyoustraykids.musickpop.Audio447199.PlaylistManager.action.EXPAND",
                shadowOf(app.app).peekNextStartedService().getAction());
        // Once the work settles, the progress view is taken off again and the list still shows
        // three rows.
        app.settle();
        assertNull(refresh.getActionView());
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getChildCount());
    }

    @Test
    public void goToCurrentTrackShowsItsToast() {
        Audio447199 screen = app.start();
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotationBringsBackTheTitleText() {
        Audio447199 screen = app.start();
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
        app.settle();
        assertEquals("Tone B", title(screen));

        // recreate replaces the activity, so the title must come back from saved state;
        // controller.get() returns the new instance.
        app.controller.recreate();
        app.settle();
        assertEquals("Tone B", title(app.controller.get()));
    }

    @Test
    public void longPressOffersTheTrackMenu() {
        Audio447199 screen = app.start();
        AlertDialog menu = longPress(screen, 2);
        assertEquals("Tone C", shadowOf(menu).getTitle());
        ListAdapter items = menu.getListView().getAdapter();
        String[] titles = {"Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share"};
        // Group ids follow the menu's order: 6 is Track info, 1 to 3 the three sound types, 4
        // Share.
        int[] groups = {6, 1, 2, 3, 4};
        assertEquals(titles.length, items.getCount());
        for (int i = 0; i < titles.length; i++) {
            MenuItem item = (MenuItem) items.getItem(i);
            assertEquals(titles[i], item.getTitle().toString());
            assertEquals(groups[i], item.getGroupId());
            // Every item carries the pressed row's index as its id, so a handler knows the track
            // from the id alone.
            assertEquals(2, item.getItemId());
        }
    }
}
