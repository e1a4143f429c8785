/*
 * Binds a playlist to RecyclerView rows and keeps each row's cache-state label current while the
 * adapter is attached to a list. Attaching registers a broadcast receiver and binds the cache
 * service. Both callbacks only trigger a full redraw, and detaching undoes both steps. Every bind
 * goes through getItem, which checks the range, and through cacheState and stateLabel, which turn
 * the service's status into text. The named listener interfaces forward to the two base callbacks
 * through default methods, so the holder only ever calls onItemClick and onItemLongClick.
 */
package com.mivorio.dev710560.app822050;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Locale;

/**
 * The rows of an audio screen's playlist, in the row layout the screen passes (views title,
 * description and state). A row shows the track's title and description, is activated while it
 * is the playlist's current track, and shows the track's download cache state as the
 * AudioCacheService that it binds while attached holds it, redrawn on the service's STATUS_CHANGE
 * and LOADED broadcasts. A tap goes to the click listener, a long press builds the row's context
 * menu through the long-click listener, then adds the track choices that the screens handle by
 * group: 11 download and play, 12 download, 13 cancel, 19 remove, 14 play, 16 pause, 17 stop,
 * 18 start over.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * Gets the adapter position read at tap time, which is RecyclerView.NO_POSITION (-1) when the
     * row is no longer bound.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemLongClickListener {
        /** Fills the context menu of the row at the position. */
        void onItemLongClick(ContextMenu menu, int position);
    }

    /**
     * Declares no method of its own, so an implementer writes onItemClick itself.
     */
    public interface ItemClickListener extends OnItemClickListener {
    }

    /**
     * The default method sends the long press to onCreateContextMenu, so an implementer supplies
     * only that method.
     */
    public interface ContextMenuListener extends OnItemLongClickListener {
        void onCreateContextMenu(ContextMenu menu, int position);

        @Override
        default void onItemLongClick(ContextMenu menu, int position) {
            onCreateContextMenu(menu, position);
        }
    }

    /**
     * Sends taps on to onTrackClick, the same way ContextMenuListener forwards long presses.
     */
    public interface OnTrackClickListener extends OnItemClickListener {
        void onTrackClick(int position);

        @Override
        default void onItemClick(int position) {
            onTrackClick(position);
        }
    }

    public interface OnTrackSelectedListener extends OnItemClickListener {
        void onTrackSelected(int position);

        @Override
        default void onItemClick(int position) {
            onTrackSelected(position);
        }
    }

    public interface OnItemMenuListener extends OnItemLongClickListener {
        void onCreateItemMenu(ContextMenu menu, int position);

        @Override
        default void onItemLongClick(ContextMenu menu, int position) {
            onCreateItemMenu(menu, position);
        }
    }

    public interface OnTrackContextMenuListener extends OnItemLongClickListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);

        @Override
        default void onItemLongClick(ContextMenu menu, int position) {
            onCreateTrackContextMenu(menu, position);
        }
    }

    /**
     * Package-visible action, registered along with LOADED when the adapter attaches.
     */
    static final String STATUS_CHANGE = "com.mivorio.dev710560.app822050.AudioCache.broadcast.STATUS_CHANGE";

    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnItemLongClickListener longClickListener;
    private final int rowLayout;
    private Playlist playlist;
    /** The cache service; null until the binding is up. */
    private AudioCacheService cacheService;
    /**
     * Assumes the service's binder is a BinderWrapper. The redraw fills in state labels that
     * stayed blank while cacheService was null.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((BinderWrapper) binder).reference.get();
            notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With the field cleared, later binds show blank state labels and no remove-download
            // choice.
            cacheService = null;
        }
    };
    /**
     * Any matching broadcast redraws every row, not only the track it concerns.
     */
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            notifyDataSetChanged();
        }
    };

    public PlaylistAdapter(Context context, OnItemClickListener clickListener, OnItemLongClickListener longClickListener,
                           Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * A null playlist is accepted and gives a count of zero.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The track at the position; null when there is none. */
    public AudioItem getItem(int position) {
        // With three tracks, positions 0 to 2 return a track, while 3 and -1 return null.
        return playlist != null && position >= 0 && position < playlist.size() ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        IntentFilter filter = new IntentFilter(STATUS_CHANGE);
        filter.addAction("com.mivorio.dev710560.app822050.AudioCache.broadcast.LOADED");
        // Without this category, broadcasts that carry the default category would not match the
        // filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        context.registerReceiver(cacheReceiver, filter);
        // onDetachedFromRecyclerView reverses both the registration and the bind, so the two
        // methods must stay paired.
        context.bindService(new Intent(context, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        context.unregisterReceiver(cacheReceiver);
        context.unbindService(cacheConnection);
        // Cleared here because unbinding does not call onServiceDisconnected.
        cacheService = null;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // Blank text on a null track keeps a recycled row from showing the previous track's title.
        holder.title.setText(item != null ? item.title : "");
        holder.description.setText(item != null ? item.description : "");
        holder.state.setText(item != null ? stateLabel(cacheState(item)) : "");
        // Set to false as well as true because holders are reused across positions.
        holder.itemView.setActivated(playlist != null && position == playlist.getCurrentIndex());
    }

    /** The name of the track's state in the cache; null until the binding is up. */
    private String cacheState(AudioItem item) {
        // Returns the status constant's name, so stateLabel and the context menu compare strings.
        return cacheService != null ? cacheService.getStatus(item.uri).name() : null;
    }

    /** "DOWNLOADING" reads "Downloading"; the resting states (none, ready, stopped) show nothing. */
    static String stateLabel(String state) {
        if (state == null || state.equals("NONE") || state.equals("READY") || state.equals("STOPPED")) {
            return "";
        }
        // Locale.US keeps lowercasing independent of the device language. For "QUEUED", this gives
        // 'Q' + "ueued", which is "Queued", and underscores become spaces.
        return state.charAt(0) + state.substring(1).toLowerCase(Locale.US).replace('_', ' ');
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView state;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
            state = (TextView) row.findViewById(R.id.state);
            // The holder listens to its own row, so one object handles taps and context menus for
            // it.
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                // Reads the position at tap time rather than at bind time, so inserts or moves
                // made since the bind are taken into account.
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            if (longClickListener != null) {
                // The screen's own entries are added first, and the track choices below follow
                // them.
                longClickListener.onItemLongClick(menu, position);
            }
            AudioItem item = getItem(position);
            if (item == null) {
                return;
            }
            String state = cacheState(item);
            // At most one download branch runs. Queued or downloading tracks get cancel,
            // downloaded ones get remove, and the rest get the download offers. When the service
            // is not bound, the state is null, so only the download offers can appear.
            boolean downloading = "QUEUED".equals(state) || "DOWNLOADING".equals(state);
            if (downloading) {
                // The item id carries the row position, so the screen's handler can tell which
                // track was chosen.
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            } else if (cacheService != null && cacheService.isDownloaded(item.uri)) {
                menu.add(19, position, 0, R.string.audio_context_menu_remove_download);
            } else if (item.isDownloadable() && !item.playerType.isLive()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
            // Play is always offered, while pause, stop and start over appear only for the current
            // track.
            menu.add(14, position, 0, R.string.audio_context_menu_play);
            // playlist cannot be null here, because getItem returned a track, which only happens
            // when a playlist is set.
            if (position == playlist.getCurrentIndex()) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
                menu.add(18, position, 0, R.string.audio_context_menu_start_over);
            }
        }
    }
}
