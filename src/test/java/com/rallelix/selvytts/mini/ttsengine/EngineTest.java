/*
 * Tests the synthesis service through TtsFrameworkClient, which binds SelvyTTSService and calls it
 * through the same binder interface the framework uses. Most tests synthesize into WAV files under
 * target/engine-test and then compare the PCM lengths or samples. Other tests check the error
 * path, reaching onSynthesizeText directly, and how languages are chosen through
 * isLanguageAvailable, loadLanguage and getLanguage. Each request has to be awaited before the
 * next one starts, because the client tracks only one request at a time.
 */
package com.rallelix.selvytts.mini.ttsengine;

import static com.rallelix.selvytts.mini.ttsengine.TtsFrameworkClient.params;
import static com.rallelix.selvytts.mini.ttsengine.TtsFrameworkClient.pcm;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.SynthesisCallback;
import android.speech.tts.SynthesisRequest;
import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The engine as Android's TTS framework binds and drives it. */
public class EngineTest extends AppTestBase {
    /**
     * The folder is shared by all tests and never emptied. Files with the same name are
     * overwritten, because the client opens them with truncation.
     */
    private final File out = new File("target/engine-test");

    @Test
    public void synthesizesHelloWorldAs16kMonoPcm() throws Exception {
        TtsFrameworkClient tts = new TtsFrameworkClient();
        File wav = new File(out, "hello.wav");

        // An empty variant asks for the locale's default speaker.
        tts.synthesizeToFile("Hello world", params("eng", "USA", "", 100, 100), wav);

        assertEquals("success", tts.await());
        // These three values come from the onBeginSynthesis callback, which reports the format
        // before any audio arrives.
        assertEquals(16000, tts.sampleRate);
        assertEquals(AudioFormat.ENCODING_PCM_16BIT, tts.audioFormat);
        assertEquals(1, tts.channels);
        byte[] audio = pcm(wav);
        // 16000 bytes are 8000 16-bit samples, which is half a second at 16000 Hz.
        assertTrue("about a second of speech", audio.length > 16000);
        int peak = 0;
        for (int i = 0; i + 1 < audio.length; i += 2) {
            // Each sample is two little-endian bytes. The low byte is masked to stay unsigned, the
            // high byte keeps its sign, and the cast to short gives the signed value. Example:
            // bytes 0x18, 0xFC give 0xFC18, which is -1000, so its magnitude is 1000.
            peak = Math.max(peak, Math.abs((short) ((audio[i] & 0xff) | (audio[i + 1] << 8))));
        }
        // A peak above 1000, out of 32767, shows the output isn't silence or near-silence.
        assertTrue("not silent", peak > 1000);
    }

    @Test
    public void anUnsupportedLanguageEndsInError() throws Exception {
        TtsFrameworkClient tts = new TtsFrameworkClient();
        final List<String> calls = new ArrayList<>();
        SynthesisRequest request = new SynthesisRequest("Hallo Welt", new Bundle());
        // SynthesisRequest's setLanguage isn't public, so reflection sets the locale to deu/DEU.
        ReflectionHelpers.callInstanceMethod(request, "setLanguage", ClassParameter.from(String.class, "deu"),
                ClassParameter.from(String.class, "DEU"), ClassParameter.from(String.class, ""));

        // Calls onSynthesizeText directly, not through the service's queue. The callback therefore
        // runs on this thread, and calls is complete once the method returns.
        tts.service.onSynthesizeText(request, new SynthesisCallback() {
            @Override public int getMaxBufferSize() { return 8192; }
            @Override public int start(int rate, int format, int channels) { calls.add("start"); return 0; }
            @Override public int audioAvailable(byte[] b, int o, int l) { calls.add("audio"); return 0; }
            @Override public int done() { calls.add("done"); return 0; }
            @Override public void error() { calls.add("error"); }
            @Override public void error(int code) { calls.add("error"); }
            @Override public boolean hasStarted() { return calls.contains("start"); }
            @Override public boolean hasFinished() { return calls.contains("done"); }
        });

        // An unsupported locale reports only an error, with no start, no audio and no done.
        assertEquals(Arrays.asList("error"), calls);
    }

    @Test
    public void afterTheTrialTheNoticeIsSpokenInsteadOfTheText() throws Exception {
        TtsFrameworkClient tts = new TtsFrameworkClient();
        File notice = new File(out, "notice.wav");
        // While the install is fresh, the trial notice text itself is synthesized. This gives a
        // reference length for the notice.
        tts.synthesizeToFile(app.getString(R.string.dialog_msg_speak_trial_expired),
                params("eng", "USA", "Sarah", 100, 100), notice);
        assertEquals("success", tts.await());

        // Moving the first-install time 31 days back puts the app past its trial for the next
        // request.
        installedDaysAgo(31);
        File expired = new File(out, "expired.wav");
        // A different locale, speaker and text. If its length still matches the notice, the notice
        // was spoken instead of the request.
        tts.synthesizeToFile("Hello world", params("spa", "MEX", "Veronica", 100, 100), expired);

        assertEquals("success", tts.await());
        File hello = new File(out, "hello.wav");
        // The install time is restored before synthesizing the normal text used for comparison.
        installedDaysAgo(0);
        tts.synthesizeToFile("Hello world", params("eng", "USA", "Sarah", 100, 100), hello);
        tts.await();
        int noticeLength = pcm(notice).length;
        // The notice must be over twice as long as "Hello world". The expired output must fall
        // within 1/50 of the notice: for a 100000-byte notice, within 2000 bytes.
        assertTrue(noticeLength > 2 * pcm(hello).length);
        assertTrue(Math.abs(pcm(expired).length - noticeLength) < noticeLength / 50);
    }

    @Test
    public void rateAndPitchChangeTheSpeech() throws Exception {
        TtsFrameworkClient tts = new TtsFrameworkClient();
        File normal = new File(out, "normal.wav"), fast = new File(out, "fast.wav"), high = new File(out, "high.wav");
        // Each request is awaited before the next, because the client replaces its finish latch on
        // every request.
        tts.synthesizeToFile("Hello world", params("eng", "USA", "", 100, 100), normal);
        tts.await();
        tts.synthesizeToFile("Hello world", params("eng", "USA", "", 200, 100), fast);
        tts.await();
        tts.synthesizeToFile("Hello world", params("eng", "USA", "", 100, 120), high);
        tts.await();

        // Rate 200 must shorten the audio below three quarters of the rate-100 length.
        assertTrue(pcm(fast).length < pcm(normal).length * 3 / 4);
        // Pitch 120 only has to change the samples. The direction of the change isn't checked.
        assertFalse(Arrays.equals(pcm(high), pcm(normal)));
    }

    @Test
    public void languageQueriesResolveTheSpeakerFromTheVariantOrThePreference() throws Exception {
        // The stored speaker for eng-usa, which should fill in an empty variant.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("eng-usa", "Sarah").commit();
        TtsFrameworkClient tts = new TtsFrameworkClient();

        // A named variant gives the variant-level answer. An empty one gives only the country
        // level.
        assertEquals(TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE, tts.engine.isLanguageAvailable("eng", "USA", "Richard"));
        assertEquals(TextToSpeech.LANG_COUNTRY_AVAILABLE, tts.engine.isLanguageAvailable("eng", "USA", ""));
        // Korean with no country given still answers at the country level.
        assertEquals(TextToSpeech.LANG_COUNTRY_AVAILABLE, tts.engine.isLanguageAvailable("kor", "", ""));
        assertEquals(TextToSpeech.LANG_NOT_SUPPORTED, tts.engine.isLanguageAvailable("deu", "DEU", ""));

        // The framework loads on the synthesis thread, in turn with the requests.
        assertEquals(TextToSpeech.LANG_COUNTRY_AVAILABLE, tts.engine.loadLanguage(tts.caller, "eng", "USA", ""));
        // Waits for a request to finish so the earlier loadLanguage has taken effect by the time
        // getLanguage is read. With an empty variant, the stored speaker Sarah fills the variant.
        tts.synthesizeToFile("Hi", params("eng", "USA", "", 100, 100), new File(out, "hi.wav"));
        tts.await();
        assertArrayEquals(new String[] {"eng", "USA", "Sarah"}, tts.engine.getLanguage());
        // After this load, getLanguage reports eng/GBR/Claire, even though the next request asks
        // for eng-USA.
        tts.engine.loadLanguage(tts.caller, "eng", "GBR", "Claire");
        tts.synthesizeToFile("Hi", params("eng", "USA", "", 100, 100), new File(out, "hi.wav"));
        tts.await();
        assertArrayEquals(new String[] {"eng", "GBR", "Claire"}, tts.engine.getLanguage());
    }

    @Test
    public void stopEndsTheRequestInFlight() throws Exception {
        TtsFrameworkClient tts = new TtsFrameworkClient();
        StringBuilder text = new StringBuilder();
        // Forty copies of the sentence, about 2000 characters, keep synthesis running long enough
        // for stop to reach it mid-request.
        for (int i = 0; i < 40; i++) text.append("This is a long text that takes a while to speak. ");
        File wav = new File(out, "long.wav");

        tts.synthesizeToFile(text.toString(), params("eng", "USA", "", 100, 100), wav);
        // Waits for the first audio chunk, so stop ends a running request rather than one that
        // hasn't started.
        assertTrue(tts.audioStarted.await(60, TimeUnit.SECONDS));
        tts.engine.stop(tts.caller);

        // onStop sets the outcome to "stop", not "error" or "success".
        assertEquals("stop", tts.await());
    }
}
