// Stand-in for the ads SDK (an ad service, not reached here): the key under which a request carries its network extras.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
