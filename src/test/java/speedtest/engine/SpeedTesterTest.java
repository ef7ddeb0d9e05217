/*
 * Runs SpeedTester end to end and checks that each transfer yields exactly one report through the
 * listener. Reports arrive on the tester's worker threads, so they go into lists that the test
 * thread polls with awaitReports and then checks.
 */
package speedtest.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.speedtest.engine.TestResult;
import net.speedtest.engine.config.SpeedTestListener;
import net.speedtest.engine.model.SpeedTestError;

import org.junit.Test;

import java.math.BigDecimal;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs against the replacement server that the build starts; the hosts file leads www.ovh.net to it.
 */
public class SpeedTesterTest {
    /**
     * Copy-on-write lists, so listener threads can add while the test thread reads.
     */
    private final List<TestResult> completed = new CopyOnWriteArrayList<>();
    private final List<SpeedTestError> errors = new CopyOnWriteArrayList<>();

    private SpeedTester tester() {
        SpeedTester tester = new SpeedTester();
        tester.addListener(new SpeedTestListener() {
            @Override
            public void onProgress(float percent, TestResult report) {
            }

            @Override
            public void onCompleted(TestResult report) {
                completed.add(report);
            }

            @Override
            public void onError(SpeedTestError speedTestError, String errorMessage) {
                errors.add(speedTestError);
            }
        });
        return tester;
    }

    private void awaitReports(long settleMs) throws InterruptedException {
        // Polls up to 1000 × 10 ms = 10 s for a first report.
        for (int i = 0; i < 1000 && completed.isEmpty() && errors.isEmpty(); i++) {
            Thread.sleep(10);
        }
        // Then waits settleMs more, so a second, unwanted report would still show in the counts.
        Thread.sleep(settleMs);
    }

    private void assertOneCompletion() {
        assertEquals(0, errors.size());
        assertEquals(1, completed.size());
        TestResult result = completed.get(0);
        assertTrue(result.getOctetRate().signum() > 0);
        // compareTo ignores scale, so 20.0000 and 20.00000 count as equal where equals would not;
        // a rate of 2.5 octet/s must give 20 bit/s.
        assertEquals(0, result.getOctetRate().multiply(new BigDecimal(8)).compareTo(result.getBitRate()));
    }

    @Test
    public void downloadReportsRate() throws InterruptedException {
        tester().startDownload("http://www.ovh.net/files/10Mio.dat");
        awaitReports(200);
        assertOneCompletion();
    }

    @Test
    public void uploadWithTimeoutReportsRate() throws InterruptedException {
        SpeedTester tester = tester();
        tester.startUploadWithTimeout("http://www.ovh.net/files/100Mio.dat", 10000000, 10000);
        awaitReports(200);
        assertOneCompletion();
        tester.stopTest();
    }

    @Test
    public void downloadCutByStopReportsWhatItMeasured() throws InterruptedException {
        SpeedTester tester = tester();
        // The file is far too large to finish within the wait, so the single completion has to
        // come from the stop after the delay.
        tester.startDownloadWithDelay("http://www.ovh.net/files/1000Gio.dat", 300);
        awaitReports(500);
        assertOneCompletion();
    }

    @Test
    public void unreachableServerReportsError() throws InterruptedException {
        SpeedTester tester = tester();
        // A fresh tester reports a rate of 0, and a failed attempt leaves it at 0.
        assertEquals(0, tester.getResult().getOctetRate().signum());
        // Port 9 on the test host is unreachable, so the connection fails and yields exactly one
        // error.
        tester.startDownload("http://www.ovh.net:9/files/100Mio.dat");
        awaitReports(200);
        assertEquals(1, errors.size());
        assertEquals(0, completed.size());
        assertEquals(0, tester.getResult().getOctetRate().signum());
    }

    @Test
    public void progressIsElapsedShareOfTimeout() {
        SpeedTester tester = tester();
        // The start is set 5 s back (5,000,000,000 ns). The expected 50 means a 10 s timeout (5 /
        // 10 × 100 = 50), with ±1 allowed for the time the call takes.
        tester.getStats().setStartTime(System.nanoTime() - 5000000000L);
        assertEquals(50f, tester.getResult().getProgress(), 1f);
    }
}
