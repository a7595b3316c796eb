/*
 * Shows the podcast settings from R.xml.podcast_preferences and reads the stored player type back
 * as a PlayerType.
 */
package com.mivorio.dev455392.app656479;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * The podcast preferences screen, opened from the episode menu. For now only the player type, a
 * PlayerType name under the default shared preferences key "player_type": stream an episode, or
 * download it first.
 */
public class PodcastPreferences extends PreferenceActivity {
    /**
     * Falls back to STREAM when nothing is stored; a stored string that is not a PlayerType name
     * makes valueOf throw IllegalArgumentException.
     */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.podcast_preferences);
    }
}
