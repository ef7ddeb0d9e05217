/*
 * TransferManager calls either onCompleted or onError once per transfer, on its worker thread or
 * on the thread that cancels.
 */
package net.speedtest.engine.config;

import net.speedtest.engine.TestResult;
import net.speedtest.engine.model.SpeedTestError;

/**
 * Receives the reports of a test: progress while it runs, then either completion or an error.
 */
public interface SpeedTestListener {

    void onProgress(float percent, TestResult report);

    void onCompleted(TestResult report);

    void onError(SpeedTestError speedTestError, String errorMessage);
}
