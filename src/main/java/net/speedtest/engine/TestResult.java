/*
 * Holds a fixed snapshot of one transfer, built once and handed to every listener. The fields are
 * final and BigDecimal is immutable, so listeners can share one instance without changing it for
 * the others. The engine's tests read progress as a percentage and check that the bit rate is the
 * octet rate times 8.
 */
package net.speedtest.engine;

import net.speedtest.engine.model.TransferType;

import java.math.BigDecimal;

/**
 * The outcome of one transfer as reported to the listeners: rates in octet/s and bit/s.
 */
public class TestResult {
    private final TransferType type;
    private final float progress;
    private final long startTime;
    private final long stopTime;
    private final long byteCount;
    private final long totalSize;
    private final BigDecimal octetRate;
    private final BigDecimal bitRate;
    private final int connectionCount;

    /**
     * Stores the values as given, with no checks, so a null rate comes back null from its getter.
     */
    public TestResult(TransferType type, float progress, long startTime, long stopTime, long byteCount,
                      long totalSize, BigDecimal octetRate, BigDecimal bitRate, int connectionCount) {
        this.type = type;
        this.progress = progress;
        this.startTime = startTime;
        this.stopTime = stopTime;
        this.byteCount = byteCount;
        this.totalSize = totalSize;
        this.octetRate = octetRate;
        this.bitRate = bitRate;
        this.connectionCount = connectionCount;
    }

    public float getProgress() {
        return progress;
    }

    public BigDecimal getOctetRate() {
        return octetRate;
    }

    public BigDecimal getBitRate() {
        return bitRate;
    }
}
