/*
 * Captures microphone audio on a recorder thread, splits it into utterances by comparing each 100
 * ms block's energy against an adaptive noise floor, and on a separate decode thread turns
 * snapshots of the current utterance into normalised log-mel features for an ONNX CTC model
 * decoded greedily. The two threads share the samples buffer and its counters under lock: the
 * recorder appends audio and flags closes, and the decode loop copies the buffer and trims it
 * after a close. The model, filterbank, vocabulary and window load lazily on the first loop after
 * start obtains mic permission. Text reaches listeners as "partial" events when it changes and
 * "result" events when an utterance closes, alongside "state" and "error" events; stop or destroy
 * clears running, which ends both threads.
 */
package com.zendavia.jadhwa;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtSession;

import android.Manifest;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.SystemClock;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.LongBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

/**
 * Quran voice in-app: live streaming ASR (utterance segmentation + partial hypotheses) over an
 * ONNX model, with audio processing (AGC + noise suppression).
 */
@CapacitorPlugin(name = "QuranAsr", permissions = {
    @Permission(alias = "mic", strings = { Manifest.permission.RECORD_AUDIO })
})
public class QuranAsrPlugin extends Plugin {
    private static final String TAG = "QuranAsr";
    // WIN of 400 samples is 25 ms and HOP of 160 is 10 ms at 16 kHz; BINS is 257, the one-sided
    // bin count of a 512-point FFT.
    private static final int SR = 16000, N_FFT = 512, WIN = 400, HOP = 160, MELS = 80, BINS = N_FFT / 2 + 1;
    // 9 × 16000 = 144000 samples.
    private static final int SEG_MAX = 9 * SR; // close an utterance (and hard-segment) at ~9 s

    // Entries outside the centred 400-sample region stay zero, so each FFT frame only sees 25 ms
    // of signal.
    private float[] hannWindow = new float[N_FFT];
    // Volatile because the plugin thread clears it while the decode and recorder threads poll it.
    private volatile boolean running = false;
    private Thread worker;

    private float[][] melFilters;
    private String[] vocab;
    private OrtEnvironment env;
    private OrtSession session;
    // Synchronized, and it returns early once session is set, so the assets load only once per
    // plugin instance.
    private synchronized void ensureLoaded() throws Exception {
        if (session != null) return;
        File model = copyAsset("asr/model_int8.onnx");
        env = OrtEnvironment.getEnvironment();
        OrtSession.SessionOptions opts = new OrtSession.SessionOptions();
        opts.setIntraOpNumThreads(4);
        opts.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT);
        session = env.createSession(model.getAbsolutePath(), opts);

        // mel filterbank [80 x BINS], raw float32
        byte[] fbRaw = readAsset("asr/fb.bin");
        // fb.bin must hold at least 80 × 257 = 20560 little-endian floats (82240 bytes), or the
        // get calls below throw BufferUnderflowException.
        FloatBuffer fb = ByteBuffer.wrap(fbRaw).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer();
        melFilters = new float[MELS][BINS];
        for (int m = 0; m < MELS; m++) fb.get(melFilters[m]);

        // vocab
        JSONArray va = new JSONArray(new String(readAsset("asr/vocab.json"), StandardCharsets.UTF_8));
        vocab = new String[va.length()];
        // A token id is its index here; the CTC blank is id vocab.length, one past the last entry.
        for (int i = 0; i < va.length(); i++) vocab[i] = va.getString(i);

        // hann window of length WIN centred in N_FFT
        int off = (N_FFT - WIN) / 2;
        for (int i = 0; i < WIN; i++) hannWindow[off + i] = (float) (0.5 - 0.5 * Math.cos(2 * Math.PI * i / WIN));
    }

    // ONNX Runtime is given a file path, so the asset is copied into the files directory as e.g.
    // "asr_model_int8.onnx". The copy is reused when its length matches the asset's; openFd works
    // only on assets stored uncompressed.
    private File copyAsset(String name) throws Exception {
        File out = new File(getContext().getFilesDir(), name.replace('/', '_'));
        AssetManager am = getContext().getAssets();
        long size;
        try (AssetFileDescriptor fd = am.openFd(name)) { size = fd.getLength(); }
        if (out.exists() && out.length() == size) return out;
        try (InputStream in = am.open(name); OutputStream os = new FileOutputStream(out)) {
            byte[] b = new byte[1 << 20]; int n;
            while ((n = in.read(b)) > 0) os.write(b, 0, n);
        }
        return out;
    }

    private byte[] readAsset(String name) throws Exception {
        try (InputStream in = getContext().getAssets().open(name); ByteArrayOutputStream os = new ByteArrayOutputStream()) {
            byte[] b = new byte[1 << 16]; int n;
            while ((n = in.read(b)) > 0) os.write(b, 0, n);
            return os.toByteArray();
        }
    }

    // ---------- frontend ----------
    private float[][] mel(float[] audioIn, int nSamples) {
        // The signal starts at index 256, leaving 256 zeros on each side so each frame is centred
        // on sample fr × 160. Pre-emphasis keeps the first sample and then computes a[i] −
        // 0.97·a[i−1].
        float[] x = new float[nSamples + N_FFT];
        x[N_FFT / 2] = audioIn[0];
        for (int i = 1; i < nSamples; i++) x[N_FFT / 2 + i] = audioIn[i] - 0.97f * audioIn[i - 1];
        // For example, 0.8 s = 12800 samples gives 12800/160 + 1 = 81 frames.
        int nFrames = nSamples / HOP + 1;
        float[][] feats = new float[MELS][nFrames];
        double[] re = new double[N_FFT], im = new double[N_FFT], pow = new double[BINS];
        for (int fr = 0; fr < nFrames; fr++) {
            int start = fr * HOP;
            for (int i = 0; i < N_FFT; i++) {
                // The last frames can run past the padded array; those positions read as zero.
                float v = (start + i) < x.length ? x[start + i] : 0f;
                re[i] = v * hannWindow[i]; im[i] = 0;
            }
            fft(re, im);
            // Only bins 0 to 256 are kept, because a real input has a mirrored spectrum.
            for (int k = 0; k < BINS; k++) pow[k] = re[k] * re[k] + im[k] * im[k];
            for (int m = 0; m < MELS; m++) {
                double s = 0; float[] F = melFilters[m];
                for (int k = 0; k < BINS; k++) s += F[k] * pow[k];
                feats[m][fr] = (float) Math.log(s + 5.960464477539063e-08); // log zero guard (2^-24)
            }
        }
        // Each mel row is scaled to zero mean and unit sample deviation over this snapshot only.
        // max(1, n−1) avoids dividing by zero for a single frame, and 1e-5 avoids it for a
        // constant row. Features therefore shift as the utterance grows, so every decode
        // recomputes everything.
        for (int m = 0; m < MELS; m++) { // per-feature normalisation
            double mean = 0; for (int fr = 0; fr < nFrames; fr++) mean += feats[m][fr]; mean /= nFrames;
            double var = 0; for (int fr = 0; fr < nFrames; fr++) var += (feats[m][fr] - mean) * (feats[m][fr] - mean);
            double std = Math.sqrt(var / Math.max(1, nFrames - 1)) + 1e-5;
            for (int fr = 0; fr < nFrames; fr++) feats[m][fr] = (float) ((feats[m][fr] - mean) / std);
        }
        return feats;
    }
    // In-place iterative radix-2 FFT; the length must be a power of two (512 here). In the first
    // loop, j holds the bit-reversal of i, and the i < j test swaps each pair once.
    private static void fft(double[] re, double[] im) {
        int n = re.length;
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1) j ^= bit;
            j ^= bit;
            if (i < j) { double t = re[i]; re[i] = re[j]; re[j] = t; t = im[i]; im[i] = im[j]; im[j] = t; }
        }
        for (int len = 2; len <= n; len <<= 1) {
            // The twiddle e^(−2πi/len) is computed once per stage and advanced by complex
            // multiplication for each k.
            double ang = -2 * Math.PI / len, wr = Math.cos(ang), wi = Math.sin(ang);
            for (int i = 0; i < n; i += len) {
                double cr = 1, ci = 0;
                for (int k = 0; k < len / 2; k++) {
                    double ur = re[i + k], ui = im[i + k];
                    double vr = re[i + k + len / 2] * cr - im[i + k + len / 2] * ci;
                    double vi = re[i + k + len / 2] * ci + im[i + k + len / 2] * cr;
                    re[i + k + len / 2] = ur - vr; im[i + k + len / 2] = ui - vi;
                    re[i + k] = ur + vr; im[i + k] = ui + vi;
                    double t = cr * wr - ci * wi; ci = cr * wi + ci * wr; cr = t;
                }
            }
        }
    }

    // greedy CTC decode of the audio; returns partial/utterance text
    private String transcribe(float[] audio, int nSamples) throws Exception {
        float[][] feat = mel(audio, nSamples);
        int T = feat[0].length;
        // Each mel row is laid out contiguously, which matches the [1, 80, T] tensor shape.
        FloatBuffer fbuf = FloatBuffer.allocate(MELS * T); // row-major [n_mels][T]
        for (int m = 0; m < MELS; m++) fbuf.put(feat[m]);
        ((Buffer) fbuf).rewind();
        Map<String, OnnxTensor> inputs = new HashMap<>();
        try (OnnxTensor feats = OnnxTensor.createTensor(env, fbuf, new long[]{1, MELS, T});
             OnnxTensor lens = OnnxTensor.createTensor(env, LongBuffer.wrap(new long[]{T}), new long[]{1})) {
            inputs.put("features", feats); inputs.put("lengths", lens);
            try (OrtSession.Result res = session.run(inputs)) {
                // Output 0 is read as [batch][frame][class] scores and output 1 as the valid frame
                // count. The loop stops at whichever is smaller, that count or the array length.
                float[][][] lp = (float[][][]) res.get(0).getValue();
                long outLen = ((long[]) res.get(1).getValue())[0];
                StringBuilder sb = new StringBuilder();
                // Greedy CTC takes the argmax per frame, collapses repeats and drops the blank.
                // For example, ids [5,5,B,5,7] append 5, skip the repeat, skip the blank, append 5
                // (prev is now blank) and append 7.
                int prev = -1, blank = vocab.length;
                for (int t = 0; t < outLen && t < lp[0].length; t++) {
                    float[] row = lp[0][t];
                    int best = 0; for (int k = 1; k < row.length; k++) if (row[k] > row[best]) best = k;
                    if (best != prev && best != blank) sb.append(vocab[best]);
                    prev = best;
                }
                return sb.toString().trim();
            }
        }
    }

    // ---------- capacitor ----------
    @PluginMethod
    public void start(PluginCall call) {
        // Without permission the call is parked and continued in micCallback.
        if (getPermissionState("mic") != PermissionState.GRANTED) {
            requestPermissionForAlias("mic", call, "micCallback"); return;
        }
        begin(call);
    }
    @PermissionCallback
    private void micCallback(PluginCall call) {
        if (getPermissionState("mic") == PermissionState.GRANTED) begin(call);
        else call.reject("perm");
    }
    private void begin(PluginCall call) {
        // Resolves at once, or after a stopped loop has ended; loading progress and failures arrive
        // later as "state" and "error" events.
        if (running) { call.resolve(); return; }
        // Waits for a previous loop's finally block to release the recorder, so the plugin thread
        // can block for the length of one decode plus up to 500 ms.
        try { if (worker != null) worker.join(); } catch (InterruptedException ignored) {}
        // Set before resolving and starting the thread, so a second start returns early.
        running = true;
        call.resolve();
        worker = new Thread(this::loop, "quran-asr");
        worker.start();
    }
    // Only clears the flag and resolves; the loop notices within one iteration, releases the
    // recorder and emits state "stopped".
    @PluginMethod
    public void stop(PluginCall call) { running = false; call.resolve(); }

    // ms is the decode time of the snapshot that produced text.
    private void emit(String ev, String text, long ms) {
        JSObject d = new JSObject(); d.put("text", text); d.put("ms", ms);
        notifyListeners(ev, d);
    }

    // ---------- streaming loop: record → onset segmentation → per-utterance partials ----------
    // Shared audio buffer: [0, sampleCount) is the current utterance. The recorder thread appends;
    // this decode loop snapshots and transcribes.
    private final float[] samples = new float[30 * SR];
    private int sampleCount = 0;
    private int newSamples = 0;   // audio appended since the last decode
    private int silentMs = 0;     // continuous silence run
    // Set by any speech block; after a close it is cleared only when nothing is left over.
    private boolean voiced = false;
    private boolean closeRequested = false; // set by the recorder when the utterance should be closed
    // Guards samples and every counter and flag above, across the recorder and decode threads.
    private final Object lock = new Object();

    private void loop() {
        AudioRecord rec = null; Thread recThread = null; String lastPartial = "";
        AutomaticGainControl agc = null; NoiseSuppressor ns = null;
        try {
            notifyState("loading");
            ensureLoaded();
            int minBuf = AudioRecord.getMinBufferSize(SR, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            rec = new AudioRecord(MediaRecorder.AudioSource.MIC, SR, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuf, SR * 8)); // 4 s buffer
            // Effects attach to the recorder's audio session; a failure leaves recording to go on
            // without them.
            try { if (AutomaticGainControl.isAvailable()) (agc = AutomaticGainControl.create(rec.getAudioSessionId())).setEnabled(true); } catch (Exception e) { /* unsupported */ }
            try { if (NoiseSuppressor.isAvailable()) (ns = NoiseSuppressor.create(rec.getAudioSessionId())).setEnabled(true); } catch (Exception e) { /* unsupported */ }
            rec.startRecording();
            // Reset before the recorder thread starts, so nothing carries over from a previous
            // run.
            synchronized (lock) { sampleCount = 0; newSamples = 0; silentMs = 0; voiced = false; closeRequested = false; }
            final AudioRecord recRef = rec;
            recThread = new Thread(() -> record(recRef), "quran-rec");
            recThread.start();
            notifyState("listening");

            while (running) {
                // snapshot the utterance once enough new audio arrived or a close was requested
                float[] closeAudio = null; int closeLen = 0; boolean closeFinal = false;
                synchronized (lock) {
                    // Nothing is decoded before speech. After that, a decode runs every 12800 new
                    // samples (0.8 s) or on a close request.
                    if (voiced && (newSamples >= SR * 4 / 5 || closeRequested)) {
                        closeLen = Math.min(sampleCount, SEG_MAX);
                        closeAudio = new float[closeLen];
                        System.arraycopy(samples, 0, closeAudio, 0, closeLen);
                        closeFinal = closeRequested;
                        newSamples = 0;
                        if (closeFinal) {
                            // leftover after a hard segment stays for the next utterance
                            int rem = sampleCount - closeLen;
                            // After a hard segment at 144000 samples, audio beyond the cut moves
                            // to the front and stays voiced as the next utterance.
                            if (rem > 0) System.arraycopy(samples, closeLen, samples, 0, rem);
                            sampleCount = rem; closeRequested = false;
                            if (rem == 0) { voiced = false; silentMs = 0; }
                        }
                    }
                }
                // Snapshots under 4000 samples (0.25 s) are not decoded; a close that short has
                // already trimmed the buffer, so it yields no result.
                if (closeAudio != null && closeLen >= SR / 4) {
                    long t0 = SystemClock.elapsedRealtime();
                    String text = transcribe(closeAudio, closeLen);
                    long ms = SystemClock.elapsedRealtime() - t0;
                    Log.d(TAG, "decode " + ms + "ms for " + (closeLen * 1000 / SR) + "ms audio, close=" + closeFinal + " text=" + text);
                    // Empty final text emits nothing. Clearing lastPartial makes the next
                    // utterance's first partial emit even if its text repeats.
                    if (closeFinal) { if (!text.isEmpty()) emit("result", text, ms); lastPartial = ""; }
                    else if (!text.equals(lastPartial)) { emit("partial", text, ms); lastPartial = text; }
                } else {
                    // Polls every 80 ms when nothing is ready.
                    Thread.sleep(80);
                }
            }
        } catch (Exception e) {
            // String.valueOf turns a null message into "null".
            JSObject d = new JSObject(); d.put("code", "asr"); d.put("message", String.valueOf(e.getMessage())); notifyListeners("error", d);
        } finally {
            // Clearing running also ends the recorder loop; it gets up to 500 ms to leave rec.read
            // before the effects and the recorder are released.
            running = false;
            if (recThread != null) try { recThread.join(500); } catch (Exception ignored) {}
            if (agc != null) agc.release();
            if (ns != null) ns.release();
            if (rec != null) { try { rec.stop(); } catch (Exception ignored) {} rec.release(); }
            notifyState("stopped");
        }
    }

    // Behaviour-based onset detection: the noise floor adapts continuously (fast on quiet, very slow
    // on loud), speech = energy clearly above the floor. Runs on the recorder thread: appends audio
    // and flags utterance closes.
    private void record(AudioRecord rec) {
        // 1600 samples at 16 kHz is 100 ms, which is why silentMs grows by 100 per block.
        short[] buf = new short[1600]; // 100 ms
        float floor = 0.003f;
        int ticks = 0;
        while (running) {
            int n = rec.read(buf, 0, buf.length);
            if (n <= 0) continue;
            double sum = 0;
            for (int i = 0; i < n; i++) { float s = buf[i] / 32768f; sum += s * s; }
            float rms = (float) Math.sqrt(sum / n);
            // A quieter block pulls the floor down fast, a louder one raises it slowly. From
            // 0.003: rms 0.001 gives 0.7·0.003 + 0.3·0.001 = 0.0024, while rms 0.05 gives 0.002985
            // + 0.00025 = 0.003235.
            floor = (rms < floor) ? (0.7f * floor + 0.3f * rms) : (0.995f * floor + 0.005f * rms);
            floor = Math.max(floor, 0.0003f);
            // With floor 0.003 the threshold is 0.0066; below a floor of about 0.000545 the fixed
            // 0.0012 applies.
            float onset = Math.max(2.2f * floor, 0.0012f);
            boolean isSpeech = rms > onset;
            if (++ticks % 20 == 0) Log.d(TAG, "rms=" + rms + " floor=" + floor + " speech=" + isSpeech);

            synchronized (lock) {
                // Checked before appending, so once the buffer holds 144000 samples the decode
                // loop cuts there.
                if (voiced && sampleCount >= SEG_MAX) closeRequested = true; // hard segment at SEG_MAX
                // A block that would overflow the 30 s buffer is dropped, but the speech and
                // silence tracking below still runs.
                if (sampleCount + n <= samples.length) {
                    for (int i = 0; i < n; i++) samples[sampleCount++] = buf[i] / 32768f;
                    newSamples += n;
                }
                if (isSpeech) { voiced = true; silentMs = 0; } else silentMs += 100;
                // With 100 ms blocks, seven silent blocks (700 ms) in a row close the utterance.
                if (voiced && silentMs >= 650) closeRequested = true;
                // Before speech, once more than 16000 samples (1 s) pile up, only the last 8000
                // (0.5 s) are kept, so the start of speech is included.
                if (!voiced && sampleCount > SR) { // keep a short pre-roll
                    int keep = 8000; System.arraycopy(samples, sampleCount - keep, samples, 0, keep); sampleCount = keep;
                }
            }
        }
    }

    private void notifyState(String s) { JSObject d = new JSObject(); d.put("state", s); notifyListeners("state", d); }
    // Only clears the flag; both threads then finish on their own.
    @Override protected void handleOnDestroy() { running = false; }
}
