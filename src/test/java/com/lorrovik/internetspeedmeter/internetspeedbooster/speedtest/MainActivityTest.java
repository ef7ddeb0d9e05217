/*
 * Robolectric tests that drive MainActivity through the speed test, the boost, loss and return of
 * connectivity, the drawer, the back key, the rate dialog and the consent form. With the main
 * looper paused, posted and delayed work runs only when idle advances the fake clock. Work on real
 * background threads is awaited with waitFor, which keeps the looper running meanwhile.
 * MainActivity's static speed fields carry results across activities and threads, which is why
 * start clears them. The other test classes here reuse these static helpers.
 */
package com.lorrovik.internetspeedmeter.internetspeedbooster.speedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.github.anastr.speedviewlib.ImageSpeedometer;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Starts an activity as Android does, in a new process (the shared speed values at 0), with
     * the connectivity broadcast sent to new receivers.
     */
    static <T extends Activity> T start(Class<T> type) {
        // These statics outlive any activity, so a value left by an earlier test would otherwise
        // show up in this one.
        MainActivity.downloadSpeed = 0;
        MainActivity.uploadSpeed = 0;
        MainActivity.speedTestDone = false;
        // setup runs create, start and resume and makes the window visible, so the views are laid
        // out before the test reads them.
        T activity = Robolectric.buildActivity(type).setup().get();
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Runs what setup and the broadcast posted, without moving the clock.
        idle(Duration.ZERO);
        return activity;
    }

    static void idle(Duration duration) {
        // Moves the fake clock forward by duration and runs every main-looper task due by then;
        // ZERO runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** Waits in real time for background work, running the main looper's due tasks meanwhile. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for at most 20 s of real time, which is about 1000 rounds.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            // Results that background threads post to the main thread arrive only here, so a
            // condition read from the UI could never turn true without this step.
            idle(Duration.ZERO);
        }
        // A timeout fails here with "timed out" rather than through a later, less clear assertion.
        assertTrue("timed out", condition.getAsBoolean());
    }

    static void setOnline(Activity activity, boolean online) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network means offline; online means a connected WiFi network, which is why the
        // later toast ends in "WiFi".
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        // Changing the shadow alone notifies no one; the broadcast makes the activity's receiver
        // react.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(Duration.ZERO);
    }

    /** Lets the drawer's slide run to its end: Robolectric draws no frames, which would run computeScroll. */
    private static void slide(DrawerLayout drawer) {
        // Runs 60 steps of 16 ms, about one second at 60 frames per second, each moving the fake
        // clock and then the drawer's scroller.
        for (int i = 0; i < 60; i++) {
            idle(Duration.ofMillis(16));
            drawer.computeScroll();
        }
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static float gauge(Activity activity) {
        return ((ImageSpeedometer) activity.findViewById(R.id.speedView)).getSpeed();
    }

    private static void assertButtons(Activity activity, boolean enabled) {
        assertEquals(enabled, activity.findViewById(R.id.speedtest).isEnabled());
        assertEquals(enabled, activity.findViewById(R.id.boostinternet).isEnabled());
    }

    /** Leaves only the web store to open store links, as on a device with no app store. */
    private static Intent onlyWebStore(Context context) {
        // From here on, startActivity throws when nothing resolves the intent, as it does on a
        // device, so store links without a handler fail and the fallback is taken.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName()));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        // Only this exact web URL gets a handler; the returned intent lets tests compare its data
        // string.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(web, browser);
        return web;
    }

    private static void installApps() {
        // Installs eleven made-up packages so the boost has something to walk.
        for (int i = 0; i < 11; i++) {
            PackageInfo info = new PackageInfo();
            info.packageName = "com.example.app" + i;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
    }

    @Test
    public void startShowsHomeScreen() {
        MainActivity activity = start(MainActivity.class);
        assertEquals(activity.getString(R.string.getstarted), text(activity, R.id.speedviewtag));
        assertButtons(activity, true);
        assertEquals(0f, gauge(activity), 0f);
        // Robolectric starts with a connected network, so the first broadcast brings the connected
        // toast.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.connected_via)));
        // Each start adds one launch to the rater's counter, so a fresh app ends at 1.
        assertEquals(1, activity.getSharedPreferences("apprater", 0).getLong("launch_count", 0));
    }

    @Test
    public void speedTestShowsMeasuredSpeed() throws InterruptedException {
        MainActivity activity = start(MainActivity.class);
        activity.findViewById(R.id.speedtest).performClick();
        // Both buttons stay disabled from the tap until the result is shown.
        assertButtons(activity, false);
        assertEquals(activity.getString(R.string.calculating_speed_msg), text(activity, R.id.speedviewtag));
        // A connectivity broadcast during a running test must not re-enable the buttons.
        setOnline(activity, true);
        assertButtons(activity, false);
        waitFor(() -> MainActivity.speedTestDone);
        // These idles move the fake clock past the screen's delayed steps, so the final label and
        // needle are in place.
        idle(Duration.ofSeconds(11));
        idle(Duration.ofSeconds(2));
        assertEquals(activity.getString(R.string.approximate), text(activity, R.id.speedviewtag));
        // The needle may differ from the measured speed by at most 0.31.
        assertEquals(MainActivity.downloadSpeed, gauge(activity), 0.31f);
        assertTrue(MainActivity.downloadSpeed > 1);
        assertButtons(activity, true);
    }

    @Test
    public void speedTestWithServerUnreachableShowsSomethingWrong() throws InterruptedException {
        String fileUrl = UploadSpeedTask.fileUrl;
        // The static URL is global, so it is swapped for an unreachable port here and restored in
        // finally for the other tests.
        UploadSpeedTask.fileUrl = "http://www.ovh.net:9/files/100Mio.dat";
        try {
            MainActivity activity = start(MainActivity.class);
            activity.findViewById(R.id.speedtest).performClick();
            // The sleep gives real time for the failing connection on its background thread; the
            // idle then gives fake time for the delayed UI update.
            Thread.sleep(1000);
            idle(Duration.ofSeconds(11));
            assertEquals(activity.getString(R.string.something_wrong), text(activity, R.id.speedviewtag));
            assertEquals(0f, gauge(activity), 0f);
            assertButtons(activity, true);
        } finally {
            UploadSpeedTask.fileUrl = fileUrl;
        }
    }

    @Test
    public void boostWalksPackagesAndShowsGain() {
        installApps();
        MainActivity activity = start(MainActivity.class);
        activity.findViewById(R.id.boostinternet).performClick();
        assertButtons(activity, false);
        idle(Duration.ofMillis(80));
        assertTrue(text(activity, R.id.speedviewtag).endsWith(" -paused."));
        // A connectivity broadcast during the boost keeps both buttons disabled.
        setOnline(activity, true);
        assertButtons(activity, false);
        idle(Duration.ofMillis(400));
        assertEquals(activity.getString(R.string.internet_optimized), text(activity, R.id.speedviewtag));
        assertButtons(activity, true);
        // The gain dialog appears only after a further 800 ms of fake time.
        idle(Duration.ofMillis(800));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message must be exactly the estimated-gain text followed by a number and %. For
        // example, "…23%" gives 23, which must lie between 8 and 34.
        Matcher gain = Pattern.compile(Pattern.quote(activity.getString(R.string.estimatedgain)) + "(\\d+)%")
                .matcher(shadowOf(dialog).getMessage());
        assertTrue(gain.matches());
        assertTrue(Integer.parseInt(gain.group(1)) >= 8 && Integer.parseInt(gain.group(1)) <= 34);
        // getNextStartedActivity removes the intent it returns, so each check sees only the start
        // caused by the click just before it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(Duration.ZERO);
        assertEquals("https://www.google.com", shadowOf(activity).getNextStartedActivity().getDataString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(Duration.ZERO);
        assertEquals("market://details?id=" + activity.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());

        // With no app for market links, the web store takes the rating.
        Intent web = onlyWebStore(activity);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(Duration.ZERO);
        assertEquals(web.getDataString(), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void leavingDuringBoostStopsItAndShowsNoDialog() {
        installApps();
        // A consent status that is already picked keeps the consent form away, so the null check
        // below sees only the boost's dialog.
        ConsentInformation.getInstance(RuntimeEnvironment.getApplication()).setConsentStatus(ConsentStatus.PERSONALIZED);
        // Dialogs recorded so far are cleared, so only those shown from here on count.
        ShadowAlertDialog.reset();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().findViewById(R.id.boostinternet).performClick();
        idle(Duration.ofMillis(80));
        controller.pause().stop().destroy();
        // 21 s of fake time is far past the 80 + 400 + 800 = 1280 ms after which the other boost
        // test sees its dialog, so a pending dialog would have appeared by now.
        idle(Duration.ofSeconds(21));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void connectivityLostCancelsWorkAndComesBack() throws InterruptedException {
        MainActivity activity = start(MainActivity.class);
        activity.findViewById(R.id.speedtest).performClick();
        waitFor(() -> MainActivity.speedTestDone);
        setOnline(activity, false);
        assertEquals(activity.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
        // Fake time for the delayed steps before the screen settles on the no-internet message.
        idle(Duration.ofSeconds(12));
        assertEquals(activity.getString(R.string.no_internet_msg), text(activity, R.id.speedviewtag));
        assertButtons(activity, false);
        assertEquals(0f, gauge(activity), 0f);

        setOnline(activity, true);
        // The toast names WiFi because setOnline reports a TYPE_WIFI network.
        assertEquals(activity.getString(R.string.connected_via) + "WiFi", ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.getstarted), text(activity, R.id.speedviewtag));
        assertButtons(activity, true);
    }

    @Test
    public void backClosesDrawerThenExitsOnSecondPressWithinThreeSeconds() {
        MainActivity activity = start(MainActivity.class);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Passing false skips the animation, so the drawer is open at once.
        drawer.openDrawer(GravityCompat.START, false);
        // With the drawer open, back only closes it and the activity keeps running.
        activity.onBackPressed();
        slide(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertEquals(activity.getString(R.string.exit_msg), ShadowToast.getTextOfLatestToast());
        // The press before this one opened a 3 s window. Once it has passed, the next press counts
        // as a first press again and only shows the toast.
        idle(Duration.ofSeconds(3));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // This press comes within the new window, so the activity finishes.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void drawerOpensAnalyzerAndTips() {
        MainActivity activity = start(MainActivity.class);
        ArrayList<View> toggle = new ArrayList<>();
        // The toolbar's drawer toggle is found by its content description, since no id is used for
        // it here.
        activity.findViewById(R.id.toolbar).findViewsWithText(toggle, activity.getString(R.string.navigation_drawer_open),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        toggle.get(0).performClick();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        slide(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        NavigationView navigation = activity.findViewById(R.id.nav_view);
        // Runs the menu item as a tap would, through the NavigationView's listener.
        navigation.getMenu().performIdentifierAction(R.id.nav_analyzer, 0);
        assertEquals(NetworkAnalyzerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        navigation.getMenu().performIdentifierAction(R.id.nav_tips, 0);
        Intent tips = shadowOf(activity).getNextStartedActivity();
        assertEquals(UsefulTipsActivity.class.getName(), tips.getComponent().getClassName());
        // Selecting an item also closes the drawer; the slide lets the closing finish.
        slide(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        // Starts the tips screen with the intent the drawer recorded, as the system would.
        UsefulTipsActivity tipsActivity = Robolectric.buildActivity(UsefulTipsActivity.class, tips).setup().get();
        assertTrue(tipsActivity.findViewById(R.id.adView).isShown());
        ArrayList<View> found = new ArrayList<>();
        // The tips screen must mention "router" in exactly one view.
        tipsActivity.getWindow().getDecorView().findViewsWithText(found, "router", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
    }

    private static SharedPreferences rater() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0);
    }

    /** The rate dialog, or null: the consent form is kept out by a status already picked. */
    private static AlertDialog startForRateDialog() {
        ConsentInformation.getInstance(RuntimeEnvironment.getApplication()).setConsentStatus(ConsentStatus.PERSONALIZED);
        // Cleared so that the latest dialog is null unless this very start shows one.
        ShadowAlertDialog.reset();
        start(MainActivity.class);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void rateDialogFromSixthLaunchUntilRated() {
        // With the count at 4, the next start makes 5 and asks nothing; the one after makes 6 and
        // shows the dialog.
        rater().edit().putLong("launch_count", 4).apply();
        assertNull(startForRateDialog());
        AlertDialog dialog = startForRateDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.ratemyapp_dialog_info)).getText().toString()
                .contains(RuntimeEnvironment.getApplication().getString(R.string.app_name)));
        dialog.findViewById(R.id.ratemyapp_dialog_accept_button).performClick();
        assertEquals("market://details?id=" + RuntimeEnvironment.getApplication().getPackageName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        // After accepting, further starts neither ask nor count, so the counter stays at 6.
        assertNull(startForRateDialog());
        assertEquals(6, rater().getLong("launch_count", 0));

        // Clearing the flag brings the dialog back at the next start. With no handler for store
        // links, accepting then goes to the web store.
        rater().edit().putBoolean("dontshowagain", false).apply();
        Intent web = onlyWebStore(RuntimeEnvironment.getApplication());
        startForRateDialog().findViewById(R.id.ratemyapp_dialog_accept_button).performClick();
        assertEquals(web.getDataString(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void rateDialogLaterResetsCountAndNoEndsAsking() {
        // Starting from 5, the next launch makes 6, which shows the dialog.
        rater().edit().putLong("launch_count", 5).apply();
        startForRateDialog().findViewById(R.id.ratemyapp_dialog_later_button).performClick();
        // "Later" restarts the count from 0 but keeps asking.
        assertEquals(0, rater().getLong("launch_count", -1));
        assertFalse(rater().getBoolean("dontshowagain", false));

        rater().edit().putLong("launch_count", 5).apply();
        // The cancel button sets dontshowagain, which stops the asking for good.
        startForRateDialog().findViewById(R.id.ratemyapp_dialog_cancel_button).performClick();
        assertTrue(rater().getBoolean("dontshowagain", false));
    }

    @Test
    public void consentFormAtFirstStartStoresPick() {
        MainActivity activity = start(MainActivity.class);
        // No consent status is stored yet, so the first start shows the consent form as the latest
        // dialog.
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        // Before a pick, the ad bundle carries no extras.
        assertTrue(GdprConsent.buildAdsBundle(activity).isEmpty());
        // Item 1 is the non-personalized choice; it is stored and adds npa=1 to the ad bundle.
        shadowOf(form).clickOnItem(1);
        assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.getInstance(activity).getConsentStatus());
        assertEquals("1", GdprConsent.buildAdsBundle(activity).getString("npa"));
    }

    @Test
    public void consentUpdateFailureShowsNoForm() {
        // A plain Activity is used so that only GdprConsent's own behaviour is under test.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Offline, the consent update fails, so no form appears and the status stays UNKNOWN.
        setOnline(activity, false);
        GdprConsent.requestConsent(activity);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(ConsentStatus.UNKNOWN, ConsentInformation.getInstance(activity).getConsentStatus());
    }
}
