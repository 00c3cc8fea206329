/*
 * advance() and previous() walk a play order from playOrder(): the plain index sequence, or in
 * shuffle mode the cached order list, redrawn when its size no longer matches the tracks.
 * PlaylistStore turns a playlist into one JSON object holding timestamp and playlist, and its
 * public state lets another thread cancel a read in progress. PlaylistExpander gathers entries,
 * then build() copies its fields into a new Playlist and replaces podcast entries with RSS
 * episodes, filling only fields still empty. Both nested classes track progress with the same
 * StoreState values.
 */
package com.welretec.myapp;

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
import java.util.Random;

/**
 * An ordered list of tracks with a current track, the play order (sequential or shuffled) and the
 * repeat rule the player follows at the end of a track. PlaylistStore keeps it in the app's files,
 * PlaylistExpander builds it from the resource arrays and expands podcast feeds.
 */
public class Playlist {

    /**
     * Consulted only by advance() at the end of a track; manual moves ignore it.
     */
    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    /** MANUAL: the next button; END_OF_TRACK: the player finished a track. */
    public enum AdvanceMode {MANUAL, END_OF_TRACK}

    /** AUTOMATIC replaces podcast entries with their episodes when built; NONE keeps them. */
    public enum ExpandMode {AUTOMATIC, NONE}

    /**
     * Shared by all playlists; seedRandom() swaps in a freshly seeded generator.
     */
    private static Random random = new Random();

    public String id;
    public String name;
    public String description;
    public String author;
    public String artwork;
    public String language;
    public String version;
    public String copyright;
    /** The assets folder of the asset tracks. */
    public String folder;
    /**
     * Not saved by PlaylistStore.write, so a playlist read back always starts as Stopped.
     */
    public AudioService.PlayerState state = AudioService.PlayerState.Stopped;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

    private final List<AudioItem> tracks = new ArrayList<>();
    /**
     * -1 means no current track; setCurrent keeps it either in range or -1.
     */
    private int current = -1;
    /** Track indexes in shuffled play order; drawn when first needed. */
    private List<Integer> order;

    public int size() {
        return tracks.size();
    }

    public AudioItem getTrack(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    public int currentIndex() {
        return current;
    }

    public void setCurrent(int index) {
        // Out-of-range values fall back to -1 rather than throwing, e.g. index 5 on three tracks.
        current = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentTrack() {
        return getTrack(current);
    }

    /**
     * Moves to the track to play next. MANUAL always moves on, wrapping at the end. At the end of
     * a track ONE_TRACK stays, ALL_TRACKS wraps and OFF stops after the last track.
     *
     * @return false when there is nothing more to play
     */
    public boolean advance(AdvanceMode mode) {
        if (tracks.isEmpty())
            return false;
        // Needs a current track, so a playlist with none still starts at the first track in play
        // order.
        if (mode == AdvanceMode.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK && current != -1)
            return true;
        List<Integer> play = playOrder();
        // indexOf(-1) is -1, so with no current track pos is 0. Example with three tracks in order
        // and current 2: pos becomes 3, the size, so it wraps to 0, except at the end of a track
        // with repeat OFF, where it returns false and current stays 2.
        int pos = play.indexOf(current) + 1;
        if (pos == play.size()) {
            if (mode == AdvanceMode.END_OF_TRACK && repeatMode == RepeatMode.OFF)
                return false;
            pos = 0;
        }
        current = play.get(pos);
        return true;
    }

    /** Moves to the track before the current one in play order, wrapping at the start. */
    public boolean previous() {
        if (tracks.isEmpty())
            return false;
        List<Integer> play = playOrder();
        // Example: current 0 gives pos -1, so the last track in play order; with no current track
        // indexOf gives -1, pos -2, also the last track.
        int pos = play.indexOf(current) - 1;
        current = play.get(pos < 0 ? play.size() - 1 : pos);
        return true;
    }

    /** Draws a new random play order; the current track comes first so all others follow it. */
    public void shuffle() {
        // Built from the track count at the time of the call; playOrder redraws it once the count
        // changes.
        order = new ArrayList<>();
        for (int i = 0; i < tracks.size(); i++)
            order.add(i);
        Collections.shuffle(order, random);
        if (current != -1) {
            // Integer.valueOf makes remove drop the value current, not the element at position
            // current.
            order.remove(Integer.valueOf(current));
            order.add(0, current);
        }
    }

    public static void seedRandom() {
        random = new Random(System.nanoTime());
    }

    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // Only a change in size triggers a redraw; replacing tracks with the same count keeps
            // the old order.
            if (order == null || order.size() != tracks.size())
                shuffle();
            return order;
        }
        // A fresh identity list on each call in sequential mode, so nothing is cached.
        List<Integer> play = new ArrayList<>();
        for (int i = 0; i < tracks.size(); i++)
            play.add(i);
        return play;
    }

    public boolean isSameAs(Playlist other) {
        // A null id never matches, not even another null id.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isSameList(Playlist other) {
        // Same id and same track URLs position by position, nulls matching only nulls.
        if (!isSameAs(other) || other.size() != size())
            return false;
        for (int i = 0; i < size(); i++) {
            String url = getTrackUrl(i);
            if (url == null ? other.getTrackUrl(i) != null : !url.equals(other.getTrackUrl(i)))
                return false;
        }
        return true;
    }

    public boolean matches(Playlist other) {
        // Identity only: two equal copies do not match.
        return this == other;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < tracks.size(); i++)
            if (tracks.get(i).isSameTrack(item))
                return i;
        return -1;
    }

    public int indexOfUrl(String url) {
        // A null URL stops the loop before it starts, so it yields -1.
        for (int i = 0; url != null && i < tracks.size(); i++)
            if (url.equals(tracks.get(i).url))
                return i;
        return -1;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    /** A track that can be played: it has an address and is not an unexpanded podcast feed. */
    public boolean isAvailable(int index) {
        AudioItem item = getTrack(index);
        // Podcast entries left unexpanded hold a feed address, not something to play.
        return item != null && item.url != null && item.url.length() > 0
                && item.kind != AudioItem.Kind.PODCAST;
    }

    public String getTrackUrl(int index) {
        AudioItem item = getTrack(index);
        return item != null ? item.url : null;
    }

    /** True when the playlist's type array names a podcast entry, so it must be fetched. */
    public static boolean needsExpansion(Context context, int trackTypesArrayId, int trackFilesArrayId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesArrayId);
        String[] files = res.getStringArray(trackFilesArrayId);
        // Bounded by the shorter array, so types past the last file are not checked.
        for (int i = 0; i < types.length && i < files.length; i++)
            if (AudioItem.Kind.fromType(types[i]) == AudioItem.Kind.PODCAST)
                return true;
        return false;
    }

    /**
     * Writes a playlist and its save time as JSON in the app's private files and reads them back.
     * open() reads the file and its timestamp, read() then gives the playlist.
     */
    public static class PlaylistStore {

        public enum StoreState {PENDING, RUNNING, CANCELLED, FAILED, FINISHED}

        /**
         * Public and volatile, so another thread can set CANCELLED and the read loop sees it.
         */
        public volatile StoreState state = StoreState.PENDING;
        /** Save time of the file, in System.currentTimeMillis() terms. */
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; a missing file throws FileNotFoundException. */
        public void open(Context context, String filename) throws IOException {
            // Nothing is read when the store was cancelled first; json stays null and read()
            // returns null.
            if (!begin())
                return;
            InputStream in = context.openFileInput(filename);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // The cancel check runs between 8 KB chunks; a cancel mid-file returns without an
                // exception and leaves json null.
                for (int n; (n = in.read(buffer)) > 0 && state != StoreState.CANCELLED; )
                    bytes.write(buffer, 0, n);
                if (state == StoreState.CANCELLED)
                    return;
                // Decoding once after all bytes are in keeps multi-byte UTF-8 characters that
                // straddle a chunk boundary intact.
                json = new JSONObject(bytes.toString("UTF-8"));
                // A file without a timestamp fails as a JSONException and so becomes FAILED plus
                // an IOException.
                timestamp = json.getLong("timestamp");
                finish();
            } catch (JSONException e) {
                state = StoreState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = StoreState.FAILED;
                throw e;
            } finally {
                // Runs on the cancelled return too, so the stream is always closed.
                in.close();
            }
        }

        /** The playlist of the file open() read; null when that was cancelled. */
        public Playlist read(Context context) throws IOException {
            if (json == null)
                return null;
            try {
                JSONObject p = json.getJSONObject("playlist");
                Playlist list = new Playlist();
                // write leaves out null fields (org.json removes a key put with null), so the null
                // fallback restores them as null.
                list.id = p.optString("id", null);
                list.name = p.optString("name", null);
                list.description = p.optString("description", null);
                list.author = p.optString("author", null);
                list.artwork = p.optString("artwork", null);
                list.language = p.optString("language", null);
                list.version = p.optString("version", null);
                list.copyright = p.optString("copyright", null);
                list.folder = p.optString("folder", null);
                // An unknown enum name throws IllegalArgumentException, caught below and reported
                // as IOException.
                list.repeatMode = RepeatMode.valueOf(p.getString("repeatMode"));
                list.shuffleMode = ShuffleMode.valueOf(p.getString("shuffleMode"));
                JSONArray items = p.getJSONArray("tracks");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject t = items.getJSONObject(i);
                    // url and kind are required: one track without them fails the whole read.
                    AudioItem item = new AudioItem(t.getString("url"), t.optString("title", null),
                            t.optString("description", null), AudioItem.Kind.valueOf(t.getString("kind")));
                    item.album = t.optString("album", null);
                    item.artist = t.optString("artist", null);
                    item.year = t.optString("year", null);
                    list.tracks.add(item);
                }
                // A saved index beyond the tracks read back becomes -1 through setCurrent.
                list.setCurrent(p.optInt("current", -1));
                return list;
            } catch (JSONException | IllegalArgumentException e) {
                state = StoreState.FAILED;
                throw new IOException(e);
            }
        }

        /** Writes the playlist given to the constructor, with the time of writing. */
        public void write(Context context, String filename) throws IOException {
            // Only a store built with a playlist can write.
            if (playlist == null)
                throw new IOException("No playlist to write");
            state = StoreState.RUNNING;
            try {
                Playlist list = playlist;
                JSONArray items = new JSONArray();
                // The nested class reads the private track list directly; no copy is made.
                for (AudioItem item : list.tracks) {
                    items.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("album", item.album)
                            .put("artist", item.artist).put("year", item.year)
                            .put("kind", item.kind.name()));
                }
                JSONObject p = new JSONObject().put("id", list.id).put("name", list.name)
                        .put("description", list.description).put("author", list.author)
                        .put("artwork", list.artwork).put("language", list.language)
                        .put("version", list.version).put("copyright", list.copyright)
                        .put("folder", list.folder).put("repeatMode", list.repeatMode.name())
                        .put("shuffleMode", list.shuffleMode.name()).put("current", list.current)
                        .put("tracks", items);
                // The same value goes into the field and the file, so a later open of this file
                // gives it back.
                timestamp = System.currentTimeMillis();
                String text = new JSONObject().put("timestamp", timestamp).put("playlist", p).toString();
                // MODE_PRIVATE replaces any earlier file of that name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(text.getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                finish();
            } catch (JSONException e) {
                state = StoreState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = StoreState.FAILED;
                throw e;
            }
        }

        private boolean begin() {
            // Only a cancel beforehand stops it; any other state, FINISHED or FAILED included,
            // restarts as RUNNING.
            if (state == StoreState.CANCELLED)
                return false;
            state = StoreState.RUNNING;
            return true;
        }

        private void finish() {
            // A CANCELLED or FAILED state set during the run is kept rather than turned into
            // FINISHED.
            if (state == StoreState.RUNNING)
                state = StoreState.FINISHED;
        }

        public boolean isPending() {
            return state == StoreState.PENDING;
        }

        public boolean isRunning() {
            return state == StoreState.RUNNING;
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == StoreState.FAILED;
        }
    }

    /**
     * Builds a playlist from the track arrays (file, title, description, type). With
     * ExpandMode.AUTOMATIC a podcast entry is fetched over HTTP and replaced by the episodes of
     * its RSS feed; the channel fills the playlist fields the expander leaves empty. cancel() may
     * come from another thread; a cancelled or failed build returns null.
     */
    public static class PlaylistExpander {

        /**
         * Matched against each element's namespace so itunes:author and itunes:image are told
         * apart from plain RSS tags.
         */
        private static final String ITUNES_NS = "http://www.itunes.com/dtds/podcast-1.0.dtd";

        public String id;
        public String name;
        public String description;
        public String author;
        public String artwork;
        public String language;
        public String version;
        public String copyright;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> entries = new ArrayList<>();
        /**
         * Read by the building thread and written by cancel() from another thread.
         */
        private volatile PlaylistStore.StoreState state = PlaylistStore.StoreState.PENDING;
        /**
         * Published so cancel() can disconnect a feed fetch in progress from another thread.
         */
        private volatile HttpURLConnection connection;

        /** The playlist of a screen: its id is the screen's class name. */
        public PlaylistExpander(Context context) {
            // Two instances of the same screen class therefore share an id, and isSameAs treats
            // their playlists as the same.
            id = context.getClass().getName();
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander withResources(Context context, int filesId, int titlesId,
                                              int descriptionsId, int typesId) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesId), res.getStringArray(titlesId),
                    res.getStringArray(descriptionsId), res.getStringArray(typesId));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] types) {
            // The files array sets the count: with 3 files and 2 titles the third title is "", and
            // a missing type passes null to fromType.
            for (int i = 0; i < files.length; i++) {
                entries.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
                        i < descriptions.length ? descriptions[i] : "",
                        AudioItem.Kind.fromType(i < types.length ? types[i] : null)));
            }
            return this;
        }

        public Playlist build() {
            if (state == PlaylistStore.StoreState.CANCELLED)
                return null;
            state = PlaylistStore.StoreState.RUNNING;
            Playlist list = new Playlist();
            list.id = id;
            list.name = name;
            // Folder is taken from the name, not set separately.
            list.folder = name;
            list.description = description;
            list.author = author;
            list.artwork = artwork;
            list.language = language;
            list.version = version;
            list.copyright = copyright;
            list.repeatMode = repeatMode;
            list.shuffleMode = shuffleMode;
            for (AudioItem entry : entries) {
                // Ordinary entries, and every entry under NONE, are added as the same objects, not
                // copies.
                if (entry.kind != AudioItem.Kind.PODCAST || expandMode != ExpandMode.AUTOMATIC) {
                    list.tracks.add(entry);
                    continue;
                }
                try {
                    // Episodes are appended in feed order at the podcast entry's place in the
                    // list.
                    fetchFeed(entry.url, list);
                } catch (IOException | XmlPullParserException e) {
                    // A cancel closes the connection, which surfaces here as an IOException; the
                    // state stays CANCELLED so isCancelled still tells the two cases apart.
                    if (state != PlaylistStore.StoreState.CANCELLED)
                        state = PlaylistStore.StoreState.FAILED;
                }
                // One failed or cancelled feed drops the whole build, not just that entry.
                if (state != PlaylistStore.StoreState.RUNNING)
                    return null;
            }
            // Shuffled after every episode is in, so the order covers them all; current is still
            // -1, so no track is put first.
            if (shuffleMode == ShuffleMode.SHUFFLE)
                list.shuffle();
            state = PlaylistStore.StoreState.FINISHED;
            return list;
        }

        private void fetchFeed(String feedUrl, Playlist list) throws IOException, XmlPullParserException {
            HttpURLConnection conn = (HttpURLConnection) new URL(feedUrl).openConnection();
            // Set before connecting so cancel() can close it at any point from here on.
            connection = conn;
            try {
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                // A cancel before the connection is made is seen here; a later one closes it.
                conn.connect();
                // The connection can finish even though cancel set the state first, so the state
                // is checked again before reading.
                if (state == PlaylistStore.StoreState.CANCELLED)
                    return;
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + conn.getResponseCode() + " for " + feedUrl);
                XmlPullParser parser = Xml.newPullParser();
                // Namespace processing makes getNamespace() return "" for plain RSS tags and the
                // iTunes URI for itunes: tags, which readFeed relies on.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                parser.setInput(conn.getInputStream(), null);
                readFeed(parser, list);
            } finally {
                connection = null;
                // Runs on every path, including a cancel, so the connection is always closed.
                conn.disconnect();
            }
        }

        /** rss (depth 1) / channel (2) / channel fields and items (3) / item fields, image url (4). */
        private void readFeed(XmlPullParser parser, Playlist list) throws IOException, XmlPullParserException {
            // section remembers the last plain depth-3 tag, so a url at depth 4 counts as artwork
            // only inside image.
            String section = null;
            String[] episode = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (state == PlaylistStore.StoreState.CANCELLED)
                    return;
                int depth = parser.getDepth();
                // An end tag at depth 3 while an episode is open closes that item; an item without
                // an enclosure url is dropped.
                if (event == XmlPullParser.END_TAG && depth == 3 && episode != null) {
                    if (episode[0] != null)
                        list.tracks.add(new AudioItem(episode[0], episode[1], episode[2], AudioItem.Kind.URL));
                    episode = null;
                }
                if (event != XmlPullParser.START_TAG)
                    continue;
                String tag = parser.getName();
                boolean itunes = ITUNES_NS.equals(parser.getNamespace());
                boolean plain = "".equals(parser.getNamespace());
                if (depth == 3) {
                    // Namespaced tags clear section, so an itunes:image does not open an image
                    // section.
                    section = plain ? tag : null;
                    if (plain && "item".equals(tag))
                        episode = new String[3];
                    else if (itunes && "image".equals(tag) && empty(list.artwork))
                        list.artwork = parser.getAttributeValue(null, "href");
                    else if (itunes && "author".equals(tag) && empty(list.author))
                        list.author = parser.nextText().trim();
                    else if (plain && "title".equals(tag) && empty(list.name))
                        list.name = parser.nextText().trim();
                    else if (plain && "description".equals(tag) && empty(list.description))
                        list.description = parser.nextText().trim();
                    else if (plain && "language".equals(tag) && empty(list.language))
                        list.language = parser.nextText().trim();
                    else if (plain && "copyright".equals(tag) && empty(list.copyright))
                        list.copyright = parser.nextText().trim();
                } else if (depth == 4 && episode != null && plain) {
                    // An enclosure carries the episode's address in its url attribute, not in its
                    // text.
                    if ("enclosure".equals(tag))
                        episode[0] = parser.getAttributeValue(null, "url");
                    else if ("title".equals(tag))
                        episode[1] = parser.nextText().trim();
                    else if ("description".equals(tag))
                        episode[2] = parser.nextText().trim();
                } else if (depth == 4 && "image".equals(section) && plain && "url".equals(tag)
                        && empty(list.artwork)) {
                    list.artwork = parser.nextText().trim();
                }
            }
        }

        private static boolean empty(String s) {
            return s == null || s.length() == 0;
        }

        /** Stops a build running on another thread; it then returns null. */
        public void cancel() {
            // The state is set before disconnecting, so when the closed connection makes the fetch
            // fail, build sees CANCELLED and not a failure.
            state = PlaylistStore.StoreState.CANCELLED;
            // A local copy, because fetchFeed may null the field between the check and the call.
            HttpURLConnection conn = connection;
            if (conn != null)
                conn.disconnect();
        }

        public boolean isPending() {
            return state == PlaylistStore.StoreState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistStore.StoreState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistStore.StoreState.CANCELLED;
        }
    }
}
