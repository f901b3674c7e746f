/*
 * Reads the chosen player type from the default shared preferences, and falls back to STREAM when
 * "player_type" is unset.
 */
package com.telderen.djfullbassnonstop2019;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
