package com.mivorio.dev455392.app656479;

import android.databinding.ViewDataBinding;
import android.view.View;

/**
 * Defines an interface of view providers to get desired views from a binding.
 */
public interface ItemViewProvider {
    /**
     * Implementations may return null when the binding lacks the requested view.
     */
    View getHeaderView(ViewDataBinding binding);

    View getContentView(ViewDataBinding binding);

    View getFooterView(ViewDataBinding binding);
}
