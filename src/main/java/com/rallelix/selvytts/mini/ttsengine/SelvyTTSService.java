/*
 * Implements an Android text-to-speech engine on top of a native library whose functions are the
 * PTTS_ methods. Each request's language, country and variant become a country and a speaker name.
 * When no variant is given, the speaker is read from default shared preferences under a
 * "lang-country" key; the same mapping is repeated in the availability check, in loading and in
 * synthesis. Synthesis sets rate and pitch, opens a 16 kHz mono 16-bit PCM stream on the callback
 * and hands the text to the native speak call. The stored callback and a volatile stop flag are
 * shared with samplesCallback, which forwards audio or ends the stream.
 */
package com.rallelix.selvytts.mini.ttsengine;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.os.Debug;
import android.preference.PreferenceManager;
import android.speech.tts.SynthesisCallback;
import android.speech.tts.SynthesisRequest;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeechService;
import android.util.Log;

import java.util.Date;

public class SelvyTTSService extends TextToSpeechService {

    private static final String TAG = "SelvyTTSService";
    /**
     * Sample rate passed to callback.start; the framework interprets every buffer forwarded by
     * samplesCallback at this rate.
     */
    private static final int DIOTTS_SAMPLING_RATE_HZ = 16000;

    /**
     * Set by onStop, which is not synchronized and so can run while a synchronized synthesis holds
     * the lock. Volatile makes the write visible to the thread reading it in samplesCallback,
     * which clears it after ending the stream.
     */
    private volatile boolean mStopRequested = false;
    /**
     * Callback of the latest synthesis, kept so samplesCallback and onDestroy can reach it after
     * onSynthesizeText has handed it to the native speak call.
     */
    private SynthesisCallback mCallback = null;

    @Override
    public void onCreate() {
        if (Constant.DEBUG) Log.d(TAG, "onCreate");
        if (Constant.ANDROID_OS_DEBUG)
            Debug.waitForDebugger();

        // The native engine is initialised first so that a default English (US) voice is loaded
        // before the base class finishes setting up the service.
        PTTS_Init();
        onLoadLanguage("eng", "USA", "");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        if (Constant.DEBUG) Log.d(TAG, "onDestroy");

        // Halts any speech in progress before the native engine is shut down, then ends the stream
        // of the last request so its client is not left waiting.
        PTTS_Stop();
        PTTS_Shutdown();
        if (mCallback != null) {
            mCallback.done();
        }
        super.onDestroy();
    }

    @Override
    protected String[] onGetLanguage() {
        // The native side supplies the language triple; the log line reads three entries, so it
        // expects at least that many.
        String[] languages = PTTS_GetLanguage();
        if (Constant.DEBUG)
            Log.d(TAG, "onGetLanguage(" + languages[0] + "," + languages[1] + "," + languages[2] + ")");
        return languages;
    }

    @Override
    protected int onIsLanguageAvailable(String lang, String country, String variant) {
        if (Constant.DEBUG)
            Log.d(TAG, "onIsLanguageAvailable(" + lang + "," + country + "," + variant + ")");

        String[] availableLanguages = Constant.getSupportLanguageISO3();
        String[] availableCountries = Constant.getSupportCountryISO3();
        boolean isSupported = false;


        // Both checks are case-insensitive membership tests. A null or empty language leaves
        // isSupported false, and the country is only checked when the language matched and a
        // country was given, so ("eng", "", "") passes on the language alone.
        if (lang != null && lang.length() > 0) {
            for (String availableLang : availableLanguages) {
                if (lang.equalsIgnoreCase(availableLang)) {
                    isSupported = true;
                    break;
                }
                isSupported = false;
            }
        }

        if (isSupported && country != null && country.length() > 0) {
            for (String availableCountry : availableCountries) {
                if (country.equalsIgnoreCase(availableCountry)) {
                    isSupported = true;
                    break;
                }
                isSupported = false;
            }
        }

        int result;
        if (!isSupported) {
            if (Constant.DEBUG) Log.e(TAG, "This request is not available.");
            result = TextToSpeech.LANG_NOT_SUPPORTED;
        } else {
            if (Constant.DEBUG) Log.i(TAG, "This request is available: " + lang + ", " + country + ", " + variant);
            String mCountry = null;
            String mSpeaker = null;

            // Without a variant, the country falls back to a per-language default and the speaker
            // comes from the matching preference. For example, "spa" gives country "mex" and the
            // speaker saved under "spa-mex", or empty if none was saved. With a variant, the
            // variant is taken as the speaker name and the country is used as given.
            if (variant == null || variant.equals("")) {
                if (country == null || country.equals("")) {
                    if (lang.equalsIgnoreCase("kor")) {
                        mCountry = "kor";
                    } else if (lang.equalsIgnoreCase("eng")) {
                        mCountry = "usa";
                    } else if (lang.equalsIgnoreCase("zho")) {
                        mCountry = "chn";
                    } else if (lang.equalsIgnoreCase("jpn")) {
                        mCountry = "jpn";
                    } else if (lang.equalsIgnoreCase("spa")) {
                        mCountry = "mex";
                    } else if (lang.equalsIgnoreCase("por")) {
                        mCountry = "bra";
                    } else if (lang.equalsIgnoreCase("fra")) {
                        mCountry = "can";
                    }
                } else {
                    mCountry = country.toLowerCase();
                }
                if (mCountry != null) {
                    String mSpkKey = String.format("%s-%s", lang, mCountry);
                    SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                    if (Constant.DEBUG) Log.d(TAG, "onIsLanguageAvailable(mPref), mSpkKey = " + mSpkKey);
                    mSpeaker = mPref.getString(mSpkKey, "");
                    if (Constant.DEBUG) Log.d(TAG, "onIsLanguageAvailable(mPref), mSpeaker = " + mSpeaker);
                }
            } else {
                mSpeaker = variant;
                mCountry = country;
            }

            if (Constant.DEBUG) Log.i(TAG, "before PTTS_IsLanguageAvailable: " + lang + ", " + mCountry + ", " + mSpeaker);

            // The native check receives the upper-cased country, so "usa" is sent as "USA".
            result = PTTS_IsLanguageAvailable(lang, mCountry.toUpperCase(), mSpeaker);

            if (Constant.DEBUG) Log.d(TAG, "onIsLanguageAvailable, result=" + Integer.toString(result));
            // When the caller asked for no variant, a full match is reported only as a
            // language-and-country match, since the speaker was filled in from preferences rather
            // than requested.
            if ((variant == null || variant.equals("")) && result == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE) {
                result = TextToSpeech.LANG_COUNTRY_AVAILABLE;
            }
        }
        return result;
    }

    /**
     * Synchronized with onSynthesizeText so a voice load never overlaps a synthesis, and any
     * speech in progress is stopped first. Country and speaker are resolved the same way as in
     * onIsLanguageAvailable.
     */
    @Override
    protected synchronized int onLoadLanguage(String lang, String country, String variant) {
        String mCountry = null;
        String mSpeaker = null;

        PTTS_Stop();
        if (Constant.DEBUG) Log.i(TAG, "onLoadLanguage(" + lang + "," + country + "," + variant + ")");

        if (variant == null || variant.equals("")) {
            if (country == null || country.equals("")) {
                if (lang.equalsIgnoreCase("kor")) {
                    mCountry = "kor";
                } else if (lang.equalsIgnoreCase("eng")) {
                    mCountry = "usa";
                } else if (lang.equalsIgnoreCase("zho")) {
                    mCountry = "chn";
                } else if (lang.equalsIgnoreCase("jpn")) {
                    mCountry = "jpn";
                } else if (lang.equalsIgnoreCase("spa")) {
                    mCountry = "mex";
                } else if (lang.equalsIgnoreCase("por")) {
                    mCountry = "bra";
                } else if (lang.equalsIgnoreCase("fra")) {
                    mCountry = "can";
                }
            } else {
                mCountry = country.toLowerCase();
            }
            if (mCountry != null) {
                String mSpkKey = String.format("%s-%s", lang, mCountry);
                SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                if (Constant.DEBUG) Log.d(TAG, "onLoadLanguage(mPref), mSpkKey = " + mSpkKey);
                mSpeaker = mPref.getString(mSpkKey, "");
                if (Constant.DEBUG) Log.d(TAG, "onLoadLanguage(mPref), mSpeaker = " + mSpeaker);
            }
        } else {
            mSpeaker = variant;
            mCountry = country;
        }

        if (Constant.DEBUG) Log.i(TAG, "before PTTS_LoadLanguage: " + lang + ", " + mCountry + ", " + mSpeaker);
        // Reports the language as available once the native load succeeds, and missing data when
        // it fails.
        if (PTTS_LoadLanguage(lang, mCountry.toUpperCase(), mSpeaker) != 0)
            return TextToSpeech.LANG_MISSING_DATA;
        return TextToSpeech.LANG_AVAILABLE;
    }

    @Override
    protected void onStop() {
        if (Constant.DEBUG) Log.d(TAG, "onStop");
        // The flag is set before the native stop so that the next samplesCallback ends the stream
        // even if more samples arrive.
        mStopRequested = true;
        PTTS_Stop();
    }

    /**
     * Holds the service lock for the whole request, including the native speak call, so loads and
     * other syntheses wait until it returns; only onStop, being unsynchronized, can cut in.
     */
    @Override
    protected synchronized void onSynthesizeText(SynthesisRequest request, SynthesisCallback callback) {
        String language = request.getLanguage(); // ISO 639-3 language code
        String country = request.getCountry(); // ISO 3166 country code
        String variant = request.getVariant(); // language variant
        String mCountry = null;
        String mSpeaker = null;

        Log.i(TAG, "onSynthesizeText request(" + language + "," + country + "," + variant + ")");
        int maxBufferSize = callback.getMaxBufferSize();
        if (Constant.DEBUG)
            Log.d(TAG, "max audio buffer size " + maxBufferSize);

        if (variant == null || variant.equals("")) {
            if (country == null || country.equals("")) {
                if (language.equalsIgnoreCase("kor")) {
                    mCountry = "kor";
                } else if (language.equalsIgnoreCase("eng")) {
                    mCountry = "usa";
                } else if (language.equalsIgnoreCase("zho")) {
                    mCountry = "chn";
                } else if (language.equalsIgnoreCase("jpn")) {
                    mCountry = "jpn";
                } else if (language.equalsIgnoreCase("spa")) {
                    mCountry = "mex";
                } else if (language.equalsIgnoreCase("por")) {
                    mCountry = "bra";
                } else if (language.equalsIgnoreCase("fra")) {
                    mCountry = "can";
                }
            } else {
                mCountry = country.toLowerCase();
            }
            if (mCountry != null) {
                String mSpkKey = String.format("%s-%s", language, mCountry);
                SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                if (Constant.DEBUG) Log.d(TAG, "onSynthesizeText, mSpkKey = " + mSpkKey);
                mSpeaker = mPref.getString(mSpkKey, "");
                if (Constant.DEBUG)
                    Log.d(TAG, "onSynthesizeText, mSpeaker = " + mSpeaker);
            }
        } else {
            mSpeaker = variant;
            mCountry = country;
        }

        if (Constant.DEBUG) Log.i(TAG, "before PTTS_LoadLanguage: " + language + ", " + mCountry + ", " + mSpeaker);
        // Unlike onLoadLanguage, this uses the native set call. A nonzero result reports an error
        // on the callback without starting the stream.
        int res = PTTS_SetLanguage(language, mCountry.toUpperCase(), mSpeaker);

        if (res == 0) {

            int ptts_pitch, ptts_speechRate;
            // Rate and pitch are clamped to the ranges sent to the engine, where 100 is the
            // framework's normal value. A rate of 700 becomes 500 and 30 becomes 50, a pitch of
            // 150 becomes 120, and values inside the range pass unchanged. Each is sent as a
            // decimal string.
            int speechRate = request.getSpeechRate();
            Log.i(TAG, "Rate " + speechRate);
            if (speechRate < 50)
                ptts_speechRate = 50;
            else if (speechRate > 500)
                ptts_speechRate = 500;
            else
                ptts_speechRate = speechRate;
            PTTS_SetProperty("rate", "" + ptts_speechRate);

            int pitch = request.getPitch();
            Log.i(TAG, "Pitch " + pitch);
            if (pitch < 80)
                ptts_pitch = 80;
            else if (pitch > 120)
                ptts_pitch = 120;
            else
                ptts_pitch = pitch;
            PTTS_SetProperty("pitch", "" + ptts_pitch);

            // Stored before the stream starts so samplesCallback can reach it while the native
            // speak call runs.
            mCallback = callback;

            // The stream has to be started before any audioAvailable call; the format given here
            // is 16-bit PCM, one channel, at DIOTTS_SAMPLING_RATE_HZ.
            callback.start(DIOTTS_SAMPLING_RATE_HZ, AudioFormat.ENCODING_PCM_16BIT, 1);

            // When the install-age check returns true, the voice is switched to a fixed English
            // speaker and a string resource is spoken instead of the request text.
            if (isTrialExpired()) {
                PTTS_SetLanguage("eng", "USA", "Sarah");
                PTTS_Speak(getText(R.string.dialog_msg_speak_trial_expired).toString(), callback);
            } else {
                PTTS_Speak(request.getText(), callback);
            }
        } else {
            if (Constant.DEBUG) Log.e(TAG, "PTTS_SetLanguage ERROR...");
            callback.error();
        }
    }

    /**
     * Forwards one buffer of audio, or ends the stream when the count is zero or negative or a
     * stop was requested. The flag is reset there so the next request does not end at once. The
     * count is used directly as the number of bytes to send from the start of the buffer.
     */
    private void samplesCallback(byte[] buff, long samples) {
        if (samples <= 0 || mStopRequested) {
            Log.i(TAG, "TTS Callback done!!");
            mCallback.done();
            mStopRequested = false;
        } else {
            mCallback.audioAvailable(buff, 0, (int) samples);
        }
    }

    /**
     * Reads the first-install time of a fixed package and counts whole days since then by integer
     * division. For example, 30.9 days counts as 30 and is not past the 30-day period, while 31
     * days is. Any exception, such as the package not being installed, leaves the result false.
     */
    private boolean isTrialExpired() {
        boolean retVal;
        long mFirstInstallTime, mSystemCurrentTime;
        long mTrialPeriodDate;
        int mTrialPeriod = 30;
        retVal = false;
        String mPackageName = "com.diotek.diotts.mini.ttsengine";
        PackageManager packageManager = getPackageManager();
        try {
            PackageInfo pInfo = packageManager.getPackageInfo(mPackageName, 0);
            mFirstInstallTime = pInfo.firstInstallTime;
            mSystemCurrentTime = System.currentTimeMillis();
            Date mFirstInstallDate = new Date(mFirstInstallTime);
            if (Constant.DEBUG)
                Log.d(TAG, "First Install: " + mFirstInstallDate);

            Date mSystemCurrentDate = new Date(mSystemCurrentTime);
            if (Constant.DEBUG)
                Log.d(TAG, "Current Date: " + mSystemCurrentDate);

            mTrialPeriodDate = (mSystemCurrentDate.getTime() - mFirstInstallDate.getTime()) / (1000 * 24 * 60 * 60);
            if (Constant.DEBUG)
                Log.d(TAG, "Trial period left: " + (mTrialPeriod - mTrialPeriodDate));

            if (mTrialPeriodDate > mTrialPeriod) {
                retVal = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }

    /* Methods to be included in PTTS dynamic lib */
    private native int PTTS_Init();

    private native int PTTS_Shutdown();

    private native int PTTS_SetLanguage(String lang, String country, String speaker);

    private native int PTTS_LoadLanguage(String lang, String country, String speaker);

    private native int PTTS_Speak(String text, SynthesisCallback cb);

    private native int PTTS_Stop();

    private native String[] PTTS_GetLanguage();

    private native int PTTS_SetProperty(String Key, String Data);

    private native int PTTS_IsLanguageAvailable(String lang, String country, String speaker);

    static {
        // Loads the native library when the class is first loaded, so the native PTTS_ methods are
        // bound before onCreate calls PTTS_Init.
        System.loadLibrary("pttsM-rallelix");
    }
}
