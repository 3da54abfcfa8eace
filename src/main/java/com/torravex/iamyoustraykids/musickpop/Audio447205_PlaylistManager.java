/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. The shared current playlist lives in a static
 * field: a successful load or expand replaces it, and save and expand read from it, so expand
 * needs a prior load or setCurrentPlaylist. Progress is written both to a volatile field and to
 * SharedPreferences, so the static is* helpers can query it from other components. A cancel
 * request is handled on the main thread in onStartCommand, which flags the storage or builder
 * currently in use; the worker checks those flags after each step.
 */
package com.torravex.iamyoustraykids.musickpop;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio447205_PlaylistManager extends IntentService {
    /**
     * Static, so the value outlives a service instance and is shared with callers of the accessors
     * below; it is not synchronized.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written on the worker thread and read on the main thread in onDestroy; volatile makes each
     * write visible across the two.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager = null;
    /**
     * Set on the main thread by onStartCommand and read by the worker thread in onHandleIntent.
     */
    private volatile boolean cancelled = false;
    /**
     * Assigned by the worker before each open or save, so that onStartCommand and onDestroy on the
     * main thread can reach and cancel the operation in progress.
     */
    private volatile Playlist.PlaylistStorage storage = null;
    private volatile Playlist.PlaylistBuilder expander = null;
    public Audio447205_PlaylistManager() {
        super("Audio447205_PlaylistManager");
    }

    /**
     * Serves as the prefix for every action and broadcast name, and, with the last character
     * removed, as the SharedPreferences file name; lastIndexOf(".") finds the trailing dot, so
     * only that dot is dropped.
     */
    public static String getActionPrefix() {
        return "com.example.iamyoustraykids.musickpop.Audio447205.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        // Returns UNKNOWN when the STATUS key is absent; writeStatus stores enum names, so valueOf
        // maps a stored value back to its constant.
        SharedPreferences preferences = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().lastIndexOf(".")), Context.MODE_PRIVATE);
        if (preferences != null
                && preferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * Reads the persisted status, so the answer reflects the last status written even after the
     * service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        boolean ret = false;
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        if (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING) {
            ret = true;
        }
        return ret;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean ret = false;
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        if (playlistStatus == PlaylistStatus.EXPANDING) {
            ret = true;
        }
        return ret;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        boolean ret = false;
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        if (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING) {
            ret = true;
        }
        return ret;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any request is handled, because every result and error broadcast goes
        // through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(Audio447205_PlaylistManager.this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only other storage operations are cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (storage != null) {
                // Storage is cancelled by setting its state directly, while the builder below is
                // cancelled through cancel().
                if (storage.isOpening()
                        || storage.isSaving()) {
                    storage.state = Playlist.PlaylistStorage.PlaylistStorageState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPreparing()
                    || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // A missing max-age extra falls back to one day, while createLoadIntent passes 0,
            // which turns off the age check in loadPlaylist.
            if (ACTION_LOAD.equals(action)) {
                writeStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty filename skips loading and ends in ERROR_LOADING with an error
                // broadcast.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation wins over the result: even a playlist that loaded is discarded
                    // if any flag shows a cancel.
                    if (cancelled || ((storage != null) && storage.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        writeStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    // loadPlaylist has already written FRESH, so this branch only publishes the
                    // playlist and its id.
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            resultIntent.putExtra(EXTRA_FILENAME, filename);
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(resultIntent);
                        }
                        return;
                    }
                    // No playlist and no cancel: the broadcast carries the status loadPlaylist
                    // left behind, for example STALE, NOT_FOUND or ERROR_LOADING.
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra(EXTRA_STATUS, status.name());
                    resultIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(resultIntent);
                    return;
                }
                writeStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (ACTION_SAVE.equals(action)) {
                writeStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the current playlist is; savePlaylist itself reports ERROR_SAVING
                // when that playlist is null or the filename is null or empty.
                savePlaylist(currentPlaylist, filename);
                return;
            }
            if (ACTION_EXPAND.equals(action)) {
                writeStatus(PlaylistStatus.EXPANDING);
                // The current playlist supplies the id, name and metadata. The tracks come from
                // four string-array resources whose ids arrive as extras, defaulting to 0 when an
                // extra is absent.
                final Playlist emptyPlaylist = currentPlaylist;
                if (emptyPlaylist != null) {
                    Playlist expandedPlaylist = null;
                    String originalPlaylistId = emptyPlaylist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A filename is necessary to perform the Save after expanding operation.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // Catches a cancel that arrived before building starts, reporting it under the
                    // original playlist id.
                    if (cancelled) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, emptyPlaylist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before building, so a cancel arriving during
                            // addTracks or build can reach it.
                            expander = new Playlist.PlaylistBuilder(emptyPlaylist.id, emptyPlaylist.name);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = emptyPlaylist.description;
                                expander.album = emptyPlaylist.album;
                                expander.author = emptyPlaylist.author;
                                expander.coverUrl = emptyPlaylist.coverUrl;
                                // The four arrays are passed in parallel; addTracks returns the
                                // builder, which allows the chained build call.
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during the build takes precedence over any playlist that was built.
                    if ((expander != null) && expander.isCancelled()) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                        return;
                    }
                    // On success, the order is: status EXPANDED, then AudioService is notified,
                    // then the current playlist is replaced and the new id broadcast, then an
                    // optional save.
                    if (expandedPlaylist != null) {
                        writeStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(resultIntent);
                        }
                        // A missing filename extra still leaves saveAfterExpanding true, because
                        // "".equals(null) is false; savePlaylist then ends in ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                            return;
                        }
                        return;
                    }
                    // Reached when resources were null or the build produced no playlist.
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                    return;
                }
                // There was no current playlist to expand, so the error broadcast carries neither
                // a filename nor an id.
                writeStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            if (ACTION_CANCEL.equals(action)) {
                // this is currently handled in onStartCommand() and it doesn't require a call to onHandleIntent().
            }
        }
    }

    /**
     * Returns the playlist, or null after writing the reason to status. If the storage was
     * cancelled, no status is written here, so the caller's cancellation check decides the
     * outcome.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist ret = null;
        storage = new Playlist.PlaylistStorage();
        if (storage == null) {
            return ret;
        }
        try {
            // The time is taken before open, so age is measured from when the request started.
            long currentTimeMillis = System.currentTimeMillis();
            storage.open(this, filename);
            if (!storage.isCancelled() && !storage.isFailed()) {
                long lastModifiedAge = currentTimeMillis - storage.timestamp;
                // A timestamp in the future (negative age) also counts as stale. For example, with
                // maxAge 86,400,000 and a file 90,000,000 ms old, 90,000,000 > 86,400,000, so the
                // result is STALE.
                if ((maxAgeMillisecs > 0) && (lastModifiedAge < 0 || lastModifiedAge > maxAgeMillisecs)) {
                    writeStatus(PlaylistStatus.STALE);
                    return ret;
                }
                ret = storage.readPlaylist(this);
                writeStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(ret);
                return ret;
            }
            if (storage.isFailed()) {
                writeStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException fex) {
            writeStatus(PlaylistStatus.NOT_FOUND);
            return ret;
        } catch (IOException ex) {
            ex.printStackTrace();
            writeStatus(PlaylistStatus.ERROR_LOADING);
            return ret;
        }
        return ret;
    }

    /**
     * Every path that does not reach the success return, whether from bad arguments or an
     * IOException, falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            writeStatus(PlaylistStatus.SAVING);
            // Stored in the field so that onStartCommand can flag a running save; onDestroy skips
            // storage while the status is SAVING.
            storage = new Playlist.PlaylistStorage(playlist);
            if (storage == null) {
                return;
            }
            try {
                storage.save(this, filename);
                writeStatus(PlaylistStatus.SAVED);
                Intent resultIntent = new Intent();
                resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                resultIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(resultIntent);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        writeStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so a readStatus call made after this method returns sees the
     * new value.
     */
    private void writeStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        SharedPreferences preferences = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().lastIndexOf(".")), Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads status for the extra, so callers must call writeStatus first. Filename and id are
     * added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistStorage.PlaylistStorageState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // After cancelling the current asynchronous operation, this service can stop itself.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A max age of 0 makes loadPlaylist accept a stored playlist of any age.
     */
    static Intent createLoadIntent(Context activityContext, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, activityContext, Audio447205_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Public action names that receivers register for on the local broadcast manager.
     */
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getActionPrefix()  + "action.SAVE";
    private static final String ACTION_EXPAND = getActionPrefix()  + "action.EXPAND";
    private static final String ACTION_CANCEL = getActionPrefix()  + "action.CANCEL";

    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 ms, which is 24 hours; the product fits in an int before it
     * is widened to long.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
    /**
     * Extra keys used in both request intents and result broadcasts.
     */
    private static final String EXTRA_STATUS = "com.example.iamyoustraykids.musickpop.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.example.iamyoustraykids.musickpop.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = "com.example.iamyoustraykids.musickpop.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.example.iamyoustraykids.musickpop.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.example.iamyoustraykids.musickpop.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.iamyoustraykids.musickpop.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.iamyoustraykids.musickpop.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.iamyoustraykids.musickpop.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.iamyoustraykids.musickpop.PlaylistManager.extra.MAX_AGE_MILLISECS";
}
