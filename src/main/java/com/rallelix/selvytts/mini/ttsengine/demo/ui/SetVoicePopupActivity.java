/*
 * Shows a dialog-styled list of the engine's speakers for the current language. Tapping a row
 * previews that voice, OK commits the choice, and back restores the language and speaker the
 * caller passed in. Tapping a row already writes the language and speaker to the engine, so back
 * has to restore mPrevLangCode and mPrevSpkName. If the chosen voice is not installed, a
 * confirmation dialog starts DownloadTask, which saves one zip into a temporary folder; on success
 * it starts UnzipTask, which extracts the zip, moves the files into the language folder, refreshes
 * the list and deletes the temporary folder. Both tasks share the activity's progress dialogs,
 * visibility flag and network flag, and a connectivity receiver registered from onStart to onStop
 * cancels the download when the network is lost.
 */
package com.rallelix.selvytts.mini.ttsengine.demo.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;
import com.rallelix.selvytts.mini.ttsengine.Constant;
import com.rallelix.selvytts.mini.ttsengine.R;
import com.rallelix.selvytts.mini.ttsengine.demo.SelvyTTSApp;
import com.rallelix.selvytts.mini.ttsengine.demo.wrapper.TTSEngineHelper;
import com.rallelix.selvytts.mini.ttsengine.demo.wrapper.VoiceInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * SetVoicePopupActivity Class
 * 음성 선택 Popup Activity
 *
 */
public class SetVoicePopupActivity extends Activity {

    /** Log Tag */
    private static final String TAG = "SetVoicePopup";

    /** 이전 언어 코드 String */
    private String mPrevLangCode;
    /** 이전 화자 이름 String */
    private String mPrevSpkName;

    /** 음성 리스트 View */
    private ListView mSpeakerList;
    /** 음성 리스트 Adapter */
    private VoiceListAdapter mVoiceAdapter;
    /** 현재 언어 코드 String */
    private String mCurLanguage;
    /** 현재 화자 이름 */
    private String mCurSpeaker;
    /** Application Context 변수 */
    private Context mContext;

    /** 음성 다운로드 관련 ProgressDialog */
    private ProgressDialog mDownloadPrg;
    /** 음성 압축 해제 관련 ProgressDialog */
    private ProgressDialog mUnzipPrg;

    /** 현재 네트워크 연결 상태 */
    private boolean mIsNetConn = false;
    /** 다운로드 Task 변수 */
    private DownloadTask mDownloadTask;

    /** Activity가 화면에 보이고 있는지 여부 */
    private boolean isActivityVisible = true;
    /** Progress가 완료되었는지 여부 */
    private boolean isProgressFinished = false;

    /** onCreate */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.popup_voice_list);

        // The window background is black at alpha 0x7F, about half opacity, so the screen behind
        // shows dimmed around the popup.
        getWindow().setBackgroundDrawable(new ColorDrawable(0x7F000000) );

        // The application context is kept for system services, strings and analytics. Every dialog
        // is still built with the activity itself, because a dialog needs a window token.
        mContext = getApplicationContext();
    }

    /** onPause */
    @Override
    protected void onPause() {
        super.onPause();
        // While this flag is false, dismissInvalidDialog does nothing and the tasks' onPreExecute
        // builds its progress dialog without showing it.
        isActivityVisible = false;
    }

    /** onResume */
    @Override
    protected void onResume() {
        super.onResume();
        isActivityVisible = true;

        // A dismissal skipped while the activity was hidden happens here on return. A dialog is
        // dismissed only if it is still showing, and this happens whether or not its task has
        // finished.
        dismissInvalidDialog(mDownloadPrg);
        dismissInvalidDialog(mUnzipPrg);
    }

    /** onStart */
    @Override
    protected void onStart() {
        super.onStart();
        // Analytics
        GoogleAnalytics.getInstance(mContext).reportActivityStart(this);

        // Connectivity broadcasts feed mTTSConnStateSetVoiceReceiver, which cancels a running
        // download when the active network goes away. The matching unregisterReceiver is in
        // onStop, so the two calls must stay paired across the lifecycle.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mTTSConnStateSetVoiceReceiver, intentFilter);
        if (Constant.DEBUG) Log.d(TAG, "Receiver is registered.");

        // initData ends in showVoiceList, which uses mSpeakerList, so initView must run first. All
        // three run on every onStart, so the intent extras, current language and list are reread
        // each time the activity returns to the foreground.
        initAnalytics();
        initView();
        initData();
    }

    /** onStop */
    @Override
    protected void onStop() {
        super.onStop();
        // Analytics
        GoogleAnalytics.getInstance(mContext).reportActivityStop(this);

        // This must mirror the registration in onStart. Android throws IllegalArgumentException
        // when asked to unregister a receiver that is not registered.
        unregisterReceiver(mTTSConnStateSetVoiceReceiver);
        if (Constant.DEBUG) Log.d(TAG, "Receiver is unregistered.");

        // Only the short intro sample started by a row tap is stopped here; other speech is left
        // alone.
        if (TTSEngineHelper.isSimpleIntroPlaying())
            TTSEngineHelper.stop();
    }

    /** Analytics Parsing Initializing */
    private void initAnalytics() {
        // Analytics에서 reporting 시작
        SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The consent flag defaults to false, so no hit is sent until the preference is stored as
        // true. Every analytics send in this class is guarded by the same preference read.
        boolean mIsAgree = mPref.getBoolean("mIsAgree", false);
        if(mIsAgree) {
            Tracker t = ((SelvyTTSApp) getApplication()).getTracker(SelvyTTSApp.TrackerName.APP_TRACKER);
            t.setScreenName("SetVoicePopupActivity");
            t.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    /** View Initializing */
    private void initView() {
        mSpeakerList = (ListView) findViewById(R.id.speaker_list);

        // OK commits the selection; back goes through onBackPressed and rolls the engine back to
        // the previous voice.
        Button mOKBtn = (Button) findViewById(R.id.ok_btn);
        mOKBtn.setOnClickListener(mOKClick);
        Button mBackBtn = (Button) findViewById(R.id.back_btn);
        mBackBtn.setOnClickListener(mBackClick);
    }

    /** Data Initializing */
    private void initData() {
        Intent retIntent = getIntent();
        // These extras hold the language and speaker in effect before the popup opened, and
        // onBackPressed restores them. If an extra is missing, null is what gets restored.
        mPrevLangCode = retIntent.getStringExtra("mPrevLangCode");
        mPrevSpkName = retIntent.getStringExtra("mPrevSpkName");

        // If either helper call throws NullPointerException, the exception is reported (with
        // consent) and printed. The two fields then keep their earlier values, which are null on
        // the first start.
        try {
            mCurLanguage = TTSEngineHelper.getTTSLanguage();
            mCurSpeaker = TTSEngineHelper.getCurSpeaker();
        }
        catch (NullPointerException aException) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()); // SharedPreference 가져오기
            boolean mIsAgree = pref.getBoolean("mIsAgree", false);
            if(mIsAgree) {
                Tracker t = ((SelvyTTSApp) getApplication()).getTracker(SelvyTTSApp.TrackerName.APP_TRACKER);
                t.send(new HitBuilders.ExceptionBuilder()
                        .setDescription(
                                new StandardExceptionParser(mContext, null)
                                        .getDescription(Thread.currentThread().getName(), aException))
                        .setFatal(false)
                        .build());
            }
            aException.printStackTrace();
        }

        // Voices are refreshed before the list is built, so a speaker installed since the last
        // visit shows as installed.
        TTSEngineHelper.refreshVoices();

        showVoiceList();
    }

    /** Finish Activity */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // A row tap may have started a preview or speech, so it is stopped before the engine is
        // rolled back.
        if (TTSEngineHelper.isSimpleIntroPlaying() || TTSEngineHelper.isTTSSpeaking())
            TTSEngineHelper.stop();

        // 이전 언어와 화자로 되돌림
        TTSEngineHelper.refreshVoices();
        // The rollback is needed because mVoiceItemClick applies each tapped voice to the engine
        // at once.
        TTSEngineHelper.setTTSLanguage(mPrevLangCode);
        TTSEngineHelper.setTTSSpeaker(mPrevSpkName);

        // setResult is never called on this path, so the caller receives Activity's default
        // RESULT_CANCELED.
        finish();
    }

    public static final String APP_EXIT = "exit";

    /** Voice 리스트 표시 */
    private void showVoiceList() {
        // The list is filled with the speakers the helper reports as supported for mCurLanguage.
        setVoiceContentAdapter(mCurLanguage);
    }

    /** 음성 추가 */
    private void setVoiceContentAdapter(final String aLang) {
        final String[] mSpeakerArray = TTSEngineHelper.getSupportSpeakerList(aLang);
        // The adapter is created once and later fed new data, so UnzipTask can call this method
        // again after an install to redraw the rows in place.
        if(mVoiceAdapter == null)
            mVoiceAdapter = new VoiceListAdapter(mSpeakerArray);
        else
            mVoiceAdapter.setData(mSpeakerArray);

        mSpeakerList.setAdapter(mVoiceAdapter);
        // The click listener is set again on every refresh; it is the same object each time.
        mSpeakerList.setOnItemClickListener(mVoiceItemClick);
    }

    /** List Item Click */
    private OnItemClickListener mVoiceItemClick = new OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {

            // A new tap first silences the previous preview, so two samples never play over each
            // other.
            if (TTSEngineHelper.isSimpleIntroPlaying() || TTSEngineHelper.isTTSSpeaking())
                TTSEngineHelper.stop();

            if (Constant.DEBUG) Log.d(TAG, "mVoiceItemClick, " + Integer.toString(position));

            // The selection is stored in the adapter; getOwnView uses it to highlight the row, and
            // mOKClick reads it back.
            mVoiceAdapter.setSelectPosition(position);
            mVoiceAdapter.notifyDataSetChanged();

            if (position >= 0) {
                mVoiceAdapter.notifyDataSetChanged();

                // Each item is a speaker name. Its VoiceInfo supplies the locale code, which
                // becomes mCurLanguage even when it differs from the language the list was built
                // for.
                mCurSpeaker = (String) mVoiceAdapter.getItem(position);
                final VoiceInfo mCurVoice = TTSEngineHelper.getVoiceInfoByName(mCurSpeaker);
                mCurLanguage = mCurVoice.getLocaleCode();

                // 선택한 음성의 언어와 화자 정보로 Preference를 변경한다.
                TTSEngineHelper.setTTSLanguage(mCurLanguage);
                TTSEngineHelper.setTTSSpeaker(mCurSpeaker);

                // Google Analytics Events
                SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                boolean mIsAgree = mPref.getBoolean("mIsAgree", false);
                if(mIsAgree) {
                    Tracker t = ((SelvyTTSApp) getApplication()).getTracker(SelvyTTSApp.TrackerName.APP_TRACKER);
                    t.send(new HitBuilders.EventBuilder()
                            .setCategory("Voice Select")
                            .setAction("Speaker")
                            .setLabel(String.format(Locale.US, "%s-%s", mCurLanguage, mCurSpeaker))
                            .build());
                }

                String curLangCode;
                // Three-letter engine codes map to folder names: "kor" becomes "ko_kr", "enu"
                // becomes "en_us", and any other code is used unchanged. The same mapping appears
                // in both tasks' initVoiceInstallDir and must stay in step with them.
                if (mCurLanguage.equals("kor")) {
                    curLangCode = "ko_kr";
                }
                else if (mCurLanguage.equals("enu")) {
                    curLangCode = "en_us";
                }
                else {
                    curLangCode = mCurLanguage;
                }

                // For example, code "kor" gives VOICE_INSTALLATION_PATH + "/ko_kr". mkdirs returns
                // false both when the folder already exists and when it cannot be made, and the
                // single log message covers both cases.
                final String curLangDirPath = String.format(Locale.US, "%s/%s", Constant.VOICE_INSTALLATION_PATH, curLangCode);
                File curLangDir = new File(curLangDirPath);
                if (!curLangDir.mkdirs())
                    Log.e(TAG, "Current language directory is already exists.");
                if (Constant.DEBUG) Log.d(TAG, "speaker = " + mCurSpeaker);

                // Only installed voices are previewed. An uninstalled voice just becomes the
                // selection, and its download starts from OK or from the row's download icon.
                boolean isVoiceExists = mCurVoice.isSpkExists();
                if (isVoiceExists) {
                    TTSEngineHelper.playSimpleIntro(mCurSpeaker);
                }
            }
        }
    };

    /** 뒤로가기 Button Click 시 이동 */
    private OnClickListener mBackClick = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // The on-screen back button takes the same rollback path as the hardware back key.
            onBackPressed();
        }
    };

    /** 확인 Button Click 시 음성 변경 */
    private OnClickListener mOKClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // A negative position means no row has been tapped. In that case the toast asks for a
            // choice and the popup stays open.
            int curPosition = mVoiceAdapter.getCurSelectPosition();

            // Any preview still playing is stopped before the popup either installs or closes.
            if (TTSEngineHelper.isSimpleIntroPlaying() || TTSEngineHelper.isTTSSpeaking())
                TTSEngineHelper.stop();

            if (curPosition >= 0) {
                mCurSpeaker = (String) mVoiceAdapter.getItem(curPosition);
                if (Constant.DEBUG) Log.d(TAG, "mOKClick, " + mCurSpeaker);
                final VoiceInfo mCurVoiceInfo = TTSEngineHelper.getVoiceInfoByName(mCurSpeaker);
                mCurLanguage = mCurVoiceInfo.getLocaleCode();

                final boolean isVoiceExists = mCurVoiceInfo.isSpkExists();

                // For a voice that is not installed, the install flow starts and the activity
                // stays open, so the list can update when extraction finishes.
                if (!isVoiceExists)
                    doInstallVoiceTask(mCurLanguage, mCurSpeaker);
                else {
                    mCurLanguage = mCurVoiceInfo.getLocaleCode();
                    // For an installed voice, the language and speaker are applied, RESULT_OK
                    // tells the caller the voice changed, and the popup closes.
                    TTSEngineHelper.setTTSLanguage(mCurLanguage);
                    TTSEngineHelper.setTTSSpeaker(mCurSpeaker);
                    setResult(RESULT_OK);
                    finish();
                }
            } else { // 선택된 항목 없음
                showToast(getString(R.string.popup_msg_select_voice));
            }
        }
    };

    /** Show Toast Message */
    private void showToast(final String aMsg) {
        // The toast uses the app's own layout and is centred on screen instead of the default
        // bottom position.
        final Toast mToast = new Toast(SetVoicePopupActivity.this);

        final View toastView = getLayoutInflater().inflate(R.layout.toast_layout, null);
        final TextView toastText = (TextView) toastView.findViewById(R.id.message);
        toastText.setText(aMsg);

        mToast.setView(toastView);
        mToast.setDuration(Toast.LENGTH_SHORT);
        mToast.setGravity(Gravity.CENTER, 0, 0);
        mToast.show();
    }

    /** SetVoice Install 준비 */
    public void doInstallVoiceTask(final String aLang, final String aSpk) {
        // Only Wi-Fi and mobile count as connected. With no active network, or any other network
        // type, the "connection unstable" dialog is shown instead. The result is stored in
        // mIsNetConn, which also arms the connectivity receiver.
        final ConnectivityManager mConnMng = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = mConnMng.getActiveNetworkInfo();
        if (activeNetInfo == null) {
            mIsNetConn = false;
        } else {
            int activeNetType = activeNetInfo.getType();
            mIsNetConn = (activeNetType == ConnectivityManager.TYPE_WIFI || activeNetType == ConnectivityManager.TYPE_MOBILE);
        }

        if (mIsNetConn) {
            final VoiceInfo curVoice = TTSEngineHelper.getVoiceInfoByName(aSpk);

            // The message is formatted with the speaker name and the voice's size text. The dialog
            // cannot be dismissed by touching outside it, so the user must pick download or
            // cancel.
            new AlertDialog.Builder(SetVoicePopupActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert)
                    .setMessage(mContext.getString(R.string.dialog_msg_request_download, aSpk, curVoice.getVoiceSize()))
                    .setCancelable(false)
                    .setPositiveButton(mContext.getString(R.string.dialog_button_download_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // mIsNetConn is checked again on confirm, because the receiver may
                            // have cleared it while the dialog was open.
                            if (mIsNetConn) {
                                // Each confirmation creates a new task. mDownloadTask keeps only
                                // the latest one, which is the task the receiver and the storage
                                // check cancel.
                                mDownloadTask = new DownloadTask();
                                mDownloadTask.execute(aLang, aSpk);
                            } else {
                                dialog.dismiss();
                                new AlertDialog.Builder(SetVoicePopupActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert)
                                        .setMessage(mContext.getString(R.string.dialog_msg_connect_unstable))
                                        .setCancelable(false)
                                        .setPositiveButton(mContext.getString(R.string.dialog_button_download_ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .show();
                            }
                        }
                    })
                    .setNegativeButton(mContext.getString(R.string.dialog_button_download_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        } else {
            new AlertDialog.Builder(SetVoicePopupActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert)
                    .setMessage(mContext.getString(R.string.dialog_msg_connect_unstable))
                    .setCancelable(false)
                    .setPositiveButton(mContext.getString(R.string.dialog_button_download_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    }

    /**
     * Downloads the voice zip for a language code and speaker into the temporary install folder on
     * a background thread. It reports the part number, total size and bytes written through
     * publishProgress, keyed by the SET_ constants. Cancel, the storage check and the connectivity
     * receiver stop it through mIsCancelled or cancel(true), and UnzipTask starts only after the
     * loop over part numbers runs to completion.
     */
    private class DownloadTask extends AsyncTask<String, String, Integer> {
        /**
         * The progress keys travel as values[0] of publishProgress, and the matching number
         * travels as a string in values[1].
         */
        private static final String SET_SEQ = "sequence";
        private static final String SET_MAX = "progress_max";
        private static final String SET_PRG = "progress_cur";
        /**
         * The read buffer is 524,288 bytes, so progress updates at most once per 512 KB received.
         */
        private static final int BUF_SIZE = 512 * 1024; // 512KB
        /**
         * This is the number of zip parts. With 1, the download loop fetches exactly one file and
         * UnzipTask opens one stream.
         */
        private static final int MAX_SPLIT_COUNT = 1;

        /**
         * Set by the dialog's Cancel button, by onCancelled and by the storage check.
         * doInBackground reads it after each chunk it writes.
         */
        private boolean mIsCancelled = false;
        /**
         * Becomes true only when the part loop passes MAX_SPLIT_COUNT. An exception or the cancel
         * return leaves it false, and then onPostExecute starts no extraction.
         */
        private boolean mIsComplete = false;
        private String mCurLang;
        private String mCurSpk;
        /**
         * The folder-form language code and the lower-cased speaker. Both go into the zip file
         * name and the temporary folder name.
         */
        private String mValidLangCode;
        private String mValidSpkName;
        /**
         * Stays empty unless initVoiceInstallDir receives both a language and a speaker. An empty
         * path makes that method skip all folder work.
         */
        private String mDBDirPath = "";
        private String mTmpInstallDirPath = "";
        /**
         * Holds the highest part number found among ".zip.N" files in the temporary folder. The
         * download loop starts at the larger of this value and MAX_SPLIT_COUNT.
         */
        private int mCurInstallSplitNum;    // 설치 진행 중인 pkg 파일의 분할 번호

        @Override
        protected void onCancelled() {
            // After cancel(true), AsyncTask calls onCancelled instead of onPostExecute, so a
            // cancelled download never starts UnzipTask.
            mIsCancelled = true;
            dismissInvalidDialog(mDownloadPrg);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            isProgressFinished = false;

            // Reset before each run, so initVoiceInstallDir's scan starts counting from zero.
            mCurInstallSplitNum = 0;

            mDownloadPrg = new ProgressDialog(SetVoicePopupActivity.this, android.R.style.Theme_Material_Light_Dialog);
            mDownloadPrg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // Back presses and outside touches cannot close this dialog; only its Cancel button
            // stops the download.
            mDownloadPrg.setCancelable(false);
            mDownloadPrg.setMessage(mContext.getString(R.string.dialog_msg_process_download));
            // The button only raises the flag and closes the dialog. The background loop notices
            // the flag after its next chunk, closes the streams and returns.
            mDownloadPrg.setButton(DialogInterface.BUTTON_NEGATIVE, mContext.getString(R.string.dialog_button_download_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mIsCancelled = true;
                    dismissInvalidDialog(mDownloadPrg);
                }
            });
            // While the activity is hidden, the dialog is built but not shown; progress updates
            // still go to it.
            if (isActivityVisible) {
                mDownloadPrg.show();
            }

            mIsCancelled = false;
        }

        @Override
        protected Integer doInBackground(String... strings) {
            HttpURLConnection aDownloadConn = null;

            // The arguments are the language code and the speaker name, in the order
            // doInstallVoiceTask passes them.
            mCurLang = strings[0];
            mCurSpk = strings[1];
            if (Constant.DEBUG) Log.d(TAG, "Download DB..., Lang :" + mCurLang + ", Spk : " + mCurSpk);

            // mCurSpk must be assigned before this call, because initVoiceInstallDir builds the
            // speaker part of both paths from it.
            initVoiceInstallDir(mCurLang); // Install Path Setting

            BufferedInputStream srcBIS = null; // Server Input Stream
            BufferedOutputStream destBOS = null; // Local Output Stream

            try {
                // With MAX_SPLIT_COUNT 1 and no parts found, i starts at 1 and that pass
                // downloads; at i = 2 the check marks completion and leaves. If the scan had found
                // part 3, the first check would already exceed 1 and completion would be set
                // without downloading anything.
                int nextInstallSplitNum = (mCurInstallSplitNum >= MAX_SPLIT_COUNT) ? mCurInstallSplitNum : MAX_SPLIT_COUNT;
                for (int i = nextInstallSplitNum; ; i++) {
                    if (i > MAX_SPLIT_COUNT) {
                        mIsComplete = true;
                        break;
                    }

                    // 설치 진행 중인 pkg 파일 분할 번호 progress 로 전달
                    String curSplitSeq = String.format(Locale.US, "%d", i);
                    publishProgress(SET_SEQ, curSplitSeq);

                    // The name is built from the folder-form language and the lower-cased speaker.
                    // UnzipTask builds the same name to open the file, so the two format strings
                    // must stay identical.
                    final String srcZipFileName = String.format(Locale.US, "/db_%s_%s_mini_20170421.zip", mValidLangCode, mValidSpkName);
                    final String srcFileUrl = "https://voice-cdn.example" + srcZipFileName;

                    URL aDownloadUrl = new URL(srcFileUrl);
                    aDownloadConn = (HttpURLConnection) aDownloadUrl.openConnection();
                    final byte[] rBuf = new byte[BUF_SIZE];
                    // getContentLength returns -1 when the server sends no length. The copy loop
                    // then ends only when read reports the end of the stream.
                    int srcFileSize = aDownloadConn.getContentLength();

                    // 사용 가능한 저장 공간 크기와 음성 파일 사이즈 비교
                    final StatFs statFs = new StatFs(Constant.SDCARD_PATH);
                    long availBlocks = statFs.getAvailableBlocksLong();
                    long blockSize = statFs.getBlockSizeLong();
                    long availStorage = availBlocks * blockSize;
                    if (Constant.DEBUG) Log.d(TAG, "current file: " + srcFileSize + ", available space: " + availStorage);
                    // This requires free space greater than 20 times the download size; for
                    // example, a 40 MB zip needs more than 800 MB free.
                    if ((srcFileSize * 20) < availStorage) {
                        Log.i(TAG, "Storage has enough space to install.");
                    }
                    else {
                        Log.e(TAG, "Storage doesn't have enough space to install.");

                        // Storage 공간이 부족하여 음성 설치 중단
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mIsCancelled = true;
                                dismissInvalidDialog(mDownloadPrg);

                                if (mDownloadTask != null)
                                    mDownloadTask.cancel(true);

                                new AlertDialog.Builder(SetVoicePopupActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert)
                                        .setMessage(getString(R.string.dialog_msg_not_enougn_space_err))
                                        .setCancelable(false)
                                        .setPositiveButton(getString(R.string.dialog_button_download_ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .show();
                            }
                        });
                    }

                    // The size is sent in bytes; onProgressUpdate divides it by 1024 to set the
                    // dialog maximum in kilobytes.
                    publishProgress(SET_MAX, String.format(Locale.US, "%d", srcFileSize)); // File Size 자동 설정

                    int destCount = 0;

                    // getInputStream is where the request is actually made. An error status
                    // surfaces here as an IOException, and HttpURLConnection throws
                    // FileNotFoundException for a not-found response.
                    srcBIS = new BufferedInputStream(aDownloadConn.getInputStream());
                    if (Constant.DEBUG) Log.d(TAG, "HTTP Connection OK!");
                    if (Constant.DEBUG) Log.d(TAG, "BufferedInputStream size = " + srcBIS.available());

                    // 다운로드 임시 파일 생성
                    File destFile = new File(mTmpInstallDirPath + srcZipFileName);
                    // The empty file is created ahead of time only when write permission is
                    // granted. FileOutputStream below creates or truncates the file in either
                    // case.
                    if (!destFile.exists() && (ContextCompat.checkSelfPermission(SetVoicePopupActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED))
                        if (!destFile.createNewFile())
                            Log.e(TAG, "Download temp file creation is failed.");

                    // FileOutputStream -> Buffer
                    FileOutputStream destFOS = new FileOutputStream(destFile);
                    destBOS = new BufferedOutputStream(destFOS);

                    // The loop ends when the bytes counted reach the reported length or when read
                    // returns -1. A read that returns 0 bytes simply loops again.
                    while (true) {
                        if (destCount == srcFileSize)
                            break;

                        Arrays.fill(rBuf, (byte) 0); // Buffer 초기화
                        int wBufSize = srcBIS.read(rBuf, 0, rBuf.length);

                        if (wBufSize > 0) {
                            destCount += wBufSize;
                            destBOS.write(rBuf, 0, wBufSize);
                            // Each chunk is flushed, so the file on disk keeps pace with the
                            // progress shown in the dialog.
                            destBOS.flush();

                            // Cancellation is checked only after a chunk has been written, so up
                            // to one more 512 KB chunk can land in the file after Cancel is
                            // pressed.
                            if (!mIsCancelled) {
                                publishProgress(SET_PRG, String.format(Locale.US, "%d", destCount));
                            }
                            else {
                                // Progress가 취소되었을 경우
                                if (null != mDownloadTask)
                                    mDownloadTask.cancel(true);
                                srcBIS.close();
                                destBOS.close();
                                aDownloadConn.disconnect();
                                // Returning here leaves mIsComplete false. Because the task was
                                // also cancelled, onCancelled runs in place of onPostExecute.
                                return null;
                            }
                        } else if (wBufSize < 0)
                            break;
                    }

                    // The output stream is closed at the end of each pass; the finally block
                    // closes the last streams again in case an exception stopped the pass early.
                    destBOS.close();

                    if (Constant.DEBUG) Log.d(TAG, "Dest File Size : " + destFile.length());
                }


            } catch (MalformedURLException protocolE) {
                // All three catch blocks follow one pattern: report the exception with consent,
                // then show "connection unstable" unless the user already cancelled, so a
                // deliberate cancel raises no error popup. mIsComplete stays false, so no
                // extraction follows.
                if (Constant.DEBUG) Log.e(TAG, "MalformedURLException is occur.");
                SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                boolean mIsAgree = mPref.getBoolean("mIsAgree", false);
                if(mIsAgree) {
                    Tracker t = ((SelvyTTSApp) getApplication()).getTracker(SelvyTTSApp.TrackerName.APP_TRACKER);
                    t.send(new HitBuilders.ExceptionBuilder()
                            .setDescription(
                                    new StandardExceptionParser(mContext, null)
                                            .getDescription(Thread.currentThread().getName(), protocolE))
                            .setFatal(false)
                            .build());
                }

                if (!mIsCancelled) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(SetVoicePopupActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert)
                                    .setMessage(getString(R.string.dialog_msg_connect_unstable))
                                    .setCancelable(false)
                                    .setPositiveButton(getString(R.string.dialog_button_download_ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        }
                    });
                }
                protocolE.printStackTrace();
                if (Constant.DEBUG) Log.e(TAG, "HTTP Connection Error!");
            } catch (FileNotFoundException fe) {
                // This exception covers a not-found server response or a temporary file that
                // cannot be opened for writing.
                if (Constant.DEBUG) Log.e(TAG, "FileNotFoundException is occur.");
                SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                boolean mIsAgree = mPref.getBoolean("mIsAgree", false);
                if(mIsAgree) {
                    Tracker t = ((SelvyTTSApp) getApplication()).getTracker(SelvyTTSApp.TrackerName.APP_TRACKER);
                    t.send(new HitBuilders.ExceptionBuilder()
                            .setDescription(
                                    new StandardExceptionParser(mContext, null)
                                            .getDescription(Thread.currentThread().getName(), fe))
                            .setFatal(false)
                            .build());
                }

                if (!mIsCancelled) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(SetVoicePopupActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert)
                                    .setMessage(getString(R.string.dialog_msg_connect_unstable))
                                    .setCancelable(false)
                                    .setPositiveButton(getString(R.string.dialog_button_download_ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        }
                    });
                }
                fe.printStackTrace();
            } catch (IOException e) {
                if (Constant.DEBUG) Log.e(TAG, "IOException is occur.");
                SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                boolean mIsAgree = mPref.getBoolean("mIsAgree", false);
                if(mIsAgree) {
                    Tracker t = ((SelvyTTSApp) getApplication()).getTracker(SelvyTTSApp.TrackerName.APP_TRACKER);
                    t.send(new HitBuilders.ExceptionBuilder()
                            .setDescription(
                                    new StandardExceptionParser(mContext, null)
                                            .getDescription(Thread.currentThread().getName(), e))
                            .setFatal(false)
                            .build());
                }

                if (!mIsCancelled) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(SetVoicePopupActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert)
                                    .setMessage(getString(R.string.dialog_msg_connect_unstable))
                                    .setCancelable(false)
                                    .setPositiveButton(getString(R.string.dialog_button_download_ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        }
                    });
                }
                e.printStackTrace();
            } finally {
                // Whatever was opened last is closed here. A failure while closing is only printed
                // and reported; it does not change the result.
                try {
                    if (srcBIS != null)
                        srcBIS.close();
                    if (destBOS != null)
                        destBOS.close();
                    if (aDownloadConn != null)
                        aDownloadConn.disconnect();
                } catch (IOException ie) {
                    ie.printStackTrace();
                    SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    boolean mIsAgree = mPref.getBoolean("mIsAgree", false);
                    if(mIsAgree) {
                        Tracker t = ((SelvyTTSApp) getApplication()).getTracker(SelvyTTSApp.TrackerName.APP_TRACKER);
                        t.send(new HitBuilders.ExceptionBuilder()
                                .setDescription(
                                        new StandardExceptionParser(mContext, null)
                                                .getDescription(Thread.currentThread().getName(), ie))
                                .setFatal(false)
                                .build());
                    }
                }
            }

            // The return value is unused; onPostExecute decides what to do from mIsComplete.
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);

            // values[0] selects the dialog field to update, and values[1] carries its number as
            // text.
            String key = values[0];
            String value = values[1];
            int allSeq = MAX_SPLIT_COUNT;
            if (key.equals(SET_MAX)) {
                // Bytes become kilobytes; for example, 5,242,880 bytes gives a maximum of 5120,
                // and setProgress below uses the same unit.
                mDownloadPrg.setMax((int) (Float.parseFloat(value) / 1024));
            } else if (key.equals(SET_PRG)) {
                mDownloadPrg.setProgress((int) (Float.parseFloat(value) / 1024));
            } else if (key.equals(SET_SEQ)) {
                // For example, part "1" with allSeq 1 gives the download message followed by "
                // (1/1)".
                String progressMsg = String.format(Locale.US, "%s (%s/%d)", mContext.getString(R.string.dialog_msg_process_download), value, allSeq);
                mDownloadPrg.setMessage(progressMsg);
            }
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            isProgressFinished = true;

            // The download dialog is closed before any unzip dialog opens, so the two never
            // overlap.
            dismissInvalidDialog(mDownloadPrg);

            if (mIsComplete) {
                if (Constant.DEBUG) Log.d(TAG, "Download is Done.");

                // Extraction is skipped if the language or speaker is null or empty, because its
                // paths would come out empty.
                if ((mCurLang == null) || mCurLang.equals("") || (mCurSpk == null) || mCurSpk.equals(""))
                    return;

                UnzipTask mUnzipTask = new UnzipTask();
                mUnzipTask.execute(mCurLang, mCurSpk);
            }
            else {
                if (Constant.DEBUG) Log.e(TAG, "Download is not completed.");
            }
        }

        /**
         * Derives the folder code, lower-cased speaker, language folder and "tmp_<code>_<speaker>"
         * folder, creates both folders, and scans for existing part files. For example, "kor" with
         * speaker "Spk1" gives ".../ko_kr" and ".../tmp_ko_kr_spk1".
         */
        private void initVoiceInstallDir(String aLgCode) {
            if ((aLgCode != null) && !aLgCode.equals("")) {
                if (aLgCode.equals("kor")) {
                    mValidLangCode = "ko_kr";
                } else if (aLgCode.equals("enu")) {
                    mValidLangCode = "en_us";
                } else {
                    mValidLangCode = aLgCode;
                }

                // The paths are assigned only when the speaker is also non-empty; otherwise they
                // stay "" and the branch below skips all folder work.
                if ((mCurSpk != null) && !mCurSpk.equals("")) {
                    mValidSpkName = mCurSpk.toLowerCase(Locale.US);

                    mDBDirPath = Constant.VOICE_INSTALLATION_PATH + "/" + mValidLangCode; // default Dir 주소
                    mTmpInstallDirPath = String.format(Locale.US, "%s/tmp_%s_%s", Constant.VOICE_INSTALLATION_PATH, mValidLangCode, mValidSpkName);
                }
            }

            if (mDBDirPath.equals("")) {
                if (Constant.DEBUG) Log.e(TAG, "Voice Directory is not found.");
            } else {
                // Current language directory
                File mDBDir = new File(mDBDirPath);
                if (!mDBDir.mkdirs())
                    Log.e(TAG, "Current DB directory is already exists.");

                // Installation directory
                File tmpInstallDir = new File(mTmpInstallDirPath);

                // The scan for existing parts runs only in the branch where mkdirs has just
                // created the folder; when the folder already exists, that branch logs instead.
                if (!tmpInstallDir.mkdirs()) {
                    Log.e(TAG, "Directory for installation is already exists.");
                } else {
                    File[] files = tmpInstallDir.listFiles();
                    for (File file : files) {
                        if (!file.isFile())
                            continue;

                        String fileName = file.getName();
                        if (fileName.contains(".zip.")) {
                            // The number is the text after the last dot; "db_x.zip.3" gives 3. A
                            // name such as "a.zip.bak" would make parseInt throw
                            // NumberFormatException.
                            String splitNumStr = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length());
                            int splitNum = Integer.parseInt(splitNumStr);
                            if (mCurInstallSplitNum < splitNum)
                                mCurInstallSplitNum = splitNum;
                        }
                    }
                }

                if (Constant.DEBUG) Log.d(TAG, "Voice Directory is found.");
            }
        }
    }

    /**
     * Reads the downloaded zip as one stream, extracts each entry into the temporary folder, and
     * records where each file belongs under the language folder. It then moves the files there. It
     * returns -1 for any exception outside the per-file copy and null on success, and
     * onPostExecute uses that value to choose the failure or success path.
     */
    private class UnzipTask extends AsyncTask<String, String, Integer> {
        private static final String SET_MAX = "progress_max";
        private static final String SET_PRG = "progress_cur";
        private static final int BUF_SIZE = 512 * 1024; // 512KB
        /**
         * Must match DownloadTask's count, because this loop opens exactly the parts that one
         * downloads.
         */
        private static final int MAX_SPLIT_COUNT = 1;

        /**
         * Set only in onCancelled; once set, the copy loop stops after its current chunk.
         */
        private boolean mIsCancelled = false;
        private String mCurLang;
        private String mCurSpk;
        private String mValidLangCode;
        private String mValidSpkName;
        private String mDBDirPath = "";
        private String mTmpInstallDirPath = "";
        /**
         * The two lists run in parallel: entry k of mTmpFileList is moved to entry k of
         * mVoiceFileList.
         */
        private ArrayList<String> mVoiceFileList;
        private ArrayList<String> mTmpFileList;

        @Override
        protected void onCancelled() {
            mIsCancelled = true;
            dismissInvalidDialog(mUnzipPrg);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            isProgressFinished = false;

            // This dialog takes no user input and has no cancel button, so extraction always runs
            // to its end or to an exception.
            mUnzipPrg = new ProgressDialog(SetVoicePopupActivity.this, android.R.style.Theme_Material_Light_Dialog);
            mUnzipPrg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mUnzipPrg.setCancelable(false);
            mUnzipPrg.setMessage(mContext.getString(R.string.dialog_msg_process_install));

            if (isActivityVisible) {
                mUnzipPrg.show();
            }
        }

        @Override
        protected Integer doInBackground(String... strings) {
            // Fresh lists on each run keep a previous install's paths out of the move step.
            mTmpFileList = new ArrayList<>();
            mVoiceFileList = new ArrayList<>();

            mCurLang = strings[0];
            mCurSpk = strings[1];

            // The paths must be derived exactly as DownloadTask derives them, or the zip will not
            // be found.
            initVoiceInstallDir(mCurLang); // Target Path Setting

            ZipInputStream srcZIS = null;
            try {
                File tmpInstallDir = new File(mTmpInstallDirPath);

                ArrayList<FileInputStream> zipSplitFileList = new ArrayList<FileInputStream>();
                // The same file name is opened for every part number; with MAX_SPLIT_COUNT 1 the
                // sequence holds a single stream. A missing file makes FileInputStream throw, and
                // the outer catch then returns -1.
                for (int i = 1; i <= MAX_SPLIT_COUNT; i++) {
                    final String srcZipSplitFileName = String.format(Locale.US, "/db_%s_%s_mini_20170421.zip", mValidLangCode, mValidSpkName);
                    File srcZipSplitFile = new File(tmpInstallDir + srcZipSplitFileName);
                    if (srcZipSplitFile.exists()) {
                        if (Constant.DEBUG) Log.d(TAG, "Split file found, " + srcZipSplitFile.getAbsolutePath());
                    }

                    FileInputStream srcZipSplitFIS = new FileInputStream(srcZipSplitFile);
                    zipSplitFileList.add(srcZipSplitFIS);
                }

                Enumeration<FileInputStream> zipSplitFiles = Collections.enumeration(zipSplitFileList);

                // SequenceInputStream reads the parts back to back, so the ZipInputStream sees
                // them as one continuous archive.
                SequenceInputStream srcSIS = new SequenceInputStream(zipSplitFiles);
                srcZIS = new ZipInputStream(srcSIS);
                ZipEntry entry = null;

                while ((entry = srcZIS.getNextEntry()) != null) {
                    String tmpFileName = entry.getName();
                    // The entry's top folder is dropped: "voice_dir/data/a.bin" becomes
                    // "/data/a.bin", which is appended to mDBDirPath. A name with no "/" gives
                    // indexOf -1, substring throws, and the outer catch returns -1.
                    String voiceFileName = tmpFileName.substring(tmpFileName.indexOf("/"), tmpFileName.length());
                    // Each entry must resolve inside both the temporary folder and the language
                    // folder. Names that leave them, such as "../x", are logged and skipped
                    // without being written.
                    if (!isInsideDir(mTmpInstallDirPath, mTmpInstallDirPath + "/" + tmpFileName)
                            || !isInsideDir(mDBDirPath, mDBDirPath + voiceFileName)) {
                        Log.e(TAG, "Invalid zip entry: " + tmpFileName);
                        srcZIS.closeEntry();
                        continue;
                    }
                    if (entry.isDirectory()) {
                        if (Constant.DEBUG) Log.d(TAG, "Dir, destName: " + tmpFileName);

                        // A directory entry is created in both places, so later file entries below
                        // it have a parent folder in each tree.
                        String tmpDirPath = String.format(Locale.US, "%s/%s", mTmpInstallDirPath, tmpFileName);
                        String voiceDirPath = String.format(Locale.US, "%s%s", mDBDirPath, voiceFileName);

                        if (Constant.DEBUG) Log.d(TAG, "tmpDirPath: " + tmpDirPath);
                        File tmpDir = new File(tmpDirPath);
                        if (!tmpDir.mkdirs())
                            Log.e(TAG, "Directory for extraction is already exists.");

                        if (Constant.DEBUG) Log.d(TAG, "voiceDirPath: " + voiceDirPath);
                        File voiceDir = new File(voiceDirPath);
                        if (!voiceDir.mkdirs())
                            Log.e(TAG, "Current voice directory is already exists.");
                    } else {
                        // getSize returns -1 when the entry header gives no size; the dialog
                        // maximum then truncates to 0.
                        long entrySize = entry.getSize();
                        publishProgress(SET_MAX, entrySize / 1024f + "");

                        if (Constant.DEBUG) Log.d(TAG, "File, destName: " + tmpFileName);

                        // The temporary copy keeps the full entry name, while the final path drops
                        // the top folder. For example, "voice_dir/data/a.bin" is written to
                        // tmp/voice_dir/data/a.bin and later moved to <lang>/data/a.bin.
                        String tmpFilePath = String.format(Locale.US, "%s/%s", mTmpInstallDirPath, tmpFileName);
                        String voiceFilePath = String.format(Locale.US, "%s%s", mDBDirPath, voiceFileName);

                        // 파일 압축 풀기
                        File tmpFile = new File(tmpFilePath);
                        // This constructor sits outside the inner try, so a missing parent folder
                        // or an unwritable path ends the whole extraction through the outer catch,
                        // returning -1.
                        FileOutputStream tmpFOS = new FileOutputStream(tmpFile);
                        OutputStream tmpOS = new BufferedOutputStream(tmpFOS);
                        try {
                            final byte[] rBuf = new byte[BUF_SIZE];

                            while (true) {
                                // Reads until the entry ends, when read returns -1. The
                                // ZipInputStream stops at the boundary of each entry, so this
                                // copies only the current file.
                                int wBufSize = srcZIS.read(rBuf, 0, BUF_SIZE);

                                if (wBufSize > -1) {
                                    tmpOS.write(rBuf, 0, wBufSize);

                                    if (!mIsCancelled) {
                                        continue;
                                    }
                                    else {
                                        break;
                                    }
                                } else
                                    break;
                            }

                            tmpOS.flush();

                            // Paths are recorded only after the copy loop finishes without an
                            // exception. A file that fails is reported and then left out of the
                            // move step.
                            mTmpFileList.add(tmpFilePath);
                            mVoiceFileList.add(voiceFilePath);
                        } catch (Exception e) {
                            SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            boolean mIsAgree = mPref.getBoolean("mIsAgree", false);
                            if(mIsAgree) {
                                Tracker t = ((SelvyTTSApp) getApplication()).getTracker(SelvyTTSApp.TrackerName.APP_TRACKER);
                                t.send(new HitBuilders.ExceptionBuilder()
                                        .setDescription(
                                                new StandardExceptionParser(mContext, null)
                                                        .getDescription(Thread.currentThread().getName(), e))
                                        .setFatal(false)
                                        .build());
                            }
                            e.printStackTrace();
                        } finally {
                            try {
                                // The temporary file is closed on every path, so a failed copy
                                // does not leave an open descriptor.
                                tmpOS.close();
                            } catch (Exception e) {
                                SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                boolean mIsAgree = mPref.getBoolean("mIsAgree", false);
                                if(mIsAgree) {
                                    Tracker t = ((SelvyTTSApp) getApplication()).getTracker(SelvyTTSApp.TrackerName.APP_TRACKER);
                                    t.send(new HitBuilders.ExceptionBuilder()
                                            .setDescription(
                                                    new StandardExceptionParser(mContext, null)
                                                            .getDescription(Thread.currentThread().getName(), e))
                                            .setFatal(false)
                                            .build());
                                }
                                e.printStackTrace();
                            }
                        }
                    }

                    // closeEntry skips any unread rest of the entry, so getNextEntry starts at the
                    // next header.
                    srcZIS.closeEntry();
                }

                if (Constant.DEBUG) Log.d(TAG, "Zip InputStream is closed");
                srcZIS.close();

                // Files are moved only after the whole archive has been read, so any exception
                // before this point leaves the language folder as it was.
                mvVoiceInstallDir(mTmpFileList, mVoiceFileList);

            } catch (Exception e) {
                SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                boolean mIsAgree = mPref.getBoolean("mIsAgree", false);
                if(mIsAgree) {
                    Tracker t = ((SelvyTTSApp) getApplication()).getTracker(SelvyTTSApp.TrackerName.APP_TRACKER);
                    t.send(new HitBuilders.ExceptionBuilder()
                            .setDescription(
                                    new StandardExceptionParser(mContext, null)
                                            .getDescription(Thread.currentThread().getName(), e))
                            .setFatal(false)
                            .build());
                }
                e.printStackTrace();
                try {
                    if (srcZIS != null)
                        srcZIS.close();
                } catch (IOException ie) {
                    ie.printStackTrace();
                }
                // -1 signals failure to onPostExecute; the success path returns null.
                return -1;
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);

            String key = values[0];
            String value = values[1];
            if (key.equals(SET_MAX)) {
                // The value is already in kilobytes, because doInBackground divides by 1024f; it
                // is truncated to int here.
                mUnzipPrg.setMax((int) Float.parseFloat(value));
            } else if (key.equals(SET_PRG)) {
                mUnzipPrg.setProgress((int) Float.parseFloat(value));
            }
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            isProgressFinished = true;

            dismissInvalidDialog(mUnzipPrg);

            // Extraction failed: nothing was moved into the voice folder.
            if (integer != null) {
                // The temporary folder is also removed on failure, so the next attempt starts from
                // an empty folder.
                deleteTmpVoiceInstallDir();
                showToast("Install Voice is failed.");
                return;
            }

            // Voices are refreshed first, so isSpkExists reflects the files that were just moved.
            TTSEngineHelper.refreshVoices();
            final VoiceInfo curVoiceInfo = TTSEngineHelper.getVoiceInfoByName(mCurSpk);
            final boolean isVoiceExists = curVoiceInfo.isSpkExists();
            if (isVoiceExists) {
                // The list is rebuilt for the activity's mCurLanguage, which the click that
                // started this install had set.
                setVoiceContentAdapter(mCurLanguage); // List Refresh
            }

            Log.i(TAG, "Language: " + mCurLanguage + ", Speaker: " + mCurSpk);

            // The preference key comes from the helper for the current language and is lower-cased
            // on both read and write. A speaker already stored there is kept.
            String prefKey = TTSEngineHelper.getVoiceInfo(mCurLanguage);
            if (prefKey != null) {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()); // SharedPreference 가져오기
                String prefSpk = pref.getString(prefKey.toLowerCase(), "");
                Log.i(TAG, "prefSpk: " + prefSpk);

                if (prefSpk.equalsIgnoreCase("")) { // 저장된 화자가 없을 경우, 설치한 화자로 저장
                    Log.i(TAG, "prefKey: " + prefKey.toLowerCase());

                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString(prefKey.toLowerCase(), mCurSpk);
                    editor.apply();
                }
            }

            // On success the temporary folder is removed as well; the moved files now live only in
            // the language folder.
            deleteTmpVoiceInstallDir();

            showToast("Install Voice is finished.");
        }

        /**
         * Uses the same derivation as DownloadTask, without the part scan. It reads mCurSpk with
         * no null check, so doInBackground must assign mCurSpk before calling it.
         */
        private void initVoiceInstallDir(String aLgCode) {
            if ((aLgCode != null) && !aLgCode.equals("")) {
                if (aLgCode.equals("kor"))
                    mValidLangCode = "ko_kr";
                else if (aLgCode.equals("enu"))
                    mValidLangCode = "en_us";
                else
                    mValidLangCode = aLgCode;

                mValidSpkName = mCurSpk.toLowerCase(Locale.US);

                mDBDirPath = Constant.VOICE_INSTALLATION_PATH + "/" + mValidLangCode; // default Dir 주소
                mTmpInstallDirPath = String.format(Locale.US, "%s/tmp_%s_%s", Constant.VOICE_INSTALLATION_PATH, mValidLangCode, mValidSpkName);
            }
            if (mDBDirPath.equals("")) {
                if (Constant.DEBUG) Log.e(TAG, "Voice Directory is not found.");
            } else {
                File mDBDir = new File(mDBDirPath);
                if (!mDBDir.mkdirs())
                    Log.e(TAG, "Current DB directory is already exists.");

                File tmpInstallDir = new File(mTmpInstallDirPath);
                if (!tmpInstallDir.mkdirs())
                    Log.e(TAG, "Directory for installation is already exists.");

                if (Constant.DEBUG) Log.d(TAG, "Voice Directory is found.");
            }
        }

        /**
         * Compares canonical paths, which resolve ".", ".." and symbolic links. Appending the
         * separator stops a sibling such as "/v/tmp_a_b2" from matching the base "/v/tmp_a_b".
         * getCanonicalPath can throw IOException, which the outer catch turns into -1.
         */
        private boolean isInsideDir(String aBaseDirPath, String aTargetPath) throws IOException {
            String basePath = new File(aBaseDirPath).getCanonicalPath();
            String targetPath = new File(aTargetPath).getCanonicalPath();
            return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
        }

        // 다른 인스톨 디렉토리에 있는 파일들을 메인 디렉토리로 이동
        private void mvVoiceInstallDir(ArrayList<String> srcFiles, ArrayList<String> destFiles) {
            // The pairs are matched by index, and the count comes from the source list; the two
            // lists always grow together in doInBackground.
            int voiceContentSize = srcFiles.size();

            for (int lop = 0; lop < voiceContentSize; lop++) {
                try {
                    String destFilePath = destFiles.get(lop);
                    File destFile = new File(destFilePath);

                    // A file already present at the destination is left as it is, and its
                    // temporary copy is deleted with the temporary folder afterwards.
                    if (!destFile.exists()) {
                        // The parent folder is everything before the last "/"; for example,
                        // ".../ko_kr/data/a.bin" gives ".../ko_kr/data".
                        String destDirPath = destFilePath.substring(0, destFilePath.lastIndexOf("/"));
                        File destDir = new File(destDirPath);
                        if (!destDir.mkdirs())
                            Log.e(TAG, "Target directory is already exists.");

                        // An empty target file is created first, then the temporary file is
                        // renamed onto that path. Failures of either step are only logged.
                        if (!destFile.createNewFile())
                            Log.e(TAG, "Target file is already exists.");

                        File srcFile = new File(srcFiles.get(lop));

                        if (!srcFile.renameTo(destFile))
                            Log.e(TAG, "Changing file name is failed.");
                    }
                } catch (Exception e) {
                    // A failure on one pair is reported and printed, and the loop goes on to the
                    // remaining files.
                    SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    boolean mIsAgree = mPref.getBoolean("mIsAgree", false);
                    if(mIsAgree) {
                        Tracker t = ((SelvyTTSApp) getApplication()).getTracker(SelvyTTSApp.TrackerName.APP_TRACKER);
                        t.send(new HitBuilders.ExceptionBuilder()
                                .setDescription(
                                        new StandardExceptionParser(mContext, null)
                                                .getDescription(Thread.currentThread().getName(), e))
                                .setFatal(false)
                                .build());
                    }
                    e.printStackTrace();
                }
            }
        }

        private void deleteTmpVoiceInstallDir() {
            // If the path was never derived, nothing is deleted and only a debug log is written.
            if (mTmpInstallDirPath.equals("")) {
                if (Constant.DEBUG) Log.e(TAG, "Voice Install Directory is not deleted.");
            } else {
                File tmpInstallDir = new File(mTmpInstallDirPath);
                if (tmpInstallDir.exists()) {
                    deleteDir(tmpInstallDir);
                }
                if (Constant.DEBUG) Log.d(TAG, "Voice Directory is deleted.");
            }
        }
    }

    /**
     * Deletes recursively. Each file is renamed to its own path followed by the current
     * millisecond count and then deleted, and subfolders are handled depth-first. Last, the folder
     * itself is renamed and deleted the same way. Rename and delete failures are only logged, so
     * any leftovers stay without an exception.
     */
    private void deleteDir(File aPath) {
        if (aPath.exists()) {
            for (File file : aPath.listFiles()) {
                if (Constant.DEBUG) Log.d(TAG, file.getAbsolutePath());
                if (file.isFile()) {
                    String delFilePath = file.getAbsolutePath() + System.currentTimeMillis();
                    File delFile = new File(delFilePath);
                    if (!file.renameTo(delFile))
                        Log.e(TAG, "Changing file name is failed.");

                    if (!delFile.delete())
                        Log.e(TAG, "Deleting file is failed.");
                } else if (file.isDirectory())
                    deleteDir(file);
            }

            String delDirPath = aPath.getAbsolutePath() + System.currentTimeMillis();
            File delDir = new File(delDirPath);
            if (!aPath.renameTo(delDir))
                Log.e(TAG, "Changing file name is failed.");

            if (!delDir.delete())
                Log.e(TAG, "Deleting file is failed.");
        }
    }

    /**
     * Acts only when the dialog exists, the activity is visible and the dialog is showing. While
     * the activity is hidden it does nothing, and onResume repeats the call on return.
     */
    private void dismissInvalidDialog(final ProgressDialog aProgressDialog) {
        if ((aProgressDialog != null) && isActivityVisible) {
            if (aProgressDialog.isShowing()) {
                aProgressDialog.dismiss();
            }
        }
    }

    /**
     * Acts only after doInstallVoiceTask has found a network. When a connectivity broadcast
     * arrives with no active network, the flag is cleared and the latest download task is
     * cancelled with interruption, so onCancelled runs instead of onPostExecute. A switch to
     * another active network leaves the download running.
     */
    private BroadcastReceiver mTTSConnStateSetVoiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mIsNetConn && intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                final ConnectivityManager mConnMng = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetInfo = mConnMng.getActiveNetworkInfo();
                if (activeNetInfo == null) {
                    mIsNetConn = false;
                    if (mDownloadTask != null) {
                        if (Constant.DEBUG) Log.e(TAG, "Network is not connected, Download task is dead.");
                        mDownloadTask.cancel(true);
                    }
                }
            }
        }
    };

    /**
     * 음성 목록을 위한 Adapter
     * item_voice_list.xml Layout 사용
     */
    private class VoiceListAdapter extends SetVoicePopupAdapter {
        /** Constructor */
        public VoiceListAdapter(Object[] aObject) { super(aObject); }

        /** Adapter에서 관리할 View 를 생성하는 함수 */
        @Override
        protected View getOwnView(final int aPos, View aConvertView, ViewGroup aParent) {
            // Binds the row for the speaker at aPos: flag, gender icon, variant name coloured by
            // gender, locale display name, and a download icon shown only when the voice is not
            // installed. A recycled view is reused when the list passes one.
            View mView;

            if (aConvertView == null)
                mView = getLayoutInflater().inflate(R.layout.item_voice_list, null);
            else
                mView = aConvertView;

            final String name = (String) getItem(aPos);
            if (name != null) {
                final VoiceInfo curVoiceInfo = TTSEngineHelper.getVoiceInfoByName(name);

                ImageView mFlagIcon = (ImageView) ViewHolder.get(mView, R.id.ic_flag);
                mFlagIcon.setImageResource(curVoiceInfo.getResFlag());

                int resGenderID = curVoiceInfo.getResGender();
                ImageView mGenderIcon = (ImageView) ViewHolder.get(mView, R.id.ic_gender);
                mGenderIcon.setImageResource(resGenderID);

                TextView voiceName = (TextView) ViewHolder.get(mView, R.id.voice_name); // 음성 이름
                voiceName.setText(curVoiceInfo.getVariant());
                // The male icon gives blue text, rgb(0, 120, 254); any other gender resource gives
                // pink, rgb(254, 0, 149). The same rule is repeated for unselected rows below.
                if (resGenderID == R.drawable.profile_icon_men) {
                    voiceName.setTextColor(Color.rgb(0, 120, 254));
                } else {
                    voiceName.setTextColor(Color.rgb(254, 0, 149));
                }

                TextView voiceLocale = (TextView) ViewHolder.get(mView, R.id.voice_locale);
                voiceLocale.setText(TTSEngineHelper.getLangDisplayName(curVoiceInfo.getLocaleCode()));

                ImageView voiceInstallBtn = (ImageView) ViewHolder.get(mView, R.id.ic_download);
                LinearLayout voiceInstallIcon = (LinearLayout) ViewHolder.get(mView, R.id.voice_install_icon_container);

                // The download icon's container is hidden for installed voices, so it can be
                // tapped only for voices that still need downloading.
                if (curVoiceInfo.isSpkExists()) // 음성 설치 유무 (자료 있는 경우)
                    voiceInstallIcon.setVisibility(View.GONE);
                else
                    voiceInstallIcon.setVisibility(View.VISIBLE);

                // A new listener is attached on each bind and captures this row's name and
                // VoiceInfo, so a recycled view always installs the voice it currently shows.
                voiceInstallIcon.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (Constant.DEBUG) Log.d(TAG, "Current Lang : " + mCurLanguage + ", Spk : " + name);
                        if (Constant.DEBUG) Log.d(TAG, TTSEngineHelper.getAvailableVoices().toString());
                        mCurLanguage = curVoiceInfo.getLocaleCode();
                        doInstallVoiceTask(mCurLanguage, name);
                    }
                });

                final Resources res = getResources();
                // A fresh theme from the app's resources is passed to getColor(int, Theme), the
                // overload Android added in API level 23.
                final Resources.Theme theme = res.newTheme();
                // Highlighting applies only once a row is selected. The selected row gets the
                // pressed background, focused text colours and the touched download icon; every
                // other row gets the normal background, its gender colour and the plain icon.
                if (getCurSelectPosition() >= 0) {
                    if (aPos == getCurSelectPosition()) {
                        mView.setBackgroundResource(R.color.popup_item_pressed);
                        voiceName.setTextColor(getResources().getColor(R.color.popup_text_focused, theme));
                        voiceLocale.setTextColor(getResources().getColor(R.color.popup_text_focused, theme));
                        voiceInstallBtn.setBackgroundResource(R.drawable.icon_download_btn_touch);
                    } else {
                        mView.setBackgroundResource(R.color.popup_item_normal);
                        if (resGenderID == R.drawable.profile_icon_men) {
                            voiceName.setTextColor(Color.rgb(0, 120, 254));
                        } else {
                            voiceName.setTextColor(Color.rgb(254, 0, 149));
                        }
                        voiceLocale.setTextColor(getResources().getColor(R.color.popup_item_color_selector, theme));
                        voiceInstallBtn.setBackgroundResource(R.drawable.icon_download_btn);
                    }
                }
            }

            // The same view object, filled or recycled, is returned to the ListView for display at
            // aPos.
            return mView;
        }
    }
}
