/*
 * Asks the user to rate the app after repeated launches and keeps the answer in the "apprater"
 * shared preferences. trackLaunch counts each call in launch_count and records date_firstlaunch
 * once. From the sixth counted launch on, it calls showDialog with its pending editor. The three
 * buttons write back through that editor: accept and decline set dontshowagain, which makes
 * trackLaunch return at once from then on, while "later" sets the counter back to 0. The
 * constructor has to run first because it fills the static appName and packageName that the dialog
 * reads.
 */
package com.lorrovik.internetspeedmeter.internetspeedbooster.speedtest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

class RateAppDialog {

    /**
     * Static, so each new RateAppDialog overwrites it for every instance. It is empty when the
     * lookup failed.
     */
    private static String appName;
    private static String packageName;
    private final Activity activity;
    private AlertDialog dialog;


    public RateAppDialog(Activity activity) {

        this.activity = activity;
        appName = loadAppName();
        packageName = loadPackageName();

    }

    private void showDialog(final SharedPreferences.Editor prefsEditor) {

        // An empty package name means loadPackageName failed, so no store link can be built and no
        // dialog is shown.
        if (packageName.equals("")) {
            return;
        }

        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.ratemyapp_dialog, null);
        final Button okButton = dialogView.findViewById(R.id.ratemyapp_dialog_accept_button);
        final Button laterButton = dialogView.findViewById(R.id.ratemyapp_dialog_later_button);
        final Button noButton = dialogView.findViewById(R.id.ratemyapp_dialog_cancel_button);
        final TextView title = dialogView.findViewById(R.id.ratemyapp_dialog_title_textview);
        final TextView text = dialogView.findViewById(R.id.ratemyapp_dialog_info);

        title.setText(activity.getString(R.string.califica));
        // The resource text and the app name go through Html.fromHtml, so any markup in the
        // resource strings is rendered.
        text.setText(Html.fromHtml(activity.getString(R.string.si) + " " + appName + activity.getString(R.string.please)));

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = "market://details?id=" + packageName;
                // Without an app for the market scheme, the web store URL is opened instead.
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (android.content.ActivityNotFoundException anfe) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
                }
                if (prefsEditor != null) {
                    prefsEditor.putBoolean("dontshowagain", true);
                    prefsEditor.apply();
                }
                dialog.dismiss();
            }
        });
        laterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (prefsEditor != null) {
                    // A reset to 0 makes the dialog come back after six more launches: trackLaunch
                    // stores 1, 2 and so on, and shows it again at 6.
                    prefsEditor.putLong("launch_count", 0);
                    prefsEditor.apply();
                }
                dialog.dismiss();
            }
        });
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (prefsEditor != null) {
                    prefsEditor.putBoolean("dontshowagain", true);
                    prefsEditor.apply();
                }
                dialog.dismiss();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(dialogView);
        // Not cancelable, so only the buttons close it. Each button dismisses through the dialog
        // field, which is set below before show().
        builder.setCancelable(false);

        dialog = builder.create();
        dialog.show();

    }

    private String loadAppName() {
        String result = "";
        ApplicationInfo applicationInfo;
        try {
            final PackageManager packageManager = activity.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(activity.getPackageName(),
                    0);
            applicationInfo = packageInfo.applicationInfo;
            // Any exception here, including a missing label resource, is caught and leaves the
            // empty result.
            result = activity.getResources().getString(applicationInfo.labelRes);
        }catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private String loadPackageName()   {
        String result = "";
        PackageInfo packageInfo;
        try {
            packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            result  = packageInfo.packageName;
        }catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return  result;
    }

    public void trackLaunch(){
        final SharedPreferences preferences = activity.getSharedPreferences("apprater", 0);
        if (preferences.getBoolean("dontshowagain", false)) { return ; }

        SharedPreferences.Editor editor = preferences.edit();

        // A missing key reads as 0, so the first counted launch stores 1. A stored 5 becomes 6,
        // and the dialog is shown.
        long launchCount = preferences.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launchCount);

        long firstLaunchDate = preferences.getLong("date_firstlaunch", 0);
        if (firstLaunchDate == 0) {
            firstLaunchDate = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", firstLaunchDate);
        }

        if (launchCount >= 6) {
            showDialog(editor);
        }
        // Runs after showDialog returns, which happens as soon as the dialog is on screen, so the
        // new count is stored whether or not a button is pressed.
        editor.apply();

    }
}
