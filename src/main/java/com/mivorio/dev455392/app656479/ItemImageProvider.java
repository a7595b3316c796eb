package com.mivorio.dev455392.app656479;

import android.databinding.ViewDataBinding;
import android.view.View;

/**
 * Defines an interface of view providers to get the item image view from a binding.
 */
public interface ItemImageProvider {
    /**
     * Returns the view inside the given binding that shows the item's image.
     */
    View getItemImageViewFromBinding(ViewDataBinding binding);
}
