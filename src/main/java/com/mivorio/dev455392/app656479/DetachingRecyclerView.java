/*
 * RecyclerView that drops its adapter whenever it is detached from its window, so it holds no
 * adapter afterward.
 */
package com.mivorio.dev455392.app656479;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    
    public DetachingRecyclerView(Context context) {
        super(context);
    }
    
    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        
        // The true flag removes and recycles the existing item views instead of keeping them for a
        // replacement adapter.
        swapAdapter(null, true);
    }
}
