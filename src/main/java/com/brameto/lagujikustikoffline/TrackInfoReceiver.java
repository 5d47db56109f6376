/*
 * Receives the tags of one track.
 */
package com.brameto.lagujikustikoffline;

/**
 * Takes the track info of a lookup result.
 */
interface TrackInfoReceiver {
    void onTrackInfo(TrackInfo trackInfo);
}
