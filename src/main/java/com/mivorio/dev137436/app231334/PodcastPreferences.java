package com.mivorio.dev137436.app231334;

import android.content.Context;

/**
 * The user's playback settings, kept in the app's default shared preferences.
 */
public final class PodcastPreferences {
    /** Name of a {@link PlayerType} constant. */
    private static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /** The chosen player type; streaming when none was chosen. */
    public static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
