// Stand-in for the ads SDK (an ad service, not reached here): initializing does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context, String applicationId) {
    }
}
