/*
 * Shows a Playlist as RecyclerView rows, each of which is a single TextView. A row shows the
 * track's title, or its uri when the title is empty, and is marked activated when its track is the
 * current one. Each holder reports taps to the click listener. On a long press, the menu listener
 * adds its entries first, and then track entries chosen from the playlist's state are appended.
 * setPlaylist swaps in a new list and redraws every row.
 */
package com.evtatra.pestrepellentsound;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The playlist's rows: a row shows its track's title and marks the current track. A tap plays the
 * track; a long press opens the row's menu.
 */
public class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.TrackHolder>
{
    interface TrackClickListener
    {
        void onTrackClick(int position);
    }

    interface TrackMenuListener
    {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    static class TrackHolder extends RecyclerView.ViewHolder
    {
        final TextView title;

        TrackHolder(TextView title)
        {
            super(title);
            this.title = title;
        }
    }

    /**
     * The playlist may be null; getItemCount then reports zero rows, so onBindViewHolder is never
     * called with it.
     */
    public Playlist playlist;
    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;

    TrackAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener, Playlist playlist)
    {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // The whole list may differ, so every row is rebound rather than just the changed ones.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount()
    {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // The cast requires the track_row layout's root to be a TextView.
        final TrackHolder holder = new TrackHolder((TextView) inflater.inflate(R.layout.track_row, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The position is read when the tap happens, not when the holder is built, because
                // recycled holders move between positions. RecyclerView gives NO_POSITION (-1)
                // while the row is not laid out.
                clickListener.onTrackClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
        {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
            {
                int position = holder.getAdapterPosition();
                // The listener's entries go into the menu before the track entries.
                menuListener.onCreateTrackContextMenu(menu, position);
                addTrackEntries(menu, position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position)
    {
        AudioItem item = playlist.getItem(position);
        // A null or empty title falls back to the uri, so no row is blank.
        holder.title.setText((item.title != null && item.title.length() > 0) ? item.title : item.uri);
        // The activated state is what marks the current track, and it is reset on every bind as
        // holders are reused.
        holder.itemView.setActivated(playlist.isCurrent(position));
    }

    /**
     * The entries that act on the row's track, with the row's position as the item id; the
     * screen's onContextItemSelected handles them by group.
     */
    private void addTrackEntries(ContextMenu menu, int position)
    {
        // With no playlist or no item at the position, the menu keeps only the listener's entries.
        AudioItem item = (playlist != null) ? playlist.getItem(position) : null;
        if (item == null)
        {
            return;
        }
        // Groups 11 to 19 tell the entries apart, and the item id carries the row's position. The
        // current track gets pause, stop and reset. Another track gets "play now" (15) while
        // something is playing, or plain "play" (14) otherwise.
        if (playlist.isCurrent(position))
        {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
        }
        else if (playlist.state == AudioService.PlayerState.Playing)
        {
            menu.add(15, position, 0, R.string.audio_context_menu_play_now);
        }
        else
        {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        }
        // Offline play, caching, cancelling and deleting the cached file are only offered for
        // downloadable tracks that are not live streams.
        if (item.isDownloadable() && !item.type.isLiveStream())
        {
            menu.add(11, position, 0, R.string.audio_context_menu_play_offline);
            menu.add(12, position, 0, R.string.audio_context_menu_cache_track);
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            menu.add(19, position, 0, R.string.audio_context_menu_delete_cached_file);
        }
    }
}
