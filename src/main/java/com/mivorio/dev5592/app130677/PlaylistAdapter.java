/*
 * Binds a Playlist to a RecyclerView: getItemCount and getItem read the current playlist,
 * onCreateViewHolder inflates rowLayout into an ItemViewHolder wired to both listeners, and
 * onBindViewHolder fills one row. setPlaylist and setCacheStatusSource swap the shared state and
 * call notifyDataSetChanged so every visible row is bound again. A null playlist yields zero rows,
 * and a null cache source makes every track count as CacheState.NONE.
 */
package com.mivorio.dev5592.app130677;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivorio.dev5592.app130677.CacheItem.CacheState;

import java.util.Date;

/**
 * Shows a playlist in a list screen, one row per track (rowLayout): the title, date and
 * description, the play state of the current track, and the cache state of each track from the
 * CacheStatusSource (none for radio screens).
 */
public class PlaylistAdapter extends RecyclerView.Adapter<ItemViewHolder> {
    /**
     * Adds nothing to the PlaylistListener interface it extends; the adapter takes these types and
     * hands them to each ItemViewHolder.
     */
    public interface AdapterClickListener extends PlaylistListener.ItemClickListener {
    }

    public interface AdapterContextListener extends PlaylistListener.ContextMenuListener {
    }

    private final Context context;
    private final AdapterClickListener clickListener;
    private final AdapterContextListener contextListener;
    private final int rowLayout;
    /**
     * May be null; getItem then returns null and onBindViewHolder returns before the later
     * playlist reads.
     */
    private Playlist playlist;
    /**
     * Null when the shorter constructor is used.
     */
    private CacheStatusSource cacheStatusSource;

    public PlaylistAdapter(Context context, AdapterClickListener clickListener, AdapterContextListener contextListener,
                           Playlist playlist, CacheStatusSource cacheStatusSource, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.cacheStatusSource = cacheStatusSource;
        this.rowLayout = rowLayout;
    }

    public PlaylistAdapter(Context context, AdapterClickListener clickListener, AdapterContextListener contextListener,
                           Playlist playlist, int rowLayout) {
        this(context, clickListener, contextListener, playlist, null, rowLayout);
    }

    /**
     * notifyDataSetChanged rebinds every row, so play and cache state are redrawn for the new
     * list.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public void setCacheStatusSource(CacheStatusSource cacheStatusSource) {
        this.cacheStatusSource = cacheStatusSource;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to its parent itself.
        View row = LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false);
        return new ItemViewHolder(row, clickListener, contextListener);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // A null item, always the case with no playlist, stops binding here, before playlist is
        // dereferenced below.
        if (item == null) {
            return;
        }
        holder.title.setText(item.title);
        Date date = DateParser.parse(item.date);
        // A null date from DateParser also hides the date view, so no empty line is left.
        holder.date.setText(date != null ? DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_SHOW_DATE) : "");
        holder.date.setVisibility(date != null ? View.VISIBLE : View.GONE);
        holder.description.setText(item.description);
        // isEmpty is called directly, so item.description must not be null; an empty one hides the
        // view.
        holder.description.setVisibility(item.description.isEmpty() ? View.GONE : View.VISIBLE);

        // The icon shows only on the current index and only while not Stopped. Example: current
        // index 2 and Paused gives row 2 the ic_pause icon, and every other row keeps the icon
        // INVISIBLE, so its space stays in the layout.
        boolean current = playlist.isCurrentIndex(position) && playlist.playbackState != AudioService.PlaybackState.Stopped;
        holder.icon.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        holder.icon.setImageResource(playlist.playbackState == AudioService.PlaybackState.Paused ? R.drawable.ic_pause : R.drawable.ic_play);

        CacheState state = cacheStatusSource != null ? cacheStatusSource.getState(item.uri) : CacheState.NONE;
        // STOPPED and READY show no text; every other state shows its own description. Example:
        // DOWNLOADING shows text and the spinner, READY hides both views.
        CharSequence status = state == CacheState.STOPPED || state == CacheState.READY ? "" : state.getDescription(context);
        holder.status.setText(status);
        holder.status.setVisibility(status.length() == 0 ? View.GONE : View.VISIBLE);
        boolean downloading = state == CacheState.QUEUED || state == CacheState.DOWNLOADING;
        // Set on every bind, so the bar is always a spinner with no percentage.
        holder.progress.setIndeterminate(true);
        holder.progress.setVisibility(downloading ? View.VISIBLE : View.GONE);
    }
}
