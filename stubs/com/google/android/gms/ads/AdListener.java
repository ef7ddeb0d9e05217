// Stand-in for the ads SDK (an ad service, not reached here): ad events, never sent since no ad loads; a() is the closing of an ad.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void a() {
    }
}
