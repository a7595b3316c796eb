package com.mivorio.dev455392.app656479;

import android.view.View;

/**
 * Receives click events on the view of an ItemViewHolder.
 */
public interface ItemClickListener {
    /**
     * Passes the holder along with the view, so its binding stays reachable.
     */
    void onItemClick(View view, ItemViewHolder holder);
}
