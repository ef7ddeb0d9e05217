/*
 * Runs HTTP downloads and uploads on a scheduled pool, counts the bytes moved and turns them into
 * a rate for the listeners. A start resets counters and times, then hands transfer to the
 * executor. The worker ends by calling report, but a cancel on another thread may call report
 * first. The reported flag lets only the first of these notify the listeners and drops the other.
 * Shared fields are volatile because the worker writes them while callers read them through
 * buildResult and cut.
 */
package speedtest.engine;

import net.speedtest.engine.TestResult;
import net.speedtest.engine.config.SpeedTestConfig;
import net.speedtest.engine.config.SpeedTestListener;
import net.speedtest.engine.model.SpeedTestError;
import net.speedtest.engine.model.TransferType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs one HTTP transfer at a time on its executor and reports it once to every listener:
 * onCompleted with the rate measured, also when the transfer is cut by a cancel, or onError.
 */
public class TransferManager {
    private final SpeedTestConfig config;
    private final List<SpeedTestListener> listeners;
    /**
     * This field is not final because reset swaps in a new pool after shutdown, so callers should
     * fetch it with getExecutor rather than keep a copy.
     */
    private ScheduledExecutorService executor;
    private volatile boolean running;
    private volatile TransferType currentType;
    private volatile HttpURLConnection connection;
    /**
     * Starts true so that report and cut do nothing before the first start; start clears it and
     * the first report sets it again.
     */
    private final AtomicBoolean reported = new AtomicBoolean(true);
    private volatile long byteCount;
    private volatile long startNanos;
    /**
     * This stays 0 while a transfer runs; report sets it, so later results use the frozen end
     * time.
     */
    private volatile long stopNanos;

    public TransferManager(SpeedTestConfig config, List<SpeedTestListener> listeners) {
        this.config = config;
        this.listeners = listeners;
        this.executor = Executors.newScheduledThreadPool(config.getThreadCount());
    }

    public ScheduledExecutorService getExecutor() {
        return executor;
    }

    /**
     * Makes the manager ready for a new test: a shut-down executor is replaced.
     */
    public void reset() {
        // A shut-down executor rejects new tasks with RejectedExecutionException, so without this
        // step a start after shutdown would fail.
        if (executor.isShutdown()) {
            executor = Executors.newScheduledThreadPool(config.getThreadCount());
        }
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public TransferType getCurrentType() {
        return currentType;
    }

    /**
     * Reads the whole answer to a GET of url.
     */
    public void startDownload(String url) {
        start(TransferType.DOWNLOAD, url, 0);
    }

    /**
     * POSTs size bytes, held in memory, to url with a fixed length.
     */
    public void startUpload(String url, int size) {
        start(TransferType.UPLOAD, url, size);
    }

    private void start(final TransferType type, final String url, final int size) {
        reset();
        currentType = type;
        byteCount = 0;
        stopNanos = 0;
        startNanos = System.nanoTime();
        // The flag is cleared last, after the counters and times are fresh, so a cut that sees it
        // false builds its result from this transfer's values.
        reported.set(false);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    transfer(type, url, size);
                    // This line runs only when transfer returns normally. An IOException,
                    // including one caused by a cut's disconnect, goes to report(e), which drops
                    // it if the cut already reported.
                    report(null);
                } catch (IOException e) {
                    report(e);
                }
            }
        });
    }

    private void transfer(TransferType type, String url, int size) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        connection = c;
        // A stalled connect or read ends in an IOException and therefore in onError.
        c.setConnectTimeout(config.getTimeout());
        c.setReadTimeout(config.getTimeout());
        byte[] buffer = new byte[config.getBufferSize()];
        if (type == TransferType.UPLOAD) {
            // The array is zero-filled, as Java does for new arrays; only its length matters.
            byte[] data = new byte[size];
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            // Streams the body without buffering and sends this Content-Length, so the loop below
            // must write exactly size bytes.
            c.setFixedLengthStreamingMode(size);
            try (OutputStream out = c.getOutputStream()) {
                // Writes in chunks of at most one buffer, each counted as soon as it is written.
                // For example, size 10000 with a 4096 buffer gives writes of 4096, 4096 and 1808.
                for (int off = 0; off < size; off += buffer.length) {
                    int n = Math.min(buffer.length, size - off);
                    out.write(data, off, n);
                    count(n);
                }
            }
        }
        // Reading the status also completes an upload's request. Any status outside 200–299
        // becomes an IOException and an error report; for example, 404 / 100 = 4.
        if (c.getResponseCode() / 100 != 2) {
            throw new IOException("HTTP " + c.getResponseCode() + " from " + url);
        }
        try (InputStream in = c.getInputStream()) {
            // The body is always read to its end, but an upload's response bytes are not counted,
            // so an upload's rate covers only what was sent.
            for (int n; (n = in.read(buffer)) != -1; ) {
                if (type == TransferType.DOWNLOAD) {
                    count(n);
                }
            }
        }
    }

    private void count(int n) {
        // Only the worker of the running transfer adds to the count; volatile lets cut and
        // buildResult on other threads see the latest total.
        byteCount += n;
        config.getStats().addByteCount(n);
    }

    /**
     * The first report of a transfer wins: an error after a cut is not reported.
     */
    private void report(IOException error) {
        // Exactly one caller per start gets past this check: the worker's end or a cut, whichever
        // flips the flag first.
        if (!reported.compareAndSet(false, true)) {
            return;
        }
        // The end time is frozen before the result is built, so this call and any later
        // buildResult use the same elapsed time.
        stopNanos = System.nanoTime();
        if (error == null) {
            TestResult result = buildResult(currentType);
            for (SpeedTestListener listener : listeners) {
                listener.onCompleted(result);
            }
        } else {
            for (SpeedTestListener listener : listeners) {
                listener.onError(SpeedTestError.CONNECTION_ERROR, error.getMessage());
            }
        }
    }

    /**
     * Octet rate = bytes moved / seconds, up to now or to the end of the transfer; 0 before any.
     */
    public TestResult buildResult(TransferType type) {
        // Uses the frozen end once reported and the current time before that, so a call
        // mid-transfer gives the rate so far.
        long nanos = (stopNanos != 0 ? stopNanos : System.nanoTime()) - startNanos;
        BigDecimal octetRate = BigDecimal.ZERO;
        if (nanos > 0) {
            // Bytes are scaled to per second: 5,000,000 bytes in 2,000,000,000 ns give 5,000,000 ×
            // 1,000,000,000 / 2,000,000,000 = 2500000.0000 octet/s.
            octetRate = new BigDecimal(byteCount).multiply(new BigDecimal(1000000000L))
                    .divide(new BigDecimal(nanos), TransferConstants.DEFAULT_SCALE, config.getRoundingMode());
        }
        // The final result, including the bit rate, comes from the config's TransferStats, using
        // the same scale and rounding.
        return config.getStats().computeResult(TransferConstants.DEFAULT_SCALE, config.getRoundingMode(), type,
                System.currentTimeMillis(), octetRate);
    }

    public void cancelDownload() {
        cut(TransferType.DOWNLOAD);
    }

    public void cancelUpload() {
        cut(TransferType.UPLOAD);
    }

    /**
     * Cuts a running transfer of this type and reports what it measured until now.
     */
    private void cut(TransferType type) {
        // A cancel for the other direction, or one after the transfer has already reported, does
        // nothing.
        if (currentType == type && !reported.get()) {
            // Reporting before the disconnect matters: the IOException that the disconnect raises
            // in the worker then loses the race and is dropped.
            report(null);
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }
    }

    public void shutdown() {
        // A running task may go on to its end; reset makes a fresh pool for the next start.
        executor.shutdown();
    }
}
