/*
 * onHandleIntent reads the track, its asset folder and the sound type from the intent, hands them
 * to setSound, and turns the outcome into one local broadcast. setSound takes the file name and
 * MIME type from the track's address, then picks a path by platform level: from API 29 it inserts
 * the MediaStore row first and writes the track through it, and below that it writes a file in the
 * public folder and then inserts a row pointing at it. copyTrack chooses between the app's assets
 * and an HTTP fetch, and copy moves the bytes.
 */
package com.torravex.iamyoustraykids.musickpop;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Makes a track the default ringtone, notification sound or alarm: copies it into the matching
 * public folder, adds it to the MediaStore and sets it, then broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    private static final String EXTRA_AUDIO_ITEM = "com.example.iamyoustraykids.musickpop.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.example.iamyoustraykids.musickpop.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.example.iamyoustraykids.musickpop.SetRingtoneService.RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = "com.example.iamyoustraykids.musickpop.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "com.example.iamyoustraykids.musickpop.SetRingtoneService.ERROR";
    /**
     * Used for both the connect and the read timeout, so a silent server fails the copy instead of
     * holding the worker thread.
     */
    private static final int TIMEOUT_MS = 10000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Nothing is checked here: a missing item throws a NullPointerException in setSound, which
        // the catch below turns into an ERROR broadcast.
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type is treated as a ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        boolean set;
        try {
            set = setSound(item, folder, type);
        } catch (IOException | RuntimeException e) {
            // RuntimeException: the MediaStore refused the row, or no right to write settings
            set = false;
        }
        // One broadcast goes out per intent, whether the sound was set or any step failed.
        Intent result = new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        // Every category on an intent must appear in a receiver's filter, so receivers must
        // declare the default category to match.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        // This is null when the address has no path segments, for example a bare host, and then
        // nothing is written.
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (name == null) {
            return false;
        }
        int dot = name.lastIndexOf('.');
        // "Song.MP3" gives "mp3", and a name without a dot gives "", for which the MIME lookup
        // yields null.
        String extension = dot >= 0 ? name.substring(dot + 1).toLowerCase(Locale.US) : "";
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        // For the three known types exactly one flag is true; any other value sets none, yet
        // directoryFor still files it under ringtones.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri newUri;
        if (Build.VERSION.SDK_INT >= 29) {
            // The MediaStore makes the file in the public folder; the track is written through it
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            // The row's folder decides where the MediaStore places the new file.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryFor(type));
            newUri = resolver.insert(contentUri, values);
            if (newUri == null) {
                return false;
            }
            try {
                // copyTrack closes the stream it is given, so the row's file is closed whether the
                // copy ends or fails.
                copyTrack(item, folder, resolver.openOutputStream(newUri));
            } catch (IOException e) {
                // The inserted row is dropped, so an empty entry does not stay in the MediaStore.
                resolver.delete(newUri, null, null);
                throw e;
            }
        } else {
            File directory = Environment.getExternalStoragePublicDirectory(directoryFor(type));
            // mkdirs fails if the folder cannot be made, and then nothing is written.
            if (!directory.isDirectory() && !directory.mkdirs()) {
                return false;
            }
            // A file of the same name in that folder is truncated and overwritten.
            File file = new File(directory, name);
            try {
                copyTrack(item, folder, new FileOutputStream(file));
            } catch (IOException e) {
                // No half-copied sound left behind
                file.delete();
                throw e;
            }
            String path = file.getAbsolutePath();
            values.put(MediaStore.MediaColumns.DATA, path);
            // A row left from setting this file before is replaced
            resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            newUri = resolver.insert(contentUri, values);
            if (newUri == null) {
                return false;
            }
        }
        // newUri always points at the row just inserted, on either path.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, newUri);
        return true;
    }

    /**
     * TYPE_RINGTONE and any unrecognised value both map to the ringtones folder.
     */
    private static String directoryFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * An asset lives at folder/uri in the assets (the uri alone without a folder); anything else
     * is fetched from its address.
     */
    private void copyTrack(AudioItem item, String folder, OutputStream out) throws IOException {
        // Try-with-resources closes the caller's stream on every exit, including the early return
        // after an asset copy and any thrown exception.
        try (OutputStream target = out) {
            if (item.isAsset()) {
                // Folder "tones" and uri "a.mp3" give "tones/a.mp3"; a null or empty folder leaves
                // just "a.mp3".
                String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
                copy(getAssets().open(path), target);
                return;
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
            try {
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                int responseCode = connection.getResponseCode();
                // Any other status, such as 404 or 206, fails the copy before a byte is written.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + responseCode);
                }
                copy(connection.getInputStream(), target);
            } finally {
                connection.disconnect();
            }
        }
    }

    /**
     * Only the input is closed here; the output stays with the caller, which closes it.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try (InputStream source = in) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = source.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
    }
}
