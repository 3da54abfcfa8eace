/*
 * Holds an ordered track list with a current index (-1 means none) and, in shuffle mode, a
 * separate play order of indices. previous and advance work on positions in that order and map
 * them back to indices, redrawing the order whenever it is missing or its size no longer matches.
 * Builder turns the app's string arrays into tracks as they stand. PlaylistBuilder also fetches
 * each .m3u or .pls address and splices in its tracks; it blocks on the network and can be
 * cancelled from another thread through volatile flags. PlaylistStorage writes all fields and
 * tracks to a private JSON file and rebuilds a playlist from it, tracking its progress in a state
 * field.
 */
package com.torravex.iamyoustraykids.musickpop;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * An ordered list of tracks with a current track, shuffle and repeat modes. Tracks in shuffle
 * mode follow a shuffled play order; the list itself keeps its order.
 */
public class Playlist {
    private static final String TAG = "Playlist";

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /**
     * Only AUTOMATIC exists, so a saved file naming any other source fails in readPlaylist.
     */
    public enum PlaylistSource { AUTOMATIC }

    public String id;
    public String name;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public String author;
    public String category;
    public String coverUrl;
    public String description;
    public String album;
    /** The assets folder the playlist's asset files live in. */
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Only isPlayingIndex reads this; any state other than Stopped counts as playing.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Kept as the list given to the constructor; Builder passes a fresh copy.
     */
    private final List<AudioItem> items;
    /**
     * A permutation of item indices, null until first needed; its position 0 holds the track that
     * was current when it was drawn.
     */
    private List<Integer> shuffleOrder;
    /**
     * -1 means no current track; setCurrentIndex keeps it either -1 or a valid index.
     */
    private int current = -1;

    /**
     * folder is whatever comes before the last '/' of the name, so "a/b/c" gives "a/b", while a
     * name with no slash, or with one only at its start, gives "".
     */
    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.items = items;
        // The name starts with the assets folder, for example "Audio447199/playlist_1".
        this.folder = name != null && name.lastIndexOf('/') > 0 ? name.substring(0, name.lastIndexOf('/')) : "";
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem itemAt(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String uriAt(int index) {
        AudioItem item = itemAt(index);
        return item != null ? item.uri : null;
    }

    public int currentIndex() {
        return current;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index, for example one restored from a file with fewer tracks, clears
        // the current track instead of keeping a bad value.
        current = isValidIndex(index) ? index : -1;
    }

    public AudioItem currentItem() {
        return itemAt(current);
    }

    public boolean isPlayingIndex(int index) {
        // A valid current index alone isn't enough; a stopped playlist reports no playing index.
        return index != -1 && index == current && playbackState != AudioService.PlaybackState.Stopped;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first item that isSameTrack accepts, so for duplicate tracks it finds
            // the earliest one.
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null address matches the first item
            // that has none.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the previous track in play order, from the first to the last.
     */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        // With no current track the position is -1, which selects the last position; from position
        // 0 it also wraps to the last.
        int position = playPosition();
        moveTo(position > 0 ? position - 1 : items.size() - 1);
    }

    /**
     * Moves to the next track in play order. Returns false when playback should stop: at the end
     * of the last track with repeat off. At the end of a track ONE_TRACK stays on it and
     * ALL_TRACKS wraps to the first; a manual step always wraps.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Repeat-one holds only when a track ends on its own; a manual step still moves on, and
        // with no current track the order is entered normally.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && current != -1) {
            return true;
        }
        // A position of -1 (no current track) makes the next step position 0, the start of the
        // play order.
        int position = playPosition();
        // For example, with 3 tracks, position 1 moves to 2, while position 2 falls through to the
        // wrap rules.
        if (position + 1 < items.size()) {
            moveTo(position + 1);
            return true;
        }
        if (reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            moveTo(0);
            return true;
        }
        // current is left unchanged when playback should stop.
        return false;
    }

    /**
     * Draws a new play order that starts with the current track.
     */
    public void shuffle() {
        // Always drawn from scratch; the current track is left out here and put first afterwards.
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != current) {
                shuffleOrder.add(i);
            }
        }
        Collections.shuffle(shuffleOrder);
        if (current != -1) {
            // With the current track at position 0, the next advance goes to shuffleOrder[1]; with
            // no current track every index is shuffled.
            shuffleOrder.add(0, current);
        }
    }

    private int playPosition() {
        // In sequential mode, or with no current track, the position is the index itself.
        if (shuffleMode != ShuffleMode.SHUFFLE || current == -1) {
            return current;
        }
        // An order of the wrong size would map positions to missing or absent indices, so it is
        // redrawn, which also moves the current track to position 0.
        if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
            shuffle();
        }
        return shuffleOrder.indexOf(current);
    }

    private void moveTo(int position) {
        // position is a place in play order; in shuffle mode it is mapped through shuffleOrder to
        // an item index.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
                shuffle();
            }
            current = shuffleOrder.get(position);
        } else {
            current = position;
        }
    }

    /**
     * The same playlist: the same id and name, whatever its tracks and state.
     */
    public boolean sameAs(Playlist other) {
        // Two playlists whose id and name are both null also count as the same.
        return other != null && (other == this
                || (TextUtils.equals(id, other.id) && TextUtils.equals(name, other.name)));
    }

    static void logDebug() {
        Log.d(TAG, "Handing the playlist over to the audio service");
    }

    /**
     * True when the arrays hold an entry that must be fetched to become tracks.
     */
    public static boolean canExpand(Context context, int typesArrayId, int filesArrayId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesArrayId);
        String[] files = res.getStringArray(filesArrayId);
        for (int i = 0; i < files.length; i++) {
            // An entry with no matching type is read as null, which means ASSET unless its address
            // ends in a playlist extension.
            if (entryType(files[i], i < types.length ? types[i] : null) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * The type named in the types array ("asset", "remote", "live" or "playlist"); an address
     * ending in .m3u or .pls is a playlist whatever its type says.
     */
    private static AudioItem.Type entryType(String file, String type) {
        // Locale.US keeps the case change the same on every device; for example "Radio.PLS" counts
        // as a playlist.
        String lower = file.toLowerCase(Locale.US);
        if (lower.endsWith(".m3u") || lower.endsWith(".pls")) {
            return AudioItem.Type.PLAYLIST;
        }
        // An empty or missing type gives ASSET, and a name that matches no AudioItem.Type throws
        // IllegalArgumentException, which nothing here catches.
        return type != null && type.length() > 0 ? AudioItem.Type.valueOf(type.toUpperCase(Locale.US)) : AudioItem.Type.ASSET;
    }

    /**
     * The files array decides the count; titles and descriptions that run short are filled with
     * "".
     */
    private static void addEntries(List<AudioItem> items, String[] files, String[] titles, String[] descriptions, String[] types) {
        for (int i = 0; i < files.length; i++) {
            items.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
                    i < descriptions.length ? descriptions[i] : "",
                    entryType(files[i], i < types.length ? types[i] : null)));
        }
    }

    /**
     * Builds a playlist from the app's string arrays as they are.
     */
    public static class Builder {
        public String name;
        public String id;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> items = new ArrayList<>();

        public Builder(Context context) {
        }

        public Builder withResources(Context context, int filesArrayId, int titlesArrayId, int descriptionsArrayId, int typesArrayId) {
            Resources res = context.getResources();
            // Each call appends to the same list, so several calls chain their arrays in order.
            addEntries(items, res.getStringArray(filesArrayId), res.getStringArray(titlesArrayId),
                    res.getStringArray(descriptionsArrayId), res.getStringArray(typesArrayId));
            return this;
        }

        public Playlist build() {
            // Copying the list means later withResources calls don't change a playlist that is
            // already built.
            Playlist playlist = new Playlist(id, name, new ArrayList<>(items));
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }

    /**
     * Expands the app's string arrays into a playlist: each playlist address (.m3u, .pls) is
     * fetched and its tracks take its place. An address that can't be read adds no tracks.
     */
    public static class PlaylistBuilder {
        private final String id;
        private final String name;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public String author;
        public String category;
        public String coverUrl;
        public String description;
        public String album;
        private final List<AudioItem> entries = new ArrayList<>();
        /**
         * The three flags are volatile so that cancel and the status getters, called from other
         * threads, see the values written by build.
         */
        private volatile boolean running;
        private volatile boolean finished;
        private volatile boolean cancelled;

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            addEntries(entries, files, titles, descriptions, types);
            return this;
        }

        /**
         * Returns null when cancelled.
         */
        public Playlist build() {
            running = true;
            List<AudioItem> tracks = new ArrayList<>();
            for (AudioItem entry : entries) {
                // Cancellation is checked between entries; a fetch that is already running stops
                // at its next line read.
                if (cancelled) {
                    break;
                }
                if (entry.type == AudioItem.Type.PLAYLIST) {
                    try {
                        // Tracks that readEntries added before a malformed address threw stay in
                        // the list; the entry is logged and build goes on.
                        readEntries(entry, tracks);
                    } catch (IOException e) {
                        Log.w(TAG, "Unable to read playlist " + entry.uri, e);
                    }
                } else {
                    tracks.add(entry);
                }
            }
            running = false;
            finished = true;
            if (cancelled) {
                // A cancel that arrives during the last entry still yields null, even though every
                // entry was handled.
                return null;
            }
            Playlist playlist = new Playlist(id, name, tracks);
            playlist.source = source;
            playlist.author = author;
            playlist.category = category;
            playlist.coverUrl = coverUrl;
            playlist.description = description;
            playlist.album = album;
            return playlist;
        }

        /**
         * Reads an .m3u (#EXTINF:seconds,title before each address) or a .pls (FileN, TitleN,
         * LengthN). A length of -1 marks a live stream.
         */
        private void readEntries(AudioItem entry, List<AudioItem> tracks) throws IOException {
            // These calls block on the network, so build has to run off the main thread, where
            // Android throws NetworkOnMainThreadException.
            URL url = new URL(entry.uri);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Both timeouts are 10 seconds; the read timeout applies to each read, not to the
            // whole file.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            List<String> lines = new ArrayList<>();
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String line;
                // A cancel stops reading, but the lines read so far are still parsed below.
                while ((line = reader.readLine()) != null && !cancelled) {
                    lines.add(line.trim());
                }
                reader.close();
            } finally {
                connection.disconnect();
            }
            // The format is chosen by the first line alone: "[playlist]" in any case means .pls,
            // and anything else is parsed as .m3u.
            boolean pls = !lines.isEmpty() && lines.get(0).equalsIgnoreCase("[playlist]");
            AudioItem last = null;
            String title = null;
            boolean live = false;
            for (String line : lines) {
                if (pls) {
                    // FileN, then its TitleN and LengthN
                    String key = line.toLowerCase(Locale.US);
                    // The value is everything after the first '='; a line without one yields the
                    // whole line.
                    String value = line.substring(line.indexOf('=') + 1);
                    if (key.startsWith("file")) {
                        // Addresses are resolved against the playlist's own address, so relative
                        // paths work; each track keeps the parent entry's title and description
                        // until a TitleN line replaces the title.
                        last = new AudioItem(new URL(url, value).toString(), entry.title, entry.description, AudioItem.Type.REMOTE);
                        tracks.add(last);
                    } else if (key.startsWith("title") && last != null) {
                        last.title = value;
                    } else if (key.startsWith("length") && last != null && value.trim().startsWith("-")) {
                        last.type = AudioItem.Type.LIVE;
                    }
                } else if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    // For example "#EXTINF:-1,Radio" marks the next address live with title
                    // "Radio", and "#EXTINF:215,Song" marks it remote with title "Song".
                    live = line.substring(8).trim().startsWith("-");
                    title = comma > 0 ? line.substring(comma + 1).trim() : null;
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    tracks.add(new AudioItem(new URL(url, line).toString(),
                            title != null && title.length() > 0 ? title : entry.title,
                            entry.description, live ? AudioItem.Type.LIVE : AudioItem.Type.REMOTE));
                    // Reset so the following address doesn't inherit this title or live mark.
                    title = null;
                    live = false;
                }
            }
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPreparing() {
            // True only before build has started.
            return !running && !finished;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Saves a playlist to, and reads it back from, a JSON file in the app's files.
     */
    public static class PlaylistStorage {
        public enum PlaylistStorageState { IDLE, OPENING, OPEN, READING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so that a change made on another thread while open is looping stops the read at
         * the next line.
         */
        public volatile PlaylistStorageState state = PlaylistStorageState.IDLE;
        /** The file's last change, in milliseconds. */
        public long timestamp;
        /**
         * Used only by save; it is null with the no-argument constructor.
         */
        private final Playlist playlist;
        /**
         * Filled by open and parsed by readPlaylist, so open has to come first.
         */
        private String text;

        public PlaylistStorage() {
            this(null);
        }

        public PlaylistStorage(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A file that can't be read leaves the storage failed.
         */
        public void open(Context context, String filename) throws FileNotFoundException {
            File file = context.getFileStreamPath(filename);
            if (!file.exists()) {
                // A missing file throws before state or timestamp change.
                throw new FileNotFoundException(file.getPath());
            }
            state = PlaylistStorageState.OPENING;
            timestamp = file.lastModified();
            try {
                InputStream in = context.openFileInput(filename);
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                    StringBuilder builder = new StringBuilder();
                    String line;
                    // The loop stops as soon as another thread moves the state away from OPENING.
                    while ((line = reader.readLine()) != null && state == PlaylistStorageState.OPENING) {
                        builder.append(line).append('\n');
                    }
                    // text is stored even when the loop stopped early; only state tells whether it
                    // is complete.
                    text = builder.toString();
                } finally {
                    in.close();
                }
                // Checked again so that a state set elsewhere during the read is not overwritten.
                if (state == PlaylistStorageState.OPENING) {
                    state = PlaylistStorageState.OPEN;
                }
            } catch (IOException e) {
                if (state == PlaylistStorageState.OPENING) {
                    state = PlaylistStorageState.FAILED;
                }
            }
        }

        public Playlist readPlaylist(Context context) throws IOException {
            state = PlaylistStorageState.READING;
            try {
                JSONObject json = new JSONObject(text);
                List<AudioItem> items = new ArrayList<>();
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // uri and type are required; the other track fields are optional and default
                    // to null.
                    AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
                            track.optString("description", null), AudioItem.Type.valueOf(track.getString("type")));
                    item.album = track.optString("album", null);
                    item.artist = track.optString("artist", null);
                    item.year = track.optString("year", null);
                    items.add(item);
                }
                // The constructor derives folder from the name, and the saved folder replaces it
                // below when present.
                Playlist result = new Playlist(json.optString("id", null), json.optString("name", null), items);
                // source, shuffleMode, repeatMode and currentIndex are required: a missing key
                // throws JSONException and an unknown enum name throws IllegalArgumentException,
                // and both set FAILED and rethrow as IOException.
                result.source = PlaylistSource.valueOf(json.getString("source"));
                result.author = json.optString("author", null);
                result.category = json.optString("category", null);
                result.coverUrl = json.optString("coverUrl", null);
                result.description = json.optString("description", null);
                result.album = json.optString("album", null);
                result.folder = json.optString("folder", result.folder);
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // setCurrentIndex turns a saved index that no longer fits the track list into -1.
                result.setCurrentIndex(json.getInt("currentIndex"));
                state = PlaylistStorageState.DONE;
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                state = PlaylistStorageState.FAILED;
                throw new IOException("Bad playlist file", e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = PlaylistStorageState.SAVING;
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // org.json drops keys whose value is null, so unset fields are absent from the
                    // file and come back as null through optString.
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("album", item.album)
                            .put("artist", item.artist).put("year", item.year).put("type", item.type.name()));
                }
                JSONObject json = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("source", playlist.source.name()).put("author", playlist.author)
                        .put("category", playlist.category).put("coverUrl", playlist.coverUrl)
                        .put("description", playlist.description).put("album", playlist.album)
                        .put("folder", playlist.folder).put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("currentIndex", playlist.current).put("tracks", tracks);
                // MODE_PRIVATE replaces any earlier file with the same name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                // Only a JSONException sets FAILED; an IOException from opening or writing the
                // file propagates and leaves the state at SAVING.
                state = PlaylistStorageState.DONE;
            } catch (JSONException e) {
                state = PlaylistStorageState.FAILED;
                throw new IOException("Unable to write playlist", e);
            }
        }

        public boolean isOpening() {
            return state == PlaylistStorageState.OPENING;
        }

        public boolean isReading() {
            return state == PlaylistStorageState.READING;
        }

        public boolean isSaving() {
            return state == PlaylistStorageState.SAVING;
        }

        public boolean isCancelled() {
            return state == PlaylistStorageState.CANCELLED;
        }

        public boolean isFailed() {
            return state == PlaylistStorageState.FAILED;
        }
    }
}
