/*
 * Gives typed access to the header, content and footer views of an inflated item row. It also
 * stores the row's one layout variable, an ItemViewHolder, which setVariable accepts only under
 * the HOLDER id.
 */
package com.mivorio.dev455392.app656479.databinding;

import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivorio.dev455392.app656479.ItemViewHolder;
import com.mivorio.dev455392.app656479.R;

/**
 * The binding of res/layout/item.xml, written by hand in the shape data binding generates: the
 * header, content and footer views, and the layout variable "holder" (binding id 49).
 */
public class ItemBinding extends ViewDataBinding {
    public static final int HOLDER = 49;

    public final View header;
    public final View content;
    public final View footer;
    private ItemViewHolder holder;

    private ItemBinding(View root) {
        super(root);
        // Each lookup runs once, in the constructor, and a view id missing from the layout leaves
        // its field null.
        header = root.findViewById(R.id.header);
        content = root.findViewById(R.id.content);
        footer = root.findViewById(R.id.footer);
    }

    public static ItemBinding inflate(LayoutInflater inflater, ViewGroup parent) {
        // attachToParent is false, so the caller must add the root view itself, and parent only
        // supplies layout parameters.
        return new ItemBinding(inflater.inflate(R.layout.item, parent, false));
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        if (variableId == HOLDER) {
            // A value that is not an ItemViewHolder throws ClassCastException here. Any other id
            // returns false, which tells the caller this layout has no such variable.
            holder = (ItemViewHolder) value;
            return true;
        }
        return false;
    }

    public ItemViewHolder getHolder() {
        return holder;
    }
}
