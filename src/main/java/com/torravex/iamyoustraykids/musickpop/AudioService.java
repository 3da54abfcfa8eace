/*
 * Drives one MediaPlayer through the PlaybackState values. play() resets the player and prepares a
 * track asynchronously, onPrepared starts it, onCompletion asks the playlist what comes next, and
 * onError stops everything. Commands arrive through onStartCommand. Playlists loaded elsewhere
 * arrive on worker threads through onPlaylistLoaded or onPlaylistExpanded and are posted to the
 * main thread, where they are matched against the id of the pending PLAY request. Every state
 * change is copied into the current playlist's playbackState and broadcast locally, along with the
 * now-playing title unless the new state is Paused.
 */
package com.torravex.iamyoustraykids.musickpop;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the tracks of one playlist on a MediaPlayer. The screen binds it and sends it PLAY,
 * PAUSE, STOP, PREV and NEXT; it reports through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing spans the time from prepareAsync to onPrepared; only Playing and Paused count as a
     * loaded track for position, duration and seeking.
     */
    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    /**
     * Each action, extra and broadcast name is built by appending a word to one of these prefixes;
     * for example, PLAY becomes ACTION_PREFIX + "PLAY".
     */
    private static final String ACTION_PREFIX = "com.example.iamyoustraykids.musickpop.audio.action.";
    private static final String EXTRA_PREFIX = "com.example.iamyoustraykids.musickpop.extra.";
    private static final String BROADCAST_PREFIX = "com.example.iamyoustraykids.musickpop.broadcast.";

    /**
     * The running service, so the playlist managers can hand it their result.
     */
    private static volatile AudioService instance;

    /**
     * The track to play once the playlist named by a PLAY intent has been loaded.
     */
    public int startIndex;

    // Read by the screen's CacheSyncTask on its worker thread
    private volatile Playlist playlist;
    /**
     * The state starts as Stopped, so getCurrentItem returns null until the first play() call.
     */
    private volatile PlaybackState state = PlaybackState.Stopped;
    private volatile AudioItem item;
    // True while the current track plays from its downloaded file
    private volatile boolean playingCachedFile;

    /**
     * Set by a PLAY for a playlist this service does not hold, and cleared by STOP and after one
     * playlist is taken, so any later hand-over is ignored.
     */
    private boolean autoStart;
    private String pendingPlaylistId;
    /**
     * Created on the first play(), and released and set to null by stop() and onDestroy(); it is
     * non-null whenever the state is Preparing, Playing or Paused.
     */
    private MediaPlayer player;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    /**
     * Called by a playlist manager on its worker thread once it has read a playlist.
     */
    public static void onPlaylistLoaded(Playlist loaded) {
        handOver(loaded);
    }

    /**
     * Called by a playlist manager on its worker thread once it has expanded a playlist.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
        handOver(expanded);
    }

    /**
     * Runs on the caller's worker thread. It reads the volatile instance once and posts the work
     * to the main thread, so the player and the service's fields are changed on one thread only.
     * With no running service, or with a null playlist, the hand-over is dropped.
     */
    private static void handOver(final Playlist loaded) {
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Not once the service is gone
                    if (instance == service) {
                        service.takeLoadedPlaylist(loaded);
                    }
                }
            });
        }
    }

    private void takeLoadedPlaylist(Playlist loaded) {
        // Only the playlist a PLAY intent waits for is taken, and only while auto start is on.
        if (autoStart && TextUtils.equals(pendingPlaylistId, loaded.id)) {
            // Cleared before playing, so a second hand-over with the same id is ignored; for
            // example, an expanded playlist that arrives after the loaded one.
            autoStart = false;
            setPlaylist(loaded);
            // If startIndex is outside the new playlist, play() returns without doing anything,
            // yet the playlist is still kept.
            play(startIndex);
        }
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The new playlist gets the current state straight away; a playlist it replaces keeps its
        // last state.
        if (playlist != null) {
            playlist.playbackState = state;
        }
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    /**
     * The current track's title, "" when there is none.
     */
    public String getTitle() {
        AudioItem current = getCurrentItem();
        // After a stop this returns "", because getCurrentItem hides the item once the state is
        // Stopped.
        return current != null && current.title != null ? current.title : "";
    }

    /**
     * The track taken by the player, null when stopped.
     */
    public AudioItem getCurrentItem() {
        return state != PlaybackState.Stopped ? item : null;
    }

    public int getPosition() {
        // Returns -1 while Preparing or Stopped, when the player is unprepared or null.
        return isTrackLoaded() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isTrackLoaded() ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isActive() {
        // Stopped and Preparing also count as active; only Paused does not.
        return state != PlaybackState.Paused;
    }

    public boolean isTrackLoaded() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public boolean isStreaming() {
        AudioItem current = getCurrentItem();
        // && binds tighter than ||, so this reads live OR (not an asset AND not from a cached
        // file). A REMOTE track played from its download is not streaming, while a LIVE one always
        // is.
        return current != null && (current.type.isLive() || !current.isAsset() && !playingCachedFile);
    }

    public void seekTo(int ms) {
        if (isTrackLoaded()) {
            player.seekTo(ms);
            Intent intent = newBroadcast("POSITION_CHANGED");
            // The broadcast carries the requested position, not the position the player reports
            // afterwards.
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", ms);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Reads the volatile field once, so the null check and the use see the same playlist.
        Playlist current = playlist;
        return current != null ? current.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        Playlist current = playlist;
        if (current != null) {
            current.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        Playlist current = playlist;
        return current != null ? current.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPrevAction() {
        return ACTION_PREFIX + "PREV";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Hand-overs posted from worker threads run on the main thread through this handler.
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The instance is published last, after the handler is set, so handOver never reaches a
        // service whose handler is still null.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Clears the instance only while it still points here, so a newer instance is not wiped.
        if (instance == this) {
            instance = null;
        }
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent has no action, matches no branch, and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            onPlay(intent);
        } else if (getPauseAction().equals(action)) {
            // Only a playing track can pause; a PAUSE during Preparing or Paused is ignored.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            // Clearing autoStart stops a playlist that is still loading from starting playback
            // after the stop.
            autoStart = false;
            stop();
            // A service that a client still has bound keeps running after stopSelf.
            stopSelf();
        } else if (getPrevAction().equals(action)) {
            // PREV and NEXT do nothing when there is no playlist or it is empty.
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                play(playlist.currentIndex());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                // The boolean that advance returns is ignored here; play() uses whatever index
                // advance leaves.
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                play(playlist.currentIndex());
            }
        }
        // START (the screen binds with it) does nothing
        return START_NOT_STICKY;
    }

    private void onPlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
        // A PLAY with a different playlist id, or any id while no playlist is held, waits for a
        // load; a PLAY with no id uses the playlist already held.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // Not our playlist: have it loaded, and play the track once it is handed over
            startIndex = index != -1 ? index : 0;
            pendingPlaylistId = playlistId;
            autoStart = true;
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
            // Without a load intent, the request stays pending until some playlist with this id is
            // handed over.
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // nothing will load it then
                }
            }
            // Any current playback goes on until the requested playlist arrives.
            return;
        }
        if (playlist == null) {
            return;
        }
        // The paused track resumes; the screen may have moved the playlist's index already
        boolean pausedHere = state == PlaybackState.Paused
                && (index == -1 || AudioItem.areSame(playlist.itemAt(index), item));
        // Example: paused on track 3, a PLAY with index 3 or -1 resumes from the paused position,
        // while a PLAY with index 5 falls through and plays(5) from its start.
        if (pausedHere) {
            if (index != -1) {
                // Needed when the same track sits at another index, so the playlist's position
                // follows the request.
                playlist.setCurrentIndex(index);
            }
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        if (index == -1) {
            // Example: with no current track (-1), playback starts at 0.
            index = playlist.currentIndex() != -1 ? playlist.currentIndex() : 0;
        }
        play(index);
    }

    /**
     * Takes the playlist's track at index and prepares it; onPrepared starts it.
     */
    private void play(int index) {
        Playlist current = playlist;
        // For an invalid index or no playlist, nothing changes, including the state.
        if (current == null || !current.isValidIndex(index)) {
            return;
        }
        AudioItem next = current.itemAt(index);
        // Compared before item is replaced, so replaying the same track sends only state
        // broadcasts and no TRACK_CHANGED.
        boolean trackChanged = !AudioItem.areSame(next, item);
        current.setCurrentIndex(index);
        item = next;

        // The first play creates the player and registers this service as its listener. Later
        // plays reset it to idle, which setDataSource requires.
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } else {
            player.reset();
        }

        if (trackChanged) {
            // Sent before the Preparing state broadcast, so receivers learn of the new track
            // first.
            broadcastManager.sendBroadcast(newBroadcast("TRACK_CHANGED"));
        }
        setState(PlaybackState.Preparing);
        try {
            if (next.isAsset()) {
                // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; with an empty folder
                // the uri is used alone.
                String path = TextUtils.isEmpty(current.folder) ? next.uri : current.folder + "/" + next.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // MediaPlayer lets the caller close the descriptor once setDataSource has
                    // returned.
                    afd.close();
                }
            } else {
                // A track that the shared cache holds plays from its downloaded file
                AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
                // When the shared cache has not been loaded yet, the track streams from its
                // address.
                playingCachedFile = cache != null && cache.isCached(next.uri);
                player.setDataSource(playingCachedFile ? cache.getPath(next.uri) : next.uri);
            }
            // Returns at once; onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            // Failures before preparing go through onError as well, which stops playback and
            // broadcasts the error.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    private void stop() {
        // Releasing here means the next play() creates a new player.
        releasePlayer();
        // The state is broadcast only when it actually changes.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // At the end of a track the playlist's repeat mode says what comes next
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            // When advance returns false, stop() releases the player and the state becomes
            // Stopped.
            play(playlist.currentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The title is read before stop(), because once the state is Stopped getTitle returns "".
        String title = getTitle();
        stop();
        Intent intent = newBroadcast("ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE",
                "Unable to play " + title + " (error " + what + ", " + extra + ")");
        broadcastManager.sendBroadcast(intent);
        // Handled: no completion follows
        return true;
    }

    private void setState(PlaybackState newState) {
        // The state is written first, so getTitle in the text broadcast sees it; on Stopped the
        // text sent is "".
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        Intent intent = newBroadcast("STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        // The player type is always sent as 0.
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
        broadcastManager.sendBroadcast(intent);

        // Only Paused skips the now-playing text; every other state sends it.
        if (newState != PlaybackState.Paused) {
            Intent text = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
            text.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getTitle());
            broadcastManager.sendBroadcast(text);
        }
    }

    private static Intent newBroadcast(String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        // Receivers must list CATEGORY_DEFAULT in their filter to match these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
