/*
 * Drives the screen's track context menu and checks which system sounds end up set. setUp mounts
 * external storage, starts the screen through the harness, grants external-storage writing, hands
 * the playlist manager a two-track playlist and broadcasts that it is loaded. pick then selects an
 * action and a track, and each test reads the outcome back through RingtoneManager defaults, the
 * content resolver or the latest toast. The WRITE_SETTINGS app-op is switched per test to steer
 * the permission step.
 */
package com.torravex.iamyoustraykids.musickpop;

import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Prefix of every external audio row URI; the trailing slash makes startsWith accept only rows
     * inside that collection, not the collection URI itself.
     */
    private static final String MEDIA = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/";
    private AppHarness app;
    private Audio447199 screen;

    @Before
    public void setUp() {
        // Mounted before start; the failure test later switches it to removed to reach the
        // no-storage toast, then mounts it again.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = new AppHarness();
        screen = app.start();
        shadowOf(app.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Index 0 is the asset tone_a.wav and index 1 a live stream; the four parallel arrays are
        // read index for index as source, title, description and kind.
        Playlist p = new Playlist.PlaylistBuilder(Audio447199.class.getName(), "Audio447199/playlist_872495_679314_447199")
                .addTracks(new String[]{"tone_a.wav", "http://127.0.0.1:9/stream"}, new String[]{"Tone A", "Radio"},
                        new String[]{"", ""}, new String[]{"asset", "live"}).build();
        // The playlist is set directly and the loaded broadcast is sent by hand, so the screen
        // gets its tracks without any real loading; the action string must match the one the
        // screen listens for exactly.
        Audio447199_PlaylistManager.setLoadedPlaylist(p);
        Intent loaded = new Intent("com.example.iamyoustraykids.musickpop.Audio447199.PlaylistManager.broadcast.PLAYLIST_LOADED");
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app.app).sendBroadcast(loaded);
        // Lets the broadcast reach the screen before any test picks a track.
        app.settle();
    }

    /**
     * The group chooses the action (1 ringtone, 2 notification, 3 alarm) and the item id the track
     * index; for example, pick(3, 1) asks to make the live stream the alarm.
     */
    private void pick(int group, int track) {
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        app.settle();
    }

    /**
     * Null means no default of that type has been set.
     */
    private Uri sound(int type) {
        return RingtoneManager.getActualDefaultRingtoneUri(app.app, type);
    }

    /**
     * Sets the app-op for this process's uid and package: MODE_ERRORED denies writing system
     * settings, MODE_ALLOWED permits it.
     */
    private void allowWriteSettings(int mode) {
        shadowOf(app.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.app.getPackageName(), mode);
    }

    @Test
    public void ringtoneAndAlarmBecomeTheNewMediaStoreEntries() throws IOException {
        pick(1, 0);
        pick(3, 0);
        Uri ringtone = sound(TYPE_RINGTONE);
        Uri alarm = sound(TYPE_ALARM);
        // Both defaults must point at rows in the external audio collection, and at two different
        // rows rather than one shared copy.
        assertTrue(ringtone.toString().startsWith(MEDIA) && alarm.toString().startsWith(MEDIA));
        assertFalse(ringtone.equals(alarm));
        // Only the two chosen types change; the notification sound stays unset.
        assertNull(sound(TYPE_NOTIFICATION));

        Cursor row = app.app.getContentResolver().query(alarm, new String[]{MediaStore.Audio.AudioColumns.IS_ALARM,
                MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null);
        assertTrue(row.moveToFirst());
        // The alarm row is flagged as an alarm, not as a ringtone, and is filed under the alarms
        // directory.
        assertEquals(1, row.getInt(0));
        assertEquals(0, row.getInt(1));
        assertTrue(row.getString(2).startsWith(Environment.DIRECTORY_ALARMS));
        row.close();
        // The ringtone's content must be the asset's full bytes, compared against the asset file
        // on disk, resolved from the directory the tests run in.
        try (InputStream in = app.app.getContentResolver().openInputStream(ringtone)) {
            assertEquals(new File("src/main/assets/Audio447199/tone_a.wav").length(), in.readAllBytes().length);
        }
    }

    @Test
    public void theWriteSettingsStepResumesOnReturn() {
        // With the app-op denied, setting the notification sound first shows a dialog asking for
        // the permission.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        pick(2, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle();
        // Confirming must open the system write-settings screen for this package with request code
        // 50.
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(50, asked.requestCode);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.intent.getAction());
        assertEquals("package:" + app.app.getPackageName(), asked.intent.getDataString());
        // Nothing is set while the permission is still pending.
        assertNull(sound(TYPE_NOTIFICATION));

        // Allowed before the result arrives, so the resumed step finds the permission granted and
        // finishes setting the notification sound.
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, null);
        app.settle();
        assertTrue(sound(TYPE_NOTIFICATION).toString().startsWith(MEDIA));
    }

    @Test
    public void liveStreamNoStorageAndNoPhoneGetTheirToasts() {
        // A live stream is refused as the alarm sound.
        pick(3, 1);
        assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        pick(1, 0);
        assertEquals("There is no storage to keep the ringtone", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Storage is mounted again, so the phone-type check is the only thing left to refuse the
        // ringtone.
        shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        pick(1, 0);
        assertEquals("This device has no phone, so it has no ringtone", ShadowToast.getTextOfLatestToast());
        // None of the refused picks may have changed a default.
        assertNull(sound(TYPE_RINGTONE));
        assertNull(sound(TYPE_ALARM));
    }
}
