/*
 * Lets the user pick a speaker for one locale and saves the choice. The launching intent supplies
 * the locale in "lang-country" form, the current speaker and a list of voices named
 * "locale_speaker"; only voices of that locale are listed. Picking one writes it to default shared
 * preferences under the locale key, the same key form the engine service reads. The activity then
 * finishes with RESULT_OK plus language, country and speaker extras.
 */
package com.rallelix.selvytts.mini.ttsengine;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Debug;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

public class SpeakerListPreference extends PreferenceActivity {
    private static final String TAG = "SpeakerListPref";
    private String mSpeaker;
    private String mLocale;
    private String mLanguage;
    private String mCountry;

    // Called when the activity is first created.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Constant.ANDROID_OS_DEBUG)
            Debug.waitForDebugger();

        Intent intent = getIntent();
        mLocale = intent.getStringExtra("Locale");
        mSpeaker = intent.getStringExtra("Speaker");
        // Each entry is split on underscores and kept when its first part equals the locale,
        // ignoring case; only its second part is shown. For locale "eng-usa", "eng-usa_A" adds "A"
        // while "kor-kor_B" is skipped.
        final ArrayList<String> mVoices = intent.getStringArrayListExtra("Speakers");
        final ArrayList<String> mSpeakers = new ArrayList<>();
        if (mVoices != null) {
            for (String s : mVoices) {
                String[] voiceParams = s.split("_");
                if (voiceParams[0].equalsIgnoreCase(mLocale)) {
                    mSpeakers.add(voiceParams[1]);
                }
            }
        }
        if (Constant.DEBUG) Log.e(TAG, "Locale= " + mLocale + ", Speaker= " + mSpeaker);

        // The locale must contain a hyphen, since index 1 is read directly.
        String[] localeParams = mLocale.split("-");
        mLanguage = localeParams[0];
        mCountry = localeParams[1];
        SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The fallback argument is evaluated even when a saved value exists, so at least one voice
        // must match the locale.
        String curItem = mPref.getString(mLocale, mSpeakers.get(0));

        ArrayAdapter<String> mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, mSpeakers);
        setListAdapter(mAdapter);

        ListView listView = getListView();
        listView.setItemsCanFocus(false);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Checks the row of the saved or default speaker, matching case-insensitively.
        for (int i = 0; i < mSpeakers.size(); i++) {
            final String spk = mSpeakers.get(i);
            if (spk.equalsIgnoreCase(curItem)) {
                listView.setItemChecked(i, true);
            }
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                            @Override
                                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                // Saves the clicked speaker and returns it, then
                                                // closes the screen. apply writes the preference
                                                // asynchronously, and the result reuses the
                                                // launching intent with the three extras added.
                                                mSpeaker = (String) parent.getAdapter().getItem(position);

                                                Intent i = getIntent();
                                                try {
                                                    SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                                    SharedPreferences.Editor edit = mPref.edit();
                                                    edit.putString(mLocale, mSpeaker);
                                                    edit.apply();

                                                    if (Constant.DEBUG)
                                                        Log.d(TAG, "before setResult, Language= " + mLanguage + ", Country= " + mCountry + ", Speaker= " + mSpeaker);
                                                    i.putExtra("language", mLanguage);
                                                    i.putExtra("country", mCountry);
                                                    i.putExtra("speaker", mSpeaker);
                                                    setResult(RESULT_OK, i);

                                                    finish();
                                                } catch (ActivityNotFoundException ex) {
                                                    ex.printStackTrace();
                                                }
                                            }
                                        }
        );
    }
}
