/*
 * Runs an upload speed measurement off the main thread and stores the final rate in the static
 * MainActivity.uploadSpeed. The task's return value is always null. Progress and completion
 * figures go to the log, and the error callback does nothing.
 */
package com.lorrovik.internetspeedmeter.internetspeedbooster.speedtest;

import android.os.AsyncTask;
import android.util.Log;

import speedtest.engine.SpeedTester;
import net.speedtest.engine.TestResult;
import net.speedtest.engine.config.SpeedTestListener;
import net.speedtest.engine.model.SpeedTestError;

/**
 * startUploadWithTimeout below starts an upload of 10,000,000 bytes to fileUrl and stops the
 * test after 10000 ms.
 */
class UploadSpeedTask extends AsyncTask<Void, Void, String> {
    /**
     * Shared with DownloadSpeedTask, which downloads from the same URL.
     */
    static String fileUrl = "http://www.ovh.net/files/100Mio.dat";
    @Override
    protected String doInBackground(Void... voids) {
        SpeedTester speedTester = new SpeedTester();
        speedTester.addListener(new SpeedTestListener() {


            @Override
            public void onProgress(float percent, TestResult report) {
                Log.v("speedtest", "[PROGRESS] progress : " + percent + "%");
                Log.v("speedtest", "[PROGRESS] rate in octet/s : " + report.getOctetRate());
                Log.v("speedtest", "[PROGRESS] rate in bit/s   : " + report.getBitRate());

            }

            @Override
            public void onCompleted(TestResult report) {
                Log.v("speedtest", "[COMPLETED] rate in octet/s : " + report.getOctetRate());
                Log.v("speedtest", "[COMPLETED] rate in bit/s   : " + report.getBitRate());
                // Uses the same scaling as the download: the bit rate over 1024, twice when
                // nonzero. For example, 2,097,152 bit/s becomes 2.0. Unlike the download, no done
                // flag is set.
                MainActivity.uploadSpeed = report.getBitRate().floatValue()/1024;

                if (MainActivity.uploadSpeed!= 0) {
                    MainActivity.uploadSpeed = MainActivity.uploadSpeed/1024;
                }

            }

            @Override
            public void onError(SpeedTestError speedTestError, String errorMessage) {
            }
        });
        speedTester.startUploadWithTimeout(fileUrl,10000000,10000);
        return null;
    }

}
