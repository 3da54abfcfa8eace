package com.torravex.iamyoustraykids.musickpop;

/**
 * A live stream's figures from its server's stats page.
 */
final class StreamInfo {

    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    final int online;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    final int bitrate;
    private final String nowPlaying;

    StreamInfo(int online, int currentListeners, int uniqueListeners, int peakListeners,
               int maxListeners, int bitrate, String nowPlaying) {
        this.online = online;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.nowPlaying = nowPlaying != null ? nowPlaying : "";
    }

    /**
     * The one instance that stands for "nothing known"; callers compare with it by reference.
     */
    static StreamInfo empty() {
        return EMPTY;
    }

    String getNowPlaying() {
        return nowPlaying;
    }
}
