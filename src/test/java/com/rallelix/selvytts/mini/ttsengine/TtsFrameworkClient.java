/*
 * Drives SelvyTTSService as the TTS framework would. It builds the service, binds it with the TTS
 * service intent, and registers one callback under a fixed caller token. Each synthesizeToFile
 * replaces the finish latch and clears the outcome. The callback's onSuccess, onStop or onError
 * then records how the request ended and releases await(). The audio format and the first-audio
 * signal are recorded from the callback. Only one request may be in flight at a time, because a
 * single latch and outcome are shared.
 */
package com.rallelix.selvytts.mini.ttsengine;

import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.speech.tts.ITextToSpeechCallback;
import android.speech.tts.ITextToSpeechService;
import android.speech.tts.TextToSpeech;

import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Binds SelvyTTSService and sends it requests the way Android's TTS framework does. */
public class TtsFrameworkClient {
    public final SelvyTTSService service;
    public final ITextToSpeechService engine;
    /**
     * The token that identifies this client to the service. setCallback, synthesis, stop and
     * loadLanguage all have to pass this same binder.
     */
    public final IBinder caller = new Binder();

    /** How the last request ended: "success", "error", or "stop". */
    public volatile String outcome;
    /**
     * Volatile because the callback writes these on the service's synthesis thread while the test
     * thread reads them.
     */
    public volatile int sampleRate;
    public volatile int audioFormat;
    public volatile int channels;
    /**
     * Counted down once and never reset, so it marks only the first audio chunk this client ever
     * receives.
     */
    public final CountDownLatch audioStarted = new CountDownLatch(1);
    /**
     * Null until the first synthesizeToFile, so await() must not be called before a request.
     */
    private CountDownLatch finished;

    public TtsFrameworkClient() throws Exception {
        service = Robolectric.buildService(SelvyTTSService.class).create().get();
        // onBind with the TTS service action returns the service binder. asInterface returns it
        // directly, in process, without a proxy.
        engine = ITextToSpeechService.Stub.asInterface(
                service.onBind(new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE)));
        engine.setCallback(caller, new ITextToSpeechCallback.Stub() {
            @Override public void onStart(String id) { }
            @Override public void onSuccess(String id) { end("success"); }
            @Override public void onStop(String id, boolean started) { end("stop"); }
            @Override public void onError(String id, int code) { end("error"); }
            @Override public void onBeginSynthesis(String id, int rate, int format, int count) {
                sampleRate = rate;
                audioFormat = format;
                channels = count;
            }
            @Override public void onAudioAvailable(String id, byte[] audio) { audioStarted.countDown(); }
            @Override public void onRangeStart(String id, int start, int end, int frame) { }
        });
    }

    /**
     * Called from the service's thread. The outcome is written before the countdown, so await()
     * sees it once the latch opens.
     */
    private void end(String how) {
        outcome = how;
        finished.countDown();
    }

    /** The framework's request parameters: locale, rate and pitch (100 is normal). */
    public static Bundle params(String language, String country, String variant, int rate, int pitch) {
        Bundle b = new Bundle();
        b.putString("language", language);
        b.putString("country", country);
        b.putString("variant", variant);
        b.putInt("rate", rate);
        b.putInt("pitch", pitch);
        return b;
    }

    /** Starts synthesizing text into a WAV file; await() waits for the end. */
    public void synthesizeToFile(String text, Bundle params, File wav) throws Exception {
        // Reset before sending, so the previous request's end can't be mistaken for this one's.
        finished = new CountDownLatch(1);
        outcome = null;
        wav.getParentFile().mkdirs();
        // Truncation makes a rerun overwrite an existing file instead of leaving old bytes after
        // the new ones.
        ParcelFileDescriptor fd = ParcelFileDescriptor.open(wav,
                ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE
                        | ParcelFileDescriptor.MODE_TRUNCATE);
        // Every request uses the same utterance id, and the callback ignores ids.
        engine.synthesizeToFileDescriptor(caller, text, fd, params, "utterance");
    }

    public String await() throws Exception {
        // Fails after 60 seconds rather than blocking the test run.
        if (!finished.await(60, TimeUnit.SECONDS)) throw new AssertionError("the request never ended");
        return outcome;
    }

    /** The PCM data of a WAV file that FileSynthesisCallback wrote (44-byte header). */
    public static byte[] pcm(File wav) throws Exception {
        byte[] all = Files.readAllBytes(wav.toPath());
        // Everything after the 44-byte header is PCM: a 32044-byte file gives 32000 bytes, that is
        // 16000 samples.
        byte[] data = new byte[Math.max(0, all.length - 44)];
        System.arraycopy(all, 44, data, 0, data.length);
        return data;
    }
}
