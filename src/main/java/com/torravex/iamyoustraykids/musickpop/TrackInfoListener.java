/*
 * Receives the TrackInfo that a track lookup produced.
 */
package com.torravex.iamyoustraykids.musickpop;

interface TrackInfoListener {
    void onTrackInfo(TrackInfo result);
}
