/*
 * Activity that checks which voices are installed: on creation it walks the voice installation
 * directory, parses every configuration file it finds, and returns the resulting locale codes to
 * its caller before closing itself. onCreate drives the search, searchVoices recurses through the
 * tree and gathers results into mAvailable, readLines supplies each config file's lines, and
 * getVoiceInfo turns the language value into a three-part code.
 */
package com.rallelix.selvytts.mini.ttsengine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Debug;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class CheckVoiceData extends Activity {
	private static final String TAG = "CheckVoiceData";

	/**
	 * Holds three-part codes such as "eng-USA", each at most once; only searchVoices adds to it.
	 */
	private ArrayList<String> mAvailable = new ArrayList<String>();

	private ArrayList<String> mUnavailable = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if ( Constant.ANDROID_OS_DEBUG )
			Debug.waitForDebugger();

		// Starts as a pass. Only an IOException escaping searchVoices, such as a config file that
		// cannot be opened, turns it into a fail. A missing voice directory still passes, with an
		// empty list.
		int checkCode = TextToSpeech.Engine.CHECK_VOICE_DATA_PASS;
		File voicePath = new File(Constant.VOICE_INSTALLATION_PATH);
		if ( Constant.DEBUG )
			Log.d(TAG, "search Voices");
		try {
			searchVoices(voicePath);
		} catch (IOException e) {
			checkCode = TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL;
		}
		if ( Constant.DEBUG )
			Log.d(TAG, "search Voices done");

		Intent returnData = new Intent();
		returnData.putStringArrayListExtra(
				TextToSpeech.Engine.EXTRA_AVAILABLE_VOICES, mAvailable);
		returnData.putStringArrayListExtra(
				TextToSpeech.Engine.EXTRA_UNAVAILABLE_VOICES, mUnavailable);
		setResult(checkCode, returnData);
		// The activity shows no UI; it ends as soon as the result is set.
		finish();
	}

	/**
	 * Recurses depth-first. Only regular files whose absolute path contains "config." are parsed,
	 * and the match is on the whole path, so a file under a directory named "config.x" qualifies
	 * too.
	 */
	private void searchVoices(File dir) throws IOException {
		if ( dir.exists() ) {
			if ( dir.isDirectory() ) {
				// list() can return null on an I/O error, hence the check that follows.
				String fileList[] = dir.list();
				if ( fileList != null ) {
					for ( String f : fileList ) {
						// Skips hidden entries at every depth.
						if ( !f.startsWith(".") ) {
							searchVoices(new File(dir, f));
						}
					}
				}
			} else if ( dir.getAbsolutePath().contains("config.") ) {
				String locale = null;
				String speaker = null;

				ArrayList<String> confs = readLines(dir.getAbsolutePath());
				for ( String s : confs ) {
					// Each line is a tab-separated key and value, and the last field is taken as
					// the value, so "LANGUAGE\tx\tEN-US" gives "EN-US". Lines without a tab are
					// ignored, and keys match regardless of case.
					String[] voiceParams = s.split("\t");
					if ( voiceParams.length > 1 ) {
						if ( voiceParams[0].equalsIgnoreCase("LANGUAGE") ) {
							if ( Constant.DEBUG )
								Log.d(TAG,
										"locale : "
												+ voiceParams[voiceParams.length - 1]);
							// An unrecognised language gives null, so that file then adds nothing.
							locale = getVoiceInfo(voiceParams[voiceParams.length - 1]);
						} else if ( voiceParams[0].equalsIgnoreCase("NAME") ) {
							if ( Constant.DEBUG )
								Log.d(TAG,
										"speaker : "
												+ voiceParams[voiceParams.length - 1]);
							// If the key repeats, the last line wins.
							speaker = voiceParams[voiceParams.length - 1];
						}
					}
				}

				// A file counts only when it has both a recognised language and a name.
				if ( (locale != null) && (speaker != null) ) {
					if ( Constant.DEBUG )
						Log.d(TAG, "voice added " + locale);

					boolean isLangExist = false;
					int cntCode = mAvailable.size();
					if ( Constant.DEBUG )
						Log.i(TAG, "mAvailable.size() = "
								+ Integer.toString(cntCode));

					// Linear duplicate check, so two voices in one language add a single code.
					for ( int i = 0; i < cntCode; i++ ) {
						String code = mAvailable.get(i);
						if ( Constant.DEBUG )
							Log.i(TAG, "i..." + i);
						if ( Constant.DEBUG )
							Log.i(TAG, "code..." + code);
						if ( code.equals(locale) ) {
							if ( Constant.DEBUG )
								Log.i(TAG, "Exist..." + locale);
							isLangExist = true;
						} else {
							if ( Constant.DEBUG )
								Log.i(TAG, "Not..Exist..." + locale);
						}
					}

					if ( isLangExist == false ) {
						synchronized (this) {
							if ( Constant.DEBUG )
								Log.i(TAG, "Add..." + locale);
							mAvailable.add(locale);
						}
					}
				}
			}
		}
	}

	/**
	 * Strips double quotes, then matches case-insensitively: "\"ja-JP\"" becomes "ja-JP" and then
	 * "jpn-JPN". Anything unmatched returns null. The outputs are the same codes as
	 * Constant.getSupportLocale.
	 */
	public String getVoiceInfo(String lang) throws IOException {
		String info = null;
		lang = lang.replace("\"", "");
		if ( Constant.DEBUG )
			Log.d(TAG, lang);
		if ( lang.equalsIgnoreCase("USEnglish") || lang.equalsIgnoreCase("EN-US") ) {
			info = "eng-USA";
		} else if ( lang.equalsIgnoreCase("Japanese") || lang.equalsIgnoreCase("ja-JP") ) {
			info = "jpn-JPN";
		} else if ( lang.equalsIgnoreCase("MandarinChinese")
				|| lang.equalsIgnoreCase("Chinese") || lang.equalsIgnoreCase("ZH-CN") ) {
			info = "zho-CHN";
		} else if ( lang.equalsIgnoreCase("USSpanish") || lang.equalsIgnoreCase("es-MX") ) {
			info = "spa-MEX";
		} else if ( lang.equalsIgnoreCase("Korean") || lang.equalsIgnoreCase("ko-KR") ) {
			info = "kor-KOR";
		} else if ( lang.equalsIgnoreCase("en-GB") || lang.equalsIgnoreCase("en_gb") ) {
			info = "eng-GBR";
		} else if ( lang.equalsIgnoreCase("pt-BR") || lang.equalsIgnoreCase("pt_br") ) {
			info = "por-BRA";
		} else if ( lang.equalsIgnoreCase("fr-CA") || lang.equalsIgnoreCase("fr_ca") ) {
			info = "fra-CAN";
		}
		return info;
	}

	/**
	 * Reads the file as UTF-8 lines. A failure to open it throws to the caller. A read error
	 * partway through is only printed, and the lines read so far are returned. The reader is
	 * closed in every case.
	 */
	private static ArrayList<String> readLines(String confs) throws IOException {
		FileInputStream fstream = new FileInputStream(confs);
		DataInputStream in = new DataInputStream(fstream);
		ArrayList<String> strLines = new ArrayList<String>();

		BufferedReader br = new BufferedReader(new InputStreamReader(in,
				"UTF-8"), 1024);
		try {
			String strLine;
			while ( (strLine = br.readLine()) != null ) {
				strLines.add(strLine);
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			try {
				br.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return strLines;
	}
}
