// Stand-in for the ads SDK (an ad service, not reached here): the banner's place on the screen; no ad loads into it.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Nothing happens here, while the SDK fetches a banner and shows it in the view.
     */
    public void loadAd(AdRequest request) {
    }
}
