/*
 * Tests the QuranAsr plugin through a WebSide whose listeners log state, partial, result and error
 * events. The microphone permission is granted first, and the Microphone plays synthetic audio
 * built by sounds. Results arrive asynchronously, so each test polls the log with await instead of
 * idling a looper.
 */
package com.zendavia.jadhwa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;

import com.getcapacitor.JSObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class QuranAsrPluginTest {
    private static final int SR = 16000;
    private WebSide web;

    @Before
    public void setUp() {
        // Granted before the activity starts, so start needs no permission prompt;
        // aDeniedMicrophoneRejectsPerm revokes it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        web = new WebSide(false);
        web.listen("QuranAsr", "state", "partial", "result", "error");
    }

    /** Quiet noise, then 0.8 s of tones from low to high Hz in 250 Hz steps for each band given, then quiet noise. */
    static short[] sounds(int[]... bands) {
        // A fixed seed makes the noise, and with it the decoded text, the same on every run.
        Random random = new Random(7);
        // 0.5 s lead-in, 0.8 s per band and a 1.5 s tail; two bands give 8000 + 25600 + 24000 =
        // 57600 samples, or 3.6 s.
        short[] audio = new short[SR / 2 + bands.length * SR * 4 / 5 + SR * 3 / 2];
        // Background noise with a standard deviation of 60 fills the whole buffer, including under
        // the tones.
        for (int i = 0; i < audio.length; i++) audio[i] = (short) (random.nextGaussian() * 60);
        for (int b = 0; b < bands.length; b++) {
            for (int i = 0, at = SR / 2 + b * SR * 4 / 5; i < SR * 4 / 5; i++) {
                double s = 0;
                // One sine per 250 Hz step, phase-shifted by its own frequency; the band {150,
                // 1500} gives six tones, 150 to 1400 Hz, because 1650 is past the top.
                for (int hz = bands[b][0]; hz <= bands[b][1]; hz += 250) s += Math.sin(2 * Math.PI * hz * i / SR + hz);
                // At 600 per tone, the 19 tones of {3000, 7500} peak at most 11400 plus noise,
                // well inside the short range.
                audio[at + i] += (short) (s * 600);
            }
        }
        return audio;
    }

    @Test
    public void aLowThenAHighSoundDecodeAsTheirTokens() {
        ShadowAudioRecord.setSource(new Microphone(sounds(new int[] {150, 1500}, new int[] {3000, 7500})));
        web.call("QuranAsr", "start", new JSObject());
        // The 20 s allows for loading the model before any audio is decoded.
        assertEquals("QuranAsr result {\"text\":\"اس\",\"ms\":0}", web.await("QuranAsr result", 20));
        // start resolves before the loading and listening states arrive, so the resolve is the
        // first line.
        assertEquals(List.of("QuranAsr.start resolve {}", "QuranAsr state {\"state\":\"loading\"}",
                "QuranAsr state {\"state\":\"listening\"}"), web.log.subList(0, 3));
        // A partial beginning with the result's first character must have come before the final
        // result.
        assertTrue(web.log.stream().anyMatch(line -> line.startsWith("QuranAsr partial {\"text\":\"ا")));
    }

    @Test
    public void stopEndsTheLoopAndOnlyOneRunsAtATime() {
        ShadowAudioRecord.setSource(new Microphone(new short[0]));
        web.call("QuranAsr", "start", new JSObject());
        // A second start made while already listening must resolve without sending loading or
        // listening again.
        web.await("QuranAsr state {\"state\":\"listening\"}", 20);
        web.call("QuranAsr", "start", new JSObject());
        web.call("QuranAsr", "stop", new JSObject());
        web.await("QuranAsr state {\"state\":\"stopped\"}", 5);
        assertEquals(List.of("QuranAsr.start resolve {}", "QuranAsr state {\"state\":\"loading\"}",
                "QuranAsr state {\"state\":\"listening\"}", "QuranAsr.start resolve {}", "QuranAsr.stop resolve {}",
                "QuranAsr state {\"state\":\"stopped\"}"), web.log);
        web.log.clear();
        web.call("QuranAsr", "start", new JSObject());
        web.call("QuranAsr", "stop", new JSObject());
        web.call("QuranAsr", "start", new JSObject());
        // start must not resolve before the previous loop has finished, or stopped could appear
        // after the clear.
        assertTrue(web.log.contains("QuranAsr state {\"state\":\"stopped\"}")); // the stopped loop ended first
        web.log.clear();
        // Waiting for listening shows that the restarted loop really began.
        web.await("QuranAsr state {\"state\":\"listening\"}", 20);
        // Destroying the activity runs each plugin's handleOnDestroy through the bridge, which
        // must stop the running loop.
        web.controller.destroy();
        web.await("QuranAsr state {\"state\":\"stopped\"}", 5);
    }

    @Test
    public void aDeniedMicrophoneRejectsPerm() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.RECORD_AUDIO);
        web.call("QuranAsr", "start", new JSObject());
        // Denies the permission and answers the request. start must reject with "perm" and send no
        // state events.
        web.answerMic(false);
        assertEquals(List.of("QuranAsr.start reject {\"message\":\"perm\"}"), web.log);
    }

    @Test
    public void aModelThatFailsToLoadSendsAnAsrError() throws Exception {
        long size;
        // Reads the packaged model's length, then writes a file of zeros with that length into the
        // files directory under asr_model_int8.onnx. The test expects start to use that file, fail
        // to load it, send an error with code "asr", and then stop.
        try (AssetFileDescriptor model = RuntimeEnvironment.getApplication().getAssets().openFd("asr/model_int8.onnx")) {
            size = model.getLength();
        }
        try (FileOutputStream broken = new FileOutputStream(new File(RuntimeEnvironment.getApplication().getFilesDir(), "asr_model_int8.onnx"))) {
            broken.write(new byte[(int) size]);
        }
        web.call("QuranAsr", "start", new JSObject());
        assertTrue(web.await("QuranAsr error", 20).startsWith("QuranAsr error {\"code\":\"asr\",\"message\":\""));
        web.await("QuranAsr state {\"state\":\"stopped\"}", 5);
    }
}
