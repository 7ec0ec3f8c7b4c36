/*
 * Groups two single-method callbacks keyed by adapter position; the private constructor keeps the
 * holder class itself from being created.
 */
package com.mivorio.dev5592.app130677;

import android.view.ContextMenu;

/**
 * What a list row tells its screen: a tap on a row, and a long press that fills the row's
 * context menu.
 */
public final class PlaylistListener {
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private PlaylistListener() {
    }
}
