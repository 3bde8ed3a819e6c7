/*
 * A RecyclerView decoration that adds spacing around items and draws a divider drawable at the top
 * edge (vertical) or left edge (horizontal) of chosen items. Each item's ViewHolder decides
 * through DividerVisibility; otherwise defaultVisible decides, and it starts false. getItemOffsets
 * reserves the divider size plus basePadding for divided items, and edgeOffset for the first
 * counted item and the last item. onDraw paints each divider from the child's current edge.
 */
package com.mivorio.dev453956.app932755;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration
{
    public interface DividerVisibility {
        boolean isDividerVisible();
    }

    private int orientation;
    private Drawable divider;
    private boolean defaultVisible;
    private boolean startsAtOne;
    private int edgeOffset;
    private int basePadding;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientationToUse) {
        // Uses the theme's android:listDivider drawable.
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();
        if (orientationToUse != LinearLayoutManager.VERTICAL && orientationToUse != LinearLayoutManager.HORIZONTAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        orientation = orientationToUse;
        // With this true, the leading edge offset goes to position 1 rather than 0.
        startsAtOne = true;
        basePadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        // The edge offset equals the base padding.
        edgeOffset = basePadding;
    }

    private boolean shouldDrawDivider(View view, RecyclerView parent) {
        RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(view);
        if (viewHolder instanceof DividerVisibility) {
            return ((DividerVisibility) viewHolder).isDividerVisible();
        }
        return defaultVisible;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        final int itemPosition = parent.getChildLayoutPosition(view);
        final int size = parent.getAdapter().getItemCount();
        int startEdgeOffset = 0;
        int endEdgeOffset = 0;
        // Because this is an else-if, one item that is both first counted and last gets only the
        // start offset. For example, with 2 items, position 1 matches here and its end offset
        // stays 0.
        if (itemPosition == (startsAtOne ? 1 : 0)) {
            startEdgeOffset = edgeOffset;
        } else if (itemPosition == parent.getAdapter().getItemCount() - 1) {
            endEdgeOffset = edgeOffset;
        }
        // Position 0 never gets divider space. For a divided item, the start offset gains
        // basePadding.
        if (itemPosition > 0 && shouldDrawDivider(view, parent)) {
            startEdgeOffset += basePadding;
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                // Example: divider height 2, basePadding 16, position 1. The start offset is 16 +
                // 16 = 32, so the top inset is 2 + 32 = 34 and the bottom inset is 0.
                outRect.set(0, divider.getIntrinsicHeight() + startEdgeOffset, 0, endEdgeOffset);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(divider.getIntrinsicWidth() + startEdgeOffset, 0, endEdgeOffset, 0);
            }
        } else {
            // Without a divider, only the edge offsets apply.
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, startEdgeOffset, 0, endEdgeOffset);
            } else {
                outRect.set(startEdgeOffset, 0, endEdgeOffset, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            // Vertical dividers span the parent's width inside its padding.
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            // Skips the first attached child, which is the first visible child and not necessarily
            // position 0.
            int startIndex = 1;
            final int dividerHeight = divider.getIntrinsicHeight();

            for (int i = 0; i < childCount - startIndex; i++) {
                final View child = parent.getChildAt(i + startIndex);
                if (shouldDrawDivider(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Starts at the child's top, less its margin. Adding 0.5 before the int cast
                    // rounds a positive translation, so 3.6 becomes 4, and the divider follows
                    // items that are animating.
                    final int top = child.getTop() - params.topMargin + (int) (child.getTranslationY() + 0.5f);
                    final int bottom = top + dividerHeight;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        } else {
            // Horizontal dividers span the parent's height inside its padding and start at each
            // child's left edge in the same way.
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();

            final int childCount = parent.getChildCount();
            int startIndex = 1;
            final int dividerWidth = divider.getIntrinsicWidth();


            for (int i = 0; i < childCount - startIndex; i++) {
                final View child = parent.getChildAt(i + startIndex);
                if (shouldDrawDivider(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    final int left = child.getLeft() - params.leftMargin + (int) (child.getTranslationX() + 0.5f);
                    final int right = left + dividerWidth;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }
    }
}
