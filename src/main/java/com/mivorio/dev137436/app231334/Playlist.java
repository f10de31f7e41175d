package com.mivorio.dev137436.app231334;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * An ordered list of tracks with a current index, and the shuffle, repeat and advance rules that
 * AudioService follows from one track to the next.
 */
public class Playlist {

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum PlaylistSource {AUTOMATIC}

    /** Why the playlist moves on: the user asked for the next track, or the current one ended. */
    public enum AdvanceReason {MANUAL, TRACK_ENDED}

    // Picks the next track in SHUFFLE mode; created by ensureReady.
    private static Random random;

    /** Owner class name of the screen the playlist belongs to. */
    public String id;
    /** Playlist name, e.g. "Radio15833/radio_playlist_…". */
    public String name;
    /** Folder inside the APK assets that asset tracks' URLs are relative to; empty or null for none. */
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    // Copied from the playlist a manager expands into the expanded one (see PlaylistExpander).
    public String[] files, titles, descriptions, trackTypes;
    public String options;
    public int flags;
    public int mode;
    public String extras;
    public String artist, genre, album, coverArt;
    public boolean shuffle, repeat, autoAdvance;
    public int startIndex;

    private final List<AudioItem> items = new ArrayList<>();
    private int currentIndex = -1;

    Playlist() {
    }

    public int size() {
        return items.size();
    }

    /** Same playlist: the same owner id and name, whatever the items. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && equal(id, other.id) && equal(name, other.name);
    }

    public boolean isSameInstance(Object other) {
        return this == other;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** Returns the current index, or -1 when there is none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (equal(items.get(i).url, url)) {
                return i;
            }
        }
        return -1;
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    /** Creates the random source used for SHUFFLE, once. */
    public static synchronized void ensureReady() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * Moves to the previous track: a random other one in SHUFFLE mode, otherwise the one before,
     * wrapping to the last only when repeating all tracks.
     */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            currentIndex = randomOtherIndex();
        } else if (currentIndex > 0) {
            currentIndex--;
        } else {
            currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        }
    }

    /**
     * Moves to the next track. A track that ended is played again when repeating one track. In
     * SHUFFLE mode a random other track follows. Otherwise the next one follows; past the last
     * track the list wraps when repeating all tracks, a manual step stays on the last track, and
     * an ended track leaves no current track (-1), which means playback is over.
     */
    public void advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return;
        }
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            currentIndex = randomOtherIndex();
        } else if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        } else if (reason == AdvanceReason.TRACK_ENDED) {
            currentIndex = -1;
        }
    }

    private int randomOtherIndex() {
        ensureReady();
        if (!isValidIndex(currentIndex)) {
            return random.nextInt(items.size());
        }
        if (items.size() == 1) {
            return 0;
        }
        int index = random.nextInt(items.size() - 1);
        return index >= currentIndex ? index + 1 : index;
    }

    /**
     * Tells whether any entry of the resource arrays is a playlist file (.pls or .m3u) that has to
     * be fetched and expanded before the playlist can be played.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        for (int i = 0; i < files.length && i < types.length; i++) {
            if (AudioItem.TrackType.fromString(types[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Builds a playlist from the four parallel string arrays (files, titles, descriptions, track
     * types). expand() also fetches each "playlist" entry over HTTP and puts the streams it lists
     * in its place.
     */
    public static class PlaylistExpander {
        public String name;
        public String id;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        // Copied through to the built playlist as they are.
        public String[] files, titles, descriptions, trackTypes;
        public String options;
        public int flags;
        public int mode;
        public String extras;
        public String artist, genre, album, coverArt;
        public boolean shuffle, repeat, autoAdvance;
        public int startIndex;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds the tracks named in the resource arrays as they are, without fetching anything. */
        public PlaylistExpander withResources(Context context, int files, int titles, int descs, int types) {
            Resources res = context.getResources();
            addItems(res.getStringArray(files), res.getStringArray(titles), res.getStringArray(descs),
                    res.getStringArray(types), false);
            return this;
        }

        /**
         * Adds the tracks, replacing each "playlist" entry by the streams its .pls or .m3u file
         * lists. If a playlist file cannot be fetched the expansion fails and build() returns null,
         * so a partial list is never saved as fresh.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descs, String[] types) {
            if (state == PlaylistLoader.LoaderState.PENDING) {
                state = PlaylistLoader.LoaderState.RUNNING;
            }
            addItems(files, titles, descs, types, true);
            if (state == PlaylistLoader.LoaderState.RUNNING) {
                state = PlaylistLoader.LoaderState.FINISHED;
            }
            return this;
        }

        private void addItems(String[] files, String[] titles, String[] descs, String[] types, boolean expand) {
            for (int i = 0; i < files.length && !isCancelled() && !isFailed(); i++) {
                AudioItem.TrackType type = AudioItem.TrackType.fromString(types[i]);
                String title = i < titles.length ? titles[i] : "";
                String description = i < descs.length ? descs[i] : "";
                if (expand && type == AudioItem.TrackType.PLAYLIST) {
                    List<String[]> streams;
                    try {
                        streams = fetchStreams(files[i]);
                    } catch (IOException e) {
                        e.printStackTrace();
                        if (state == PlaylistLoader.LoaderState.RUNNING) {
                            state = PlaylistLoader.LoaderState.FAILED;
                        }
                        return;
                    }
                    for (String[] stream : streams) {
                        // The entry's own title names the station; the file's title is the fallback.
                        String streamTitle = title.length() > 0 || stream[1] == null ? title : stream[1];
                        items.add(new AudioItem(AudioItem.TrackType.STREAM, stream[0], streamTitle, description));
                    }
                } else {
                    items.add(new AudioItem(type, files[i], title, description));
                }
            }
        }

        /**
         * Fetches a .pls or .m3u file and returns its streams as {url, title} pairs (title may be
         * null). A file starting with "[playlist]" is read as .pls, any other as .m3u.
         */
        private static List<String[]> fetchStreams(String url) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            List<String> lines = new ArrayList<>();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    line = line.trim();
                    if (line.length() > 0) {
                        lines.add(line);
                    }
                }
            } finally {
                connection.disconnect();
            }
            List<String[]> streams = new ArrayList<>();
            if (!lines.isEmpty() && lines.get(0).equalsIgnoreCase("[playlist]")) {
                // .pls: FileN=url and TitleN=title, N counting from 1.
                Map<String, String> urls = new LinkedHashMap<>();
                Map<String, String> titles = new HashMap<>();
                for (String line : lines) {
                    int eq = line.indexOf('=');
                    String key = eq > 0 ? line.substring(0, eq).trim().toLowerCase(Locale.US) : "";
                    if (key.startsWith("file")) {
                        urls.put(key.substring(4), line.substring(eq + 1).trim());
                    } else if (key.startsWith("title")) {
                        titles.put(key.substring(5), line.substring(eq + 1).trim());
                    }
                }
                for (Map.Entry<String, String> entry : urls.entrySet()) {
                    streams.add(new String[]{entry.getValue(), titles.get(entry.getKey())});
                }
            } else {
                // .m3u: one URL a line; "#EXTINF:length,title" names the URL after it.
                String title = null;
                for (String line : lines) {
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (!line.startsWith("#")) {
                        streams.add(new String[]{line, title});
                        title = null;
                    }
                }
            }
            if (streams.isEmpty()) {
                throw new IOException("No streams in " + url);
            }
            return streams;
        }

        /** The playlist built so far, or null when the expansion failed. */
        public Playlist build() {
            if (isFailed()) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items.addAll(items);
            playlist.files = files;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.trackTypes = trackTypes;
            playlist.options = options;
            playlist.flags = flags;
            playlist.mode = mode;
            playlist.extras = extras;
            playlist.artist = artist;
            playlist.genre = genre;
            playlist.album = album;
            playlist.coverArt = coverArt;
            playlist.shuffle = shuffle;
            playlist.repeat = repeat;
            playlist.autoAdvance = autoAdvance;
            playlist.startIndex = startIndex;
            return playlist;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        private boolean isFailed() {
            return state == PlaylistLoader.LoaderState.FAILED;
        }

        /** Stops an expansion between two entries; may be called from another thread. */
        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }
    }

    /**
     * Reads and writes one playlist file (JSON) in the app's files directory. open() takes the
     * file's last-modified time into timestamp, so a manager can judge its age before toPlaylist()
     * parses it.
     */
    public static class PlaylistLoader {

        public enum LoaderState {PENDING, RUNNING, FINISHED, FAILED, CANCELLED}

        /** Last-modified time of the file opened or saved, in milliseconds. */
        public long timestamp;
        public volatile LoaderState state = LoaderState.PENDING;

        private final Playlist playlist;
        private File file;

        public PlaylistLoader() {
            this(null);
        }

        /** A loader that saves the given playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Opens the file and reads its timestamp; throws FileNotFoundException when it is missing. */
        public void open(Context context, String fileName) throws IOException {
            if (isCancelled()) {
                return;
            }
            file = new File(context.getFilesDir(), fileName);
            if (!file.isFile()) {
                state = LoaderState.FAILED;
                throw new FileNotFoundException(file.getPath());
            }
            timestamp = file.lastModified();
        }

        /** Parses the opened file into a playlist. */
        public Playlist toPlaylist(Context context) throws IOException {
            setState(LoaderState.RUNNING);
            try {
                JSONObject json = new JSONObject(readText(file));
                Playlist result = new Playlist();
                result.id = json.optString("id", null);
                result.name = json.optString("name", null);
                result.folder = json.optString("folder", null);
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                result.currentIndex = json.getInt("currentIndex");
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject entry = array.getJSONObject(i);
                    AudioItem item = new AudioItem(AudioItem.TrackType.fromString(entry.getString("type")),
                            entry.optString("url", null), entry.optString("title", null),
                            entry.optString("description", null));
                    item.artist = entry.optString("artist", null);
                    item.album = entry.optString("album", null);
                    item.year = entry.optString("year", null);
                    result.items.add(item);
                }
                setState(LoaderState.FINISHED);
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                setState(LoaderState.FAILED);
                throw new IOException("Bad playlist file " + file, e);
            }
        }

        /** Writes the playlist given to the constructor to the file. */
        public void save(Context context, String fileName) throws IOException {
            setState(LoaderState.RUNNING);
            File target = new File(context.getFilesDir(), fileName);
            try {
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("folder", playlist.folder);
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("currentIndex", playlist.currentIndex);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject entry = new JSONObject();
                    entry.put("type", item.trackType.toTypeString());
                    entry.put("url", item.url);
                    entry.put("title", item.title);
                    entry.put("description", item.description);
                    entry.put("artist", item.artist);
                    entry.put("album", item.album);
                    entry.put("year", item.year);
                    array.put(entry);
                }
                json.put("items", array);
                OutputStream out = new FileOutputStream(target);
                try {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    out.close();
                }
            } catch (JSONException | IOException e) {
                setState(LoaderState.FAILED);
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            timestamp = target.lastModified();
            setState(LoaderState.FINISHED);
        }

        private static String readText(File file) throws IOException {
            InputStream in = new FileInputStream(file);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                in.close();
            }
        }

        // A cancel from another thread is kept.
        private void setState(LoaderState newState) {
            if (state != LoaderState.CANCELLED) {
                state = newState;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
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
