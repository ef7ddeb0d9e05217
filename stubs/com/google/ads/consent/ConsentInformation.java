// Stand-in for the ad consent SDK (not served here): the status is kept on the device, UNKNOWN until one is picked.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConsentInformation {
    private final Context context;
    private final SharedPreferences preferences;

    private ConsentInformation(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences("consent", Context.MODE_PRIVATE);
    }

    public static ConsentInformation getInstance(Context context) {
        // A new object is made on each call, not the SDK's one shared instance, but every object
        // reads the same preferences.
        return new ConsentInformation(context.getApplicationContext());
    }

    /**
     * Answers the stored status. An update needs the network: without one it fails.
     */
    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        // The publisherIds are ignored, no server is asked, and the listener is called before this
        // method returns; the SDK fetches the status over the network.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            listener.onConsentInfoUpdated(getConsentStatus());
        } else {
            listener.onFailedToUpdateConsentInfo("No network to update the consent status");
        }
    }

    public ConsentStatus getConsentStatus() {
        return ConsentStatus.valueOf(preferences.getString("status", ConsentStatus.UNKNOWN.name()));
    }

    public void setConsentStatus(ConsentStatus status) {
        preferences.edit().putString("status", status.name()).apply();
    }
}
