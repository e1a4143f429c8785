/*
 * A RecyclerView that drops its adapter whenever it is detached from the window, so the adapter
 * and its item views are let go as soon as the view leaves the screen.
 */
package com.mivorio.dev710560.app822050;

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
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Runs after the superclass detach work; passing true removes and recycles the current
        // item views while the adapter is set to null.
        swapAdapter(null, true);
    }
}
