/*
 * A RecyclerView adapter that reads its rows from a Playlist and per-track status and position
 * from a TrackSource. Either can be swapped at any time, and each setter rebinds every row.
 * Binding reads the playlist's current index and playback state, so a playback change shows only
 * after the owner calls a setter or another notify method. Each holder reports taps and
 * context-menu requests with the row's position at that moment, not the position it was bound at.
 */
package com.mivorio.dev22397.app218710;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a podcast's track list: each track's title and description, how it plays or the
 * state of its cache entry, and its resume position or length; the current track in bold. A tap and a long press go
 * to the listeners with the track's index.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackHolder> {
    /**
     * Receives the adapter position of the tapped row.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Called while the long-pressed row's context menu is built, so the listener can add items for
     * that position.
     */
    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * The layout must contain title_text, description_text, status_text and time_current, because
     * every holder looks these views up.
     */
    private final int rowLayoutRes;
    /**
     * Null means an empty list: getItemCount gives 0, so onBindViewHolder never runs without a
     * playlist.
     */
    private Playlist playlist;
    private TrackSource trackSource;

    public TrackListAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, TrackSource trackSource, int rowLayoutRes) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.trackSource = trackSource;
        this.rowLayoutRes = rowLayoutRes;
    }

    /** The track at the position, or null. */
    public AudioItem getItem(int position) {
        // Indexing is left to Playlist.getItem.
        return playlist != null ? playlist.getItem(position) : null;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full refresh, since any row's text, bold face or status may differ under the new
        // playlist.
        notifyDataSetChanged();
    }

    /** Where the rows read cache states and positions; null while there is none. */
    public void setTrackSource(TrackSource trackSource) {
        this.trackSource = trackSource;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Each attach to a list adds one vertical divider decoration to that list.
        recyclerView.addItemDecoration(new SelectiveDividerItemDecoration(context, null, LinearLayoutManager.VERTICAL));
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself. Passing the parent still
        // gives the row its layout params.
        return new TrackHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = getItem(position);
        // A track with an empty title shows its URI instead.
        holder.title.setText(item.title.length() > 0 ? item.title : item.uri);
        holder.title.setTypeface(null, playlist.isCurrent(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // The current track shows how it plays, the others the state of their cache entries.
        AudioService.PlaybackState playing = playlist.isCurrent(position) ? playlist.playbackState : AudioService.PlaybackState.Stopped;
        // Preparing shows "buffering"; any other non-stopped state shows playing for Playing and
        // paused otherwise.
        if (playing == AudioService.PlaybackState.Preparing) {
            holder.status.setText(R.string.buffering);
        } else if (playing != AudioService.PlaybackState.Stopped) {
            holder.status.setText(playing == AudioService.PlaybackState.Playing ? R.string.status_playing : R.string.status_paused);
        } else {
            // With no TrackSource the status stays blank.
            holder.status.setText(trackSource != null ? trackSource.getState(item.uri).getLabel(context) : "");
        }
        // A saved position in milliseconds wins over the length. Progress 75000 shows "1:15"; with
        // no progress, a duration of 3725 s shows "1:02:05"; with neither, the time is blank.
        int progress = trackSource != null ? trackSource.getProgress(item.uri) : 0;
        holder.time.setText(progress > 0 ? TimeFormatter.formatTime(progress)
                : item.duration > 0 ? TimeFormatter.formatDuration(item.duration) : "");
    }

    /**
     * An inner class so the row listeners can reach the adapter's click and menu listeners.
     */
    class TrackHolder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerFilter {
        final TextView title;
        final TextView description;
        final TextView status;
        final TextView time;

        TrackHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title_text);
            description = (TextView) row.findViewById(R.id.description_text);
            status = (TextView) row.findViewById(R.id.status_text);
            time = (TextView) row.findViewById(R.id.time_current);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time, so it follows rows that moved since
                    // binding. RecyclerView gives NO_POSITION (-1) for a row that is leaving the
                    // list.
                    clickListener.onItemClick(getAdapterPosition());
                }
            });
            row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                    // Same lookup as a tap, done when the long press builds the menu.
                    menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
                }
            });
        }

        /** Every row but the first has a divider above it. */
        @Override
        public boolean shouldDivide() {
            return true;
        }
    }
}
