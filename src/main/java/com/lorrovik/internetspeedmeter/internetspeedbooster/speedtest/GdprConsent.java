/*
 * Checks the user's ad consent status with the Google consent SDK and shows the consent form while
 * the status is still unknown. requestConsent asks for the status of the publisher ID read from
 * string resources. The answer comes back in a listener, which builds a ConsentFormHolder only for
 * ConsentStatus.UNKNOWN. The holder builds the form with the privacy policy URL and keeps it in a
 * field so the form's own callback can reach it. buildAdsBundle works on its own and turns the
 * stored status into ad request extras.
 */
package com.lorrovik.internetspeedmeter.internetspeedbooster.speedtest;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import java.net.MalformedURLException;
import java.net.URL;

class GdprConsent {

    public static void requestConsent(final Activity activity) {
        ConsentInformation consentInformation = ConsentInformation.getInstance(activity);
        String[] publisherIds = {activity.getResources().getString(R.string.publisher_id)};
        // Any status other than UNKNOWN needs no form. A failed lookup is only logged, so no form
        // appears then either.
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // User's consent status successfully updated.
                if (consentStatus == ConsentStatus.UNKNOWN) {
                    new ConsentFormHolder(activity).showForm();
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // User's consent status failed to update.
                Log.e("GDPR", errorDescription);
            }
        });


    }


    private static class ConsentFormHolder {

        private final Activity activity;
        /**
         * Assigned in showForm before consentForm.a() is called, so the listener's a() callback,
         * which uses this field, sees the built form.
         */
        private ConsentForm consentForm;

        private ConsentFormHolder(Activity activity) {
            this.activity = activity;
        }

        private URL getPrivacyPolicyUrl(Activity activity) {
            // Stays null when the resource string is not a valid URL, and that null is then passed
            // to the form builder.
            URL privacyUrl = null;
            try {
                privacyUrl = new URL(activity.getResources().getString(R.string.privacy_policy_url));
            } catch (MalformedURLException e) {
                Log.e("GDPR", e.getMessage());
            }

            return privacyUrl;
        }

        private void showForm() {
            ConsentForm.Builder builder = new ConsentForm.Builder(activity, getPrivacyPolicyUrl(activity));
            builder.c();
            builder.b();
            builder.withListener(new ConsentFormListener() {
                @Override
                public void a() {
                    consentForm.b();
                }

                @Override
                public void b() {

                }

                @Override
                public void onConsentFormError(String errorDescription) {
                    Log.e("GDPR", errorDescription);
                }

                @Override
                public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                    Log.e("GDPR", "Status : " + consentStatus);
                }
            });
            consentForm = builder.build();
            consentForm.a();
        }
    }

    /**
     * Returns an empty bundle unless the stored status is NON_PERSONALIZED.
     */
    public static Bundle buildAdsBundle(Activity activity) {
        Bundle extras = new Bundle();

        if (ConsentInformation.getInstance(activity).getConsentStatus().equals(ConsentStatus.NON_PERSONALIZED)) {
            // Limit ad personalization.
            extras.putString("npa", "1");
        }
        return extras;
    }

}
