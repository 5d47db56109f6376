/*
 * Because the type travels as an ordinal, reordering these constants changes what stored extras
 * mean.
 */
package com.brameto.lagujikustikoffline;

/**
 * How the player treats its tracks: STREAM plays them as they come, PODCAST is for episodes
 * downloaded into the audio cache first. Sent by its ordinal in the PLAYER_TYPE extras.
 */
public enum PlayerType {
    STREAM,
    PODCAST
}
