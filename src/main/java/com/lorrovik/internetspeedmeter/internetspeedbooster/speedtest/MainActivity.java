/*
 * Main screen that runs a timed download speed test and a timed boost sequence, each started by a
 * button and ended by a callback from a Handler or a CountDownTimer. A connectivity broadcast
 * receiver drives updateConnectionState. Going offline cancels pending callbacks through
 * cancelPending and locks both buttons. Coming back online restores the idle screen unless the
 * running flag says a test or boost is still in progress. The static speed fields and
 * speedTestDone are shared with NetworkAnalyzerActivity, which reads the speeds and can clear the
 * flag. Ads are loaded in onCreate before any click can reach showInterstitial.
 */
package com.lorrovik.internetspeedmeter.internetspeedbooster.speedtest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.github.anastr.speedviewlib.ImageSpeedometer;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.navigation.NavigationView;

import java.util.List;
import java.util.Random;

public class MainActivity extends BaseActivity {
    /**
     * Static, so it outlives this activity and is shared. It is set when a test shows a nonzero
     * speed and cleared on disconnect here and in NetworkAnalyzerActivity. showIdleState reads it
     * to choose between the result text and the get-started text.
     */
    static boolean speedTestDone;
    static boolean boostDone;
    AlertDialog.Builder dialogBuilder;
    private final Handler timeoutHandler = new Handler();
    private BroadcastReceiver connectivityReceiver;
    private Button boostButton;
    private Button speedTestButton;
    private TextView statusText;
    private ImageView spinner;
    /**
     * Static and shared with NetworkAnalyzerActivity. This class only reads downloadSpeed or
     * resets it to 0 when the connection drops, and 0 is treated as no result when the speed
     * test's delay ends. analyzedDownloadSpeed is used only by NetworkAnalyzerActivity.
     */
    static float downloadSpeed, analyzedDownloadSpeed;
    ApplicationInfo currentApp;
    CountDownTimer boostTimer;
    AlertDialog resultDialog;
    int estimatedGain;
    /**
     * Static, so NetworkAnalyzerActivity can read it for its upload figure and its choice of ping;
     * nothing in this class reads or writes it.
     */
    static float uploadSpeed;
    private ImageSpeedometer speedometer;
    private Runnable timeoutRunnable;
    private final Handler speedHandler = new Handler();
    private Runnable speedRunnable;
    /**
     * Used only for the delayed result dialog at the end of a boost.
     */
    private Handler boostHandler = new Handler();
    private Runnable boostRunnable;
    private AdView adView;
    private InterstitialAd interstitialAd;
    /**
     * Position in the installed-apps list during a boost. It advances by 5 per timer tick and goes
     * back to 0 when the boost finishes or the connection drops.
     */
    int boostIndex = 0;
    /** True while a speed test or boost runs, so a connectivity broadcast leaves its buttons off. */
    private boolean running;

    /**
     * Called from the broadcast receiver. When online, it restores the idle screen only if no test
     * or boost is running, so a run in progress keeps its buttons disabled. When offline, it
     * aborts any run and resets the shared result state.
     */
    private void updateConnectionState(boolean connected) {

        if (connected) {
            if (!running) {
                showIdleState();
            }
        } else {
            // Cancelling first stops a later tick or delayed runnable from re-enabling the buttons
            // or showing a result over the offline screen drawn below.
            cancelPending();
            downloadSpeed=0;
            speedTestDone=false;
            running = false;
            boostIndex = 0;


            spinner.setVisibility(View.GONE);
            boostButton.setEnabled(false);
            speedTestButton.setEnabled(false);
            statusText.setText(getResources().getString(R.string.no_internet_msg));
            speedometer.b(0.0f);
            speedometer.setTrembleDegree(0);
        }
    }

    /**
     * Reports whether the active network is connected and shows a toast naming its type. Only
     * Wi-Fi and mobile get a label. Any other connected type adds nothing after the toast's
     * prefix, yet the method still returns true.
     */
    private boolean checkConnection(Context context) {
        try {

            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo networkInfo = cm.getActiveNetworkInfo();

            // getActiveNetworkInfo returns null when there is no default network, and that case is
            // handled as offline.
            if (networkInfo != null && networkInfo.isConnected()) {

                String connectionType = "";

                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {

                    connectionType = "WiFi";

                }

                if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    connectionType = "3G/4G";
                }

                Toast.makeText(getApplicationContext(), getResources().getString(R.string.connected_via) + connectionType, Toast.LENGTH_SHORT).show();
                return true;
            } else {

                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
                return false;
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            return false;
        }
    }

    private void loadBanner() {
        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();

        adView.loadAd(adRequest);
    }

    private Activity getActivity() {
        return this;
    }

    /**
     * Builds the receiver but does not register it: onCreate registers it for CONNECTIVITY_ACTION
     * and onDestroy unregisters it. Each broadcast first shows checkConnection's toast and then
     * updates the screen.
     */
    private void createReceiver(){
        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    if (checkConnection(context)) {
                        updateConnectionState(true);
                        Log.e("Tag","Online Connect Intenet ");
                    } else {
                        updateConnectionState(false);
                        Log.e("Tag","Conectivity Failure !!! ");
                    }

                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * The status text reports a result only if a speed test has shown a nonzero speed since the
     * last disconnect. Both buttons are enabled again.
     */
    private void showIdleState() {
        statusText.setText(speedTestDone ? getResources().getString(R.string.approximate) : getResources().getString(R.string.getstarted));

        speedometer.b(downloadSpeed);
        speedTestButton.setEnabled(true);
        boostButton.setEnabled(true);
    }

  /**
   * Creates the interstitial used by showInterstitial. The first request and the reload made by
   * the listener both carry GdprConsent.buildAdsBundle as AdMob network extras, so the reload is
   * built the same way as the first request.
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
              interstitialAd.loadAd(new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, GdprConsent.buildAdsBundle(MainActivity.this)).build());
          }
      });



  }

      /**
       * Relies on interstitialAd being non-null. That holds because onCreate calls
       * loadInterstitial before any click listener that reaches this method is attached.
       */
      private void showInterstitial(){

          if (interstitialAd.b()) {
              interstitialAd.c();
          }

           }

    /**
     * Back closes an open drawer first. Otherwise a press exits only when it follows an earlier
     * press within 3000 ms. For example, presses at 0 s and 2 s exit on the second press. Presses
     * at 0 s and 4 s just show the exit toast twice, because the guard cleared at 3 s.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if (BackPressGuard.isActive()) {
                super.onBackPressed();
            }else {
                BackPressGuard.start(3000);
                Toast.makeText(getActivity(),getResources().getString(R.string.exit_msg),Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Order matters. setContentView comes before any findViewById, the receiver registered here is
     * unregistered in onDestroy, and the interstitial is created before the button listeners that
     * call showInterstitial exist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        createReceiver();
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        MobileAds.initialize(this, getResources().getString(R.string.app_id));

       loadInterstitial();
        loadBanner();
        new RateAppDialog(this).trackLaunch();
        GdprConsent.requestConsent(this);

       boostIndex = 0;
        boostButton = findViewById(R.id.boostinternet);
        speedTestButton = findViewById(R.id.speedtest);
        statusText = findViewById(R.id.speedviewtag);
        statusText.setMovementMethod(new ScrollingMovementMethod());
        speedometer = findViewById(R.id.speedView);
        spinner = findViewById(R.id.spinner);

        // Starts DownloadSpeedTask, zeroes the gauge's tremble, locks both buttons and sets
        // running. The outcome is then read from the shared downloadSpeed after a fixed 11 s
        // delay, independent of when the task itself finishes.
        speedTestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showInterstitial();
                new DownloadSpeedTask().execute();
                speedometer.b(0.0f);
                speedometer.setTrembleDegree(0);

                spinner.setVisibility(View.VISIBLE);
                running = true;
                speedTestButton.setEnabled(false);
                boostButton.setEnabled(false);
                statusText.setText(getResources().getString(R.string.calculating_speed_msg));

                // Each click replaces speedRunnable. cancelPending can remove only the latest one,
                // which covers a run because the button stays disabled until this runnable or a
                // disconnect ends it.
                speedRunnable = new Runnable() {
                    public void run() {
                        // 0 means no speed was recorded: the failure text is shown and
                        // speedTestDone keeps its old value. Any nonzero value is animated over
                        // 2000 ms with a small tremble and marks the test as done.
                        if (downloadSpeed == 0) {
                            statusText.setText(getResources().getString(R.string.something_wrong));
                            speedometer.setTrembleDegree(0);
                            speedometer.b(0.0f);
                        } else {
                            speedometer.speedTo(downloadSpeed, 2000);
                            speedometer.setTrembleDegree(0.3f);
                            speedometer.setTrembleDuration(200);
                            statusText.setText(getResources().getString(R.string.approximate));
                            speedTestDone = true;
                        }
                        // Both branches clear running and re-enable the buttons, so the screen
                        // leaves the running state whenever this fires.
                        spinner.setVisibility(View.GONE);
                        running = false;
                        boostButton.setEnabled(true);
                        speedTestButton.setEnabled(true);
                    }
                };

                speedHandler.postDelayed(speedRunnable, 11000);
            }
        });

        // Locks both buttons, then steps through the installed applications on a CountDownTimer,
        // showing every fifth package name with a paused suffix, and ends with a result dialog.
        boostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showInterstitial();
                running = true;
                boostButton.setEnabled(false);
                speedTestButton.setEnabled(false);
                statusText.setText(getResources().getString(R.string.enableBoostingText));

                // The list is read once on the click and captured by the timer, so apps installed
                // during the boost are not included.
                final List<ApplicationInfo> installedApps = getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);

                // Runs for at most 20000 ms with a tick every 80 ms, about 250 ticks. The finish
                // branch below runs from onTick once the index passes the end of the list, and
                // onFinish does nothing.
                boostTimer = new CountDownTimer(20000, 80) {

                    @Override
                    public void onTick(long l) {
                        // The entry is read before the index advances, so indices 0, 5, 10 and so
                        // on are shown.
                        currentApp =installedApps.get(boostIndex);
                        statusText.setText(currentApp.packageName + " -paused.");
                        boostIndex+=5;

                        // Worked example: with 120 apps, the ticks show indices 0 to 115. After
                        // the tick at 115 the index becomes 120, which equals the size, so the
                        // boost ends after 24 ticks, roughly 2 s.
                        if (boostIndex >= installedApps.size()) {
                            // cancel stops further ticks, so the index, already past the end, is
                            // never passed to get.
                            cancel();
                            spinner.setVisibility(View.VISIBLE);
                            running = false;
                            boostButton.setEnabled(true);
                            speedTestButton.setEnabled(true);

                            statusText.setText(getResources().getString(R.string.internet_optimized));
                            boostDone = true;
                            boostIndex  = 0;
                            Random r = new Random();
                            // nextInt(27) yields 0 to 26, so the reported gain ranges from 8 to 34
                            // percent. The value comes from Random alone.
                            estimatedGain = r.nextInt(27) + 8;
                            // The spinner stays visible for 800 ms until the result dialog
                            // appears. Kept in boostRunnable so a disconnect or onDestroy
                            // cancels it.
                            boostHandler.postDelayed(boostRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    spinner.setVisibility(View.GONE);
                                    // The builder is rebuilt on every boost, so each dialog shows
                                    // the estimatedGain just drawn.
                                    dialogBuilder = new AlertDialog.Builder(MainActivity.this,R.style.AlertDialogTheme)
                                            .setTitle(getResources().getString(R.string.internet_optimized))
                                            .setMessage(getString(R.string.estimatedgain) + estimatedGain + "%")
                                            .setPositiveButton(getString(R.string.launcherbrowser), new DialogInterface.OnClickListener()  {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    Uri uri = Uri.parse("https://www.google.com");
                                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                                    showInterstitial();
                                                    startActivity(intent);
                                                    dialog.dismiss();
                                                }
                                            })
                                            .setNeutralButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            }).setNegativeButton(getString(R.string.ratemyapp_accept_button_label), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    // Tries the store app through the market scheme
                                                    // first. If no activity handles that scheme, the
                                                    // ActivityNotFoundException leads to the store's web
                                                    // page instead.
                                                    String appPackageName = getPackageName();
                                                    try {
                                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                                    } catch (android.content.ActivityNotFoundException anfe) {
                                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                                                    }
                                                }
                                            });
                                    resultDialog = dialogBuilder.create();
                                    resultDialog.show();
                                    // The buttons are looked up only after show, because an
                                    // AlertDialog creates its buttons when it is shown and
                                    // getButton would return null before that.
                                    Button positiveButton = resultDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                                    Button negativeButton = resultDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                                    final Button neutralButton = resultDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                                    // The casts rely on the button bar giving its buttons
                                    // LinearLayout.LayoutParams. Each edited params object is set
                                    // back on its button so the CENTER gravity takes effect.
                                    LinearLayout.LayoutParams positiveParams = (LinearLayout.LayoutParams) positiveButton.getLayoutParams();
                                    LinearLayout.LayoutParams negativeParams = (LinearLayout.LayoutParams) negativeButton.getLayoutParams();
                                    LinearLayout.LayoutParams neutralParams = (LinearLayout.LayoutParams) neutralButton.getLayoutParams();
                                    positiveParams.gravity = Gravity.CENTER;
                                    positiveButton.setLayoutParams(positiveParams);
                                    negativeParams.gravity = Gravity.CENTER;
                                    negativeButton.setLayoutParams(negativeParams);
                                    neutralParams.gravity = Gravity.CENTER;
                                    neutralButton.setLayoutParams(neutralParams);

                                }
                            }, 800);
                        }
                    }

                    @Override
                    public void onFinish() {

                    }
                };
                boostTimer.start();
            }
        });

        // The toggle ties the toolbar's navigation icon to the drawer, and syncState draws that
        // icon for the drawer's current state. onBackPressed looks up the same drawer to close it
        // first.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        // MainActivity declares no interfaces itself, so accepting this as the listener means
        // BaseActivity supplies the navigation listener type.
        navigationView.setNavigationItemSelectedListener(this);
    }

    /**
     * Pairs with registerReceiver in onCreate. Unregistering a receiver that is not registered
     * throws IllegalArgumentException. A running boost and every pending callback end here too.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(connectivityReceiver);
        cancelPending();
    }

    /** Stops a running boost and removes every pending test or boost callback. */
    private void cancelPending() {
        if (boostTimer != null) {
            boostTimer.cancel();
        }
        speedHandler.removeCallbacks(speedRunnable);
        timeoutHandler.removeCallbacks(timeoutRunnable);
        boostHandler.removeCallbacks(boostRunnable);
    }

}
