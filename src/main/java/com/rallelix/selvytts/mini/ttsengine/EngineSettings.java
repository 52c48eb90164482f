/*
 * Settings screen of the speech engine that lets the user pick a speaker for each supported
 * locale. onCreate walks the voice installation directory and fills mInstalledVoices with entries
 * such as "eng-USA_voice1" before it creates the TextToSpeech client. The preference list is built
 * only when that client calls onInit, because building it calls mTts.setLanguage. Each row is
 * keyed by the lower-cased locale, e.g. "eng-usa", and the same key stores the chosen speaker in
 * the default SharedPreferences and finds the row again in onActivityResult. Tapping a row opens
 * the speaker-picker intent, and its reply sets the voice, updates the row and saves the choice.
 */
package com.rallelix.selvytts.mini.ttsengine;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Debug;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Serves as its own TextToSpeech init listener and as the click listener of every locale row.
 */
public class EngineSettings extends PreferenceActivity implements TextToSpeech.OnInitListener,
        Preference.OnPreferenceClickListener {
    private static final String TAG = "EngineSettings";
    /**
     * Request code that onActivityResult checks to recognise the speaker picker's reply.
     */
    private static final int REQ_SPEAKER = 0x0000;

    /**
     * Entries of the form "language-COUNTRY_speaker" built by searchVoices, which skips exact
     * duplicates; the whole list is also passed to the speaker picker.
     */
    private ArrayList<String> mInstalledVoices = new ArrayList<String>();
    private TextToSpeech mTts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Constant.ANDROID_OS_DEBUG)  Debug.waitForDebugger();

        File dir = new File(Constant.VOICE_INSTALLATION_PATH);
        if (Constant.DEBUG) Log.d(TAG, "search Voices");
        // The scan runs synchronously, so the list is complete before onInit reads it. An
        // IOException from a config file stops the rest of the scan, but the screen still opens
        // with the voices found so far.
        try {
            searchVoices(dir);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (Constant.DEBUG) Log.d(TAG, "search Voices done");
        if (Constant.DEBUG) Log.d(TAG, mInstalledVoices.toString());
        // Construction starts the engine connection; onInit arrives later and builds the screen.
        mTts = new TextToSpeech(EngineSettings.this, EngineSettings.this);

    }

    @Override
    protected void onDestroy() {
        // Releases the engine connection created in onCreate.
        mTts.stop();
        mTts.shutdown();
        if (Constant.DEBUG) Log.d(TAG, "onDestroy...");
        super.onDestroy();
    }

    /**
     * Maps a LANGUAGE value from a voice config file to the "iso3language-ISO3COUNTRY" code used
     * in mInstalledVoices, ignoring case. For example, "\"ja-JP\"" loses its quotes and returns
     * "jpn-JPN". Unknown values give null, which searchVoices treats as no language found.
     */
    public String getVoiceInfo(String lang) throws IOException {
        lang = lang.replace("\"", "");
        if (Constant.DEBUG) Log.d(TAG, lang);
        if (lang.equalsIgnoreCase("USEnglish") || lang.equalsIgnoreCase("EN-US")) {
            return "eng-USA";
        } else if ( lang.equalsIgnoreCase("Japanese") || lang.equalsIgnoreCase("ja-JP") ) {
            return "jpn-JPN";
        } else if ( lang.equalsIgnoreCase("MandarinChinese")
                    || lang.equalsIgnoreCase("Chinese") || lang.equalsIgnoreCase("ZH-CN") ) {
            return "zho-CHN";
        } else if ( lang.equalsIgnoreCase("USSpanish") || lang.equalsIgnoreCase("es-MX") ) {
            return "spa-MEX";
        } else if ( lang.equalsIgnoreCase("Korean") || lang.equalsIgnoreCase("ko-KR") ) {
            return "kor-KOR";
        } else if ( lang.equalsIgnoreCase("en-GB") || lang.equalsIgnoreCase("en_gb") ) {
            return "eng-GBR";
        } else if ( lang.equalsIgnoreCase("pt-BR") || lang.equalsIgnoreCase("pt_br") ) {
            return "por-BRA";
        } else if ( lang.equalsIgnoreCase("fr-CA") || lang.equalsIgnoreCase("fr_ca") ) {
            return "fra-CAN";
        }

        return null;
    }

    /**
     * Turns the three-letter language returned by the speaker picker into the two-letter form used
     * by the Locale and the voice name, e.g. "fra" to "fr"; any other input gives null.
     */
    public String convertLanguageISO3toISO2(String lang) {
        if (lang.equalsIgnoreCase("kor")) {
            return "ko";
        } else if (lang.equalsIgnoreCase("eng")) {
            return "en";
        } else if (lang.equalsIgnoreCase("zho")) {
            return "zh";
        } else if (lang.equalsIgnoreCase("jpn")) {
            return "ja";
        } else if (lang.equalsIgnoreCase("spa")) {
            return "es";
        } else if (lang.equalsIgnoreCase("por")) {
            return "pt";
        } else if (lang.equalsIgnoreCase("fra")) {
            return "fr";
        }
        return null;
    }

    /**
     * Same mapping for countries, e.g. "CAN" to "CA"; unknown codes give null.
     */
    public String convertCountryISO3toISO2(String lang) {
        if (lang.equalsIgnoreCase("KOR")) {
            return "KR";
        } else if (lang.equalsIgnoreCase("USA")) {
            return "US";
        } else if (lang.equalsIgnoreCase("CHN")) {
            return "CN";
        } else if (lang.equalsIgnoreCase("JPN")) {
            return "JP";
        } else if (lang.equalsIgnoreCase("MEX")) {
            return "MX";
        } else if (lang.equalsIgnoreCase("GBR")) {
            return "GB";
        } else if (lang.equalsIgnoreCase("BRA")) {
            return "BR";
        } else if (lang.equalsIgnoreCase("CAN")) {
            return "CA";
        }
        return null;
    }

    /**
     * Builds one row for each supported locale that has a matching installed voice. It is called
     * from onInit because it needs a ready mTts.
     */
    private PreferenceScreen createPreferenceHierarchy() throws IOException {

        // Root
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);

        String[] mlocalelist = Constant.getSupportLocale();
        for(String locale: mlocalelist){
            PreferenceScreen intentPref = getPreferenceManager().createPreferenceScreen(this);
            // Supported locales look like "eng-USA". The split needs the hyphen, and its two parts
            // become the Locale language and country.
            String[] temp = locale.split("-");
            String language = temp[0];
            String country = temp[1];

            for (String voice : mInstalledVoices) {
                // "eng-USA_voice1" splits into the code "eng-USA" and the speaker "voice1"; the
                // code is compared with the locale ignoring case.
                String[] temp2 = voice.split("_");
                String code = temp2[0];
                String curSpeaker = temp2[1];

                if (code.equalsIgnoreCase(locale)) {
                    SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
                    // Reads the saved speaker for this locale, keyed by the lower-cased locale
                    // such as "eng-usa". An empty value means nothing is saved yet, so the
                    // installed speaker is used.
                    String prefSpeaker = mPref.getString(locale.toLowerCase(), "");

                    if(Constant.DEBUG) Log.e(TAG, "Init list, code= "+ locale +", curSpeaker= "+ curSpeaker +", prefSpeaker= "+ prefSpeaker);
                    if (prefSpeaker.equalsIgnoreCase("")) {
                        prefSpeaker = curSpeaker;
                    }

                    // The speaker travels in the Locale variant, so setLanguage asks the engine
                    // for that exact speaker.
                    Locale mLocale = new Locale(language, country, prefSpeaker);
                    int setResult = mTts.setLanguage(mLocale);
                    if (Constant.DEBUG) Log.i(TAG, "setLanguage result= "+ setResult);
                    // Non-negative results are the LANG_AVAILABLE family. Only then is the speaker
                    // stored, so the first visit saves a default for the locale.
                    if (setResult >= 0) {
                        SharedPreferences.Editor edit = mPref.edit();
                        edit.putString(locale.toLowerCase(), prefSpeaker);
                        edit.apply();
                    }
                    intentPref.setKey(locale.toLowerCase());
                    intentPref.setTitle(String.format("%s(%s)",
                            mLocale.getDisplayLanguage(), mLocale.getDisplayCountry()));
                    // The summary shows the speaker, and onPreferenceClick reads it back as the
                    // current speaker.
                    intentPref.setSummary(prefSpeaker);
                    intentPref.setOnPreferenceClickListener(this);
                    root.addPreference(intentPref);
                }
            }
        }
        return root;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Only keyed rows, the locale rows built above, launch the picker. The extras carry the
        // row key, the shown speaker and every installed voice.
        if (preference.hasKey()) {
            String lang = preference.getKey();
            String curSpeaker = (String) preference.getSummary();
            Intent i = new Intent();
            i.setAction("android.speech.diohts.engine.SPEAKER");
            i.putExtra("Locale", lang);
            i.putExtra("Speaker", curSpeaker);
            i.putStringArrayListExtra("Speakers", mInstalledVoices);
            startActivityForResult(i, REQ_SPEAKER);
        }
        // Returning false leaves the click unconsumed.
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picker returns a three-letter "language" and "country" plus a "speaker". Trace:
        // "eng", "USA" and "voice1" give a Locale en_US with variant "voice1", the voice name
        // "en-US-voice1" and the row key "eng-usa".
        if (resultCode == RESULT_OK && requestCode == REQ_SPEAKER) {
            String language= data.getStringExtra("language");
            String language_ISO2 = convertLanguageISO3toISO2(language);
            String country = data.getStringExtra("country");
            String country_ISO2 = convertCountryISO3toISO2(country);
            String speaker = data.getStringExtra("speaker");
            String mVoiceName = String.format("%s-%s-%s", language_ISO2, country_ISO2, speaker);
            Locale mLocale =  new Locale(language_ISO2, country_ISO2, speaker);
            if (Constant.DEBUG) Log.d(TAG, "onActivityResult, Language= "+ language +", Country= "+ country +", Speaker= "+ speaker);

            // Built in the same lower-cased form as the row keys, so findPreference finds the row
            // that started the picker.
            String code = String.format("%s-%s", language, country.toLowerCase());
            // The speaker name travels as the locale variant.
            Voice mVoice = new Voice(mVoiceName, mLocale, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, null);

            String voiceLang = mVoice.getLocale().getISO3Language();
            String voiceCon = mVoice.getLocale().getISO3Country();
            String voiceVar = mVoice.getLocale().getVariant();

            Log.e(TAG, "in play, voice.language= "+ voiceLang);
            Log.e(TAG, "in play, voice.country= "+ voiceCon);
            Log.e(TAG, "in play, voice.variant= "+ voiceVar);

            // Speaker names shorter than 5 or longer than 8 characters are written here at once
            // under the ISO3 key, e.g. "eng-usa", whatever setVoice later returns. Names of 5 to 8
            // characters are saved only by the block after a successful setVoice.
            int lengthVar = voiceVar.length();
            if (lengthVar<5 || lengthVar>8) {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
                SharedPreferences.Editor edit = pref.edit();
                String key = String.format("%s-%s",voiceLang, voiceCon.toLowerCase());
                edit.putString(key, voiceVar);

                edit.commit();
            }

            PreferenceScreen mCurrentPref = (PreferenceScreen)findPreference(code);
            Log.e(TAG, "onActivityResult, mCurrentPref.getSummary: "+ mCurrentPref.getSummary().toString());
            // The row shows the new speaker even if setVoice below fails.
            mCurrentPref.setSummary(speaker);

            // setVoice returns SUCCESS (0) or ERROR (-1), and the choice is stored only on
            // success.
            if (mTts.setVoice(mVoice) >= 0) {
                if (Constant.DEBUG) Log.d(TAG, "selected voice: "+speaker);

                SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
                SharedPreferences.Editor edit = mPref.edit();
                edit.putString(code, speaker);

                edit.apply();
                if (Constant.DEBUG) Log.d(TAG, code+ " preference voice: "+ mPref.getString(code, ""));
            }

        }
    }

    /**
     * Runs once the engine connection is set up. status is not checked, so the screen is built
     * either way.
     */
    @Override
    public void onInit(int status) {
        if (Constant.DEBUG) Log.d(TAG, "TTS onInit!!!");
        try {
            setPreferenceScreen(createPreferenceHierarchy());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Adds a single menu entry; onOptionsItemSelected opens the license action for whichever
        // item is selected.
        menu.add(getString(R.string.License_Title));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i = new Intent();
        i.setAction("android.speech.diohts.engine.LICENSE");
        startActivity(i);

        return true;
    }

    /**
     * Walks dir depth-first and skips names that start with ".". Every file whose absolute path
     * contains "config." anywhere, even in a parent directory name, is read as a voice config. A
     * missing path adds nothing.
     */
    public void searchVoices(File dir) throws IOException {

        if (Constant.DEBUG) Log.d(TAG, "dir : " + dir.toString());
        if (dir.exists()) {
            if (dir.isDirectory()) {
                String[] files = dir.list();
                if (files != null) {
                    for (String file : files) {
                        if (!file.startsWith(".")) {
                            searchVoices(new File(dir, file));
                        }
                    }
                }
            } else {

                String infFile = dir.getAbsolutePath();
                if (infFile.contains("config.")) {
                    ArrayList<String> infFilesList = readLines(dir.getAbsolutePath());

                    String langCountry = null;
                    String speaker = null;

                    // Lines are tab-separated, and the last field is the value; a later LANGUAGE
                    // or NAME line overrides an earlier one. For example,
                    // "LANGUAGE<tab>\"USEnglish\"" gives "eng-USA", and "NAME<tab>\"voice1\""
                    // gives the speaker.
                    for (String strLine : infFilesList) {
                        if (dir.getAbsolutePath().contains("config.")) {
                            String[] args = strLine.split("\t");// tab
                            if (args.length > 1) {
                                if (args[0].equalsIgnoreCase("LANGUAGE")) {
                                    if (Constant.DEBUG) Log.d(TAG, "langCountry : " + args[args.length - 1]);
                                    langCountry = getVoiceInfo(args[args.length - 1]);
                                } else if (args[0].equalsIgnoreCase("NAME")) {
                                    if (Constant.DEBUG) Log.d(TAG, "speaker : " + args[args.length - 1]);
                                    speaker = args[args.length - 1];
                                }
                            }
                        }

                    }

                    // Both keys are needed, and the speaker loses its quotes, giving
                    // "eng-USA_voice1". The loop below flags an exact match, so the same voice
                    // found in two config files is listed once.
                    if (langCountry != null && speaker != null) {
                        String voice = langCountry + "_" + speaker.replace("\"", "");

                        if (Constant.DEBUG) Log.d(TAG, "voice added "+ voice);

                        boolean mLangFlag = false;

                        int nSize = mInstalledVoices.size();

                        if (Constant.DEBUG) Log.d(TAG, "mLanguageList.size() = " + Integer.toString(nSize));

                        for (int i = 0; i < nSize; i++) {
                            String code = mInstalledVoices.get(i);
                            if (Constant.DEBUG) Log.d(TAG, "index: " + i + ", code: " + code);
                            if (code.equals(voice)) {
                                if (Constant.DEBUG) Log.d(TAG, "Exist..." + voice);
                                mLangFlag = true;
                            } else {
                                if (Constant.DEBUG) Log.w(TAG, "NOT..Exist..." + voice);
                            }
                        }

                        if (!mLangFlag) {// not exist this language
                            synchronized (this) {
                                if (Constant.DEBUG) Log.i(TAG, "Add..." + voice);
                                mInstalledVoices.add(voice);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads the whole file as UTF-8 lines. A file that cannot be opened throws to the caller; an
     * error while reading is printed, and the lines read so far are returned.
     */
    public static ArrayList<String> readLines(String file) throws IOException  {

        ArrayList<String> strLines = new ArrayList<String>();

        FileInputStream fstream = new FileInputStream(file);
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
            try {
                br.close();
                in.close();
                fstream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return strLines;
    }

}
