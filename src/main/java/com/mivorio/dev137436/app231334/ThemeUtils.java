package com.mivorio.dev137436.app231334;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads the colours of a theme overlay, such as the toolbar theme, for the control bar.
 */
public final class ThemeUtils {
    /**
     * What is read from an overlay: its primary text colour, then the tint of its controls.
     * Sorted by id, as obtainStyledAttributes needs.
     */
    private static final int[] TEXT_COLOR_ATTRS = {android.R.attr.textColorPrimary, R.attr.colorControlNormal};

    private ThemeUtils() {
    }

    /** The resource a theme attribute points to (e.g. a style), or 0 when the theme has none. */
    public static int getAttrResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The text colours of the context's theme with the style resource laid over it. */
    public static TypedArray getStyledAttributes(Context context, int styleRes) {
        return new ContextThemeWrapper(context, styleRes).obtainStyledAttributes(TEXT_COLOR_ATTRS);
    }

    /** The overlay's primary text colour; white when it sets none. */
    public static int getDefaultTextColor(TypedArray attributes) {
        return attributes.getColor(0, Color.WHITE);
    }

    /** The overlay's tint for controls; the given colour when it sets none. */
    public static int resolveTextColor(TypedArray attributes, int color) {
        return attributes.getColor(1, color);
    }
}
