// Stand-in for the ad consent SDK (not served here): a plain dialog offering the statuses that the
// builder enabled; the pick is stored and reported through onConsentFormClosed.
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ConsentForm {
    private final Context context;
    private final List<ConsentStatus> statuses;
    private final ConsentFormListener listener;

    private ConsentForm(Builder builder) {
        this.context = builder.context;
        this.statuses = builder.statuses;
        this.listener = builder.listener;
    }

    /** Loads the form: it is ready at once. */
    public void a() {
        listener.a();
    }

    /** Shows the form. */
    public void b() {
        String[] labels = new String[statuses.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = statuses.get(i) == ConsentStatus.PERSONALIZED ? "Personalized ads" : "Non-personalized ads";
        }
        new AlertDialog.Builder(context)
                .setTitle("Your choice of ads")
                .setCancelable(false)
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ConsentInformation.getInstance(context).setConsentStatus(statuses.get(which));
                        // The second argument is always false here; the SDK's form can report true
                        // when it was built with an ad-free option.
                        listener.onConsentFormClosed(statuses.get(which), false);
                    }
                })
                .show();
        listener.b();
    }

    public static class Builder {
        private final Context context;
        private final List<ConsentStatus> statuses = new ArrayList<>();
        private ConsentFormListener listener;

        /**
         * The privacy policy URL is ignored; the SDK's form shows a link to it.
         */
        public Builder(Context context, URL privacyPolicy) {
            this.context = context;
        }

        /** Offers personalized ads. */
        public Builder c() {
            statuses.add(ConsentStatus.PERSONALIZED);
            return this;
        }

        /** Offers non-personalized ads. */
        public Builder b() {
            statuses.add(ConsentStatus.NON_PERSONALIZED);
            return this;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
