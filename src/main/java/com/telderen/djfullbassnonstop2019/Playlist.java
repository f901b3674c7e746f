/*
 * Holds an ordered list of audio items and a current index, and moves that index forward or back
 * through either list order or a shuffled order, which step takes from playOrder. Builder collects
 * the items from parallel string arrays and can be cancelled part way; build copies them into a
 * new Playlist. PlaylistLoader writes a playlist with its mode, repeat mode, current index and
 * tracks as one JSON object, and reads it back by load followed by build. PlaylistLoader keeps a
 * state that lets each loader do one load or one save.
 */
package com.telderen.djfullbassnonstop2019;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a current index, played in list order or in a shuffled order. Its bundled
 * tracks lie in the asset folder named after the playlist.
 */
public class Playlist {
    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum Source { AUTOMATIC }

    public enum AdvanceReason { MANUAL }

    public final String id;
    public final String name;
    public final String folder;
    public final Source source;
    public final String description;
    public final String cover;
    public final String type;
    public final int sortOrder;
    public PlaylistMode mode;
    public RepeatMode repeatMode;
    /**
     * Starts as Stopped for every new playlist.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items;
    private int currentIndex;
    // Indexes in play order while shuffled
    private List<Integer> order;

    private Playlist(Builder builder) {
        id = builder.id;
        name = builder.name;
        // The folder takes the builder's name, so a playlist's asset folder is its name.
        folder = builder.name;
        source = builder.source;
        description = builder.description;
        cover = builder.cover;
        type = builder.type;
        sortOrder = builder.sortOrder;
        mode = builder.shuffleMode;
        repeatMode = builder.repeatMode;
        // A copy, so items the builder adds after build do not reach this playlist.
        items = new ArrayList<AudioItem>(builder.items);
        // -1 marks an empty list; every index lookup then misses and returns null or false.
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    public int size() {
        return items.size();
    }

    /**
     * Any index outside 0..size-1, including the -1 of an empty list, gives null rather than an
     * exception.
     */
    public AudioItem itemAt(int index) {
        return canPlayAt(index) ? items.get(index) : null;
    }

    public String uriAt(int index) {
        AudioItem item = itemAt(index);
        return (item != null) ? item.url : null;
    }

    public AudioItem current() {
        return itemAt(currentIndex);
    }

    public int currentIndex() {
        return currentIndex;
    }

    /**
     * An out-of-range index is ignored, leaving the current track as it was.
     */
    public void setCurrentIndex(int index) {
        if (canPlayAt(index)) currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return (index == currentIndex) && canPlayAt(index);
    }

    public boolean canPlayAt(int index) {
        return (index >= 0) && (index < items.size());
    }

    /**
     * Returns the first match, so with duplicate tracks later copies are never found.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); ++i) {
            if (items.get(i).isSameAs(item)) return i;
        }
        return -1;
    }

    public int indexOf(String url) {
        for (int i = 0; i < items.size(); ++i) {
            if (TextUtils.equals(items.get(i).url, url)) return i;
        }
        return -1;
    }

    /**
     * The same list, perhaps another copy of it: same id and name.
     */
    public boolean sameAs(Playlist playlist) {
        // A null playlist is never the same; TextUtils.equals lets two null ids or names count as
        // equal.
        return (playlist != null) && TextUtils.equals(id, playlist.id) && TextUtils.equals(name, playlist.name);
    }

    /**
     * The same list with the same tracks in the same order.
     */
    public boolean matches(Playlist playlist) {
        // Checking sizes first keeps the loop from reading past the end of the other list.
        if (!sameAs(playlist) || (playlist.size() != size())) return false;

        for (int i = 0; i < items.size(); ++i) {
            if (!items.get(i).isSameAs(playlist.items.get(i))) return false;
        }
        return true;
    }

    /**
     * True when every track of the given list is in this one.
     */
    public boolean contains(Playlist playlist) {
        // An empty given list is contained in any playlist; duplicates in it only need one match
        // here.
        if (playlist == null) return false;

        for (AudioItem item : playlist.items) {
            if (indexOf(item) == -1) return false;
        }
        return true;
    }

    /**
     * Makes a new random play order that starts at the current track.
     */
    public void shuffle() {
        order = new ArrayList<Integer>();

        for (int i = 0; i < items.size(); ++i) {
            // The current index is left out here and put in front after shuffling. Example: four
            // tracks with current 2 give an order such as 2, 3, 0, 1.
            if (i != currentIndex) order.add(i);
        }

        Collections.shuffle(order);

        // With currentIndex -1, every index was shuffled and none is put in front.
        if (canPlayAt(currentIndex)) order.add(0, currentIndex);
    }

    /**
     * Moves to the next track in play order. Past the last track it wraps round only when all
     * tracks repeat; otherwise it stays and returns false.
     */
    public boolean advance(AdvanceReason reason) {
        // The reason is not used; any reason moves one step forward.
        return step(1);
    }

    /**
     * Moves to the previous track in play order, wrapping round as advance does.
     */
    public boolean previous() {
        return step(-1);
    }

    private boolean step(int direction) {
        if (items.isEmpty()) return false;

        List<Integer> playOrder = playOrder();
        // Position in play order, moved one step. A current index missing from the order gives -1,
        // so a step forward lands on the first entry.
        int position = playOrder.indexOf(currentIndex) + direction;

        if ((position < 0) || (position >= playOrder.size())) {
            // Only ALL_TRACKS wraps; with OFF or ONE_TRACK the index stays. Example: three tracks
            // in list order with current 2: advance gives position 3, which becomes 0 under
            // ALL_TRACKS and otherwise returns false.
            if (repeatMode != RepeatMode.ALL_TRACKS) return false;
            position = (position < 0) ? playOrder.size() - 1 : 0;
        }

        currentIndex = playOrder.get(position);
        return true;
    }

    private List<Integer> playOrder() {
        if (mode == PlaylistMode.SHUFFLE) {
            // A shuffled order is made on first use, then reused, so steps follow one fixed order
            // until shuffle is called again.
            if ((order == null) || (order.size() != items.size())) shuffle();
            return order;
        }

        // List order is rebuilt on each call as 0, 1, ..., size-1.
        List<Integer> sequence = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); ++i) sequence.add(i);
        return sequence;
    }

    /**
     * True when the resource arrays hold tracks to build a playlist from.
     */
    public static boolean hasTrackResources(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        // Only files and types must be non-empty; titles and descriptions may be empty arrays, as
        // setResources fills gaps with empty strings.
        return (resources.getStringArray(filesRes).length > 0) && (resources.getStringArray(typesRes).length > 0);
    }

    /**
     * Nothing to check: a playlist is complete once built.
     */
    public static void validate() {
    }

    /**
     * Builds a playlist from the track resource arrays. An expansion can be cancelled while it
     * runs; the builder's state tells how far it got.
     */
    public static class Builder {
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        public String id;
        public String name;
        public String description;
        public String cover;
        public String type;
        public int sortOrder;
        public Source source = Source.AUTOMATIC;
        public PlaylistMode shuffleMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile so checks from another thread see a cancel; the changes themselves go through
         * synchronized methods.
         */
        private volatile State state = State.PENDING;

        /**
         * Takes nothing from the context; id and name stay null.
         */
        public Builder(Context context) {
        }

        public Builder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public Builder withTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return setResources(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                                resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /**
         * Adds one track per file; a missing title, description or type is empty.
         */
        public Builder setResources(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Moves to RUNNING only from PENDING; a cancel before this leaves the state CANCELLED,
            // and the loop then adds nothing.
            moveTo(State.PENDING, State.RUNNING);

            for (int i = 0; (i < files.length) && !isCancelled(); ++i) {
                items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), entry(types, i)));
            }

            // After a cancel this does not move to DONE, so the state still shows the run stopped
            // early, with the items added so far kept.
            moveTo(State.RUNNING, State.DONE);
            return this;
        }

        private static String entry(String[] array, int index) {
            // Example: three files with two titles give the third track an empty title.
            return (index < array.length) ? array[index] : "";
        }

        private synchronized void moveTo(State from, State to) {
            if (state == from) state = to;
        }

        public Playlist build() {
            // The state is not checked, so a cancelled builder yields its partial list.
            return new Playlist(this);
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Overrides any state, even DONE, which then reads as cancelled.
         */
        public synchronized void cancel() {
            state = State.CANCELLED;
        }
    }

    /**
     * Saves a playlist as JSON to a file in the app's files folder and loads it back, with the
     * time it was saved.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * Set by save to the time of writing and by load from the saved file, in milliseconds
         * since the epoch.
         */
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * Returns whether the move happened. load and save both start by moving from PENDING to
         * RUNNING, so each loader does one load or one save; later calls return without doing
         * anything.
         */
        private synchronized boolean moveTo(LoaderState from, LoaderState to) {
            if (state != from) return false;
            state = to;
            return true;
        }

        /**
         * Throws FileNotFoundException when there is no such file, and IOException when it can't
         * be read as a playlist. Does nothing once cancelled.
         */
        public void load(Context context, String filename) throws IOException {
            if (!moveTo(LoaderState.PENDING, LoaderState.RUNNING)) return;

            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];

                for (int count; (count = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, count);
                }

                JSONObject loaded = new JSONObject(bytes.toString("UTF-8"));
                // A file without a timestamp fails here with JSONException, so it is reported as
                // not a playlist and json stays unset.
                timestamp = loaded.getLong("timestamp");
                json = loaded;
                // If state was changed away from RUNNING meanwhile, for example to CANCELLED, it
                // is left as it is.
                moveTo(LoaderState.RUNNING, LoaderState.DONE);
            } catch (JSONException e) {
                moveTo(LoaderState.RUNNING, LoaderState.FAILED);
                throw new IOException("Not a playlist file: " + filename, e);
            } catch (IOException e) {
                moveTo(LoaderState.RUNNING, LoaderState.FAILED);
                throw e;
            }
        }

        /**
         * The playlist that load read.
         */
        public Playlist build(Context context) throws IOException {
            // Reads the json that a successful load set; before that it is null.
            try {
                // A missing id, name, description, cover or type becomes null, whereas missing
                // track fields below become empty strings.
                Builder builder = new Builder(json.optString("id", null), json.optString("name", null));
                builder.description = json.optString("description", null);
                builder.cover = json.optString("cover", null);
                builder.type = json.optString("type", null);
                builder.sortOrder = json.optInt("sortOrder");
                // mode and repeatMode are required: a missing key throws JSONException and an
                // unknown name throws IllegalArgumentException from valueOf, both turned into
                // IOException below.
                builder.shuffleMode = PlaylistMode.valueOf(json.getString("mode"));
                builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray tracks = json.getJSONArray("items");

                for (int i = 0; i < tracks.length(); ++i) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("url"), track.optString("title"),
                                                   track.optString("description"), track.optString("type"));
                    item.artist = track.optString("artist");
                    item.album = track.optString("album");
                    item.year = track.optString("year");
                    builder.items.add(item);
                }

                Playlist loaded = builder.build();
                // A saved index outside the loaded list is ignored, leaving 0, or -1 for an empty
                // list.
                loaded.setCurrentIndex(json.optInt("currentIndex", 0));
                return loaded;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Not a playlist file", e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            if (!moveTo(LoaderState.PENDING, LoaderState.RUNNING)) return;

            // MODE_PRIVATE replaces any file of that name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONObject saved = new JSONObject();
                JSONArray tracks = new JSONArray();

                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
                                               .put("description", item.description).put("type", item.type)
                                               .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }

                // Taken before writing, so it is the save time kept both in the file and in this
                // loader.
                timestamp = System.currentTimeMillis();
                saved.put("timestamp", timestamp).put("id", playlist.id).put("name", playlist.name)
                     .put("description", playlist.description).put("cover", playlist.cover)
                     .put("type", playlist.type).put("sortOrder", playlist.sortOrder)
                     .put("mode", playlist.mode.name()).put("repeatMode", playlist.repeatMode.name())
                     .put("currentIndex", playlist.currentIndex).put("items", tracks);
                // Written as UTF-8, the encoding load decodes with.
                out.write(saved.toString().getBytes("UTF-8"));
                moveTo(LoaderState.RUNNING, LoaderState.DONE);
            } catch (JSONException e) {
                moveTo(LoaderState.RUNNING, LoaderState.FAILED);
                // JSONException is rethrown wrapped in IOException, as load does.
                throw new IOException(e);
            } catch (IOException e) {
                moveTo(LoaderState.RUNNING, LoaderState.FAILED);
                throw e;
            }
        }
    }
}
