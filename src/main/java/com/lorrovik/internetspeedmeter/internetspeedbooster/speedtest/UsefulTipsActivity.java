/*
 * Static tips screen that inflates its layout and loads one banner ad with a plain AdRequest.
 */
package com.lorrovik.internetspeedmeter.internetspeedbooster.speedtest;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class UsefulTipsActivity extends AppCompatActivity {

   private AdView adView;

    private void loadBanner() {
        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();

        adView.loadAd(adRequest);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tips);
        // Must follow setContentView, since loadBanner looks up the ad view in the inflated
        // layout.
        loadBanner();
    }
}
