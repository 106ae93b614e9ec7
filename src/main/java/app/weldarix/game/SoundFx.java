/*
 * Plays named audio cues and vibration patterns. play enqueues each cue on a one-thread executor
 * with room for four pending cues, dropping the oldest pending cue when the queue is full. A
 * volatile generation counter, bumped by RESTORED and impact cues, discards queued cues and stops
 * the playing cue early, because each task captures the generation when enqueued and checks it
 * before and during playback. A short window after any RECEIVED_ cue suppresses confirmation,
 * trigger and shot cues. close shuts the executor down, after which play does nothing.
 */
package app.weldarix.game;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Reproduce cada efecto en un único hilo, cada uno con su propio AudioTrack. */
final class SoundFx {
    private final Vibrator vibrator;
    private final AudioManager audio;
    private final ThreadPoolExecutor executor =
            new ThreadPoolExecutor(
                    1,
                    1,
                    0,
                    TimeUnit.MILLISECONDS,
                    new ArrayBlockingQueue<>(4),
                    new ThreadPoolExecutor.DiscardOldestPolicy());

    /**
     * Read by the worker thread without locking, hence volatile; only play changes it, under the
     * object lock.
     */
    private volatile long generation;
    /**
     * Uptime in ms until which CONFIRMED_, TRIGGER and SHOT cues are dropped; 0 means no window.
     */
    private volatile long receivedPriorityUntil;

    SoundFx(Context context) {
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Raises the music stream to its maximum with flags 0, so no volume UI is shown; on a
     * SecurityException the volume stays unchanged.
     */
    void loud() {
        try {
            audio.setStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                    0);
        } catch (SecurityException ignored) {
        }
    }

    /**
     * Does nothing when the device has no vibrator.
     */
    void vibrate(int milliseconds) {
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(
                    VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE));
        }
    }

    /**
     * Synchronized so the priority checks, generation bumps and queue clearing of concurrent
     * callers don't interleave.
     */
    synchronized void play(String name) {
        if (executor.isShutdown()) return;
        long now = SystemClock.elapsedRealtime();
        boolean received = name.startsWith("RECEIVED_");
        // For example, a RECEIVED_HIT at uptime 10000 opens the window until 10750. A SHOT at
        // 10500 is then dropped, while RECEIVED_ cues and other names still play.
        if (!received
                && now < receivedPriorityUntil
                && (name.startsWith("CONFIRMED_") || name.equals("TRIGGER") || name.equals("SHOT"))) {
            return;
        }
        // RESTORED ends the priority window and, like an impact cue, cancels the playing cue and
        // drops queued ones.
        if (name.equals("RESTORED")) {
            receivedPriorityUntil = 0;
            generation++;
            executor.getQueue().clear();
        }
        if (AudioCues.impact(name)) {
            // Los efectos de impacto cortan el actual y descartan los pendientes.
            generation++;
            executor.getQueue().clear();
        }
        // RECEIVED_OUT holds the window for 2000 ms and any other RECEIVED_ cue for 750 ms. Each
        // received cue overwrites the end time, even with an earlier one.
        if (received) {
            receivedPriorityUntil = now + (name.equals("RECEIVED_OUT") ? 2000 : 750);
        }
        // Captured before enqueueing. A later bump makes this task skip playback if it is still
        // queued, or cut playback short if it is playing.
        long cueGeneration = generation;
        try {
            executor.execute(
                    () -> {
                        if (cueGeneration != generation) return;
                        short[] samples = AudioCues.samples(name);
                        AudioTrack track = null;
                        // Any exception, including the interrupt shutdownNow sends to a sleeping
                        // worker, ends this cue quietly, and the finally block releases the track
                        // whenever one was built.
                        try {
                            // A static-mode track holds the whole cue, so the buffer is two bytes
                            // per 16-bit mono sample.
                            track =
                                    new AudioTrack.Builder()
                                            .setAudioAttributes(
                                                    new AudioAttributes.Builder()
                                                            .setUsage(
                                                                    AudioAttributes.USAGE_GAME)
                                                            .setContentType(
                                                                    AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                                            .build())
                                            .setAudioFormat(
                                                    new AudioFormat.Builder()
                                                            .setSampleRate(22050)
                                                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                                                            .build())
                                            .setBufferSizeInBytes(samples.length * 2)
                                            .setTransferMode(AudioTrack.MODE_STATIC)
                                            .build();
                            track.setVolume(1.0f);
                            track.write(samples, 0, samples.length);
                            track.play();
                            // Waits for the cue's length at 22050 Hz plus 30 ms, so 11025 samples
                            // give 500 + 30 = 530 ms. It polls at least every 20 ms so a
                            // generation bump stops it quickly.
                            long end =
                                    SystemClock.elapsedRealtime()
                                            + samples.length * 1000L / 22050L
                                            + 30;
                            while (cueGeneration == generation
                                    && SystemClock.elapsedRealtime() < end) {
                                Thread.sleep(
                                        Math.min(
                                                20,
                                                Math.max(1, end - SystemClock.elapsedRealtime())));
                            }
                        } catch (Exception ignored) {
                        } finally {
                            if (track != null) track.release();
                        }
                    });
        } catch (RejectedExecutionException ignored) {
        }
    }

    /**
     * Known effects get fixed waveforms of alternating silent and full-amplitude segments, played
     * once (repeat -1); HIT is 260 ms on, 65 off, 320 on. Other names get a 100 ms buzz, except
     * those starting with GLOBAL_, which get none.
     */
    void receivedVibration(String effect) {
        if (vibrator == null || !vibrator.hasVibrator()) return;
        long[] timings;
        int[] amplitudes;
        switch (effect) {
            case "HIT":
                timings = new long[] {0, 260, 65, 320};
                amplitudes = new int[] {0, 255, 0, 255};
                break;
            case "SHIELD_HIT":
                timings = new long[] {0, 160, 65, 180, 65, 220};
                amplitudes = new int[] {0, 255, 0, 255, 0, 255};
                break;
            case "ELIMINATED":
                timings = new long[] {0, 360, 90, 360, 100, 900};
                amplitudes = new int[] {0, 255, 0, 255, 0, 255};
                break;
            default:
                if (!effect.startsWith("GLOBAL_")) vibrate(100);
                return;
        }
        vibrator.vibrate(VibrationEffect.createWaveform(timings, amplitudes, -1));
    }

    void close() {
        executor.shutdownNow();
    }
}
