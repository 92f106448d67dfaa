/*
 * Backs a RecyclerView with a Playlist: the item count and the rows come from the playlist, which
 * setPlaylist can swap at any time. Each row holder wires its view's click and context-menu
 * callbacks to the two listeners given at construction, passing the holder's adapter position. The
 * mark text and the playback items both depend on whether the row is the playlist's current index
 * and on the playlist's playerState. So only the current row shows a state and offers pause,
 * resume or stop.
 */
package ixlatia.ncsmusic.ncsmusicplayer;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of an audio screen's playlist. A row shows the track's title and description and, on
 * the playlist's current track, the player's state. A tap selects the track; a long press opens
 * the row's context menu: the screen's own items, then the playback and cache items (groups 11 to
 * 19, item id = position) that apply to the track. The screen gets the choice in
 * onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface OnTrackSelectedListener {
        void onTrackSelected(int index);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    private final Activity activity;
    private final OnTrackSelectedListener selectedListener;
    private final OnTrackContextMenuListener menuListener;
    private final int rowLayoutResId;
    /**
     * Not final: setPlaylist replaces it, and while it is null the adapter shows no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Activity activity, OnTrackSelectedListener selectedListener,
            OnTrackContextMenuListener menuListener, Playlist playlist, int rowLayoutResId) {
        this.activity = activity;
        this.selectedListener = selectedListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every visible row, since the whole list may differ.
        notifyDataSetChanged();
    }

    /** The item at position, or null when there is none. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(activity).inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : "");
        holder.description.setText(item != null ? item.description : "");
        // playlist is not null here: with no playlist getItemCount is 0, so no row is bound.
        if (playlist.isCurrentIndex(position)) {
            holder.mark.setText(markOf(playlist.playerState));
        } else {
            holder.mark.setText("");
        }
    }

    /**
     * Maps a state to a string resource id for setText; Stopped and any other state fall to the
     * plain current-track mark.
     */
    private static int markOf(AudioService.PlayerState state) {
        switch (state) {
            case Preparing:
                return R.string.row_mark_preparing;
            case Playing:
                return R.string.row_mark_playing;
            case Paused:
                return R.string.row_mark_paused;
            default:
                return R.string.row_mark_current;
        }
    }

    /** Adds the playback and cache items that apply to the track at position. */
    private void addPlaybackItems(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        // A row that is not the current track counts as Stopped, whatever the player is doing.
        AudioService.PlayerState state = playlist.isCurrentIndex(position)
                ? playlist.playerState : AudioService.PlayerState.Stopped;
        // Exactly one of resume, play or pause is added. Example: a current track that is
        // Preparing is neither Paused nor Playing, so it gets play (14) and, not being Stopped,
        // stop (17).
        if (state == AudioService.PlayerState.Paused) {
            menu.add(15, position, 0, R.string.context_menu_resume);
        } else if (state != AudioService.PlayerState.Playing) {
            menu.add(14, position, 0, R.string.play);
        } else {
            menu.add(16, position, 0, R.string.pause);
        }
        if (state != AudioService.PlayerState.Stopped) {
            menu.add(17, position, 0, R.string.stop);
        }
        // These are added without checking the cache state.
        if (item.isCacheable()) {
            menu.add(11, position, 0, R.string.context_menu_download_and_play);
            menu.add(12, position, 0, R.string.context_menu_download);
            menu.add(13, position, 0, R.string.context_menu_cancel_download);
            menu.add(19, position, 0, R.string.context_menu_delete);
        }
        // Reset is offered when there is cache work or playback to undo; a non-cacheable row that
        // is not current gets only play.
        if (item.isCacheable() || state != AudioService.PlayerState.Stopped) {
            menu.add(18, position, 0, R.string.context_menu_reset);
        }
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView mark;

        /**
         * The row layout must hold TextViews with the ids row_title, row_description and row_mark,
         * or these casts and the later setText calls fail.
         */
        RowHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            description = (TextView) view.findViewById(R.id.row_description);
            mark = (TextView) view.findViewById(R.id.row_mark);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            selectedListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            int position = getAdapterPosition();
            // The screen's items are added first, so they appear above the playback items, which
            // all use order value 0.
            menuListener.onCreateTrackContextMenu(menu, position);
            addPlaybackItems(menu, position);
        }
    }
}
