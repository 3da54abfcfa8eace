package com.torravex.iamyoustraykids.musickpop;

import android.content.Context;

/**
 * The player settings. There is one player type, so nothing is stored.
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
