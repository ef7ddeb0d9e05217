// Stand-in for the ads SDK (an ad service, not reached here): a request that nothing sends.
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {

    public static class Builder {

        /**
         * The bundle is dropped here; the SDK's builder keeps it in the request.
         */
        public Builder addNetworkExtrasBundle(Class<?> adapter, Bundle bundle) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
