/*
 * RecyclerView holder that wraps a data-binding layout and exposes itself to that layout as its
 * HOLDER variable. It also keeps the Glide Request last set on it through the RequestHolder
 * accessors.
 */
package com.mivorio.dev455392.app656479;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;

import com.bumptech.glide.request.Request;
import com.mivorio.dev455392.app656479.databinding.ItemBinding;

import java.util.Set;

public final class ItemViewHolder extends RecyclerView.ViewHolder implements RequestHolder {
    private Request request;

    public final ViewDataBinding binding;
    /**
     * Starts empty; the ArraySet keeps each observer once.
     */
    public Set<ItemListener> observers = new android.support.v4.util.ArraySet<>();

    public ItemViewHolder(ViewDataBinding binding) {
        super(binding.getRoot());
        this.binding = binding;
        // Bind this holder as a variable of the layout.
        binding.setVariable(ItemBinding.HOLDER, this);
    }

    @Override
    public final Request getRequest() {
        return request;
    }

    @Override
    public final void setRequest(Request request) {
        this.request = request;
    }
}
