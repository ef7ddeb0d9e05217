/*
 * Robolectric tests for the analyzer screen, reusing MainActivityTest's helpers. One runs a full
 * analysis and checks download, upload, IP and ping. The other drops connectivity mid-run and
 * checks how the screen resets. Background work runs on real threads, so the tests wait with
 * waitFor and then advance the fake clock with idle for the delayed UI updates.
 */
package com.lorrovik.internetspeedmeter.internetspeedbooster.speedtest;

import static com.lorrovik.internetspeedmeter.internetspeedbooster.speedtest.MainActivityTest.idle;
import static com.lorrovik.internetspeedmeter.internetspeedbooster.speedtest.MainActivityTest.setOnline;
import static com.lorrovik.internetspeedmeter.internetspeedbooster.speedtest.MainActivityTest.start;
import static com.lorrovik.internetspeedmeter.internetspeedbooster.speedtest.MainActivityTest.text;
import static com.lorrovik.internetspeedmeter.internetspeedbooster.speedtest.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class NetworkAnalyzerActivityTest {

    @Test
    public void analysisShowsDownloadUploadIpAndPing() throws InterruptedException {
        NetworkAnalyzerActivity activity = start(NetworkAnalyzerActivity.class);
        activity.findViewById(R.id.startAnalyzer).performClick();
        // The button stays disabled while the analysis runs.
        assertFalse(activity.findViewById(R.id.startAnalyzer).isEnabled());
        assertEquals(activity.getString(R.string.analyzing_msg), text(activity, R.id.analyzing_msg));
        // Waits both for the download to finish and for the IP to be shown.
        waitFor(() -> MainActivity.speedTestDone && text(activity, R.id.ipaddressvalue).equals("127.0.0.1"));
        idle(Duration.ofSeconds(12));
        // The same format is used on both sides, so 12.345 becomes "12.35Mbps" and the default
        // locale's decimal mark does not matter.
        assertEquals(String.format("%.2f", MainActivity.downloadSpeed) + "Mbps", text(activity, R.id.downloadcontent));

        // The upload runs after the download, so it gets its own wait.
        waitFor(() -> MainActivity.uploadSpeed != 0);
        idle(Duration.ofSeconds(12));
        assertEquals(String.format("%.2f", MainActivity.uploadSpeed) + "Mbps", text(activity, R.id.uploadcontent));
        // The ping must be 100–299: "143 Ms" matches, while "99 Ms" and "300 Ms" do not.
        assertTrue(text(activity, R.id.pingvalue).matches("[12]\\d\\d Ms"));
        assertEquals(activity.getString(R.string.analysis_finished), text(activity, R.id.analyzing_msg));
        assertTrue(activity.findViewById(R.id.startAnalyzer).isEnabled());
    }

    @Test
    public void offlineCancelsAnalysisAndOnlineResets() throws InterruptedException {
        NetworkAnalyzerActivity activity = start(NetworkAnalyzerActivity.class);
        MainActivity.downloadSpeed = 5;
        activity.findViewById(R.id.startAnalyzer).performClick();
        // Waits only for the IP, so going offline cuts the analysis while it runs.
        waitFor(() -> text(activity, R.id.ipaddressvalue).equals("127.0.0.1"));
        setOnline(activity, false);
        // 24 s of fake time for the delayed steps that follow the loss of connectivity.
        idle(Duration.ofSeconds(24));
        assertEquals(activity.getString(R.string.no_internet_msg), text(activity, R.id.analyzing_msg));
        for (int id : new int[] {R.id.downloadcontent, R.id.uploadcontent, R.id.ipaddressvalue, R.id.pingvalue}) {
            assertEquals(activity.getString(R.string.unknown), text(activity, id));
        }
        // The button stays disabled while offline.
        assertFalse(activity.findViewById(R.id.startAnalyzer).isEnabled());

        setOnline(activity, true);
        assertEquals("0 Mbps", text(activity, R.id.downloadcontent));
        assertEquals("0.0.0.0", text(activity, R.id.ipaddressvalue));
        assertTrue(activity.findViewById(R.id.startAnalyzer).isEnabled());
    }
}
