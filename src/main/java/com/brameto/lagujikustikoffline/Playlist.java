/*
 * Holds playlist metadata, its AudioItems, a current index (-1 for none) and, when shuffling, a
 * random play order. The moves map the current index to a play position, step, and map back to an
 * item index. PlaylistExpander fills items from resource arrays or M3U files, then build() copies
 * them into a plain Playlist. PlaylistLoader stores a playlist as JSON through toJson and fromJson
 * in a private app file, adding a save timestamp. Moves and cancels across threads rely on the
 * volatile state fields.
 */
package com.brameto.lagujikustikoffline;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index and the shuffle and repeat modes that decide
 * which track comes next.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * There is a single value. toJson does not write it, and fromJson leaves the default.
     */
    public enum OrderMode {
        AUTOMATIC
    }

    /**
     * MANUAL is a user's Next; AUTOMATIC is the end of a track, where the repeat mode may keep
     * the same track or stop after the last one.
     */
    public enum AdvanceMode {
        MANUAL,
        AUTOMATIC
    }

    public String id;
    /** Source type, one of those AudioSourceTypes names */
    public int type;
    public String title;
    public String author;
    public String description;
    public String artwork;
    /** Assets folder of the bound-in tracks; empty for the assets root */
    public String folder = "";
    /** Activity that shows this playlist */
    public String ownerClassName;
    public OrderMode orderMode = OrderMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * It is neither written to JSON nor copied by the copy constructor, so built and loaded
     * playlists start Stopped.
     */
    public AudioService.State playerState = AudioService.State.Stopped;

    /**
     * Package-visible so the expander subclass and fromJson fill it directly.
     */
    final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * Kept at -1 or a valid index by setCurrentIndex. The play order list below is null until
     * shuffle() runs, and position() rebuilds it whenever its size no longer matches items.
     */
    private int currentIndex = -1;
    /** Play order while shuffling: order[position] is an item index */
    private List<Integer> order;

    Playlist() {
    }

    private Playlist(Playlist other) {
        // The new playlist gets its own list holding the same AudioItem objects. The shuffle order
        // is not carried over, so a shuffling copy draws a fresh order on its first move.
        id = other.id;
        type = other.type;
        title = other.title;
        author = other.author;
        description = other.description;
        artwork = other.artwork;
        folder = other.folder;
        ownerClassName = other.ownerClassName;
        orderMode = other.orderMode;
        shuffleMode = other.shuffleMode;
        repeatMode = other.repeatMode;
        items.addAll(other.items);
        currentIndex = other.currentIndex;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Out-of-range values clear the selection; for example, 5 on a three-item list gives -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never matches, even when no track is current.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOfItem(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first match by isSameTrack wins, found by a linear scan.
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // The scan is linear and returns the first exact URI match. A null argument finds
            // nothing, since equals(null) is false.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Makes a new random play order.
     */
    public void shuffle() {
        // order becomes a permutation of 0..size-1. For three items it might be [2, 0, 1], playing
        // item 2, then 0, then 1.
        order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
    }

    private int indexAt(int position) {
        // In SHUFFLE mode this needs order built, which callers get by calling position() first.
        return shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
    }

    private int position() {
        // A size mismatch means items changed after shuffling, so the order is redrawn to keep
        // every entry a valid index.
        if (shuffleMode == ShuffleMode.SHUFFLE && (order == null || order.size() != items.size())) {
            shuffle();
        }
        // With no current track both branches give -1 (indexOf(-1) finds nothing), so the next
        // move lands on position 0.
        return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(currentIndex) : currentIndex;
    }

    /**
     * Moves to the next track in play order. Returns false, keeping the index, when an automatic
     * advance passes the last track with repeat off.
     */
    public boolean moveToNext(AdvanceMode advanceMode) {
        if (items.isEmpty()) {
            return false;
        }
        // ONE_TRACK replays the track only at a track's end; a manual Next still moves on. With no
        // current track, it falls through to a normal move.
        if (advanceMode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        // With three items played in sequence and the current one at 2, position becomes 3.
        // AUTOMATIC with repeat OFF then returns false; ALL_TRACKS or MANUAL wraps to 0.
        int position = position() + 1;
        if (position >= items.size()) {
            if (advanceMode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the previous track in play order, from the first round to the last.
     */
    public boolean moveToPrevious() {
        if (items.isEmpty()) {
            return false;
        }
        // The repeat mode is ignored here. With order [2, 0, 1] and item 2 current (position 0),
        // position -1 wraps to the last position, selecting item 1.
        int position = position() - 1;
        currentIndex = indexAt(position < 0 ? items.size() - 1 : position);
        return true;
    }

    public boolean isSamePlaylist(Playlist other) {
        // Identity is by id alone. A null id never matches, not even the same playlist.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isSameContent(Playlist other) {
        // Compares the tracks pairwise in order with isSameTrack; titles, modes and the current
        // index are ignored.
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameTrack(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public boolean isEqualTo(Playlist other) {
        // The identity check comes first, so a playlist with a null id is still equal to itself.
        return this == other || (isSamePlaylist(other) && isSameContent(other));
    }

    /**
     * Playlists keep no shared state, so there is nothing to check across them.
     */
    public static void verifyState() {
    }

    /**
     * True when an entry stands for more tracks than itself, so the playlist must be expanded.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesResId);
        String[] files = res.getStringArray(filesResId);
        for (int i = 0; i < files.length; i++) {
            // When types is shorter than files, missing entries pass null and the decision rests
            // on the file extension alone.
            if (standsForTracks(files[i], i < types.length ? types[i] : null)) {
                return true;
            }
        }
        return false;
    }

    static boolean standsForTracks(String file, String trackType) {
        // The extension test ignores case, so "list.M3U" counts, while "list.m3u8" does not end
        // with ".m3u".
        return AudioItem.TrackType.fromName(trackType) == AudioItem.TrackType.PLAYLIST
                || file.toLowerCase().endsWith(".m3u");
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // org.json's put with a null value leaves the key out, and fromJson's optString(key, null)
        // reads a missing key back as null. The shuffle order, orderMode and playerState are not
        // stored.
        json.put("id", id).put("type", type).put("title", title).put("author", author)
                .put("description", description).put("artwork", artwork).put("folder", folder)
                .put("ownerClassName", ownerClassName).put("shuffleMode", shuffleMode.name())
                .put("repeatMode", repeatMode.name()).put("currentIndex", currentIndex);
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                    .put("description", item.description).put("genre", item.genre)
                    .put("album", item.album).put("year", item.year)
                    .put("trackType", item.trackType.name()));
        }
        return json.put("tracks", tracks);
    }

    static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        // shuffleMode, repeatMode, tracks and each track's uri and trackType are required, so
        // getString or getJSONArray throws JSONException when they are missing. A name unknown to
        // valueOf throws IllegalArgumentException instead.
        playlist.id = json.optString("id", null);
        playlist.type = json.optInt("type");
        playlist.title = json.optString("title", null);
        playlist.author = json.optString("author", null);
        playlist.description = json.optString("description", null);
        playlist.artwork = json.optString("artwork", null);
        playlist.folder = json.optString("folder", "");
        playlist.ownerClassName = json.optString("ownerClassName", null);
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        JSONArray tracks = json.getJSONArray("tracks");
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
                    track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("trackType")));
            item.genre = track.optString("genre", null);
            item.album = track.optString("album", null);
            item.year = track.optString("year", null);
            playlist.items.add(item);
        }
        // Set last so the stored index is checked against the loaded tracks; one beyond them
        // becomes -1.
        playlist.setCurrentIndex(json.optInt("currentIndex", -1));
        return playlist;
    }

    /**
     * Builds a playlist from track arrays. addTracks takes each entry as one track; expand also
     * reads the playlist files among them (M3U, by URL) and adds the tracks they list instead.
     * The expander is itself the playlist in the making: set its fields, then build().
     */
    public static class PlaylistExpander extends Playlist {
        /**
         * PENDING until the first add, RUNNING while adding, then either CANCELLED or DONE after
         * build(). Adding happens only in RUNNING.
         */
        private enum State { PENDING, RUNNING, CANCELLED, DONE }

        /**
         * Volatile so a cancel() from another thread stops the loops at their next check.
         */
        private volatile State state = State.PENDING;
        /**
         * Set when any playlist file fails to read. build() then returns null even though other
         * tracks were added.
         */
        private boolean failed;

        public PlaylistExpander(Context context) {
            type = AudioSourceTypes.getDefault(context);
        }

        public PlaylistExpander(String id, int type) {
            this.id = id;
            this.type = type;
        }

        /** Keeps the given id and title, for an expansion that replaces the playlist. */
        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId,
                                          int descriptionsResId, int trackTypesResId) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] trackTypes) {
            return add(files, titles, descriptions, trackTypes, false);
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] trackTypes) {
            return add(files, titles, descriptions, trackTypes, true);
        }

        private PlaylistExpander add(String[] files, String[] titles, String[] descriptions,
                                     String[] trackTypes, boolean expand) {
            // Only the first add leaves PENDING. After cancel() or build() the state isn't
            // RUNNING, so later adds change nothing.
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            // The state is checked before each entry, so a cancel takes effect between entries.
            for (int i = 0; i < files.length && state == State.RUNNING; i++) {
                String type = entry(trackTypes, i);
                String description = entry(descriptions, i);
                // Only expand() opens playlist files; addTracks keeps a .m3u entry as one track.
                if (expand && standsForTracks(files[i], type)) {
                    try {
                        addListedTracks(files[i], description);
                    } catch (IOException e) {
                        // One unreadable playlist file is logged and marked failed, and the loop
                        // goes on with the next entries.
                        e.printStackTrace();
                        failed = true;
                    }
                } else {
                    items.add(new AudioItem(files[i], entry(titles, i), description,
                            AudioItem.TrackType.fromName(type)));
                }
            }
            return this;
        }

        private static String entry(String[] values, int index) {
            // A null or short array gives "" for missing entries; for example, two titles for
            // three files leaves the third title "".
            return (values != null && index < values.length) ? values[index] : "";
        }

        /**
         * Reads an M3U file: each line not starting with '#' is a track, titled by the
         * "#EXTINF:seconds,title" line before it.
         */
        private void addListedTracks(String playlistUrl, String description) throws IOException {
            // A relative track line resolves against the playlist's own URL, while an absolute URL
            // stays as it is. openStream does network I/O, which Android refuses on the main
            // thread.
            URL base = new URL(playlistUrl);
            BufferedReader reader = new BufferedReader(new InputStreamReader(base.openStream(), "UTF-8"));
            try {
                String title = null;
                String line;
                // The state is checked per line, so a cancel stops a long file part-way and keeps
                // the tracks already added.
                while ((line = reader.readLine()) != null && state == State.RUNNING) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // The title is everything after the first comma; "#EXTINF:215,Song" gives
                        // "Song". With no comma, indexOf returns -1 and the whole trimmed line is
                        // kept.
                        title = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        String uri = new URL(base, line).toString();
                        // With no preceding EXTINF, the line itself is the title. title is then
                        // reset so it applies to one track only.
                        items.add(new AudioItem(uri, title != null ? title : line, description,
                                AudioItem.TrackType.REMOTE));
                        title = null;
                    }
                }
            } finally {
                reader.close();
            }
        }

        /**
         * Returns null when cancelled or when a playlist file could not be read.
         */
        public Playlist build() {
            // Cancel or failure wins over completed work. DONE is set before copying, so adds
            // after build() do nothing.
            if (state == State.CANCELLED || failed) {
                return null;
            }
            state = State.DONE;
            return new Playlist(this);
        }

        public void cancel() {
            // Any state can be overwritten, DONE included, so a cancel after build() makes a later
            // build() return null.
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }

    /**
     * Saves a playlist to a private file of the app and loads it back, with the time it was saved.
     */
    public static class PlaylistLoader {
        public enum LoadCancelReason { NONE, CANCELLED }

        /**
         * Only load and save change it. A thrown IOException leaves it RUNNING.
         */
        private enum State { PENDING, RUNNING, DONE, FAILED }

        /**
         * Public and volatile so another thread can stop a load between buffer reads.
         */
        public volatile LoadCancelReason cancelReason = LoadCancelReason.NONE;
        /** When the loaded file was saved, in milliseconds since the epoch */
        public long timestamp;

        private volatile State state = State.PENDING;
        /**
         * Given by the constructor for save() and replaced by a successful load().
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when no such file was saved; a file that cannot be
         * parsed leaves the loader failed.
         */
        public void load(Context context, String filename) throws IOException {
            // openFileInput throws FileNotFoundException before the try, so a missing file leaves
            // the state RUNNING and nothing to close.
            state = State.RUNNING;
            FileInputStream in = context.openFileInput(filename);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                // The whole file is gathered in memory before parsing, and a cancel is checked
                // after each 8192-byte read.
                while ((count = in.read(buffer)) > 0 && !isCancelled()) {
                    bytes.write(buffer, 0, count);
                }
                // A cancelled load returns with the state RUNNING and the playlist field
                // unchanged.
                if (isCancelled()) {
                    return;
                }
                // Any JSONException, from parsing or from a required field, marks the loader
                // FAILED instead of propagating. fromJson runs before the timestamp read.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                playlist = fromJson(json);
                timestamp = json.getLong("timestamp");
                state = State.DONE;
            } catch (JSONException e) {
                e.printStackTrace();
                state = State.FAILED;
            } finally {
                in.close();
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try {
                // The time is taken before serializing and written into the same JSON, so load()
                // later restores this exact value.
                timestamp = System.currentTimeMillis();
                byte[] data = playlist.toJson().put("timestamp", timestamp).toString().getBytes("UTF-8");
                // MODE_PRIVATE replaces any earlier file of that name.
                FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                // FAILED is set before rethrowing, and wrapping in IOException leaves callers one
                // checked exception type for every save error.
                throw new IOException(e);
            }
        }

        public Playlist getPlaylist(Context context) {
            // The context is unused. This returns null when no playlist was given and no load has
            // finished.
            return playlist;
        }

        public boolean isCancelled() {
            return cancelReason != LoadCancelReason.NONE;
        }

        public boolean isFailed() {
            return state == State.FAILED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }
}
