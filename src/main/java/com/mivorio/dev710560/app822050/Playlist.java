package com.mivorio.dev710560.app822050;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

/**
 * The tracks of an audio screen, the current track, and the shuffle and repeat modes that decide
 * which track comes next.
 *
 * <p>A playlist is made by a {@link PlaylistExpander} from a screen's four resource arrays
 * {@code Audio<id>_track_files}, {@code _titles}, {@code _descriptions} and {@code _types}. Each
 * entry of the types array is one of these words (case is ignored):
 * <ul>
 * <li>{@code asset}: the file entry is a file name in the playlist's asset {@link #folder};</li>
 * <li>{@code file}: the file entry is the http(s) address of a remote file;</li>
 * <li>{@code stream}: the file entry is the http(s) address of a live stream;</li>
 * <li>{@code playlist}: the file entry is the http(s) address of a remote {@code .m3u} or
 * {@code .pls} playlist. It is fetched when the playlist is expanded and each of its entries
 * becomes a track: a {@code file} when its address ends in an audio file extension, else a
 * {@code stream}. A title from the remote list ({@code #EXTINF}, {@code TitleN}) is used when it
 * has one, else the entry's title; the description is the entry's.</li>
 * </ul>
 * A screen names its playlist with a key {@code "<asset folder>/<name>"}, such as
 * {@code "Audio348932/playlist_822050_710560_348932"}: the key is the playlist's {@link #id} and
 * the part before the first {@code /} its asset {@link #folder}.
 *
 * <p>A {@link PlaylistLoader} saves a playlist in the app's files folder as a JSON file of this
 * shape:
 * <pre>
 * {
 *   "savedAt": 1765843200000,
 *   "playlist": {
 *     "id": "Audio348932/playlist_822050_710560_348932",
 *     "folder": "Audio348932",
 *     "shuffleMode": "SEQUENTIAL", "repeatMode": "OFF", "expandMode": "AUTOMATIC",
 *     "currentIndex": 0,
 *     "items": [
 *       {"uri": "track1.wav", "type": "asset", "title": "Track 1", "description": "...",
 *        "artist": "", "album": "", "year": ""}
 *     ],
 *     ...
 *   }
 * }
 * </pre>
 * {@code savedAt} is when the file was written, in milliseconds since 1970; it gives the file's
 * age. The {@code playlist} object holds every public field of this class that has a value, under
 * the field's name (texts, flags, and modes by their constant name), but not the player's state
 * (transient: a loaded playlist is not playing); {@code items} holds the tracks, each {@code type}
 * in the words above.
 */
public class Playlist {

    /** The track type word of a remote playlist entry in the track type arrays. */
    public static final String PLAYLIST_WORD = "playlist";

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the playlist moves on: the listener asked for it, or the current track ended. */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    public interface AdvanceMode {
        AdvanceReason MANUAL = AdvanceReason.MANUAL;
        AdvanceReason AUTOMATIC = AdvanceReason.AUTOMATIC;
    }

    public interface AdvanceTrigger {
        AdvanceReason MANUAL = AdvanceReason.MANUAL;
        AdvanceReason AUTOMATIC = AdvanceReason.AUTOMATIC;
    }

    /** The one way a playlist is expanded: its remote playlist entries are fetched each time. */
    public enum ExpandMode { AUTOMATIC }

    public interface UpdateMode {
        ExpandMode AUTOMATIC = ExpandMode.AUTOMATIC;
    }

    /** The playlist's key, see above. {@link #playlistId} is set with it. */
    public String id;
    public String playlistId;

    /** {@link #name}, {@link #playlistName} and {@link #sourceId} are set with it. */
    public String title;
    public String name;
    public String playlistName;
    public String sourceId;

    /** The asset folder of the playlist's asset tracks; {@link #assetFolder} is set with it. */
    public String folder;
    public String assetFolder;

    /** The class name of the screen that owns the playlist. */
    public String className;

    // What is known about the playlist; the playlist managers carry it over when they expand it.
    public String description, author, imageUrl, link, annotation, info, image, creator, artwork,
            artworkUrl, album, artist, year, genre, category, copyright, created, updated,
            createdAt, updatedAt, lastUpdated, createdTime, updatedTime, date, timestamp, expiresAt,
            sourceUrl, source, sourceType, ownerId, version, format, locale, metadata, directory,
            filesDirectory, externalFilesDirectory, displayTitle, flags, options,
            perPlaylistContentType, perPlaylistMusicProviderBitmap, perPlaylistSetting,
            autoDetectStationChanges;
    public boolean locked, autoPlay, autoAdvance;

    public List<AudioItem> items = new ArrayList<AudioItem>();

    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    /** The player's state while AudioService plays this list; the screens save and copy it. */
    public transient AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /** The current track, -1 for none. */
    int currentIndex = -1;

    /** The play order in shuffle mode: a permutation of the track indexes; null until shuffled. */
    private int[] order;

    private static Random random = new Random();

    /** The track lists that {@link #matches} compared, until {@link #reset} forgets them. */
    private static final Map<Playlist, List<String>> trackLists =
            Collections.synchronizedMap(new WeakHashMap<Playlist, List<String>>());

    Playlist() {
    }

    Playlist(String id, String title) {
        this.id = id;
        this.playlistId = id;
        this.title = title;
        this.name = title;
        this.playlistName = title;
        this.sourceId = title;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean hasIndex(int index) {
        return isValidIndex(index);
    }

    /** The track at index, or null for an index out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem get(int index) {
        return getItem(index);
    }

    public AudioItem itemAt(int index) {
        return getItem(index);
    }

    /** The location of the track at index, or null for an index out of range. */
    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public String getItemUri(int index) {
        return getUri(index);
    }

    public String getItemUrl(int index) {
        return getUri(index);
    }

    public String getPath(int index) {
        return getUri(index);
    }

    public String getSource(int index) {
        return getUri(index);
    }

    public String getUriAt(int index) {
        return getUri(index);
    }

    public String getUrl(int index) {
        return getUri(index);
    }

    public String urlAt(int index) {
        return getUri(index);
    }

    /** A track that has a location can be played. */
    public boolean isPlayableAt(int index) {
        String uri = getUri(index);
        return uri != null && uri.length() > 0;
    }

    public boolean isPlayable(int index) {
        return isPlayableAt(index);
    }

    public boolean isPlayableIndex(int index) {
        return isPlayableAt(index);
    }

    public boolean isEnabledAt(int index) {
        return isPlayableAt(index);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public int currentIndex() {
        return getCurrentIndex();
    }

    /** Makes index the current track; an index out of range other than -1 changes nothing. */
    public void setCurrentIndex(int index) {
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public AudioItem currentItem() {
        return getCurrentItem();
    }

    public AudioItem current() {
        return getCurrentItem();
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public boolean isCurrent(int index) {
        return isCurrentIndex(index);
    }

    public boolean isCurrentItem(int index) {
        return isCurrentIndex(index);
    }

    public boolean isCurrentTrack(int index) {
        return isCurrentIndex(index);
    }

    /** The index of the first track that matches item, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfItem(AudioItem item) {
        return indexOf(item);
    }

    /** The index of the first track at location uri, or -1. */
    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        return indexOf(uri);
    }

    public int indexOfUrl(String uri) {
        return indexOf(uri);
    }

    /**
     * Makes a new random play order for shuffle mode, in which every track comes once. The current
     * track comes first, so the tracks after it follow the new order.
     */
    public void shuffle() {
        int[] newOrder = new int[items.size()];
        for (int i = 0; i < newOrder.length; i++) {
            newOrder[i] = i;
        }
        for (int i = newOrder.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = newOrder[i];
            newOrder[i] = newOrder[j];
            newOrder[j] = swap;
        }
        for (int i = 0; i < newOrder.length; i++) {
            if (newOrder[i] == currentIndex) {
                newOrder[i] = newOrder[0];
                newOrder[0] = currentIndex;
            }
        }
        order = newOrder;
    }

    /**
     * Moves to the next track. At the end of a track, repeat ONE_TRACK stays on it; else, and for
     * a move the listener asked for, the next track in play order follows, and after the last
     * track the first one unless repeat is OFF.
     *
     * @return false when there is no next track (repeat OFF at the end, or no tracks); the
     * current track is then unchanged
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        return move(1);
    }

    public boolean next(AdvanceReason reason) {
        return advance(reason);
    }

    /**
     * Moves to the track before the current one in play order; before the first track comes the
     * last one unless repeat is OFF.
     *
     * @return false when there is no track before (repeat OFF at the start, or no tracks)
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        return move(-1);
    }

    private boolean move(int step) {
        int count = items.size();
        boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
        if (shuffled && (order == null || order.length != count)) {
            shuffle();
        }
        int position = -1;
        for (int i = 0; i < count; i++) {
            if ((shuffled ? order[i] : i) == currentIndex) {
                position = i;
            }
        }
        if (position == -1) {
            position = step > 0 ? -1 : count;
        }
        position += step;
        if (position < 0 || position >= count) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = (position + count) % count;
        }
        currentIndex = shuffled ? order[position] : position;
        return true;
    }

    /** True when other is this very playlist object. */
    public boolean isEqualTo(Object other) {
        return other == this;
    }

    public boolean isIdentical(Object other) {
        return isEqualTo(other);
    }

    public boolean isSame(Object other) {
        return isEqualTo(other);
    }

    public boolean isSameAs(Object other) {
        return isEqualTo(other);
    }

    public boolean equalTo(Playlist other) {
        return isEqualTo(other);
    }

    public boolean isEquivalent(Playlist other) {
        return isEqualTo(other);
    }

    public boolean isSameInstance(Playlist other) {
        return isEqualTo(other);
    }

    /** True when other is the same playlist, the one with the same id, whatever its tracks. */
    public boolean isSameAs(Playlist other) {
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    public boolean isSameList(Playlist other) {
        return isSameAs(other);
    }

    public boolean isSamePlaylist(Playlist other) {
        return isSameAs(other);
    }

    public boolean sameAs(Playlist other) {
        return isSameAs(other);
    }

    public boolean hasSameSource(Playlist other) {
        return isSameAs(other);
    }

    /** True when other is the same playlist with the same tracks in the same order. */
    public boolean matches(Playlist other) {
        return isSameAs(other) && trackList().equals(other.trackList());
    }

    public boolean hasSameOrder(Playlist other) {
        return matches(other);
    }

    public boolean hasSameItems(Playlist other) {
        return matches(other);
    }

    public boolean hasSameTracks(Playlist other) {
        return matches(other);
    }

    public boolean sameTracks(Playlist other) {
        return matches(other);
    }

    public boolean contains(Playlist other) {
        return matches(other);
    }

    private List<String> trackList() {
        List<String> list = trackLists.get(this);
        if (list == null) {
            list = new ArrayList<String>();
            for (AudioItem item : items) {
                list.add(item.type.word + " " + item.uri);
            }
            trackLists.put(this, list);
        }
        return list;
    }

    /**
     * Forgets the track lists that {@link #matches} has compared, so that the next comparison sees
     * the playlists' tracks as they are now. The screens call it before they compare a new
     * playlist with the player's.
     */
    public static void reset() {
        trackLists.clear();
    }

    public static void resetState() {
        reset();
    }

    public static void prepare() {
        reset();
    }

    public static void sync() {
        reset();
    }

    public static void syncState() {
        reset();
    }

    public static void clearCaches() {
        reset();
    }

    /**
     * True when the arrays typesRes and filesRes hold a remote playlist entry (type word
     * {@code playlist} with an address), whose tracks are only known once it is expanded.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (PLAYLIST_WORD.equalsIgnoreCase(types[i].trim()) && files[i].trim().length() > 0) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasExpandableTracks(Context context, int typesRes, int filesRes) {
        return isExpandable(context, typesRes, filesRes);
    }

    /** Copies every field of other into this playlist, the tracks into a list of its own. */
    void copyFrom(Playlist other) {
        try {
            for (Field field : Playlist.class.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.set(this, field.get(other));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        items = new ArrayList<AudioItem>(other.items);
    }

    /** The playlist object of the saved file, see above. */
    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        try {
            for (Field field : Playlist.class.getFields()) {
                Object value = field.get(this);
                if (Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers())
                        || value == null || value instanceof List) {
                    continue;
                }
                json.put(field.getName(), value instanceof Enum ? ((Enum<?>) value).name() : value);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            tracks.put(item.toJson());
        }
        return json.put("items", tracks).put("currentIndex", currentIndex);
    }

    /** Reads the playlist object of a saved file. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        try {
            for (Field field : Playlist.class.getFields()) {
                Class<?> type = field.getType();
                if (Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers())
                        || !json.has(field.getName()) || type == List.class) {
                    continue;
                }
                if (type == String.class) {
                    field.set(playlist, json.getString(field.getName()));
                } else if (type == boolean.class) {
                    field.setBoolean(playlist, json.getBoolean(field.getName()));
                } else if (type.isEnum()) {
                    field.set(playlist, Enum.valueOf((Class) type, json.getString(field.getName())));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (IllegalArgumentException e) {
            throw new JSONException("Unknown mode: " + e.getMessage());
        }
        JSONArray tracks = json.getJSONArray("items");
        for (int i = 0; i < tracks.length(); i++) {
            playlist.items.add(AudioItem.fromJson(tracks.getJSONObject(i)));
        }
        playlist.setCurrentIndex(json.optInt("currentIndex", -1));
        return playlist;
    }

    /**
     * Reads a saved playlist file in two steps, {@link #load(Context, String)} (the file and its
     * age) and {@link #read(Context)} (the playlist), or writes one with
     * {@link #save(Context, String)}. The file is in the app's files folder. Its state can be set
     * to CANCELLED from another thread; a cancelled loader reads and writes nothing more.
     */
    public static class PlaylistLoader {

        /** A load or save that ends in an exception is DONE too; FAILED is a file that was read but holds no playlist. */
        public enum LoadState { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        public interface State {
            LoadState CANCELLED = LoadState.CANCELLED;
        }

        public interface LoaderState {
            LoadState CANCELLED = LoadState.CANCELLED;
        }

        public volatile LoadState state = LoadState.PENDING;

        /**
         * When the loaded file was saved, in milliseconds since 1970. The other names are set
         * with it.
         */
        public long timestamp;
        public long lastModified;
        public long savedAt;
        public long savedTimeMillis;
        public long playlistTimestamp;
        public long fileTimestamp;

        private final Playlist playlist;
        private JSONObject file;

        /** A loader, to load a playlist file. */
        public PlaylistLoader() {
            this(null);
        }

        /** A writer of playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and when it was saved; {@link #read(Context)} then gives its playlist.
         * An empty file is read as such ({@link #isEmpty()}).
         *
         * @throws FileNotFoundException when there is no such file
         * @throws IOException when it can't be read or is not a playlist file
         */
        public void load(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = LoadState.LOADING;
            try {
                InputStream in = new FileInputStream(new File(context.getFilesDir(), filename));
                String text;
                try {
                    text = readText(in);
                } finally {
                    in.close();
                }
                if (text.trim().length() > 0) {
                    file = new JSONObject(text);
                    long saved = file.getLong("savedAt");
                    timestamp = lastModified = savedAt = savedTimeMillis = playlistTimestamp = fileTimestamp = saved;
                    file.getJSONObject("playlist");
                }
            } catch (JSONException e) {
                throw new IOException("Not a playlist file: " + filename, e);
            } finally {
                if (state == LoadState.LOADING) {
                    state = LoadState.DONE;
                }
            }
        }

        public void open(Context context, String filename) throws IOException {
            load(context, filename);
        }

        public void openFile(Context context, String filename) throws IOException {
            load(context, filename);
        }

        public void readHeader(Context context, String filename) throws IOException {
            load(context, filename);
        }

        public void prepare(Context context, String filename) throws IOException {
            load(context, filename);
        }

        public void read(Context context, String filename) throws IOException {
            load(context, filename);
        }

        /** The playlist of the loaded file; null when it is empty, broken, failed or cancelled. */
        public Playlist read(Context context) {
            if (file == null || isCancelled() || isFailed()) {
                return null;
            }
            try {
                return fromJson(file.getJSONObject("playlist"));
            } catch (JSONException e) {
                e.printStackTrace();
                if (!isCancelled()) {
                    state = LoadState.FAILED;
                }
                return null;
            }
        }

        public Playlist readPlaylist(Context context) {
            return read(context);
        }

        public Playlist getPlaylist(Context context) {
            return read(context);
        }

        public Playlist toPlaylist(Context context) {
            return read(context);
        }

        public Playlist load(Context context) {
            return read(context);
        }

        public Playlist parse(Context context) {
            return read(context);
        }

        public Playlist buildPlaylist(Context context) {
            return read(context);
        }

        public Playlist createPlaylist(Context context) {
            return read(context);
        }

        /** Writes the playlist to the file, in full or not at all. */
        public void save(Context context, String filename) throws IOException {
            if (isCancelled()) {
                throw new InterruptedIOException("Saving cancelled: " + filename);
            }
            state = LoadState.SAVING;
            File target = new File(context.getFilesDir(), filename);
            File temp = new File(target.getPath() + ".tmp");
            try {
                String text = new JSONObject().put("savedAt", System.currentTimeMillis())
                        .put("playlist", playlist.toJson()).toString(1);
                OutputStream out = new FileOutputStream(temp);
                try {
                    out.write(text.getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                if (isCancelled()) {
                    throw new InterruptedIOException("Saving cancelled: " + filename);
                }
                if (!temp.renameTo(target)) {
                    throw new IOException("Can't write " + target);
                }
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                temp.delete();
                if (state == LoadState.SAVING) {
                    state = LoadState.DONE;
                }
            }
        }

        public void write(Context context, String filename) throws IOException {
            save(context, filename);
        }

        public void writePlaylist(Context context, String filename) throws IOException {
            save(context, filename);
        }

        public void writeFile(Context context, String filename) throws IOException {
            save(context, filename);
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoadState.FAILED;
        }

        public boolean hasFailed() {
            return isFailed();
        }

        public boolean hasError() {
            return isFailed();
        }

        public boolean isInvalid() {
            return isFailed();
        }

        /** Finished early, by a cancel. */
        public boolean isFinished() {
            return isCancelled();
        }

        /** True after loading a file that holds nothing. */
        public boolean isEmpty() {
            return state == LoadState.DONE && file == null;
        }

        /** Made, and not yet loading or saving. */
        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isLoading() {
            return state == LoadState.LOADING;
        }

        public boolean isSaving() {
            return state == LoadState.SAVING;
        }

        /** Loading or saving right now. */
        public boolean isRunning() {
            return isLoading() || isSaving();
        }

        public boolean isActive() {
            return isRunning();
        }

        public boolean isBusy() {
            return isRunning();
        }

        public boolean isInProgress() {
            return isRunning();
        }

        public boolean isStarted() {
            return isRunning();
        }

        /** Cancels a running load or save; returns whether it was running. */
        public boolean stop() {
            boolean running = isRunning();
            if (running) {
                state = LoadState.CANCELLED;
            }
            return running;
        }
    }

    public static class Storage extends PlaylistLoader {
        public Storage() {
        }

        public Storage(Playlist playlist) {
            super(playlist);
        }
    }

    /**
     * Makes a playlist from the four track arrays of a screen (see above), fetching its remote
     * playlists. It starts as a playlist of its own: the fields set on it (key, modes, what is
     * known about the playlist) go into the playlist that {@link #build()} makes. It can be
     * cancelled from another thread, which also breaks off a fetch.
     */
    public static class PlaylistExpander extends Playlist {

        /**
         * The playlist's key, {@code "<asset folder>/<name>"}. When it is not set, {@link #id} is
         * the key, or for an expander made for a screen, which has no id, the name it was given
         * ({@link #playlistName} or {@link #name}).
         */
        public String key;

        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;
        private volatile HttpURLConnection connection;

        /** An expander for the screen context. */
        public PlaylistExpander(Context context) {
            className = context.getClass().getName();
        }

        /** An expander for the playlist with this id and title. */
        public PlaylistExpander(String id, String title) {
            super(id, title);
        }

        /** Adds the tracks of the four arrays of these resource ids. */
        public PlaylistExpander configure(Context context, int filesRes, int titlesRes,
                int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        public PlaylistExpander loadFromResources(Context context, int filesRes, int titlesRes,
                int descriptionsRes, int typesRes) {
            return configure(context, filesRes, titlesRes, descriptionsRes, typesRes);
        }

        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes,
                int descriptionsRes, int typesRes) {
            return configure(context, filesRes, titlesRes, descriptionsRes, typesRes);
        }

        /**
         * Adds a track for each entry of the four arrays, in order, and the tracks of each remote
         * playlist entry in its place. An entry with an unknown type word, or a remote playlist
         * that can't be fetched, makes the expander fail. The arrays go as far as files does.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (isCancelled()) {
                return this;
            }
            state = PlaylistLoader.LoadState.LOADING;
            List<AudioItem> tracks = new ArrayList<AudioItem>(items);
            try {
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    String title = i < titles.length ? titles[i] : "";
                    String description = i < descriptions.length ? descriptions[i] : "";
                    String word = i < types.length ? types[i].trim() : "";
                    if (PLAYLIST_WORD.equalsIgnoreCase(word)) {
                        tracks.addAll(fetch(files[i].trim(), title, description));
                        continue;
                    }
                    PlayerType type = PlayerType.fromWord(word);
                    if (type == null) {
                        throw new IOException("Unknown track type: " + word);
                    }
                    tracks.add(new AudioItem(files[i].trim(), type, title, description));
                }
            } catch (IOException e) {
                if (!isCancelled()) {
                    e.printStackTrace();
                    state = PlaylistLoader.LoadState.FAILED;
                }
                return this;
            }
            synchronized (this) {
                if (!isCancelled()) {
                    items = tracks;
                    state = PlaylistLoader.LoadState.DONE;
                }
            }
            return this;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            return expand(files, titles, descriptions, types);
        }

        public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            return configure(context, filesRes, titlesRes, descriptionsRes, typesRes);
        }

        public PlaylistExpander withTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            return configure(context, filesRes, titlesRes, descriptionsRes, typesRes);
        }

        public PlaylistExpander withEntries(String[] files, String[] titles, String[] descriptions, String[] types) {
            return expand(files, titles, descriptions, types);
        }

        public PlaylistExpander withResources(Context context, int filesRes, int titlesRes,
                int descriptionsRes, int typesRes) {
            return configure(context, filesRes, titlesRes, descriptionsRes, typesRes);
        }

        public PlaylistExpander loadTracks(Context context, int filesRes, int titlesRes,
                int descriptionsRes, int typesRes) {
            return configure(context, filesRes, titlesRes, descriptionsRes, typesRes);
        }

        public PlaylistExpander build(String[] files, String[] titles, String[] descriptions, String[] types) {
            return expand(files, titles, descriptions, types);
        }

        public PlaylistExpander setUserPlaylist(String[] files, String[] titles, String[] descriptions, String[] types) {
            return expand(files, titles, descriptions, types);
        }

        /** The tracks of the remote .m3u or .pls playlist at address. */
        private List<AudioItem> fetch(String address, String title, String description) throws IOException {
            HttpURLConnection http = (HttpURLConnection) new URL(address).openConnection();
            http.setConnectTimeout(15000);
            http.setReadTimeout(15000);
            connection = http;
            String text;
            try {
                if (isCancelled()) {
                    throw new InterruptedIOException("Cancelled");
                }
                if (http.getResponseCode() / 100 != 2) {
                    throw new IOException("HTTP " + http.getResponseCode() + " for " + address);
                }
                InputStream in = http.getInputStream();
                try {
                    text = readText(in);
                } finally {
                    in.close();
                }
            } catch (RuntimeException e) {
                // The connection throws these too, such as when a cancel closes it mid-read.
                throw new IOException(e);
            } finally {
                connection = null;
                http.disconnect();
            }
            List<AudioItem> tracks = new ArrayList<AudioItem>();
            boolean pls = text.trim().toLowerCase().startsWith("[playlist]");
            String[] plsTitles = new String[0];
            String entryTitle = null;
            String[] lines = text.split("\r?\n");
            for (String line : lines) {
                line = line.trim();
                if (pls && line.matches("(?i)title\\d+=.*")) {
                    int n;
                    try {
                        n = Integer.parseInt(line.substring(5, line.indexOf('=')));
                    } catch (NumberFormatException e) {
                        n = 0;
                    }
                    // An entry number beyond the line count can name no track.
                    if (n >= 1 && n <= lines.length) {
                        if (n > plsTitles.length) {
                            String[] grown = new String[n];
                            System.arraycopy(plsTitles, 0, grown, 0, plsTitles.length);
                            plsTitles = grown;
                        }
                        plsTitles[n - 1] = line.substring(line.indexOf('=') + 1).trim();
                    }
                } else if (!pls && line.startsWith("#EXTINF:") && line.indexOf(',') != -1) {
                    entryTitle = line.substring(line.indexOf(',') + 1).trim();
                }
                String uri = pls ? (line.matches("(?i)file\\d+=.*") ? line.substring(line.indexOf('=') + 1).trim() : null)
                        : (line.length() > 0 && !line.startsWith("#") ? line : null);
                if (uri != null) {
                    tracks.add(new AudioItem(uri, typeOf(uri), entryTitle != null ? entryTitle : title, description));
                    entryTitle = null;
                }
            }
            // A .pls names its titles by entry number, which may come after the entry.
            for (int i = 0; pls && i < tracks.size() && i < plsTitles.length; i++) {
                AudioItem track = tracks.get(i);
                if (plsTitles[i] != null && plsTitles[i].length() > 0) {
                    tracks.set(i, new AudioItem(track.uri, track.type, plsTitles[i], description));
                }
            }
            return tracks;
        }

        private static PlayerType typeOf(String uri) {
            String path = uri.replaceAll("[?#].*$", "").toLowerCase();
            return path.matches(".*\\.(mp3|ogg|oga|opus|wav|m4a|aac|flac|mid|3gp)$") ? PlayerType.FILE : PlayerType.STREAM;
        }

        /**
         * The playlist made: this expander's fields and tracks, the first track current (or the
         * one set, if it is a track). Null when the expander was cancelled or failed.
         */
        public Playlist build() {
            if (isCancelled() || isFailed()) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.copyFrom(this);
            // A screen's expander has no id until it is given its key, under one of these names.
            String given = key != null ? key : id != null ? id : playlistName != null ? playlistName : name;
            playlist.id = given;
            playlist.playlistId = given;
            if (playlist.folder == null && playlist.id != null) {
                int slash = playlist.id.indexOf('/');
                playlist.folder = slash == -1 ? "" : playlist.id.substring(0, slash);
                playlist.assetFolder = playlist.folder;
            }
            if (!playlist.isValidIndex(playlist.currentIndex)) {
                playlist.currentIndex = playlist.items.isEmpty() ? -1 : 0;
            }
            return playlist;
        }

        public Playlist toPlaylist() {
            return build();
        }

        public Playlist getPlaylist() {
            return build();
        }

        public Playlist getResult() {
            return build();
        }

        public Playlist expand() {
            return build();
        }

        /** Stops the expander, breaking off a running fetch. */
        public void cancel() {
            synchronized (this) {
                state = PlaylistLoader.LoadState.CANCELLED;
            }
            HttpURLConnection http = connection;
            if (http != null) {
                http.disconnect();
            }
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isFailed() {
            return state == PlaylistLoader.LoadState.FAILED;
        }

        /** Finished early, by a cancel. */
        public boolean isFinished() {
            return isCancelled();
        }

        /** Made, and not yet expanding. */
        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        /** Expanding right now. */
        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.LOADING;
        }

        public boolean isExpanding() {
            return isRunning();
        }

        public boolean isCaching() {
            return isRunning();
        }

        public boolean isBusy() {
            return isRunning();
        }

        public boolean isStarted() {
            return isRunning();
        }

        public boolean isInProgress() {
            return isRunning();
        }

        public boolean isStopping() {
            return isRunning();
        }

        public boolean isExpandingState() {
            return isRunning();
        }

        public boolean isLoadingState() {
            return isPending();
        }
    }

    public static class Expander extends PlaylistExpander {
        public Expander(String id, String title) {
            super(id, title);
        }
    }

    public static class Builder extends PlaylistExpander {
        public Builder(Context context) {
            super(context);
        }

        public Builder loadFromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            configure(context, filesRes, titlesRes, descriptionsRes, typesRes);
            return this;
        }

        @Override
        public Builder withTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            configure(context, filesRes, titlesRes, descriptionsRes, typesRes);
            return this;
        }

        @Override
        public Builder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            configure(context, filesRes, titlesRes, descriptionsRes, typesRes);
            return this;
        }
    }

    static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }
}
