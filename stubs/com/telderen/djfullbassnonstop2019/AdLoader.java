package com.telderen.djfullbassnonstop2019;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not part of this app: it loads no ad and leaves the ad
 * layout empty.
 */
final class AdLoader {
    private AdLoader() {
    }

    static void load(Activity activity, LinearLayout adLayout) {
    }

    static void resume() {
    }
}
