/*
 * Configures and drives a speed test, passing transfers to a TransferManager and results to
 * registered listeners. Its fields double as the SpeedTestConfig that the manager and
 * TransferStats read, so defaults such as 4 threads, a 65535 byte buffer and a 10000 ms timeout
 * apply to every run. The timed start methods first schedule stopTest on the manager's executor
 * and then start the transfer, so the transfer is cut off after the given milliseconds. Periodic
 * progress reporting through startReporting is set up only when pollInterval is not -1.
 */
package speedtest.engine;

import net.speedtest.engine.TestResult;
import net.speedtest.engine.config.SpeedTestConfig;
import net.speedtest.engine.config.SpeedTestListener;
import net.speedtest.engine.model.ProtocolMode;
import net.speedtest.engine.model.ResultMode;
import net.speedtest.engine.model.StorageMode;
import net.speedtest.engine.model.TransferType;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SpeedTester implements SpeedTestConfig {
    private int bufferSize = 65535;
    private ProtocolMode protocolMode = ProtocolMode.PASSIVE;
    private RoundingMode roundingMode = TransferConstants.DEFAULT_ROUNDING;
    private StorageMode storageMode = StorageMode.RAM_STORAGE;

    /**
     * Declared before stats, so it already holds 10000 when the TransferStats constructor reads
     * getTimeout during field setup. Moving stats above this field would give a duration of 0.
     */
    private int timeoutMs = 10000;
    private long byteCount = 0L;
    private int threadCount = 4;
    private long startDelay = 0;
    private ResultMode resultMode = ResultMode.MEDIAN_ALL_TIME;
    /**
     * Every start method checks for -1 and skips progress reporting when it finds it.
     */
    private int pollInterval = -1;
    private final TransferStats stats = new TransferStats(this);
    private final List<SpeedTestListener> listeners = new ArrayList<>();
    private final TransferManager transferManager = new TransferManager(this, listeners);


    @Override
    public int getBufferSize() {
        return bufferSize;
    }

    @Override
    public RoundingMode getRoundingMode() {
        return roundingMode;
    }

    @Override
    public ProtocolMode getProtocolMode() {
        return protocolMode;
    }

    @Override
    public StorageMode getStorageMode() {
        return storageMode;
    }

    @Override
    public int getTimeout() {
        return timeoutMs;
    }

    @Override
    public long getByteCount() {
        return byteCount;
    }

    @Override
    public int getThreadCount() {
        return threadCount;
    }

    @Override
    public long getStartDelay() {
        return startDelay;
    }

    @Override
    public ResultMode getResultMode() {
        return resultMode;
    }

    public void addListener(SpeedTestListener listener) {
        this.listeners.add(listener);
    }

    /**
     * Each tick builds a fresh result with getResult and passes its progress and the result to
     * every listener. The first tick comes one interval after scheduling, not at once.
     */
    private void startReporting(final int interval) {
        transferManager.reset();
        ScheduledExecutorService executor = transferManager.getExecutor();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                TestResult report = getResult();
                for (SpeedTestListener listener : listeners) {
                    listener.onProgress(report.getProgress(), report);
                }
            }
        };

        executor.scheduleAtFixedRate(runnable, interval, interval, TimeUnit.MILLISECONDS);
    }

    public void startDownload(String url) {
        // The running flag keeps a second start call from scheduling another reporting loop.
        if (pollInterval != -1 && !transferManager.isRunning()) {
            startReporting(pollInterval);
            transferManager.setRunning(true);
        }

        transferManager.startDownload(url);
    }

    /**
     * delay is the time until stopTest runs. startDownload is called right after the stop is
     * scheduled.
     */
    public void startDownloadWithDelay(final String url, final int delay) {
        if (pollInterval != -1 && !transferManager.isRunning()) {
            startReporting(pollInterval);
            transferManager.setRunning(true);
        }
        transferManager.reset();

        ScheduledExecutorService scheduler = transferManager.getExecutor();
        Runnable stopTest = new Runnable() {
            @Override
            public void run() {
                stopTest();
            }
        };

        scheduler.schedule(stopTest, delay, TimeUnit.MILLISECONDS);
        startDownload(url);
    }

    public void startUploadWithTimeout(final String url, int size, int delay) {
        if (pollInterval != -1 && !transferManager.isRunning()) {
            startReporting(pollInterval);
            transferManager.setRunning(true);
        }

        transferManager.reset();

        ScheduledExecutorService scheduler = transferManager.getExecutor();
        Runnable stopTest = new Runnable() {
            @Override
            public void run() {
                stopTest();
            }
        };

        scheduler.schedule(stopTest, delay, TimeUnit.MILLISECONDS);
        startUpload(url,size);
    }

    public void startUpload(String url, int size) {
        if (pollInterval != -1 && !transferManager.isRunning()) {
            startReporting(pollInterval);
            transferManager.setRunning(true);
        }

        transferManager.startUpload(url, size);
    }

    @Override
    public TestResult getResult() {

        // Any mode other than DOWNLOAD yields an upload result.
        if (getCurrentMode() == TransferType.DOWNLOAD) {
            return transferManager.buildResult(TransferType.DOWNLOAD);
        } else {
            return transferManager.buildResult(TransferType.UPLOAD);
        }

    }

    @Override
    public TransferStats getStats() {
        return stats;
    }

    /**
     * Stops the stats timer, then cancels both download and upload whichever is running, then
     * shuts the manager down.
     */
    public void stopTest() {
        stats.stopTimer();
        transferManager.cancelDownload();
        transferManager.cancelUpload();
        stopTasks();

    }

    public TransferType getCurrentMode() {
        return transferManager.getCurrentType();
    }

    public void stopTasks() {
        transferManager.shutdown();
    }

}
