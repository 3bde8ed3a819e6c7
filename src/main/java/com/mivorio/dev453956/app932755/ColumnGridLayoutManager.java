/*
 * Refits a GridLayoutManager's column count to the RecyclerView's width so each column comes close
 * to a reference width. The first count given to setSpanCount is kept as the base. Attaching
 * stores a weak reference to the view and refits from that base. When the view has no width yet, a
 * listener refits again after layout. Detaching drops the reference, so refits fall back to the
 * base count.
 */
package com.mivorio.dev453956.app932755;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid whose span count is refit to the RecyclerView's width once attached.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Weak, so the manager does not keep a detached view alive; while it is empty,
     * computeSpanCount returns its argument unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /**
     * This field has no initializer, so the count stored by setSpanCount during the super
     * constructor is not reset afterwards.
     */
    protected int initialSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Tries counts from spanCount to spanCount + 8 and keeps the one whose column width (view
     * width / count) is nearest to the target (reference width / spanCount). Example: reference
     * 600, spanCount 3 and width 1080 give a target of 200; counts 3, 4, 5, 6 give differences
     * 160, 70, 16, 20, so the loop stops at 6 and returns 5.
     */
    protected final int computeSpanCount(int spanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();

        if (recyclerView == null) {
            return spanCount;
        }

        if (recyclerView.getWidth() == 0) {
            // There is no width to fit yet, so the base count is used until the listener reruns
            // the refit after layout.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return spanCount;
        }

        Context context = recyclerView.getContext();
        if (!ScreenUtils.isAutoFitEnabled(context))
            return spanCount;

        int totalSpaceWidth = recyclerView.getWidth();
        int desiredColumnWidth = ScreenUtils.getReferenceWidth(context) / spanCount;

        int closestMatch = Integer.MAX_VALUE;
        int closestMatchCount = spanCount;
        int previousDiff = Integer.MAX_VALUE;

        // try the given count and up to eight more, and stop once the difference starts growing again
        for (int i = 0; i < 9; i++) {
            final int cardinality = spanCount + i;
            final int widthPerColumn = totalSpaceWidth / cardinality;
            final int diff = Math.abs(widthPerColumn - desiredColumnWidth);
            if (diff < closestMatch) {
                closestMatch = diff;
                closestMatchCount = cardinality;
            } else {
                // Equal differences keep the search going, and the first count with the smallest
                // difference wins.
                if (diff > previousDiff)
                    break;
            }
            previousDiff = diff;
        }

        return closestMatchCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        setSpanCount(computeSpanCount(initialSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Keeps the first count (the constructor's), so each refit starts from it and not from the
        // count the last refit set.
        if (initialSpanCount == 0)
            initialSpanCount = spanCount;
    }

    /**
     * Refits after layout, removing itself first so it handles a single layout pass.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // Need to distinguish between pre- and post-Jelly Bean API levels.
            View view = recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            layoutManager.setSpanCount(computeSpanCount(initialSpanCount));
        }
    }
}
