/*
 * Feeds Robolectric's AudioRecord reads from a fixed array and sleeps as long as each read would
 * last at 16 kHz, so the recorder's reading thread gets audio at its real pace. Past the array's
 * end it returns zeros without limit.
 */
package com.zendavia.jadhwa;

import org.robolectric.shadows.ShadowAudioRecord;

/** Robolectric's microphone: plays these 16 kHz samples in real time, then zeros. */
final class Microphone implements ShadowAudioRecord.AudioRecordSource {
    private final short[] samples;
    /**
     * Volatile because the recording thread advances it while the test thread reads it through
     * msAfterEnd.
     */
    private volatile int position;

    Microphone(short[] samples) {
        this.samples = samples;
    }

    /** Milliseconds since the last sample was played, or a negative number while playing. */
    long msAfterEnd() {
        // For example, position 24000 with 16000 samples gives (24000 - 16000) * 1000 / 16000 =
        // 500 ms.
        return (position - samples.length) * 1000L / 16000;
    }

    @Override
    public int readInShortArray(short[] buffer, int offset, int size, boolean isBlocking) {
        for (int i = 0; i < size; i++, position++) buffer[offset + i] = position < samples.length ? samples[position] : 0;
        try {
            Thread.sleep(size * 1000L / 16000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return size;
    }
}
