package com.rallelix.selvytts.mini.ttsengine;

import org.junit.Test;

import java.io.File;
import java.io.RandomAccessFile;

/**
 * Starts the engine as Android's TTS framework does: binds SelvyTTSService and has it synthesize
 * a text (-Dtext=..., English (US)) into target/start/engine.wav. Not a test: run it with the
 * README's start command.
 */
public class StartEngine extends AppTestBase {

    @Test
    public void start() throws Exception {
        String text = System.getProperty("text", "Hello world, this is SelvyTTS mini.");
        TtsFrameworkClient tts = new TtsFrameworkClient();
        File wav = new File("target/start/engine.wav").getAbsoluteFile();

        tts.synthesizeToFile(text, TtsFrameworkClient.params("eng", "USA", "", 100, 100), wav);
        String outcome = tts.await();

        int rate;
        try (RandomAccessFile f = new RandomAccessFile(wav, "r")) {
            f.seek(24);
            rate = Integer.reverseBytes(f.readInt());
        }
        int samples = TtsFrameworkClient.pcm(wav).length / 2;
        System.out.println("Request: " + outcome);
        System.out.println("File: " + wav);
        System.out.println("Rate: " + rate + " Hz");
        System.out.printf("Length: %.2f s (%d samples)%n", samples / (double) rate, samples);
    }
}
