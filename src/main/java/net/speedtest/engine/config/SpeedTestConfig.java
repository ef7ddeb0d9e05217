/*
 * Supplies everything a transfer needs: buffer size, timeout, thread count and rounding. It also
 * holds the TransferStats that counts the bytes and builds the result.
 */
package net.speedtest.engine.config;

import net.speedtest.engine.TestResult;
import net.speedtest.engine.model.ProtocolMode;
import net.speedtest.engine.model.ResultMode;
import net.speedtest.engine.model.StorageMode;

import java.math.RoundingMode;

import speedtest.engine.TransferStats;

/**
 * The settings a transfer runs with, and its current result.
 */
public interface SpeedTestConfig {

    /**
     * TransferManager reads and writes in chunks of this size in both directions.
     */
    int getBufferSize();

    RoundingMode getRoundingMode();

    ProtocolMode getProtocolMode();

    StorageMode getStorageMode();

    /**
     * TransferManager uses this as both the connect and the read timeout of each connection, in
     * milliseconds.
     */
    int getTimeout();

    long getByteCount();

    int getThreadCount();

    long getStartDelay();

    ResultMode getResultMode();

    TestResult getResult();

    TransferStats getStats();
}
