/*
 * Binds a Playlist to a RecyclerView. The screen builds the adapter with its two listeners and a
 * row layout, and swaps lists through setPlaylist. Each row reads its track from the playlist when
 * it is bound. The activated state is set only in onBindViewHolder, so a new current track shows
 * only after its row is bound again.
 */
package com.telderen.djfullbassnonstop2019;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track, with its title and description. The current track's row is activated. A
 * tap and a long press are handed to the screen with the track's index.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int index);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int index);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        ViewHolder(View row) {
            super(row);
            title = row.findViewById(R.id.title);
            description = row.findViewById(R.id.description);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * May be null: getItemCount is then 0 and getItem returns null.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener clickListener, ContextMenuListener contextMenuListener,
                            Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, which also moves the activated highlight.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int index) {
        return (playlist != null) ? playlist.itemAt(index) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Listeners are attached once per holder. They read getAdapterPosition when they fire, so
        // a recycled row reports its current index. That index can be RecyclerView.NO_POSITION
        // (-1) while a layout is pending.
        final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayout, parent, false));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Only reached when getItemCount is above 0, so playlist is non-null here.
        AudioItem item = playlist.itemAt(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }
}
