/*
 * Network analysis screen. One tap fills in the carrier name at once, the public IP when a
 * background request returns, the download speed after 12 s, and the upload speed and ping after
 * another 12 s. Speeds pass through MainActivity's static fields, so a nonzero download result
 * from the main screen is reused instead of measured again. A connectivity receiver resets the
 * fields when online and idle. When offline, it cancels both delayed steps, blanks every field and
 * clears MainActivity.speedTestDone. The progress image's visibility serves as the running flag
 * that updateUi checks.
 */
package com.lorrovik.internetspeedmeter.internetspeedbooster.speedtest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkAnalyzerActivity extends AppCompatActivity {
    /**
     * Two handlers for the two chained steps: analyzeHandler runs the download step, and
     * finishHandler runs the upload step that the download step posts.
     */
    private final Handler finishHandler = new Handler();
    private final Handler analyzeHandler = new Handler();
    private BroadcastReceiver connectivityReceiver;
    private TextView pingText;
    private TextView ipText;
    private TextView uploadText;
    private TextView providerText;
    private TextView downloadText;
    private Button startButton;
    private Runnable analyzeRunnable;
    private Runnable finishRunnable;
    private TextView analyzingText;
    private ImageView progressImage;
    private AdView adView;
    private InterstitialAd interstitialAd;

    /**
     * Called from the connectivity receiver. Online resets every field to a zero placeholder
     * unless a run is in progress. Offline aborts the run and shows unknown everywhere.
     */
    private void updateUi(boolean connected) {
        if (connected) {
            // A running analysis keeps its values and enables start again when it ends.
            if (progressImage.getVisibility() == View.VISIBLE) {
                return;
            }
            startButton.setEnabled(true);
            downloadText.setText("0 Mbps");
            uploadText.setText("0 Mbps");
            providerText.setText(getResources().getString(R.string.unknown));
            ipText.setText("0.0.0.0");
            pingText.setText("0 ms");
            analyzingText.setVisibility(View.GONE);
        } else {
           // Removing both steps stops an aborted run from later re-enabling the start button or
           // writing its speeds over the unknown text set below.
           finishHandler.removeCallbacks(finishRunnable);
           analyzeHandler.removeCallbacks(analyzeRunnable);
            startButton.setEnabled(false);
            analyzingText.setText(getResources().getString(R.string.no_internet_msg));

            analyzingText.setVisibility(View.VISIBLE);
            progressImage.setVisibility(View.GONE);
            downloadText.setText(getResources().getString(R.string.unknown));
            uploadText.setText(getResources().getString(R.string.unknown));
            providerText.setText(getResources().getString(R.string.unknown));
            ipText.setText(getResources().getString(R.string.unknown));
            pingText.setText(getResources().getString(R.string.unknown));
           // Shared flag: clearing it makes MainActivity's idle text fall back to the get-started
           // prompt.
           MainActivity.speedTestDone = false;
}}

    /**
     * Same test as MainActivity's checkConnection but without a toast. A null system service
     * surfaces as a caught NullPointerException and counts as offline.
     */
    private boolean isConnected(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isConnected();
        } catch (NullPointerException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Uses the SIM operator name. A null result becomes the literal Unknown, while the rest of
     * this screen uses the localized unknown string.
     */
    private String getCarrierName() {
        TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        String carrierName = manager.getSimOperatorName();
        if (carrierName == null) {
            carrierName = "Unknown";
        }
        return carrierName;
    }

    private void loadBanner() {
        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();

        adView.loadAd(adRequest);
    }
    /**
     * Built here and registered in onCreate for CONNECTIVITY_ACTION; onDestroy unregisters it, so
     * the two calls must stay paired.
     */
    private void createReceiver(){
        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    if (isConnected(context)) {
                        updateUi(true);
                        Log.e("Tag","Online Connect Intenet ");
                    } else {
                        updateUi(false);
                        Log.e("Tag","Conectivity Failure !!! ");
                    }

                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Same setup as in MainActivity: the first request and each reload from the listener carry
     * GdprConsent's bundle as AdMob extras.
     */
    private void loadInterstitial(){
        Log.d("TAG","showAd");
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_id));

        AdRequest.Builder  builder = new AdRequest.Builder ();
        builder.addNetworkExtrasBundle(AdMobAdapter.class, GdprConsent.buildAdsBundle(this));
        AdRequest adRequest = builder.build();

        interstitialAd.loadAd(adRequest);

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void a() {

                // Request a new ad for the next time
                interstitialAd.loadAd(new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, GdprConsent.buildAdsBundle(NetworkAnalyzerActivity.this)).build());
            }
        });

    }

    /**
     * interstitialAd is assigned in onCreate before the start button gets its listener, so this
     * method is not reached with a null ad.
     */
    private void showInterstitial(){

        if (interstitialAd.b()) {
            interstitialAd.c();
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_analyzer);

        // Reset on every create so an analyzed speed from an earlier visit is not shown again. The
        // click below either copies the main screen's speed into it or leaves it at 0 for the
        // delayed step to fill from downloadSpeed.
        MainActivity.analyzedDownloadSpeed = 0.0f;
        createReceiver();
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        loadInterstitial();
        loadBanner();
        pingText = findViewById(R.id.pingvalue);
        downloadText = findViewById(R.id.downloadcontent);
        providerText = findViewById(R.id.providervalue);
        uploadText = findViewById(R.id.uploadcontent);
        startButton = findViewById(R.id.startAnalyzer);
        ipText = findViewById(R.id.ipaddressvalue);
        analyzingText = findViewById(R.id.analyzing_msg);
        progressImage = findViewById(R.id.progressBar2);

        // Starts one analysis. The button stays disabled until the upload step finishes, or until
        // the connection drops and comes back.
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showInterstitial();
                // A nonzero speed from the main screen is reused; only 0 starts a new
                // DownloadSpeedTask.
                if (MainActivity.downloadSpeed == 0) {
                    new DownloadSpeedTask().execute();
                } else
                    MainActivity.analyzedDownloadSpeed = MainActivity.downloadSpeed;
                new FetchIpTask().execute();
                providerText.setText(getCarrierName());

                progressImage.setVisibility(View.VISIBLE);
                startButton.setEnabled(false);
                analyzingText.setVisibility(View.VISIBLE);
                analyzingText.setText(getResources().getString(R.string.analyzing_msg));

                // After 12 s the download figure is shown, and a still-zero analyzed speed is
                // replaced by whatever MainActivity.downloadSpeed holds by then. The value is
                // formatted with two decimals in the default locale, so 12.3456 shows as
                // 12.35Mbps. The upload step then starts, and its result is read 12 s later.
                analyzeRunnable = new Runnable() {
                    public void run() {
                        if (MainActivity.analyzedDownloadSpeed==0)
                            MainActivity.analyzedDownloadSpeed= MainActivity.downloadSpeed;

                        downloadText.setText(String.format("%.2f",  MainActivity.analyzedDownloadSpeed) + "Mbps");

                        new UploadSpeedTask().execute();
                        finishRunnable = new Runnable() {
                            public void run() {
                                Random r = new Random();
                                // Ping is not measured. It is 0 when no upload speed was recorded,
                                // and otherwise nextInt(120) plus 100, giving 100 to 219.
                                int ping = (MainActivity.uploadSpeed == 0) ? 0 : r.nextInt(220 - 100) + 100;

                                uploadText.setText(String.format("%.2f", MainActivity.uploadSpeed) + "Mbps");
                                progressImage.setVisibility(View.GONE);
                                analyzingText.setText(getResources().getString(R.string.analysis_finished));
                                startButton.setEnabled(true);
                                pingText.setText( Integer.toString(ping)+" Ms");

                            }
                        };
                        finishHandler.postDelayed(finishRunnable, 12000);
                    }
                };

                // The whole analysis takes about 24 s: 12 s until the download step, then 12 s
                // more until the upload step.
                analyzeHandler.postDelayed(analyzeRunnable, 12000);

            }
        });

    }

    /**
     * Fetches the public IP from a JSON web service on a background thread and shows its ip field.
     * On an IOException the field shows the localized unknown text. A malformed URL or bad JSON
     * leaves the placeholder address.
     */
    private class FetchIpTask extends AsyncTask<Void, Void, Void> {

        private String ipAddress = "0.0.0.0";

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                URL u = new URL("https://api.myip.com/");
                InputStream in = u.openConnection().getInputStream();
                int ch;
                String content = "";
                // Each byte read becomes one char, which suits a plain ASCII JSON body.
                while ((ch = in.read()) != -1) {
                    content += (char) ch;
                }
                in.close();
                JSONObject json = new JSONObject(content);
                ipAddress = json.getString("ip");
            } catch (MalformedURLException e) {
                Log.wtf("Error", e.getMessage());
            } catch (IOException e) {
                Log.e("Error", e.getMessage());
                ipAddress = getResources().getString(R.string.unknown);
            } catch (JSONException e) {
                Log.wtf("Error", e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            ipText.setText(ipAddress);

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ipAddress = "0.0.0.0";
        }
    }

    /**
     * Mirrors the registration in onCreate and removes both delayed steps, so neither step runs
     * after the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(connectivityReceiver);
        finishHandler.removeCallbacks(finishRunnable);
        analyzeHandler.removeCallbacks(analyzeRunnable);
    }
}
