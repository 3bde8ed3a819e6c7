/*
 * Binds each playlist item to a podcast_list_item row that shows the title and, when a cache
 * provider is set, the display text of that item's cache state. The click listeners and
 * context-menu listeners are attached once per holder in onCreateViewHolder. They read the
 * holder's current adapter position when they fire, so a recycled row reports the index it shows
 * now. setPlaylist and setCacheProvider replace their source and rebind every row.
 */
package com.mivorio.dev453956.app932755;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The episode list: one row per playlist item with its title and the cache or play state the
 * cache provider holds for it. A tap opens the episode, a long press builds its context menu.
 */
public class PodcastListAdapter extends RecyclerView.Adapter<PodcastListAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void openEpisode(int index);
    }

    public interface OnContextMenuListener {
        void populateContextMenu(ContextMenu menu, int index);
    }

    private final Context context;
    private final OnItemClickListener itemClickListener;
    private final OnContextMenuListener contextMenuListener;
    /**
     * Package-visible and may be null. getItemCount then reports no rows, so onBindViewHolder is
     * not called.
     */
    Playlist playlist;
    /**
     * Null while the cache service is not bound; the rows then show no state.
     */
    private CacheStatusProvider cacheProvider;

    /**
     * Either listener may be null; taps or long presses on rows then do nothing.
     */
    public PodcastListAdapter(Context context, OnItemClickListener itemClickListener,
            OnContextMenuListener contextMenuListener, Playlist playlist, CacheStatusProvider cacheProvider) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.cacheProvider = cacheProvider;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The old and new playlists are not compared, so every row is redrawn.
        notifyDataSetChanged();
    }

    public void setCacheProvider(CacheStatusProvider cacheProvider) {
        this.cacheProvider = cacheProvider;
        // Every row rebinds, so state lines appear or vanish as the provider comes or goes.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(R.layout.podcast_list_item, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    // The position is read when the tap happens, not captured at bind time. While
                    // the data set is changing it can be RecyclerView.NO_POSITION (-1), and that
                    // value is passed on unchanged.
                    itemClickListener.openEpisode(holder.getAdapterPosition());
                }
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                if (contextMenuListener != null) {
                    contextMenuListener.populateContextMenu(menu, holder.getAdapterPosition());
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // A null item gives an empty title and the NONE state rather than a crash.
        AudioItem item = playlist.itemAt(position);
        holder.titleView.setText(item != null ? item.title : "");
        // The state is looked up by the item's path. Without a provider every row gets NONE.
        CacheItem.CacheState state = cacheProvider != null && item != null
                ? cacheProvider.getStatus(item.path)
                : CacheItem.CacheState.NONE;
        // NONE, READY and STOPPED have no text, and the state line then hides.
        String status = state.getDisplayText(context);
        holder.statusView.setText(status);
        // GONE rather than INVISIBLE, so a row without state text reserves no space for it.
        holder.statusView.setVisibility(status.length() > 0 ? View.VISIBLE : View.GONE);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final TextView statusView;

        ViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.episode_title);
            statusView = itemView.findViewById(R.id.episode_status);
        }
    }
}
