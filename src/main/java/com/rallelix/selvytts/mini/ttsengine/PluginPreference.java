/*
 * Opens a private SharedPreferences store once and, if any supported locale has no entry yet,
 * fills it by scanning installed voice folders. Each "<lang>_<country>" folder under the install
 * path is searched for config files, which are read as UTF-8 lines. The tab-separated LANGUAGE and
 * NAME fields are turned into a lowercased language-country key and a speaker name. The static
 * mPref is shared, so getInstance must run before any of the scanning methods write through it.
 */
package com.rallelix.selvytts.mini.ttsengine;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

public class PluginPreference {
    private final static String TAG = "DioTTSPref";
    /**
     * Stays null until the first getInstance call, after which that same instance is returned and
     * is also the one searchVoices writes to.
     */
    private static SharedPreferences mPref = null;
    /**
     * Set once any locale key is missing and never reset, so the scan runs at most once per
     * process.
     */
    private static boolean initFlag = false;

    public static SharedPreferences getInstance(Context mContext) {
        if(mPref == null) {
            mPref = mContext.getSharedPreferences(Constant.SHARED_PREFS_NAME, Context.MODE_PRIVATE);

            //Preference 자동 초기화 필요 여부 확인
            String[] langList = Constant.getSupportLocale();
            for(String lang : langList) {
                // A missing key and an empty value both count as absent; lowercasing with
                // Locale.US matches how keys are written in searchVoices.
                if(mPref.getString(lang.toLowerCase(Locale.US), "").equals("")) {
                    initFlag = true;
                    break;
                }
            }

            if(initFlag) {
                Log.i(TAG, "Preference Initialize!");
                // Runs before mPref is returned, so the caller already sees the written entries in
                // memory even though apply() saves to disk later.
                initVoiceSettings();
            }
        }

        return mPref;
    }

    private static void initVoiceSettings() {
        String[] langISO1 = Constant.getSupportLanguageISO1();
        String[] countryISO1 = Constant.getSupportCountryISO1();

        // The country array is indexed with the same i, so it must be at least as long as the
        // language array; for example "EN" and "US" give "<install path>/en_us".
        for(int i=0; i < langISO1.length; i++) {
            String installPath = String.format(Locale.US, "%s/%s_%s", Constant.VOICE_INSTALLATION_PATH,
                    langISO1[i].toLowerCase(), countryISO1[i].toLowerCase());

            File voicePath = new File(installPath);
            if(voicePath.exists()) {
                searchVoices(voicePath);
            }
        }
    }

    private static void searchVoices(File path) {
        if(path.exists()) {
            if(path.isDirectory()) {
                if (Constant.DEBUG) Log.d(TAG, "Current Directory: " + path.toString());
                // listFiles returns null on an I/O error, in which case the folder is skipped.
                File[] children = path.listFiles();
                if(children != null) {
                    for(File child : children) {
                        // Only children whose names contain "config" are followed, such as a
                        // "config" folder or a "config.txt" file; a file that only contains
                        // "config" without the dot is visited but then ignored.
                        if(child.getName().contains("config")) {
                            if(Constant.DEBUG) Log.d(TAG, "Config directory is found: " + child.getAbsolutePath());
                            searchVoices(child);
                        }
                    }
                }
            } else {
                if (Constant.DEBUG) Log.d(TAG, "Current File: " + path.toString());
                if(path.getName().contains("config.")) {
                    if(Constant.DEBUG) Log.d(TAG, "Voice config file is found : " + path.getAbsolutePath());

                    ArrayList<String> configs = readConfigFile(path.getAbsolutePath());
                    String voice = null;
                    String name = null;

                    for(String str : configs) {
                        // For a line "NAME\tSpeaker" the last token is taken, so any extra middle
                        // tabs are ignored.
                        String[] token = str.split("\t");

                        if (token.length > 1) {
                            if(token[0].equalsIgnoreCase("LANGUAGE")) {
                                if(Constant.DEBUG) Log.d(TAG, "langCountry : " + token[token.length - 1]);
                                // A later LANGUAGE line overwrites an earlier one, and an
                                // unrecognized value sets voice back to null.
                                voice = getVoiceInfo(token[token.length-1]);
                            } else if(token[0].equalsIgnoreCase("NAME")) {
                                if(Constant.DEBUG) Log.d(TAG, "speaker : " + token[token.length - 1]);
                                name = token[token.length-1];
                            }
                        }
                    }

                    // Each config file adds at most one entry, and only when both fields were
                    // found.
                    if(voice != null && name != null) {
                        if(Constant.DEBUG) Log.i(TAG, "voice added " + name);

                        SharedPreferences.Editor mEditor = mPref.edit();
                        // For example, LANGUAGE "\"ko-KR\"" maps to "kor-KOR" and is stored under
                        // the key "kor-kor".
                        mEditor.putString(voice.toLowerCase(Locale.US), name);
                        mEditor.apply();
                    }
                }
            }
        }
    }

    /**
     * If an IOException occurs, the lines read before it are returned, possibly none, so callers
     * never get null.
     */
    private static ArrayList<String> readConfigFile(final String configFilePath) {
        ArrayList<String> configs = new ArrayList<>();

        BufferedReader reader = null;
        try {
            //UTF-8로 읽어들이기 위한 방법
            FileInputStream fis = new FileInputStream(configFilePath);
            DataInputStream dis = new DataInputStream(fis);
            InputStreamReader isr = new InputStreamReader(dis, "UTF-8");
            reader = new BufferedReader(isr, 1024);

            String readBuf = reader.readLine();
            while(readBuf != null) {
                configs.add(readBuf);
                readBuf = reader.readLine();
            }

        } catch(IOException e) {
            e.printStackTrace();
        } finally {
            if(reader != null) {
                try {
                    reader.close();

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return configs;
    }

    private static String getVoiceInfo(String country) {
        String voice = null;
        // Quotes are stripped and case is ignored, so "\"EN-US\"" and "en-us" both match.
        String cleaned = country.replace("\"", "");

        if (Constant.DEBUG) Log.d(TAG, cleaned);
        if( cleaned.equalsIgnoreCase("USEnglish") || cleaned.equalsIgnoreCase("EN-US") ) {
            voice = "eng-USA";
        } else if( cleaned.equalsIgnoreCase("Japanese") || cleaned.equalsIgnoreCase("ja-JP") ) {
            voice = "jpn-JPN";
        } else if( cleaned.equalsIgnoreCase("MandarinChinese") || cleaned.equalsIgnoreCase("Chinese") || cleaned.equalsIgnoreCase("ZH-CN") ) {
            voice = "zho-CHN";
        } else if( cleaned.equalsIgnoreCase("USSpanish")  || cleaned.equalsIgnoreCase("es-MX") ) {
            voice = "spa-MEX";
        } else if( cleaned.equalsIgnoreCase("Korean") || cleaned.equalsIgnoreCase("ko-KR") ) {
            voice = "kor-KOR";
        } else if (cleaned.equalsIgnoreCase("en-GB") || cleaned.equalsIgnoreCase("en_gb")) {
            voice = "eng-GBR";
        } else if (cleaned.equalsIgnoreCase("pt-BR") || cleaned.equalsIgnoreCase("pt_br")) {
            voice = "por-BRA";
        } else if (cleaned.equalsIgnoreCase("fr-CA") || cleaned.equalsIgnoreCase("fr_ca")) {
            voice = "fra-CAN";
        }

        // Null for any unlisted value, which makes searchVoices skip the file.
        return voice;
    }
}
