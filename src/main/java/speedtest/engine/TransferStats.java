/*
 * Holds the counters and flags of one transfer and turns them into a TestResult. Bytes come in
 * through addByteCount, throughput through addSample and the start time through setStartTime.
 * computeResult combines these with the caller's average sample into progress, speed and bit rate.
 * Each active check pairs a ready flag with the connected or complete state.
 */
package speedtest.engine;

import net.speedtest.engine.TestResult;
import net.speedtest.engine.config.SpeedTestConfig;
import net.speedtest.engine.model.TransferType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;

public class TransferStats {

    private long byteCount;
    private int durationMs;
    private long startTime;
    private boolean running;
    private boolean connected;
    private boolean complete;
    /**
     * computeResult reads this list as the per-interval speeds. addSample adds to totalSample, not
     * to this list.
     */
    private List<BigDecimal> samples = Collections.synchronizedList(new ArrayList<BigDecimal>());
    private BigDecimal totalSample = BigDecimal.ZERO;
    private boolean uploadReady;
    private int connectionCount;
    private boolean downloadReady;
    private Timer timer;

    /**
     * The config is not kept; its timeout is the planned duration of the test.
     */
    public TransferStats(SpeedTestConfig config) {
        durationMs = config.getTimeout();
    }

    public TestResult computeResult(int scale, RoundingMode roundingMode, TransferType type, long stopTime, BigDecimal avgSample) {
        BigDecimal progress = BigDecimal.ZERO;

        // Progress stays 0 until a start time is set. While running it is PERCENT;
        // otherwise it is elapsed nanos times PERCENT over durationMs in nanos, e.g. 5 s of
        // 10000 ms gives half of PERCENT.
        if (startTime != 0L) {
            if (!running) {
                long nanos = System.nanoTime() - startTime;
                BigDecimal time = new BigDecimal(nanos);
                progress = time.multiply(TransferConstants.PERCENT)
                        .divide(new BigDecimal(durationMs).multiply(new BigDecimal(1000000)), scale, roundingMode);
            } else {
                progress = TransferConstants.PERCENT;
            }
        }

        BigDecimal sampleTotal = BigDecimal.ZERO;
        for (BigDecimal sample : samples) {
            sampleTotal = sampleTotal.add(sample);
        }

        BigDecimal currentSpeed = null;
        if (!samples.isEmpty()) {
            // Speed is (sum of samples plus avgSample) over (sample count plus
            // byteCount/totalSample). For example, samples 100 and 200, avgSample 300, byteCount
            // 500 and totalSample 250 give 600 / (2 + 2) = 150.
            currentSpeed = sampleTotal.add(avgSample)
                    .divide(new BigDecimal(samples.size())
                            .add(new BigDecimal(byteCount)
                                    .divide(totalSample, scale, roundingMode)), scale, roundingMode);
        } else {
            // With no samples, the caller's average is used unchanged.
            currentSpeed = avgSample;
        }
        BigDecimal bitRate = currentSpeed.multiply(TransferConstants.BITS_PER_BYTE);
        // While running, the reported stop time is start plus the planned duration, which replaces
        // the caller's stopTime. A 10000 ms duration adds 10,000,000,000 ns.
        if (running) {
            BigDecimal nanos = new BigDecimal(durationMs).multiply(new BigDecimal(1000000));
            stopTime = new BigDecimal(startTime).add(nanos).longValue();
        }
        // longValueExact throws ArithmeticException if totalSample has a fractional part or is
        // outside the long range.
        return new TestResult(type, progress.floatValue(), startTime, stopTime, byteCount, totalSample.longValueExact(), currentSpeed, bitRate, connectionCount);
    }

    /**
     * Cancelling and then purging drops queued tasks. A null timer makes this a no-op.
     */
    public void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
    }

    public void addByteCount(int count) {
        byteCount += count;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void addSample(BigDecimal sample) {
        this.totalSample = totalSample.add(sample);
    }

    public void setUploadReady(boolean ready) {
        this.uploadReady = ready;
    }

    public void setDownloadReady(boolean ready) {
        this.downloadReady = ready;
    }

    public boolean isUploadActive() {
        return this.uploadReady && connected;
    }

    public boolean isDownloadActive() {
        return this.downloadReady && complete;
    }

    public boolean isActive() {
        return connected || complete;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isComplete() {
        return complete;
    }

}
