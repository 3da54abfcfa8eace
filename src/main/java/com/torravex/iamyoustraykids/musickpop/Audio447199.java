/*
 * Runs a list-and-player screen for one fixed set of audio tracks. It builds or loads a Playlist,
 * shows it in a RecyclerView, hands playback to a bound AudioService, and lets a bound
 * AudioCacheService track downloads. onStart binds both services and registers four local
 * broadcast receivers, and onStop undoes each step, so those fields and receivers are live only
 * between the two callbacks. Service broadcasts and a self-reposting progress runnable drive the
 * seek bar, times and title, while the playlist manager service loads, expands and saves the
 * playlist file and reports back by broadcast. Shuffle and repeat modes are stored in shared
 * preferences and copied onto the playlist and the service whenever either is set up.
 */
package com.torravex.iamyoustraykids.musickpop;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener, track-select listener and track-menu listener, so the
 * buttons and the list adapter call straight back into the methods below.
 */
public class Audio447199
        extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {
    private static boolean enabled = true;

    /**
     * Shared by every instance; isParentReachable asks it whether the current theme is the
     * "material" one.
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

    /**
     * Background colour reported by onToolbarSwatchReady and painted behind the music controls.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle. It is recorded even when no title view exists, so it
     * survives in the saved state, and several paths compare it with the no_track string to decide
     * whether a real title is already showing.
     */
    private String statusText;
    /**
     * Set when the player connection comes up and cleared in onDestroy. It is null until the
     * binding completes, so every use below checks for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the cache connection's callback until onStop unbinds; onStart uses it to avoid
     * binding the cache service a second time.
     */
    private boolean cacheBound;
    /**
     * Bound cache service, or null. When it is null, the download and delete actions fall back to
     * sending intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Latest cache sync task. syncCache replaces it on every call, and onStop cancels whichever
     * one is current.
     */
    private Audio447199.CacheSyncTask cacheSyncTask;

    // Track info dialog
    private View trackInfoView;
    /**
     * Dialog built for id 2, kept so refreshTrackInfoViews can refill it from the track info
     * fields without creating it again.
     */
    private Dialog trackInfoDialog;
    /**
     * Vertical scroll of the info dialog. onSaveInstanceState captures it, onPrepareDialog
     * reapplies it after layout, and each new lookup resets it to 0 so a fresh dialog opens at the
     * top.
     */
    int trackInfoScrollY;
    /**
     * These six strings are the info dialog's content. They are filled by fillTrackInfo or by the
     * metadata listener, saved and restored across recreation, and any null or empty one hides its
     * section in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Metadata retrieval tasks
    AudioItem pendingItem;
    /**
     * Running metadata lookup, or null. It is cleared as soon as results arrive and cancelled by
     * the progress dialog's cancel and by onDestroy. pendingItem is the item being looked up; it
     * is saved as "GettingTrackInfo" so a recreated activity can reopen the lookup.
     */
    MetadataTask backgroundTask;
    /**
     * A live-stream URI equal to this one is not queried again. The value is saved under
     * "LastBad7Html". Being volatile, a write from any thread is visible to isNewStreamUri on the
     * main thread.
     */
    volatile String lastBadStreamUri;

    /**
     * True when Playlist.canExpand accepts the track resources. In that case the playlist comes
     * from the manager service and its JSON file rather than being built directly, and onStop and
     * onRestart save or reload it.
     */
    private boolean playlistExpandable;
    /**
     * Request to play the first track once both a service and a playlist exist. onCreate sets it
     * false, and onServiceConnected and refreshPlaylistView consume it.
     */
    private boolean startPlaybackPending;
    private boolean retainingForConfigChange;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item while needRefreshAction holds, else null. It is also null until the
     * options menu has been created.
     */
    private MenuItem refreshItem;
    /**
     * Whether the refresh animation should be running. When startRefreshAnimation finds no menu
     * item yet, it leaves this true so onCreateOptionsMenu can start the animation later; the flag
     * is also saved across recreation.
     */
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps its refresh item. It is set for expandable playlists and
     * restored from saved state.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment the info dialog is about to show until its OK or cancel. It is saved,
     * and onCreate reads it to ask for a fresh playlist file.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. onServiceConnected may replace it with the service's own instance
     * when the two are sameAs, after which both share one current index and one playback state.
     */
    private Playlist playlist;
    private AudioCacheControl serviceToken;
    /**
     * Looked up again on every updatePlayerUi and dropped in onStop, so a stale view from before a
     * stop is never touched.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved. onCreate fills it from AppInfo, and the share fallbacks pass it
     * to getAppName.
     */
    int accentColor = -1;
    /**
     * Together with pendingTrackIndex, this remembers a tone request across the permission dialogs
     * and the write-settings screen. Codes are 1 ringtone, 2 notification and 3 alarm; -1 means
     * nothing is pending, and every outcome resets both fields to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private Toast toast = null;
    /**
     * activeColor and inactiveColor tint the controls. applyThemeColors recomputes both before the
     * icons are painted with them.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is true between the player connection and its disconnect or onStop.
     * serviceStarted is true from the moment a bind is requested, so onStart and playTrack do not
     * request a second one while the first is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * Each flag gates both adding a track context-menu entry and acting on it when it is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Keeps the share action in the toolbar; when false, onCreateOptionsMenu removes it.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Next visibility the blinker applies; it flips on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it touch views and
     * dialogs on that thread whichever thread posts them.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display when the activity was created, or -1 if no display was
     * returned.
     */
    private int initialRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra. It is played once the service
     * and playlist are both ready; -1 means none.
     */
    private int autoPlayTrack = -1;
    /**
     * Player binding. Each connection refreshes the controls, reconciles the activity's playlist
     * with the service's, and runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder wraps the service in a holder read with get(). The result may be null,
            // and every step below checks for that.
            audioService = (AudioService) (((ServiceBinder) service).service.get());
            serviceBound = true;
            // Runs before the playlists are reconciled, so the first refresh compares against the
            // activity's own playlist.
            updatePlayerUi();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // Reconnecting to a paused track of this playlist brings back the blinking time.
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds an equivalent playlist, the activity adopts
                    // the service's instance and shows it, so the list reflects the service's
                    // current track. Each hand-over sets startIndex to 0 and turns auto start off,
                    // the same pair used wherever this activity gives the service a playlist.
                    if (playlist.sameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one, so it receives the activity's
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // An explicit auto-play index takes priority over the play-first request. Both are
                // cleared after a single play so a later reconnect does not restart playback.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }

            // The icons come from the stored modes, which are the same values the playlists were
            // given.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIcon(shuffleMode);
            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIcon(repeatMode);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Cache binding. On connect it selects the cache file, then runs the first sync of item cache
     * states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) (((ServiceBinder) service).service.get());
            cacheBound = true;
            // The current file is set before mergeAndDelete is given the per-screen file name, and
            // both happen before syncCache reads cache entries.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio447199_cache.dat");
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clears both the bound flag and serviceToken when the cache service goes away.
            cacheBound = false;
            serviceToken = null;
        }
    };
    // Makes the current time blink while playback is paused
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Does nothing until the time view has been found by setCurrentTime.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Moves the seek bar and current time once per second. It reposts itself only while isPlaying
     * is true, so the chain ends by itself when playback stops, and updatePlayerUi starts it
     * again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position. The bar receives -1 as its progress,
                    // and the time shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // Reposting on the seek bar ties the next tick to that view's message queue.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Fixed analytics event name; the call sites below discard the returned value.
     */
    private static String eventName() {
        return "audio_event";
    }

    /**
     * Builds the share text for one track. The title is followed by any of album, artist and year
     * in parentheses, and a remote item adds its URI. For title "Song", artist "Band" and no album
     * or year, the text is "Song (Band)"; with album "Live" as well, it becomes "Song (Live,
     * Band)".
     */
    private String describeTrack(AudioItem item) {
        String trackInfo = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Only the parts that are present are joined with ", ", so there is never a
                // leading or trailing comma.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // A remote item's URI is appended after a single space, so the shared text
                // includes a link to the track.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                trackInfo = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackInfo = item.uri;
                }
            }
        }
        // Even an empty description is passed through the listening_to format, so the result is
        // the formatted string and not the bare track text.
        trackInfo = getString(R.string.listening_to, trackInfo);
        return trackInfo;
    }

    /**
     * Second step of setting a tone. It records the request, then checks the storage permission.
     * If the permission is granted it acts at once; if not, it either asks the system directly or
     * first shows an explanation. The system's answer arrives in onRequestPermissionsResult with
     * the same request code.
     */
    private void handleStoragePermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When no rationale is needed, the system prompt is shown straight away without the
            // explanation dialog.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            } else {
                String explanation = getString(R.string.file_save_permission_request);
                showChoiceDialog(explanation, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Only the positive button carries on to the permission request; every
                            // other outcome, including cancel, forgets the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the field rather than the argument, because the dialog
                                // answer may come after another request has replaced it.
                                ActivityCompat.requestPermissions(Audio447199.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    // Back or a tap outside counts as a refusal, just like the negative button.
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
        } else {
            // Only codes 1, 2 and 3 map to a RingtoneManager type. Any other code does nothing but
            // still clears the pending request below.
            int type = 0;
            switch (requestCode) {
                case 1:
                    type = RingtoneManager.TYPE_RINGTONE;
                    setAsSound(index, type);
                    break;
                case 2:
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setAsSound(index, type);
                    break;
                case 3:
                    type = RingtoneManager.TYPE_ALARM;
                    setAsSound(index, type);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }

    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. maxAge is in
     * milliseconds, and the answer comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistFile(long maxAge) {
        Intent intent = new Intent("com.example.iamyoustraykids.musickpop.Audio447199.PlaylistManager.action.LOAD",
                null, this, Audio447199_PlaylistManager.class);
        intent.putExtra("com.example.iamyoustraykids.musickpop.PlaylistManager.extra.FILENAME",
                "Audio447199_playlist.json");
        intent.putExtra("com.example.iamyoustraykids.musickpop.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the dialog fields for a live stream. Artist, album and year are always cleared, so
     * only the title, stream status and description sections can show.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo info) {
        // StreamInfo.empty() is compared by identity, so only that shared instance counts as
        // having no stream data.
        if (info != null && info != StreamInfo.empty()) {
            String newLine = System.getProperty("line.separator");
            // Non-empty now-playing text goes under the item title after two line separators, so
            // "Radio" playing "Song" reads "Radio", a blank line, then "Song".
            this.trackInfoTitle = info.getNowPlaying().length() > 0 ? item.title + newLine + newLine + info.getNowPlaying() : item.title;
            String available = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            String currentListeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
            String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
            String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
            // Five lines: online status, current and unique listeners, peak, maximum, and bitrate.
            this.trackInfoShoutcast = available + newLine + currentListeners + newLine + peakListeners + newLine + maxListeners + newLine + bitrate;
        } else {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";

        this.trackInfoDescription = item.description;
    }

    /**
     * Result path for live-stream lookups. It clears the lookup state immediately, then on the
     * main thread removes the progress dialog, fills the fields and shows the info dialog.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        this.backgroundTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removing dialog 3 rather than dismissing it means the next showDialog(3)
                    // rebuilds it and calls onPrepareDialog, which is what starts a new lookup.
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Sets the shuffle mode on both playlists, redraws the icon and stores the mode. A null or
     * empty message skips the toast, which the options-menu path relies on.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            // Switching to SHUFFLE reorders the list at once; switching to SEQUENTIAL only changes
            // the stored mode.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist selected;
        if (this.audioService != null) {
            selected = this.audioService.getPlaylist();
        } else {
            selected = null;
        }
        if (selected != null) {
            selected.shuffleMode = shuffleMode;
            // The service's playlist is reshuffled here only when there is no activity playlist or
            // the two are not sameAs.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !selected.sameAs(this.playlist) : true)) {
                selected.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                // Stored as the enum name under "PLAYLIST_MODE". getShuffleMode reads it back with
                // valueOf, so the names must stay matching. commit writes synchronously.
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE keeps the icon's current drawable and tints it active. SEQUENTIAL and any other
     * value set the shuffle drawable and tint it inactive.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = ((ImageButton) findViewById(R.id.indicator_shuffle));
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    imageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * The service is updated first, then the activity playlist and the icon, and the mode is
     * stored under "REPEAT_MODE" for getRepeatMode. A null or empty message skips the toast.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable. OFF and ALL_TRACKS share the plain repeat drawable
     * and differ only in tint, inactive or active.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = ((ImageView) findViewById(R.id.indicator_repeat));
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which value. The cancel
     * listener covers back and taps outside.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener buttonListener,
                                  DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message);
        builder.setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * The pause button shows only while the service is playing this activity's playlist; in every
     * other case the play button shows. Buttons are looked up lazily in case onCreate could not
     * find them.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isCurrentPlaylist = isPlaying && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (isCurrentPlaylist) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (isCurrentPlaylist) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }

        }
    }

    /**
     * A null URI returns false, so a live item without a URI is never queried and goes straight to
     * empty stream info.
     */
    private boolean isNewStreamUri(String uri) {
        return uri != null && !uri.equals(this.lastBadStreamUri);
    }

    /**
     * First step when the app may not write system settings. OK opens the system screen for this
     * package with request code 50, and onActivityResult picks up the stored request from there.
     * Any other answer forgets it.
     */
    private void handleWriteSettingsPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        String explanation = getString(R.string.write_settings_permission_request);
        showChoiceDialog(explanation, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Gives the service a newly loaded playlist while keeping the service's position. If the
     * service plays some other playlist that matches neither the activity's playlist field nor the
     * new one, the method returns without changing the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logDebug();
                // The callers assign the playlist field before calling, so the index search below
                // runs only when the service's playlist is not sameAs that field.
                if (!servicePlaylist.sameAs(playlist)) {
                    if (!servicePlaylist.sameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.currentIndex();
                    // The service's index is kept only when it still points at the item the
                    // service is actually playing; otherwise the item is searched for in the new
                    // list.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.itemAt(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                // Falls back to matching by URI when the item itself is not found.
                                // For example, an item whose title changed in the reloaded file is
                                // still located by its URI.
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid, such as -1, leaves the new playlist's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state, so UI checks keep seeing a
                // playing or paused track as such.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty text is ignored. The shared Toast is created once with empty text and then has
     * its text replaced.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Tints the player controls. An argument of -1 means the active colour is taken from the
     * toolbar theme's primary colour; any other value becomes the active colour. The inactive
     * colour comes from the toolbar theme's accent through getAccentColor, given the active
     * colour, and stays equal to the active colour when no toolbar theme resolves.
     */
    private void applyThemeColors(int actionBackgroundColor) {
        if (actionBackgroundColor == -1) {
            int themeResId = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
            // With -1 and no toolbar theme, activeColor keeps its previous value.
            if (themeResId != 0) {
                actionBackgroundColor = ThemeAttributes.getPrimaryColor(ThemeAttributes.getThemeContext(this, themeResId));
                this.activeColor = actionBackgroundColor;
            }
        } else {
            this.activeColor = actionBackgroundColor;
        }

        this.inactiveColor = this.activeColor;
        int themeResId = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            int checkPrimaryColor = this.activeColor;
            Context themeContext = ThemeAttributes.getThemeContext(this, themeResId);
            this.inactiveColor = ThemeAttributes.getAccentColor(themeContext, checkPrimaryColor);
        }

        // Play, pause, title, times, previous and next take the active colour, while shuffle and
        // repeat start with the inactive tint until their update methods choose one.
        View view = findViewById(R.id.play);
        if (view != null) {
            ((ImageView) view).setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.pause);
        if (view != null) {
            ((ImageView) view).setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.track_title);
        if (view != null) {
            ((TextView) view).setTextColor(activeColor);
        }

        view = findViewById(R.id.time_current);
        if (view != null) {
            ((TextView) view).setTextColor(this.activeColor);
        }

        view = findViewById(R.id.prev);
        if (view != null) {
            ((ImageView) view).setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.next);
        if (view != null) {
            ((ImageView) view).setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            ((ImageView) view).setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            ((ImageView) view).setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.time_total);
        if (view != null) {
            ((TextView) view).setTextColor(this.activeColor);
        }

    }

    // / Context menu handling

    private void setAsSound(int trackIndex, int type) {
        // Third step of setting a tone, reached once permissions are in place. It needs mounted
        // external storage, a playlist, a valid index and an item that is not live; a ringtone
        // additionally needs telephony. Each failure shows its own long toast.
        String mediaState = Environment.getExternalStorageState();
        boolean mounted = Environment.MEDIA_MOUNTED.equals(mediaState);
        String toastText;
        if (mounted) {
            if (playlist != null) {
                AudioItem item = null;
                boolean validIndex = playlist.isValidIndex(trackIndex);
                if (validIndex) {
                    item = playlist.itemAt(trackIndex);
                }

                if (item != null) {
                    if (!item.type.isLive()) {
                        // hasTelephony also returns true when no TelephonyManager exists, so only
                        // a device reporting PHONE_TYPE_NONE blocks ringtones. Notification and
                        // alarm sounds skip this check.
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            // The item, the playlist folder and the RingtoneManager type travel to
                            // SetRingtoneService, which reports back by broadcast to
                            // SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.example.iamyoustraykids.musickpop.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.example.iamyoustraykids.musickpop.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.example.iamyoustraykids.musickpop.SetRingtoneService.RINGTONE_TYPE", type);
                            this.startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                this.getString(R.string.unable_to_set_live_stream, soundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    toastText = this.getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
                }
            } else {
                toastText = this.getString(R.string.error_no_playlist);
                Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
            }
        } else {
            toastText = this.getString(R.string.unable_to_set_no_external_storage, soundTypeName(type));
            Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the total-time view lazily and does nothing while it is missing.
     */
    private void setTotalTime(String formattedTime) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(formattedTime);
        }
    }

    /**
     * Plays one track. The activity playlist's current index is set, the item is taken from the
     * adapter, and when both the item and the service exist the service receives the playlist and
     * a play intent carrying the index. Without a service, only the index changes.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        AudioItem trackItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (trackItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
                    this.audioService.getClass());
            intent.putExtra("com.example.iamyoustraykids.musickpop.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Dropping the cached title view forces setTrackTitle to look it up again.
            this.titleView = null;
            // When not yet bound, the same intent also binds and serviceStarted is set so onStart
            // skips its own bind; the UI then refreshes in onServiceConnected instead of here.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }

        }

    }

    /**
     * Lazily finds the current-time view, which the blinker also uses.
     */
    private void setCurrentTime(String formattedTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(formattedTime);
        }

    }

    /**
     * Maps the RingtoneManager constants for ringtone (1), notification (2) and alarm (4) to their
     * labels. Any other value, 3 included, throws IllegalArgumentException; setAsSound only passes
     * the three valid types.
     */
    private String soundTypeName(int type) {
        int stringResource;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringResource = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringResource = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case RingtoneManager.TYPE_ALARM:
                stringResource = R.string.alarm_sound;
                break;
        }

        return getString(stringResource);
    }

    /**
     * statusText is stored before the view lookup, so the text is kept for saving even when the
     * title view is missing.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            titleView.setText(s);
        }
    }

    /**
     * Forgets a finished lookup, so a state save does not restore it.
     */
    static void resetTrackInfo(Audio447199 owner) {
        owner.backgroundTask = null;
        owner.pendingItem = null;
    }

    /**
     * The info dialog opens scrolled to the top.
     */
    static void prepareTrackInfoDialog(Audio447199 owner) {
        owner.trackInfoScrollY = 0;
    }

    /**
     * Fills an info dialog that already exists from the track info fields.
     */
    static void refreshTrackInfoViews(Audio447199 owner) {
        // onPrepareDialog fills the dialog only when showingTrackInfo is true and the content view
        // exists, so this does nothing otherwise.
        if (owner.trackInfoDialog != null) {
            owner.onPrepareDialog(2, owner.trackInfoDialog);
        }
    }

    // / AudioService broadcast receiver
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every action is ignored unless the service is playing this activity's playlist, so
            // broadcasts about another playlist never change this screen.
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.example.iamyoustraykids.musickpop.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.example.iamyoustraykids.musickpop.extra.STATE");
                    // valueOf throws when the state extra is missing or is not a PlaybackState
                    // name.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                    switch (playbackState) {
                        // Preparing shows the pause button and the service's title, and zeroes the
                        // bar and time before the new track starts.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTitle());
                            }

                            updatePlayPauseButtons(true);
                            resetBlinkTimer();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            break;
                        // The seek bar may have been dropped in onStop, so it is found again. The
                        // title is cleared unless it already shows no_track.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            resetBlinkTimer();

                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // updatePlayerUi sets the maximum and restarts the per-second progress
                        // updater.
                        case Playing:
                            updatePlayerUi();
                            updatePlayPauseButtons(true);
                            resetBlinkTimer();
                            break;
                        // Paused keeps the time on screen but blinking until the next state change
                        // resets it.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }

                    // Rows are redrawn after every state change so the list highlight follows the
                    // service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.example.iamyoustraykids.musickpop.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra reads as 0.
                        int seekPosition = intent.getIntExtra("com.example.iamyoustraykids.musickpop.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormat.format(seekPosition));
                    }
                } else if ("com.example.iamyoustraykids.musickpop.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.example.iamyoustraykids.musickpop.extra.NOW_PLAYING_TEXT");
                    // Empty or missing text becomes no_track. Non-empty text is blanked when the
                    // service is stopped and a real title is already showing.
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = getString(R.string.no_track);
                    }

                    setTrackTitle(nowPlayingText);
                } else if (!"com.example.iamyoustraykids.musickpop.broadcast.TRACK_CHANGED".equals(action)
                        && "com.example.iamyoustraykids.musickpop.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.example.iamyoustraykids.musickpop.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }

        }
    }

    // / AudioCache service broadcast receiver
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // The loaded cache arrives after the connection's sync, so it is synced again
            syncCache();
        }
    }

    /**
     * Starts a new sync without cancelling the previous task. The task reads this activity's
     * fields from its background thread, and onStop cancels only the current one.
     */
    private void syncCache() {
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    // / PlaylistManager service broadcast receiver
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Handles every playlist manager broadcast. A load or expand replaces the activity's
            // playlist with the manager's static loaded playlist and reapplies the stored modes.
            final String action = intent.getAction();
            if ("com.example.iamyoustraykids.musickpop.Audio447199.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced. It is false when there is no service
                // or the service holds a playlist that differs from the old one, and true when the
                // service has no playlist at all.
                boolean playing = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().sameAs(playlist)) {
                    playing = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the result over through a static field rather than the intent.
                Playlist loadedPlaylist = Audio447199_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored modes override whatever modes the file contained.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded playlist is saved straight back, which also republishes it as the
                    // manager's loaded playlist.
                    savePlaylist();

                    // The service receives the new instance whenever it was playing the old one,
                    // or had nothing.
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.example.iamyoustraykids.musickpop.Audio447199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable file, so the playlist is rebuilt from resources; PLAYLIST_EXPANDED
                // follows once the manager has finished.
                expandPlaylist();
            } else if ("com.example.iamyoustraykids.musickpop.Audio447199.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().sameAs(playlist)) {
                    playing = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio447199_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.example.iamyoustraykids.musickpop.Audio447199.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.example.iamyoustraykids.musickpop.Audio447199.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.example.iamyoustraykids.musickpop.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Stores list and player state in this activity's own preferences (getPreferences), separate
     * from the shared mode preferences. listIndex is the first fully visible row, or 0 when none
     * is, and refreshPlaylistView scrolls back to it.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topIndex == RecyclerView.NO_POSITION) {
                topIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", topIndex);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.currentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF. Because that default always yields a value,
     * the fallbacks to the playlist and the service apply only when getSharedPreferences returns
     * null. A stored name that is not a RepeatMode makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup for the shuffle mode, defaulting to SEQUENTIAL, with the same fallbacks and the
     * same throw on an unknown stored name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Asks the manager to rebuild the playlist from the track resource arrays and to save it
     * afterwards. It first publishes an empty playlist carrying this screen's name, id and stored
     * modes as the manager's loaded playlist, then starts the refresh animation. The result
     * arrives as PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.example.iamyoustraykids.musickpop.Audio447199.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio447199_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio447199/playlist_872495_679314_447199";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.id = this.getClass().getName();
        Audio447199_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.example.iamyoustraykids.musickpop.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio447199_track_files);
        intent.putExtra("com.example.iamyoustraykids.musickpop.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio447199_track_titles);
        intent.putExtra("com.example.iamyoustraykids.musickpop.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio447199_track_descriptions);
        intent.putExtra("com.example.iamyoustraykids.musickpop.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio447199_track_types);
        intent.putExtra("com.example.iamyoustraykids.musickpop.PlaylistManager.extra.FILENAME", "Audio447199_playlist.json");
        intent.putExtra("com.example.iamyoustraykids.musickpop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Shows the current playlist, creating the adapter the first time and passing later playlists
     * to it. It then restores the saved scroll position and handles any pending auto-play. Without
     * a RecyclerView it does nothing.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this,
                    this, this, playlist,
                    R.layout.audio_list_row_audio447199));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        int listIndex = 0;
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);
            // The scroll is restored only when saved preferences exist; a missing key reads as the
            // top row.
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        // Pending plays wait for a connected service; without one, both flags are left for
        // onServiceConnected to consume.
        if (playlist != null) {
            if (audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    boolean isSamePlaylist = playlist.sameAs(audioService.getPlaylist());
                    // Reads as isActive, or (isPaused and not the same playlist). So a track
                    // paused on another playlist is replaced, while a track paused on this
                    // playlist stays paused.
                    if (audioService.isActive() || audioService.isPaused() && !isSamePlaylist) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                } else if (startPlaybackPending) {
                    boolean isSamePlaylist = playlist.sameAs(audioService.getPlaylist());
                    if (audioService.isActive() || audioService.isPaused() && !isSamePlaylist) {
                        playTrack(0);
                    }

                } else {
                    // Nothing was pending, so startPlaybackPending is left unchanged.
                    return;
                }

                // Reached only when a request was pending, which is cleared whether or not it
                // played.
                startPlaybackPending = false;
            }
        }
    }

    /**
     * Preferences shared under one fixed name, holding the shuffle and repeat modes, unlike the
     * activity-scoped preferences in savePlaybackState.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.example.iamyoustraykids.musickpop.AudioActivity", MODE_PRIVATE);
    }

    /**
     * True only when a service exists, this activity has a playlist, and the service's playlist is
     * sameAs it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist());
    }

    /**
     * Below Android M no permission is needed to write settings, so the write-settings step is
     * skipped there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Returns true when the device has a phone radio, and also when no TelephonyManager is
     * returned.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Swaps a spinning ProgressBar into the refresh item. When the item does not exist yet,
     * refreshInProgress stays true so onCreateOptionsMenu can start the animation once the item is
     * created.
     */
    private void startRefreshAnimation() {
        if (this.refreshItem != null) {
            this.refreshItem.setActionView(new ProgressBar(this));
        }

        this.refreshInProgress = this.refreshItem == null;
    }

    /**
     * Restores the refresh item's normal icon and clears the deferred request, so a later menu
     * creation does not restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            this.refreshItem.setActionView(null);
        }

        this.refreshInProgress = false;
    }

    /**
     * Rebuilds the player controls from the service. When the service plays this playlist, the bar
     * tracks the loaded track and allows seeking. Otherwise every control is reset to its idle
     * placeholder and the list is redrawn.
     */
    private void updatePlayerUi() {

        seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // A title set by broadcasts is kept; the service's title is written only when
                    // none is showing yet or the placeholder is.
                    if (titleView == null || statusText == null || statusText.equals(this.getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTitle());
                    }

                    int position = audioService.getPosition();
                    String str;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        str = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        str = "0:00";
                    }
                    setCurrentTime(str);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    // The per-second updater is started only while audio is actually playing;
                    // paused or stopped tracks keep a still bar.
                    if (audioService.isPlaying()) {
                        this.seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Installed on each call. User drags seek the service only while it plays this
                // playlist, but the time label follows the drag either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                // Without a service or with another playlist active, the bar is disabled and the
                // title falls back to no_track.
                this.seekBar.setEnabled(false);
                seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);

                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));

                this.resetBlinkTimer();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }
        }
    }

    // / Miscellaneous methods

    private void savePlaylist() {
        // The activity's playlist is published as the manager's loaded playlist before SAVE
        // starts, because the intent carries only the file name.
        Intent intent = new Intent("com.example.iamyoustraykids.musickpop.Audio447199.PlaylistManager.action.SAVE", null, this,
                Audio447199_PlaylistManager.class);
        intent.putExtra("com.example.iamyoustraykids.musickpop.PlaylistManager.extra.FILENAME", "Audio447199_playlist.json");
        Audio447199_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Starts the blinking time shown while paused.
     */
    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Does nothing until the time view exists. Otherwise it stops the blinking and makes the time
     * visible again, so the blinker never leaves it hidden.
     */
    private void resetBlinkTimer() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.reset();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // / TrackAdapter.TrackClickListener

    @Override
    public final void onTrackSelected(int trackIndex) {
        // Negative indices, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (trackIndex < 0) {
            return;
        }

        this.playTrack(trackIndex);
        eventName();
        this.getActivityTitleForAnalytics();
    }

    // / TrackAdapter.TrackMenuListener

    @Override
    public final void onTrackContextMenu(ContextMenu menu, int trackIndex) {
        // Builds a track's long-press menu. Each entry's group id names the action (6 info, 1
        // ringtone, 2 notification, 3 alarm, 4 share) and its item id carries the track index,
        // which is how onContextItemSelected decodes the choice. Invalid indices get an empty
        // menu.
        if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
            AudioItem item = this.playlist.itemAt(trackIndex);
            if (item != null) {
                String itemTitle = item.title;
                // The info entry is added only when the item exists; otherwise the menu keeps its
                // generic header.
                menu.setHeaderTitle(itemTitle).add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires telephony, matching the check in setAsSound.
            if (this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }

        }
    }

    // / AndromoActivity methods

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed screen type reported to analytics.
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio447199_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent screen counts as reachable only under the "material" theme.
        return themeChecker.isTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into the same layout that onCreate also fills.
        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    // / Activity methods

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code used when opening the write-settings screen. If the permission is now
        // granted, the stored tone request continues to the storage check with the same code and
        // index; otherwise it is forgotten.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.handleStoragePermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the controls and list, restores the saved dialog and refresh state, then either
        // asks the manager for the playlist or builds it directly from resources, and finally
        // applies the theme colours.
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio447199_activity_title);
        // NO_ID keeps the inflated layout's own id, which onToolbarSwatchReady later looks up as
        // R.id.music_controls.
        ViewStub controlsStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controlLayout = controlsStub.inflate();
            if (controlLayout == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // A fixed size lets RecyclerView skip relayout of the list itself when only row contents
        // change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.accentColor == -1) {
            this.accentColor = AppInfo.getAccentColor(this);
        }

        // The local flag is true also when a lookup was in progress, even if the dialog itself was
        // not yet showing.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Restored under the same key onSaveInstanceState writes.
            this.lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                showingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                // Restoring the title through setTrackTitle also writes it to the view when the
                // view is present.
                this.setTrackTitle(statusText);
            }
            // Lets onCreateOptionsMenu restart a refresh animation that was running before
            // recreation.
            this.refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // A missing extra reads as -1, meaning no auto-play.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        this.startPlaybackPending = false;
        // When the manager is idle, the playlist is requested or built now; when it is busy, its
        // broadcast will bring the playlist once onStart registers the receiver.
        if (!Audio447199_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.canExpand(this,
                    R.array.Audio447199_track_types, R.array.Audio447199_track_files);
            // Expandable playlists come from the saved file, and the menu gets its refresh item.
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge = DateUtils.DAY_IN_MILLIS;
                // A day is the usual limit on the age of a saved playlist file.
                // When the track-info dialog is being restored, 0 is passed instead.
                if (this.showingTrackInfo || showingTrackInfo) {
                    maxAge = 0L;
                }
                loadPlaylistFile(maxAge);
            } else {
                // Non-expandable playlists are built directly from the resource arrays with the
                // stored modes and shown at once.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Audio447199/playlist_872495_679314_447199";
                Playlist.Builder resourceBuilder = builder.withResources(this, R.array.Audio447199_track_files,
                        R.array.Audio447199_track_titles, R.array.Audio447199_track_descriptions,
                        R.array.Audio447199_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                resourceBuilder.id = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshPlaylistView();
            }
        } else {
            // After recreation the restored flags are kept; only a fresh start computes them. A
            // running expansion restarts the spinner.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.canExpand(this,
                        R.array.Audio447199_track_types, R.array.Audio447199_track_files);
            }

            if (Audio447199_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // Volume keys change the music stream while this screen is showing.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);

        // Assumes the window service is present; only the display is checked for null.
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.initialRotation = display.getRotation();
        }

        // -1 makes the colours come from the toolbar theme until the toolbar swatch reports a
        // colour.
        this.applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 2 is the track info dialog and id 3 the progress dialog shown during a lookup. These
        // managed dialogs are created once per id and reused until removeDialog drops them.
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The content view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll.
                trackInfoView =
                        inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear the flag, so a later recreation does not reopen
                        // the dialog.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                return trackInfoDialog = builder.create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and discards its item, so no
                // info dialog follows.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(
                            final DialogInterface dialog) {
                        if (backgroundTask != null) {
                            backgroundTask.cancel(true);
                            backgroundTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }

                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Each showDialog call arrives here. For id 2 it copies the track info fields into the
        // view. For id 3 it starts the lookup for pendingItem, so showing the progress dialog is
        // what launches the background task.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows track_has_no_title instead.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream status and description each follow the same rule:
                // the heading, the divider and the text show only when the value is non-empty, and
                // all three are hidden otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll is reapplied only inside the description branch, which
                        // is the one branch that also returns early.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the layout is done
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Id 3 picks the lookup by item kind: a stream info query for live items, a metadata
            // read from the app's assets for asset items, and a remote metadata fetch for the
            // rest.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLive()) {
                    // Live streams are queried only when their URI differs from lastBadStreamUri.
                    // Otherwise the dialog opens at once with empty stream info.
                    if (isNewStreamUri(item.uri)) {
                        this.pendingItem = item;
                        // The callback object receives both the activity and the item, and the
                        // running task is stored so cancelling or destroying can stop it.
                        StreamInfoLoader shoutcastTask = new StreamInfoLoader(new Audio447199TrackLoadCallback(this, item));
                        backgroundTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    // A URI already marked bad skips the query; fillTrackInfo then shows just the
                    // title and description.
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                this.pendingItem = item;
                // Runs when metadata arrives. It clears the lookup state at once, then on the main
                // thread swaps the progress dialog for the info dialog.
                MetadataTask.Listener metadataListener = new MetadataTask.Listener() {
                    @Override
                    public void onMetadata(final String title, final String album, final String artist, final String year) {
                        backgroundTask = null;
                        pendingItem = null;
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                                // An empty or missing fetched title falls back to the playlist
                                // title, while album, artist and year are taken as they came.
                                trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                trackInfoAlbum = album;
                                trackInfoArtist = artist;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        });
                    }
                };
                // Asset paths are folder plus "/" plus the item URI when the playlist has a
                // folder, so folder "audio" and URI "a.mp3" open "audio/a.mp3"; with no folder the
                // URI is used alone.
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                    backgroundTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = playlist.folder;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        backgroundTask = null;
                        this.pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio447199FallbackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                // Any item that is neither live nor an asset is fetched by its URI.
                RemoteMetadataTask remoteTask = new RemoteMetadataTask(metadataListener);
                backgroundTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // Without an item there is nothing to look up, so the progress dialog is removed
            // again.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Stops a running lookup so its result cannot reach a destroyed activity.
        if (this.backgroundTask != null) {
            this.backgroundTask.cancel(true);
            this.backgroundTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle and repeat menu entries that match the stored modes each time the
        // menu opens.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        SubMenu subMenu;
        MenuItem optionItem;

        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                optionItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);

                if (optionItem != null) {
                    optionItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF and any unlisted mode check the repeat-off entry.
                int optionId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        optionId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        optionId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                optionItem = subMenu.findItem(optionId);
                if (optionItem != null) {
                    optionItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from handleStoragePermission. A grant sets the tone for the stored
        // track index; a refusal or an empty result does nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Cleared for every code, including those passed to super.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists, resumes ads and reloads according to the manager's recorded
        // status: EXPANDED runs the expansion again, SAVED loads the file with a one-day age
        // limit.
        if (this.playlistExpandable) {
            AdManager.resumeAds();

            PlaylistStatus playlistStatus = Audio447199_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the activity is being kept across a configuration change.
        this.retainingForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Every key written here is read back in onCreate, so the names on both sides must stay
        // the same.
        super.onSaveInstanceState(outState);

        // Saving the pending item lets the recreated activity count the lookup as the dialog
        // showing.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadStreamUri);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        // The live scroll is read only while the info dialog is showing; otherwise the last stored
        // value is not saved.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Binds the player once per start. serviceStarted blocks a second bind while the first is
        // pending, and onStop resets it.
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent("com.example.iamyoustraykids.musickpop.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.example.iamyoustraykids.musickpop.extra.PLAYER_TYPE", 0);
            this.bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache binding is requested whenever cacheBound is still false.
        if (!cacheBound) {
            this.bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when missing, and onStop unregisters and
        // nulls them, so exactly one of each is active while the screen is started.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.iamyoustraykids.musickpop.broadcast.STATE_CHANGED");
            filter.addAction("com.example.iamyoustraykids.musickpop.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.iamyoustraykids.musickpop.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.iamyoustraykids.musickpop.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.iamyoustraykids.musickpop.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new Audio447199.AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.iamyoustraykids.musickpop.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.iamyoustraykids.musickpop.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.iamyoustraykids.musickpop.Audio447199.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.example.iamyoustraykids.musickpop.Audio447199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.example.iamyoustraykids.musickpop.Audio447199.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.example.iamyoustraykids.musickpop.Audio447199.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.example.iamyoustraykids.musickpop.Audio447199.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audio447199.PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        if (this.cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.iamyoustraykids.musickpop.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheServiceReceiver = new Audio447199.AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheServiceReceiver, filter);
        }

        // Until the player connects, this shows the idle placeholders; onServiceConnected
        // refreshes again.
        this.updatePlayerUi();
    }

    @Override
    protected void onStop() {
        // Saves an expandable playlist unless the manager is already saving, cancels the cache
        // sync, then releases both bindings and all four receivers registered in onStart.
        super.onStop();

        if (this.playlistExpandable && !Audio447199_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if (cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // serviceStarted is reset together with the binding so the next onStart binds again. A
        // binding still waiting for its connection is released too.
        if (this.serviceBound || this.serviceStarted) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceStarted = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if (this.audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (this.cacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        // Cached views are dropped so later code looks them up again.
        this.titleView = null;
        this.seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleTextColor) {
        // -1 means no swatch colour, in which case the controls keep their background.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controlLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(this.toolbarColor);
            }

        }

        // The toolbar title colour becomes the controls' active colour; -1 makes it come from the
        // theme.
        this.applyThemeColors(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onClick(View v) {
        // Handles the control buttons. Play, pause and stop go to the service; previous and next
        // move either the service or just the local selection; the two indicators cycle the stored
        // modes.
        if (v != null) {
            int id = v.getId();
            Intent intent;
            if (id == R.id.play) {
                // Play hands the service this playlist and its current index, or 0 when there is
                // no playlist. Without a service nothing happens.
                if (audioService != null) {
                    audioService.setPlaylist(this.playlist);
                    audioService.startIndex = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    int trackIndex = this.playlist != null ? this.playlist.currentIndex() : 0;
                    intent.putExtra("com.example.iamyoustraykids.musickpop.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.example.iamyoustraykids.musickpop.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    eventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist it moves the track; otherwise only the
                // local selection moves and the list redraws.
                if (this.isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPrevAction(), null, this,
                            audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    Playlist.AdvanceReason reason = Playlist.AdvanceReason.MANUAL;
                    this.playlist.advance(reason);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
                    String toastTxt = this.getString(R.string.audio_shuffle_is_on);
                    this.applyShuffleMode(shuffle, toastTxt);
                } else {
                    Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                    String toastTxt = this.getString(R.string.audio_shuffle_is_off);
                    this.applyShuffleMode(shuffle, toastTxt);
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        String toastText = this.getString(R.string.repeating_current_song);
                        this.applyRepeatMode(repeatMode, toastText);
                        return;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        toastText = this.getString(R.string.repeating_all_songs);
                        this.applyRepeatMode(repeatMode, toastText);
                        return;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        toastText = this.getString(R.string.repeat_is_off);
                        this.applyRepeatMode(repeatMode, toastText);
                        return;
                }
            }
        }

    }

    // / Overridden methods for handling context menu selections

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Decodes a context-menu choice: the item id is the track index and the group id is the
        // action. Group 6 opens the info lookup, 1 to 3 set tones, 4 shares, and 11 to 19 are
        // cache and playback actions that onTrackContextMenu does not add. An item id of -1 goes
        // to super.
        Intent intent = null;
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            int type = item.getGroupId();
            if (type != 6) {
                switch (type) {
                    case 1:
                        // A tone request first checks write-settings permission and then storage;
                        // either step may stop at a dialog and resume through a callback.
                        if (this.ringtoneEnabled) {
                            if (this.canWriteSettings()) {
                                this.handleStoragePermission(1, trackIndex);
                            } else {
                                this.handleWriteSettingsPermission(1, trackIndex);
                            }

                            return true;
                        }
                        break;
                    case 2:
                        if (this.notificationEnabled) {
                            if (this.canWriteSettings()) {
                                this.handleStoragePermission(2, trackIndex);
                            } else {
                                this.handleWriteSettingsPermission(2, trackIndex);
                            }

                            return true;
                        }
                        break;
                    case 3:
                        if (this.alarmEnabled) {
                            if (this.canWriteSettings()) {
                                this.handleStoragePermission(3, trackIndex);
                            } else {
                                this.handleWriteSettingsPermission(3, trackIndex);
                            }

                            return true;
                        }
                        break;
                    case 4:
                        if (this.shareEnabled) {
                            int message;
                            if (this.playlist != null) {
                                AudioItem audioItem = this.playlist.itemAt(trackIndex);
                                if (audioItem != null) {
                                    String trackInfo = this.describeTrack(audioItem);
                                    // Falls back to the app name when the description came out
                                    // empty.
                                    if (trackInfo.length() == 0) {
                                        trackInfo = AppInfo.getAppName(this, this.accentColor);
                                        trackInfo = this.getString(R.string.listening_to, trackInfo);
                                    }

                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                                } else {
                                    message = R.string.error_could_not_get_selected_item;
                                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                message = R.string.error_no_playlist;
                                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            }

                            // When no share intent was built, a toast has already been shown, and
                            // the method still returns true at the end.
                            if (intent != null) {
                                this.startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        switch (type) {
                            // Download and play: only cacheable, non-live items qualify. A
                            // PendingIntent to play this track once cached is built, carrying the
                            // playlist id, the manager prefix, the title and a second
                            // PendingIntent that reloads the playlist file.
                            case 11:
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.itemAt(trackIndex);
                                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                                        // Each PendingIntent takes its own request code from
                                        // NotificationIds, so it does not match and reuse an
                                        // earlier one.
                                        int notificationId = NotificationIds.nextId();
                                        Playlist currentPlaylist = this.playlist;
                                        String title = audioItem.title;
                                        Intent playIntent = new Intent("com.example.iamyoustraykids.musickpop.audio.action.PLAY",
                                                null, this, AudioService.class);
                                        playIntent.putExtra("com.example.iamyoustraykids.musickpop.extra.TRACK_INDEX", trackIndex);
                                        playIntent.putExtra("com.example.iamyoustraykids.musickpop.extra.PLAYER_TYPE", 0);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.example.iamyoustraykids.musickpop.extra.PLAYLIST_ID",
                                                    currentPlaylist.id);
                                        }

                                        playIntent.putExtra("com.example.iamyoustraykids.musickpop.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio447199_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.example.iamyoustraykids.musickpop.extra.TITLE", title);
                                        }

                                        Intent loadIntent = Audio447199_PlaylistManager.createLoadIntent(this,
                                                "Audio447199_playlist.json");
                                        playIntent.putExtra("com.example.iamyoustraykids.musickpop.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));
                                        PendingIntent playAction = PendingIntent.getService(this, notificationId, playIntent, 0);
                                        if (playAction != null) {
                                            // The bound cache service is called directly;
                                            // otherwise a DOWNLOAD intent carries the URI and the
                                            // play action.
                                            if (cacheService != null) {
                                                cacheService.download(audioItem.uri, false, true, playAction);
                                            } else {
                                                intent = new Intent("com.example.iamyoustraykids.musickpop.AudioCache.action.DOWNLOAD",
                                                        null, this.getApplicationContext(), AudioCacheService.class);
                                                intent.putExtra("com.example.iamyoustraykids.musickpop.extra.FROM_URI", audioItem.uri);
                                                intent.putExtra("com.example.iamyoustraykids.musickpop.extra.AUTOPLAY", true);
                                                intent.putExtra("com.example.iamyoustraykids.musickpop.extra.AUTOPLAY_INTENT", playAction);
                                                this.startService(intent);
                                            }
                                            eventName();
                                            this.getActivityTitleForAnalytics();
                                            return true;
                                        }
                                        // A null play action leaves only a toast, and the choice
                                        // still counts as handled.
                                        Toast.makeText(this,
                                                R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break;
                            // Queues a download without auto-play, under the same cacheable and
                            // non-live rule.
                            case 12:
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.itemAt(trackIndex);
                                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                                        if (cacheService != null) {
                                            cacheService.enqueueDownload(audioItem.uri);
                                        } else {
                                            intent = new Intent("com.example.iamyoustraykids.musickpop.AudioCache.action.DOWNLOAD",
                                                    null, this.getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("com.example.iamyoustraykids.musickpop.extra.FROM_URI", audioItem.uri);
                                            intent.putExtra("com.example.iamyoustraykids.musickpop.extra.AUTOPLAY", false);
                                            this.startService(intent);
                                        }

                                        return true;
                                    }
                                }
                                break;
                            // Cancelling a download needs the bound cache service; without it the
                            // choice falls through to the final return.
                            case 13:
                                if (this.playlist != null && cacheService != null) {
                                    AudioItem audioItem = this.playlist.itemAt(trackIndex);
                                    if (audioItem != null) {
                                        cacheService.cancelDownload(audioItem.uri);
                                        return true;
                                    }
                                }
                                break;
                            case 14:
                            // Both groups simply play the chosen track.
                            case 15:
                                this.playTrack(trackIndex);
                                eventName();
                                this.getActivityTitleForAnalytics();
                                return true;
                            // Pauses only when the service is playing this playlist at exactly
                            // this index.
                            case 16:
                                if (audioService != null && this.playlist != null) {
                                    boolean samePlaylist = this.playlist.sameAs(audioService.getPlaylist());
                                    if (samePlaylist && this.playlist.isPlayingIndex(trackIndex)) {
                                        audioService.startIndex = 0;
                                        audioService.setAutoStart(false);
                                        intent = new Intent(audioService.getPauseAction(), null,
                                                this, audioService.getClass());
                                        this.startService(intent);
                                        return true;
                                    }
                                }
                                break;
                            // Stops under the same rule as pause.
                            case 17:
                                if (audioService != null && this.playlist != null) {
                                    boolean samePlaylist = this.playlist.sameAs(audioService.getPlaylist());
                                    if (samePlaylist && this.playlist.isPlayingIndex(trackIndex)) {
                                        audioService.startIndex = 0;
                                        audioService.setAutoStart(false);
                                        intent = new Intent(audioService.getStopAction(), null,
                                                this, audioService.getClass());
                                        this.startService(intent);
                                        return true;
                                    }
                                }
                                break;
                            // Restarts from zero. The playing track also seeks to 0; for any other
                            // track only its cache progress is reset, which needs the cache
                            // service.
                            case 18:
                                if (audioService != null && this.playlist != null) {
                                    boolean cacheChanged = false;
                                    boolean samePlaylist = this.playlist.sameAs(audioService.getPlaylist());
                                    if (samePlaylist && this.playlist.isPlayingIndex(trackIndex)) {
                                        audioService.startIndex = 0;
                                        audioService.setAutoStart(false);
                                        audioService.seekTo(0);
                                        if (cacheService != null) {
                                            cacheService.setCacheProgress(this.playlist.uriAt(trackIndex), 0);
                                        }

                                        cacheChanged = true;
                                    } else if (cacheService != null) {
                                        cacheService.setCacheProgress(this.playlist.uriAt(trackIndex), 0);
                                        cacheChanged = true;
                                    }

                                    if (cacheChanged) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        }

                                        return true;
                                    }
                                }
                                break;
                            // Deletes the cached copy, through the bound service or by intent.
                            case 19:
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.itemAt(trackIndex);
                                    if (audioItem != null) {
                                        if (cacheService != null) {
                                            cacheService.deleteCached(audioItem.uri);
                                        } else {
                                            intent = new Intent("com.example.iamyoustraykids.musickpop.AudioCache.action.DELETE",
                                                    null, this.getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("com.example.iamyoustraykids.musickpop.extra.FROM_URI", audioItem.uri);
                                            this.startService(intent);
                                        }

                                        return true;
                                    }
                                }
                                break;
                            // Unknown groups go to super.
                            default:
                                return super.onContextItemSelected(item);
                        }
                }
            } else if (this.playlist != null) {
                AudioItem audioItem = this.playlist.itemAt(trackIndex);
                if (audioItem != null) {
                    this.pendingItem = audioItem;
                    this.showDialog(3);
                }
            }

            // Reached by the info action and by every fall-through; all count as handled.
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    // / Options menu methods

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share action is always shown as an icon when enabled, and the refresh item is kept
        // only when needRefreshAction holds. A refresh requested before the menu existed starts
        // its animation here.
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (!this.needRefreshAction) {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        } else {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshInProgress) {
                this.startRefreshAnimation();
            }
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unhandled items go to super. The shuffle entries leave itemHandled false, so super sees
        // them as well.
        boolean itemHandled = false;

        Playlist.ShuffleMode shuffleMode = null;
        Playlist.RepeatMode repeatMode = null;
        int id = item.getItemId();
        int message;
        String shareText;
        String trackInfo;
        Intent intent;
        switch (id) {
            case R.id.goto_current_track:
                // This entry always reports that there is no current track.
                message = R.string.no_current_track;
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                itemHandled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expansion so refreshPlaylistView can return
                // to it.
                this.savePlaybackState();
                this.expandPlaylist();
                eventName();
                this.getActivityTitleForAnalytics();
                itemHandled = true;
                break;
            case R.id.share:
                trackInfo = "";
                // Share text comes from the service's loaded track, plus its URI when remote;
                // otherwise from the playlist's current item through describeTrack; and, when
                // still empty, from the app name.
                if (this.audioService != null && this.audioService.isTrackLoaded()) {
                    shareText = this.audioService.getTitle();
                    if (shareText != null && shareText.length() > 0 && !shareText.equals(this.getString(R.string.no_track))) {
                        trackInfo = this.getString(R.string.listening_to, shareText);
                    }

                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (trackInfo.length() > 0) {
                            trackInfo = trackInfo + " ";
                        }

                        trackInfo = trackInfo + audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.currentIndex() != -1) {
                    trackInfo = this.describeTrack(this.playlist.currentItem());
                }

                if (trackInfo.length() == 0) {
                    shareText = AppInfo.getAppName(this, this.accentColor);
                    trackInfo = this.getString(R.string.listening_to, shareText);
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                this.startActivity(intent);
                itemHandled = true;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.applyShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.applyShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat entries are applied only when a playlist exists.
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    this.applyRepeatMode(repeatMode, null);
                    itemHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.applyRepeatMode(repeatMode, null);
                    itemHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.applyRepeatMode(repeatMode, null);
                    itemHandled = true;
                }
                break;
            // Stop sends the service's stop action and is handled even when no service is bound.
            case R.id.stop: {
                trackInfo = null;
                if (audioService != null) {
                    trackInfo = audioService.getStopAction();
                    intent = new Intent(trackInfo, null, this,
                            audioService.getClass());
                    startService(intent);
                }
                itemHandled = true;
                break;
            }
            default:
                itemHandled = false;
        }

        if (!itemHandled) {
            boolean handled = super.onOptionsItemSelected(item);
            if (handled) {
                itemHandled = true;
            }
        }

        return itemHandled;
    }

    // / Inner classes

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.example.iamyoustraykids.musickpop.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.example.iamyoustraykids.musickpop.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Brings the cache states of the playlist items in line with the cache service
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set by syncCache before execute. doInBackground reads the activity's fields from the
         * background thread, and onPostExecute redraws its list.
         */
        Audio447199 activity;

        @Override
        protected final Boolean doInBackground(Void[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Queued downloads are only re-enqueued while a network connection is reported.
                boolean isConnected = NetworkChecker.isConnected();
                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.sameAs(activity.audioService.getPlaylist());
                    // For another playlist, the empty item makes isSameTrack false for every row,
                    // so no row counts as playing.
                    AudioItem currentItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.itemAt(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlaying = item.isSameTrack(currentItem);
                            if (activity.cacheService.containsCache(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    // A pinned item whose file is gone is unpinned; a downloaded
                                    // item is pinned while its file is there, else reset to NONE.
                                    boolean fileExists = activity.cacheService != null && cacheItem.path != null
                                            && cacheItem.path.length() > 0 && new File(activity.cacheService.getCachePath(uri)).exists();
                                    if (!fileExists) {
                                        activity.cacheService.setCachePinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean fileExists = activity.cacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 && new File(activity.cacheService.getCachePath(uri)).exists();
                                    if (fileExists) {
                                        activity.cacheService.setCachePinned(uri, true);
                                    } else {
                                        activity.cacheService.setCacheStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheStatus cacheState = cacheItem.state;
                                // Queued items that are cacheable and not live are enqueued again.
                                if (isConnected && cacheState == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        activity.cacheService.enqueueDownload(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheStatus.PLAYING || cacheState == CacheItem.CacheStatus.STREAMING) {
                                    if (!isPlayingThisPlaylist || !isPlaying) {
                                        activity.cacheService.setCacheStatus(uri, CacheItem.CacheStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; a stopped track keeps its status.
                            if (isPlayingThisPlaylist && isPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    activity.cacheService.setCacheStatus(uri,
                                            activity.audioService.isStreaming() ?
                                                    CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setCacheStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player, only pins and downloaded files are fixed.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.itemAt(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.containsCache(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    boolean fileExists = activity.cacheService != null && cacheItem.path != null
                                            && cacheItem.path.length() > 0 && new File(activity.cacheService.getCachePath(uri)).exists();
                                    if (!fileExists) {
                                        activity.cacheService.setCachePinned(uri, false);
                                    } else {
                                        // A pinned item whose file exists needs no change and does
                                        // not mark the result.
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean fileExists = activity.cacheService != null && cacheItem.path != null
                                            && cacheItem.path.length() > 0 && new File(activity.cacheService.getCachePath(uri)).exists();
                                    if (fileExists) {
                                        activity.cacheService.setCachePinned(uri, true);
                                    } else {
                                        activity.cacheService.setCacheStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                } else {
                                    // Entries that are neither pinned nor downloaded are left
                                    // alone.
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // The list is redrawn only when the task was not cancelled and some entry changed.
            if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
