/*
 * A RecyclerView that gives up its adapter when it is taken off a window, so the views that
 * adapter created are recycled then; nothing here puts the adapter back on reattach.
 */
package com.mivorio.dev236075.app222733;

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
        // Passing true removes and recycles the existing item views along with clearing the
        // adapter.
        swapAdapter(null, true);
    }
}
