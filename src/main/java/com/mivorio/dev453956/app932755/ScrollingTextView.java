package com.mivorio.dev453956.app932755;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Reports focus at all times, so marquee scrolling keeps running without real focus.
 */
public class ScrollingTextView extends TextView
{
    public ScrollingTextView(Context context)
    {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    // Lie and say the text is focused, so it scrolls
    @Override
    public boolean isFocused()
    {
        return true;
    }

    // Only redirect this to the method if they are obtaining focus
    // and ignore if they are losing focus
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect)
    {
        // Passing a focus loss on to TextView would stop the marquee.
        if(focused)
        {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus)
    {
        if (hasWindowFocus)
        {
            // Same as above, ignore if they are losing focus
            super.onWindowFocusChanged(hasWindowFocus);
        }
    }
}
