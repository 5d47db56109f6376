/*
 * Carries the outcome of one TrackLookup, fixed at construction.
 */
package com.brameto.lagujikustikoffline;

/**
 * The outcome of one TrackLookup.
 */
final class TrackLookupResult {
    /** The item's tags, or null when it has none (a live stream, or a file without them) */
    final TrackInfo trackInfo;
    /** True when the lookup failed; the reason went to Callback.onError just before */
    final boolean failed;

    TrackLookupResult(TrackInfo trackInfo, boolean failed) {
        this.trackInfo = trackInfo;
        this.failed = failed;
    }
}
