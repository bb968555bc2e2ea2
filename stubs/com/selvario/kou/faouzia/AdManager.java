/*
 * Stand-in for the ad service. The screens load a banner into their R.id.contentAdLayout through
 * AdManager, but the app's ad SDK is not part of this build and is not rebuilt, so this class shows
 * no ads: it hides the container and does nothing else.
 */
package com.selvario.kou.faouzia;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    /** Would load a banner into the container; the stand-in hides it (it may be null). */
    public static void loadAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    /** Would refresh the ad counters; the stand-in has none. */
    public static void refresh() {
    }
}
