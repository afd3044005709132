package com.evtatra.pestrepellentsound;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks and the order they play in. The screen, the player and the playlist manager
 * each hold one; isSameAs tells whether two hold the same content.
 */
public class Playlist
{

    enum ShuffleMode
    {
        SEQUENTIAL,
        SHUFFLE
    }

    enum RepeatMode
    {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * MANUAL is a tap on next; TRACK_ENDED is a track that played to its end.
     */
    enum AdvanceReason
    {
        MANUAL,
        TRACK_ENDED
    }

    enum PlaylistSource
    {
        AUTOMATIC
    }

    String id;
    String name;
    String listingType;
    String formatType;
    String playlistType;
    /**
     * The asset folder that ASSET items' URIs are relative to.
     */
    String folder;
    /**
     * The tracks the playlist was built from. items is the same list: the one the player walks.
     */
    List<AudioItem> tracks;
    List<AudioItem> items;
    /**
     * A permutation of the item indexes, walked instead of the items while shuffling.
     */
    List<Integer> shuffleOrder;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    AudioService.PlayerState state = AudioService.PlayerState.Stopped;
    /**
     * -1 until a track is chosen.
     */
    private int currentIndex = -1;

    private Playlist()
    {
        tracks = new ArrayList<>();
        items = tracks;
    }

    Playlist(FileStore store, Context context)
    {
        this();
        Playlist read = store.playlist;
        id = read.id;
        name = read.name;
        listingType = read.listingType;
        formatType = read.formatType;
        playlistType = read.playlistType;
        folder = read.folder;
        shuffleMode = read.shuffleMode;
        repeatMode = read.repeatMode;
        tracks.addAll(read.tracks);
    }

    static boolean isExpandable(Context context)
    {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    int size()
    {
        return items.size();
    }

    boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getItemUri(int index)
    {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    int getCurrentIndex()
    {
        return currentIndex;
    }

    void setCurrentIndex(int index)
    {
        currentIndex = index;
    }

    boolean isCurrent(int index)
    {
        return isValidIndex(index) && index == currentIndex;
    }

    AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    /**
     * Moves to the next track in play order and returns its index, or -1 when there is none:
     * after the last track unless repeating all. A track that ends by itself under ONE_TRACK
     * plays again.
     */
    int next(AdvanceReason reason)
    {
        if (size() == 0)
        {
            return -1;
        }
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex))
                {
            return currentIndex;
        }
        int position = orderPosition(currentIndex) + 1;
        if (position >= size())
        {
            if (repeatMode != RepeatMode.ALL_TRACKS)
            {
                return -1;
            }
            position = 0;
        }
        currentIndex = orderedIndex(position);
        return currentIndex;
    }

    /**
     * Moves to the previous track in play order and returns its index. Before the first track it
     * wraps round when repeating all, else it stays on the first.
     */
    int previous()
    {
        if (size() == 0)
        {
            return -1;
        }
        int position = orderPosition(currentIndex) - 1;
        if (position < 0)
        {
            position = (repeatMode == RepeatMode.ALL_TRACKS && isValidIndex(currentIndex)) ? size() - 1 : 0;
        }
        currentIndex = orderedIndex(position);
        return currentIndex;
    }

    void shuffle()
    {
        ArrayList<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++)
        {
            order.add(i);
        }
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /**
     * Same content: the same id and the same items' URIs in the same order.
     */
    boolean isSameAs(Playlist other)
    {
        if (other == null || !TextUtils.equals(id, other.id) || size() != other.size())
        {
            return false;
        }
        for (int i = 0; i < size(); i++)
        {
            if (!TextUtils.equals(items.get(i).uri, other.items.get(i).uri))
            {
                return false;
            }
        }
        return true;
    }

    private boolean isShuffling()
    {
        if (shuffleMode != ShuffleMode.SHUFFLE)
        {
            return false;
        }
        // A playlist set to shuffle without an order for its items gets one now.
        if (shuffleOrder == null || shuffleOrder.size() != size())
        {
            shuffle();
        }
        return true;
    }

    private int orderPosition(int index)
    {
        if (!isValidIndex(index))
        {
            return -1;
        }
        return isShuffling() ? shuffleOrder.indexOf(index) : index;
    }

    private int orderedIndex(int position)
    {
        return isShuffling() ? shuffleOrder.get(position) : position;
    }

    /**
     * Reads and writes a playlist in the app's private files, as a DataOutputStream format: the
     * format version, the save time, the playlist's fields and its tracks.
     */
    static class FileStore
    {

        enum State
        {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        private static final int FORMAT_VERSION = 1;

        volatile State state = State.PENDING;

        /**
         * When the file was written, in wall-clock milliseconds.
         */
        long timestamp;

        private Playlist playlist;

        FileStore()
        {
        }

        FileStore(Playlist playlist)
        {
            this.playlist = playlist;
        }

        boolean isCancelled()
        {
            return state == State.CANCELLED;
        }

        /**
         * Throws FileNotFoundException for a missing file. A file that is not a playlist, or is cut
         * short, ends as FAILED without an exception.
         */
        void load(Context context, String filename) throws IOException
        {
            DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
            try
            {
                if (isCancelled())
                {
                    return;
                }
                state = State.RUNNING;
                if (in.readInt() != FORMAT_VERSION)
                {
                    state = State.FAILED;
                    return;
                }
                timestamp = in.readLong();
                Playlist read = new Playlist();
                read.id = in.readUTF();
                read.name = in.readUTF();
                read.listingType = in.readUTF();
                read.formatType = in.readUTF();
                read.playlistType = in.readUTF();
                read.folder = in.readUTF();
                read.shuffleMode = ShuffleMode.valueOf(in.readUTF());
                read.repeatMode = RepeatMode.valueOf(in.readUTF());
                int count = in.readInt();
                for (int i = 0; i < count && !isCancelled(); i++)
                {
                    AudioItem item = new AudioItem(in.readUTF(), in.readUTF(), in.readUTF()
                        , AudioItem.TrackType.valueOf(in.readUTF()));
                    item.album = in.readUTF();
                    item.artist = in.readUTF();
                    item.year = in.readUTF();
                    read.tracks.add(item);
                }
                if (!isCancelled())
                {
                    playlist = read;
                    state = State.FINISHED;
                }
            }
            catch (EOFException | UTFDataFormatException | IllegalArgumentException e)
            {
                state = State.FAILED;
            }
            catch (IOException e)
            {
                state = State.FAILED;
                throw e;
            }
            finally
            {
                in.close();
            }
        }

        void write(DataOutputStream dos) throws IOException
        {
            timestamp = System.currentTimeMillis();
            dos.writeInt(FORMAT_VERSION);
            dos.writeLong(timestamp);
            dos.writeUTF(text(playlist.id));
            dos.writeUTF(text(playlist.name));
            dos.writeUTF(text(playlist.listingType));
            dos.writeUTF(text(playlist.formatType));
            dos.writeUTF(text(playlist.playlistType));
            dos.writeUTF(text(playlist.folder));
            dos.writeUTF(playlist.shuffleMode.name());
            dos.writeUTF(playlist.repeatMode.name());
            dos.writeInt(playlist.tracks.size());
            for (AudioItem item : playlist.tracks)
            {
                dos.writeUTF(text(item.uri));
                dos.writeUTF(text(item.title));
                dos.writeUTF(text(item.description));
                dos.writeUTF(item.type.name());
                dos.writeUTF(text(item.album));
                dos.writeUTF(text(item.artist));
                dos.writeUTF(text(item.year));
            }
        }

        private static String text(String value)
        {
            return value == null ? "" : value;
        }
    }

    /**
     * Builds a playlist: from a path (both its id and its asset folder) and the shipped resource
     * arrays, or from an existing playlist's id and tracks with more tracks appended.
     */
    static class PlaylistBuilder
    {

        enum BuilderSource
        {
            PENDING,
            RUNNING,
            RESOURCE_ARRAYS,
            FINISHED,
            CANCELLED
        }

        String path;
        PlaylistSource source;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String className;
        String name;
        String listingType;
        String formatType;
        String playlistType;
        /**
         * Where the tracks come from.
         */
        BuilderSource builderSource;
        volatile BuilderSource state = BuilderSource.PENDING;

        private final List<AudioItem> tracks = new ArrayList<>();

        PlaylistBuilder(Context context)
        {
        }

        PlaylistBuilder(String id, List<AudioItem> tracks)
        {
            path = id;
            if (tracks != null)
            {
                this.tracks.addAll(tracks);
            }
        }

        /**
         * The four arrays are parallel, one entry per track; types holds TrackType names.
         */
        PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            tracks.clear();
            return addTracks(files, titles, descriptions, types);
        }

        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            for (int i = 0; i < files.length; i++)
            {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i]
                    , AudioItem.TrackType.valueOf(types[i])));
            }
            return this;
        }

        /**
         * Returns null once cancelled.
         */
        Playlist build()
        {
            if (isCancelled())
            {
                return null;
            }
            state = BuilderSource.RUNNING;
            Playlist playlist = new Playlist();
            playlist.id = path;
            playlist.folder = path;
            playlist.name = name;
            playlist.listingType = listingType;
            playlist.formatType = formatType;
            playlist.playlistType = playlistType;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.tracks.addAll(tracks);
            if (isCancelled())
            {
                return null;
            }
            state = BuilderSource.FINISHED;
            return playlist;
        }

        void cancel()
        {
            state = BuilderSource.CANCELLED;
        }

        boolean isCancelled()
        {
            return state == BuilderSource.CANCELLED;
        }
    }
}
