/*
 * Returns the header, content or footer view of an ItemBinding. Any other binding type, and null,
 * gives null because instanceof is false for both.
 */
package com.mivorio.dev455392.app656479;

import android.databinding.ViewDataBinding;
import android.view.View;

import com.mivorio.dev455392.app656479.databinding.ItemBinding;

public final class ItemViewProviderImpl implements ItemViewProvider {
    @Override
    public final View getHeaderView(ViewDataBinding binding) {
        return (binding instanceof ItemBinding) ? ((ItemBinding) binding).header : null;
    }

    @Override
    public final View getContentView(ViewDataBinding binding) {
        return (binding instanceof ItemBinding) ? ((ItemBinding) binding).content : null;
    }

    @Override
    public final View getFooterView(ViewDataBinding binding) {
        return (binding instanceof ItemBinding) ? ((ItemBinding) binding).footer : null;
    }
}
