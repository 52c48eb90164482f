/*
 * Runs the main screen of a text-to-speech demo: on creation it starts deleting an old voice
 * folder in the background, checks a trial period, asks for storage permissions and analytics
 * consent on first install, initialises the engine through TTSEngineHelper and wires up the views.
 * Taps on play, stop, save, load, sample and clear, plus the speed and pitch seek bars, feed
 * TTSEngineHelper or the editor, and utterance callbacks come back through a weakly held Handler
 * that swaps the control state. The voice and load popups return through onActivityResult, guarded
 * by the shared mIsPopup flag. When permissions are granted but the speaker's files are absent,
 * InitializeTask extracts them from the expansion archive into a temporary folder off the UI
 * thread, then moves them into the voice folder and refreshes the engine. The default shared
 * preferences hold the consent flag, the first-install and first-use flags, and a default speaker
 * per language.
 */
package com.rallelix.selvytts.mini.ttsengine.demo.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.speech.tts.UtteranceProgressListener;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;
import com.rallelix.selvytts.mini.ttsengine.Constant;
import com.rallelix.selvytts.mini.ttsengine.R;
import com.rallelix.selvytts.mini.ttsengine.demo.SelvyTTSApp;
import com.rallelix.selvytts.mini.ttsengine.demo.wrapper.DBUpdateChecker;
import com.rallelix.selvytts.mini.ttsengine.demo.wrapper.TTSEngineHelper;
import com.rallelix.selvytts.mini.ttsengine.demo.wrapper.VoiceInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * One activity holds all engine controls; most state lives in TTSEngineHelper's static calls, and
 * this class mirrors the current language, speaker, speed and pitch in fields so they can be
 * pushed to the engine right before each play.
 */
public class MainActivity extends Activity {

    private static final String TAG = "SelvyTTSDemo";

    /**
     * Request codes for startActivityForResult and requestPermissions; onActivityResult and
     * onRequestPermissionsResult switch on these values to route each result.
     */
    private static final int REQ_VOICE = 0x01;
    private static final int REQ_LOAD_FILE = 0x02;
    private static final int REQ_ABOUT = 0x03;
    private static final int REQ_SETTING = 0x04;
    private static final int REQ_USER_PERMISSION = 0x0A;

    // Set progress bar value to 50, because a milestone is 50.
    private static final int SEEK_BAR_INIT_VAR = 50;

    // Intent extra key for the text loaded from a file
    public static final String SELECTED_TEXT = "selected_text";

    /**
     * Application context stored in onCreate, used for resources, animations, intents and
     * analytics; dialogs are built on the activity itself instead.
     */
    private Context mContext;
    private ImageView mLangIcon;
    private TextView mLangName, mSpkName, mSpkInfo;
    /**
     * Static, so these view references belong to the class rather than an instance; each initView
     * call reassigns them, and handleMessage and the listeners read them from there.
     */
    private static EditText mTTSEditor;
    private static ImageButton mSampleBtn, mClearBtn;
    private static ImageButton mPlayBtn, mStopBtn, mSaveBtn, mLoadBtn;
    private SeekBar mSpeedBar, mPitchBar;
    /**
     * Starts as "enu" and "Sarah" in onCreate, is replaced from the voice popup result or from the
     * speaker's voice info after permissions are granted, and is sent to the engine on every play.
     */
    private String mCurLangCode; // current language
    private String mCurSpkName; // current speaker
    /**
     * Written by the seek bar listener and resetPropertyBar, but handed to the engine only when
     * play starts, so moving a bar during playback affects the next play, not the current one.
     */
    private double mCurSpeed = Constant.DEFAULT_CTRL_VALUE; // current speed
    private double mCurPitch = Constant.DEFAULT_CTRL_VALUE; // current pitch

    /**
     * Both are read from preferences in onCreate; the install flag is cleared only once
     * permissions are granted or the voice install task finishes, and the first-use flag only when
     * the guide overlay is tapped.
     */
    private boolean mIsFirstInstall; // install application at first or not
    private boolean mIsFirstUses; // launch demo app at first or not
    /**
     * Set by the voice and load listeners just before they launch their popups and cleared in
     * onActivityResult, so a second fast tap cannot launch a second popup.
     */
    private boolean mIsPopup = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (Constant.DEBUG) Log.d(TAG, "onCreate");
        // Must be set before DBUpdateChecker and initTTS below, which receive it, and before any
        // listener or dialog that reads it.
        mContext = getApplicationContext();

        // Delete old voices
        deleteOldVoice();

        // Check DB update
        DBUpdateChecker.checkUpdateDB(mContext);

        // Get starting parameter
        SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Defaults mean a fresh install reads consent as off and both first-run flags as on, so
        // every first-run branch below runs on the very first launch.
        boolean mIsAgree = mPref.getBoolean("mIsAgree", false);
        mIsFirstInstall = mPref.getBoolean("mIsFirstInstall", true);
        mIsFirstUses = mPref.getBoolean("isFirstUses", true);

        // Check trial period for DEMO
        if (isTrialExpired()) {
            (new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert))
                    .setMessage((mContext.getText(R.string.dialog_msg_info_trial_expired)))
                    .setCancelable(false)
                    .setPositiveButton(mContext.getText(R.string.dialog_button_download_ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The dialog does not stop the rest of onCreate; the engine
                                    // and views below are still set up behind it, and the activity
                                    // finishes only when the button is pressed.
                                    MainActivity.this.finish();
                                }
                            })
                    .show();
        } else if (mIsFirstInstall) {
            (new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT))
                    .setTitle(mContext.getString(R.string.dialog_title_accept_permission))
                    .setMessage(mContext.getString(R.string.dialog_msg_permission))
                    .setCancelable(false)
                    .setPositiveButton(mContext.getString(R.string.dialog_button_download_ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Entry to the first-install chain: the system answer arrives
                                    // in onRequestPermissionsResult, which may start the voice
                                    // install task or the engine setting check.
                                    doRequestPermission();
                                }
                            })
                    .show();
        }

        // initialize property
        mCurLangCode = "enu";
        // Fixed starting voice; after a grant, onRequestPermissionsResult replaces the language
        // with the one stored in this speaker's voice info.
        mCurSpkName = "Sarah";

        // initialize the analytics
        initAnalytics();

        // initializes TTS engine
        initTTS(mContext, mCurLangCode, mCurSpkName);

        // initializes application view
        initView();

        // Notice Dialog for user's permission [about Google Analytics]
        if (mIsFirstInstall && !mIsAgree) {
            (new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT))
                    .setTitle(mContext.getString(R.string.dialog_title_accept_analytics))
                    .setMessage(mContext.getString(R.string.dialog_msg_analyze_user_info))
                    .setCancelable(false)
                    .setPositiveButton(mContext.getString(R.string.dialog_button_agree),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // initAnalytics has already run with consent off by this
                                    // point, so no screen view is sent this launch; every later
                                    // tracking point re-reads the preference, so the choice takes
                                    // effect at once.
                                    SharedPreferences mPref = PreferenceManager
                                            .getDefaultSharedPreferences(getApplicationContext());
                                    SharedPreferences.Editor pEditor = mPref.edit();
                                    pEditor.putBoolean("mIsAgree", true); // tracking on
                                    pEditor.apply();
                                }
                            })
                    .setNegativeButton(mContext.getString(R.string.dialog_button_disagree),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    SharedPreferences mPref = PreferenceManager
                                            .getDefaultSharedPreferences(getApplicationContext());
                                    SharedPreferences.Editor pEditor = mPref.edit();
                                    // Because the dialog also needs mIsFirstInstall to be true, a
                                    // refusal is asked about again only on launches that happen
                                    // before the first-install flag is cleared.
                                    pEditor.putBoolean("mIsAgree", false); // tracking off
                                    pEditor.apply();
                                }
                            })
                    .show();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (Constant.DEBUG) Log.d(TAG, "onRestart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Constant.DEBUG) Log.d(TAG, "onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (Constant.DEBUG) Log.d(TAG, "onPause");
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (Constant.DEBUG) Log.d(TAG, "onStart");

        // Google analytics
        GoogleAnalytics.getInstance(mContext).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (Constant.DEBUG) Log.d(TAG, "onStop");

        // Google analytics
        GoogleAnalytics.getInstance(mContext).reportActivityStop(this);
        // Stop playing when the activity is stopped
        if (TTSEngineHelper.isTTSSpeaking())
            TTSEngineHelper.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (Constant.DEBUG) Log.d(TAG, "onDestroy");

        // Release TTS engine resources
        TTSEngineHelper.unInit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Set playing flag for avoiding multiple call of popup view
        mIsPopup = false;

        switch (requestCode) {
            case REQ_VOICE:
                if (resultCode == RESULT_OK) {
                    // The popup can ask the whole app to close by returning RESULT_OK with this
                    // extra set to true; a cancelled popup changes nothing.
                    if (data != null && data.getBooleanExtra(SetVoicePopupActivity.APP_EXIT, false)) {
                        finish();
                    } else {
                        // Updates language & speaker info
                        mCurLangCode = TTSEngineHelper.getTTSLanguage();
                        mCurSpkName = TTSEngineHelper.getCurSpeaker();
                        setLanguageView(mCurLangCode);
                        setSpeakerView(mCurSpkName);
                        // Resets text of the editor
                        mTTSEditor.setText("");
                        // Resets property of speed and pitch
                        resetPropertyBar();
                    }
                }
                break;
            case REQ_LOAD_FILE:
                // Imports text file
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        String text = data.getStringExtra(SELECTED_TEXT);
                        mTTSEditor.setText(text);
                    }
                }
                break;
            case REQ_ABOUT:
                // Returns from 'about' view
                break;
            case REQ_SETTING:
                // Returns from 'system setting' view
                checkTTSSetting();
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQ_USER_PERMISSION:
                // Both grant slots must be granted: index 0 is read storage and index 1 is write
                // storage, matching the order in the request arrays in doRequestPermission.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    Log.i(TAG, "Permissions are granted. Application is available now.");
                    // Set the first install value as false
                    SharedPreferences mPref = PreferenceManager
                            .getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor pEditor = mPref.edit();
                    // Written only on the grant path, so a denied or interrupted first launch
                    // repeats the permission dialog next time.
                    pEditor.putBoolean("mIsFirstInstall", false); // the value only True at first
                    pEditor.apply();

                    VoiceInfo mCurVoiceInfo = TTSEngineHelper.getVoiceInfoByName(mCurSpkName);
                    // The speaker's stored voice info decides the language, replacing the fixed
                    // "enu" from onCreate.
                    mCurLangCode = mCurVoiceInfo.getLocaleCode();

                    // Missing voice files start InitializeTask, whose onPostExecute calls
                    // checkTTSSetting itself; otherwise the setting check runs right away.
                    if (!mCurVoiceInfo.isSpkExists()) {
                        // Initializes AsyncTask class for installing voices
                        doInitializeVoiceTask(mCurLangCode, mCurSpkName);
                    } else {
                        checkTTSSetting(); // Last
                    }
                } else {
                    Log.e(TAG, "Permissions are denied. Application is disabled.");
                    SharedPreferences mPref = PreferenceManager
                            .getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor pEditor = mPref.edit();
                    // Keeps the first-install flag true and closes the app, so the next launch
                    // shows the permission dialog again.
                    pEditor.putBoolean("mIsFirstInstall", true); // the value only True at first
                    pEditor.apply();
                    finish();
                }
                return;
        }
    }

    // Requests the storage permissions
    private void doRequestPermission() {
        // If WRITE is already granted, nothing is requested, and the current grants are handed to
        // onRequestPermissionsResult as if the user had just answered.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Both branches send the same request for read and write storage; the rationale check
            // only decides whether a log line is written first.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Log.i(TAG, "Waiting user's response...");
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQ_USER_PERMISSION);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQ_USER_PERMISSION);
            }
        } else {
            // Builds a result as if the user had answered: read storage carries its real status
            // and write storage is marked granted, so the grant path runs without a system dialog.
            onRequestPermissionsResult(REQ_USER_PERMISSION,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    new int[]{ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE),
                            PackageManager.PERMISSION_GRANTED});
        }
    }

    // Initializes Google Analytics configuration
    private void initAnalytics() {
        SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean mIsAgree = mPref.getBoolean("mIsAgree", false);

        // Tracking only happens once the user has agreed; with consent off no tracker is fetched
        // at all.
        if (mIsAgree) {
            // Obtain the shared Tracker instance
            Tracker t = ((SelvyTTSApp) getApplication()).getTracker(SelvyTTSApp.TrackerName.APP_TRACKER);
            t.setScreenName("MainActivity");
            t.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    // This method for deleting old Mini voices
    private void deleteOldVoice() {
        // Runs the recursive delete on its own thread so onCreate is not held up; nothing waits
        // for it, so it may still be running while the rest of the screen starts.
        Thread rmDirThread = new Thread(new Runnable() {
            @Override
            public void run() {
                String oldVoiceRootPath = Constant.OLD_VOICE_INSTALLATION_PATH;
                File oldVoiceRootDir = new File(oldVoiceRootPath);
                if (oldVoiceRootDir.exists())
                    deleteFileDescriptor(oldVoiceRootDir);
            }
        });
        rmDirThread.start();
    }


    // This method for deleting old Mini voices
    private void deleteFileDescriptor(File fd) {
        // Depth-first: every child is deleted before its parent directory, since a directory with
        // entries left in it cannot be deleted.
        if (fd.isDirectory()) {
            File[] children = fd.listFiles();
            // listFiles returns null on an I/O error, and that case is treated like an empty
            // folder.
            int childrenSize = (children == null) ? 0 : children.length;
            if (childrenSize > 0) {
                for (File child : children) {
                    deleteFileDescriptor(child);
                }
            }
            // A failed delete is only skipped in the log, so a folder whose child survived stays
            // on disk without any error being raised.
            if (fd.delete()) {
                if(Constant.DEBUG) Log.i(TAG, "Deleting dir for update is success: " + fd.getName());
            }
        } else {
            if (fd.delete()) {
                if(Constant.DEBUG) Log.i(TAG, "Deleting file for update is success: " + fd.getName());
            }
        }
    }

    // Initializes TTS instance & obtain default voice
    private void initTTS(Context c, String langcode, String spkname) {
        // Must run before initView, because setLanguageView and setSpeakerView query the helper
        // for names, flags and voice info.
        TTSEngineHelper.init(c, langcode, spkname);
    }

    // Initializes application views
    private void initView() {
        // Initial Guide container & Logo
        RelativeLayout mInitGuideContainer =
                (RelativeLayout) findViewById(R.id.alpha_blending_guide_container);
        mInitGuideContainer.setOnClickListener(mInitGuideClickListener);
        // The translucent guide overlay is shown only until it is first tapped;
        // mInitGuideClickListener stores that.
        if (mIsFirstUses) mInitGuideContainer.setVisibility(View.VISIBLE);
        ImageView mLogo = (ImageView) findViewById(R.id.logo);
        mLogo.setOnClickListener(mLogoClickListener);

        // Main container
        LinearLayout mMainContainer = (LinearLayout) findViewById(R.id.main_container);
        mMainContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                hideIME();
                // Returning false leaves the touch unconsumed, so the children of the container
                // still get it after the keyboard is hidden.
                return false;
            }
        });

        // language container
        LinearLayout mLangContainer = (LinearLayout) findViewById(R.id.lang_container);
        mLangContainer.setOnClickListener(mVoiceSelectListener);
        mLangIcon = (ImageView) findViewById(R.id.lang_icon);
        mLangName = (TextView) findViewById(R.id.lang_name);
        // Besides drawing the name and flag, this also sets the engine's language.
        setLanguageView(mCurLangCode);
        mSpkName = (TextView) findViewById(R.id.spk_name);
        mSpkName.setText(mCurSpkName);
        mSpkInfo = (TextView) findViewById(R.id.spk_info);
        setSpeakerView(mCurSpkName);

        // TTS editor
        mTTSEditor = (EditText) findViewById(R.id.input_text);
        mTTSEditor.addTextChangedListener(new TextWatcher() {
            // Snapshot of the text before each edit, restored when the edit pushes the text over
            // the limit.
            String curStr;

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                curStr = charSequence.toString();
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Counts encoded bytes, not characters, in the platform default charset (UTF-8 on
                // Android): 1333 three-byte characters make 3999 bytes and trigger the revert,
                // while 3998 ASCII letters do not.
                if (editable.toString().getBytes().length >= 3999) {
                    // setText re-enters this watcher with the restored text, which then runs the
                    // check again before the dialog below is shown.
                    mTTSEditor.setText(curStr);
                    hideIME();
                    (new AlertDialog.Builder(MainActivity.this, AlertDialog.THEME_HOLO_LIGHT))
                            .setTitle(mContext.getString(R.string.dialog_title_caution_text_limit))
                            .setMessage(mContext.getString(R.string.dialog_msg_caution_text_limit))
                            .setCancelable(true)
                            .setPositiveButton(mContext.getString(R.string.dialog_button_agree),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                            .show();
                }
            }
        });

        // Sample button
        mSampleBtn = (ImageButton) findViewById(R.id.sample_btn);
        // The sample and clear buttons share one listener, which tells them apart by comparing the
        // view with the stored references.
        mSampleBtn.setOnClickListener(mEditTextListener);
        // Clear button
        mClearBtn = (ImageButton) findViewById(R.id.clear_btn);
        mClearBtn.setOnClickListener(mEditTextListener);

        // TTS Control Button
        mPlayBtn = (ImageButton) findViewById(R.id.play_btn);
        // Play, stop, save and load share mControlListener, which routes by view identity.
        mPlayBtn.setOnClickListener(mControlListener);
        mStopBtn = (ImageButton) findViewById(R.id.stop_btn);
        mStopBtn.setOnClickListener(mControlListener);
        mSaveBtn = (ImageButton) findViewById(R.id.save_btn);
        mSaveBtn.setOnClickListener(mControlListener);
        mLoadBtn = (ImageButton) findViewById(R.id.load_btn);
        mLoadBtn.setOnClickListener(mControlListener);
        // Speed & Pitch Bar
        ImageButton mResetBtn = (ImageButton) findViewById(R.id.reset_btn);
        mResetBtn.setOnClickListener(mResetClickListener);
        mSpeedBar = (SeekBar) findViewById(R.id.speed_bar);
        // Both bars share mPropertyListener, which maps progress differently for each bar.
        mSpeedBar.setOnSeekBarChangeListener(mPropertyListener);
        mPitchBar = (SeekBar) findViewById(R.id.pitch_bar);
        mPitchBar.setOnSeekBarChangeListener(mPropertyListener);

        // Homepage Button
        ImageButton mHomepageBtn = (ImageButton) findViewById(R.id.homepage_btn);
        mHomepageBtn.setOnClickListener(mHomepageClickListener);
    }

    // Check trial period
    private boolean isTrialExpired() {
        // Starts as not expired, so any failure below, including the checked package not being
        // installed, leaves the demo usable.
        boolean retVal = false;

        PackageManager packageManager = getPackageManager();
        try {
            // The install time of the package named here, not of this app, starts the trial; if
            // that package is missing, getPackageInfo throws and the catch keeps the result false.
            PackageInfo pInfo = packageManager.getPackageInfo("com.diotek.diotts.mini.ttsengine", 0);
            // First Install Date
            long mFirstInstallTime = pInfo.firstInstallTime;
            // Current Date
            long mSystemCurrentTime = System.currentTimeMillis();

            // Returns getTime() in milliseconds
            Date mFirstInstallDate = new Date(mFirstInstallTime);
            if (Constant.DEBUG) Log.d(TAG, "First Install: " + mFirstInstallDate);
            Date mSystemCurrentDate = new Date(mSystemCurrentTime);
            if (Constant.DEBUG) Log.d(TAG, "Current Date: " + mSystemCurrentDate);

            // Count to days (24 * 60 * 60 * 1000 ms)
            long mTrialPeriodDate = (mSystemCurrentDate.getTime() - mFirstInstallDate.getTime()) / 86400000L;
            if (Constant.DEBUG) Log.d(TAG, "Trial period left: " + (30L - mTrialPeriodDate));

            // If test period is over
            if (mTrialPeriodDate >= 30L)
                retVal = true;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }

    // Set language name and flag
    private void setLanguageView(String langCode) {
        // Calling this for display also changes the engine's language, so it must receive a code
        // the helper knows.
        TTSEngineHelper.setTTSLanguage(langCode);
        mLangName.setText(TTSEngineHelper.getLangDisplayName(langCode));
        mLangIcon.setImageResource(TTSEngineHelper.getLanguageFlagResId(langCode));
    }

    // Set speaker name and info
    private void setSpeakerView(String speaker) {
        mSpkName.setText(speaker);
        // The voice info map is rebuilt before each lookup, so newly installed voices are found.
        TTSEngineHelper.setVoiceInfoMap();
        VoiceInfo info = TTSEngineHelper.getVoiceInfoByName(speaker);
        mSpkInfo.setText(info.getCharacter());
    }

    // Hides IME when event manipulated
    private void hideIME() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the editor's window token, so it hides the keyboard even when the editor does not
        // have focus.
        imm.hideSoftInputFromWindow(mTTSEditor.getWindowToken(), 0);
    }

    // Show playing status by changing play button drawable resource
    private void showPlayingStatus() {
        // play button
        mPlayBtn.invalidate();
        hideIME(); // hide input method
    }

    // Saves text of editor to text file
    private void saveTextFile() {
        FileOutputStream fos = null;
        try {
            try {
                // Path for saving
                File saveDir = new File(Constant.FILE_SAVE_PATH);

                // If not, make the save directory
                if (!saveDir.exists()) {
                    // A failed mkdirs is only logged; the FileOutputStream below then throws
                    // FileNotFoundException, which is handled in the matching catch.
                    if (!saveDir.mkdirs()) {
                        if (Constant.DEBUG) Log.e(TAG, "creating dir error");
                    }
                }
            } catch (Exception e) {
                // A failure while preparing the folder is reported to analytics as non-fatal, when
                // consent is on, and saving still carries on.
                SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                boolean mIsAgree = mPref.getBoolean("mIsAgree", false);
                if (mIsAgree) {
                    Tracker t = ((SelvyTTSApp) getApplication()).getTracker(SelvyTTSApp.TrackerName.APP_TRACKER);
                    t
                            .send(new HitBuilders.ExceptionBuilder()
                                    .setDescription(
                                            new StandardExceptionParser(mContext, null)
                                                    // Context and optional collection of package names
                                                    // to be used in reporting the exception.
                                                    .getDescription(Thread.currentThread().getName(), e)) // The name of the thread on which the exception occurred.
                                    .setFatal(false) // False indicates a non-fatal exception.
                                    .build());
                }
                if (Constant.DEBUG) Log.e("creating dir error", e.toString());
            }

            // Timestamp for the file name
            long now = System.currentTimeMillis();
            Date date = new Date(now);
            SimpleDateFormat sdfNow = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
            String strNow = sdfNow.format(date);
            String strLanguage = TTSEngineHelper.getTTSLanguage();
            String strSpeaker = TTSEngineHelper.getCurSpeaker();

            // File name for saving
            String strFile = strNow + "-" + strLanguage + "-" + strSpeaker + ".txt";
            String strFilename = Constant.FILE_SAVE_PATH + "/" + strFile;
            // Shorter path shown in the toast, assuming the save folder ends in "SelvyTTS".
            String strDisplayFilename = "SelvyTTS/" + strFile;
            fos = new FileOutputStream(strFilename);
            // Writes the whole editor as UTF-8, not just the selection that play would speak.
            fos.write(mTTSEditor.getText().toString().getBytes("utf-8"));

            String strToast = String.format(Locale.US, getString(R.string.saved_in), strDisplayFilename);
            showToast(strToast);

        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so its catch must come first;
            // swapping the two catches would not compile.
            SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            boolean mIsAgree = mPref.getBoolean("mIsAgree", false);
            if (mIsAgree) {
                Tracker t = ((SelvyTTSApp) getApplication()).getTracker(SelvyTTSApp.TrackerName.APP_TRACKER);
                t
                        .send(new HitBuilders.ExceptionBuilder()
                                .setDescription(
                                        new StandardExceptionParser(mContext, null)
                                                .getDescription(Thread.currentThread().getName(), e)).setFatal(false)
                                .build());
            }
            e.printStackTrace();
            if (Constant.DEBUG) Log.e(TAG, "File write Failed");

        } catch (IOException e) {
            SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            boolean mIsAgree = mPref.getBoolean("mIsAgree", false);
            if (mIsAgree) {
                Tracker t = ((SelvyTTSApp) getApplication()).getTracker(SelvyTTSApp.TrackerName.APP_TRACKER);
                t.send(new HitBuilders.ExceptionBuilder()
                        .setDescription(
                                new StandardExceptionParser(mContext, null)
                                        .getDescription(Thread.currentThread().getName(), e)).setFatal(false)
                        .build());
            }
            e.printStackTrace();
            if (Constant.DEBUG) Log.e(TAG, "File write Failed");

        } finally {
            // fos stays null if the stream was never opened, so closing is skipped in that case; a
            // close failure is reported but not raised.
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                    SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    boolean mIsAgree = mPref.getBoolean("mIsAgree", false);
                    if (mIsAgree) {
                        Tracker t = ((SelvyTTSApp) getApplication()).getTracker(SelvyTTSApp.TrackerName.APP_TRACKER);
                        t.send(new HitBuilders.ExceptionBuilder()
                                .setDescription(
                                        new StandardExceptionParser(mContext, null)
                                                .getDescription(Thread.currentThread().getName(), e))
                                .setFatal(false).build());
                    }
                    e.printStackTrace();
                    if (Constant.DEBUG) Log.e(TAG, "FileStream close Failed");
                }
            }
        }
    }

    // Gets the valid and realistic text
    private String getValidText(String srcText, int start, int end) {
        // Trailing spaces and newlines are cut before any other step: for "Hi there \n" the loop
        // stops at 'e' and leaves a length of 8.
        int validTextSize = srcText.length();
        for (int i = validTextSize - 1; i >= 0; i--) {
            char curIndex = srcText.charAt(i);
            if (curIndex == ' ' || curIndex == '\n')
                validTextSize--;
            else
                break;
        }

        String validText;
        // A bare cursor at 0 or at or past the trimmed end speaks the whole trimmed text; a cursor
        // inside speaks from it to the trimmed end: for "Hi there \n" cursor 3 gives "there",
        // cursor 0 gives "Hi there".
        if (start == end) {
            if (start == 0 || start >= validTextSize) {
                validText = srcText.substring(0, validTextSize);
            } else {
                validText = srcText.substring(start, validTextSize);
            }
        } else if (start > end) {
            validText = srcText.substring(end, start);
        } else {
            validText = srcText.substring(start, end);
        }
        return validText;
    }

    // Resets property of speed and pitch
    private void resetPropertyBar() {
        // setProgress can fire onProgressChanged, which writes a mapped value to mCurSpeed or
        // mCurPitch; the two assignments after it run last and so leave the defaults in place.
        mSpeedBar.setProgress(SEEK_BAR_INIT_VAR);
        mPitchBar.setProgress(SEEK_BAR_INIT_VAR);
        mCurSpeed = Constant.DEFAULT_CTRL_VALUE;
        mCurPitch = Constant.DEFAULT_CTRL_VALUE;
    }

    // Shows toast message with toast layout
    private void showToast(String message) {
        // Custom toast built on the app's toast_layout, with the message placed in its "message"
        // view.
        Toast toast = new Toast(this);
        View toastView = getLayoutInflater().inflate(R.layout.toast_layout, null);
        TextView toastText = (TextView) toastView.findViewById(R.id.message);
        toastText.setText(message);
        toast.setView(toastView);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }

    // Checks the system setting is property set or not
    private void checkTTSSetting() {
        // The setting dialog appears only when the helper reports that this engine is not the
        // system default.
        if (!TTSEngineHelper.isSetDefault())
            notifyTTSSettingDialog();
    }

    // Notify system setting dialog with guidance message
    private void notifyTTSSettingDialog() {
        (new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert))
                .setMessage(getText(R.string.dialog_msg_guide_system_setting))
                .setCancelable(false)
                .setPositiveButton(getText(R.string.dialog_button_go_system_setting),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // goes to system setting page
                                goTTSSetting();
                            }
                        })
                .show();
    }

    // System setting page (external page)
    private void goTTSSetting() {
        Intent ttsSettingIntent = new Intent();
        ttsSettingIntent.setAction(Constant.TTS_SETTING);
        // Started for a result so that returning from system settings reaches onActivityResult,
        // which checks the setting again.
        startActivityForResult(ttsSettingIntent, REQ_SETTING);
    }

    // Handles messages for changing the UI
    private void handleMessage(Message msg) {
        // Runs on the main thread, called from ViewHandler with the messages that the utterance
        // listener posts.
        switch (msg.what) {
            case Constant.TTS_START: // for starting view
                if (Constant.DEBUG) Log.d(TAG, "viewHandler, TTS_START");
                mPlayBtn.setImageResource(R.drawable.icon_tap_play_touch);
                mPlayBtn.setBackgroundResource(R.drawable.btn_tap_left_bg_touch);
                // While speaking, play, save, the editor, sample and clear are disabled; stop is
                // left enabled so playback can be ended.
                mPlayBtn.setEnabled(false);
                mSaveBtn.setEnabled(false);
                mTTSEditor.setEnabled(false);
                mSampleBtn.setEnabled(false);
                mClearBtn.setEnabled(false);
                break;

            case Constant.TTS_DONE: // for ending view
                if (Constant.DEBUG) Log.d(TAG, "viewHandler, TTS_DONE");
                mPlayBtn.setImageResource(R.drawable.icon_play_btn);
                mPlayBtn.setBackgroundResource(R.drawable.control_left_btn);
                // Done, error and stop all arrive here and restore every control that TTS_START
                // disabled.
                mPlayBtn.setEnabled(true);
                mSaveBtn.setEnabled(true);
                mTTSEditor.setEnabled(true);
                mSampleBtn.setEnabled(true);
                mClearBtn.setEnabled(true);
                break;
        }
    }

    // Click listener for the guidance layout
    private View.OnClickListener mInitGuideClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The fade-out starts and the view is marked GONE at once; the preference below keeps
            // the overlay hidden on later launches.
            Animation animate = AnimationUtils.loadAnimation(mContext, R.anim.anim_fade_out);
            v.startAnimation(animate);
            v.setVisibility(View.GONE);

            SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor pEditor = mPref.edit();
            pEditor.putBoolean("isFirstUses", false);
            pEditor.apply();
        }
    };

    // Click listener for redirecting to about screen
    private View.OnClickListener mLogoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Google analytics
            SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            boolean mIsAgree = mPref.getBoolean("mIsAgree", false);

            // Each tap re-reads consent, so a choice made in the first-run dialog applies without
            // restarting.
            if (mIsAgree) {
                Tracker t = ((SelvyTTSApp) getApplication()).getTracker(SelvyTTSApp.TrackerName.APP_TRACKER);
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("About page")
                        .build());
            }

            // Started for a result only so onActivityResult runs on return; REQ_ABOUT itself does
            // nothing there.
            Intent aboutIntent = new Intent(mContext, AboutActivity.class);
            startActivityForResult(aboutIntent, REQ_ABOUT);
            // Slide transition, right in and left out, for the about screen.
            overridePendingTransition(R.anim.anim_right_in, R.anim.anim_left_out);

            // Hides IME when before finishing
            hideIME();
        }
    };

    // Click listener for redirecting to external page (homepage)
    private View.OnClickListener mHomepageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Google analytics
            SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            boolean mIsAgree = mPref.getBoolean("mIsAgree", false);

            if (mIsAgree) {
                Tracker t = ((SelvyTTSApp) getApplication()).getTracker(SelvyTTSApp.TrackerName.APP_TRACKER);
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("Homepage")
                        .build());
            }

            String homepageUri = "http://speech.example/en/m";
            // Opens the homepage in whatever app handles ACTION_VIEW for that address.
            Intent homepageIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(homepageUri));
            startActivity(homepageIntent);

            // Hides IME when before finishing
            hideIME();
        }
    };

    // Click listener for changing voice
    private View.OnClickListener mVoiceSelectListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // For avoiding double tap
            if (!mIsPopup) {
                // Avoiding double calling activity
                mIsPopup = true;
                // Check TTS engine for stopping
                if (TTSEngineHelper.isTTSSpeaking()) {
                    // Playback is stopped before choosing a voice so the engine is idle when the
                    // popup changes language or speaker.
                    TTSEngineHelper.stop();
                    showPlayingStatus(); // update UI
                }
                Intent i = new Intent();
                i.setClass(MainActivity.this, SetVoicePopupActivity.class);
                // The popup receives the current language and speaker under these keys.
                i.putExtra("mPrevLangCode", mCurLangCode);
                i.putExtra("mPrevSpkName", mCurSpkName);
                startActivityForResult(i, REQ_VOICE);

                // Hides input method
                hideIME();
            }
        }
    };

    // All buttons in TTS container
    private View.OnClickListener mEditTextListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == mSampleBtn) {
                // The sample text depends on the current speaker and replaces whatever was in the
                // editor.
                String example = TTSEngineHelper.getMainExample(mCurSpkName);
                mTTSEditor.setText(example);
                // Google analytics
                SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                boolean mIsAgree = mPref.getBoolean("mIsAgree", false);
                if (mIsAgree) {
                    Tracker t = ((SelvyTTSApp) getApplication()).getTracker(SelvyTTSApp.TrackerName.APP_TRACKER);
                    t.send(new HitBuilders.EventBuilder()
                            .setCategory("Edit text")
                            .setAction("Sample")
                            .setLabel(String.format(Locale.US, "%s / %s", mCurLangCode, mCurSpkName))
                            .build());
                }
            } else if (v == mClearBtn) {
                mTTSEditor.setText("");
                // Google analytics
                SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                boolean mIsAgree = mPref.getBoolean("mIsAgree", false);
                if (mIsAgree) {
                    Tracker t = ((SelvyTTSApp) getApplication()).getTracker(SelvyTTSApp.TrackerName.APP_TRACKER);
                    t.send(new HitBuilders.EventBuilder()
                            .setCategory("Edit text")
                            .setAction("Clear")
                            .setLabel(String.format(Locale.US, "%s / %s", mCurLangCode, mCurSpkName))
                            .build());
                }
            }
            hideIME();
        }
    };

    // All buttons in TTS Control
    private View.OnClickListener mControlListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == mPlayBtn) {
                // A tap while already speaking starts nothing, yet still reaches showPlayingStatus
                // below.
                if (!TTSEngineHelper.isTTSSpeaking()) {
                    String srcText = mTTSEditor.getText().toString();
                    // An empty editor means nothing is spoken; text made only of blanks still
                    // passes here and is trimmed to an empty string by getValidText.
                    if (srcText.length() > 0) {
                        int start = mTTSEditor.getSelectionStart();
                        int end = mTTSEditor.getSelectionEnd();
                        String ttsText = getValidText(srcText, start, end);

                        // Set language and speaker on each playing
                        TTSEngineHelper.setTTSLanguage(mCurLangCode);
                        TTSEngineHelper.setTTSSpeaker(mCurSpkName);

                        // Sets speed and pitch
                        TTSEngineHelper.setCurSpeed(mCurSpeed);
                        TTSEngineHelper.setCurPitch(mCurPitch);
                        if (Constant.DEBUG) Log.d(TAG, "Speed= " + mCurSpeed + " , Pitch= " + mCurPitch);

                        // Google analytics
                        SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        boolean mIsAgree = mPref.getBoolean("mIsAgree", false);
                        if (mIsAgree) {
                            Tracker t = ((SelvyTTSApp) getApplication()).getTracker(SelvyTTSApp.TrackerName.APP_TRACKER);
                            t.send(new HitBuilders.EventBuilder()
                                    .setCategory("Voice synthesizer")
                                    .setAction("Play with")
                                    .setLabel(String.format(Locale.US, "%s / %s", mCurLangCode, mCurSpkName))
                                    .build());
                        }
                        // Progress for this play comes back through mUtteranceListener, which
                        // drives the control state.
                        TTSEngineHelper.play(ttsText, mUtteranceListener);
                    }
                }
                showPlayingStatus();
            } else if (v == mStopBtn) {
                // Stop is sent even when nothing is playing; the control state is restored by the
                // utterance callback, not here.
                TTSEngineHelper.stop();
                // Google analytics
                SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                boolean mIsAgree = mPref.getBoolean("mIsAgree", false);
                if (mIsAgree) {
                    Tracker t = ((SelvyTTSApp) getApplication()).getTracker(SelvyTTSApp.TrackerName.APP_TRACKER);
                    t.send(new HitBuilders.EventBuilder()
                            .setCategory("Voice synthesizer")
                            .setAction("Stop")
                            .build());
                }
            } else if (v == mSaveBtn) {
                // Empty text writes no file, but the save event is still sent to analytics below.
                String srcText = mTTSEditor.getText().toString();
                if (srcText.length() > 0) {
                    saveTextFile();
                }
                // Google analytics
                SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                boolean mIsAgree = mPref.getBoolean("mIsAgree", false);
                if (mIsAgree) {
                    Tracker t = ((SelvyTTSApp) getApplication()).getTracker(SelvyTTSApp.TrackerName.APP_TRACKER);
                    t.send(new HitBuilders.EventBuilder()
                            .setCategory("Text file")
                            .setAction("Save")
                            .build());
                }
            } else if(v == mLoadBtn) {
                // For avoiding double tap
                if(mIsPopup)
                    return;
                else
                    mIsPopup = true; // Avoiding double calling activity
                // Playback is stopped before the load popup opens, since loaded text replaces the
                // editor's contents.
                TTSEngineHelper.stop();

                // Google analytics
                SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                boolean mIsAgree = mPref.getBoolean("mIsAgree", false);
                if (mIsAgree) {
                    Tracker t = ((SelvyTTSApp) getApplication()).getTracker(SelvyTTSApp.TrackerName.APP_TRACKER);
                    t.send(new HitBuilders.EventBuilder()
                            .setCategory("Text file")
                            .setAction("Load")
                            .build());
                }
                // The chosen text comes back under SELECTED_TEXT and is handled in the
                // REQ_LOAD_FILE case.
                Intent loadIntent = new Intent(MainActivity.this, LoadTextPopupActivity.class);
                startActivityForResult(loadIntent, REQ_LOAD_FILE);
            }
            hideIME();
        }
    };

    // Click listener for reset button
    private View.OnClickListener mResetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Sets both bars to 50 and both values back to the default.
            resetPropertyBar();
        }
    };

    // SeekBar change listener for modifying value of speed and pitch
    private SeekBar.OnSeekBarChangeListener mPropertyListener = new SeekBar.OnSeekBarChangeListener() {
        // Shared by both bars; each call sets it before use, so nothing carries over between
        // calls.
        private double mRetVal = 0.0;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            double curProgress = progress;
            // Speed: progress below 50 maps to (50 + progress) / 100 and 50 or above to progress /
            // 50, so 0 gives 0.5, 25 gives 0.75, 50 gives 1.0 and 100 gives 2.0.
            if (seekBar == mSpeedBar) {
                // Progress below 50 maps to 0.5 ~ 1.0, from 50 up to progress / 50
                if (curProgress >= 50.0)
                    mRetVal = curProgress / 50.0;
                else
                    mRetVal = (50.0 + curProgress) / 100.0;
                if (Constant.DEBUG) Log.d(TAG, "mSpeedBar, Current value = " + mRetVal);

                // Google analytics
                SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // Sent on every progress change, including programmatic ones from
                // resetPropertyBar, since fromUser is not checked.
                boolean mIsAgree = mPref.getBoolean("mIsAgree", false);
                if (mIsAgree) {
                    Tracker t = ((SelvyTTSApp) getApplication()).getTracker(SelvyTTSApp.TrackerName.APP_TRACKER);
                    t.send(new HitBuilders.EventBuilder()
                            .setCategory("Voice property")
                            .setAction("Speech rate")
                            .setLabel(String.format(Locale.US, "%f", mRetVal))
                            .build());
                }

                // Set the current speed value
                mCurSpeed = mRetVal;

            } else if (seekBar == mPitchBar) {
                // Progress 50 maps to 1.0
                mRetVal = (200.0 + curProgress) / 250.0;
                // Pitch: (200 + progress) / 250, so 0 gives 0.8, 50 gives 1.0 and 100 gives 1.2.
                if (Constant.DEBUG) Log.d(TAG, "mPitchBar, Current value = " + mRetVal);

                // Google analytics
                SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                boolean mIsAgree = mPref.getBoolean("mIsAgree", false);
                if (mIsAgree) {
                    Tracker t = ((SelvyTTSApp) getApplication()).getTracker(SelvyTTSApp.TrackerName.APP_TRACKER);
                    t.send(new HitBuilders.EventBuilder()
                            .setCategory("Voice property")
                            .setAction("Pitch")
                            .setLabel(String.format(Locale.US, "%f", mRetVal))
                            .build());
                }

                // Set the current pitch value
                mCurPitch = mRetVal;
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    // Utterance listener
    private UtteranceProgressListener mUtteranceListener = new UtteranceProgressListener() {
        // Built during the activity's construction on the main thread, so it is bound to the main
        // looper and posts UI updates there from whatever thread the engine calls back on.
        final ViewHandler hnd = new ViewHandler(MainActivity.this);

        @Override
        public void onDone(String utteranceId) {
            // Only the utterance id in Constant.UTTERANCE is handled; callbacks for any other id
            // are ignored.
            if (utteranceId.equals(Constant.UTTERANCE)) {
                if (Constant.DEBUG) Log.d(TAG, "SelvyTTS_Mini_Utterance onDone");
                hnd.sendEmptyMessage(Constant.TTS_DONE);
            }
        }

        @Override
        public void onError(String utteranceId) {
            if (utteranceId.equals(Constant.UTTERANCE)) {
                if (Constant.DEBUG) Log.d(TAG, "SelvyTTS_Mini_Utterance onError");
                // An error restores the controls the same way a normal finish does.
                hnd.sendEmptyMessage(Constant.TTS_DONE);
            }
        }

        @Override
        public void onStart(String utteranceId) {
            if (utteranceId.equals(Constant.UTTERANCE)) {
                if (Constant.DEBUG) Log.d(TAG, "SelvyTTS_Mini_Utterance onStart");
                hnd.sendEmptyMessage(Constant.TTS_START);
            }
        }

        @Override
        @TargetApi(23)
        public void onStop(String utteranceId, boolean interrupted) {
            if (utteranceId.equals(Constant.UTTERANCE)) {
                if (Constant.DEBUG) Log.d(TAG, "SelvyTTS_Mini_Utterance onStop");
                hnd.sendEmptyMessage(Constant.TTS_DONE);
            }
        }
    };

    // User-defined Handler
    private static class ViewHandler extends Handler {
        /**
         * Held weakly so a queued message does not keep a destroyed activity alive; messages
         * arriving after collection are dropped.
         */
        private final WeakReference<MainActivity> mActivity;

        ViewHandler(MainActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // activity is null once the activity has been collected, and then the message is
            // ignored.
            MainActivity activity = mActivity.get();
            if (activity != null)
                activity.handleMessage(msg);
        }
    }


    /**
     * Installs one speaker's voice: onPreExecute shows a spinner, doInBackground builds the
     * folders and unpacks the expansion archive into a temporary folder, and onPostExecute on the
     * main thread moves the files into the voice folder, refreshes the engine and removes the
     * temporary folder.
     */
    private class InitializeTask extends AsyncTask<String, String, Integer> {
        private String mCurLang;
        private String mCurSpk;

        private ProgressDialog mInitPrg;
        private String mValidLangCode;
        private String mValidSpkName;

        /**
         * Parallel lists: index i of the temp list is the extracted file and index i of the voice
         * list is its final path; entries are only added in pairs.
         */
        private ArrayList<String> mVoiceFileList;
        private ArrayList<String> mTmpFileList;

        /**
         * Stay empty until initVoiceInstallDir gets a usable language code; the empty string later
         * means there is nothing to delete.
         */
        private String mDBDirPath = "";
        private String mTmpInstallDirPath = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Non-cancelable, so the user waits until onPostExecute dismisses it.
            mInitPrg = new ProgressDialog(MainActivity.this, android.R.style.Theme_Material_Light_Dialog);
            mInitPrg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mInitPrg.setCancelable(false);
            mInitPrg.setMessage(mContext.getString(R.string.dialog_msg_process_install));
            mInitPrg.show();
        }

        @Override
        protected Integer doInBackground(String... params) {
            // Expects the language code at index 0 and the speaker at index 1, as passed by
            // doInitializeVoiceTask; mCurSpk must be set before initVoiceInstallDir reads it.
            mCurLang = params[0];
            mCurSpk = params[1];
            initVoiceInstallDir(mCurLang);
            installExFile();
            // The result is always null, and onPostExecute does not use it.
            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            if (mInitPrg != null)
                mInitPrg.dismiss();

            // Set the first install value as false
            SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // Cleared even if nothing was extracted, so later launches no longer take the
            // first-install path.
            SharedPreferences.Editor pEditor = mPref.edit();
            pEditor.putBoolean("mIsFirstInstall", false); // the value only True at first
            pEditor.apply();

            // Order matters from here: the default speaker is stored, files are moved into place,
            // the engine re-scans voices, the temporary folder is removed and then the setting
            // check runs.
            Log.i(TAG, "Language: " + mCurLang + ", Speaker: " + mCurSpk);

            // Set default speaker at first install
            String prefKey = TTSEngineHelper.getVoiceInfo(mCurLang);
            if (prefKey != null) {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                String prefSpk = pref.getString(prefKey.toLowerCase(), "");
                Log.i(TAG, "prefSpk: " + prefSpk);
                if (prefSpk.equalsIgnoreCase("")) {
                    Log.i(TAG, "prefKey: " + prefKey.toLowerCase());
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString(prefKey.toLowerCase(), mCurSpk);
                    editor.apply();
                }
            }

            // Move Files from Temporary folder to Voice install folder
            mvVoiceInstallDir(mTmpFileList, mVoiceFileList);

            // Refresh Speaker into Current TTS instance
            TTSEngineHelper.refreshVoices();

            // Delete the temporary install directory
            deleteTmpVoiceInstallDir();

            // Check TTS setting
            checkTTSSetting();
            // Shown whether or not any file was actually installed.
            showToast("Install Voice is finished.");
        }

        // This method for initializing the voice installation directory
        private void initVoiceInstallDir(String langCode) {
            // A null or empty code leaves both paths empty, so no folder is created and later
            // steps do nothing.
            if (langCode != null && !langCode.equals("")) {
                // This statement for converting language code
                if (langCode.equals("kor"))
                    mValidLangCode = "ko_kr";
                else if (langCode.equals("enu"))
                    mValidLangCode = "en_us";
                else
                    mValidLangCode = langCode;

                mValidSpkName = mCurSpk.toLowerCase(Locale.US);

                // voice DB folder path
                mDBDirPath = Constant.VOICE_INSTALLATION_PATH + "/" + mValidLangCode;
                // For "enu" and "Sarah" this gives <install path>/en_us for the voices and
                // <install path>/tmp_en_us_sarah for the temporary files.
                mTmpInstallDirPath = String.format(Locale.US, "%s/tmp_%s_%s",
                        Constant.VOICE_INSTALLATION_PATH, mValidLangCode, mValidSpkName);
            }

            if (mDBDirPath.equals("")) {
                if (Constant.DEBUG) Log.e(TAG, "Voice Directory is not found.");
            } else {
                File mDBDir = new File(mDBDirPath);
                // mkdirs also returns false when the folder already exists, which is why the log
                // treats false as already present.
                boolean mDBDirRes = mDBDir.mkdirs();
                if (!mDBDirRes) {
                    Log.e(TAG, "DB root directory is already exists.");
                }

                // Directory for temporary installation
                File tmpInstallDir = new File(mTmpInstallDirPath);
                boolean tmpInstallRes = tmpInstallDir.mkdirs();
                if (!tmpInstallRes) {
                    Log.e(TAG, "Install directory is already exists.");
                }

                if (Constant.DEBUG) Log.d(TAG, "Voice Directory is found.");
            }
        }

        // This method for moving files to installation folder
        private void mvVoiceInstallDir(ArrayList<String> srcFiles, ArrayList<String> destFiles) {
            // Walks the source list and looks up the same index in the destination list.
            int voiceContentSize = srcFiles.size();

            for (int i = 0; i < voiceContentSize; i++) {
                try {
                    String destFilePath = destFiles.get(i);
                    File destFile = new File(destFilePath);
                    // A file already in place is left untouched and its temporary copy stays
                    // behind until the temporary folder is deleted.
                    if (!destFile.exists()) {
                        // Everything before the last '/' is the parent: "/a/en_us/sarah/x.dat"
                        // gives "/a/en_us/sarah".
                        String destDirPath = destFilePath.substring(0, destFilePath.lastIndexOf("/"));
                        File destDir = new File(destDirPath);
                        if (!destDir.mkdirs())
                            Log.e(TAG, "Directory for install voices is already exist.");
                        if (!destFile.createNewFile())
                            Log.e(TAG, "Current install target file is already exist.");
                        File srcFile = new File(srcFiles.get(i));
                        // The empty file made just above is replaced by the renamed temporary
                        // file; a failed rename leaves that empty file at the destination.
                        if (!srcFile.renameTo(destFile))
                            Log.e(TAG, "Changing temp file name is failed.");
                    }
                } catch (Exception e) {
                    SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    boolean mIsAgree = mPref.getBoolean("mIsAgree", false);
                    if (mIsAgree) {
                        Tracker t = ((SelvyTTSApp) getApplication()).getTracker(SelvyTTSApp.TrackerName.APP_TRACKER);
                        t.send(new HitBuilders.ExceptionBuilder()
                                .setDescription(
                                        new StandardExceptionParser(mContext, null)
                                                .getDescription(Thread.currentThread().getName(), e)).setFatal(false)
                                .build());
                    }
                    e.printStackTrace();
                }
            }
        }

        // This method for checking the voice installation directory
        private void deleteTmpVoiceInstallDir() {
            // An empty path means initVoiceInstallDir never set it, so nothing is deleted.
            if (mTmpInstallDirPath.equals("")) {
                if (Constant.DEBUG) Log.e(TAG, "Voice Install Directory is not deleted.");
            } else {
                File tmpInstallDir = new File(mTmpInstallDirPath);
                if (tmpInstallDir.exists())
                    deleteDir(tmpInstallDir);

                if (Constant.DEBUG) Log.d(TAG, "Voice Directory is deleted.");
            }
        }

        // This method for deleting the voice installation directory with child contents
        private void deleteDir(File dirPath) {
            if (dirPath.exists()) {
                // listFiles can return null on an I/O error, which would throw here; this method
                // relies on the folder being readable.
                for (File child : dirPath.listFiles()) {
                    if (Constant.DEBUG) Log.d(TAG, child.getAbsolutePath());
                    if (child.isFile()) {
                        // Each file is first renamed with the current millisecond count appended
                        // and then deleted, so the original name is gone as soon as the rename
                        // succeeds.
                        String delFilePath = child.getAbsolutePath() + System.currentTimeMillis();
                        File delFile = new File(delFilePath);
                        if (!child.renameTo(delFile))
                            Log.e(TAG, "Changing temp file name is failed.");
                        if (!delFile.delete())
                            Log.e(TAG, "Deleting temp file name is failed.");
                    } else if (child.isDirectory()) {
                        // Subfolders are emptied the same way before their parent is handled
                        // below.
                        deleteDir(child);
                    }
                }
                // The folder itself goes through the same rename-then-delete step after its
                // children are gone.
                String delDirPath = dirPath.getAbsolutePath() + System.currentTimeMillis();
                File delDir = new File(delDirPath);
                if (!dirPath.renameTo(delDir))
                    Log.e(TAG, "Changing temp file name is failed.");
                if (!delDir.delete())
                    Log.e(TAG, "Deleting temp file name is failed.");
            }
        }

        // This method for installing voices from the expansion file
        private void installExFile() {
            // Fresh lists for each run, so onPostExecute only moves files extracted this time.
            mTmpFileList = new ArrayList<>();
            mVoiceFileList = new ArrayList<>();

            String pkgName = mContext.getPackageName();
            // Fixed number, not read from the package info; it becomes part of the expansion file
            // name below.
            int versionCode = 2334060;

            try {
                if (Constant.DEBUG) Log.e(TAG, String.valueOf(versionCode) + " is app version code.");
                // Path format: <expanded path><package>/main.<version code>.<package>.obb.
                String exFilePath = String.format(Locale.US, "%s%s/main.%d.%s.obb",
                        Constant.EXPANDED_PATH, pkgName, versionCode, pkgName);

                // Expanded file extract
                File exFile = new File(exFilePath);
                // Without the expansion file nothing is extracted, the lists stay empty and
                // onPostExecute moves nothing.
                if (exFile.exists()) {
                    ZipResourceFile zipFile = new ZipResourceFile(exFilePath);
                    // Only the archive path named in the first entry is used; an archive with no
                    // entries throws here and is caught below.
                    extractZipFile(zipFile.getAllEntries()[0].mZipFileName, new File(mTmpInstallDirPath));
                }
            } catch (Exception e) {
                SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                boolean mIsAgree = mPref.getBoolean("mIsAgree", false);
                if (mIsAgree) {
                    Tracker t = ((SelvyTTSApp) getApplication()).getTracker(SelvyTTSApp.TrackerName.APP_TRACKER);
                    t.send(new HitBuilders.ExceptionBuilder()
                            .setDescription(
                                    new StandardExceptionParser(mContext, null)
                                            .getDescription(Thread.currentThread().getName(), e)).setFatal(false)
                            .build());
                }
            }
        }

        // This method for extracting OBB file
        private void extractZipFile(String srcZipFilePath, File destRootDir) {
            // try-with-resources closes the archive even when an entry fails; any exception stops
            // the remaining entries and is reported when consent is on.
            try (ZipFile srcZipFile = new ZipFile(srcZipFilePath)) {

                // First pass extracts every entry into the temporary folder and records each file
                // in the two lists.
                Enumeration<? extends ZipEntry> srcEntries = srcZipFile.entries();
                while (srcEntries.hasMoreElements()) {
                    ZipEntry srcEntry = srcEntries.nextElement();
                    extractEntry(srcZipFile, srcEntry, destRootDir);
                }

                // Second pass walks the same entries, logs each name in debug builds and extracts
                // them again; each file then appears twice in both lists, and the move step skips
                // the second copy because its destination already exists.
                Enumeration<? extends ZipEntry> e = srcZipFile.entries();
                while (e.hasMoreElements()) {
                    ZipEntry entry = e.nextElement();
                    if (Constant.DEBUG) Log.d(TAG, entry.getName());
                    extractEntry(srcZipFile, entry, destRootDir);
                }
            } catch (Exception e) {
                SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                boolean mIsAgree = mPref.getBoolean("mIsAgree", false);
                if (mIsAgree) {
                    Tracker t = ((SelvyTTSApp) getApplication()).getTracker(SelvyTTSApp.TrackerName.APP_TRACKER);
                    t.send(new HitBuilders.ExceptionBuilder()
                            .setDescription(
                                    new StandardExceptionParser(mContext, null)
                                            .getDescription(Thread.currentThread().getName(), e)).setFatal(false)
                            .build());
                }
            }
        }

        // This method for checking that a path stays inside the given directory
        private boolean isWithinDir(File baseDir, File target) {
            try {
                String basePath = baseDir.getCanonicalPath();
                String targetPath = target.getCanonicalPath();
                // Canonical paths resolve "..": with base /v/tmp, "/v/tmp/a.dat" passes, while
                // "/v/tmp/../b" and "/v/tmp2/c" fail; the added separator is what rejects the
                // "tmp2" sibling.
                return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
            } catch (IOException e) {
                // A path that cannot be resolved counts as outside, so the entry is skipped.
                return false;
            }
        }

        // This method for copying the extracted directory and files to the mini engine voice directory
        private void extractEntry(ZipFile zipFile, ZipEntry zipEntry, File destRootDir) {
            String tmpFileName = zipEntry.getName();
            // The entry name from its first '/' onward, keeping the slash: "voice/sarah/a.dat"
            // gives "/sarah/a.dat"; a name with no '/' makes substring throw, which ends
            // extraction in extractZipFile's catch.
            String voiceFileName = tmpFileName.substring(tmpFileName.indexOf("/"), tmpFileName.length());
            File destEntry = new File(destRootDir, zipEntry.getName());
            File voiceEntry = new File(String.format(Locale.US, "%s%s", mDBDirPath, voiceFileName));
            // Both targets must stay inside their roots, the temporary folder and the voice
            // folder, or the entry is skipped and logged.
            if (!isWithinDir(destRootDir, destEntry) || !isWithinDir(new File(mDBDirPath), voiceEntry)) {
                Log.e(TAG, "Entry is outside of the install directory: " + tmpFileName);
                return;
            }
            // Folder entries are created in both trees, so the move step later finds existing
            // parents; they are never added to the lists.
            if (zipEntry.isDirectory()) {
                String tmpDirPath = destEntry.getAbsolutePath();
                String voiceDirPath = String.format(Locale.US, "%s%s", mDBDirPath, voiceFileName);

                if (Constant.DEBUG) Log.d(TAG, "tmpDirPath: " + tmpDirPath);
                // Make a tmp Entry Directory
                File tmpDir = new File(tmpDirPath);
                if (!tmpDir.mkdirs())
                    Log.e(TAG, "Directory for extract voices is already exist.");

                if (Constant.DEBUG) Log.d(TAG, "voiceDirPath: " + voiceDirPath);
                // Make a voice Entry Directory
                File voiceDir = new File(voiceDirPath);
                if (!voiceDir.mkdirs())
                    Log.e(TAG, "Directory for extract voices is already exist.");
            } else {
                if (Constant.DEBUG) Log.d(TAG, "File, destName: " + tmpFileName);

                String tmpFilePath = destEntry.getAbsolutePath();
                if (Constant.DEBUG) Log.d(TAG, "tmpFilePath: " + tmpFilePath);
                String voiceFilePath = String.format(Locale.US, "%s%s", mDBDirPath, voiceFileName);
                if (Constant.DEBUG) Log.d(TAG, "voiceFilePath: " + voiceFilePath);

                // The parent is created first, since FileOutputStream does not create missing
                // folders.
                File destParentDir = destEntry.getParentFile();
                if (destParentDir != null) {
                    if (!destParentDir.mkdirs())
                        Log.e(TAG, "Directory for extract voices is already exist.");
                }

                BufferedInputStream srcBIS = null;
                BufferedOutputStream destBOS = null;

                try {
                    InputStream srcIS = zipFile.getInputStream(zipEntry);
                    srcBIS = new BufferedInputStream(srcIS);

                    OutputStream destOS = new FileOutputStream(destEntry);
                    destBOS = new BufferedOutputStream(destOS);

                    // Copies in 1024-byte chunks until read returns -1 at the end of the entry.
                    byte buf[] = new byte[1024];
                    int index;
                    while ((index = srcBIS.read(buf)) != -1)
                        destBOS.write(buf, 0, index);

                    // Paths are recorded only after a full copy; a failed entry is left out of
                    // both lists so it is never moved.
                    mTmpFileList.add(tmpFilePath);
                    mVoiceFileList.add(voiceFilePath);
                } catch (Exception e) {
                    SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    boolean mIsAgree = mPref.getBoolean("mIsAgree", false);
                    if (mIsAgree) {
                        Tracker t = ((SelvyTTSApp) getApplication()).getTracker(SelvyTTSApp.TrackerName.APP_TRACKER);
                        t.send(new HitBuilders.ExceptionBuilder()
                                .setDescription(
                                        new StandardExceptionParser(mContext, null)
                                                .getDescription(Thread.currentThread().getName(), e)).setFatal(false)
                                .build());
                    }
                } finally {
                    try {
                        // The output buffer is closed first so its last bytes are flushed to disk;
                        // a close failure is only reported.
                        if (destBOS != null) destBOS.close();
                        if (srcBIS != null) srcBIS.close();
                    } catch (Exception e) {
                        SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        boolean mIsAgree = mPref.getBoolean("mIsAgree", false);
                        if (mIsAgree) {
                            Tracker t = ((SelvyTTSApp) getApplication()).getTracker(SelvyTTSApp.TrackerName.APP_TRACKER);
                            t.send(new HitBuilders.ExceptionBuilder()
                                    .setDescription(
                                            new StandardExceptionParser(mContext, null)
                                                    .getDescription(Thread.currentThread().getName(), e)).setFatal(false)
                                    .build());
                        }
                    }
                }
            }
        }
    }

    /**
     * Public entry for the voice install; each call builds a new task, since an AsyncTask can be
     * executed only once.
     */
    public void doInitializeVoiceTask(String langCode, String spkName) {
        InitializeTask initTask = new InitializeTask();
        initTask.execute(langCode, spkName);
    }

}
