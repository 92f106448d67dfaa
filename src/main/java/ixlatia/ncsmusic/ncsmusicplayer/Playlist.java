/*
 * Keeps a screen's tracks, a current index and shuffle and repeat modes. next and previous work in
 * play-order positions and convert through playIndex and playPosition; under SHUFFLE these read a
 * random order list that is built on first use and dropped by add, so it covers every item.
 * Builder fills a playlist from resource arrays; PlaylistExpander fills one and replaces feed
 * tracks by the episodes read from their RSS; PlaylistLoader writes a playlist to a private JSON
 * file and reads it back. The expander and the loader report progress through a volatile state
 * that another thread can set to CANCELLED.
 */
package ixlatia.ncsmusic.ncsmusicplayer;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks with its current index and its shuffle and repeat modes. Indices are
 * positions in the list as shown; shuffling changes only the play order.
 */
public class Playlist {
    /**
     * Under SEQUENTIAL a play position equals the list index; under SHUFFLE positions go through
     * order.
     */
    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    /**
     * ONE_TRACK affects only AUTOMATIC advances; ALL_TRACKS lets next and previous wrap; OFF makes
     * them return false at either end.
     */
    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum ExpansionMode {AUTOMATIC}

    /** MANUAL: the user asked for the next track; AUTOMATIC: the current track ended. */
    public enum AdvanceReason {MANUAL, AUTOMATIC}

    /**
     * isSameAs compares playlists by this id, and the saved JSON keeps it; Builder sets it from
     * its name.
     */
    public String id;
    public String title;
    public String description;
    public String author;
    public String category;
    public String image;
    /** Asset tracks are opened as folder + "/" + uri when this is non-empty. */
    public String folder;
    public String activityClassName;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * PlaylistLoader.save reads this list directly, so the saved track order is the list order,
     * not the play order.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means no current track; both next and previous then go to play position 0.
     */
    private int currentIndex = -1;
    /** The play order under SHUFFLE: positions in items. Made on first use or by shuffle(). */
    private List<Integer> order;

    public Playlist(String id) {
        this.id = id;
    }

    /**
     * Dropping order makes the next shuffled lookup rebuild it with the new index; an old order
     * would lack that index, and order.indexOf would return -1 for it.
     */
    void add(AudioItem item) {
        items.add(item);
        order = null;
    }

    /** True when the arrays hold a track that the manager must expand. */
    public static boolean isExpandable(Context context, int trackTypesArrayId, int filesArrayId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesArrayId);
        String[] files = resources.getStringArray(filesArrayId);
        // Only pairs that both arrays cover are checked: with three types and two files, the third
        // type is ignored. The file names themselves are not read.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TrackType.fromValue(types[i]).needsExpanding()) {
                return true;
            }
        }
        return false;
    }

    /** Called before the callers compare playlists; the comparisons keep no state to reset. */
    public static void reset() {
    }

    public int size() {
        return items.size();
    }

    /** The item at index, or null out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Stores any value unchecked; for an out-of-range index getCurrentItem returns null.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        // Checking -1 first keeps isCurrentIndex(-1) false even when no track is current.
        return index != -1 && index == currentIndex;
    }

    /** The index of this very item object, or -1. */
    public int indexOf(AudioItem item) {
        // Compares by identity, so a different object for the same track gives -1.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri matches nothing; with duplicate uris the first index wins.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Moves to the next track in play order. AUTOMATIC under ONE_TRACK stays on the track; past
     * the end the list wraps only under ALL_TRACKS. Returns false when there is no next track.
     */
    public boolean next(AdvanceReason reason) {
        // Example, SEQUENTIAL with three items and currentIndex 2: position 3 is past the end, so
        // OFF returns false and keeps index 2, while ALL_TRACKS moves to index 0.
        if (items.isEmpty()) {
            return false;
        }
        if (currentIndex == -1) {
            // Starting from no track ignores the reason and the repeat mode; under SHUFFLE the
            // first position is the first entry of order.
            currentIndex = playIndex(0);
            return true;
        }
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            // The index stays put and true is returned, so the caller plays the same track again;
            // a MANUAL advance still moves on.
            return true;
        }
        int position = playPosition(currentIndex) + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = playIndex(position);
        return true;
    }

    /** Moves to the previous track in play order; wraps only under ALL_TRACKS. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // Example: at position 0, OFF returns false and keeps the index, while ALL_TRACKS goes to
        // the last position, size - 1.
        int position = currentIndex == -1 ? 0 : playPosition(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = items.size() - 1;
        }
        currentIndex = playIndex(position);
        return true;
    }

    /** Makes a new random play order that starts with the current track. */
    public void shuffle() {
        order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        // Collections.shuffle with no Random argument uses its own default source, so each call
        // gives a new order.
        Collections.shuffle(order);
        // With no valid current index the order stays fully random.
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf selects remove(Object), which removes the value rather than the
            // element at that position. Example: four items, current 2, shuffled [3,2,0,1] becomes
            // [3,0,1] and then [2,3,0,1], so the current track stays first.
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    /**
     * Converts a play position to a list index; because the order is made here on first use, a
     * playlist switched to SHUFFLE needs no explicit shuffle() call.
     */
    private int playIndex(int position) {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return position;
        }
        if (order == null) {
            shuffle();
        }
        return order.get(position);
    }

    /**
     * The inverse of playIndex: it finds where a list index sits in play order by a linear search
     * of order.
     */
    private int playPosition(int index) {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return index;
        }
        if (order == null) {
            shuffle();
        }
        return order.indexOf(index);
    }

    /** The same playlist: the same object or the same id. False for null. */
    public boolean isSameAs(Playlist other) {
        // Two distinct playlists whose ids are null are never the same.
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    public boolean isSameInstance(Playlist other) {
        return other == this;
    }

    /** The same tracks in the same play order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == this) {
            return true;
        }
        // Size and shuffle mode must match before any track is compared. Under SHUFFLE each side
        // is read through its own order, and a missing order is built here, so this check can
        // change the state of both playlists.
        if (other == null || other.size() != size() || other.shuffleMode != shuffleMode) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!getItem(playIndex(i)).isSameTrack(other.getItem(other.playIndex(i)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a screen's playlist from its four resource arrays (files, titles, descriptions,
     * track types). The name becomes the playlist's id.
     */
    public static class Builder {
        /**
         * Becomes the built playlist's id, which isSameAs and the saved files compare.
         */
        public String name;
        public ExpansionMode expansionMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        public Builder(Context context) {
        }

        /**
         * Adds one item per entry of the files array and reads the other three arrays at the same
         * index, so each must be at least as long, or the loop throws
         * ArrayIndexOutOfBoundsException. Repeated calls append.
         */
        public Builder fromResources(Context context, int files, int titles, int descriptions, int types) {
            Resources resources = context.getResources();
            String[] uris = resources.getStringArray(files);
            String[] titleArray = resources.getStringArray(titles);
            String[] descriptionArray = resources.getStringArray(descriptions);
            String[] typeArray = resources.getStringArray(types);
            for (int i = 0; i < uris.length; i++) {
                items.add(new AudioItem(uris[i], titleArray[i], descriptionArray[i], TrackType.fromValue(typeArray[i])));
            }
            return this;
        }

        /**
         * Each item goes through add, and the new playlist starts with no current track.
         */
        public Playlist build() {
            Playlist playlist = new Playlist(name);
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.activityClassName = activityClassName;
            for (AudioItem item : items) {
                playlist.add(item);
            }
            return playlist;
        }
    }

    /**
     * Expands a playlist's tracks on the manager's worker thread: each podcast feed is read (RSS)
     * and replaced by its episodes; other tracks are kept as they are. May be cancelled from
     * another thread.
     */
    public static class PlaylistExpander {
        /**
         * Copied into the result before any feed is read, so a feed fills only the fields that are
         * still null.
         */
        public String description;
        public String author;
        public String category;
        public String image;
        private final String id;
        private final String title;
        /**
         * Volatile, so a cancel made on another thread is seen by the checks in expand and
         * readFeed.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        /**
         * Set only when expanding ends in DONE.
         */
        private Playlist playlist;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Does nothing if cancelled before it starts. The titles, descriptions and types arrays
         * are read at the index of files, so each must be at least as long.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (isCancelled()) {
                return this;
            }
            state = PlaylistLoader.LoaderState.RUNNING;
            Playlist result = new Playlist(id);
            result.title = title;
            result.description = description;
            result.author = author;
            result.category = category;
            result.image = image;
            try {
                // Cancellation is checked before each track.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    TrackType type = TrackType.fromValue(trackTypes[i]);
                    if (type.needsExpanding()) {
                        // A feed track adds no item of its own; its episodes take its place, in
                        // feed order.
                        readFeed(files[i], result);
                    } else {
                        result.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
            } catch (IOException | XmlPullParserException | RuntimeException e) {
                e.printStackTrace();
                // A cancel takes precedence over a failure, so the state stays CANCELLED for the
                // caller that cancelled.
                if (!isCancelled()) {
                    state = PlaylistLoader.LoaderState.FAILED;
                }
                return this;
            }
            // A cancel that arrives during the last track also drops the result.
            if (!isCancelled()) {
                playlist = result;
                state = PlaylistLoader.LoaderState.DONE;
            }
            return this;
        }

        /**
         * Walks the feed's XML events once. Tags inside an item fill that item, a url inside image
         * gives the playlist image, and other title, description, author and category tags fill
         * only the playlist fields still null, so the first one seen wins.
         */
        private void readFeed(String url, Playlist result) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                InputStream in = connection.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                // With a null encoding the pull parser works out the encoding from the XML itself.
                parser.setInput(in, null);
                AudioItem item = null;
                boolean inImage = false;
                // Stops at the end of the document or as soon as a cancel is seen; a cancelled
                // read returns normally, and expand then discards what was added.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled();
                        event = parser.next()) {
                    // getName is null for text events, which reach only the continue branch.
                    String tag = parser.getName();
                    if (event == XmlPullParser.END_TAG) {
                        if ("item".equals(tag)) {
                            // An episode without an enclosure url is dropped.
                            if (item.uri != null) {
                                result.add(item);
                            }
                            item = null;
                        } else if ("image".equals(tag)) {
                            inImage = false;
                        }
                    } else if (event != XmlPullParser.START_TAG) {
                        continue;
                    } else if ("item".equals(tag)) {
                        // Starts an episode as a REMOTE_FILE with null fields that its title,
                        // description and enclosure tags fill later.
                        item = new AudioItem(null, null, null, TrackType.REMOTE_FILE);
                    } else if (item != null) {
                        if ("title".equals(tag)) {
                            item.title = parser.nextText();
                        } else if ("description".equals(tag)) {
                            item.description = parser.nextText();
                        } else if ("enclosure".equals(tag)) {
                            item.uri = parser.getAttributeValue(null, "url");
                        }
                    } else if ("image".equals(tag)) {
                        // Inside image only url is read, so the image's own title is not taken as
                        // the playlist title.
                        inImage = true;
                    } else if (inImage) {
                        if ("url".equals(tag) && result.image == null) {
                            result.image = parser.nextText();
                        }
                    } else if ("title".equals(tag) && result.title == null) {
                        // expand copied the given title first, so a feed title is used only when
                        // that title was null.
                        result.title = parser.nextText();
                    } else if ("description".equals(tag) && result.description == null) {
                        result.description = parser.nextText();
                    } else if ("author".equals(tag) && result.author == null) {
                        result.author = parser.nextText();
                    } else if ("category".equals(tag) && result.category == null) {
                        result.category = parser.nextText();
                    }
                }
                in.close();
            } finally {
                connection.disconnect();
            }
        }

        /** The expanded playlist, or null when expanding failed or was cancelled. */
        public Playlist getPlaylist() {
            return playlist;
        }

        /**
         * May be called from any thread; the work stops at its next check, and getPlaylist stays
         * null.
         */
        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }

    /**
     * Saves a playlist as JSON in the app's files, with the time it was saved, and loads it back.
     */
    public static class PlaylistLoader {
        /**
         * Shared with PlaylistExpander: work moves from PENDING to RUNNING and ends in DONE,
         * FAILED or CANCELLED.
         */
        public enum LoaderState {PENDING, RUNNING, DONE, FAILED, CANCELLED}

        /**
         * Public and volatile, so another thread may set CANCELLED while load runs.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded file was saved, in ms since the epoch. */
        public long timestamp;
        private Playlist playlist;
        /**
         * Set only by a load that parsed the file; getPlaylist reads from it.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when there is no such file. An empty file fails. */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            InputStream in = context.openFileInput(filename);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            try {
                // Cancellation is checked after each chunk of up to 4096 bytes; a cancelled load
                // returns with json still null.
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            if (isCancelled()) {
                return;
            }
            String text = bytes.toString("UTF-8").trim();
            // Blank content fails without an exception, whereas bad JSON fails and also throws.
            if (text.isEmpty()) {
                state = LoaderState.FAILED;
                return;
            }
            try {
                json = new JSONObject(text);
                // getLong throws when the timestamp is missing or not a number, so such a file
                // fails like bad JSON.
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
            state = LoaderState.DONE;
        }

        /** The playlist of the file load read, or null when it holds none. */
        public Playlist getPlaylist(Context context) {
            // Each call builds a new Playlist from the same parsed JSON, with no current track and
            // no shuffle order yet.
            if (json == null) {
                return null;
            }
            // optString with a null fallback gives null for absent keys. JSONObject.put with a
            // null value removes the key, so null fields that save wrote come back as null.
            Playlist result = new Playlist(json.optString("id", null));
            result.title = json.optString("title", null);
            result.description = json.optString("description", null);
            result.author = json.optString("author", null);
            result.category = json.optString("category", null);
            result.image = json.optString("image", null);
            result.folder = json.optString("folder", null);
            result.activityClassName = json.optString("activityClassName", null);
            // valueOf throws IllegalArgumentException for a name that is not a mode.
            result.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            result.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            JSONArray tracks = json.optJSONArray("tracks");
            for (int i = 0; tracks != null && i < tracks.length(); i++) {
                JSONObject track = tracks.optJSONObject(i);
                AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                        track.optString("description", null), TrackType.valueOf(track.optString("type")));
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                result.add(item);
            }
            return result;
        }

        /** Writes the playlist this loader was made with, stamped with the current time. */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            String text;
            try {
                // The whole JSON text is built before the file is opened, so a JSONException
                // leaves any existing file untouched.
                JSONObject out = new JSONObject();
                // load requires this key and reads it back with getLong.
                out.put("timestamp", System.currentTimeMillis());
                out.put("id", playlist.id);
                out.put("title", playlist.title);
                out.put("description", playlist.description);
                out.put("author", playlist.author);
                out.put("category", playlist.category);
                out.put("image", playlist.image);
                out.put("folder", playlist.folder);
                out.put("activityClassName", playlist.activityClassName);
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                JSONArray tracks = new JSONArray();
                // Tracks are written in list order; currentIndex and the shuffle order are not
                // saved.
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("type", item.type.name());
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    tracks.put(track);
                }
                out.put("tracks", tracks);
                text = out.toString();
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any existing file of that name.
            OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                stream.write(text.getBytes("UTF-8"));
            } finally {
                stream.close();
            }
            state = LoaderState.DONE;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }
}
