// Stand-in for the ads SDK (an ad service, not reached here): no interstitial ever loads, so b()
// (loaded?) answers false and c() (show) has nothing to show.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
    }

    /**
     * Nothing is requested and the listener is never called.
     */
    public void loadAd(AdRequest request) {
    }

    public boolean b() {
        return false;
    }

    public void c() {
    }
}
