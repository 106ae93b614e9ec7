/*
 * Maps game events to named sound cues and synthesizes each cue as 16-bit mono PCM at RATE samples
 * per second. received and confirmed turn event and effect type strings into cue names. impact
 * marks which of those names interrupt playback. samples builds a cue's audio by joining sine
 * sweeps, decaying noise bursts and silences. Every generator sizes its array as RATE *
 * milliseconds / 1000 and fades both ends through envelope, and nothing is cached, so each samples
 * call allocates new arrays.
 */
package app.weldarix.game;

import java.util.Random;

/** Efectos de sonido sintetizados: PCM mono de 16 bits a 22 050 Hz, sin ficheros de audio. */
final class AudioCues {
    /**
     * Every clip length is RATE * milliseconds / 1000 in integer math, so 100 ms becomes 2205
     * samples.
     */
    static final int RATE = 22050;

    private AudioCues() {}

    /** Cue for an event that reached this player. Own combat events start with RECEIVED_. */
    static String received(String type) {
        // An unknown type returns NOTICE, which samples has no case for, so it plays the default
        // 100 ms beep.
        switch (type) {
            case "HIT": return "RECEIVED_HIT";
            case "SHIELD_HIT": return "RECEIVED_SHIELD";
            case "ELIMINATED": return "RECEIVED_OUT";
            case "RESTORED": return "RESTORED";
            case "SHIELD": return "SHIELD";
            case "GLOBAL_FLAG": return "FLAG";
            case "GLOBAL_ZONE": return "ZONE";
            case "FINISHED": return "FINISHED";
            default: return "NOTICE";
        }
    }

    /** Cue for the effect that this player's own scan returned. Hits start with CONFIRMED_. */
    static String confirmed(String effect) {
        // Any effect not listed, an empty string included, maps to INVALID, the doubled falling
        // buzz.
        switch (effect) {
            case "HIT": return "CONFIRMED_HIT";
            case "SHIELD_HIT": return "CONFIRMED_SHIELD";
            case "ELIMINATED": return "CONFIRMED_OUT";
            case "SHIELD": return "SHIELD";
            case "RESTORED": return "RESTORED";
            case "BOX_HEAL": case "BOX_DOUBLE": case "BOX_SHIELD": return "BOX";
            case "FLAG_TAKEN": case "FLAG_CAPTURE": case "FLAG_RETURN": return "FLAG";
            case "ZONE_CAPTURE": return "ZONE";
            default: return "INVALID";
        }
    }

    /** Hit cues cut whatever is playing. */
    static boolean impact(String cue) {
        // Only the six RECEIVED_ and CONFIRMED_ names produced above match, so SHIELD, RESTORED
        // and the rest never cut playback; a null cue throws NullPointerException.
        return cue.startsWith("RECEIVED_") || cue.startsWith("CONFIRMED_");
    }

    /**
     * Each case is a fixed recipe of segments played in order; the default also serves NOTICE and
     * any unknown name.
     */
    static short[] samples(String cue) {
        switch (cue) {
            case "TRIGGER": return sweep(1800, 900, 45, .45);
            case "SHOT": return join(sweep(1400, 300, 110, .6), noise(40, .25));
            case "TICK": return sweep(880, 880, 70, .5);
            case "COUNT_FINAL": return sweep(1320, 1320, 140, .7);
            case "START": return join(sweep(660, 660, 120, .6), sweep(990, 990, 120, .6), sweep(1320, 1320, 260, .7));
            case "TIME_LOW": return join(sweep(1000, 1000, 90, .6), silence(60), sweep(1000, 1000, 90, .6));
            case "FINISHED": return join(sweep(880, 880, 180, .6), sweep(660, 660, 180, .6), sweep(440, 440, 420, .6));
            case "VOICE": return join(sweep(700, 1050, 90, .5), sweep(1050, 1400, 90, .5));
            case "RESTORED": return sweep(300, 1200, 450, .6);
            case "SHIELD": return sweep(500, 1500, 220, .5);
            case "BOX": return join(sweep(1046, 1046, 80, .5), sweep(1318, 1318, 80, .5), sweep(1568, 1568, 160, .5));
            case "FLAG": return join(sweep(784, 784, 120, .6), sweep(1175, 1175, 220, .6));
            case "ZONE": return join(sweep(523, 784, 160, .6), sweep(784, 1046, 200, .6));
            case "INVALID": return join(sweep(220, 180, 120, .5), silence(40), sweep(220, 180, 120, .5));
            case "CONFIRMED_HIT": return join(noise(35, .5), sweep(1200, 1600, 120, .7));
            case "CONFIRMED_SHIELD": return join(noise(35, .4), sweep(900, 1100, 140, .5));
            case "CONFIRMED_OUT": return join(noise(50, .6), sweep(1000, 2000, 300, .7));
            case "RECEIVED_HIT": return join(noise(120, .8), sweep(400, 120, 300, .8));
            case "RECEIVED_SHIELD": return join(noise(60, .5), sweep(1500, 700, 280, .6));
            case "RECEIVED_OUT": return join(noise(250, .9), sweep(600, 60, 1400, .8));
            default: return sweep(660, 660, 100, .4);
        }
    }

    /** A sine whose pitch moves linearly from one frequency to another, faded in and out. */
    static short[] sweep(double from, double to, int milliseconds, double volume) {
        // The length truncates: 45 ms gives 22050 * 45 / 1000 = 992 samples rather than 992.25.
        short[] out = new short[RATE * milliseconds / 1000];
        double phase = 0;
        for (int i = 0; i < out.length; i++) {
            // t runs from 0 up to just under 1, so the final sample's pitch stays just short of
            // the target frequency.
            double t = (double) i / out.length;
            // Phase accumulates from the current frequency instead of computing sin(2πft), so the
            // glide has no jumps; at a steady 880 Hz each sample advances 2π·880/22050 ≈ 0.251
            // rad.
            phase += 2 * Math.PI * (from + (to - from) * t) / RATE;
            // Peak amplitude is volume * 32767, and every recipe's volume is at most 0.9, so the
            // cast to short never overflows.
            out[i] = (short) (Math.sin(phase) * envelope(i, out.length) * volume * Short.MAX_VALUE);
        }
        return out;
    }

    /** A burst of white noise that decays to silence. */
    static short[] noise(int milliseconds, double volume) {
        // Seeding with the duration makes every burst of the same length identical, so a cue
        // sounds the same each time it plays.
        Random random = new Random(milliseconds);
        short[] out = new short[RATE * milliseconds / 1000];
        for (int i = 0; i < out.length; i++) {
            // The linear fall from 1 toward 0 is multiplied on top of the end ramps, so the burst
            // tails off rather than stopping flat.
            double decay = 1 - (double) i / out.length;
            out[i] = (short) ((random.nextDouble() * 2 - 1) * decay * envelope(i, out.length) * volume * Short.MAX_VALUE);
        }
        return out;
    }

    static short[] silence(int milliseconds) { return new short[RATE * milliseconds / 1000]; }

    /** 5 ms ramps at both ends avoid clicks. */
    static double envelope(int index, int length) {
        // RATE / 200 is 110 samples. The ramp is capped at a quarter of the length so short clips
        // still reach full level, and kept at least 1 so the divisions below never divide by zero;
        // a 300-sample clip ramps over 75 samples.
        int ramp = Math.max(1, Math.min(RATE / 200, length / 4));
        // The first and last samples are both scaled to 0, since index 0 and length - 1 - index =
        // 0 both give 0.
        return Math.min(1, Math.min((double) index / ramp, (double) (length - 1 - index) / ramp));
    }

    static short[] join(short[]... parts) {
        int length = 0;
        for (short[] part : parts) length += part.length;
        short[] out = new short[length];
        int at = 0;
        // Parts are copied back to back in argument order, and at tracks where the next part
        // begins.
        for (short[] part : parts) { System.arraycopy(part, 0, out, at, part.length); at += part.length; }
        return out;
    }
}
