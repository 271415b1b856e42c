/*
 * Rows are drawn straight from the Playlist: getItemCount reads size(), each bind reads itemAt()
 * and compares against currentIndex(), so the adapter keeps no copy of the tracks. Taps and long
 * presses are wired once per row holder and pass the holder's position at that moment to the two
 * listeners. The adapter does not watch the playlist, so a change of current track or of the track
 * list shows only after the caller notifies it; setPlaylist does this for a whole new playlist.
 */
package com.mivorio.dev236075.app222733;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist one track per row: its title, its description and a mark on the current
 * track. A tap selects the track; a long press opens the track's context menu, whose items reach
 * the activity's onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface OnTrackSelectedListener {
        void onTrackSelected(int position);
    }

    public interface OnTrackContextMenuListener {
        void addTrackContextMenu(ContextMenu menu, int position);
    }

    public Playlist playlist;
    private final LayoutInflater inflater;
    private final OnTrackSelectedListener selectedListener;
    private final OnTrackContextMenuListener contextMenuListener;

    public PlaylistAdapter(Context context, OnTrackSelectedListener selectedListener,
                           OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.selectedListener = selectedListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    /**
     * Shows another playlist in place of the current one.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Listeners are attached here, once per holder, not in onBindViewHolder; reading
        // getAdapterPosition() at click time gives the row's current position even after the
        // holder is recycled, or RecyclerView.NO_POSITION (-1) while the row is being removed.
        final TrackViewHolder holder = new TrackViewHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedListener != null) {
                    selectedListener.onTrackSelected(holder.getAdapterPosition());
                }
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                if (contextMenuListener != null) {
                    // The listener fills the menu for that position; the chosen item then goes to
                    // the activity, not back to this adapter.
                    contextMenuListener.addTrackContextMenu(menu, holder.getAdapterPosition());
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // With no playlist, or a position outside it, itemAt gives null and the row is shown with
        // empty texts rather than failing.
        AudioItem item = playlist != null ? playlist.itemAt(position) : null;
        String title = item != null ? item.title : null;
        String description = item != null ? item.description : null;
        holder.titleView.setText(title);
        holder.descriptionView.setText(description);
        // A null or empty description is GONE, so the row takes only the title's height.
        holder.descriptionView.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
        boolean current = playlist != null && position == playlist.currentIndex();
        // INVISIBLE rather than GONE keeps the marker's space, so rows do not shift when the
        // current track moves.
        holder.currentMarker.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        // Activated is set for the current row, so a background that reacts to that state can mark
        // it.
        holder.itemView.setActivated(current);
    }

    static class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final TextView descriptionView;
        final View currentMarker;

        TrackViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.track_row_title);
            descriptionView = (TextView) itemView.findViewById(R.id.track_row_description);
            currentMarker = itemView.findViewById(R.id.track_row_current);
        }
    }
}
