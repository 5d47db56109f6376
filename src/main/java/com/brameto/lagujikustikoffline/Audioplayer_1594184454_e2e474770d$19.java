package com.brameto.lagujikustikoffline;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast. Toast needs a Looper thread, so run this on the UI
 * thread.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1594184454_e2e474770d outer;
    
    TrackInfoErrorRunnable(Audioplayer_1594184454_e2e474770d audioplayer_1594184454_e2e474770d) {
        super();
        this.outer = audioplayer_1594184454_e2e474770d;
    }
    
    public void run() {
        outer.removeDialog(3);
                        
        Toast.makeText(outer,
                R.string.unable_to_get_track_info, 
                Toast.LENGTH_LONG).show();
    }   
}
