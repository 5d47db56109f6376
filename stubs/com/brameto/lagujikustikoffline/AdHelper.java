package com.brameto.lagujikustikoffline;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this app: no ads are loaded, so the content
 * ad slot stays empty and hidden.
 */
final class AdHelper {
    private AdHelper() {
    }

    static void loadContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    static void onActivityRestart() {
    }
}
