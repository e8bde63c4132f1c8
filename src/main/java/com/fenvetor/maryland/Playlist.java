/*
 * Holds a station's tracks and a cursor over them, and builds, saves and reloads them.
 * PlaylistExpander turns the station's parallel string arrays into items, fetching RSS feeds for
 * podcast entries. Its build() copies its public fields by name onto a new Playlist through
 * reflection. PlaylistLoader writes every public non-static field plus the items as JSON, and
 * rebuilds a Playlist from that in two calls, load() then createPlaylist(). next() and previous()
 * move currentIndex according to repeatMode and shuffleMode.
 */
package com.fenvetor.maryland;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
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
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * A station's list of tracks, its current index and its repeat and shuffle modes. The screen and
 * AudioService may share one instance, so the service keeps the current index here.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum LoadMode { AUTOMATIC }

    /** Why next() is called: a user's "next" (MANUAL) or the end of a track (AUTOMATIC). */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /** The owning screen's class name. */
    public String id;
    public String name;
    /** Where the playlist's assets are, "Radio1310NN/radio_playlist_…". */
    public String folder;
    /**
     * These enums are saved by constant name and read back with Enum.valueOf, so renaming a
     * constant makes older saved playlists throw IllegalArgumentException from createPlaylist().
     */
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * No expander field has this name, so a built playlist always starts Stopped; a loaded one
     * gets the saved state.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** -1 when no track is current. */
    public int currentIndex = -1;

    /*
     * Metadata. The playlist managers copy it from the loaded playlist to the expander so that the
     * expanded playlist keeps it; a podcast feed sets description, author, imageUrl, category,
     * language and link. Every public field of Playlist is saved in the playlist file.
     */
    public String description, author, genre, imageUrl, category, language, version, link;
    /* Managers' own metadata with no counterpart above; it only passes through. */
    public String date, created, modified, metaURL, shoutcastURL, searchPath, fileType, defaultTitle,
            fileDir, titleDir, descDir, typeDir, position, timestamp, playCount, trackTitleFormat,
            subsectionNames, metadata, details, properties, attributes, extras, urlPrefix, fileExt,
            defaultTrackType, baseUrl, sortOrder, sortMode;
    /* The station arrays as a manager may keep them. */
    public String[] files, titles, descriptions, trackTypes;

    /**
     * Shared by every instance and used only for SHUFFLE in next().
     */
    private static final Random random = new Random();

    /**
     * Private, so the reflective field loops in build(), save() and createPlaylist() never touch
     * it; save() writes it separately as the "items" array.
     */
    private final List<AudioItem> items;

    /**
     * Only the nested expander and loader create playlists; the list passed in is kept as is, not
     * copied.
     */
    private Playlist(List<AudioItem> items) {
        this.items = items;
    }

    /**
     * True when a track type needs fetching and expanding (a podcast feed), so the playlist goes
     * through the station's playlist manager.
     */
    public static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
        // Returns on the first podcast type; an empty array gives false.
        for (String type : context.getResources().getStringArray(trackTypesRes)) {
            if (AudioItem.TrackType.fromWord(type) == AudioItem.TrackType.PODCAST) {
                return true;
            }
        }
        return false;
    }

    /** Called by the screens before comparing playlists; there is nothing to prepare. */
    public static void prepare() {
    }

    public int size() {
        return items.size();
    }

    /** Null for an index out of range. */
    public AudioItem getItem(int index) {
        // Checking first keeps items.get from throwing for -1 or for an index past the end.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // No range check here; an out-of-range value simply makes getCurrentItem() return null.
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /** The item exists and has something to play. */
    public boolean isPlayable(int index) {
        // TextUtils.isEmpty treats null and "" alike, so an item with either uri is not playable.
        return isValidIndex(index) && !TextUtils.isEmpty(items.get(index).uri);
    }

    /** Index of this very item, else of the first item that is the same track, else -1. */
    public int indexOf(AudioItem item) {
        // The first pass uses the list's equals(); the isSameAs scan runs only when that finds
        // nothing, and it stops at the first match.
        int index = items.indexOf(item);
        for (int i = 0; index == -1 && i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                index = i;
            }
        }
        return index;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals accepts nulls, so a null uri finds the first item whose uri is
            // null.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    /**
     * Moves to the next track and returns it, or returns null and stays where it is at the end of
     * the list when not repeating all tracks. At the end of a track (AUTOMATIC), ONE_TRACK stays on
     * the current track; a user's next moves on. SHUFFLE picks any other track at random.
     */
    public AudioItem next(AdvanceMode mode) {
        if (items.isEmpty()) {
            return null;
        }
        // With no current track this case falls through and advances normally.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return getCurrentItem();
        }
        int index;
        // With a single item, shuffle is skipped, so that item repeats only under ALL_TRACKS. With
        // more items, shuffle never reaches an end and never returns null.
        if (shuffleMode == ShuffleMode.SHUFFLE && items.size() > 1) {
            if (isValidIndex(currentIndex)) {
                // Example: five items, current 2: nextInt(4) yields 0 to 3, and 2 and 3 shift to 3
                // and 4. The result is one of 0, 1, 3 or 4 with equal odds, and never the current
                // track.
                index = random.nextInt(items.size() - 1);
                if (index >= currentIndex) {
                    index++;
                }
            } else {
                index = random.nextInt(items.size());
            }
        } else {
            // Example: three items, current 2, repeat OFF: index 3 is past the end, so null comes
            // back and currentIndex stays 2. With no current track (-1), the first item is chosen.
            index = currentIndex + 1;
            if (index >= items.size()) {
                if (repeatMode != RepeatMode.ALL_TRACKS) {
                    return null;
                }
                index = 0;
            }
        }
        currentIndex = index;
        return getCurrentItem();
    }

    /** Moves to the previous track; before the first only when repeating all tracks. */
    public AudioItem previous() {
        if (items.isEmpty()) {
            return null;
        }
        // Shuffle and ONE_TRACK are ignored here. Example: current 0 with repeat OFF returns null
        // and stays at 0; current -1 with ALL_TRACKS goes to the last item.
        int index = currentIndex - 1;
        if (index < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return null;
            }
            index = items.size() - 1;
        }
        currentIndex = index;
        return getCurrentItem();
    }

    /** The same playlist, maybe another instance of it: same id. */
    public boolean isSamePlaylist(Playlist other) {
        // TextUtils.equals makes two playlists with null ids count as the same.
        return other != null && TextUtils.equals(id, other.id);
    }

    /** This very instance. */
    public boolean isEqualTo(Object other) {
        // Reference identity, unlike isSamePlaylist(), which matches copies by id.
        return this == other;
    }

    /**
     * Builds a playlist from the station arrays. A podcast entry is fetched and replaced by its
     * episodes; any other entry becomes one item.
     */
    public static class PlaylistExpander {

        /**
         * Copied to the playlist's id by build(), where isSamePlaylist() compares it.
         */
        public String id;
        public String name;
        /** Becomes the playlist's folder. */
        public String path;
        public LoadMode loadMode;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        /**
         * Checked against the final item count in build(); an index out of range becomes -1.
         */
        public int currentIndex = -1;
        /* The same metadata as Playlist's; build() copies every field both classes have. */
        public String description, author, genre, imageUrl, category, language, version, link;
        public String date, created, modified, metaURL, shoutcastURL, searchPath, fileType, defaultTitle,
                fileDir, titleDir, descDir, typeDir, position, timestamp, playCount, trackTitleFormat,
                subsectionNames, metadata, details, properties, attributes, extras, urlPrefix, fileExt,
                defaultTrackType, baseUrl, sortOrder, sortMode;
        public String[] files, titles, descriptions, trackTypes;

        /**
         * Grows across expand() calls; build() takes a copy, so a later expand() does not change
         * playlists already built.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * These three are volatile so that cancel() and the status getters can be used from a
         * thread other than the one running expand().
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        /**
         * Never reset, so after one failed feed every later build() of this expander returns null.
         */
        private boolean failed;

        /** For a screen: the playlist is owned by the context's class. */
        public PlaylistExpander(Context context) {
            id = context.getClass().getName();
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** expand() with the four string arrays of the resources. */
        public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes,
                int typesRes) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /**
         * Adds one item per entry of the parallel arrays; a podcast entry is fetched and adds one
         * file item per episode. A failed fetch makes build() return null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            running = true;
            try {
                // titles, descriptions and types must be at least as long as files, or the loop
                // throws an uncaught ArrayIndexOutOfBoundsException. A cancel stops the loop
                // before the next entry, and the items added so far stay.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.fromWord(types[i]);
                    if (type == AudioItem.TrackType.PODCAST) {
                        // The feed's episodes take this entry's place in order, ahead of later
                        // entries.
                        addFeed(files[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                // Entries after the failing one are skipped; items already added stay in the list,
                // but build() returns null.
                failed = true;
            } finally {
                running = false;
            }
            return this;
        }

        /** Reads an RSS feed: the channel's metadata, and each item with an enclosure. */
        private void addFeed(String url) throws IOException, XmlPullParserException {
            // There is no status check here: an HTTP error status makes getInputStream() throw an
            // IOException, which marks the expander failed.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                InputStream in = connection.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take the encoding from the document.
                parser.setInput(in, null);
                AudioItem episode = null;
                String text = null;
                // Cancel is checked on every parse event, and episodes parsed before it stay.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled;
                        event = parser.next()) {
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        // Reset at each start tag, so an empty element ends with "" instead of an
                        // earlier element's text.
                        text = "";
                        if ("item".equals(tag)) {
                            // A non-null episode marks the parser as inside an item; the
                            // channel-level handling below applies only while it is null.
                            episode = new AudioItem(null, null, null, AudioItem.TrackType.FILE);
                        } else if ("enclosure".equals(tag) && episode != null) {
                            episode.uri = parser.getAttributeValue(null, "url");
                        } else if ("itunes:image".equals(tag) && episode == null) {
                            imageUrl = parser.getAttributeValue(null, "href");
                        }
                    } else if (event == XmlPullParser.TEXT) {
                        text = parser.getText();
                    } else if (event == XmlPullParser.END_TAG && episode != null) {
                        if ("item".equals(tag)) {
                            // An item without an enclosure url is dropped.
                            if (episode.uri != null) {
                                items.add(episode);
                            }
                            episode = null;
                        } else if ("title".equals(tag)) {
                            episode.title = text;
                        } else if ("description".equals(tag)) {
                            episode.description = text;
                        }
                    } else if (event == XmlPullParser.END_TAG) {
                        if ("description".equals(tag)) {
                            description = text;
                        } else if ("author".equals(tag) || "itunes:author".equals(tag)) {
                            author = text;
                        } else if ("url".equals(tag)) {
                            imageUrl = text;
                        } else if ("category".equals(tag)) {
                            category = text;
                        } else if ("language".equals(tag)) {
                            language = text;
                        } else if ("link".equals(tag)) {
                            link = text;
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /** The playlist, or null when a feed could not be read. */
        public Playlist build() {
            // A cancelled expansion is not a failure, so build() still returns the items gathered.
            if (failed) {
                return null;
            }
            Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
            // Each public expander field is copied to the Playlist field of the same name. A field
            // added to both classes must have the same type in each, or set() throws
            // IllegalArgumentException.
            for (Field field : PlaylistExpander.class.getFields()) {
                try {
                    Playlist.class.getField(field.getName()).set(playlist, field.get(this));
                } catch (NoSuchFieldException e) {
                    // path and loadMode: the folder is set below, the load mode is not kept.
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
            playlist.folder = path;
            // Example: currentIndex 3 with two items becomes -1; -1 itself stays -1.
            if (!playlist.isValidIndex(currentIndex)) {
                playlist.currentIndex = -1;
            }
            return playlist;
        }

        public void cancel() {
            // Takes effect at the next entry or parse event; a network read that is already
            // blocked is not interrupted.
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        /** Not started yet. */
        public boolean isPending() {
            // Remains true until expand() first runs, even after cancel().
            return !started;
        }
    }

    /**
     * Saves a playlist as a JSON file in the app's private files, and loads it back in two steps:
     * load() reads the file and its timestamp, createPlaylist() makes the playlist.
     */
    public static class PlaylistLoader {

        /**
         * load() leaves the state RUNNING on success. DONE is set only by createPlaylist() and
         * save(), and FAILED whenever they throw IOException.
         */
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** Set to CANCELLED from another thread to stop a load. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded file was written, in ms since the epoch. */
        public long timestamp;

        /**
         * Null for the no-arg constructor, which serves loading only; save() needs a playlist,
         * since field.get(null) on an instance field throws.
         */
        private final Playlist playlist;
        /**
         * Set by load() and read by createPlaylist(), so load() must succeed first; with a null
         * json, createPlaylist() throws NullPointerException.
         */
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        /** For saving this playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; throws FileNotFoundException when there is none. */
        public void load(Context context, String filename) throws IOException {
            // This overwrites a CANCELLED set before load() starts, so only a cancel made during
            // the read stops it.
            state = LoaderState.RUNNING;
            try {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    for (int n; state != LoaderState.CANCELLED && (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                // A cancelled read returns normally and leaves json and timestamp unchanged;
                // callers check isCancelled().
                if (state != LoaderState.CANCELLED) {
                    json = new JSONObject(out.toString("UTF-8"));
                    // This is the file's top-level timestamp written by save(), distinct from the
                    // playlist's String field of the same name stored under "playlist".
                    timestamp = json.getLong("timestamp");
                }
            } catch (IOException e) {
                state = LoaderState.FAILED;
                // openFileInput's FileNotFoundException is an IOException, so a missing file also
                // ends FAILED.
                throw e;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        public Playlist createPlaylist(Context context) throws IOException {
            try {
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem(string(o, "uri"), string(o, "title"), string(o, "description"),
                            AudioItem.TrackType.fromWord(o.getString("type")));
                    item.artist = string(o, "artist");
                    item.album = string(o, "album");
                    item.year = string(o, "year");
                    items.add(item);
                }
                Playlist result = new Playlist(items);
                JSONObject fields = json.getJSONObject("playlist");
                for (Field field : Playlist.class.getFields()) {
                    String key = field.getName();
                    Class<?> type = field.getType();
                    // isNull is true for a missing key as well as for a JSON null, so such fields
                    // keep their Playlist defaults. save() drops null values, because
                    // JSONObject.put with null removes the key, so a null string reloads as null.
                    if (Modifier.isStatic(field.getModifiers()) || fields.isNull(key)) {
                        continue;
                    }
                    if (type == int.class) {
                        // currentIndex is the only int field; unlike in build(), nothing here
                        // checks it against the item count.
                        field.setInt(result, fields.getInt(key));
                    } else if (type.isEnum()) {
                        field.set(result, Enum.valueOf(type.asSubclass(Enum.class), fields.getString(key)));
                    } else if (type == String[].class) {
                        JSONArray values = fields.getJSONArray(key);
                        String[] strings = new String[values.length()];
                        for (int i = 0; i < strings.length; i++) {
                            strings[i] = values.getString(i);
                        }
                        field.set(result, strings);
                    } else {
                        // Every remaining type is read as a string, so a public field of another
                        // type, such as long or boolean, would make set() throw
                        // IllegalArgumentException.
                        field.set(result, fields.getString(key));
                    }
                }
                // A cancel made during this step keeps CANCELLED, yet the playlist is still
                // returned.
                if (state != LoaderState.CANCELLED) {
                    state = LoaderState.DONE;
                }
                return result;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        /** Writes the playlist and the current time. */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                JSONObject fields = new JSONObject();
                // Must walk the same fields that createPlaylist() reads, in the same shapes:
                // arrays as JSON arrays, enums as names, the rest as they are.
                for (Field field : Playlist.class.getFields()) {
                    if (Modifier.isStatic(field.getModifiers())) {
                        continue;
                    }
                    Object value = field.get(playlist);
                    if (value instanceof String[]) {
                        value = new JSONArray(Arrays.asList((String[]) value));
                    } else if (value instanceof Enum) {
                        value = ((Enum<?>) value).name();
                    }
                    fields.put(field.getName(), value);
                }
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // put() leaves out null item fields; the type is written with toWord() and
                    // read back with fromWord().
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.toWord())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                // The save time goes into the file, so load() reports when the playlist was
                // written rather than the file system's date.
                JSONObject json = new JSONObject().put("timestamp", System.currentTimeMillis())
                        .put("playlist", fields).put("items", array);
                // MODE_PRIVATE replaces any earlier file of that name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = LoaderState.DONE;
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        private static String string(JSONObject o, String key) throws JSONException {
            // Turns a missing key or a JSON null into null instead of throwing.
            return o.isNull(key) ? null : o.getString(key);
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }
    }
}
