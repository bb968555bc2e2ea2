/*
 * Binds a Playlist to RecyclerView rows. getItemCount and getItem read from the playlist, and
 * onBindViewHolder fills each row and marks the playlist's current index with the activated state
 * and a play or pause icon. Each ViewHolder sends taps and long-press menus to the two listeners,
 * passing its adapter position. setPlaylist swaps the data and redraws every row; with no playlist
 * the list is empty.
 */
package com.selvario.kou.faouzia;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a Playlist in a RecyclerView, one row per track (title, description and a mark on the
 * current track). A tap calls the ItemClickListener, a long press opens the context menu that the
 * ContextMenuListener fills; both get the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    /**
     * Either listener may be null; the ViewHolder then ignores that gesture.
     */
    private final ItemClickListener clickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * The layout inflated for each row; it must contain the audio_row_title, audio_row_description
     * and audio_row_now_playing views that the ViewHolder looks up.
     */
    private final int rowLayoutId;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener contextMenuListener,
            Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    /**
     * notifyDataSetChanged rebinds every row, since the new playlist can differ in size, order and
     * current track; passing null empties the list.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The track at position, or null. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; parent only supplies the
        // layout params.
        return new ViewHolder(inflater.inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : "");
        holder.description.setText(item != null ? item.description : "");
        // playlist is not null here: RecyclerView binds only positions below getItemCount, which
        // is 0 without a playlist.
        boolean current = playlist.isCurrentIndex(position);
        holder.itemView.setActivated(current);
        // INVISIBLE rather than GONE keeps the icon's space in every row. The icon shows pause
        // while the player is paused and play in any other state.
        holder.nowPlaying.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        holder.nowPlaying.setImageResource(playlist.playerState == AudioService.PlayerState.Paused
                ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView nowPlaying;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.audio_row_title);
            description = itemView.findViewById(R.id.audio_row_description);
            nowPlaying = itemView.findViewById(R.id.audio_row_now_playing);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                // getAdapterPosition is read at the moment of the tap, not when the row was bound,
                // so it follows rows that have moved; the value is passed on unchanged.
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuListener != null) {
                contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
