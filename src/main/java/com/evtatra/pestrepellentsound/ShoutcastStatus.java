package com.evtatra.pestrepellentsound;

/**
 * A stream server's status line, as its 7.html page gives it: "current listeners,stream
 * status,peak listeners,max listeners,unique listeners,bitrate,song title".
 */
final class ShoutcastStatus
{
    private static final ShoutcastStatus EMPTY = new ShoutcastStatus();

    int currentListeners;
    int streamStatus;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    private String songTitle = "";

    /**
     * The one status that stands for none; compare with it by identity.
     */
    static ShoutcastStatus empty()
    {
        return EMPTY;
    }

    /**
     * The song title is the rest of the line, commas and all. Throws IllegalArgumentException for
     * a line that is not a status line.
     */
    static ShoutcastStatus parse(String line)
    {
        String[] fields = line.split(",", 7);
        if (fields.length < 7)
        {
            throw new IllegalArgumentException("Not a status line: " + line);
        }
        ShoutcastStatus status = new ShoutcastStatus();
        status.currentListeners = Integer.parseInt(fields[0].trim());
        status.streamStatus = Integer.parseInt(fields[1].trim());
        status.peakListeners = Integer.parseInt(fields[2].trim());
        status.maxListeners = Integer.parseInt(fields[3].trim());
        status.uniqueListeners = Integer.parseInt(fields[4].trim());
        status.bitrate = Integer.parseInt(fields[5].trim());
        status.songTitle = fields[6];
        return status;
    }

    String getSongTitle()
    {
        return songTitle;
    }
}
