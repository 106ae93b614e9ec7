/*
 * Builds the registered player's screens on ArenaActivity. standard creates a fresh frame, and
 * waiting, countdown, combat and results each set activity.screen, add their views and register
 * them on the activity. renderWaiting and renderCombat refill those views from activity.snapshot
 * and do nothing unless their own screen is showing. tick refreshes the reload and double-damage
 * gauges and the trigger button. effect, received and trigger drive the impact overlay, while
 * reloadFrom, holdUntil and heldRound carry per-round state until resetRound clears it.
 * holdElimination delays results after my own elimination, and menu and dockMaster add the in-game
 * menu and the master's fixed button bar.
 */
package app.weldarix.game;

import android.app.AlertDialog;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Marco de cada pantalla y pantallas del jugador registrado: sala de espera, cuenta atrás, combate y resultados. */
final class VisualUi {
    /**
     * All screens are built on this activity and share its fields, such as content, feedback and
     * connection.
     */
    final ArenaActivity activity;
    /**
     * standard rebuilds these for every screen and nulls the combat-only views, so render and tick
     * methods can tell when the combat screen is gone.
     */
    FrameLayout root; ArenaArt.Backdrop backdrop; LinearLayout dock; ArenaArt.Impact impact; ArenaArt.Health life; ArenaArt.Objectives objectives;
    /**
     * The three gauges exist only while combat is showing; tick returns early when reloadGauge is
     * null.
     */
    ArenaArt.Power shieldGauge, reloadGauge, doubleGauge;
    /** reloadFrom is when my last shot landed; holdUntil keeps a finished round on the combat screen while my elimination plays. */
    long reloadFrom = 0, holdUntil = 0; String heldRound = "";

    VisualUi(ArenaActivity activity) { this.activity = activity; }

    /**
     * On Android 11 and later a decor view without an insets controller leaves the bars untouched;
     * older versions use the deprecated sticky immersive flags.
     */
    void immersive() {
        // System bars stay hidden until the user swipes them in.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { WindowInsetsController bars = activity.getWindow().getDecorView().getWindowInsetsController(); if (bars == null) return; bars.hide(WindowInsets.Type.systemBars()); bars.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE); }
        else activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    /** The empty frame every screen starts from: backdrop, status line, scrolling content and a hidden dock. */
    void standard() {
        // Closes any scan input left from an earlier combat screen, so it stops capturing keys
        // once the screen is replaced.
        if (activity.gameKeyboard != null) { activity.gameKeyboard.close(); activity.gameKeyboard = null; }
        // The backdrop fills the whole window behind the frame; -1 and -2 in these layout params
        // are MATCH_PARENT and WRAP_CONTENT.
        root = new FrameLayout(activity); backdrop = new ArenaArt.Backdrop(activity); root.addView(backdrop, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout frame = activity.column(); frame.setPadding(activity.dp(18), activity.dp(10), activity.dp(18), activity.dp(8)); root.addView(frame, new FrameLayout.LayoutParams(-1, -1));
        // activity.connection and activity.content are replaced on every call, so view references
        // kept from an earlier screen no longer point at anything displayed.
        activity.connection = activity.text("", 13, ArenaActivity.MUTED); frame.addView(activity.connection);
        ScrollView scroll = new ScrollView(activity); activity.content = activity.column(); activity.content.setPadding(0, activity.dp(4), 0, activity.dp(24));
        // A height of 0 with weight 1 makes the scroll area take whatever space remains between
        // the status line and the dock.
        scroll.addView(activity.content, new FrameLayout.LayoutParams(-1, -2)); frame.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        // The dock stays GONE, taking no space, until dockMaster fills it.
        dock = new LinearLayout(activity); dock.setVisibility(View.GONE); frame.addView(dock, new LinearLayout.LayoutParams(-1, -2));
        impact = null; life = null; objectives = null; shieldGauge = reloadGauge = doubleGauge = null;
        activity.setContentView(root);
    }

    TextView add(int size, int color) { TextView view = activity.text("", size, color); activity.content.addView(view); return view; }
    /**
     * Returns an empty object when there is no snapshot or no config, so optInt and optLong fall
     * back to their defaults.
     */
    JSONObject config() { JSONObject c = activity.snapshot == null ? null : activity.snapshot.optJSONObject("config"); return c == null ? new JSONObject() : c; }

    void waiting() {
        // Sets the screen name before building the views, because renderWaiting checks it.
        activity.screen = "WAITING"; activity.base(); activity.rounds.teamSurface(); backdrop.color(activity.rounds.teamColor());
        activity.connection.setText(activity.tr(R.string.ui_sala_de_espera_fc191));
        activity.content.addView(activity.text(activity.tr(R.string.ui_preparados_para_la_arena_4fe07), 25, Color.WHITE)); activity.rounds.badge();
        // feedback points at waitingNote, so messages sent to feedback appear in the waiting note.
        activity.waitingMe = add(17, Color.WHITE); activity.ruleText = add(15, ArenaActivity.MUTED); activity.waitingRoster = add(15, Color.WHITE); activity.waitingNote = add(14, ArenaActivity.CYAN); activity.feedback = activity.waitingNote;
        activity.button(activity.tr(R.string.ui_editar_mi_nombre_o_equipo_6c24f), ArenaActivity.PANEL, activity.guided::edit);
        activity.voice.addButton();
        activity.button(activity.tr(R.string.ui_salir_de_la_sala_de_espera_ee852), ArenaActivity.PANEL, activity::leaveWaiting);
        activity.button(activity.tr(R.string.ui_volver_al_inicio_1afb1), ArenaActivity.PANEL, activity::setup);
        // Fills the new views straight away from the current snapshot.
        renderWaiting();
    }

    void renderWaiting() {
        // Also acts as a guard for calls made while another screen is showing or before waiting
        // has built its views.
        if (activity.waitingMe == null || !activity.screen.equals("WAITING")) return;
        JSONObject s = activity.snapshot, me = s == null ? null : s.optJSONObject("me");
        // Without a "me" entry the player's state is not known yet, so only the recovery note is
        // shown.
        if (me == null) { activity.waitingNote.setText(activity.tr(R.string.ui_recuperando_la_sala_2e372)); return; }
        String mode = s.optString("mode", "TEAMS"); JSONObject c = config();
        activity.connection.setText(activity.tr(R.string.ui_sala_de_espera_fc191) + " · " + s.optString("name")); activity.connection.setTextColor(ArenaActivity.MUTED);
        activity.waitingMe.setText(activity.tr(R.string.ui_tu_4ffd2) + me.optString("alias") + " · " + me.optString("userCode"));
        // duration is in seconds and divided with integer math, so 150 shows as 2 minutes.
        activity.ruleText.setText(activity.tr(R.string.ui_objetivo_y_reglas_83db7) + "\n" + activity.modeName(mode) + "\n" + activity.modeUi.instructions(mode) + "\n"
                + activity.tr(R.string.ui_vidas_por_jugador_a6886) + ": " + c.optInt("lives") + " · " + activity.tr(R.string.ui_duracion_en_minutos_03a1a) + ": " + c.optInt("duration") / 60);
        StringBuilder roster = new StringBuilder(activity.tr(R.string.ui_jugadores_en_directo_1a9fb)); JSONArray players = s.optJSONArray("players");
        // Each player gets one line of alias, team name and connection status, in the order the
        // snapshot lists them.
        if (players != null) for (int i = 0; i < players.length(); i++) { JSONObject p = players.optJSONObject(i); roster.append("\n").append(p.optString("alias")).append(" · ").append(p.optString("teamName")).append(" · ").append(activity.tr(p.optBoolean("online") ? R.string.ui_conectado_8d06f : R.string.ui_sin_senal_985e6)); }
        activity.waitingRoster.setText(roster);
        // The note explains what the player is waiting for: the master's start when linked, or the
        // reconnection otherwise.
        activity.waitingNote.setText(activity.connected ? activity.tr(R.string.ui_la_maestra_dara_la_salida_para_todos_bf1b7) : activity.tr(R.string.ui_recuperando_enlace_60615));
    }

    void countdown() {
        // The countdown uses the same team surface and color as the waiting room.
        activity.screen = "COUNTDOWN"; activity.base(); activity.rounds.teamSurface(); backdrop.color(activity.rounds.teamColor());
        JSONObject s = activity.snapshot; String mode = s == null ? "TEAMS" : s.optString("mode", "TEAMS");
        // The mode falls back to TEAMS and the round to 1 when no snapshot has arrived.
        activity.connection.setText(activity.modeName(mode) + " · " + activity.tr(R.string.ui_ronda_6b5b9) + (s == null ? 1 : s.optInt("round", 1)));
        activity.content.addView(activity.text(activity.tr(R.string.ui_la_partida_empieza_en_779ea), 22, Color.WHITE)); activity.rounds.badge();
        // The large number gets a fixed 180 dp height, so the layout does not jump as the digits
        // change.
        TextView number = activity.text("", 96, Color.WHITE); number.setGravity(Gravity.CENTER); number.setTypeface(null, Typeface.BOLD); activity.content.addView(number, new LinearLayout.LayoutParams(-1, activity.dp(180)));
        // The number and hint views are handed to activity.rounds, whose countdownClock fills them
        // in.
        activity.rounds.number = number; activity.rounds.countdownHint = add(17, Color.WHITE); activity.rounds.countdownHint.setGravity(Gravity.CENTER);
        activity.content.addView(activity.text(activity.modeUi.instructions(mode), 15, ArenaActivity.MUTED)); activity.feedback = add(15, ArenaActivity.CYAN);
        activity.rounds.countdownClock();
    }

    void combat() {
        // Combat leaves teamSurface out and only tints the backdrop with the team color.
        activity.screen = "GAME"; activity.base(); backdrop.color(activity.rounds.teamColor());
        LinearLayout header = new LinearLayout(activity); header.setGravity(Gravity.CENTER_VERTICAL); activity.content.addView(header);
        activity.title = activity.text("", 22, Color.WHITE); activity.title.setTypeface(null, Typeface.BOLD); header.addView(activity.title, new LinearLayout.LayoutParams(0, -2, 1));
        // The menu icon shares the header row with the title, which takes the remaining width
        // through weight 1.
        View menu = new MenuIcon(); menu.setOnClickListener(v -> menu()); header.addView(menu, new LinearLayout.LayoutParams(activity.dp(48), activity.dp(48)));
        activity.subtitle = add(15, ArenaActivity.CYAN);
        life = new ArenaArt.Health(activity); activity.content.addView(life, new LinearLayout.LayoutParams(-1, activity.dp(30)));
        LinearLayout numbers = new LinearLayout(activity); activity.content.addView(numbers);
        activity.health = activity.text("", 15, Color.WHITE); activity.shield = activity.text("", 15, Color.WHITE); activity.score = activity.text("", 15, ArenaActivity.ORANGE);
        // Health, shield and score get equal thirds of one row.
        for (TextView view : new TextView[]{activity.health, activity.shield, activity.score}) numbers.addView(view, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout gauges = new LinearLayout(activity); activity.content.addView(gauges);
        shieldGauge = new ArenaArt.Power(activity, "shield", activity.tr(R.string.ui_escudo_ba195), ArenaArt.PURPLE); reloadGauge = new ArenaArt.Power(activity, "bolt", activity.tr(R.string.ui_recarga_76e43), ArenaActivity.CYAN); doubleGauge = new ArenaArt.Power(activity, "crown", activity.tr(R.string.ui_doble_dano_a08fc), ArenaActivity.ORANGE);
        // The three power gauges also split their row equally, each 68 dp tall.
        for (View view : new View[]{shieldGauge, reloadGauge, doubleGauge}) gauges.addView(view, new LinearLayout.LayoutParams(0, activity.dp(68), 1));
        activity.timer = activity.text("--:--", 40, Color.WHITE); activity.timer.setGravity(Gravity.CENTER); activity.timer.setTypeface(null, Typeface.BOLD); activity.content.addView(activity.timer);
        objectives = new ArenaArt.Objectives(activity); activity.content.addView(objectives, new LinearLayout.LayoutParams(-1, activity.dp(140)));
        activity.modeUi.addCombat();
        activity.illustration = new ArenaActivity.BlasterView(activity); activity.content.addView(activity.illustration, new LinearLayout.LayoutParams(-1, activity.dp(150)));
        // The fire button is stored so tick can enable it or disable it.
        activity.fire = activity.button(activity.tr(R.string.ui_tu_blaster_bd3f0), ArenaActivity.CYAN, activity::triggerPressed);
        activity.feedback = add(15, ArenaActivity.MUTED); activity.feedback.setText(activity.tr(R.string.ui_apunta_con_el_lector_los_gatillos_se_activan__a3ce7));
        // The scan input accepts text only while the activity is in the foreground and on GAME; it
        // passes each code to activity.read and shows the translated message for any rejected
        // input in feedback.
        activity.gameKeyboard = new KeyboardScanInput(activity.field(activity.tr(R.string.ui_captura_del_lector_de_codigos_3a124), ""), () -> activity.foreground && activity.screen.equals("GAME"), activity::read, raw -> activity.feedback.setText(activity.message(raw)), true);
        activity.voice.addButton();
        // The impact overlay is added to root after the frame, so it draws over the whole screen.
        impact = new ArenaArt.Impact(activity); root.addView(impact, new FrameLayout.LayoutParams(-1, -1));
        // Focusing the capture field sends scanner keystrokes to it straight away.
        activity.gameKeyboard.focus(); renderCombat();
    }

    void renderCombat() {
        JSONObject s = activity.snapshot, me = s == null ? null : s.optJSONObject("me");
        // A null life means the combat views are not built, so an early snapshot cannot write into
        // missing views.
        if (me == null || life == null || !activity.screen.equals("GAME")) return;
        JSONObject c = config(); String mode = s.optString("mode", "TEAMS"), status = s.optString("status");
        // Capacity is kept at least 1 so the gauge ratio below never divides by zero; with 2
        // shield out of a capacity of 4 the gauge shows 0.5.
        int color = activity.rounds.teamColor(), hp = me.optInt("hp"), lives = c.optInt("lives", 3), shield = me.optInt("shield"), capacity = Math.max(1, c.optInt("shieldCapacity", 1));
        // The player counts as out at 0 hp or less, and as protected while protectionMs is
        // positive.
        boolean out = hp <= 0, guarded = me.optLong("protectionMs") > 0;
        backdrop.color(color);
        activity.connection.setText(activity.modeName(mode) + " · " + activity.tr(R.string.ui_ronda_6b5b9) + s.optInt("round", 1)); activity.connection.setTextColor(ArenaActivity.MUTED);
        activity.title.setText(me.optString("alias") + " · " + me.optString("teamName"));
        life.state(hp, lives, color); activity.health.setText(activity.tr(R.string.ui_vida_17560) + hp + "/" + lives);
        String shieldText = shield > 0 ? shield + "/" + capacity : activity.tr(R.string.ui_sin_escudo_49f6d);
        activity.shield.setText(shield > 0 ? activity.tr(R.string.ui_escudo_ba195) + " " + shieldText : shieldText); shieldGauge.state((float) shield / capacity, shieldText);
        activity.score.setText(me.optInt("score") + activity.tr(R.string.ui_pts_9e2c6));
        objectives.state(s); activity.modeUi.update();
        // The blaster is drawn inactive whenever the player is out or protected; the overlay's
        // elimination state differs for ROYALE.
        activity.illustration.inactive = out || guarded; activity.illustration.invalidate(); impact.state(out, mode.equals("ROYALE"), color);
        // The subtitle takes the first case that applies, in this order: paused, eliminated (with
        // a separate ROYALE text), protected, carrying a flag, linked, and no link.
        activity.subtitle.setText(activity.tr(status.equals("PAUSED") ? R.string.ui_partida_en_pausa_7f08f : out ? (mode.equals("ROYALE") ? R.string.ui_eliminado_espera_la_revancha_2524e : R.string.ui_te_han_eliminado_vuelve_a_tu_base_50dc5)
                : guarded ? R.string.ui_proteccion_temporal_9b4b9 : !me.optString("carryingFlag").isEmpty() ? R.string.ui_llevas_bandera_54428 : activity.connected ? R.string.ui_enlace_activo_blaster_listo_84bbe : R.string.ui_sin_enlace_los_disparos_estan_bloqueados_ae3b2));
        activity.rounds.gameClock();
    }

    /** Every 100 ms on GAME: reload, double damage and whether the trigger may fire. */
    void tick() {
        JSONObject s = activity.snapshot, me = s == null ? null : s.optJSONObject("me");
        if (me == null || reloadGauge == null || !activity.screen.equals("GAME")) return;
        // elapsed advances only while RUNNING and is 0 otherwise, so the snapshot's remaining
        // doubleDamageMs and protectionMs are then used as they stand.
        JSONObject c = config(); long now = SystemClock.elapsedRealtime(), elapsed = s.optString("status").equals("RUNNING") ? activity.rounds.elapsed() : 0;
        // Cooldown is shotCooldown seconds, 2 by default. Before the first landed shot reloadFrom
        // is 0 and nothing is left to reload. With a shot at 10000 ms, now at 11200 ms and a 2000
        // ms cooldown, 800 ms remain.
        long cooldown = c.optLong("shotCooldown", 2) * 1000, reloadLeft = reloadFrom == 0 ? 0 : Math.max(0, reloadFrom + cooldown - now);
        // Seconds round up, so 800 ms shows "1 s" while the gauge shows 1 - 800/2000 = 0.6; a zero
        // cooldown keeps the gauge full.
        reloadGauge.state(cooldown == 0 ? 1 : 1f - (float) reloadLeft / cooldown, reloadLeft > 0 ? (reloadLeft + 999) / 1000 + " s" : activity.tr(R.string.ui_listo_03e08));
        // doubleTotal is at least 1 ms, so the ratio is always defined even with a zero setting.
        long doubleLeft = Math.max(0, me.optLong("doubleDamageMs") - elapsed), doubleTotal = Math.max(1, c.optLong("doubleDamageSeconds", 20) * 1000);
        doubleGauge.state((float) doubleLeft / doubleTotal, doubleLeft > 0 ? (doubleLeft + 999) / 1000 + " s" : activity.tr(R.string.ui_sin_bonus_885e0));
        // The trigger is ready only when the activity allows acting, the player has hp left and
        // protection has run out by the current elapsed time.
        boolean ready = activity.canAct() && me.optInt("hp") > 0 && me.optLong("protectionMs") - elapsed <= 0;
        activity.fire.setEnabled(ready); activity.fire.setText(activity.tr(ready ? R.string.ui_tu_blaster_bd3f0 : R.string.ui_blaster_bloqueado_5f94e));
        // A feed that went quiet blocks shots before any request fails, so the screen says why.
        if (activity.connected && s.optString("status").equals("RUNNING") && now - activity.lastStateReceived >= 5000) activity.subtitle.setText(activity.tr(R.string.ui_sin_enlace_los_disparos_estan_bloqueados_ae3b2));
    }

    /**
     * Flashes the overlay in the team color; does nothing when no combat screen is showing.
     */
    void trigger() { if (impact != null) impact.trigger(activity.rounds.teamColor()); }

    void effect(String effect, boolean mine) {
        // mine tells the overlay whether the effect came from this player's own scan.
        if (impact != null) impact.pulse(effect, mine);
        // A landed shot starts the blaster's reload.
        if (ImpactCue.combat(effect)) reloadFrom = SystemClock.elapsedRealtime();
    }

    void received(JSONObject event, int fallbackDamage) {
        // The damage comes from the event, with fallbackDamage as the value when the event does
        // not give one.
        int damage = ImpactCue.damage(event, fallbackDamage);
        if (impact != null) impact.pulse(event.optString("type"), true, damage);
        // The health bar animates only actual damage; zero-damage events such as shield hits just
        // pulse the overlay.
        if (life != null && damage > 0) life.damage(damage);
    }

    /** A finished round stays on the combat screen for the 2 s of my own new elimination, then the results follow. */
    boolean holdElimination(JSONObject state) {
        // Uses elapsedRealtime, so the hold does not follow wall-clock changes.
        long now = SystemClock.elapsedRealtime();
        // A new elimination records the round key and a hold that ends 2000 ms from now, then
        // schedules the results screen.
        if (ImpactCue.newElimination(state, activity.seen, activity.firstSnapshot)) {
            heldRound = ImpactCue.key(state); holdUntil = now + 2000;
            // The delayed task runs 50 ms after the hold ends, and switches only if the activity
            // is alive, still on GAME and the round is FINISHED.
            activity.ui.postDelayed(() -> { if (!activity.isDestroyed() && activity.screen.equals("GAME") && activity.snapshot != null && activity.snapshot.optString("status").equals("FINISHED")) activity.rounds.results(); }, 2050);
            return true;
        }
        // Later calls keep holding only for the same round key and only until holdUntil passes.
        return ImpactCue.key(state).equals(heldRound) && now < holdUntil;
    }

    /**
     * Clearing these lets the next round start with the blaster ready and no elimination held.
     */
    void resetRound() { reloadFrom = 0; holdUntil = 0; heldRound = ""; }

    void results() {
        // The results screen reads from the snapshot's "result" object, which can arrive after the
        // status turns FINISHED.
        activity.screen = "RESULTS"; activity.base(); JSONObject s = activity.snapshot, result = s == null ? null : s.optJSONObject("result");
        // The round number comes from the result, otherwise from the snapshot, otherwise 1.
        activity.connection.setText(activity.tr(R.string.ui_resumen_ronda_95974) + (result == null ? s == null ? 1 : s.optInt("round", 1) : result.optInt("round", 1))); activity.feedback = add(15, ArenaActivity.CYAN);
        // Without a result, only a waiting message and the home button are shown, and the method
        // returns.
        if (result == null) { activity.content.addView(activity.text(activity.tr(R.string.ui_esperando_el_resumen_completo_de_la_maestra_d4956), 18, Color.WHITE)); activity.button(activity.tr(R.string.ui_volver_al_inicio_1afb1), ArenaActivity.PANEL, activity::setup); return; }
        try {
            // parseColor throws on a malformed color, and getJSONObject and getString throw on
            // missing fields; the catch below shows the error message instead of leaving the
            // screen half built.
            int champion = Color.parseColor(VisualScores.championColor(result)); backdrop.color(champion); String mode = result.optString("mode", "TEAMS"); boolean solo = mode.equals("ROYALE");
            activity.content.addView(activity.text(activity.tr(R.string.ui_resultados_de_la_arena_74da3), 16, champion));
            List<JSONObject> podium = VisualScores.podium(result);
            // At most three podium entries are shown, and the first is set in a larger size.
            for (int i = 0; i < Math.min(3, podium.size()); i++) { JSONObject item = podium.get(i);
                // ROYALE shows each player's score; team modes show the team's value, counted as
                // flags in CTF and as points otherwise.
                String value = solo ? item.optInt("score") + activity.tr(R.string.ui_pts_9e2c6) : item.optInt("value") + activity.tr(mode.equals("CTF") ? R.string.ui_banderas_519a5 : R.string.ui_puntos_d2a9c);
                // Team rows use the team's own color, with a default when none is given; ROYALE
                // rows use the champion color.
                activity.content.addView(activity.text(VisualScores.rank(podium, i, solo) + ". " + (solo ? item.optString("alias") : item.optString("name")) + " · " + value, i == 0 ? 26 : 18, solo ? champion : Color.parseColor(item.optString("color", "#39E4EB")))); }
            JSONArray awards = VisualScores.awards(result);
            if (awards.length() > 0) activity.content.addView(activity.text(activity.tr(R.string.ui_medallas_de_la_ronda_4d405), 20, Color.WHITE));
            // Award titles and values pass through activity.message, while the names are shown as
            // received.
            for (int i = 0; i < awards.length(); i++) { JSONObject award = awards.getJSONObject(i); activity.content.addView(activity.text(activity.message(award.getString("title")) + " · " + award.getString("names") + " · " + activity.message(award.getString("value")), 15, ArenaActivity.ORANGE)); }
            activity.gap(10); activity.content.addView(activity.text(activity.tr(R.string.ui_clasificacion_completa_35c78), 20, Color.WHITE));
            activity.modeUi.renderResults(result);
        } catch (Exception error) { activity.content.addView(activity.text(activity.message(error.getMessage()), 15, ArenaActivity.ORANGE)); }
        // Only the master gets the rematch button, which sends the "rematch" control.
        if (activity.rounds.master()) activity.button(activity.tr(R.string.ui_lanzar_revancha_10_segundos_817a5), ArenaActivity.CYAN, () -> activity.hostUi.control("rematch", null));
        activity.button(activity.tr(R.string.ui_volver_al_inicio_1afb1), ArenaActivity.PANEL, activity::setup);
    }

    /** Keeps the master's start, pause and resume buttons in a bar fixed below the scrolling list. */
    void dockMaster(Button start, Button pause, Button resume) {
        // Every call empties the dock first, so calling it again does not duplicate buttons.
        dock.removeAllViews(); dock.setVisibility(View.VISIBLE);
        // Each button must already be attached; it is detached from its current parent before
        // being added here, because a view can have only one parent.
        for (Button button : new Button[]{start, pause, resume}) { ((ViewGroup) button.getParent()).removeView(button);
            // The three buttons share the width equally at 56 dp tall.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, activity.dp(56), 1); params.setMargins(activity.dp(3), activity.dp(6), activity.dp(3), 0); dock.addView(button, params); }
    }

    void menu() {
        // labels and actions are parallel lists, and the index of the tapped item picks the
        // matching action.
        List<String> labels = new ArrayList<>(); List<Runnable> actions = new ArrayList<>(); JSONObject s = activity.snapshot;
        // The sound toggle takes effect at once and is saved under "sound" in prefs.
        labels.add(activity.tr(activity.sound ? R.string.ui_silenciar_sonidos_d9819 : R.string.ui_activar_sonidos_3deb3)); actions.add(() -> { activity.sound = !activity.sound; activity.prefs.edit().putBoolean("sound", activity.sound).apply(); });
        labels.add(activity.tr(R.string.ui_cambiar_idioma_74604)); actions.add(() -> activity.languages.choose(activity));
        // Team voice is left out in ROYALE and also when there is no snapshot.
        if (s != null && !s.optString("mode").equals("ROYALE")) { labels.add(activity.tr(R.string.ui_voz_de_equipo_0d285)); actions.add(activity.voice::show); }
        // The master panel entry appears only for the master.
        if (activity.rounds.master()) { labels.add(activity.tr(R.string.ui_panel_de_la_maestra_9ed98)); actions.add(activity.hostUi::show); }
        labels.add(activity.tr(R.string.ui_volver_al_inicio_1afb1)); actions.add(activity::setup);
        new AlertDialog.Builder(activity).setTitle(activity.tr(R.string.ui_menu_de_partida_b2c16)).setItems(labels.toArray(new String[0]), (d, which) -> actions.get(which).run()).setNegativeButton(activity.tr(R.string.ui_cerrar_4b081), null).show();
    }

    /** The game menu button, drawn with ArenaArt's "menu" icon. */
    final class MenuIcon extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Clickable with a translated content description, so accessibility services can announce
         * the menu.
         */
        MenuIcon() { super(activity); setClickable(true); setContentDescription(activity.tr(R.string.ui_menu_de_partida_b2c16)); }
        /**
         * The icon is 60% of the view's shorter side, centered.
         */
        @Override protected void onDraw(Canvas c) { float size = Math.min(getWidth(), getHeight()) * .6f; ArenaArt.icon(c, paint, "menu", (getWidth() - size) / 2, (getHeight() - size) / 2, size, Color.WHITE); }
    }
}
