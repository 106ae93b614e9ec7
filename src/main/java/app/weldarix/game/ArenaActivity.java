/*
 * Runs a multiplayer scan-and-shoot game on handheld scanner devices as one activity. It builds
 * each screen into the shared content layout and takes scans from broadcast intents,
 * keyboard-style scan fields and hardware trigger keys. It talks to a room server through the
 * blocking JSON request helper. Room state arrives through a push StateChannel, and a 500 ms
 * scheduled task polls the state endpoint whenever that channel is absent or unhealthy. Both paths
 * hand snapshots to receiveState on the main thread, which orders them, switches screens and
 * replays new events. Requests run on one background thread, and their posted results are dropped
 * once epoch or the feed generation has moved on.
 */
package app.weldarix.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the screen and connection state shared by the main thread, the network thread and the
 * helper objects built in onCreate with this activity. Fields that the network thread reads are
 * volatile.
 */
public class ArenaActivity extends Activity {
    /**
     * Custom broadcast action registered in onStart next to the scanner notification action;
     * intents with this action carry the scanned text in the data string extra handled by the
     * receiver.
     */
    static final String ACTION = "app.weldarix.SCAN";
    static final int NAVY = Color.rgb(8, 15, 33);
    static final int PANEL = Color.rgb(17, 30, 53);
    static final int CYAN = Color.rgb(57, 228, 235);
    static final int ORANGE = Color.rgb(255, 158, 92);
    static final int MUTED = Color.rgb(151, 174, 204);
    /**
     * content is the container that text, field, button and gap append to, so it must be set
     * before any screen builder calls them.
     */
    SharedPreferences prefs; LanguageUi languages; SoundFx fx; Button fire; LinearLayout content;
    EditText serverField, roomField, qrField; KeyboardScanInput connectionKeyboard, gameKeyboard;
    Button connectButton;
    TextView title, subtitle, connection, health, shield, timer, score, feedback, waitingMe, ruleText, waitingRoster, waitingNote;
    /**
     * A single thread runs the polling task and every join, scan, shot and leave request, so
     * requests from this activity never overlap; the poll started after a scan runs on this same
     * thread right after it.
     */
    BlasterView illustration; final ScheduledExecutorService network = Executors.newSingleThreadScheduledExecutor();
    /**
     * Event ids already handled, kept in insertion order so that pruning in incomingEvents removes
     * the oldest first.
     */
    final Handler ui = new Handler(Looper.getMainLooper()); final Set<String> seen = new LinkedHashSet<>();
    /**
     * These strings are volatile because the polling task reads them on the network thread while
     * the main thread replaces them.
     */
    volatile boolean foreground = false; volatile String server = "", room = "", session = "", invite = "", screen = "HOME";
    /**
     * activeShotId is the id created by the last trigger press and reused by the scan that
     * follows, so both requests name the same shot; lastTrigger drives the 250 ms debounce.
     */
    String audioRound = ""; String activeShotId = ""; long lastTrigger = 0; boolean beamActive = false; int snapshotDamageFallback = 0;
    /**
     * lastRevision starts at -1 so that the first snapshot, even with the default revision 0,
     * passes the ordering check in receiveState.
     */
    volatile int feedGeneration = 0; volatile long feedLastAttempt = 0; long lastStateReceived = 0, lastRevision = -1, lastServerNow = 0;
    /**
     * epoch is captured before each background request and compared when its result is posted;
     * setup and clearRegistration increment it to discard late results. feedGeneration does the
     * same for state channel callbacks.
     */
    volatile StateChannel stateFeed; volatile int epoch = 0; boolean registered = false, connected = false, busy = false, sound = true, firstSnapshot = true;
    JSONObject snapshot; BaseNfc nfc; ModeUi modeUi; RoundUi rounds; VisualUi visuals; HostUi hostUi; GuidedJoin guided; VoiceUi voice;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Every helper below receives this activity, so it must exist before the persisted values
        // are read and the first screen is chosen.
        prefs = getSharedPreferences("arena", MODE_PRIVATE); languages = new LanguageUi(this);
        fx = new SoundFx(this); visuals = new VisualUi(this); hostUi = new HostUi(this); guided = new GuidedJoin(this); voice = new VoiceUi(this);
        nfc = new BaseNfc(this); modeUi = new ModeUi(this); rounds = new RoundUi(this);
        server = prefs.getString("server", ""); room = prefs.getString("room", "");
        session = prefs.getString("session", ""); invite = prefs.getString("invite", ""); sound = prefs.getBoolean("sound", true);
        // A stored preset version below 4 turns sound on once and records 4, so later launches
        // keep whatever sound choice the user makes after that.
        if (prefs.getInt("audioPresetVersion", 0) < 4) { sound = true; prefs.edit().putBoolean("sound", true).putInt("audioPresetVersion", 4).apply(); }
        // The device id is generated only on first run and is sent with every join request.
        if (!prefs.contains("device")) prefs.edit().putString("device", UUID.randomUUID().toString()).apply();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); getWindow().setStatusBarColor(NAVY); getWindow().setNavigationBarColor(NAVY);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); visuals.immersive();
        // Host mode takes priority; without a saved session, an unfinished join draft is restored
        // or the home screen shown; with a session the player goes straight back to the waiting
        // room.
        if (prefs.getBoolean("hostEnabled", false)) hostUi.launch(null);
        else if (session.isEmpty()) { if (prefs.contains("joinDraft")) guided.restore(); else setup(); } else waitingRoom();
        // Fall back to polling whenever the push channel is missing or unhealthy.
        network.scheduleWithFixedDelay(() -> { if (foreground && liveScreen() && !session.isEmpty()) { ensureStateFeed(); StateChannel channel = stateFeed; if (channel == null || !channel.healthy()) poll(); } }, 0, 500, TimeUnit.MILLISECONDS);
    }

    @Override public void onStart() {
        // foreground is set before any receiver or scanner setup, because the polling task and the
        // receiver both check it.
        super.onStart(); foreground = true; IntentFilter filter = new IntentFilter(ACTION);
        filter.addAction("com.symbol.datawedge.api.NOTIFICATION_ACTION"); filter.addCategory(Intent.CATEGORY_DEFAULT);
        // From API 33 the exported flag is passed explicitly so broadcasts sent from outside this
        // app still reach the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(scanner, filter, Context.RECEIVER_EXPORTED); else registerReceiver(scanner, filter);
        // registered records the registration so onStop unregisters exactly once.
        registered = true; ScannerProfile.configure(this); ScannerProfile.notifications(this, true); focusScanner();
    }

    /**
     * NFC listening is started here and stopped in onPause, so it is active only while the
     * activity is resumed.
     */
    @Override public void onResume() { super.onResume(); visuals.immersive(); nfc.start(); }
    @Override public void onPause() { nfc.stop(); super.onPause(); }

    @Override public void onStop() {
        // Clearing foreground and connected first stops the polling task and blocks canAct until a
        // fresh snapshot arrives after the next start.
        foreground = false; ScannerProfile.notifications(this, false); hostUi.cancelBaseCapture(); voice.stop(); connected = false; stopStateFeed();
        if (connectionKeyboard != null) connectionKeyboard.pause(); if (gameKeyboard != null) gameKeyboard.pause();
        // Unregistering only when registered avoids the exception that unregisterReceiver throws
        // for a receiver that is not registered.
        if (registered) { unregisterReceiver(scanner); registered = false; } super.onStop();
    }
    /**
     * shutdownNow interrupts queued and running requests, and removing all handler callbacks drops
     * results already posted to the main thread.
     */
    @Override public void onDestroy() { voice.close(); stopStateFeed(); closeScannerInputs(); network.shutdownNow(); fx.close(); ui.removeCallbacksAndMessages(null); super.onDestroy(); }
    /**
     * Regaining window focus reapplies the visual mode and returns focus to the scan input of the
     * current screen.
     */
    @Override public void onWindowFocusChanged(boolean focus) { super.onWindowFocusChanged(focus); if (focus) { visuals.immersive(); focusScanner(); } }
    /**
     * Sends focus to the capture or scan field that matches the current screen; other screens are
     * left alone.
     */
    void focusScanner() {
        if (screen.equals("BASE_ASSIGN")) hostUi.focusBaseCapture();
        if ((screen.equals("CONNECT") || screen.startsWith("JOIN")) && connectionKeyboard != null) connectionKeyboard.focus();
        if (screen.equals("GAME") && gameKeyboard != null) gameKeyboard.focus();
    }
    /**
     * The fields are nulled after closing so that later focus and pause calls skip them.
     */
    void closeScannerInputs() {
        if (connectionKeyboard != null) { connectionKeyboard.close(); connectionKeyboard = null; }
        if (gameKeyboard != null) { gameKeyboard.close(); gameKeyboard = null; }
        connectButton = null;
    }
    String tr(int id, Object... args) { return languages.text(id, args); }
    String message(String raw) { return languages.message(raw); }
    String modeName(String id) { return message(GameModes.name(id)); }
    /**
     * Rebuilds the current screen by calling its builder again, so every label is re-read in the
     * new language. Nothing is rebuilt while busy, so a pending request keeps its screen; join
     * screens redraw through the guided flow; an unknown screen falls back to home.
     */
    void refreshLanguage() {
        if (busy) return;
        if (screen.startsWith("JOIN")) { guided.redrawLanguage(); return; }
        Map<String, Runnable> map = new HashMap<>();
        map.put("HOME", this::setup); map.put("HOST", hostUi::show); map.put("CREATE_TEAMS", hostUi::teamsScreen);
        map.put("CREATE_RULES", hostUi::rulesScreen); map.put("WAITING", this::waitingRoom); map.put("GAME", this::game);
        map.put("COUNTDOWN", rounds::countdown); map.put("RESULTS", rounds::results); map.put("CODES", hostUi::codes);
        map.put("CONNECT", () -> connectionSetup(true));
        map.getOrDefault(screen, this::setup).run();
        HostService service = HostService.instance; if (service != null) service.refreshNotification();
    }
    /**
     * Converts dp to pixels, rounding to nearest: at density 2.75, 18 dp gives 18 × 2.75 + 0.5 =
     * 50.0, which becomes 50.
     */
    int dp(float value) { return (int) (value * getResources().getDisplayMetrics().density + .5f); }
    /**
     * Rounded 18 dp background; a 1 dp border is added only when stroke is non-zero, so 0 means no
     * border.
     */
    GradientDrawable box(int color, int stroke) { GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(18)); if (stroke != 0) d.setStroke(dp(1), stroke); return d; }
    LinearLayout column() { LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); return layout; }

    void base() { visuals.standard(); }

    TextView text(String value, int size, int color) {
        TextView view = new TextView(this); view.setText(value); view.setTextSize(size); view.setTextColor(color); view.setPadding(0, dp(5), 0, dp(5)); return view;
    }

    /**
     * The spacer is 1 px wide; only its height matters inside the vertical column.
     */
    void gap(int heightDp) { View spacer = new View(this); content.addView(spacer, new LinearLayout.LayoutParams(1, dp(heightDp))); }

    /**
     * Adds a 56 dp single-line input with a 12 dp bottom margin to content and returns it so the
     * caller can set input type, filters or visibility.
     */
    EditText field(String hint, String value) {
        EditText edit = new EditText(this); edit.setTextColor(Color.WHITE); edit.setHintTextColor(MUTED); edit.setTextSize(16); edit.setSingleLine(true); edit.setHint(hint); edit.setText(value);
        edit.setPadding(dp(14), dp(12), dp(14), dp(12)); edit.setBackground(box(PANEL, Color.rgb(44, 65, 96)));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(56)); params.bottomMargin = dp(12); content.addView(edit, params); return edit;
    }

    /**
     * Cyan buttons get navy text and every other color white text; the click runs the given action
     * on the main thread.
     */
    Button button(String label, int color, Runnable action) {
        Button button = new Button(this); button.setAllCaps(false); button.setText(label); button.setTextSize(16); button.setTextColor(color == CYAN ? NAVY : Color.WHITE); button.setBackground(box(color, 0));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(56)); params.topMargin = dp(10); content.addView(button, params); button.setOnClickListener(v -> action.run()); return button;
    }

    void setup() {
        // Resetting here stops the state feed and increments epoch, so any request still running
        // when the user returns home has its result ignored.
        stopStateFeed(); voice.stop(); epoch++; busy = false; connected = false; guided.editing = false; screen = "HOME"; base(); content.addView(text(tr(R.string.ui_como_vas_a_jugar_5abb1), 25, Color.WHITE));
        content.addView(text(tr(R.string.ui_una_pda_crea_la_partida_las_demas_se_conectan_35300), 16, MUTED)); gap(14);
        button(tr(R.string.ui_crear_partida_soy_la_maestra_962ad), CYAN, hostUi::create);
        // With a saved session the player must confirm, because switching rooms goes through
        // clearRegistration and forgets the session.
        button(tr(R.string.ui_unirme_a_un_equipo_9ea01), PANEL, () -> {
            if (session.isEmpty()) guided.intro();
            else new AlertDialog.Builder(this).setTitle(tr(R.string.ui_cambiar_de_sala_89c4f)).setMessage(tr(R.string.ui_se_olvidara_la_conexion_guardada_en_esta_pda__e9271)).setPositiveButton(tr(R.string.ui_cambiar_de_sala_89c4f), (d, w) -> clearRegistration(tr(R.string.ui_escanea_el_qr_de_tu_nuevo_equipo_463e5))).setNegativeButton(tr(R.string.ui_volver_84a71), null).show();
        });
        // The return-to-host button appears when the host service reports ready or when host mode
        // was left enabled in preferences.
        if ((HostService.instance != null && HostService.instance.ready) || prefs.getBoolean("hostEnabled", false)) button(tr(R.string.ui_volver_a_mi_pda_maestra_e545e), PANEL, () -> hostUi.launch(null));
        // Returning to the room keeps the saved session; the polling task resumes once the waiting
        // room is a live screen.
        if (!session.isEmpty()) button(tr(R.string.ui_volver_a_mi_sala_85cea), PANEL, this::waitingRoom);
        feedback = text(tr(R.string.ui_todas_las_pdas_deben_estar_en_la_misma_wi_fi__bf08c), 14, MUTED); content.addView(feedback);
        button(tr(R.string.ui_ajustes_de_wi_fi_da79e), PANEL, () -> startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS)));
        AuthorUi.addHomeFooter(this);
    }

    /**
     * Manual connection screen used for testing; with advanced false it hands over to the guided
     * join flow instead.
     */
    void connectionSetup(boolean advanced) {
        if (!advanced) { guided.intro(); return; }
        screen = "CONNECT"; base(); snapshot = null; title = text(tr(R.string.ui_prepara_tu_blaster_fc7cb), 25, Color.WHITE); title.setTypeface(null, Typeface.BOLD); content.addView(title);
        content.addView(text(advanced ? tr(R.string.ui_conexion_manual_opcional_para_pruebas_99236) : tr(R.string.ui_1_escanea_el_qr_de_la_maestra_2_escanea_el_qr_22dc5), 15, MUTED)); gap(14);
        serverField = field(tr(R.string.ui_servidor_http_192_168_1_10_8787_05d49), server); serverField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        // Uppercase and a six-character limit match the room check in join, which accepts only six
        // characters from A to F and 0 to 9.
        roomField = field(tr(R.string.ui_codigo_de_sala_5de7e), room); roomField.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(6)});
        if (!advanced) { serverField.setVisibility(View.GONE); roomField.setVisibility(View.GONE); }
        connection.setText(invite.isEmpty() ? tr(R.string.ui_paso_1_conectar_con_la_maestra_2834c) : tr(R.string.ui_paso_2_identificar_al_jugador_3f1c6));
        qrField = field(invite.isEmpty() ? tr(R.string.ui_qr_de_la_maestra_usa_el_gatillo_b29f4) : tr(R.string.ui_tu_qr_de_jugador_usa_el_gatillo_9d0db), "");
        // The button submits whatever the scan field holds through the same keyboard input that
        // handles trigger scans.
        connectButton = button(invite.isEmpty() ? tr(R.string.ui_validar_qr_de_maestra_f4076) : tr(R.string.ui_vincular_mi_pda_a5239), CYAN, () -> connectionKeyboard.submit(true));
        feedback = text(invite.isEmpty() ? tr(R.string.ui_pulsa_el_gatillo_y_escanea_el_qr_de_conexion__8e252) : tr(R.string.ui_conexion_preparada_escanea_tu_qr_de_jugador_69d58), 14, MUTED); content.addView(feedback);
        // A pasted invitation is trimmed and goes to pair, which passes it to the guided flow.
        button(tr(R.string.ui_pegar_qr_de_conexion_para_prueba_b9b7c), PANEL, () -> { EditText input = new EditText(this); input.setSingleLine(); new AlertDialog.Builder(this).setTitle(tr(R.string.ui_qr_de_la_maestra_64807)).setView(input).setPositiveButton(tr(R.string.ui_conectar_7765e), (d, w) -> pair(input.getText().toString().trim())).setNegativeButton(tr(R.string.ui_volver_84a71), null).show(); });
        button(tr(R.string.ui_volver_84a71), PANEL, this::setup);
        // The predicate lets this input act only while the activity is in the foreground on the
        // connect screen; read handles completed values and the raw text is echoed into feedback.
        connectionKeyboard = new KeyboardScanInput(qrField, () -> foreground && screen.equals("CONNECT"), this::read, raw -> feedback.setText(raw), false);
        connectionKeyboard.focus();
        button(tr(R.string.ui_ayuda_del_escaner_1e5fe), PANEL, () -> new AlertDialog.Builder(this).setTitle(tr(R.string.ui_lectura_con_escaner_2d_1b87e)).setMessage(tr(R.string.ui_se_solicita_automaticamente_un_perfil_qr_aren_90eb8)).setPositiveButton(tr(R.string.ui_entendido_ee24e), null).show());
    }

    void pair(String invitationValue) { guided.connect(invitationValue); }

    void join(String qr) {
        if (busy) return;
        try {
            URI uri = new URI(serverField.getText().toString().trim());
            if (!("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) || uri.getHost() == null || uri.getUserInfo() != null || uri.getQuery() != null || uri.getFragment() != null || !(uri.getPath().isEmpty() || uri.getPath().equals("/"))) throw new Exception();
            server = uri.toString().replaceAll("/+$", ""); room = roomField.getText().toString().trim().toUpperCase(Locale.ROOT);
            if (!room.matches("[A-F0-9]{6}")) throw new Exception();
        } catch (Exception e) { feedback.setText(tr(R.string.ui_revisa_la_direccion_del_servidor_y_el_codigo__62a65)); return; }
        // Only values with the QRA1: prefix are sent as the player code.
        if (!qr.startsWith("QRA1:")) { feedback.setText(tr(R.string.ui_escanea_o_pega_tu_qr_de_jugador_adae2)); return; }
        // busy and the disabled button stop a second submit; the server, room and invite are
        // copied so the request uses the values from the moment of submission.
        busy = true; if (connectButton != null) connectButton.setEnabled(false); feedback.setText(tr(R.string.ui_vinculando_pda_c9edc)); int e = epoch; String host = server, id = room, inv = invite;
        // Results are dropped if the screen was reset (epoch changed) while the request was running.
        network.execute(() -> { try { JSONObject body = new JSONObject().put("qr", qr).put("device", prefs.getString("device", "")).put("invite", inv); JSONObject out = request(host, "/api/rooms/" + id + "/join", "", body); ui.post(() -> { if (e != epoch || isDestroyed()) return; busy = false; session = out.optString("session"); prefs.edit().putString("server", host).putString("room", id).putString("session", session).putString("invite", inv).apply(); firstSnapshot = true; seen.clear(); resetStateOrder(); waitingRoom(); }); } catch (Exception error) { ui.post(() -> { if (e != epoch || isDestroyed()) return; busy = false; if (connectButton != null) connectButton.setEnabled(true); feedback.setText(message(error.getMessage())); }); } });
    }

    /**
     * Hides the soft keyboard only when some view has focus, since the window token comes from
     * that view.
     */
    void hideKeyboard() { InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE); View focus = getCurrentFocus(); if (focus != null) imm.hideSoftInputFromWindow(focus.getWindowToken(), 0); }

    /**
     * Only these four screens consume server state; the polling task, ensureStateFeed, poll
     * results and channel failures all check this.
     */
    boolean liveScreen() { return screen.equals("GAME") || screen.equals("WAITING") || screen.equals("COUNTDOWN") || screen.equals("RESULTS"); }

    /**
     * Clearing feedLastAttempt lets ensureStateFeed open a channel immediately, and lastRevision
     * -1 lets the next snapshot through whatever its revision.
     */
    void resetStateOrder() { lastRevision = -1; lastServerNow = 0; lastStateReceived = 0; feedLastAttempt = 0; }

    /**
     * Incrementing the generation makes callbacks from the closed channel ignored, even ones
     * already posted; this is synchronized against ensureStateFeed, which runs on the network
     * thread.
     */
    synchronized void stopStateFeed() { feedGeneration++; StateChannel channel = stateFeed; stateFeed = null; feedLastAttempt = 0; if (channel != null) channel.close(); }

    /**
     * Opens a new push channel only when none is healthy and at least 5 s have passed since the
     * last attempt: after an attempt at 10000 ms of uptime, the next is allowed at 15000 ms.
     */
    synchronized void ensureStateFeed() {
        if (!foreground || session.isEmpty() || !liveScreen()) return;
        StateChannel current = stateFeed; if (current != null && current.healthy()) return;
        long now = SystemClock.elapsedRealtime(); if (now - feedLastAttempt < 5000) return; feedLastAttempt = now;
        // Each callback checks both the captured epoch and generation, so a replaced or stopped
        // channel cannot change the screen.
        if (current != null) current.close(); int generation = ++feedGeneration; int e = epoch;
        // If construction or start throws, stateFeed is set back to null while feedLastAttempt
        // stays set, so the next try waits 5 s and the polling task covers the gap.
        try {
            StateChannel channel = new StateChannel(server, room, session,
                    state -> ui.post(() -> { if (e == epoch && generation == feedGeneration && !isDestroyed()) receiveState(state); }),
                    failure -> ui.post(() -> { if (e == epoch && generation == feedGeneration && !isDestroyed() && liveScreen()) { connected = false; if (connection != null) connection.setText(tr(R.string.ui_restableciendo_el_enlace_921e9)); } }));
            stateFeed = channel; channel.start();
        } catch (Exception error) { stateFeed = null; }
    }

    void receiveState(JSONObject value) {
        // States for another room, or without a "me" object, are ignored, as is everything after
        // the session has been cleared.
        if (session.isEmpty() || !value.optString("id").equals(room) || value.optJSONObject("me") == null) return;
        // Order is by revision, then serverNow: with revision 7 and serverNow 1000 applied,
        // revision 7 at 900 or revision 6 is dropped, while revision 7 at 1000 is accepted again.
        long revision = value.optLong("revision", 0), serverNow = value.optLong("serverNow", 0);
        // Ignore snapshots older than the one already applied.
        if (revision < lastRevision || (revision == lastRevision && serverNow < lastServerNow)) return;
        // -1 marks that there was no previous player object, which makes the damage fallback 0.
        int oldHp = snapshot != null && snapshot.optJSONObject("me") != null ? snapshot.optJSONObject("me").optInt("hp") : -1;
        String old = snapshot == null ? "" : snapshot.optString("status");
        String oldMe = snapshot == null ? "" : String.valueOf(snapshot.optJSONObject("me"));
        // snapshotDamageFallback is the hp lost since the previous snapshot: hp 100 then 75 gives
        // 25, while rising hp gives 0.
        lastRevision = revision; lastServerNow = serverNow; lastStateReceived = SystemClock.elapsedRealtime(); connected = true; snapshot = value; snapshotDamageFallback = oldHp < 0 ? 0 : Math.max(0, oldHp - value.optJSONObject("me").optInt("hp"));
        // Round and voice helpers see every accepted state before any screen switch.
        rounds.state(value); voice.state(value); String status = value.optString("status");
        // Screens change only on live screens, or on a join screen while editing once the room
        // leaves LOBBY. FINISHED stays on the game screen while visuals.holdElimination returns
        // true, otherwise shows results, with the finish sound only when coming from a known
        // non-finished status. Any other status shows the game; the start sound plays only on
        // COUNTDOWN to RUNNING while rounds.lastCount is non-zero, and that count is zeroed so it
        // plays once.
        if (liveScreen() || (guided.editing && screen.startsWith("JOIN") && !status.equals("LOBBY"))) {
            // The waiting room is rebuilt only on arrival or when team id, name or color changed;
            // otherwise just its contents are redrawn.
            if (status.equals("LOBBY")) { if (!screen.equals("WAITING") || !sameTeamStyle(oldMe, value.optJSONObject("me"))) waitingRoom(); renderWaiting(); }
            else if (status.equals("COUNTDOWN")) { if (!screen.equals("COUNTDOWN")) rounds.countdown(); }
            else if (status.equals("FINISHED")) { if (visuals.holdElimination(value)) { if (!screen.equals("GAME")) game(); render(); } else if (!screen.equals("RESULTS")) { if (!old.isEmpty() && !old.equals("FINISHED") && sound) fx.play("FINISHED"); rounds.results(); } }
            else { if (!screen.equals("GAME")) { if (old.equals("COUNTDOWN") && status.equals("RUNNING") && sound && rounds.lastCount != 0) { fx.play("START"); rounds.lastCount = 0; } hideKeyboard(); game(); } render(); }
        }
        // Events are processed for every accepted state, including those that did not switch
        // screens.
        incomingEvents();
    }

    /**
     * oldValue is the string form of the previous player object; "" or "null" fail to parse and
     * return false, so the waiting room is rebuilt.
     */
    boolean sameTeamStyle(String oldValue, JSONObject me) {
        try { JSONObject old = new JSONObject(oldValue); return old.optString("team").equals(me.optString("team")) && old.optString("teamName").equals(me.optString("teamName")) && old.optString("teamColor").equals(me.optString("teamColor")); }
        catch (Exception ignored) { return false; }
    }

    /**
     * Replays each event once, using seen.add to reject ids already handled, and skips events that
     * neither target this player nor have a GLOBAL_ type.
     */
    void incomingEvents() {
        if (snapshot == null) return;
        JSONObject me = snapshot.optJSONObject("me");
        if (me == null) return;
        JSONArray events = snapshot.optJSONArray("events");
        // Events in the first snapshot are only recorded as seen, not replayed.
        if (events != null) for (int i = 0; i < events.length(); i++) { JSONObject event = events.optJSONObject(i); if (event == null || !seen.add(event.optString("id")) || firstSnapshot) continue;
            if (!event.optString("target").equals(me.optString("id")) && !event.optString("type").startsWith("GLOBAL_")) continue;
            // After a combat event the damage fallback is zeroed, so the hp estimate is applied to
            // one event only. Elimination text depends on whether the mode is ROYALE; other types
            // use the server message.
            String type = event.optString("type"); visuals.received(event, snapshotDamageFallback); if (ImpactCue.combat(type)) snapshotDamageFallback = 0; if (sound) fx.play(AudioCues.received(type)); fx.receivedVibration(type); if (feedback != null) feedback.setText(type.equals("ELIMINATED") ? snapshot.optString("mode").equals("ROYALE") ? tr(R.string.ui_eliminado_espera_la_revancha_2524e) : tr(R.string.ui_te_han_eliminado_vuelve_a_tu_base_50dc5) : type.equals("SHIELD_HIT") ? tr(R.string.ui_el_escudo_ha_absorbido_el_impacto_ec63c) : type.equals("HIT") ? tr(R.string.ui_te_han_alcanzado_07112) : message(event.optString("message"))); }
        // firstSnapshot is cleared even when there were no events. Above 300 ids the oldest 100
        // are removed, so 301 drops to 201.
        firstSnapshot = false; if (seen.size() > 300) { Iterator<String> it = seen.iterator(); for (int i = 0; i < 100 && it.hasNext(); i++) { it.next(); it.remove(); } }
    }

    void waitingRoom() { visuals.waiting(); }
    void renderWaiting() { visuals.renderWaiting(); }

    /**
     * Forgets the session and the join draft but keeps the stored server, room and invite, then
     * restarts the guided join; the epoch increment discards any pending result.
     */
    void clearRegistration(String message) {
        stopStateFeed(); epoch++; session = ""; snapshot = null; connected = false; busy = false; resetStateOrder();
        prefs.edit().remove("session").remove("joinDraft").remove("pendingJoinSignature").remove("pendingJoinAttempt").apply();
        guided.intro();
        if (feedback != null) feedback.setText(message(message));
    }

    /**
     * Offers three choices: leave, return home keeping the session, or keep waiting. Leaving stops
     * the feed, calls the leave endpoint with the session token, and clears the registration on
     * success; on failure busy is cleared and the error appears in the waiting note.
     */
    void leaveWaiting() {
        if (busy) return;
        new AlertDialog.Builder(this).setTitle(tr(R.string.ui_salir_de_la_sala_355b1)).setMessage(tr(R.string.ui_se_liberaran_tu_etiqueta_y_esta_pda_para_que__d7ed1))
                .setPositiveButton(tr(R.string.ui_salir_e089c), (d, w) -> { busy = true; stopStateFeed(); int e = epoch; String host = server, id = room, token = session; network.execute(() -> { try { request(host, "/api/rooms/" + id + "/leave", token, new JSONObject()); ui.post(() -> { if (e == epoch && !isDestroyed()) clearRegistration(tr(R.string.ui_has_salido_puedes_elegir_otro_equipo_o_partid_94e98)); }); } catch (Exception error) { ui.post(() -> { if (e == epoch && !isDestroyed()) { busy = false; if (waitingNote != null) waitingNote.setText(message(error.getMessage())); } }); } }); })
                .setNeutralButton(tr(R.string.ui_volver_al_inicio_1afb1), (d, w) -> setup()).setNegativeButton(tr(R.string.ui_seguir_esperando_b12b8), null).show();
    }

    void game() { visuals.combat(); }
    /**
     * Acting requires a RUNNING snapshot received within the last 5 s: a state received at 20000
     * ms allows action up to 24999 ms.
     */
    boolean canAct() { return screen.equals("GAME") && connected && !busy && snapshot != null && SystemClock.elapsedRealtime() - lastStateReceived < 5000 && snapshot.optString("status").equals("RUNNING"); }

    /**
     * Scanned values are dispatched in order: base capture takes the normalized value before
     * validation; invalid codes are rejected; invitations always go to the guided connect; join
     * screens and missing sessions go to the guided flow; outside the game, or when canAct fails,
     * only a message is shown.
     */
    void read(String rawValue) {
        String qr = ScanCode.normalize(rawValue);
        if (screen.equals("BASE_ASSIGN")) { hostUi.captureBase(qr); return; }
        ScanCode.Kind kind = ScanCode.kind(qr);
        if (kind == ScanCode.Kind.INVALID) { if (feedback != null) feedback.setText(tr(R.string.ui_escanea_un_qr_completo_de_qr_arena_96cfb)); return; }
        if (kind == ScanCode.Kind.INVITATION) { guided.connect(qr); return; }
        if (screen.startsWith("JOIN")) { guided.scan(qr); return; }
        if (session.isEmpty()) { guided.intro(); guided.scan(qr); return; }
        if (!screen.equals("GAME")) { if (feedback != null) feedback.setText(tr(R.string.ui_ya_estas_registrado_espera_a_que_la_maestra_c_34a95)); return; }
        if (!canAct()) { if (feedback != null) feedback.setText(connected ? tr(R.string.ui_espera_a_que_la_partida_este_activa_d8a01) : tr(R.string.ui_sin_enlace_los_disparos_estan_bloqueados_ae3b2)); return; }
        // busy blocks further scans until the reply; a scan without a preceding trigger press gets
        // a fresh shot id.
        busy = true; String shotId = activeShotId.isEmpty() ? UUID.randomUUID().toString() : activeShotId;
        // Without a preceding trigger press, play the trigger feedback here.
        if (activeShotId.isEmpty() && kind == ScanCode.Kind.PLAYER) { visuals.trigger(); if (sound) fx.play("TRIGGER"); }
        // The round defaults to 1 when the snapshot lacks it.
        String host = server, id = room, token = session; int e = epoch, round = snapshot.optInt("round", 1);
        // requestId is new for every scan while shotId links it to the trigger press; on success
        // poll runs right away on the same thread, and on failure the link is marked down and the
        // fire button disabled.
        network.execute(() -> { try { JSONObject body = new JSONObject().put("qr", qr).put("requestId", UUID.randomUUID().toString()).put("shotId", shotId).put("round", round);
                JSONObject out = request(host, "/api/rooms/" + id + "/scan", token, body);
                // Vibration happens only when the server reports ok and the confirmed effect maps
                // to an impact cue.
                ui.post(() -> { if (e != epoch || isDestroyed()) return; busy = false; feedback.setText(message(out.optString("message"))); visuals.effect(out.optString("effect"), false); if (sound) fx.play(AudioCues.confirmed(out.optString("effect"))); if (out.optBoolean("ok") && AudioCues.impact(AudioCues.confirmed(out.optString("effect")))) fx.vibrate(65); });
                poll(); }
            catch (Exception error) { ui.post(() -> { if (e != epoch || isDestroyed()) return; busy = false; connected = false; connection.setText(tr(R.string.ui_sin_enlace_disparos_bloqueados_08121)); if (fire != null) fire.setEnabled(false); feedback.setText(tr(R.string.ui_resultado_pendiente_recupera_el_enlace_para_c_84a05) + message(error.getMessage())); }); } });
    }

    // DataWedge delivers both scan results and scanner status notifications here.
    final BroadcastReceiver scanner = new BroadcastReceiver() { @Override public void onReceive(Context context, Intent intent) {
        // Status notifications count as trigger presses: a change into SCANNING calls
        // triggerPressed, and beamActive stops repeats while the status stays SCANNING.
        if (intent.getAction() != null && intent.getAction().equals("com.symbol.datawedge.api.NOTIFICATION_ACTION")) {
            Bundle notice = intent.getBundleExtra("com.symbol.datawedge.api.NOTIFICATION");
            if (notice != null && notice.getString("NOTIFICATION_TYPE", "").equals("SCANNER_STATUS")) {
                boolean scanning = notice.getString("STATUS", "").equals("SCANNING");
                if (scanning && !beamActive) triggerPressed();
                beamActive = scanning;
            }
            return;
        }
        // Scan data is handled only while in the foreground.
        String value = intent.getStringExtra("com.symbol.datawedge.data_string");
        if (value != null && foreground) read(value.trim()); } };

    /**
     * Trigger keys are recognized only when the manufacturer string contains one of two vendor
     * names; on other devices every key passes through unchanged.
     */
    boolean triggerKey(KeyEvent event) {
        int code = event.getKeyCode(); String maker = Build.MANUFACTURER.toLowerCase(Locale.ROOT);
        if (!maker.contains("zebra") && !maker.contains("bluebird")) return false;
        // keyCodeFromString returns 0 for names the platform does not know, so the checks below
        // ignore those two codes in that case.
        int left = KeyEvent.keyCodeFromString("KEYCODE_PTT_SCAN_L"), right = KeyEvent.keyCodeFromString("KEYCODE_PTT_SCAN_R");
        return code == KeyEvent.KEYCODE_BUTTON_L1 || code == KeyEvent.KEYCODE_BUTTON_R1 || code == KeyEvent.KEYCODE_BUTTON_L2 || code == KeyEvent.KEYCODE_BUTTON_R2 || code == KeyEvent.KEYCODE_F9 || code == KeyEvent.KEYCODE_F10
            || left != 0 && code == left || right != 0 && code == right || (maker.contains("bluebird") && (event.getScanCode() == 251 || event.getScanCode() == 252));
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the first down event of a press counts, and the key is still dispatched normally
        // afterwards.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0 && triggerKey(event)) triggerPressed();
        return super.dispatchKeyEvent(event);
    }

    void triggerPressed() {
        // Besides canAct, a press is ignored when hp is 0 or below or protection time remains.
        if (!foreground || !canAct() || snapshot == null) return;
        JSONObject me = snapshot.optJSONObject("me"); if (me == null || me.optInt("hp") <= 0 || me.optLong("protectionMs") > 0) return;
        // Debounce of 250 ms: presses at 1000 and 1200 ms count once, a press at 1260 ms counts
        // again.
        long now = SystemClock.elapsedRealtime(); if (now - lastTrigger < 250) return; lastTrigger = now; activeShotId = UUID.randomUUID().toString();
        visuals.trigger(); if (sound) fx.play("TRIGGER");
        String shotId = activeShotId, host = server, id = room, token = session; int e = epoch, round = snapshot.optInt("round", 1);
        // The shot request is fire-and-forget; its failures are ignored because the scan that
        // follows reports the result.
        network.execute(() -> { try { request(host, "/api/rooms/" + id + "/shot", token, new JSONObject().put("requestId", shotId).put("round", round)); } catch (Exception ignored) { } });
    }

    /**
     * Only the microphone request code is forwarded, granted when the first result is
     * PERMISSION_GRANTED.
     */
    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) { super.onRequestPermissionsResult(code, permissions, results); if (code == VoiceUi.MICROPHONE) voice.permission(results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED); }

    /**
     * Blocks on the calling thread, so it is called only from the network thread; results are
     * dropped if epoch changed, the session was cleared or the screen is no longer live.
     */
    void poll() {
        String host = server, id = room, token = session; int e = epoch;
        // A 401 reply means the registration is gone and clears it; any other failure marks the
        // link down, turns the status orange, and in the game disables the fire button.
        try { JSONObject snapshotValue = request(host, "/api/rooms/" + id + "/state", token, null); ui.post(() -> { if (e != epoch || isDestroyed() || session.isEmpty() || !liveScreen()) return; receiveState(snapshotValue); }); }
        catch (Exception error) { ui.post(() -> { if (e != epoch || isDestroyed() || session.isEmpty() || !liveScreen()) return; if (error instanceof ApiError && ((ApiError) error).status == 401) { clearRegistration(tr(R.string.ui_la_maestra_ha_retirado_tu_registro_puedes_vol_07daf)); return; } connected = false; connection.setText(tr(R.string.ui_sin_enlace_reconectando_edd84)); connection.setTextColor(ORANGE); if (screen.equals("GAME")) { if (fire != null) fire.setEnabled(false); subtitle.setText(tr(R.string.ui_reconectando_tu_vida_se_conserva_en_la_maestr_85906)); } else if (waitingNote != null) waitingNote.setText(tr(R.string.ui_recuperando_la_conexion_sigues_registrado_en__5622d)); }); }
    }

    void render() { visuals.renderCombat(); }

    /**
     * Draws in a 340 by 170 design space scaled uniformly and centered: a 680 by 200 view gives
     * scale min(2, 1.18) = 1.18, about 400 wide, offset 140 horizontally. inactive swaps the
     * blaster for a cracked shield.
     */
    static class BlasterView extends View {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); boolean inactive = false;
        BlasterView(Context context) { super(context); setContentDescription(LanguageUi.text(context, R.string.ui_blaster_espacial_y_escudo_de_combate_a976a)); }
        @Override protected void onDraw(Canvas c) {
            super.onDraw(c); float s = Math.min(getWidth() / 340f, getHeight() / 170f); c.save(); c.translate((getWidth() - 340f * s) / 2f, (getHeight() - 170f * s) / 2f); c.scale(s, s); int accent = inactive ? ORANGE : CYAN;
            paint.setColor(Color.rgb(18, 35, 59)); c.drawCircle(170, 85, 74, paint); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1); paint.setColor(Color.rgb(43, 63, 94)); c.drawCircle(170, 85, 80, paint);
            c.drawLine(25, 85, 70, 85, paint); c.drawLine(270, 85, 315, 85, paint); paint.setStyle(Paint.Style.FILL);
            // The blaster is rotated -12 degrees around the center point (170, 85).
            if (!inactive) { c.rotate(-12, 170, 85); paint.setColor(Color.rgb(68, 87, 126)); c.drawRoundRect(117, 80, 155, 144, 9, 9, paint); paint.setColor(Color.rgb(196, 219, 238)); c.drawRoundRect(80, 43, 246, 95, 14, 14, paint);
                paint.setColor(accent); c.drawRoundRect(91, 45, 244, 53, 4, 4, paint); paint.setColor(Color.rgb(25, 38, 67)); c.drawRoundRect(202, 51, 247, 88, 8, 8, paint); paint.setColor(accent); c.drawRoundRect(218, 60, 238, 80, 6, 6, paint);
                paint.setColor(Color.rgb(99, 71, 164)); c.drawRoundRect(103, 65, 186, 85, 5, 5, paint); paint.setColor(ORANGE); for (int i = 0; i < 3; i++) c.drawRoundRect(117 + i * 23, 69, 127 + i * 23, 81, 2, 2, paint); paint.setColor(accent); c.drawRoundRect(257, 60, 285, 65, 3, 3, paint); c.drawRoundRect(264, 78, 299, 82, 2, 2, paint);
            } else { Path shield = new Path(); shield.moveTo(170, 24); shield.lineTo(222, 46); shield.lineTo(216, 103); shield.lineTo(170, 145); shield.lineTo(124, 103); shield.lineTo(118, 46); shield.close();
                // The shield is filled, then outlined with a 4-unit stroke, and the crack is
                // stroked; the style goes back to fill for the next draw.
                paint.setColor(Color.rgb(81, 39, 67)); c.drawPath(shield, paint); paint.setColor(ORANGE); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(4); c.drawPath(shield, paint); Path crack = new Path(); crack.moveTo(178, 30); crack.lineTo(158, 66); crack.lineTo(181, 83); crack.lineTo(159, 120); c.drawPath(crack, paint); paint.setStyle(Paint.Style.FILL); }
            // restore undoes the translate, scale and rotation so later drawing starts unchanged.
            c.restore();
        }
    }

    /**
     * Carries the HTTP status so callers such as poll can react to specific codes like 401.
     */
    static final class ApiError extends IOException { final int status; ApiError(int status, String message) { super(message); this.status = status; } }

    /**
     * A null body sends a GET; otherwise the JSON body is POSTed as UTF-8. Connect and read each
     * time out after 2.5 s, redirects are not followed, and the bearer header is sent only when a
     * token is given.
     */
    JSONObject request(String host, String path, String token, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(host + path).openConnection();
        connection.setConnectTimeout(2500); connection.setReadTimeout(2500); connection.setInstanceFollowRedirects(false); connection.setRequestProperty("Accept", "application/json");
        if (!token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
        try {
            if (body != null) { connection.setRequestMethod("POST"); connection.setDoOutput(true); connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream output = connection.getOutputStream()) { output.write(body.toString().getBytes(StandardCharsets.UTF_8)); } }
            // Status 400 or above reads the error stream, which may be null and then raises an
            // IOException.
            int status = connection.getResponseCode();
            // The response is capped at 512 KiB: with 520000 bytes read, another 4096-byte chunk
            // exceeds 524288 and throws.
            try (InputStream stream = status < 400 ? connection.getInputStream() : connection.getErrorStream()) { if (stream == null) throw new IOException("Servidor no disponible"); ByteArrayOutputStream data = new ByteArrayOutputStream(); byte[] buffer = new byte[4096]; int read; while ((read = stream.read(buffer)) != -1) { if (data.size() + read > 512 * 1024) throw new IOException("Respuesta demasiado grande"); data.write(buffer, 0, read); }
                // The body must be a JSON object; any status outside 200 to 299, including
                // unfollowed redirects, throws ApiError with the server's error text or a default
                // message.
                JSONObject value = new JSONObject(data.toString(StandardCharsets.UTF_8.name())); if (status < 200 || status >= 300) throw new ApiError(status, value.optString("error", "Petición rechazada")); return value; }
        } finally { connection.disconnect(); }
    }
}
