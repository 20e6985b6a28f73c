/*
 * Manual end-to-end run that drives both plugins through a WebSide with echo on, so every logged
 * line is printed as it arrives. The Speech half starts recognition in ar-SA, allows the
 * microphone, feeds each phrase to the current shadow recognizer, then unmutes and stops, printing
 * the music mute state after each step. The QuranAsr half plays the WAV samples through a
 * Microphone, polls until a result arrives or the audio has ended, then stops and waits for the
 * stopped state.
 */
package com.zendavia.jadhwa;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

/**
 * The web app's part: mvn test -Dtest=Example -Dwav=FILE -Dphrases='P1|P2'. Speech hears each phrase (alternatives
 * split at '/') from Robolectric's recognizer; QuranAsr hears FILE (16 kHz mono 16-bit PCM WAV) from its microphone.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        SpeechPluginTest.addRecognitionService(app);
        WebSide web = new WebSide(true);
        // Adds the music stream's mute state to the log, so the printed trace shows when start,
        // setMute and stop change it.
        Runnable printMute = () -> web.add("music muted: " + audio.isStreamMute(AudioManager.STREAM_MUSIC));
        web.listen("Speech", "state", "partial", "result", "error");
        web.listen("QuranAsr", "state", "partial", "result", "error");

        web.call("Speech", "available", new JSObject());
        printMute.run();
        web.call("Speech", "start", new JSObject().put("lang", "ar-SA"));
        // Grants the permission and hands back the pending request. Only then does the start call
        // go on past its permission check.
        web.answerMic(true);
        printMute.run();
        String phrases = System.getProperty("phrases");
        // The -1 limit keeps trailing empty phrases, so "a||" gives three phrases, the last two
        // empty. An absent property gives none.
        for (String phrase : phrases == null ? new String[0] : phrases.split("\\|", -1)) {
            // Lets 120 ms of main-looper work run before each phrase; SpeechPluginTest shows that
            // a new listening cycle has begun by then, so each phrase reaches a fresh cycle.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(120));
            ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
            // For example, "a b/c" gives the alternatives "a b" and "c" and a partial of "a". An
            // empty phrase sends empty partial and final bundles instead.
            String[] alternatives = phrase.isEmpty() ? new String[0] : phrase.split("/");
            recognizer.triggerOnReadyForSpeech(new Bundle());
            recognizer.triggerOnPartialResults(alternatives.length == 0
                    ? SpeechPluginTest.results() : SpeechPluginTest.results(alternatives[0].split(" ")[0]));
            recognizer.triggerOnResults(SpeechPluginTest.results(alternatives));
        }
        web.call("Speech", "setMute", new JSObject().put("mute", false));
        printMute.run();
        web.call("Speech", "stop", new JSObject());
        shadowOf(Looper.getMainLooper()).idle();
        printMute.run();

        String wav = System.getProperty("wav");
        // Without a wav property the microphone plays only zeros.
        Microphone microphone = new Microphone(wav == null ? new short[0] : samplesOf(Path.of(wav)));
        ShadowAudioRecord.setSource(microphone);
        web.call("QuranAsr", "start", new JSObject());
        // msAfterEnd stays negative while the file plays, so a long file is never cut short. The
        // loop ends at the first result, or once 3 s of zeros have followed the file.
        while (web.log.stream().noneMatch(line -> line.startsWith("QuranAsr result")) && microphone.msAfterEnd() < 3000) {
            Thread.sleep(50);
        }
        web.call("QuranAsr", "stop", new JSObject());
        web.await("QuranAsr state {\"state\":\"stopped\"}", 5);
    }

    /** The samples of a WAV file's data chunk, as 16-bit little-endian PCM. */
    private static short[] samplesOf(Path wav) throws Exception {
        ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(wav)).order(ByteOrder.LITTLE_ENDIAN);
        // Chunks begin after the 12-byte RIFF header; each is a 4-byte id and a 4-byte size
        // followed by its data, so adding 8 plus the size reaches the next chunk.
        for (int at = 12; at + 8 <= bytes.limit(); at += 8 + bytes.getInt(at + 4)) {
            if (bytes.getInt(at) == 0x61746164) { // "data"
                // The declared size is capped at the bytes actually present, then halved for two
                // bytes per sample; for example, 32000 data bytes give 16000 samples, one second
                // at 16 kHz.
                short[] samples = new short[Math.min(bytes.getInt(at + 4), bytes.limit() - at - 8) / 2];
                // The short view keeps the buffer's little-endian order, so each pair of bytes
                // reads as one PCM sample.
                bytes.position(at + 8).asShortBuffer().get(samples);
                return samples;
            }
        }
        throw new IllegalArgumentException(wav + " has no data chunk");
    }
}
