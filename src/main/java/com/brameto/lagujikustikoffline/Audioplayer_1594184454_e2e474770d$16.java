package com.brameto.lagujikustikoffline;

/**
 * Callback for the track lookup of one AudioItem. A result opens the track info dialog for that
 * item.
 */
final class TrackResultListener implements TrackLookup.Callback {
    final Audioplayer_1594184454_e2e474770d outer;
    final AudioItem item;

    TrackResultListener(Audioplayer_1594184454_e2e474770d audioplayer_1594184454_e2e474770d, AudioItem audioitem) {
        super();
        this.outer = audioplayer_1594184454_e2e474770d;
        this.item = audioitem;
    }
    
    @Override
    public void onResult(TrackLookupResult trackInfo) {
        outer.showTrackInfoDialog(item, trackInfo); 
    }
    
    @Override
    public void onError(String message, int errorCode) {
        // Only error codes -3 and -1 keep the message. Any other code is dropped.
        if (errorCode == -3 || errorCode == -1) {
            outer.lastTrackInfoError = message;
        }
    }
    
    
 }
