// Stand-in for the ad consent SDK (not served here): the user's choice of ads.
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN, NON_PERSONALIZED, PERSONALIZED
}
