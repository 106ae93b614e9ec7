/*
 * Drives the per-round display of an ArenaActivity. A self-reposting ticker refreshes either the
 * countdown number or the game timer from the latest snapshot, extrapolating the time since the
 * last state arrived. state detects a new round from the id and round number and clears the
 * per-round bookkeeping held here and on the activity, so countdown sounds and low-time warnings
 * replay once per round. The team colour from the snapshot tints the background, the badge and the
 * clocks. countdownClock returns early only while number is null, so countdownHint must be set by
 * then.
 */
package app.weldarix.game;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

/** Relojes de cuenta atrás y de partida, colores del equipo y cambios de ronda. */
final class RoundUi {
    final ArenaActivity activity;
    TextView countdownHint;
    /**
     * Holds the id and round of the last handled state as "id:round"; the empty start value makes
     * the first state always count as a new round.
     */
    String roundKey = "";
    /**
     * The last whole-second countdown value that triggered a sound; -1 forces the next value to
     * play.
     */
    int lastCount = -1;
    /**
     * Low-time warning seconds already played this round; Set.add returning false stops any
     * repeat.
     */
    final Set<Integer> warnings = new HashSet<>();

    TextView number; // número de la pantalla de cuenta atrás

    /**
     * Reposts itself every 100 ms until the activity is destroyed, then stops. While the activity
     * is in the background or has no snapshot it keeps polling but updates nothing, and only the
     * COUNTDOWN and GAME screens have a clock.
     */
    private final Runnable ticker =
            new Runnable() {
                @Override
                public void run() {
                    if (!activity.isDestroyed()) {
                        if (activity.foreground && activity.snapshot != null) {
                            if (activity.screen.equals("COUNTDOWN")) countdownClock();
                            else if (activity.screen.equals("GAME")) gameClock();
                        }
                        activity.ui.postDelayed(this, 100);
                    }
                }
            };

    RoundUi(ArenaActivity activity) {
        this.activity = activity;
        activity.ui.post(ticker);
    }

    /**
     * Parses the snapshot's me.teamColor and uses the literal default when me or the field is
     * missing. A present but unparseable string falls back to ArenaActivity.CYAN instead.
     */
    int teamColor() {
        JSONObject me = activity.snapshot == null ? null : activity.snapshot.optJSONObject("me");
        try {
            return Color.parseColor(me == null ? "#39E4EB" : me.optString("teamColor", "#39E4EB"));
        } catch (Exception e) {
            return ArenaActivity.CYAN;
        }
    }

    /**
     * Mixes linearly per RGB channel, truncated to int: amount 0 gives base, 1 gives color, and
     * 0.30 takes 70% of base and 30% of color. The result is opaque because Color.rgb sets full
     * alpha.
     */
    int blend(int base, int color, float amount) {
        return Color.rgb(
                (int) (Color.red(base) * (1 - amount) + Color.red(color) * amount),
                (int) (Color.green(base) * (1 - amount) + Color.green(color) * amount),
                (int) (Color.blue(base) * (1 - amount) + Color.blue(color) * amount));
    }

    void teamSurface() {
        int teamColor = teamColor();
        // Fades from navy blended 30% toward the team colour at the top to plain navy at the
        // bottom.
        GradientDrawable background =
                new GradientDrawable(
                        GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[] {
                            blend(ArenaActivity.NAVY, teamColor, 0.30f),
                            ArenaActivity.NAVY
                        });
        activity.content.setBackground(background);
    }

    void badge() {
        JSONObject me = activity.snapshot == null ? null : activity.snapshot.optJSONObject("me");
        if (me == null) return;
        int color = teamColor();
        // Shows teamName, falling back to team. The text is navy on team colours with luminance
        // above 0.45 and white on darker ones.
        TextView team =
                activity.text(
                        me.optString("teamName", me.optString("team")),
                        23,
                        Color.luminance(color) > 0.45 ? ArenaActivity.NAVY : Color.WHITE);
        team.setGravity(Gravity.CENTER);
        team.setTypeface(null, android.graphics.Typeface.BOLD);
        team.setPadding(
                activity.dp(12),
                activity.dp(12),
                activity.dp(12),
                activity.dp(12));
        team.setBackground(activity.box(color, 0));
        activity.content.addView(team);
    }

    /**
     * A change of id or round number, with round defaulting to 1, resets the visuals, the
     * countdown and warning state, the activity's seen set, its first-snapshot flag and its active
     * shot id, and notifies voice. Receiving the same key again resets nothing.
     */
    void state(JSONObject state) {
        String next = state.optString("id") + ":" + state.optInt("round", 1);
        if (!next.equals(roundKey)) {
            roundKey = next;
            activity.visuals.resetRound();
            lastCount = -1;
            warnings.clear();
            activity.seen.clear();
            activity.firstSnapshot = true;
            activity.activeShotId = "";
            activity.voice.roundChanged();
        }
        // Volume is raised once per round key, and only when sound is on and the game is counting
        // down or running. audioRound lives on the activity, separate from roundKey, and records
        // which round already got it.
        String status = state.optString("status");
        if ((status.equals("COUNTDOWN") || status.equals("RUNNING"))
                && activity.sound
                && !next.equals(activity.audioRound)) {
            activity.fx.loud();
            activity.audioRound = next;
        }
    }

    void countdown() {
        activity.visuals.countdown();
    }

    /**
     * Milliseconds since the last state arrived, clamped at 0 if lastStateReceived lies in the
     * future.
     */
    long elapsed() {
        return Math.max(0, SystemClock.elapsedRealtime() - activity.lastStateReceived);
    }

    void countdownClock() {
        if (number == null || activity.snapshot == null) return;
        // Subtracts the time since arrival from the snapshot's countdownMs and rounds up to whole
        // seconds: 2001 ms shows 3, 1 ms shows 1, and only 0 shows the go text.
        long remaining =
                Math.max(0, activity.snapshot.optLong("countdownMs") - elapsed());
        int seconds = (int) ((remaining + 999) / 1000);
        number.setText(seconds > 0 ? Integer.toString(seconds) : activity.tr(R.string.ui_ya_3f057));
        number.setTextColor(seconds <= 3 ? ArenaActivity.ORANGE : teamColor());
        // Pulses between 0.965 and 1.035 on a sine of uptime, with a period of about 600 ms.
        float scale = 1f + (float) Math.sin(SystemClock.elapsedRealtime() / 95.0) * 0.035f;
        number.setScaleX(scale);
        number.setScaleY(scale);
        countdownHint.setText(
                seconds > 0
                        ? activity.tr(R.string.ui_en_982f5) + seconds + activity.tr(R.string.ui_segundos_comienza_la_partida_def06)
                        : activity.tr(R.string.ui_comenzamos_b4416));
        // Plays one sound per displayed second. lastCount advances only while connected, so the
        // first second shown after reconnecting still plays. 0 plays START, 1 to 3 COUNT_FINAL,
        // and higher values TICK.
        if (seconds != lastCount && activity.connected) {
            lastCount = seconds;
            if (activity.sound) {
                activity.fx.play(
                        seconds == 0 ? "START" : seconds <= 3 ? "COUNT_FINAL" : "TICK");
            }
        }
    }

    void gameClock() {
        // visuals.tick runs on every GAME tick, before the timer and snapshot checks.
        activity.visuals.tick();
        if (activity.timer == null || activity.snapshot == null) return;
        String status = activity.snapshot.optString("status");
        long baseline = activity.snapshot.optLong("remainingMs");
        // Time only counts down locally while RUNNING; any other status shows remainingMs as
        // received, so 95000 ms shows 01:35.
        long displayedRemaining =
                Math.max(
                        0,
                        baseline - (status.equals("RUNNING") ? elapsed() : 0));
        int seconds = (int) ((displayedRemaining + 999) / 1000);
        // Redondeo hacia arriba: el último segundo se muestra como 00:01 hasta llegar a 00:00.
        activity.timer.setText(
                String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60));
        activity.timer.setTextColor(seconds <= 30 ? ArenaActivity.ORANGE : teamColor());
        // Warnings fire at 30, at 10 and at 5 down to 1 seconds, at most seven per round, each
        // once thanks to the warnings set, and only while RUNNING and connected. A second reached
        // while sound is off is still used up.
        if (status.equals("RUNNING")
                && activity.connected
                && (seconds == 30
                        || seconds == 10
                        || (seconds >= 1 && seconds <= 5))
                && warnings.add(seconds)) {
            if (activity.sound) activity.fx.play("TIME_LOW");
        }
    }

    /**
     * True only when the HostService instance exists, is ready, and its game's room id equals the
     * snapshot id.
     */
    boolean master() {
        HostService host = HostService.instance;
        return host != null
                && host.ready
                && activity.snapshot != null
                && host.game.roomId().equals(activity.snapshot.optString("id"));
    }

    void results() {
        activity.visuals.results();
    }
}
