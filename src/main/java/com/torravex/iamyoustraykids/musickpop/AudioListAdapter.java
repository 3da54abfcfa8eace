package com.torravex.iamyoustraykids.musickpop;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists a playlist's tracks, one row each, with the current track marked. A tap and a row's
 * context menu are handed to the listeners with the row's position. The context menu's items get
 * no click listener, so the pick reaches the activity's onContextItemSelected.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackViewHolder> {

    public interface TrackClickListener {
        void onTrackSelected(int trackIndex);
    }

    public interface TrackMenuListener {
        void onTrackContextMenu(ContextMenu menu, int trackIndex);
    }

    static class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView nameView;
        final TextView descriptionView;

        TrackViewHolder(View row) {
            super(row);
            nameView = (TextView) row.findViewById(R.id.track_name);
            descriptionView = (TextView) row.findViewById(R.id.track_description);
        }
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    private final int rowLayoutId;
    private Playlist playlist;

    public AudioListAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener,
                            Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * The AudioItem at the index, or null when there is none.
     */
    public Object getItem(int index) {
        return playlist != null ? playlist.itemAt(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = inflater.inflate(rowLayoutId, parent, false);
        final TrackViewHolder holder = new TrackViewHolder(row);
        // A row without a position (being removed) passes -1, which the listeners ignore.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onTrackSelected(holder.getAdapterPosition());
            }
        });
        row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.onTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist.itemAt(position);
        holder.nameView.setText(item.title);
        holder.descriptionView.setText(item.description);
        holder.descriptionView.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
        holder.itemView.setActivated(position == playlist.currentIndex());
    }
}
