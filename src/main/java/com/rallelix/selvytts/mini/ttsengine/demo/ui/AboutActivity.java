/*
 * Shows an about screen with the app version, a back control, a feedback control that opens a
 * prefilled email and a button that opens the homepage in a browser. onCreate stores the
 * application context, logs a screen view and wires the controls in initView, and the click
 * listeners that fire later read that context. Each analytics hit sent from the listeners and
 * setup methods first checks the "mIsAgree" preference, which defaults to false. onStart and
 * onStop report activity start and stop to GoogleAnalytics without that check. finish is
 * overridden so that every close, including the one from the back control, plays the same exit
 * animation.
 */
package com.rallelix.selvytts.mini.ttsengine.demo.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;
import com.rallelix.selvytts.mini.ttsengine.R;
import com.rallelix.selvytts.mini.ttsengine.demo.SelvyTTSApp;

import java.util.List;
import java.util.Locale;

public class AboutActivity extends Activity {
    /**
     * Application context assigned in onCreate; the send listener, the exception report in
     * initView and the onStart/onStop reporting read it, so they depend on onCreate having run
     * first.
     */
    private Context mContext;

    private View.OnClickListener mBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }

    };

    /**
     * Builds a feedback email prefilled with device details and hands it to a mail app, choosing a
     * Gmail client directly when one resolves.
     */
    private View.OnClickListener mSendClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // An analytics event is sent only when the user agreed; a missing preference counts as
            // not agreed.
            boolean mIsAgree = mPref.getBoolean("mIsAgree", false);
            if (mIsAgree) {
                Tracker t = ((SelvyTTSApp) getApplication()).getTracker(SelvyTTSApp.TrackerName.APP_TRACKER);
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("Send Feedback")
                        .build());
            }

            String[] emailTo = {
                    mContext.getString(R.string.msg_send_email_to)
            };
            String emailSubject = mContext.getString(R.string.msg_send_email_title);
            String userDevOSRelVer = Build.VERSION.RELEASE;
            String userDevProduct = Build.MODEL;
            // Fallback placed in the body when the own-package lookup below throws; any exception
            // there leaves this value in place.
            String appVersion = "1.0.0";
            try {
                appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (Exception e) {
            }
            // Each value sits in its own paragraph, and the body ends with an empty "Content:"
            // paragraph for the user to write in; fromHtml turns the markup into styled text for
            // EXTRA_TEXT.
            String emailContentStr = String.format("<p>OS: Android %s<p><p>Device: %s<p><p>App version: %s<p><p>Content: <p>", userDevOSRelVer, userDevProduct, appVersion);
            Spanned emailContent = Html.fromHtml(emailContentStr);

            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("text/plain");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, emailTo);
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
            emailIntent.putExtra(Intent.EXTRA_TEXT, emailContent);
            PackageManager pm = mContext.getPackageManager();
            List<ResolveInfo> matchPackages = pm.queryIntentActivities(emailIntent, 0);
            // Prefer a Gmail client when one is installed.
            ResolveInfo bestMatch = null;
            // A match is a package name ending in ".gm" or an activity class name containing
            // "gmail" in any case; the loop keeps overwriting bestMatch, so when several
            // activities match, the last one in query order wins.
            for (ResolveInfo item : matchPackages) {
                if (item.activityInfo.packageName.endsWith(".gm")
                        || (item.activityInfo.name.toLowerCase().contains("gmail"))) {
                    bestMatch = item;
                }
            }
            // With no match the intent stays implicit and the system resolves which app handles
            // it.
            if (bestMatch != null) {
                emailIntent.setClassName(bestMatch.activityInfo.packageName, bestMatch.activityInfo.name);
            }

            startActivity(emailIntent);
        }
    };

    /**
     * Records a Homepage event when consent is given, then opens the fixed homepage address in
     * whatever app handles ACTION_VIEW for it.
     */
    private View.OnClickListener mHomepageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            boolean mIsAgree = mPref.getBoolean("mIsAgree", false);
            if (mIsAgree) {
                Tracker t = ((SelvyTTSApp) getApplication()).getTracker(SelvyTTSApp.TrackerName.APP_TRACKER);
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("Homepage")
                        .build());
            }

            String homepageUri = "http://homepage.example/en/m";
            Intent homepageIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(homepageUri));
            startActivity(homepageIntent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);

        // The application context rather than the activity is kept, and it is assigned before
        // initView because that method's error path reads it.
        mContext = this.getApplicationContext();

        initAnalytics();

        initView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(mContext).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(mContext).reportActivityStop(this);
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so the slide animation replaces the default exit transition;
        // the back control gets it too because its listener calls finish.
        overridePendingTransition(R.anim.anim_left_in, R.anim.anim_right_out);
    }

    /**
     * Sends one screen view named "AboutActivity" per onCreate, and only when the consent
     * preference is true.
     */
    private void initAnalytics() {
        boolean mIsAgree = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("mIsAgree", false);
        if (mIsAgree) {
            Tracker t = ((SelvyTTSApp) getApplication()).getTracker(SelvyTTSApp.TrackerName.APP_TRACKER);
            t.setScreenName("AboutActivity");
            t.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    private void initView() {
        LinearLayout mBackContainer = (LinearLayout) findViewById(R.id.back_btn_container);
        mBackContainer.setOnClickListener(mBackClickListener);

        LinearLayout mSendContainer = (LinearLayout) findViewById(R.id.send_btn_container);
        mSendContainer.setOnClickListener(mSendClickListener);

        // Default kept when the own-package lookup fails; that failure is then reported as a
        // non-fatal exception if consent is given.
        String version = "1.0.0";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            boolean mIsAgree = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("mIsAgree", false);
            if (mIsAgree) {
                Tracker t = ((SelvyTTSApp) getApplication()).getTracker(SelvyTTSApp.TrackerName.APP_TRACKER);
                t.send(new HitBuilders.ExceptionBuilder()
                        .setDescription(
                                new StandardExceptionParser(AboutActivity.this.mContext, null)
                                        .getDescription(Thread.currentThread().getName(), e))
                        .setFatal(false)
                        .build()
                );
            }

        }

        TextView mVersion = (TextView) findViewById(R.id.text_info_version);
        // Locale.US fixes the formatting; for example, if msg_version were "Version" and
        // versionName "2.1", the label reads "Version 2.1".
        mVersion.setText(String.format(Locale.US, "%s %s", getString(R.string.msg_version), version));

        ImageButton mHomepageBtn = (ImageButton) findViewById(R.id.homepage_btn);
        mHomepageBtn.setOnClickListener(mHomepageClickListener);

    }

}
