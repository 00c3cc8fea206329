/*
 * Binds a Playlist's tracks into RecyclerView rows and builds each row's context menu. The adapter
 * reads the playlist afresh on every bind and every menu build, so setPlaylist only has to swap
 * the reference and call notifyDataSetChanged. Each RowHolder sends taps to the selection
 * listener. It sends long presses first to the menu listener and then to addRowEntries, so the
 * listener's entries come before the adapter's. The row's play-state icon and the adapter's menu
 * entries both depend on the playlist's current index and its state field.
 */
package com.welretec.myapp;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks as rows: title and description, with the current track marked by its
 * play state. A tap selects a track; a long press opens the row's context menu.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.RowHolder> {

    /**
     * Receives the row's getAdapterPosition() as it stands at the tap, with no range check here.
     */
    public interface TrackSelectionListener {
        void onTrackSelected(int position);
    }

    public interface ContextMenuListener {
        void buildContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final TrackSelectionListener selectionListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutId;
    /**
     * Not final because setPlaylist replaces it. A null playlist reads as an empty list:
     * getItemCount returns 0, so no row is ever bound against it.
     */
    private Playlist playlist;

    public TrackListAdapter(Context context, TrackSelectionListener selectionListener,
                            ContextMenuListener menuListener, Playlist playlist, int rowLayoutId) {
        this.context = context;
        this.selectionListener = selectionListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Returns null for a null playlist or an index the playlist rejects, so callers test for null
     * rather than bounds. Both callers cast the Object result to AudioItem.
     */
    public Object getItem(int position) {
        return (playlist != null && playlist.isValidIndex(position)) ? playlist.getTrack(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself; parent only
        // supplies the layout params.
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // If the item can't be fetched, the row shows empty text instead of keeping the text of
        // the view it was recycled from.
        AudioItem item = (AudioItem) getItem(position);
        holder.title.setText(item != null ? item.title : "");
        holder.description.setText(item != null ? item.description : "");

        // Every branch below sets the icon's visibility, so a recycled row never keeps another
        // track's icon. On the current row, Paused shows the pause icon and any state other than
        // Stopped shows play; every other row hides the icon.
        boolean current = playlist.currentIndex() == position;
        AudioService.PlayerState state = playlist.state;
        holder.itemView.setActivated(current);
        if (current && state == AudioService.PlayerState.Paused) {
            holder.state.setImageResource(android.R.drawable.ic_media_pause);
            holder.state.setVisibility(View.VISIBLE);
        } else if (current && state != AudioService.PlayerState.Stopped) {
            holder.state.setImageResource(android.R.drawable.ic_media_play);
            holder.state.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE, so the row keeps the icon's space and its layout doesn't
            // shift.
            holder.state.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Adds the play and cache entries (groups 11 to 19, item id = row) after the listener's own.
     */
    private void addRowEntries(ContextMenu menu, int position) {
        // A missing item gets no adapter entries, but the entries the listener already added stay
        // in the menu.
        AudioItem item = (AudioItem) getItem(position);
        if (item == null)
            return;
        boolean current = playlist.currentIndex() == position;
        boolean playing = current && playlist.state != AudioService.PlayerState.Stopped;
        // A live kind never gets cache entries, even when the item reports itself cacheable, and
        // then no map is looked up at all.
        boolean cacheable = item.isCacheable() && !item.kind.isLive();
        // The cache entries follow the track's state in the cache map, as AudioService reads it.
        AudioCacheMap map = cacheable ? AudioCacheService.getMap("audio_cache.dat") : null;
        boolean downloaded = map != null && map.isDownloaded(item.url);
        CacheItem.CacheState cacheState = map != null ? map.getState(item.url) : CacheItem.CacheState.NONE;
        // QUEUED or DOWNLOADING counts as pending; a pending track offers cancel (13) in place of
        // the two download entries.
        boolean pending = cacheState == CacheItem.CacheState.QUEUED
                || cacheState == CacheItem.CacheState.DOWNLOADING;

        // Example: a cacheable track whose state is NONE gets groups 11 and 12. Once it is queued
        // it gets 13 instead. Once it is downloaded, 11 and 12 drop out and 19 is added.
        if (cacheable && !downloaded && !pending) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
        if (pending)
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        // Exactly one of resume (15) and play (14) is always added; resume appears only for the
        // current track while it is Paused.
        if (current && playlist.state == AudioService.PlayerState.Paused)
            menu.add(15, position, 0, R.string.audio_context_menu_resume);
        else
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        // Pause (16) needs Playing, but stop and restart (17, 18) need only a state other than
        // Stopped. So a paused current track gets 15, 17 and 18.
        if (current && playlist.state == AudioService.PlayerState.Playing)
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        if (playing) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            menu.add(18, position, 0, R.string.audio_context_menu_restart);
        }
        if (downloaded)
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
    }

    /**
     * Inner (non-static) so it can reach the adapter's listeners and addRowEntries. It registers
     * itself as both the click and the context-menu listener of the row it wraps.
     */
    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView state;

        RowHolder(View row) {
            super(row);
            // The layout passed to the constructor as rowLayoutId must contain all three of these
            // ids.
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (ImageView) row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // With a null listener, taps do nothing.
            if (selectionListener != null)
                selectionListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            // Read once so that the listener and addRowEntries both see the same position.
            int position = getAdapterPosition();
            if (menuListener != null)
                menuListener.buildContextMenu(menu, position);
            addRowEntries(menu, position);
        }
    }
}
