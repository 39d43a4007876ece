/*
 * Reads the stored player mode from the default preferences, using STREAM when nothing is stored
 * under PREF_PLAYER_MODE.
 */
package com.albelia.dragonballsuper.tonesoffline;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's playback settings, from its default shared preferences.
 */
public final class PodcastPreferences {
    static final String PREF_PLAYER_MODE = "PLAYER_MODE";

    private PodcastPreferences() {
    }

    public static PlayerMode getPlayerMode(Context context) {
        // valueOf throws IllegalArgumentException if the stored text is not a PlayerMode name.
        return PlayerMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_PLAYER_MODE, PlayerMode.STREAM.name()));
    }
}
