/*
 * Tests the jobs that scan installed voices without a screen: the check-data activity,
 * PluginPreference and DBUpdateChecker. Each test first writes voice configs or DB folders into
 * the storage folder that AppTestBase empties, then runs one job and checks what it reports,
 * stores or deletes.
 */
package com.rallelix.selvytts.mini.ttsengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.speech.tts.TextToSpeech;

import com.rallelix.selvytts.mini.ttsengine.demo.wrapper.DBUpdateChecker;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/** The jobs that scan installed voices without a screen. */
public class VoiceScanTest extends AppTestBase {

    @Test
    public void checkVoiceDataReturnsEachInstalledLocaleOnce() throws Exception {
        // Five configs: two English speakers in one folder with different LANGUAGE spellings, one
        // Korean, one German, and a Japanese one with no NAME line. Only English and Korean come
        // back.
        writeVoiceConfig("en_us", "config.sarah", "EN-US", "Sarah");
        writeVoiceConfig("en_us", "config.richard", "\"USEnglish\"", "Richard");
        writeVoiceConfig("ko_kr", "config.yujin", "Korean", "Yujin");
        writeVoiceConfig("de_de", "config.hans", "German", "Hans");
        writeVoiceConfig("ja_jp", "config.otoha", "ja-JP", null);

        CheckVoiceData activity = this.<CheckVoiceData>resolveActivity(
                new Intent(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA)).create().get();

        // The result code reports a pass even though some configs were left out.
        assertEquals(TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, shadowOf(activity).getResultCode());
        ArrayList<String> available = shadowOf(activity).getResultIntent()
                .getStringArrayListExtra(TextToSpeech.Engine.EXTRA_AVAILABLE_VOICES);
        // Compared as sets, since the order isn't fixed. The size of 2 proves that en_us's two
        // speakers give only one entry.
        assertEquals(2, available.size());
        assertEquals(new HashSet<>(Arrays.asList("eng-USA", "kor-KOR")), new HashSet<>(available));
        // The activity finishes itself during create, with no user action.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pluginPreferenceStoresTheSpeakerOfEachInstalledVoice() {
        writeVoiceConfig("en_us", "config.sarah", "EN-US", "Sarah");
        writeVoiceConfig("ko_kr", "config.minjun", "ko-KR", "Minjun");
        // A fr_ca folder whose LANGUAGE line says German gets no fra-can entry.
        writeVoiceConfig("fr_ca", "config.estelle", "German", "Estelle");

        // Getting the instance also runs the scan that fills in each locale's speaker.
        SharedPreferences pref = PluginPreference.getInstance(app);

        assertEquals("Sarah", pref.getString("eng-usa", ""));
        assertEquals("Minjun", pref.getString("kor-kor", ""));
        assertFalse(pref.contains("fra-can"));
        // Android returns one SharedPreferences object per name, so equality shows
        // PluginPreference uses Constant.SHARED_PREFS_NAME.
        assertEquals(pref, app.getSharedPreferences(Constant.SHARED_PREFS_NAME, 0));
    }

    @Test
    public void checkUpdateDBRemovesAnOutdatedDBAndItsConfigAndKeepsACurrentOne() {
        String root = Constant.VOICE_INSTALLATION_PATH;
        // Each DB folder name carries two numbers. The en_gb pair counts as outdated here and the
        // pt_br pair as current. A config/<speaker>.0 file goes with each DB.
        File oldDb = writeFile(new File(root + "/en_gb/db.claire.150701.150706/voice.dat"), "x").getParentFile();
        File oldConfig = writeFile(new File(root + "/en_gb/config/claire.0"), "NAME\tClaire");
        File newDb = writeFile(new File(root + "/pt_br/db.monica.150710.150715/voice.dat"), "x").getParentFile();
        File newConfig = writeFile(new File(root + "/pt_br/config/monica.0"), "NAME\tMonica");

        // Runs on the calling thread: its effects are checked right away, without waiting.
        DBUpdateChecker.checkUpdateDB(app);

        assertFalse(oldDb.exists());
        assertFalse(oldConfig.exists());
        assertTrue(newDb.exists());
        assertTrue(newConfig.exists());
    }
}
