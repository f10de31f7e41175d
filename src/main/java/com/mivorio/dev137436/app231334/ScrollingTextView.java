package com.mivorio.dev137436.app231334;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

// Always scrolls its text even when it isn't focused.
public class ScrollingTextView extends TextView {
    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // Always returns true so it scrolls.
    @Override
    public boolean isFocused() {
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Only pass on gaining focus so that it keeps scrolling.
        if (focused) {
            // Losing focus is never passed on, so the marquee is not stopped by a focus change.
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // Only pass on gaining focus so that it keeps scrolling.
        if (hasWindowFocus) {
            // Losing window focus is dropped as well, for the same reason.
            super.onWindowFocusChanged(hasWindowFocus);
        }
    }
}
