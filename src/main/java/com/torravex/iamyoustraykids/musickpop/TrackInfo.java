package com.torravex.iamyoustraykids.musickpop;

/**
 * What a lookup found about a track.
 */
class TrackInfo {
    String artist;
    String album;
    String year;
}
