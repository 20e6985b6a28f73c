/*
 * Connects Android's SpeechRecognizer to a Capacitor web layer so that speech is recognised
 * continuously until JavaScript stops it. start asks for the microphone permission, and begin then
 * stores the language, sets active, optionally mutes the device streams and posts listen to the
 * main looper. listen runs one recognition session, and the listener reports partial and final
 * text and errors as events, then schedules listen again through restart for as long as active is
 * true. stop and handleOnDestroy clear active, tear down the recognizer and unmute the streams.
 */
package com.zendavia.jadhwa;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;

/**
 * النطق العربي في الخلفية.
 *  • يُعاد الإصغاء تلقائياً عند الإغلاق (لا ميكروفون دائم لكنّه كأنّه دائم)
 *  • كتم صوت الجهاز أثناء الإملاء يمنع التقاط مكبّر الهاتف
 */
@CapacitorPlugin(
        name = "Speech",
        permissions = {
                @Permission(alias = "mic", strings = {Manifest.permission.RECORD_AUDIO})
        }
)
public class SpeechPlugin extends Plugin {

    // Only these three streams are muted or unmuted together, and the others keep their volume.
    private static final int[] STREAMS = {
            AudioManager.STREAM_MUSIC, AudioManager.STREAM_NOTIFICATION, AudioManager.STREAM_SYSTEM
    };

    private SpeechRecognizer recognizer;
    // Gates the loop: listen and restart both return early once this is false, so clearing it ends
    // the cycle even if a listen is already queued.
    private boolean active = false;
    // Kept between sessions so that every automatic relisten reuses the language from the last
    // start.
    private String lang = "ar-SA";
    // Recognizer work is posted to this main-thread handler, and destroy clears every pending task
    // on it.
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean muted = false;

    private void mute(boolean on) {
        // Repeated calls are no-ops. muted changes once a stream has changed, so a stream muted
        // before a later one throws (Do Not Disturb) is still unmuted; a call that changes none is
        // retried next time.
        if (muted == on) return;
        try {
            AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            for (int s : STREAMS) { am.adjustStreamVolume(s, on ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE, 0); muted = on; }
        } catch (Exception ignored) {}
    }

    @PluginMethod
    public void available(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("available", SpeechRecognizer.isRecognitionAvailable(getContext()));
        call.resolve(ret);
    }

    @PluginMethod
    public void start(PluginCall call) {
        // The call is held while the system asks, and the answer is routed by name to micCallback.
        if (getPermissionState("mic") != PermissionState.GRANTED) {
            requestPermissionForAlias("mic", call, "micCallback");
            return;
        }
        begin(call);
    }

    @PermissionCallback
    private void micCallback(PluginCall call) {
        if (getPermissionState("mic") == PermissionState.GRANTED) begin(call);
        else call.reject("perm");
    }

    private void begin(PluginCall call) {
        if (!SpeechRecognizer.isRecognitionAvailable(getContext())) {
            call.reject("unavailable");
            return;
        }
        // Falls back to "ar-SA" when the caller gives no lang.
        lang = call.getString("lang", "ar-SA");
        active = true;
        // An omitted mute option means the device is muted.
        mute(Boolean.TRUE.equals(call.getBoolean("mute", true)));
        // Posted rather than called directly, so the call resolves before the session starts and
        // the "listening" state event arrives later.
        handler.post(this::listen);
        call.resolve();
    }

    /** يكتم صوت الجهاز أو يعيده حسب قيمة mute */
    @PluginMethod
    public void setMute(PluginCall call) {
        mute(Boolean.TRUE.equals(call.getBoolean("mute", true)));
        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // Cleared before destroy runs, so a listen already queued does nothing.
        active = false;
        handler.post(this::destroy);
        mute(false);
        call.resolve();
    }

    /* ── حلقة الإصغاء الآلية ── */
    private void listen() {
        if (!active) return;
        // Reused across sessions and created again only after destroy has set it to null.
        if (recognizer == null) {
            recognizer = SpeechRecognizer.createSpeechRecognizer(getContext());
            recognizer.setRecognitionListener(listener);
        }
        Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, lang);
        i.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
        // نافذة صمت طويلة لالتقاط العبارة كاملة
        i.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 3000L);
        i.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 2500L);
        i.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 15000L);
        // A failed start is retried after 800 ms while active.
        try { recognizer.startListening(i); }
        catch (Exception e) { restart(800L); }
    }

    private void restart(long delayMs) {
        if (!active) return;
        handler.postDelayed(this::listen, delayMs);
    }

    private void destroy() {
        // A null token removes every pending callback, including scheduled listens.
        handler.removeCallbacksAndMessages(null);
        if (recognizer != null) {
            // Exceptions are swallowed so that the field is always reset and the next listen
            // builds a fresh recognizer.
            try { recognizer.cancel(); recognizer.destroy(); } catch (Exception ignored) {}
            recognizer = null;
        }
    }

    private final RecognitionListener listener = new RecognitionListener() {
        // Fires once per session, so JavaScript sees "listening" again after each automatic
        // restart.
        @Override public void onReadyForSpeech(Bundle p) { notifyState("listening"); }
        @Override public void onBeginningOfSpeech() {}
        @Override public void onRmsChanged(float v) {}
        @Override public void onBufferReceived(byte[] b) {}
        @Override public void onEndOfSpeech() {}

        @Override public void onPartialResults(Bundle b) { emit("partial", b); }
        @Override public void onEvent(int t, Bundle p) {}

        @Override
        public void onResults(Bundle b) {
            // The final text is emitted, and the next session is queued 120 ms later to keep
            // listening almost continuous.
            emit("result", b);
            restart(120L); // فوراً — لا فجوة
        }

        @Override
        public void onError(int code) {
            JSObject d = new JSObject();
            d.put("code", code);
            notifyListeners("error", d);
            // Permission loss is the only error that ends the loop: nothing is rescheduled and the
            // streams are unmuted.
            if (code == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) {
                active = false; mute(false);
                notifyState("stopped");
                return;
            }
            // Network and server errors wait 1500 ms before the next try, and every other error
            // except busy waits 250 ms.
            boolean transientError = (code == SpeechRecognizer.ERROR_NETWORK_TIMEOUT
                    || code == SpeechRecognizer.ERROR_NETWORK
                    || code == SpeechRecognizer.ERROR_SERVER);
            if (code == SpeechRecognizer.ERROR_RECOGNIZER_BUSY) {
                // destroy يمسح المهام المعلّقة، لذا تُجدول إعادة الإصغاء بعده
                handler.post(() -> {
                    destroy();
                    restart(500L);
                });
            } else {
                restart(transientError ? 1500L : 250L);
            }
        }
    };

    private void emit(String event, Bundle b) {
        ArrayList<String> list = b == null ? null : b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        // A null bundle or an empty candidate list sends no event.
        if (list == null || list.isEmpty()) return;
        JSObject d = new JSObject();
        // text is the first candidate, and alts repeats it along with the others (at most 3 are
        // requested).
        d.put("text", list.get(0));
        JSArray alts = new JSArray();
        for (String s : list) alts.put(s);
        d.put("alts", alts);
        notifyListeners(event, d);
    }

    private void notifyState(String s) {
        JSObject d = new JSObject();
        d.put("state", s);
        notifyListeners("state", d);
    }

    @Override
    protected void handleOnDestroy() {
        // Unlike stop, teardown runs at once rather than through the handler.
        active = false;
        mute(false);
        destroy();
    }
}
