/*
 * Binds a row's views once by id and routes the row's tap and context-menu request to the screen's
 * listeners, turning the holder into its current adapter position at the moment of the event.
 */
package com.mivorio.dev5592.app130677;

import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * One row of a list screen: its views, and the tap and long-press it passes on to the screen
 * with the row's position.
 */
public class ItemViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnCreateContextMenuListener {
    /**
     * Package-private so binding code in this package fills them; any of them is null when the row
     * layout has no view with that id.
     */
    final ImageView icon;
    final TextView title;
    final TextView date;
    final TextView description;
    final TextView status;
    final ProgressBar progress;
    /**
     * Either listener may be null; the matching event is then ignored.
     */
    private final PlaylistListener.ItemClickListener clickListener;
    private final PlaylistListener.ContextMenuListener contextMenuListener;

    public ItemViewHolder(View row, PlaylistListener.ItemClickListener clickListener,
                          PlaylistListener.ContextMenuListener contextMenuListener) {
        super(row);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        icon = (ImageView) row.findViewById(R.id.row_icon);
        title = (TextView) row.findViewById(R.id.row_title);
        date = (TextView) row.findViewById(R.id.row_date);
        description = (TextView) row.findViewById(R.id.row_description);
        status = (TextView) row.findViewById(R.id.row_status);
        progress = (ProgressBar) row.findViewById(R.id.row_progress);
        row.setOnClickListener(this);
        // Registering a context-menu listener also makes the row long-clickable, so a long press
        // asks for the menu.
        row.setOnCreateContextMenuListener(this);
    }

    @Override
    public void onClick(View view) {
        // Read at event time, not captured at bind, so a row shifted by inserts or removals
        // reports where it now is; NO_POSITION, as while the row is being removed, drops the
        // event.
        int position = getAdapterPosition();
        if (position != RecyclerView.NO_POSITION && clickListener != null) {
            clickListener.onItemClick(position);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        int position = getAdapterPosition();
        if (position != RecyclerView.NO_POSITION && contextMenuListener != null) {
            contextMenuListener.onCreateItemContextMenu(menu, position);
        }
    }
}
