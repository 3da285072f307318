/*
 * Receives the outcome of reading a track's tags.
 */
package com.dratatec.funcbrazeilieromusicas;

/**
 * Receives the tags read from a track's media; the info is null when the media has none.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
