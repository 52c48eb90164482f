/*
 * Tests the engine's own activities by resolving each intent through the manifest, as Android
 * would. The sample-text activity answers for a locale given in extras. The settings screen lists
 * one preference per installed locale, with the chosen speaker as its summary, and starts a
 * speaker picker for a result. The options menu opens a licence page in a WebView, where Back
 * first goes back through the page history. Voice configs are written into the storage folder that
 * AppTestBase empties, so they are the only voices each test sees.
 */
package com.rallelix.selvytts.mini.ttsengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;

/** The engine's activities, started as Android starts them. */
public class EngineScreensTest extends AppTestBase {

    @Test
    public void getSampleTextReturnsTheSentenceOfTheLocale() throws Exception {
        // With language eng and country USA, the result intent carries that locale's sample
        // sentence under the sampleText extra.
        Activity sample = resolveActivity(new Intent(TextToSpeech.Engine.ACTION_GET_SAMPLE_TEXT)
                .putExtra("language", "eng").putExtra("country", "USA")).create().get();
        assertEquals(TextToSpeech.LANG_AVAILABLE, shadowOf(sample).getResultCode());
        assertEquals(app.getString(R.string.eng_usa_sample),
                shadowOf(sample).getResultIntent().getStringExtra("sampleText"));

        // Without any locale extras, the result code is still LANG_AVAILABLE. The missing sentence
        // shows only as an absent extra.
        Activity none = resolveActivity(new Intent(TextToSpeech.Engine.ACTION_GET_SAMPLE_TEXT)).create().get();
        assertEquals(TextToSpeech.LANG_AVAILABLE, shadowOf(none).getResultCode());
        assertFalse(shadowOf(none).getResultIntent().hasExtra("sampleText"));
    }

    @Test
    public void settingsListInstalledLocalesAndThePickerChangesTheSpeaker() throws Exception {
        // Two speakers share the en_us folder and Korean has one. The LANGUAGE values come in
        // different forms ("EN-US" and "Korean"), and both are accepted.
        writeVoiceConfig("en_us", "config.sarah", "EN-US", "Sarah");
        writeVoiceConfig("en_us", "config.richard", "EN-US", "Richard");
        writeVoiceConfig("ko_kr", "config.yujin", "Korean", "Yujin");
        // Stored before the screen is built, so the English preference starts out showing this
        // speaker.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("eng-usa", "Sarah").commit();
        EngineSettings settings = Robolectric.buildActivity(EngineSettings.class).setup().get();
        // The framework calls onInit once the engine is bound.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Runs the work that onInit posted to the main thread, which fills the preference screen.
        shadowOf(Looper.getMainLooper()).idle();

        PreferenceScreen screen = settings.getPreferenceScreen();
        // There is one preference per locale, not per voice, so en_us's two speakers give one
        // entry and the count is 2.
        assertEquals(2, screen.getPreferenceCount());
        Preference english = screen.findPreference("eng-usa");
        assertEquals("Sarah", english.getSummary());
        // No speaker was stored for kor-kor, yet the summary still names its only installed
        // speaker.
        assertEquals("Yujin", screen.findPreference("kor-kor").getSummary());

        ListView list = settings.getListView();
        // performItemClick needs the row's position in the list, which indexOf finds by identity.
        int position = indexOf(screen, english);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // The click opens no dialog. It starts the picker for a result, and Robolectric only
        // records that start, so the test builds the picker itself below.
        Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals("android.speech.diohts.engine.SPEAKER", pick.getAction());

        // A copy of the recorded intent is resolved through the manifest, so the picker is started
        // as the system would start it.
        SpeakerListPreference picker = this.<SpeakerListPreference>resolveActivity(new Intent(pick)).setup().get();
        ListView speakers = picker.getListView();
        assertEquals(2, speakers.getAdapter().getCount());
        // The order of the two speakers isn't fixed, so Richard's position is looked up first.
        int richard = "Richard".equals(speakers.getAdapter().getItem(0)) ? 0 : 1;
        assertEquals("Richard", speakers.getAdapter().getItem(richard));
        speakers.performItemClick(speakers.getAdapter().getView(richard, null, speakers), richard, richard);
        // The picker finishes with RESULT_OK and writes the preference itself, before the settings
        // screen gets any result.
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("Richard", PreferenceManager.getDefaultSharedPreferences(app).getString("eng-usa", ""));

        // Robolectric doesn't pass results between activities, so the picker's result is handed to
        // the settings screen by hand. Its handler then refreshes the summary.
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals("Richard", screen.findPreference("eng-usa").getSummary());
    }

    @Test
    public void theMenuOpensTheLicenceScreenWhereBackStepsBackInThePageFirst() throws Exception {
        EngineSettings settings = Robolectric.buildActivity(EngineSettings.class).setup().get();
        // Menu item 0 sends the licence action rather than opening a screen directly.
        assertTrue(shadowOf(settings).clickMenuItem(0));
        Intent open = shadowOf(settings).getNextStartedActivity();
        assertEquals("android.speech.diohts.engine.LICENSE", open.getAction());

        License license = this.<License>resolveActivity(open).setup().get();
        WebView page = (WebView) license.findViewById(R.id.webview);
        ShadowWebView shadowPage = shadowOf(page);
        // The page is handed over as it is, not as URL-encoded data.
        String html = new String(license.getAssets().open("licences.html").readAllBytes(), StandardCharsets.UTF_8);
        // Checks that the page went through loadDataWithBaseURL, with the data equal byte for byte
        // to the asset text.
        assertNotNull(shadowPage.getLastLoadDataWithBaseURL());
        assertEquals(html, shadowPage.getLastLoadDataWithBaseURL().data);
        assertTrue(html.contains("Apache License 2.0"));

        // Two history entries: the first Back returns to the first entry and leaves the activity
        // open; with no history left, the second Back finishes it.
        shadowPage.pushEntryToHistory("about:licences");
        shadowPage.pushEntryToHistory("https://www.apache.org/licenses/LICENSE-2.0");
        pressBack(license);
        assertFalse(license.isFinishing());
        pressBack(license);
        assertTrue(license.isFinishing());
    }

    /**
     * Compares by reference and returns -1 when the preference isn't on the screen.
     */
    private static int indexOf(PreferenceScreen screen, Preference preference) {
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            if (screen.getPreference(i) == preference) return i;
        }
        return -1;
    }

    /**
     * Both key-down and key-up are sent, since an activity acts on Back when the key comes up.
     */
    private static void pressBack(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
