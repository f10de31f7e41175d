package com.mivorio.dev137436.app231334;

/**
 * Hands the views the resource ids that aapt generates into R.
 */
public final class AppResources {
    private AppResources() {
    }

    public static final class StyleableIds {
        /** Index 0 is the scrim drawable. */
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;

        private StyleableIds() {
        }
    }
}
