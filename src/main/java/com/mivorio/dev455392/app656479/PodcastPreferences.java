package com.mivorio.dev455392.app656479;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The podcast preferences. For now only the player type, a PlayerType name under the default
 * shared preferences key "player_type".
 */
public class PodcastPreferences {
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
