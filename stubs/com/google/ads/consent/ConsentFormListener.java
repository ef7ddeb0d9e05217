// Stand-in for the ad consent SDK (not served here): the form's events; a() loaded, b() opened.
package com.google.ads.consent;

/**
 * This is an interface here, so every method must be implemented; the SDK's listener is a class
 * with empty methods.
 */
public interface ConsentFormListener {

    void a();

    void b();

    void onConsentFormError(String errorDescription);

    void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree);
}
