/*
 * Holds an ordered track list with a cursor and play modes, plus two nested workers.
 * PlaylistExpander gathers tracks while blocking its caller, downloading and parsing RSS feeds,
 * and build() copies its fields into a fresh Playlist or returns null after a failure or cancel.
 * PlaylistLoader moves a playlist to and from a JSON file in app storage through toJson and
 * fromJson, adding a save timestamp. next and previous move currentTrackIndex under the shuffle
 * and repeat modes; only setCurrentIndex also moves startIndex.
 */
package com.mivorio.dev5592.app130677;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import com.mivorio.dev5592.app130677.AudioItem.TrackType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one list screen and the position in them. Built by PlaylistExpander (from a
 * family's resource arrays, feeds expanded into their episodes) or read back from its file by
 * PlaylistLoader. id names the list: two instances with the same id are the same playlist.
 */
public class Playlist {
    /**
     * Read only by next: ONE_TRACK holds the track when it ends, ALL_TRACKS wraps after the last
     * one.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistSource { MANUAL, AUTOMATIC }

    /** Why the current track moves on: the user asked, or the track played to its end. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /**
     * One generator shared by every playlist for its shuffle picks.
     */
    private static final Random random = new Random();

    /**
     * The key isSamePlaylist compares; build fills it from the expander's name.
     */
    public String id = "";
    public String title = "";
    public String folder = "";
    public String activityClassName = "";
    public String ownerName = "";
    public String author = "";
    public String imageUrl = "";
    public String description = "";
    public String link = "";
    public String album = "";
    public String genre = "";
    public PlaylistSource source = PlaylistSource.MANUAL;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Runtime state only: toJson writes neither this nor the track indices and position, so a
     * playlist read back starts Stopped with no current track.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Filled only by PlaylistExpander.build and fromJson; outside code reads it through the index
     * methods and never gets the list itself.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /** The current track, -1 for none. */
    public int currentTrackIndex = -1;
    /** The track a play of this list starts from: setCurrentIndex moves it with the current track. */
    public int startIndex = -1;
    /** Where playback stands in the current track, in milliseconds. */
    public int trackPosition;

    Playlist() {
    }

    /** Nothing to set up: every playlist is complete when built. Kept for the callers' check. */
    public static boolean ensureInitialized() {
        return true;
    }

    /** True when the family's arrays name a feed, which the playlist manager must expand. */
    public static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesRes);
        String[] files = resources.getStringArray(trackFilesRes);
        // Pairs entries up to the shorter array, so a type without a matching file is never looked
        // at; the file names themselves are not read.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TrackType.parse(types[i]) == TrackType.PODCAST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    /**
     * Every lookup below goes through this bound, which is why an out-of-range read gives null
     * instead of throwing.
     */
    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Null for an index out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentTrackIndex;
    }

    /**
     * An out-of-range index, for example 5 in a three-track list, becomes -1, and startIndex
     * follows the result either way.
     */
    public void setCurrentIndex(int index) {
        currentTrackIndex = isValidIndex(index) ? index : -1;
        startIndex = currentTrackIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentTrackIndex);
    }

    public boolean isCurrentIndex(int index) {
        // Guarding -1 keeps a list with no current track from claiming index -1 as current.
        return index != -1 && index == currentTrackIndex;
    }

    /** The same list: the same id, possibly in another instance. */
    public boolean isSamePlaylist(Playlist other) {
        // A null id matches nothing; equal ids count as one playlist even when their tracks
        // differ.
        return other != null && id != null && id.equals(other.id);
    }

    /** The very same instance. */
    public boolean matches(Object other) {
        return this == other;
    }

    public int indexOfUri(String uri) {
        // First match wins; -1 when no track has that uri.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(AudioItem item) {
        // Compares with AudioItem.isSameAs rather than equals; first match wins.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track: a random other one with shuffle, else the following one. At the
     * end of a track ONE_TRACK stays on it; after the last track ALL_TRACKS starts over, and
     * otherwise the current index becomes -1 (a manual next wraps around).
     */
    public void next(AdvanceReason reason) {
        // An empty list always ends with no current track, whatever the modes.
        if (items.isEmpty()) {
            currentTrackIndex = -1;
            return;
        }
        // Only the TRACK_ENDED path repeats a track; a manual next still moves under ONE_TRACK.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK) {
            return;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE && items.size() > 1) {
            // Draws among the size - 1 other slots and shifts past the current one: with 4 tracks
            // and current 1, draws 0, 1, 2 map to 0, 2, 3, so the same track never plays twice in
            // a row.
            int next = random.nextInt(items.size() - 1);
            currentTrackIndex = next >= currentTrackIndex ? next + 1 : next;
        } else if (currentTrackIndex + 1 < items.size()) {
            currentTrackIndex++;
        } else if (reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            // Past the last track: with 3 tracks and current 2, MANUAL or ALL_TRACKS gives 0,
            // while a track ending under OFF or ONE_TRACK-less play falls through to -1 below,
            // which stops the list.
            currentTrackIndex = 0;
        } else {
            currentTrackIndex = -1;
        }
    }

    /** Moves to the track before the current one, wrapping to the last. */
    public void previous() {
        if (items.isEmpty()) {
            currentTrackIndex = -1;
        } else {
            // From 0, and from -1, it goes to the last track: with 3 tracks either gives 2.
            currentTrackIndex = currentTrackIndex > 0 ? currentTrackIndex - 1 : items.size() - 1;
        }
    }

    /**
     * Enums are written by name to match valueOf in fromJson; the items keep their list order.
     */
    JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                    .put("description", item.description).put("type", item.type.name())
                    .put("duration", item.duration).put("date", item.date)
                    .put("artist", item.artist).put("album", item.album));
        }
        return new JSONObject().put("id", id).put("title", title).put("folder", folder)
                .put("activityClassName", activityClassName).put("ownerName", ownerName)
                .put("author", author).put("imageUrl", imageUrl).put("description", description)
                .put("link", link).put("album", album).put("genre", genre)
                .put("source", source.name()).put("shuffleMode", shuffleMode.name())
                .put("repeatMode", repeatMode.name()).put("items", array);
    }

    /**
     * Every key is required: a missing one makes getString, getInt or getJSONArray throw
     * JSONException. Tracks come back in saved order.
     */
    static Playlist fromJson(JSONObject object) throws JSONException {
        Playlist playlist = new Playlist();
        playlist.id = object.getString("id");
        playlist.title = object.getString("title");
        playlist.folder = object.getString("folder");
        playlist.activityClassName = object.getString("activityClassName");
        playlist.ownerName = object.getString("ownerName");
        playlist.author = object.getString("author");
        playlist.imageUrl = object.getString("imageUrl");
        playlist.description = object.getString("description");
        playlist.link = object.getString("link");
        playlist.album = object.getString("album");
        playlist.genre = object.getString("genre");
        playlist.source = PlaylistSource.valueOf(object.getString("source"));
        playlist.shuffleMode = ShuffleMode.valueOf(object.getString("shuffleMode"));
        playlist.repeatMode = RepeatMode.valueOf(object.getString("repeatMode"));
        JSONArray array = object.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            AudioItem item = new AudioItem(o.getString("uri"), o.getString("title"),
                    o.getString("description"), TrackType.valueOf(o.getString("type")));
            item.duration = o.getInt("duration");
            item.date = o.getString("date");
            item.artist = o.getString("artist");
            item.album = o.getString("album");
            playlist.items.add(item);
        }
        return playlist;
    }

    /**
     * Builds a playlist: a list screen sets its fields and adds its fixed tracks; a playlist
     * manager expands a family's arrays, downloading each PODCAST feed for its episodes. A feed
     * that can't be read makes build() return null.
     */
    public static class PlaylistExpander {
        /**
         * The playlist's id; build copies it to Playlist.id.
         */
        public String name = "";
        public String title = "";
        public PlaylistSource source = PlaylistSource.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Full class name; build stores it as activityClassName and derives ownerName from it.
         */
        public String detailActivityClassName = "";
        public String author = "";
        public String imageUrl = "";
        public String description = "";
        public String link = "";
        public String album = "";
        public String genre = "";
        /** The built playlist's current track: currentTrackIndex, or startIndex when that is -1. */
        public int currentTrackIndex = -1;
        public int startIndex = -1;
        public int trackPosition;

        /**
         * Tracks gathered so far; addTracks and expand both append, in call order.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile because cancel() and the state queries may come from another thread while
         * expand blocks.
         */
        private volatile boolean cancelled;
        private volatile boolean running;
        private volatile boolean started;
        /**
         * Set when any feed fails; build then returns null even though the other tracks were read.
         */
        private boolean failed;

        /**
         * Keeps nothing from the context; the public fields are set directly afterwards.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.name = id;
            this.title = title;
        }

        /** Adds the family's tracks as they are, without expanding feeds. */
        public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int trackTypesRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(trackTypesRes);
            // The files array sets the count; shorter title, description or type arrays give ""
            // for the rest.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), TrackType.parse(entry(types, i))));
            }
            return this;
        }

        /** Adds the tracks, each PODCAST feed replaced by its episodes. Blocks while downloading. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // started stays true after the run, so isPending turns false for good.
            started = true;
            running = true;
            try {
                // Cancel is checked between entries only, so a feed download already under way
                // finishes first.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    TrackType type = TrackType.parse(entry(trackTypes, i));
                    if (type == TrackType.PODCAST) {
                        try {
                            // A feed contributes its episodes in feed order, not an entry of its
                            // own; its title and description from the arrays are not used.
                            items.addAll(readFeed(files[i]));
                        } catch (IOException | XmlPullParserException e) {
                            // The loop goes on after a failed feed so the other entries are still
                            // read, but build will refuse the result.
                            failed = true;
                        }
                    } else {
                        items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), type));
                    }
                }
            } finally {
                // Cleared even when readFeed throws an unchecked exception.
                running = false;
            }
            return this;
        }

        public Playlist build() {
            // Null tells the caller the expansion is unusable; no partial list comes out.
            if (failed || cancelled) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = name;
            playlist.title = title;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.activityClassName = detailActivityClassName;
            // Simple name after the last dot: "com.x.DetailActivity" gives "DetailActivity"; with
            // no dot lastIndexOf is -1 and the whole name is kept, so "" stays "".
            int dot = detailActivityClassName.lastIndexOf('.');
            playlist.ownerName = detailActivityClassName.substring(dot + 1);
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.description = description;
            playlist.link = link;
            playlist.album = album;
            playlist.genre = genre;
            // Copies the references into the new playlist's own list, so later additions to the
            // expander don't reach it.
            playlist.items.addAll(items);
            // setCurrentIndex also sets startIndex and turns an out-of-range choice into -1.
            playlist.setCurrentIndex(currentTrackIndex != -1 ? currentTrackIndex : startIndex);
            playlist.trackPosition = trackPosition;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * True before expand has begun, even when tracks were already added with addTracks.
         */
        public boolean isPending() {
            return !started && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        private static String entry(String[] array, int index) {
            // Lets shorter parallel arrays stand for missing entries: index 3 of a two-element
            // array gives "".
            return index < array.length ? array[index] : "";
        }

        private List<AudioItem> readFeed(String url) throws IOException, XmlPullParserException {
            // Sends no Accept header or user agent; connect and read timeouts are 30 s and 60 s.
            HttpURLConnection connection = HttpDownloader.openConnection(url, null, null, 30000, 60000);
            try {
                // A 4xx or 5xx status becomes FileNotFoundException, an IOException that expand
                // records as a failed feed.
                if (connection.getResponseCode() >= 400) {
                    throw new FileNotFoundException(url);
                }
                try (InputStream in = connection.getInputStream()) {
                    return parseFeed(in);
                }
            } finally {
                connection.disconnect();
            }
        }

        /** The episodes of an RSS 2.0 feed: items with an enclosure, in feed order. */
        static List<AudioItem> parseFeed(InputStream in) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            // With namespaces off, prefixed names such as itunes:author arrive as the literal tag
            // names compared below.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser take it from the XML declaration or the stream
            // itself.
            parser.setInput(in, null);
            List<AudioItem> episodes = new ArrayList<AudioItem>();
            String channelTitle = "";
            String channelAuthor = "";
            AudioItem item = null;
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    if (tag.equals("item")) {
                        // A new episode inherits the channel title as album and the channel author
                        // as artist; an itunes:author inside the item replaces the artist.
                        item = new AudioItem("", "", "", TrackType.FILE);
                        item.album = channelTitle;
                        item.artist = channelAuthor;
                    } else if (tag.equals("enclosure") && item != null) {
                        String enclosure = parser.getAttributeValue(null, "url");
                        // A missing url attribute leaves the uri empty, which drops the episode at
                        // its end tag.
                        item.uri = enclosure != null ? enclosure : "";
                    } else if (item == null) {
                        // Outside an item only the first title counts as the channel's, so a later
                        // one, such as an image title, is skipped.
                        if (tag.equals("title") && channelTitle.isEmpty()) {
                            channelTitle = parser.nextText().trim();
                        } else if (tag.equals("itunes:author")) {
                            channelAuthor = parser.nextText().trim();
                        }
                    } else if (tag.equals("title")) {
                        item.title = parser.nextText().trim();
                    } else if (tag.equals("description") || tag.equals("itunes:summary") && item.description.isEmpty()) {
                        // By operator precedence a description tag always sets the text, while
                        // itunes:summary only fills one that is still empty.
                        item.description = parser.nextText().trim();
                    } else if (tag.equals("pubDate")) {
                        item.date = parser.nextText().trim();
                    } else if (tag.equals("itunes:author")) {
                        item.artist = parser.nextText().trim();
                    } else if (tag.equals("itunes:duration")) {
                        item.duration = parseDuration(parser.nextText().trim());
                    }
                } else if (event == XmlPullParser.END_TAG && parser.getName().equals("item") && item != null) {
                    // Items without a playable enclosure are left out.
                    if (!item.uri.isEmpty()) {
                        episodes.add(item);
                    }
                    item = null;
                }
            }
            return episodes;
        }

        /** "h:mm:ss", "m:ss" or plain seconds; 0 when unreadable. */
        static int parseDuration(String text) {
            // Each part multiplies the total so far by 60: "1:02:03" gives (1 * 60 + 2) * 60 + 3 =
            // 3723, and "12:05" gives 725.
            int seconds = 0;
            try {
                for (String part : text.split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                // An empty string splits into one empty part, which fails parseInt, so "" also
                // gives 0.
                return 0;
            }
            return seconds;
        }
    }

    /**
     * Keeps a playlist in a file of the app's files folder, with the time it was saved: load reads
     * the file (FileNotFoundException when there is none) and its timestamp, readPlaylist the list.
     */
    public static class PlaylistLoader {
        /**
         * PENDING until load or save begins; CANCELLED is set from outside through state, and a
         * load that finishes while CANCELLED leaves it in place.
         */
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * Milliseconds from System.currentTimeMillis at save, or read back from the file by load;
         * 0 until then.
         */
        public long timestamp;
        /**
         * Given to the save constructor, or parsed lazily by readPlaylist from contents.
         */
        private Playlist playlist;
        /**
         * The whole file object kept by load until readPlaylist parses its playlist part.
         */
        private JSONObject contents;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public void load(Context context, String filename) throws IOException {
            // A loader cancelled before it ran reads nothing and leaves timestamp at 0.
            if (state == LoaderState.CANCELLED) {
                return;
            }
            state = LoaderState.RUNNING;
            File file = context.getFileStreamPath(filename);
            // Sized from the file length; a missing file has length 0 and FileInputStream then
            // throws FileNotFoundException.
            byte[] data = new byte[(int) file.length()];
            try (FileInputStream in = new FileInputStream(file)) {
                int offset = 0;
                // read may return fewer bytes than asked, so the loop goes on until the buffer is
                // full or the stream ends early.
                while (offset < data.length) {
                    int count = in.read(data, offset, data.length - offset);
                    if (count < 0) {
                        break;
                    }
                    offset += count;
                }
                contents = new JSONObject(new String(data, 0, offset, StandardCharsets.UTF_8));
                // The file must hold the timestamp written by save; without it getLong throws and
                // the load fails.
                timestamp = contents.getLong("timestamp");
                if (state != LoaderState.CANCELLED) {
                    state = LoaderState.DONE;
                }
            } catch (JSONException e) {
                // JSON errors are turned into IOException so callers handle one exception type.
                state = LoaderState.FAILED;
                throw new IOException("unreadable playlist file " + filename, e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        public Playlist readPlaylist(Context context) throws IOException {
            // Parsed once: later calls return the same instance; null when nothing was loaded or
            // passed in.
            if (playlist == null && contents != null) {
                try {
                    playlist = Playlist.fromJson(contents.getJSONObject("playlist"));
                } catch (JSONException e) {
                    state = LoaderState.FAILED;
                    throw new IOException("unreadable playlist", e);
                }
            }
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            // MODE_PRIVATE replaces any earlier file of that name.
            try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                timestamp = System.currentTimeMillis();
                // Writes the same two keys that load and readPlaylist read back; needs the
                // playlist given to the constructor.
                JSONObject object = new JSONObject().put("timestamp", timestamp).put("playlist", playlist.toJson());
                out.write(object.toString().getBytes(StandardCharsets.UTF_8));
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("playlist not writable", e);
            }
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
