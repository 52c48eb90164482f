package com.rallelix.selvytts.mini.ttsengine;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * The host's TextToSpeech, reporting speech in progress from speak until the utterance is done
 * or stopped, as Android does; the host's own shadow always answers that nothing is speaking.
 */
@Implements(TextToSpeech.class)
public class ShadowSpeakingTextToSpeech extends ShadowTextToSpeech {
    private boolean speaking;

    @Implementation
    @Override
    protected int speak(CharSequence text, int queueMode, Bundle params, String utteranceId) {
        int result = super.speak(text, queueMode, params, utteranceId);
        speaking = true;
        // Runs after the host has posted onStart and onDone.
        new Handler(Looper.getMainLooper()).post(() -> speaking = false);
        return result;
    }

    @Implementation
    protected boolean isSpeaking() {
        return speaking;
    }

    @Implementation
    @Override
    protected int stop() {
        speaking = false;
        return super.stop();
    }
}
