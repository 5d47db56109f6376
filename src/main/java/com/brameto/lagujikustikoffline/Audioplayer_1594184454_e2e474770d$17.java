package com.brameto.lagujikustikoffline;

/**
 * Fills the track info fields for one item and shows dialog 2. With a null trackInfo, artist,
 * album and genre are empty.
 */
final class TrackInfoCallback implements TrackInfoReceiver {
    final Audioplayer_1594184454_e2e474770d outer;
    final AudioItem item;
    
    TrackInfoCallback(Audioplayer_1594184454_e2e474770d audioplayer_1594184454_e2e474770d, AudioItem audioitem1) {
        super();
        this.outer = audioplayer_1594184454_e2e474770d;
        this.item = audioitem1;
    }
    
    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before the fields are reset and dialog 2 is shown.
        outer.removeDialog(3);
        outer.resetLastTrackInfoFields();
        
        outer.infoTitle = item.title;
        
        if (trackInfo != null) {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoGenre = trackInfo.genre;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        
        outer.infoComment = "";
        outer.infoDescription = item.description;
        
        outer.updateTrackInfoDisplay();
        
        // Set only after the fields and display are updated. savePlayerState then runs with the
        // new values.
        outer.trackInfoAvailable = true;
        
        outer.savePlayerState();
        outer.showDialog(2);
    }
    
}
