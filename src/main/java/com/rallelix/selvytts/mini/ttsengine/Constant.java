/*
 * Static constants and lookup tables for the engine. These cover the preference and utterance
 * names, the flags that gate logging and debugger waiting in CheckVoiceData, per-voice size
 * labels, and storage paths built from the external storage root; VOICE_INSTALLATION_PATH may name
 * TTS_ENGINE_PKG_NAME before its declaration only because it is qualified and is a compile-time
 * constant, so its value is inlined rather than read as null. The ISO tables are five parallel
 * arrays exposed through getters.
 */
package com.rallelix.selvytts.mini.ttsengine;

import android.os.Environment;

public class Constant {

	public static final String SHARED_PREFS_NAME = "SelvyTTS_mini";
	public static final String FILE_SAVE_DISPLAY_STR = "SelvyTTS";

	public static final String TTS_SETTING = "com.android.settings.TTS_SETTINGS";

	public static final String UTTERANCE = "SelvyTTS_Mini_Utterance";
	public static final int TTS_START = 99999;
	public static final int TTS_DONE = 999999;

	public static final double DEFAULT_CTRL_VALUE = 1.0;

	/**
	 * Every Log call in CheckVoiceData is wrapped in this flag, so false silences them all.
	 */
	public static final Boolean DEBUG = false;
	/**
	 * When true, CheckVoiceData.onCreate blocks in Debug.waitForDebugger until a debugger
	 * attaches.
	 */
	public static final Boolean ANDROID_OS_DEBUG = false;

	// Setting
	public static final int TRIAL_PERIOD_LIMIT = 30;

	// Online Download Service
	public static final String DIOTTS_DOWNLOAD_SERV = "http://downloads.example";

	/* Voice Size start */
	public static final String VOICE_SIZE_MINI_SUJIN = "6.89";
	/**
	 * Sizes are decimal strings with varying digits, such as "13.5" and "6.80", so they must be
	 * parsed before they can be compared or summed.
	 */
	public static final String VOICE_SIZE_MINI_YUJIN = "6.54";
	public static final String VOICE_SIZE_MINI_VERONICA = "6.15";
	public static final String VOICE_SIZE_MINI_CHRIS = "13.5";
	public static final String VOICE_SIZE_MINI_CLAIRE = "15.1";
	public static final String VOICE_SIZE_MINI_MONICA = "7.17";
	public static final String VOICE_SIZE_MINI_ESTELLE = "7.29";
	public static final String VOICE_SIZE_MINI_JUDY = "9.98";
	public static final String VOICE_SIZE_MINI_ARAM = "6.80";
	public static final String VOICE_SIZE_MINI_SARAH = "8.70";
	public static final String VOICE_SIZE_MINI_RICHARD = "9.12";
	public static final String VOICE_SIZE_MINI_NAOMI = "11.6";
	public static final String VOICE_SIZE_MINI_OTOHA = "11.7";
	public static final String VOICE_SIZE_MINI_SANTA = "7.23";
	public static final String VOICE_SIZE_MINI_MINJUN = "7.37";
	public static final String VOICE_SIZE_MINI_XIAOLING = "7.97";
	public static final String VOICE_SIZE_MINI_JIAOLING = "7.56";
	public static final String VOICE_SIZE_MINI_EITA = "12.3";
	public static final String VOICE_SIZE_MINI_MARU = "7.30";
	public static final String VOICE_SIZE_MINI_GICHAN = "7.40";
	public static final String VOICE_SIZE_MINI_HYEJIN = "8.90";
	/* Voice Size end */

	/*********************************************************************************
	 ***************** User Config Constant
	 *********************************************************************************/
	// External storage root path
	public static final String SDCARD_PATH = Environment
			.getExternalStorageDirectory().getAbsolutePath();

	// Expanded Voice Data File Save Path
	public static final String EXPANDED_PATH = SDCARD_PATH + "/Android/obb/";

	// File Save Path
	public static final String FILE_SAVE_PATH = SDCARD_PATH + "/SelvyTTS";

	// Voice path installation by API
	public static final String VOICE_INSTALLATION_PATH = String.format(
			"%s/Android/data/%s/tts/mini", SDCARD_PATH,
			Constant.TTS_ENGINE_PKG_NAME);
	// Voice path used in older builds
	public static final String OLD_VOICE_INSTALLATION_PATH = String.format(
			"%s/diotek/resources/tts/", SDCARD_PATH);

	// Diotts Package Name
	public static final String TTS_ENGINE_PKG_NAME = "com.diotek.diotts.mini.ttsengine";

	// ISO 639-2 multilingual supported languages
	private static String[] mSupportLanguage = { "eng-USA", "jpn-JPN",
			"zho-CHN", "spa-MEX", "kor-KOR", "eng-GBR", "por-BRA", "fra-CAN" };

	// ISO 639-1
	private static String[] mSupportLanguageISO1 = { "ko", "en", "zh", "ja",
			"es", "en", "pt", "fr" };

	// ISO3166-1
	private static String[] mSupportCountryISO1 = { "KR", "US", "CN", "JP",
			"MX", "GB", "BR", "CA" };

	// ISO 639-2 multilingual
	private static String[] mSupportLanguageISO3 = { "kor", "eng", "zho", "jpn",
			"spa", "eng", "por", "fra" };

	// ISO3166-1
	private static String[] mSupportCountryISO3 = { "KOR", "USA", "CHN", "JPN",
			"MEX", "GBR", "BRA", "CAN" };

	/**
	 * Returns the array itself, not a copy, so any write by a caller changes it for every user.
	 * Its order starts with "eng-USA" and differs from the four ISO arrays, so an index here does
	 * not line up with theirs.
	 */
	public static String[] getSupportLocale() {
		return mSupportLanguage;
	}

	/**
	 * Index-aligned with the other three ISO arrays: index 0 is "ko" with "KR", "kor" and "KOR".
	 * "en" appears twice, at index 1 with US and at index 5 with GB, so a lookup by language alone
	 * finds US first.
	 */
	public static String[] getSupportLanguageISO1() {
		return mSupportLanguageISO1;
	}

	/**
	 * Pairs with the ISO 639-1 language at the same index, so index 5 "GB" with "en" means British
	 * English.
	 */
	public static String[] getSupportCountryISO1() {
		return mSupportCountryISO1;
	}

	/**
	 * Parallel to the two-letter arrays. "eng" repeats at indexes 1 and 5 just as "en" does.
	 */
	public static String[] getSupportLanguageISO3() {
		return mSupportLanguageISO3;
	}

	/**
	 * Returns the shared array directly, like the other getters; the country at each index matches
	 * the languages at the same index.
	 */
	public static String[] getSupportCountryISO3() {
		return mSupportCountryISO3;
	}
}
