package com.torravex.iamyoustraykids.musickpop;

/**
 * How AudioService plays a track: from its address, as a stream.
 */
public enum PlayerType {
    STREAM
}
