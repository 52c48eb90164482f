/*
 * Wraps an Android TextToSpeech instance bound to one engine package, plus a MediaPlayer for
 * bundled sample clips, behind static methods that share one set of fields. init records the
 * starting language and speaker, builds the flag table, and scans the voice installation directory
 * for config files to learn which language and speaker pairs are installed. It then builds the
 * speaker table, which marks each known speaker as installed or not, and only after that creates
 * the engine. Short codes such as "kor" become two-letter tags for the Voice built in play and
 * onInit, and three-letter tags for matching scan results; refreshVoices repeats the scan and the
 * table build.
 */
package com.rallelix.selvytts.mini.ttsengine.demo.wrapper;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.util.Log;

import com.rallelix.selvytts.mini.ttsengine.Constant;
import com.rallelix.selvytts.mini.ttsengine.R;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * All members are static, so a process has one engine, one player and one voice table; init must
 * run before any method that touches mTts or the tables.
 */
public class TTSEngineHelper {

    private static final String TAG = "SelvyTTSEngineHelper";

    /**
     * Applied to the engine only when play runs, so a change made while speaking takes effect on
     * the next utterance.
     */
    private static double mTTSSpeed = Constant.DEFAULT_CTRL_VALUE;
    private static double mTTSPitch = Constant.DEFAULT_CTRL_VALUE;

    /**
     * Held for the life of the process; it supplies the resource strings, the assets, the shared
     * preferences and the engine constructor.
     */
    private static Context mContext;
	
	/**
	 * One of the eight short codes used as keys throughout, for example "kor" or "en_gb"; any
	 * other value maps to empty ISO tags.
	 */
	private static String mCurLangCode = "";
    /**
     * Written by setLanguageISO2 just before a Voice is built, so these hold the tags of whichever
     * code was converted last.
     */
    private static String mCurLangCodeISO2;
    private static String mCurLangCountryISO2;
    /**
     * Written by setLanguageISO3; setVoiceInfoMap also uses these as scratch while it walks every
     * language, so after it returns they hold the last language it handled.
     */
    private static String mCurLangCodeISO3;
    private static String mCurLangCountryISO3;

    private static String mCurSpkName = "";

    private static TextToSpeech mTts;

    private static MediaPlayer mPlayer;

    /**
     * Speaker display names in table order, rebuilt from scratch by each setVoiceInfoMap call.
     */
    private static List<String> mSupportSpkNames;

    /**
     * Maps each short language code to its flag drawable id; filled once by initLanguageInfo.
     */
    private static HashMap<String, Integer> mLangResInfoMap;

    /**
     * Keyed by speaker display name, the same strings that mSupportSpkNames lists.
     */
    private static HashMap<String, VoiceInfo> mVoiceInfoMap;

    /**
     * Used as a set: keys are "lang3-country3-name", for example "kor-KOR-" followed by a speaker
     * name, and only true is ever stored.
     */
    private static HashMap<String, Boolean> mVoiceIsExistsMap;

    /**
     * The order matters: setVoiceInfoMap reads flag ids from mLangResInfoMap and installed flags
     * from mVoiceIsExistsMap, so both must be filled first. The engine binds asynchronously, and
     * its voice is set later in mOnInitListener.
     */
    public static void init(Context c, String langCode, String spkName) {
        mContext = c;
		mCurLangCode = langCode;
        mCurSpkName = spkName;

        initLanguageInfo();
        initVoiceIsExists();
        setVoiceInfoMap();

        if (Constant.DEBUG)
            Log.d(TAG, mVoiceIsExistsMap.toString());

        mTts = new TextToSpeech(c, mOnInitListener, Constant.TTS_ENGINE_PKG_NAME);
    }

    /**
     * Speech is stopped before shutdown; mTts keeps its reference afterwards, so init must run
     * again before further use.
     */
    public static void unInit() {
        if (isTTSSpeaking()) {
            mTts.stop();
        }

        mTts.shutdown();
    }

    private static void initLanguageInfo() {
        mLangResInfoMap = new HashMap<>();
        mLangResInfoMap.put("enu", R.drawable.enu);
        mLangResInfoMap.put("kor", R.drawable.kor);
        mLangResInfoMap.put("zh_cn", R.drawable.zh_cn);
        mLangResInfoMap.put("ja_jp", R.drawable.ja_jp);
        mLangResInfoMap.put("es_mx", R.drawable.mexico);
        mLangResInfoMap.put("en_gb", R.drawable.eng);
        mLangResInfoMap.put("pt_br", R.drawable.pob);
        mLangResInfoMap.put("fr_ca", R.drawable.frc);
    }

    /**
     * mkdirs returns false both when the directory already exists and when it cannot be made; the
     * scan runs either way, and a missing directory simply yields an empty map.
     */
    private static void initVoiceIsExists() {
        mVoiceIsExistsMap = new HashMap<>();

        File voiceDir = new File(Constant.VOICE_INSTALLATION_PATH);
        if (!voiceDir.mkdirs()) {
            Log.e(TAG, "Voice directory is already exists.");
        }

        try {
            searchVoices(voiceDir);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when the system default engine package equals Constant.TTS_ENGINE_PKG_NAME; the
     * user's default can differ from the engine this class binds to.
     */
    public static boolean isSetDefault() {
        boolean retVal = true;
        String controlService = mTts.getDefaultEngine();

        if (!controlService.equals(Constant.TTS_ENGINE_PKG_NAME)) {
            retVal = false;
        }

        return retVal;
    }
	
	/**
	 * Only the stored code changes; the engine voice is rebuilt from it on the next play call.
	 */
	public static void setTTSLanguage(String code) {
        if (Constant.DEBUG)
            Log.d(TAG, "setCurLanguage, " + code);
		
		mCurLangCode = code;
    }

    public static String getTTSLanguage() {
        return mCurLangCode;
    }

    /**
     * Returns the localized name for one of the eight codes and an empty string for any other
     * code.
     */
    public static String getLangDisplayName(String code) {
        String retStr = "";

        if (code.equals("enu")) {
            retStr = mContext.getString(R.string.lang_en_us);
        } else if (code.equals("ja_jp")) {
            retStr = mContext.getString(R.string.lang_ja_jp);
        } else if (code.equals("zh_cn")) {
            retStr = mContext.getString(R.string.lang_zh_cn);
        } else if (code.equals("kor")) {
            retStr = mContext.getString(R.string.lang_ko_kr);
        } else if (code.equals("es_mx")) {
            retStr = mContext.getString(R.string.lang_es_mx);
        } else if (code.equals("en_gb")) {
            retStr = mContext.getString(R.string.lang_en_gb);
        } else if (code.equals("pt_br")) {
            retStr = mContext.getString(R.string.lang_pt_br);
        } else if (code.equals("fr_ca")) {
            retStr = mContext.getString(R.string.lang_fr_ca);
        }

        return retStr;
    }

    /**
     * code must be one of the eight keys; for any other key, get returns null and unboxing it to
     * int throws NullPointerException.
     */
    public static int getLanguageFlagResId(String code) {
        return mLangResInfoMap.get(code);
    }

    /**
     * Any utterance in progress is cut off so the next play uses the new speaker; like the
     * language, the name is applied only when a Voice is next built.
     */
    public static void setTTSSpeaker(String name) {
        if(isTTSSpeaking()) {
            mTts.stop();
        }

        mCurSpkName = name;
    }
	
	public static String getCurSpeaker() {
        return mCurSpkName;
    }

    /**
     * The code argument is only logged: the table is rebuilt and every known speaker of every
     * language is returned, 17 names, with the Korean speakers first.
     */
    public static String[] getSupportSpeakerList(String code) {
        if (Constant.DEBUG)
            Log.d(TAG, "getSupportSpeakerList......" + code);

        setVoiceInfoMap();

        return mSupportSpkNames.toArray(new String[mSupportSpkNames.size()]);
    }

    /**
     * The flag ids are unboxed before the try block, so initLanguageInfo must have run. For each
     * language, setLanguageISO3 sets the scratch ISO3 fields, and each speaker's key is built as
     * ISO3 language, ISO3 country and display name, for example "eng-USA-" plus the name, then
     * looked up in mVoiceIsExistsMap. The lookup marks the speaker as installed only when a config
     * file declared that exact triple.
     */
    public static void setVoiceInfoMap() {
        final int ID_KO_KR_FLAG = mLangResInfoMap.get("kor");
        final int ID_EN_US_FLAG = mLangResInfoMap.get("enu");
        final int ID_ZH_CN_FLAG = mLangResInfoMap.get("zh_cn");
        final int ID_JA_JP_FLAG = mLangResInfoMap.get("ja_jp");
        final int ID_ES_MX_FLAG = mLangResInfoMap.get("es_mx");
        final int ID_EN_GB_FLAG = mLangResInfoMap.get("en_gb");
        final int ID_PT_BR_FLAG = mLangResInfoMap.get("pt_br");
        final int ID_FR_CA_FLAG = mLangResInfoMap.get("fr_ca");
        
        // Any exception, such as a missing string resource, is printed and the remaining speakers
        // are skipped, leaving both tables partly filled.
        try {
            mSupportSpkNames = new ArrayList<>();
            mVoiceInfoMap = new HashMap<>();

            String tmpLocale = "kor";
            setLanguageISO3(tmpLocale);

            String tmpName = mContext.getString(R.string.spk_yujin);
            String tmpKey = mCurLangCodeISO3 + "-" + mCurLangCountryISO3 + "-" + tmpName;
            // A null lookup means no scanned config file declared this language and speaker pair.
            boolean tmpExist = (mVoiceIsExistsMap.get(tmpKey) != null);
            mSupportSpkNames.add(tmpName);
            VoiceInfo tmpVoiceInfo = new VoiceInfo(tmpLocale, 0, ID_KO_KR_FLAG,
                    tmpName, 0, R.drawable.profile_icon_women,
                    mContext.getString(R.string.spk_desc_yujin),
                    mContext.getString(R.string.intro_main_yujin),
                    mContext.getString(R.string.intro_simple_yujin), tmpExist, Constant.VOICE_SIZE_MINI_YUJIN);
            mVoiceInfoMap.put(tmpName, tmpVoiceInfo);
            tmpName = mContext.getString(R.string.spk_minjun);
            tmpKey = mCurLangCodeISO3 + "-" + mCurLangCountryISO3 + "-" + tmpName;
            tmpExist = (mVoiceIsExistsMap.get(tmpKey) != null);
            mSupportSpkNames.add(tmpName);
            tmpVoiceInfo = new VoiceInfo(tmpLocale, 0, ID_KO_KR_FLAG,
                    tmpName, 1, R.drawable.profile_icon_men,
                    mContext.getString(R.string.spk_desc_minjun),
                    mContext.getString(R.string.intro_main_minjun),
                    mContext.getString(R.string.intro_simple_minjun), tmpExist, Constant.VOICE_SIZE_MINI_MINJUN);
            mVoiceInfoMap.put(tmpName, tmpVoiceInfo);
            tmpName = mContext.getString(R.string.spk_aram);
            tmpKey = mCurLangCodeISO3 + "-" + mCurLangCountryISO3 + "-" + tmpName;
            tmpExist = (mVoiceIsExistsMap.get(tmpKey) != null);
            mSupportSpkNames.add(tmpName);
            tmpVoiceInfo = new VoiceInfo(tmpLocale, 0, ID_KO_KR_FLAG,
                    tmpName, 2, R.drawable.profile_icon_women,
                    mContext.getString(R.string.spk_desc_aram),
                    mContext.getString(R.string.intro_main_aram),
                    mContext.getString(R.string.intro_simple_aram), tmpExist, Constant.VOICE_SIZE_MINI_ARAM);
            mVoiceInfoMap.put(tmpName, tmpVoiceInfo);
            tmpName = mContext.getString(R.string.spk_sujin);
            tmpKey = mCurLangCodeISO3 + "-" + mCurLangCountryISO3 + "-" + tmpName;
            tmpExist = (mVoiceIsExistsMap.get(tmpKey) != null);
            mSupportSpkNames.add(tmpName);
            tmpVoiceInfo = new VoiceInfo(tmpLocale, 0, ID_KO_KR_FLAG,
                    tmpName, 4, R.drawable.profile_icon_women,
                    mContext.getString(R.string.spk_desc_sujin),
                    mContext.getString(R.string.intro_main_sujin),
                    mContext.getString(R.string.intro_simple_sujin), tmpExist, Constant.VOICE_SIZE_MINI_SUJIN);
            mVoiceInfoMap.put(tmpName, tmpVoiceInfo);
            tmpName = mContext.getString(R.string.spk_maru);
            tmpKey = mCurLangCodeISO3 + "-" + mCurLangCountryISO3 + "-" + tmpName;
            tmpExist = (mVoiceIsExistsMap.get(tmpKey) != null);
            mSupportSpkNames.add(tmpName);
            tmpVoiceInfo = new VoiceInfo(tmpLocale, 0, ID_KO_KR_FLAG,
                    tmpName, 7, R.drawable.profile_icon_men,
                    mContext.getString(R.string.spk_desc_maru),
                    mContext.getString(R.string.intro_main_maru),
                    mContext.getString(R.string.intro_simple_maru), tmpExist, Constant.VOICE_SIZE_MINI_MARU);
            mVoiceInfoMap.put(tmpName, tmpVoiceInfo);
            tmpName = mContext.getString(R.string.spk_santa);
            tmpKey = mCurLangCodeISO3 + "-" + mCurLangCountryISO3 + "-" + tmpName;
            tmpExist = (mVoiceIsExistsMap.get(tmpKey) != null);
            mSupportSpkNames.add(tmpName);
            tmpVoiceInfo = new VoiceInfo(tmpLocale, 0, ID_KO_KR_FLAG,
                    tmpName, 9, R.drawable.profile_icon_men,
                    mContext.getString(R.string.spk_desc_santa),
                    mContext.getString(R.string.intro_main_santa),
                    mContext.getString(R.string.intro_simple_santa), tmpExist, Constant.VOICE_SIZE_MINI_SANTA);
            mVoiceInfoMap.put(tmpName, tmpVoiceInfo);
            tmpName = mContext.getString(R.string.spk_hyejin);
            tmpKey = mCurLangCodeISO3 + "-" + mCurLangCountryISO3 + "-" + tmpName;
            tmpExist = (mVoiceIsExistsMap.get(tmpKey) != null);
            mSupportSpkNames.add(tmpName);
            tmpVoiceInfo = new VoiceInfo(tmpLocale, 0, ID_KO_KR_FLAG,
                    tmpName, 10, R.drawable.profile_icon_women,
                    mContext.getString(R.string.spk_desc_hyejin),
                    mContext.getString(R.string.intro_main_hyejin),
                    mContext.getString(R.string.intro_simple_hyejin), tmpExist, Constant.VOICE_SIZE_MINI_HYEJIN);
            mVoiceInfoMap.put(tmpName, tmpVoiceInfo);

            // Each later language block repeats the same steps: switch the scratch ISO3 fields,
            // then register each speaker under the new prefix with its own flag.
            tmpLocale = "enu";
            setLanguageISO3(tmpLocale);

            tmpName = mContext.getString(R.string.spk_richard);
            tmpKey = mCurLangCodeISO3 + "-" + mCurLangCountryISO3 + "-" + tmpName;
            tmpExist = (mVoiceIsExistsMap.get(tmpKey) != null);
            mSupportSpkNames.add(tmpName);
            tmpVoiceInfo = new VoiceInfo(tmpLocale, 1, ID_EN_US_FLAG,
                    tmpName, 1, R.drawable.profile_icon_men,
                    mContext.getString(R.string.spk_desc_richard),
                    mContext.getString(R.string.intro_main_richard),
                    mContext.getString(R.string.intro_simple_richard), tmpExist, Constant.VOICE_SIZE_MINI_RICHARD);
            mVoiceInfoMap.put(tmpName, tmpVoiceInfo);
            tmpName = mContext.getString(R.string.spk_sarah);
            tmpKey = mCurLangCodeISO3 + "-" + mCurLangCountryISO3 + "-" + tmpName;
            tmpExist = (mVoiceIsExistsMap.get(tmpKey) != null);
            mSupportSpkNames.add(tmpName);
            tmpVoiceInfo = new VoiceInfo(tmpLocale, 1, ID_EN_US_FLAG,
                    tmpName, 4, R.drawable.profile_icon_women,
                    mContext.getString(R.string.spk_desc_sarah),
                    mContext.getString(R.string.intro_main_sarah),
                    mContext.getString(R.string.intro_simple_sarah), tmpExist, Constant.VOICE_SIZE_MINI_SARAH);
            mVoiceInfoMap.put(tmpName, tmpVoiceInfo);

            tmpLocale = "zh_cn";
            setLanguageISO3(tmpLocale);

            tmpName = mContext.getString(R.string.spk_xiaoling);
            tmpKey = mCurLangCodeISO3 + "-" + mCurLangCountryISO3 + "-" + tmpName;
            tmpExist = (mVoiceIsExistsMap.get(tmpKey) != null);
            mSupportSpkNames.add(tmpName);
            tmpVoiceInfo = new VoiceInfo(tmpLocale, 2, ID_ZH_CN_FLAG,
                    tmpName, 0, R.drawable.profile_icon_women,
                    mContext.getString(R.string.spk_desc_xiaoling),
                    mContext.getString(R.string.intro_main_xiaoling),
                    mContext.getString(R.string.intro_simple_xiaoling), tmpExist, Constant.VOICE_SIZE_MINI_XIAOLING);
            mVoiceInfoMap.put(tmpName, tmpVoiceInfo);
            tmpName = mContext.getString(R.string.spk_jiaoling);
            tmpKey = mCurLangCodeISO3 + "-" + mCurLangCountryISO3 + "-" + tmpName;
            tmpExist = (mVoiceIsExistsMap.get(tmpKey) != null);
            mSupportSpkNames.add(tmpName);
            tmpVoiceInfo = new VoiceInfo(tmpLocale, 2, ID_ZH_CN_FLAG,
                    tmpName, 1, R.drawable.profile_icon_men,
                    mContext.getString(R.string.spk_desc_jiaoling),
                    mContext.getString(R.string.intro_main_jiaoling),
                    mContext.getString(R.string.intro_simple_jiaoling), tmpExist, Constant.VOICE_SIZE_MINI_JIAOLING);
            mVoiceInfoMap.put(tmpName, tmpVoiceInfo);

            tmpLocale = "ja_jp";
            setLanguageISO3(tmpLocale);

            tmpName = mContext.getString(R.string.spk_eita);
            tmpKey = mCurLangCodeISO3 + "-" + mCurLangCountryISO3  + "-" + tmpName;
            tmpExist = (mVoiceIsExistsMap.get(tmpKey) != null);
            mSupportSpkNames.add(tmpName);
            tmpVoiceInfo = new VoiceInfo(tmpLocale, 3, ID_JA_JP_FLAG,
                    tmpName, 1, R.drawable.profile_icon_men,
                    mContext.getString(R.string.spk_desc_eita),
                    mContext.getString(R.string.intro_main_eita),
                    mContext.getString(R.string.intro_simple_eita), tmpExist, Constant.VOICE_SIZE_MINI_EITA);
            mVoiceInfoMap.put(tmpName, tmpVoiceInfo);
            tmpName = mContext.getString(R.string.spk_otoha);
            tmpKey = mCurLangCodeISO3 + "-" + mCurLangCountryISO3 + "-" + tmpName;
            tmpExist = (mVoiceIsExistsMap.get(tmpKey) != null);
            mSupportSpkNames.add(tmpName);
            tmpVoiceInfo = new VoiceInfo(tmpLocale, 3, ID_JA_JP_FLAG,
                    tmpName, 2, R.drawable.profile_icon_women,
                    mContext.getString(R.string.spk_desc_otoha),
                    mContext.getString(R.string.intro_main_otoha),
                    mContext.getString(R.string.intro_simple_otoha), tmpExist, Constant.VOICE_SIZE_MINI_OTOHA);
            mVoiceInfoMap.put(tmpName, tmpVoiceInfo);

            tmpLocale = "es_mx";
            setLanguageISO3(tmpLocale);

            tmpName = mContext.getString(R.string.spk_veronica);
            tmpKey = mCurLangCodeISO3 + "-" + mCurLangCountryISO3  + "-" + tmpName;
            tmpExist = (mVoiceIsExistsMap.get(tmpKey) != null);
            mSupportSpkNames.add(tmpName);
            tmpVoiceInfo = new VoiceInfo(tmpLocale, 4, ID_ES_MX_FLAG,
                    tmpName, 0, R.drawable.profile_icon_women,
                    mContext.getString(R.string.spk_desc_veronica),
                    mContext.getString(R.string.intro_main_veronica),
                    mContext.getString(R.string.intro_simple_veronica), tmpExist, Constant.VOICE_SIZE_MINI_VERONICA);
            mVoiceInfoMap.put(tmpName, tmpVoiceInfo);

            tmpLocale = "en_gb";
            setLanguageISO3(tmpLocale);

            tmpName = mContext.getString(R.string.spk_claire);
            tmpKey = mCurLangCodeISO3 + "-" + mCurLangCountryISO3  + "-" + tmpName;
            tmpExist = (mVoiceIsExistsMap.get(tmpKey) != null);
            mSupportSpkNames.add(tmpName);
            tmpVoiceInfo = new VoiceInfo(tmpLocale, 5, ID_EN_GB_FLAG,
                    tmpName, 0, R.drawable.profile_icon_women,
                    mContext.getString(R.string.spk_desc_claire),
                    mContext.getString(R.string.intro_main_claire),
                    mContext.getString(R.string.intro_simple_claire), tmpExist, Constant.VOICE_SIZE_MINI_CLAIRE);
            mVoiceInfoMap.put(tmpName, tmpVoiceInfo);

            tmpLocale = "pt_br";
            setLanguageISO3(tmpLocale);

            tmpName = mContext.getString(R.string.spk_monica);
            tmpKey = mCurLangCodeISO3 + "-" + mCurLangCountryISO3  + "-" + tmpName;
            tmpExist = (mVoiceIsExistsMap.get(tmpKey) != null);
            mSupportSpkNames.add(tmpName);
            tmpVoiceInfo = new VoiceInfo(tmpLocale, 6, ID_PT_BR_FLAG,
                    tmpName, 0, R.drawable.profile_icon_women,
                    mContext.getString(R.string.spk_desc_monica),
                    mContext.getString(R.string.intro_main_monica),
                    mContext.getString(R.string.intro_simple_monica), tmpExist, Constant.VOICE_SIZE_MINI_MONICA);
            mVoiceInfoMap.put(tmpName, tmpVoiceInfo);

            tmpLocale = "fr_ca";
            setLanguageISO3(tmpLocale);

            tmpName = mContext.getString(R.string.spk_estelle);
            tmpKey = mCurLangCodeISO3 + "-" + mCurLangCountryISO3  + "-" + tmpName;
            tmpExist = (mVoiceIsExistsMap.get(tmpKey) != null);
            mSupportSpkNames.add(tmpName);
            tmpVoiceInfo = new VoiceInfo(tmpLocale, 7, ID_FR_CA_FLAG,
                    tmpName, 0, R.drawable.profile_icon_women,
                    mContext.getString(R.string.spk_desc_estelle),
                    mContext.getString(R.string.intro_main_estelle),
                    mContext.getString(R.string.intro_simple_estelle), tmpExist, Constant.VOICE_SIZE_MINI_ESTELLE);
            mVoiceInfoMap.put(tmpName, tmpVoiceInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null for a name that the last table build did not register.
     */
    public static VoiceInfo getVoiceInfoByName(String spkName) {
        return mVoiceInfoMap.get(spkName);
    }
    /**
     * The same map instance is returned each time, and refreshVoices clears it in place, so a
     * caller holding it sees later scan results.
     */
    public static HashMap<String, Boolean> getAvailableVoices() {return mVoiceIsExistsMap;}

    /**
     * An empty string is returned when the table was never built or the name is unknown; in the
     * second case the NullPointerException is caught and printed.
     */
    public static String getMainExample(String spkName) {
        String retStr = "";

        if (mVoiceInfoMap != null) {
            VoiceInfo curVoiceInfo = getVoiceInfoByName(spkName);
            try {
                retStr = curVoiceInfo.getMainIntro();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        return retStr;
    }

    public static void setCurSpeed(double speed) {
        mTTSSpeed = speed;
    }

    public static void setCurPitch(double pitch) {
        mTTSPitch = pitch;
    }

    /**
     * False when no clip player exists, for example after stop has released it.
     */
    public static boolean isSimpleIntroPlaying() {
        return (mPlayer != null)? mPlayer.isPlaying() : false;
    }

    public static boolean isTTSSpeaking() {
        return mTts.isSpeaking();
    }

    /**
     * spkName must be registered in mVoiceInfoMap; only IOException is caught here. The ISO3
     * fields are set back to the current language because setVoiceInfoMap leaves them holding the
     * last language it processed.
     */
    public static void playSimpleIntro(String spkName) {
        setLanguageISO3(mCurLangCode);
        try {
            VoiceInfo curVoiceInfo = getVoiceInfoByName(spkName);
            String simpleIntroAssetName = curVoiceInfo.getSimpleIntro();

            // A player left from an earlier clip is released before it is replaced.
            if (mPlayer != null)
                mPlayer.release();
            mPlayer = new MediaPlayer();
            // Preparation runs asynchronously, so playback starts from this callback rather than
            // right after prepareAsync.
            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mPlayer.setLooping(false);
                    mPlayer.start();
                }
            });

            // At the end of the clip, stop releases the player and sets mPlayer to null, so
            // isSimpleIntroPlaying then returns false.
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stop();
                }
            });

            // The clip is read as a region of an asset descriptor, so the offset and length must
            // be passed along with the file descriptor.
            AssetFileDescriptor mAssetDescriptor = mContext.getAssets().openFd(simpleIntroAssetName);
            mPlayer.setDataSource(mAssetDescriptor.getFileDescriptor(), mAssetDescriptor.getStartOffset(), mAssetDescriptor.getLength());
            // The descriptor is closed right after setDataSource has taken its region.
            mAssetDescriptor.close();

            mPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /* Common Play function */
    public static void play(String inputText, UtteranceProgressListener listener) {
        // Speed and pitch are narrowed to float because the engine setters take float.
        mTts.setSpeechRate((float)mTTSSpeed);
        mTts.setPitch((float)mTTSPitch);
        mTts.setOnUtteranceProgressListener(listener);

        setLanguageISO2(mCurLangCode);

        // The speaker name is passed as the locale variant, and the voice name joins the same
        // three parts, for example "ko-KR-" plus the speaker name for "kor".
        Locale curLocale = new Locale(mCurLangCodeISO2, mCurLangCountryISO2, mCurSpkName);

        if (Constant.DEBUG)
            Log.d(TAG, "Current locale: " + curLocale.toLanguageTag());

        String voiceName = String.format(Locale.US, "%s-%s-%s", mCurLangCodeISO2, mCurLangCountryISO2, mCurSpkName);

        // No features are requested and no network connection is required.
        Log.e(TAG, "setVoice");
        Voice voice = new Voice(voiceName, curLocale, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, null);

        String voiceLanguage = voice.getLocale().getISO3Language();
        String voiceCountry = voice.getLocale().getISO3Country();
        String voiceVariant = voice.getLocale().getVariant();
        Log.e(TAG, "in play, voice.language= " + voiceLanguage);
        Log.e(TAG, "in play, voice.country= " + voiceCountry);
        Log.e(TAG, "in play, voice.variant= " + voiceVariant);

        // Variants outside the 5..8 character range are stored in preferences
        int variantLength = voiceVariant.length();
        // A Korean speaker whose name is four characters long gives the key "kor-kor": the ISO3
        // language of "ko" is "kor", and "KR" becomes "KOR", which is lower-cased. The variant is
        // stored under that key, and apply writes it without blocking.
        if((variantLength < 5) || (variantLength > 8)) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
            SharedPreferences.Editor edit = pref.edit();
            String key = String.format("%s-%s", voiceLanguage, voiceCountry.toLowerCase());
            edit.putString(key, voiceVariant);
            edit.apply();
        }

        // The voice is set on every play call, so changes to language or speaker made since the
        // last utterance are picked up here.
        mTts.setVoice(voice);

        // QUEUE_FLUSH drops anything still queued, and Constant.UTTERANCE is the id that the
        // progress listener receives.
        mTts.speak(inputText, TextToSpeech.QUEUE_FLUSH, null, Constant.UTTERANCE);
    }

    /**
     * The player is stopped while it is playing, and released and cleared whenever it is held,
     * also while preparing or after its clip has ended. TTS is stopped only while speaking.
     */
    public static void stop() {
        if (mPlayer != null) {
            if (mPlayer.isPlaying())
                mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }

        if (mTts.isSpeaking()) {
            mTts.stop();
        }
    }

    /**
     * Runs once the engine has bound after the constructor call in init. It builds the Voice from
     * the same language, country and speaker parts that play uses, so the first utterance and this
     * set-up agree.
     */
    private static TextToSpeech.OnInitListener mOnInitListener = new TextToSpeech.OnInitListener() {
        @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
        @Override
        public void onInit(int status) {
            if (status == TextToSpeech.SUCCESS) {
                setLanguageISO2(mCurLangCode);

                Locale loc = new Locale(mCurLangCodeISO2, mCurLangCountryISO2, mCurSpkName);

                String voiceName = String.format(Locale.US, "%s-%s-%s", mCurLangCodeISO2, mCurLangCountryISO2, mCurSpkName);

                Voice tmp = new Voice(voiceName, loc, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, null);

                // Check the result code of setting the language
                int mRes = mTts.setVoice(tmp);
                if (Constant.DEBUG)
                    Log.d(TAG, "setLanguage result=" + mRes);
                // Each result is only logged; no case changes state or retries, and initialization
                // proceeds the same way.
                switch (mRes) {
                    case TextToSpeech.LANG_NOT_SUPPORTED:
                        Log.e(TAG, loc.toString() + ": LANG_NOT_SUPPORTED");
                        break;
                    case TextToSpeech.LANG_MISSING_DATA:
                        Log.e(TAG, loc.toString() + ": LANG_MISSING_DATA");
                        break;
                    case TextToSpeech.LANG_AVAILABLE:
                        Log.i(TAG, loc.toString() + ": LANG_AVAILABLE");
                        break;
                    case TextToSpeech.LANG_COUNTRY_AVAILABLE:
                        Log.i(TAG, loc.toString() + ": LANG_COUNTRY_AVAILABLE");
                        break;
                    case TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE:
                        Log.i(TAG, loc.toString() + ": LANG_COUNTRY_VAR_AVAILABLE");
                        break;
                    default:
                        break;
                }

                Log.i(TAG, "TTS initialization is success.");

                // Default Language & Speaker Setting
                setTTSLanguage(mCurLangCode);

                // setTTSSpeaker also stops any speech already in progress before storing the name
                // again.
                setTTSSpeaker(mCurSpkName);
            } else {
                Log.e(TAG, "Could not initialize TextToSpeech.");
            }
        }
    };

    /**
     * Maps a short code to two-letter language and country tags, for example "pt_br" to "pt" and
     * "BR"; any other code gives empty strings, so the built Locale has an empty language and
     * country.
     */
    private static void setLanguageISO2(String langcode) {
        if (langcode.equals("enu")) {
            mCurLangCodeISO2 = "en";
            mCurLangCountryISO2 = "US";
        } else if (langcode.equals("ja_jp")) {
            mCurLangCodeISO2 = "ja";
            mCurLangCountryISO2 = "JP";
        } else if (langcode.equals("zh_cn")) {
            mCurLangCodeISO2 = "zh";
            mCurLangCountryISO2 = "CN";
        } else if (langcode.equals("kor")) {
            mCurLangCodeISO2 = "ko";
            mCurLangCountryISO2 = "KR";
        } else if (langcode.equals("es_mx")) {
            mCurLangCodeISO2 = "es";
            mCurLangCountryISO2 = "MX";
        } else if (langcode.equals("en_gb")) {
            mCurLangCodeISO2 = "en";
            mCurLangCountryISO2 = "GB";
        } else if (langcode.equals("pt_br")) {
            mCurLangCodeISO2 = "pt";
            mCurLangCountryISO2 = "BR";
        } else if (langcode.equals("fr_ca")) {
            mCurLangCodeISO2 = "fr";
            mCurLangCountryISO2 = "CA";
        } else {
            mCurLangCodeISO2 = "";
            mCurLangCountryISO2 = "";
        }
    }

    /**
     * Maps a short code to three-letter tags in the same "eng-USA" form that getVoiceInfo returns,
     * so scan keys and table keys compare equal; any other code gives empty strings.
     */
    private static void setLanguageISO3(String langcode) {
        if (langcode.equals("enu")) {
            mCurLangCodeISO3 = "eng";
            mCurLangCountryISO3 = "USA";
        } else if (langcode.equals("ja_jp")) {
            mCurLangCodeISO3 = "jpn";
            mCurLangCountryISO3 = "JPN";
        } else if (langcode.equals("zh_cn")) {
            mCurLangCodeISO3 = "zho";
            mCurLangCountryISO3 = "CHN";
        } else if (langcode.equals("kor")) {
            mCurLangCodeISO3 = "kor";
            mCurLangCountryISO3 = "KOR";
        } else if (langcode.equals("es_mx")) {
            mCurLangCodeISO3 = "spa";
            mCurLangCountryISO3 = "MEX";
        } else if (langcode.equals("en_gb")) {
            mCurLangCodeISO3 = "eng";
            mCurLangCountryISO3 = "GBR";
        } else if (langcode.equals("pt_br")) {
            mCurLangCodeISO3 = "por";
            mCurLangCountryISO3 = "BRA";
        } else if (langcode.equals("fr_ca")) {
            mCurLangCodeISO3 = "fra";
            mCurLangCountryISO3 = "CAN";
        } else {
            mCurLangCodeISO3 = "";
            mCurLangCountryISO3 = "";
        }
    }

    /**
     * Clearing the existing map, rather than replacing it, keeps references from
     * getAvailableVoices current. The table is then rebuilt so that each speaker's installed flag
     * reflects the new scan.
     */
    public static void refreshVoices() {
        if(mVoiceIsExistsMap != null) {
            mVoiceIsExistsMap.clear();
        }

        File voiceDir = new File(Constant.VOICE_INSTALLATION_PATH);
        if (!voiceDir.mkdirs()) {
            Log.e(TAG, "Voice directory is already exists.");
        }

        try {
            searchVoices(voiceDir);
        } catch (Exception e) {
            e.printStackTrace();
        }

        setVoiceInfoMap();
    }

    // read voice information.
    private static void searchVoices(File dir) throws IOException {
        // Walks the tree depth first and skips entries whose names start with a dot. Any file
        // whose absolute path contains "config." is parsed, which includes every file below a
        // directory whose name contains that text.
        if (dir.exists()) {
            if (dir.isDirectory()) {
                String[] subDirs = dir.list();
                if (subDirs != null) {
                    for (String subDir : subDirs) {
                        if (!subDir.startsWith(".")) {
                            searchVoices(new File(dir, subDir));
                        }
                    }
                }
            } else {
                // check file.
                if (dir.getAbsolutePath().contains("config.")) {
                    ArrayList<String> strLines = readLines(dir.getAbsolutePath());

                    String langCountry = null;
                    String speaker = null;

                    for (String strLine : strLines) {
                        if (dir.getAbsolutePath().contains("config.")) {
                            // A line is split on tabs, and its last field is taken as the value,
                            // so a line without tabs yields the keyword itself as the value.
                            String[] params = strLine.split("\t");

                            if(params[0].equalsIgnoreCase("LANGUAGE")) {
                                // An unrecognized language value gives null; a later LANGUAGE or
                                // NAME line in the same file replaces an earlier one.
                                langCountry = getVoiceInfo(params[params.length-1]);
                            }
                            if (params[0].equalsIgnoreCase("NAME")) {
                                speaker = params[params.length-1];
                            }
                        }
                    }

                    // A file that lacks either field, or names an unknown language, adds no entry.
                    // For example, LANGUAGE set to "ko-KR" and NAME set to a speaker name give the
                    // key "kor-KOR-" plus that name.
                    if ((langCountry != null) && (speaker != null)) {
                        String voiceInfo = langCountry + "-" + speaker;

                        if (mVoiceIsExistsMap.get(voiceInfo) == null) {
                            mVoiceIsExistsMap.put(voiceInfo, true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads the whole file as UTF-8 with a 1024-character buffer. A read error part-way through is
     * printed and the lines read so far are returned, and the finally block closes the streams in
     * both cases.
     */
    private static ArrayList<String> readLines(String fileString) throws IOException {
        ArrayList<String> strLines = new ArrayList<>();

        FileInputStream fstream = new FileInputStream(fileString);
        DataInputStream in = new DataInputStream(fstream);
        BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"), 1024);

        try {
            String strLine;
            while ((strLine = br.readLine()) != null) {
                strLines.add(strLine);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            br.close();
            in.close();
            fstream.close();
        }

        return strLines;
    }

    /**
     * Double quotes are stripped first and the match ignores case, so "\"en-US\"" and "EN_us" both
     * give "eng-USA"; any value not listed returns null.
     */
    public static String getVoiceInfo(String lang) {
        String retString = null;

        String langCleaned = lang.replace("\"", "");

        if (Constant.DEBUG)
            Log.d(TAG, langCleaned);

        if( langCleaned.equalsIgnoreCase("USEnglish") || langCleaned.equalsIgnoreCase("enu") || langCleaned.equalsIgnoreCase("en-US") || langCleaned.equalsIgnoreCase("en_US") ) {
            retString = "eng-USA";
        } else if ( langCleaned.equalsIgnoreCase("Japanese") || langCleaned.equalsIgnoreCase("ja-JP") || langCleaned.equalsIgnoreCase("ja_JP") ) {
            retString = "jpn-JPN";

        } else if ( langCleaned.equalsIgnoreCase("MandarinChinese") || langCleaned.equalsIgnoreCase("Chinese") || langCleaned.equalsIgnoreCase("zh-CN") || langCleaned.equalsIgnoreCase("zh_CN") ) {
            retString = "zho-CHN";
        } else if ( langCleaned.equalsIgnoreCase("USSpanish") || langCleaned.equalsIgnoreCase("es-MX") || langCleaned.equalsIgnoreCase("es_MX") ) {
            retString = "spa-MEX";

        } else if ( langCleaned.equalsIgnoreCase("Korean") || langCleaned.equalsIgnoreCase("kor") || langCleaned.equalsIgnoreCase("ko-KR") || langCleaned.equalsIgnoreCase("ko_KR") ) {
            retString = "kor-KOR";
        } else if ( langCleaned.equalsIgnoreCase("en-GB") || langCleaned.equalsIgnoreCase("en_gb") ) {
            retString = "eng-GBR";
        } else if ( langCleaned.equalsIgnoreCase("pt-BR") || langCleaned.equalsIgnoreCase("pt_br") ) {
            retString = "por-BRA";
        } else if ( langCleaned.equalsIgnoreCase("fr-CA") || langCleaned.equalsIgnoreCase("fr_ca") ) {
            retString = "fra-CAN";
        }

        return retString;
    }
}
