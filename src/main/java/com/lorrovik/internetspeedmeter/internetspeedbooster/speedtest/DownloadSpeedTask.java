/*
 * Runs a download speed measurement off the main thread and reports the outcome through the static
 * fields MainActivity.downloadSpeed and MainActivity.speedTestDone, not through the task's return
 * value, which is always null. The tester gets UploadSpeedTask's static fileUrl and a stop 10000
 * ms later. Progress figures go only to the log.
 */
package com.lorrovik.internetspeedmeter.internetspeedbooster.speedtest;

import android.os.AsyncTask;
import android.util.Log;

import speedtest.engine.SpeedTester;
import net.speedtest.engine.TestResult;
import net.speedtest.engine.config.SpeedTestListener;
import net.speedtest.engine.model.SpeedTestError;

class DownloadSpeedTask extends AsyncTask<Void, Void, String> {
    @Override
    protected String doInBackground(Void... voids) {
        //start download with delay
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
                // The bit rate is divided by 1024 here, and again below only when it is nonzero.
                // For example, 8,388,608 bit/s ends as 8.0. A zero rate stays 0 and leaves
                // speedTestDone false.
                MainActivity.downloadSpeed = report.getBitRate().floatValue()/1024;
                if (MainActivity.downloadSpeed!= 0) {
                    MainActivity.downloadSpeed = MainActivity.downloadSpeed/1024;
                    MainActivity.speedTestDone = true;
                }else {
                    MainActivity.speedTestDone = false;
                }

            }

            @Override
            public void onError(SpeedTestError speedTestError, String errorMessage) {
                MainActivity.speedTestDone = false;
            }
        });

        // The second argument is the time until SpeedTester runs stopTest, not a wait before
        // starting.
        speedTester.startDownloadWithDelay(UploadSpeedTask.fileUrl,10000);
        return null;
    }
}
