/*
 * Describes one playlist track: its URI, title, description and tags, and whether it is a bundled
 * asset, a remote file or a remote stream. The type checks decide how the player opens a track and
 * whether it can be cached, and getCacheName gives the file name a download is stored under.
 * Equality compares the type and all six strings, while the hash uses the URI alone; this stays
 * consistent because equal items share a URI. The parcel holds the six strings and then the type's
 * name, in the order CREATOR reads them back.
 */
package com.evtatra.pestrepellentsound;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. It travels in the saved instance state and in SetRingtoneService's
 * intent, so it is Parcelable.
 */
public class AudioItem implements Parcelable
{

    enum TrackType
    {
        /** A file in the playlist's asset folder. */
        ASSET,
        /** A remote file. */
        URL,
        /** A remote stream. */
        LIVE_STREAM;

        boolean isLiveStream()
        {
            return this == LIVE_STREAM;
        }
    }

    String uri;
    String title;
    String description;
    String album;
    String artist;
    String year;
    TrackType type;

    AudioItem(String uri, String title, String description, TrackType type)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.album = "";
        this.artist = "";
        this.year = "";
        this.type = type;
    }

    static AudioItem emptyItem()
    {
        return new AudioItem("", "", "", TrackType.ASSET);
    }

    boolean isAsset()
    {
        return type == TrackType.ASSET;
    }

    boolean isUrl()
    {
        // Both remote kinds count as URLs, so a stream is opened by its address just like a remote
        // file.
        return type == TrackType.URL || type == TrackType.LIVE_STREAM;
    }

    /**
     * Only a remote file can be cached; a stream has no end to download.
     */
    boolean isDownloadable()
    {
        return type == TrackType.URL;
    }

    /**
     * The file name a track is cached under: the last path segment of its URI, without a query
     * or fragment. "http://host/a/b.mp3?x=1" gives "b.mp3".
     */
    static String getCacheName(String uri)
    {
        if (uri == null)
        {
            return "";
        }
        String name = uri;
        // The query is cut off before the fragment. "a/b.mp3#t" gives "b.mp3", and a URI without
        // any '/' is returned whole, since lastIndexOf gives -1.
        int end = name.indexOf('?');
        if (end >= 0)
        {
            name = name.substring(0, end);
        }
        end = name.indexOf('#');
        if (end >= 0)
        {
            name = name.substring(0, end);
        }
        return name.substring(name.lastIndexOf('/') + 1);
    }

    static boolean isSame(AudioItem a, AudioItem b)
    {
        // True for two nulls or for the same object; otherwise equals decides. One null and one
        // item give false.
        return a == b || (a != null && a.equals(b));
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof AudioItem))
        {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return type == other.type
            && TextUtils.equals(uri, other.uri)
            && TextUtils.equals(title, other.title)
            && TextUtils.equals(description, other.description)
            && TextUtils.equals(album, other.album)
            && TextUtils.equals(artist, other.artist)
            && TextUtils.equals(year, other.year);
    }

    @Override
    public int hashCode()
    {
        return uri == null ? 0 : uri.hashCode();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            // The type is passed as null here and set from its name after the strings, because the
            // parcel holds it last. valueOf rejects an unknown name.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
