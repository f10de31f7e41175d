package com.mivorio.dev137436.app231334;

import android.content.Context;

/**
 * The app's name, as shared in "Listening to ..." when no track is playing.
 */
public final class AppName {
    private AppName() {
    }

    /** The string resource of the app's label in the manifest. */
    public static int getResourceId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The name behind the resource that {@link #getResourceId(Context)} gave. */
    public static String getName(Context context, int resId) {
        return context.getString(resId);
    }
}
