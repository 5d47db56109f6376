package com.brameto.lagujikustikoffline;

/**
 * Shows track info from the item alone. Title and description come from the item; the other fields
 * are empty.
 */
final class ShowTrackInfoRunnable implements Runnable {
    final Audioplayer_1594184454_e2e474770d outer;
    final AudioItem item;
    
    ShowTrackInfoRunnable(Audioplayer_1594184454_e2e474770d audioplayer_1594184454_e2e474770d, AudioItem audioitem1) {
        super();
        this.outer = audioplayer_1594184454_e2e474770d;
        this.item = audioitem1;
    }
    
    public void run() {
        outer.removeDialog(3);
        outer.resetLastTrackInfoFields();
        
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        
        outer.infoComment = "";
        outer.infoDescription = item.description;
        
        outer.updateTrackInfoDisplay();
        
        outer.trackInfoAvailable = true;
        
        outer.savePlayerState();
        outer.showDialog(2);
    }
}
