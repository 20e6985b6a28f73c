/*
 * Tests the Speech plugin against Robolectric's shadow SpeechRecognizer and AudioManager. setUp
 * registers a fake recognition service, grants the microphone and listens for all four events.
 * Each test calls start, then drives the latest recognizer's callbacks with its trigger methods.
 * It checks the exact log lines, the mute state of the music, notification and system streams,
 * and, with idleFor, whether a new listening cycle was scheduled.
 */
package com.zendavia.jadhwa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;

import com.getcapacitor.JSObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SpeechPluginTest {
    /**
     * Any component name works; it only has to be registered as a service with the recognition
     * intent filter.
     */
    private static final ComponentName RECOGNIZER = new ComponentName("com.zendavia.recognizer", "com.zendavia.recognizer.Service");
    private final Context app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    private WebSide web;

    @Before
    public void setUp() throws Exception {
        addRecognitionService(app);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        web = new WebSide(false);
        web.listen("Speech", "state", "partial", "result", "error");
    }

    /** A speech recognition service, as SpeechRecognizer.isRecognitionAvailable looks for it. */
    static void addRecognitionService(Context context) throws Exception {
        // Registering the component alone is not enough; the intent filter for
        // RecognitionService.SERVICE_INTERFACE is what the availability query matches. Without it,
        // available is false, as MainActivityTest shows.
        shadowOf(context.getPackageManager()).addServiceIfNotPresent(RECOGNIZER);
        shadowOf(context.getPackageManager()).addIntentFilterForService(RECOGNIZER, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
    }

    /** A recognizer's results bundle holding these alternatives. */
    static Bundle results(String... alternatives) {
        Bundle bundle = new Bundle();
        // Copied into an ArrayList because putStringArrayList takes an ArrayList and List.of gives
        // an immutable list.
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(alternatives)));
        return bundle;
    }

    private ShadowSpeechRecognizer start(JSObject options) {
        web.call("Speech", "start", options);
        // Runs work posted to the main thread, so the recognizer exists and has been asked to
        // listen before its shadow is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    private boolean muted() {
        // True only when all three streams are muted; one unmuted stream gives false.
        return audio.isStreamMute(AudioManager.STREAM_MUSIC) && audio.isStreamMute(AudioManager.STREAM_NOTIFICATION)
                && audio.isStreamMute(AudioManager.STREAM_SYSTEM);
    }

    @Test
    public void availableTellsWhetherARecognitionServiceExists() {
        web.call("Speech", "available", new JSObject());
        assertEquals("Speech.available resolve {\"available\":true}", web.log.get(0));
    }

    @Test
    public void startAsksForTheMicrophoneAndNeedsARecognizer() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.RECORD_AUDIO);
        web.call("Speech", "start", new JSObject());
        // While the permission is pending, start has neither resolved nor rejected.
        assertTrue(web.log.isEmpty());
        web.answerMic(false);
        assertEquals(List.of("Speech.start reject {\"message\":\"perm\"}"), web.log);
        // With the service removed, an allowed start rejects "unavailable" as the second log line,
        // and the music stream is never muted.
        shadowOf(app.getPackageManager()).removeService(RECOGNIZER);
        web.call("Speech", "start", new JSObject());
        web.answerMic(true);
        assertEquals("Speech.start reject {\"message\":\"unavailable\"}", web.log.get(1));
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void aCycleSendsListeningPartialAndResultThenListensAgain() {
        ShadowSpeechRecognizer recognizer = start(new JSObject().put("lang", "ar-SA"));
        // The lang option reaches the recognizer as the language extra of its intent.
        assertEquals("ar-SA", recognizer.getLastRecognizerIntent().getStringExtra("android.speech.extra.LANGUAGE"));
        Intent firstCycle = recognizer.getLastRecognizerIntent();
        recognizer.triggerOnReadyForSpeech(new Bundle());
        recognizer.triggerOnPartialResults(results("بسم"));
        recognizer.triggerOnResults(results("الحمد لله", "الحمد للّه"));
        // An empty result bundle must add no log line, so the list below has only four entries.
        recognizer.triggerOnResults(results());
        // text is the first alternative and alts holds them all; the partial follows the same
        // rule.
        assertEquals(List.of("Speech.start resolve {}",
                "Speech state {\"state\":\"listening\"}",
                "Speech partial {\"text\":\"بسم\",\"alts\":[\"بسم\"]}",
                "Speech result {\"text\":\"الحمد لله\",\"alts\":[\"الحمد لله\",\"الحمد للّه\"]}"), web.log);
        // 120 ms after a result, a new intent shows that listening has restarted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(120));
        assertNotSame(firstCycle, recognizer.getLastRecognizerIntent());
    }

    @Test
    public void startMutesUnlessMuteIsFalseAndSetMuteSwitches() {
        start(new JSObject());
        assertTrue(muted());
        // setMute(false) unmutes music, setMute(true) mutes all three streams again, and a later
        // start with mute false leaves music unmuted. The stop in between lets that start begin a
        // new session.
        web.call("Speech", "setMute", new JSObject().put("mute", false));
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        web.call("Speech", "setMute", new JSObject().put("mute", true));
        assertTrue(muted());
        web.call("Speech", "stop", new JSObject());
        start(new JSObject().put("mute", false));
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void stopTearsDownAndUnmutes() {
        ShadowSpeechRecognizer recognizer = start(new JSObject());
        web.call("Speech", "stop", new JSObject());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(recognizer.isDestroyed());
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
    }

    /** The audio service while Do Not Disturb is on: only the music stream may be changed. */
    @Implements(AudioManager.class)
    public static class DoNotDisturbAudioManager extends ShadowAudioManager {
        @Implementation
        @Override
        protected void adjustStreamVolume(int streamType, int direction, int flags) {
            if (streamType != AudioManager.STREAM_MUSIC) throw new SecurityException("Not allowed to change Do Not Disturb state");
            super.adjustStreamVolume(streamType, direction, flags);
        }
    }

    @Test
    @Config(shadows = DoNotDisturbAudioManager.class)
    public void stopUnmutesTheMusicThatStartMutedUnderDoNotDisturb() {
        start(new JSObject());
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        web.call("Speech", "stop", new JSObject());
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void destroyOfTheActivityTearsDownAndUnmutes() {
        ShadowSpeechRecognizer recognizer = start(new JSObject());
        // Activity destruction must have the same effect as stop: the recognizer is destroyed and
        // the music stream is unmuted.
        web.controller.destroy();
        assertTrue(recognizer.isDestroyed());
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void permissionErrorStopsUnmutesAndSaysStopped() {
        ShadowSpeechRecognizer recognizer = start(new JSObject());
        // A permission error must log error code 9, then stopped as the last line, unmute the
        // music and schedule no new cycle; the unchanged intent after 2 s shows that no restart
        // followed.
        recognizer.triggerOnError(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS);
        assertEquals("Speech state {\"state\":\"stopped\"}", web.log.get(web.log.size() - 1));
        assertTrue(web.log.contains("Speech error {\"code\":9}"));
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        Intent last = recognizer.getLastRecognizerIntent();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(last, recognizer.getLastRecognizerIntent());
    }

    @Test
    public void errorsRestartListeningAndBusyReplacesTheRecognizer() {
        start(new JSObject());
        SpeechRecognizer first = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        Intent firstCycle = shadowOf(first).getLastRecognizerIntent();
        // No match (code 7) is logged and restarts the same recognizer within 250 ms. Busy
        // destroys that recognizer within 500 ms and creates a new one.
        shadowOf(first).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertEquals("Speech error {\"code\":7}", web.log.get(web.log.size() - 1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertNotSame(firstCycle, shadowOf(first).getLastRecognizerIntent());
        shadowOf(first).triggerOnError(SpeechRecognizer.ERROR_RECOGNIZER_BUSY);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(shadowOf(first).isDestroyed());
        assertNotSame(first, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }
}
