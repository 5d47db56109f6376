/*
 * Reads the player type from the app's private preferences file, falling back to STREAM when
 * nothing has been saved under the key.
 */
package com.brameto.lagujikustikoffline;

import android.content.Context;

/**
 * The player settings kept in SharedPreferences.
 */
public final class PodcastPreferences {
    private static final String PREFERENCES_NAME = "com.brameto.lagujikustikoffline.PodcastPreferences";
    private static final String KEY_PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    /**
     * The saved player type, STREAM when none is saved.
     */
    public static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException when the saved text is not the name of a
        // PlayerType constant.
        return PlayerType.valueOf(name);
    }
}
