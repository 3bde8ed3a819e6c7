/*
 * A RecyclerView that drops its adapter whenever it leaves the window.
 */
package com.mivorio.dev453956.app932755;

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

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Swapping to null with true removes and recycles the current item views, so the detached
        // view no longer holds the adapter.
        swapAdapter(null, true);
    }
}
