/*
 * Runs the host side of the game on this device, in three stages. First it builds a match draft
 * across two screens: mode and teams, then rules. Next it turns the draft into a creation JSON,
 * starts HostService in the foreground and polls until the service reports a ready room. Last it
 * shows a host panel that a once-a-second loop keeps current, with game controls, invitation QR
 * codes, tag listings and a dialog that binds a physical base tag by scan or typed number. Every
 * screen is rebuilt from scratch, so typed values live in this object's fields between rebuilds.
 */
package app.weldarix.game;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the draft (mode, teams, zones, numeric fields as typed text, boolean flags) and the host
 * panel widgets. Each screen method clears activity content through activity.base() and rebuilds
 * from these fields, so text and switch listeners must write back into them or edits would be lost
 * on the next redraw.
 */
final class HostUi {
    final ArenaActivity activity;
    /**
     * COLORS and COLOR_NAMES are parallel arrays: the entry at index i in one matches index i in
     * the other, so adding a colour means extending both.
     */
    static final String[] COLORS = {"#34B6FF", "#FF984D", "#A68AFF", "#4ED69A", "#F678C8", "#F4D35E"};
    static final int[] COLOR_NAMES = {R.string.ui_azul_5bdda, R.string.ui_naranja_2ac76, R.string.ui_violeta_94ccf,
            R.string.ui_verde_daba5, R.string.ui_rosa_2c0d5, R.string.ui_amarillo_173c6};
    /**
     * When false, the rules screen hides the combat fields, but their stored values still go into
     * the config.
     */
    boolean advancedRules = false;
    String draftName = "";
    /**
     * Holds one of the four mode strings offered by modePicker: TEAMS, CTF, DOMINATION or ROYALE.
     */
    String draftMode = "TEAMS";
    /**
     * Screen name saved when the base dialog opens, so the dialog knows whether to rebuild the
     * rules screen or the teams screen afterwards.
     */
    String assignmentReturn = "CREATE_TEAMS";
    /**
     * Raised by each show() call. A refresh loop keeps running only while its own version equals
     * this value, so older loops end once a newer panel takes over.
     */
    int panelEpoch;
    /**
     * Room id last seen by refresh(). When it changes, observedPhase is cleared so the new room's
     * status is not compared with the old room's.
     */
    String observedRoom = "";
    /**
     * Status seen on the previous refresh. Empty means nothing has been seen yet for this room, so
     * a room that is already FINISHED when first seen does not count as a round that just ended.
     */
    String observedPhase = "";
    /**
     * The board and these four buttons are created by show() and then updated by refresh().
     */
    TextView board;
    Button start;
    Button pause;
    Button resume;
    Button finish;
    /**
     * Base-assignment dialog state. It lives only while the dialog is open, and the dismiss
     * listener clears it.
     */
    AlertDialog baseDialog;
    KeyboardScanInput baseInput;
    /**
     * Null whenever no assignment is running; captureBase ignores scans while it is null.
     */
    TeamDraft assigningBase;
    TextView baseFeedback;
    /**
     * Neutral zones. They are only used in DOMINATION, where physicalBases() adds them next to the
     * teams.
     */
    final List<TeamDraft> zones = new ArrayList<>();
    final List<TeamDraft> drafts = new ArrayList<>();
    /**
     * Rule values stored as the raw text of their fields, keyed by config id; buildConfig parses
     * them into integers.
     */
    final Map<String, String> numbers = new LinkedHashMap<>();
    /**
     * Insertion-ordered map, so buildConfig writes the flags in the same order every time.
     */
    final Map<String, Boolean> flags = new LinkedHashMap<>();

    HostUi(ArenaActivity activity) {
        this.activity = activity;
        // Gives the draft a default match name at construction time.
        draftName = activity.tr(R.string.ui_batalla_espacial_1b35a);
    }

    /**
     * Starts a new draft. If the service is ready and has a room that is not FINISHED, the host
     * must first confirm closing that room. If reading the room fails, the error is shown and no
     * draft begins.
     */
    void create() {
        HostService service = HostService.instance;
        if (service != null) try {
            if (service.ready && service.game.hasRoom() && !service.game.view(null).getString("status").equals("FINISHED")) {
                new AlertDialog.Builder(activity).setTitle(activity.tr(R.string.ui_preparar_otra_partida_765af))
                        .setMessage(activity.tr(R.string.ui_se_cerrara_la_sala_actual_despues_podras_conf_80b47))
                        .setPositiveButton(activity.tr(R.string.ui_cerrar_y_preparar_836c3), (d, w) -> {
                            // Ends the current room first, which calls results(). beginDraft runs
                            // second, so its team screen is built after whatever results() draws.
                            control("finish", null);
                            beginDraft();
                        })
                        .setNegativeButton(activity.tr(R.string.ui_volver_84a71), null).show();
                return;
            }
        } catch (Exception e) {
            message(activity.message(e.getMessage()));
            return;
        }
        beginDraft();
    }

    void beginDraft() {
        // Resets the whole draft to defaults on every call. There are two teams, the smallest
        // number the remove button allows, and two neutral zones.
        draftMode = "TEAMS"; advancedRules = false; zones.clear();
        // The constructor would give Z1 "base:1" and Z2 "base:2", the same codes the constructor
        // gives T1 and T2. The zones therefore get explicit codes here so their tags differ from
        // the team tags.
        TeamDraft zone1 = new TeamDraft("Z1", activity.tr(R.string.ui_base_neutral_1_43f22), COLORS[2]); zone1.baseCode = "base:34"; zones.add(zone1);
        TeamDraft zone2 = new TeamDraft("Z2", activity.tr(R.string.ui_base_neutral_2_693e8), COLORS[2]); zone2.baseCode = "base:52"; zones.add(zone2);
        drafts.clear(); drafts.add(new TeamDraft("T1", "Cometas", COLORS[0])); drafts.add(new TeamDraft("T2", "Meteoros", COLORS[1]));
        numbers.clear();
        // Defaults are strings because the fields edit text directly; buildConfig parses them.
        // "minutes" later becomes a duration in seconds.
        numbers.put("lives", "3"); numbers.put("minutes", "10"); numbers.put("shotCooldown", "2");
        numbers.put("hitProtection", "1"); numbers.put("respawnProtection", "5"); numbers.put("shieldCapacity", "1");
        numbers.put("shieldCooldown", "60"); numbers.put("captureGoal", "3"); numbers.put("flagReturnSeconds", "10");
        numbers.put("dominationGoal", "100"); numbers.put("dominationInterval", "5"); numbers.put("dominationPoints", "5");
        numbers.put("boxCount", "3"); numbers.put("boxCooldown", "30"); numbers.put("boxHeal", "1"); numbers.put("doubleDamageSeconds", "20");
        // Every key here is copied into the config as a boolean whatever the mode. boxEnabled must
        // be present because buildConfig and rulesScreen unbox it.
        flags.clear(); flags.put("shieldEnabled", true); flags.put("startingShield", false); flags.put("respawnShield", false); flags.put("friendlyFire", false);
        flags.put("returnOwnFlag", true); flags.put("boxEnabled", true); flags.put("boxShield", true); flags.put("boxHealing", true); flags.put("boxDouble", true);
        teamsScreen();
    }

    /**
     * Returns a styled single-line field without attaching it; the caller adds it to a parent.
     */
    EditText input(String value) {
        EditText field = new EditText(activity);
        field.setTextColor(Color.WHITE);
        field.setTextSize(17);
        field.setSingleLine(true);
        field.setText(value);
        field.setPadding(activity.dp(12), activity.dp(10), activity.dp(12), activity.dp(10));
        field.setBackground(activity.box(ArenaActivity.PANEL, 0));
        return field;
    }

    /**
     * Calls the action on every text change, so the bound draft field always holds the current
     * text before any redraw reads it.
     */
    void changes(EditText field, Consumer<String> action) {
        field.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) { action.accept(s.toString()); }
            public void afterTextChanged(Editable s) {}
        });
    }

    void redrawTeams() {
        // Reads the scroll offset before rebuilding, because the rebuild replaces all content.
        int oldScroll = activity.content.getParent() instanceof ScrollView
                ? ((ScrollView) activity.content.getParent()).getScrollY() : 0;
        teamsScreen();
        // The restore is posted instead of run at once, so it happens after the new views have
        // been laid out and can be scrolled to the old offset.
        activity.content.post(() -> ((ScrollView) activity.content.getParent()).scrollTo(0, oldScroll));
    }

    /**
     * Step one of the draft. It sets the screen name before activity.base(), then builds the mode
     * picker, the name field, either the team cards or the ROYALE note, and the add, continue and
     * back buttons.
     */
    void teamsScreen() {
        activity.screen = "CREATE_TEAMS"; activity.base();
        activity.connection.setText(activity.tr(R.string.ui_crear_partida_paso_1_de_2_9416f));
        activity.content.addView(activity.text(activity.tr(R.string.ui_modo_y_equipos_21c5b), 25, Color.WHITE));
        modePicker();
        activity.content.addView(activity.text(activity.tr(R.string.ui_elige_el_modo_de_juego_en_los_modos_de_equipo_0cdf3), 15, ArenaActivity.MUTED));
        activity.content.addView(activity.text(activity.tr(R.string.ui_nombre_de_la_partida_9e07e), 13, ArenaActivity.MUTED));
        EditText nameField = activity.field(activity.tr(R.string.ui_nombre_de_la_partida_9e07e), draftName);
        // The match name goes into draftName on each keystroke, and the continue button checks it
        // there.
        changes(nameField, value -> draftName = value);
        // ROYALE shows no team cards, because teamJson takes its teams from GameModes.soloTeams
        // instead of drafts.
        if (draftMode.equals("ROYALE")) {
            activity.content.addView(activity.text(activity.tr(R.string.ui_todos_contra_todos_cada_jugador_lleva_su_etiq_7950a), 17, ArenaActivity.CYAN));
        } else for (TeamDraft team : drafts) {
            LinearLayout card = activity.column(); card.setPadding(activity.dp(14), activity.dp(12), activity.dp(14), activity.dp(14));
            // The card border uses the team's current colour, so picking a swatch must redraw to
            // update it.
            card.setBackground(activity.box(ArenaActivity.PANEL, Color.parseColor(team.color)));
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, -2); cp.topMargin = activity.dp(12); activity.content.addView(card, cp);
            card.addView(activity.text(activity.tr(R.string.ui_nombre_del_equipo_0b168), 13, ArenaActivity.MUTED));
            // Team names are limited to 24 characters as typed, and teamJson trims them later.
            EditText name = input(team.name); name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(24)});
            changes(name, value -> team.name = value); card.addView(name, new LinearLayout.LayoutParams(-1, activity.dp(52)));
            card.addView(activity.text(activity.tr(R.string.ui_color_del_equipo_fb7c7), 13, ArenaActivity.MUTED));
            LinearLayout palette = new LinearLayout(activity);
            // Adds one swatch per colour. The selected swatch gets a check mark, a white border
            // and an extra content description, all worked out when the card is built.
            for (int i = 0; i < COLORS.length; i++) { String color = COLORS[i]; String label = activity.tr(COLOR_NAMES[i]);
                Button swatch = new Button(activity); swatch.setText(team.color.equals(color) ? "\u2713" : "");
                swatch.setTextColor(ArenaActivity.NAVY);
                swatch.setContentDescription(label + (team.color.equals(color) ? activity.tr(R.string.ui_seleccionado_896a7) : ""));
                swatch.setBackground(activity.box(Color.parseColor(color), team.color.equals(color) ? Color.WHITE : 0));
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, activity.dp(44), 1);
                lp.setMargins(activity.dp(2), activity.dp(4), activity.dp(2), activity.dp(4)); palette.addView(swatch, lp);
                // Choosing a colour only changes this team. The redraw is what moves the check
                // mark and the border.
                swatch.setOnClickListener(v -> { team.color = color; redrawTeams(); });
            }
            card.addView(palette);
            // Shows the base code currently held by the draft. assignBase updates it and then
            // redraws.
            card.addView(activity.text(activity.tr(R.string.ui_base_fisica_b16d3) + team.baseCode, 16, Color.WHITE));
            Button assign = new Button(activity); assign.setAllCaps(false); assign.setText(activity.tr(R.string.ui_asignar_base_qr_o_nfc_8b954));
            assign.setOnClickListener(v -> assignBase(team)); card.addView(assign, new LinearLayout.LayoutParams(-1, activity.dp(48)));
            // The remove button only appears when there are more than two teams, so the interface
            // cannot drop below two.
            if (drafts.size() > 2) {
                Button remove = new Button(activity); remove.setText(activity.tr(R.string.ui_quitar_equipo_8360b)); remove.setAllCaps(false);
                remove.setOnClickListener(v -> { drafts.remove(team); redrawTeams(); }); card.addView(remove);
            }
        }
        // Adding a team is possible in the team modes while there are fewer than six teams, which
        // matches the six slots T1 to T6.
        if (!draftMode.equals("ROYALE") && drafts.size() < 6) activity.button(activity.tr(R.string.ui_anadir_equipo_300a7), ArenaActivity.PANEL, () -> {
            // Take the first free team slot, with an unused colour and base code
            for (int index = 1; index <= 6; index++) { String id = "T" + index;
                // Takes the lowest free id. For example, with T1 and T3 present, T2 is created.
                if (drafts.stream().noneMatch(item -> item.id.equals(id))) {
                    // Picks the first colour no team uses. With at most five teams there are at
                    // most five colours in use, so one of the six is always free and the COLORS[0]
                    // fallback is not reached.
                    String color = COLORS[0]; for (String candidate : COLORS) if (drafts.stream().noneMatch(item -> item.color.equals(candidate))) { color = candidate; break; }
                    TeamDraft added = new TeamDraft(id, activity.tr(R.string.ui_equipo_1bea9) + index, color);
                    // Uses the lowest "base:n" that no team holds. For example, with base:1 and
                    // base:2 taken, the new team gets base:3. Only team drafts are checked here,
                    // not the zones.
                    for (int base = 1; base <= 9999; base++) {
                        String code = "base:" + base;
                        if (drafts.stream().noneMatch(item -> item.baseCode.equals(code))) { added.baseCode = code; break; }
                    }
                    drafts.add(added); break;
                }
            }
            redrawTeams(); });
        // The feedback line starts as a hint for the current mode, and the continue button
        // overwrites it with any validation error.
        activity.feedback = activity.text(draftMode.equals("ROYALE") ? activity.tr(R.string.ui_minimo_2_jugadores_sin_reaparicion_8ea10) : activity.tr(R.string.ui_minimo_2_equipos_maximo_6_52a91), 13, ArenaActivity.MUTED); activity.content.addView(activity.feedback);
        // teamJson runs first, so team errors are shown before name errors. The name must not be
        // blank after trimming and must be at most 60 characters including spaces, and any failure
        // stays on this screen.
        activity.button(activity.tr(R.string.ui_continuar_con_las_reglas_8ed43), ArenaActivity.CYAN, () -> { try {
            teamJson();
            if (draftName.trim().isEmpty() || draftName.length() > 60) throw new IllegalArgumentException(activity.tr(R.string.ui_escribe_un_nombre_para_la_partida_54461));
            rulesScreen();
        } catch (Exception e) { activity.feedback.setText(activity.message(e.getMessage())); } });
        activity.button(activity.tr(R.string.ui_volver_84a71), ArenaActivity.PANEL, activity::setup);
    }

    /**
     * ROYALE returns GameModes.soloTeams. Otherwise each draft becomes an object with id, trimmed
     * name, colour and base code, and the array returned is whatever LocalGame.validateTeams gives
     * back, or its exception.
     */
    JSONArray teamJson() throws Exception {
        if (draftMode.equals("ROYALE")) return GameModes.soloTeams();
        JSONArray teams = new JSONArray();
        for (TeamDraft team : drafts) teams.put(new JSONObject().put("id", team.id).put("name", team.name.trim()).put("color", team.color).put("baseCode", team.baseCode));
        return LocalGame.validateTeams(teams);
    }

    void modePicker() {
        // modes and names are parallel arrays: position i in the spinner is the mode in modes[i].
        String[] modes = {"TEAMS", "CTF", "DOMINATION", "ROYALE"};
        String[] names = {activity.tr(R.string.ui_combate_por_equipos_fa013), activity.tr(R.string.ui_capturar_la_bandera_027b2), activity.tr(R.string.ui_dominar_bases_adeac), activity.tr(R.string.ui_battle_royale_todos_contra_todos_527c8)};
        Spinner picker = new Spinner(activity);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, names) {
            public View getView(int position, View convert, ViewGroup parent) {
                TextView text = (TextView) super.getView(position, convert, parent);
                text.setTextColor(Color.WHITE);
                text.setTextSize(17);
                return text;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        picker.setAdapter(adapter); picker.setBackground(activity.box(ArenaActivity.PANEL, ArenaActivity.CYAN));
        picker.setContentDescription(activity.tr(R.string.ui_modo_de_juego_2e561));
        // Selects the spinner entry for draftMode, found through indexOf on the mode list.
        picker.setSelection(java.util.Arrays.asList(modes).indexOf(draftMode));
        activity.content.addView(picker, new LinearLayout.LayoutParams(-1, activity.dp(58)));
        picker.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                // The spinner can report a selection that matches the current mode, for example
                // right after the initial setSelection. The comparison lets only a real change
                // redraw; without it each redraw could fire another selection and redraw again.
                if (!draftMode.equals(modes[position])) { draftMode = modes[position]; redrawTeams(); }
            }
            public void onNothingSelected(android.widget.AdapterView<?> parent) {}
        });
    }

    /**
     * Lists every draft whose tag must be unique: the teams in every mode except ROYALE, plus the
     * zones in DOMINATION.
     */
    List<TeamDraft> physicalBases() {
        List<TeamDraft> list = new ArrayList<>();
        if (!draftMode.equals("ROYALE")) list.addAll(drafts);
        if (draftMode.equals("DOMINATION")) list.addAll(zones);
        return list;
    }

    JSONObject buildConfig() throws Exception {
        // Ordered set of the numeric ids needed. The common ones always apply, and mode- and
        // box-specific ids are added below. Fields that are not listed are left out of the config
        // even if they hold text.
        Set<String> ids = new LinkedHashSet<>(java.util.Arrays.asList("lives", "minutes", "shotCooldown", "hitProtection", "respawnProtection", "shieldCapacity", "shieldCooldown"));
        if (draftMode.equals("CTF")) ids.addAll(java.util.Arrays.asList("captureGoal", "flagReturnSeconds"));
        if (draftMode.equals("DOMINATION")) ids.addAll(java.util.Arrays.asList("dominationGoal", "dominationInterval", "dominationPoints"));
        // Box fields only count when boxes are enabled, so invalid text in hidden box fields does
        // not block creation.
        if (flags.get("boxEnabled")) ids.addAll(java.util.Arrays.asList("boxCount", "boxCooldown", "boxHeal", "doubleDamageSeconds"));
        JSONObject result = new JSONObject().put("mode", draftMode);
        for (String id : ids) {
            int parsed;
            // A missing entry or non-integer text (after trimming, so " 5" works) becomes a
            // message naming the field id.
            try { parsed = Integer.parseInt(numbers.get(id).trim()); }
            catch (Exception error) { throw new IllegalArgumentException(activity.tr(R.string.ui_revisa_el_campo_eaece) + id + activity.tr(R.string.ui_escribe_un_numero_entero_8c6ea)); }
            // Minutes must be 1 to 60 and are stored as "duration" in seconds. For example, "10"
            // becomes 600. Every other id keeps its own name and value.
            if (id.equals("minutes")) { if (parsed < 1 || parsed > 60) throw new IllegalArgumentException(activity.tr(R.string.ui_elige_una_duracion_de_1_a_60_minutos_b0593)); result.put("duration", parsed * 60); }
            else result.put(id, parsed);
        }
        // Copies every flag, including those whose switches are hidden in the current mode.
        for (Map.Entry<String, Boolean> flag : flags.entrySet()) result.put(flag.getKey(), flag.getValue());
        if (draftMode.equals("DOMINATION")) {
            // zoneCodes keeps the zones in list order.
            JSONArray codes = new JSONArray(); for (TeamDraft zone : zones) codes.put(zone.baseCode); result.put("zoneCodes", codes);
            Set<String> used = new HashSet<>();
            // HashSet.add returns false on a repeat. For example, a team and a zone both on
            // base:34 fail here. This check only runs in DOMINATION.
            for (TeamDraft base : physicalBases()) if (!used.add(base.baseCode))
                throw new IllegalArgumentException(activity.tr(R.string.ui_cada_base_debe_tener_una_etiqueta_diferente_afbcc));
        }
        // The result is what LocalGame.validateConfig returns, so its exceptions reach the caller
        // as validation messages.
        return LocalGame.validateConfig(result);
    }

    /**
     * Adds a label and a number-only field filled from numbers, writing each edit back under the
     * same id.
     */
    void number(String id, String label) {
        activity.content.addView(activity.text(label, 13, ArenaActivity.MUTED));
        EditText field = activity.field(label, numbers.get(id)); field.setInputType(InputType.TYPE_CLASS_NUMBER);
        changes(field, value -> numbers.put(id, value));
    }

    /**
     * Adds a switch bound to flags. Only boxEnabled triggers a rebuild, because it decides whether
     * the box fields are shown.
     */
    void flag(String id, String label) {
        Switch option = new Switch(activity); option.setText(label); option.setTextColor(Color.WHITE);
        option.setPadding(0, activity.dp(12), 0, activity.dp(12)); option.setChecked(flags.get(id));
        option.setOnCheckedChangeListener((button, checked) -> { flags.put(id, checked); if (id.equals("boxEnabled")) rulesScreen(); });
        activity.content.addView(option);
    }

    /**
     * Step two of the draft. It is rebuilt completely whenever a zone, the advanced toggle or the
     * box switch changes; values persist through numbers and flags, not the widgets.
     */
    void rulesScreen() {
        activity.screen = "CREATE_RULES"; activity.base();
        activity.connection.setText(activity.tr(R.string.ui_crear_partida_paso_2_de_2_003ba));
        activity.content.addView(activity.text(activity.tr(R.string.ui_reglas_de_la_arena_5dbed), 24, Color.WHITE));
        activity.content.addView(activity.text(draftMode.equals("ROYALE")
                        ? activity.tr(R.string.ui_cada_jugador_entra_con_su_etiqueta_y_nombre_t_434ec)
                        : activity.tr(R.string.ui_los_jugadores_elegiran_su_nombre_y_se_uniran__ebc6e),
                15, ArenaActivity.MUTED));
        activity.content.addView(activity.text(activity.modeName(draftMode), 20, ArenaActivity.CYAN));
        if (draftMode.equals("CTF")) {
            number("captureGoal", activity.tr(R.string.ui_capturas_para_ganar_bce54));
            number("flagReturnSeconds", activity.tr(R.string.ui_segundos_para_devolver_la_bandera_al_morir_4b430));
            flag("returnOwnFlag", activity.tr(R.string.ui_tu_bandera_debe_estar_en_casa_para_entregar_4edb7));
        }
        if (draftMode.equals("DOMINATION")) {
            number("dominationGoal", activity.tr(R.string.ui_puntos_de_control_para_ganar_1d3c3)); number("dominationInterval", activity.tr(R.string.ui_segundos_de_control_por_cada_reparto_6bad0)); number("dominationPoints", activity.tr(R.string.ui_puntos_por_base_e_intervalo_e9e71));
            activity.content.addView(activity.text(activity.tr(R.string.ui_bases_a_dominar_074ad), 20, Color.WHITE));
            activity.content.addView(activity.text(activity.tr(R.string.ui_son_distintas_de_las_bases_de_reaparicion_sig_7606d), 14, ArenaActivity.MUTED));
            for (TeamDraft zone : zones) {
                // Each zone gets an assign button. A remove button only appears while more than
                // one zone remains, so DOMINATION always keeps at least one.
                activity.button(activity.tr(R.string.ui_asignar_6f021) + zone.baseCode + activity.tr(R.string.ui_qr_o_nfc_fd882), ArenaActivity.PANEL, () -> assignBase(zone));
                if (zones.size() > 1) activity.button(activity.tr(R.string.ui_quitar_bfe5c) + zone.baseCode, ArenaActivity.PANEL, () -> { zones.remove(zone); rulesScreen(); });
            }
            if (zones.size() < 6) activity.button(activity.tr(R.string.ui_anadir_base_a_dominar_54053), ArenaActivity.PANEL, () -> {
                // The new id is "Z" plus the new count, and the constructor's default code is
                // replaced by the search below.
                TeamDraft added = new TeamDraft("Z" + (zones.size() + 1), activity.tr(R.string.ui_base_neutral_cc244), COLORS[2]);
                // Picks the lowest "base:n" below 1000 that no team or zone uses. For example,
                // with teams on base:1 and base:2 and zones on base:34 and base:52, the new zone
                // gets base:3.
                for (int code = 1; code < 1000; code++) { String value = "base:" + code; if (physicalBases().stream().noneMatch(item -> item.baseCode.equals(value))) { added.baseCode = value; break; } }
                zones.add(added); rulesScreen(); });
        }
        if (draftMode.equals("ROYALE")) activity.content.addView(activity.text(activity.tr(R.string.ui_ultimo_superviviente_sin_restauracion_en_base_fb711), 15, ArenaActivity.ORANGE));
        number("minutes", activity.tr(R.string.ui_duracion_en_minutos_03a1a)); number("lives", activity.tr(R.string.ui_vidas_por_jugador_a6886));
        flag("shieldEnabled", activity.tr(R.string.ui_activar_escudos_consumibles_f68bd));
        // The advanced fields are only drawn here; buildConfig reads their values whether or not
        // they are shown.
        if (advancedRules) {
            number("shieldCapacity", activity.tr(R.string.ui_impactos_que_absorbe_cada_escudo_d6841)); number("shotCooldown", activity.tr(R.string.ui_segundos_entre_disparos_48640)); number("hitProtection", activity.tr(R.string.ui_proteccion_tras_cada_impacto_en_segundos_b61f2)); number("respawnProtection", activity.tr(R.string.ui_proteccion_al_salir_de_la_base_en_segundos_8ee3c));
            number("shieldCooldown", activity.tr(R.string.ui_recarga_del_escudo_en_segundos_ceb96));
            flag("startingShield", activity.tr(R.string.ui_empezar_con_escudo_c07d8)); flag("respawnShield", activity.tr(R.string.ui_recuperar_escudo_al_volver_a_la_base_fc3b3));
            // Friendly fire is not offered in ROYALE, but its stored flag is still sent.
            if (!draftMode.equals("ROYALE")) flag("friendlyFire", activity.tr(R.string.ui_permitir_fuego_amigo_85776));
        }
        flag("boxEnabled", activity.tr(R.string.ui_activar_cajas_sorpresa_a45b6));
        if (flags.get("boxEnabled")) {
            number("boxCount", activity.tr(R.string.ui_numero_de_cajas_box_1_hasta_box_n_4b3e0)); number("boxCooldown", activity.tr(R.string.ui_segundos_de_recarga_compartida_por_caja_1034c)); number("boxHeal", activity.tr(R.string.ui_vida_que_puede_recuperar_una_caja_cdc2b)); number("doubleDamageSeconds", activity.tr(R.string.ui_duracion_del_doble_dano_en_segundos_bb7ce));
            flag("boxShield", activity.tr(R.string.ui_premio_escudo_1b668)); flag("boxHealing", activity.tr(R.string.ui_premio_curacion_70132)); flag("boxDouble", activity.tr(R.string.ui_premio_doble_dano_temporal_6e88a));
            activity.content.addView(activity.text(activity.tr(R.string.ui_coloca_etiquetas_box_1_box_2_la_maestra_sorte_a9606), 14, ArenaActivity.MUTED));
        }
        // Flips the advanced view and rebuilds. Values already typed are kept in numbers and
        // flags.
        activity.button(advancedRules ? activity.tr(R.string.ui_ocultar_ajustes_de_combate_ae26e) : activity.tr(R.string.ui_mas_ajustes_de_combate_2f5df), ArenaActivity.PANEL, () -> { advancedRules = !advancedRules; rulesScreen(); });
        activity.feedback = activity.text(draftMode.equals("ROYALE") ? activity.tr(R.string.ui_muestra_el_qr_de_sala_para_que_entre_cada_par_63a70) : activity.tr(R.string.ui_las_bases_propias_restauran_vida_en_bandera_y_caac7), 14, ArenaActivity.MUTED); activity.content.addView(activity.feedback);
        activity.button(activity.tr(R.string.ui_crear_sala_y_recibir_jugadores_2bebd), ArenaActivity.CYAN, () -> { try {
            // buildConfig runs before teamJson, so rule errors show first. The request sent to the
            // service has name, teams and config.
            JSONObject config = buildConfig();
            JSONObject creation = new JSONObject().put("name", draftName.trim()).put("teams", teamJson()).put("config", config);
            activity.hideKeyboard(); launch(creation.toString());
        } catch (Exception error) { activity.feedback.setText(activity.message(error.getMessage()) == null ? activity.tr(R.string.ui_revisa_los_valores_de_las_reglas_11938) : activity.message(error.getMessage())); } });
        activity.button(activity.tr(R.string.ui_volver_a_los_equipos_70d1e), ArenaActivity.PANEL, this::teamsScreen);
    }

    /**
     * Switches to a waiting screen and starts HostService as a foreground service. A non-null
     * creation is passed as the "create" extra to build a new room; null only starts or reattaches
     * the service and waits for it.
     */
    void launch(String creation) {
        activity.screen = "HOST_WAIT"; activity.base();
        activity.feedback = activity.text(activity.tr(R.string.ui_preparando_la_pda_maestra_4b916), 19, Color.WHITE); activity.content.addView(activity.feedback);
        activity.button(activity.tr(R.string.ui_volver_84a71), ArenaActivity.PANEL, activity::setup);
        Intent intent = new Intent(activity, HostService.class); if (creation != null) intent.putExtra("create", creation);
        try { activity.startForegroundService(intent); }
        catch (Exception error) { activity.feedback.setText(activity.tr(R.string.ui_no_se_pudo_iniciar_la_maestra_2120e) + activity.message(error.getMessage())); return; }
        // The deadline is 12 s of elapsed realtime; with 150 ms between checks that is about 80
        // checks before giving up.
        long until = SystemClock.elapsedRealtime() + 12000;
        // Poll the service until its room is ready, it reports an error or the wait runs out
        activity.ui.postDelayed(new Runnable() { public void run() {
            // Stops polling once the activity is gone or the user has left the waiting screen, for
            // example through the back button.
            if (activity.isDestroyed() || !activity.screen.equals("HOST_WAIT")) return;
            HostService service = HostService.instance;
            if (service != null && service.ready && service.game != null && service.game.hasRoom()) {
                // When the service accepted the new room, this device's previous player session is
                // dropped: the state feed stops, the epoch advances, and session, invite and
                // snapshot are cleared in memory and in prefs, so it no longer acts as a player of
                // the old room.
                if (creation != null && service.creationAccepted) { activity.stopStateFeed(); activity.epoch++; activity.session = ""; activity.invite = ""; activity.snapshot = null; activity.prefs.edit().remove("session").remove("invite").remove("joinDraft").apply(); }
                // A ready room with an error still opens the panel; the error only appears as a
                // toast.
                if (!service.error.isEmpty()) message(service.error); show();
            }
            else if (service != null && !service.error.isEmpty()) activity.feedback.setText(service.error);
            else if (SystemClock.elapsedRealtime() < until) activity.ui.postDelayed(this, 150);
            else activity.feedback.setText(activity.tr(R.string.ui_la_maestra_no_ha_podido_arrancar_revisa_la_re_043c3));
        }}, 150);
    }

    /**
     * Builds the join payload for one team: the host URL from the device's local IP and PORT, the
     * room id, the invite and the team id, encoded by JoinCode. Without a local IP it throws,
     * asking for Wi-Fi or a hotspot.
     */
    String invitationFor(String team) throws Exception {
        HostService service = HostService.instance;
        String ip = HostService.localIp();
        if (ip.isEmpty()) throw new IllegalStateException(activity.tr(R.string.ui_conecta_la_maestra_a_wi_fi_o_a_un_punto_de_ac_b8575));
        return new JoinCode("http://" + ip + ":" + HostService.PORT, service.game.roomId(), service.game.invite(), team).encode();
    }

    void showTeamQr(JSONObject team) {
        // The dialog title is built from a resource prefix plus the team name. Failures such as a
        // missing IP become a toast.
        try { fullscreen(activity.tr(R.string.ui_entrar_en_979d0) + team.getString("name"), invitationFor(team.getString("id"))); }
        catch (Exception error) { message(activity.message(error.getMessage())); }
    }

    /**
     * Builds the host panel. Without a ready service it falls back to launch(null) and waits
     * again. Rooms with an open roster get one QR button per team; ROYALE uses a single entry
     * label. Other rooms only offer to prepare a new match.
     */
    void show() {
        HostService service = HostService.instance;
        if (service == null || !service.ready) { launch(null); return; }
        activity.screen = "HOST"; activity.base();
        activity.connection.setText(activity.tr(R.string.ui_pda_maestra_sala_de_espera_6dad0));
        activity.content.addView(activity.text(activity.tr(R.string.ui_recibe_a_tu_equipo_c18fb), 24, Color.WHITE));
        try {
            JSONObject state = service.game.view(null);
            if (state.optBoolean("openRoster")) {
                activity.content.addView(activity.text(activity.tr(R.string.ui_muestra_el_qr_del_equipo_al_que_quiere_unirse_7bb4b), 15, ArenaActivity.MUTED));
                JSONArray teams = state.getJSONArray("teams");
                for (int i = 0; i < teams.length(); i++) { JSONObject team = teams.getJSONObject(i);
                    Button qr = activity.button(state.optString("mode").equals("ROYALE")
                                    ? activity.tr(R.string.ui_mostrar_qr_de_entrada_be159)
                                    : activity.tr(R.string.ui_mostrar_qr_de_42919) + team.getString("name"),
                            ArenaActivity.PANEL, () -> showTeamQr(team));
                    // Each QR button's text takes that team's colour.
                    qr.setTextColor(Color.parseColor(team.getString("color"))); }
            } else {
                activity.content.addView(activity.text(activity.tr(R.string.ui_esta_sala_usa_las_etiquetas_de_la_version_ant_5029a), 16, ArenaActivity.ORANGE));
                activity.button(activity.tr(R.string.ui_preparar_partida_nueva_60e63), ArenaActivity.CYAN, this::create);
            }
        } catch (Exception error) { message(activity.message(error.getMessage())); }
        // Board and control buttons are stored in fields so refresh() can rewrite and show or hide
        // them.
        board = activity.text(activity.tr(R.string.ui_esperando_jugadores_db399), 15, Color.WHITE); activity.content.addView(board);
        start = activity.button(activity.tr(R.string.ui_comenzar_cuenta_atras_de_10_s_566f2), ArenaActivity.CYAN, () -> control("start", null));
        pause = activity.button(activity.tr(R.string.ui_pausar_8e0f5), ArenaActivity.PANEL, () -> control("pause", null));
        resume = activity.button(activity.tr(R.string.ui_reanudar_3eb70), ArenaActivity.PANEL, () -> control("resume", null));
        activity.button(activity.tr(R.string.ui_etiquetas_personales_bases_y_escudos_de794), ArenaActivity.PANEL, this::codes);
        activity.button(activity.tr(R.string.ui_jugar_tambien_con_esta_pda_00613), ArenaActivity.PANEL, this::play);
        // Rebuilding the panel recomputes the local IP each time a QR is shown, which is how this
        // button picks up a changed Wi-Fi connection.
        activity.button(activity.tr(R.string.ui_actualizar_conexion_wi_fi_b2c76), ArenaActivity.PANEL, this::show);
        activity.button(activity.tr(R.string.ui_ajustes_de_wi_fi_da79e), ArenaActivity.PANEL, () -> activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS)));
        finish = activity.button(activity.tr(R.string.ui_finalizar_partida_27c7b), ArenaActivity.PANEL, () -> new AlertDialog.Builder(activity)
                .setTitle(activity.tr(R.string.ui_finalizar_partida_27c7b))
                .setMessage(activity.tr(R.string.ui_se_cerrara_la_ronda_para_todas_las_pdas_a0b51))
                .setPositiveButton(activity.tr(R.string.ui_finalizar_e9de3), (d, w) -> control("finish", null))
                .setNegativeButton(activity.tr(R.string.ui_volver_84a71), null).show());
        activity.button(activity.tr(R.string.ui_resumen_de_la_ronda_b5af0), ArenaActivity.PANEL, this::results);
        activity.button(activity.tr(R.string.ui_lanzar_revancha_97a9c), ArenaActivity.PANEL, () -> control("rematch", null));
        activity.button(activity.tr(R.string.ui_preparar_otra_partida_765af), ArenaActivity.PANEL, this::create);
        // Stopping saves hostEnabled=false before stopping the service, then returns to setup.
        activity.button(activity.tr(R.string.ui_detener_pda_maestra_24b62), ArenaActivity.PANEL, () -> new AlertDialog.Builder(activity).setTitle(activity.tr(R.string.ui_detener_la_maestra_c1dcc)).setMessage(activity.tr(R.string.ui_las_otras_pdas_perderan_la_conexion_la_partid_3e9e4)).setPositiveButton(activity.tr(R.string.ui_detener_ef187), (d, w) -> { activity.prefs.edit().putBoolean("hostEnabled", false).apply(); activity.stopService(new Intent(activity, HostService.class)); activity.setup(); }).setNegativeButton(activity.tr(R.string.ui_mantener_66912), null).show());
        activity.visuals.dockMaster(start, pause, resume);
        // Raising the epoch before the first refresh means any loop started by an earlier show()
        // stops at its next tick.
        refresh(++panelEpoch);
    }

    // Redraws the host panel once a second while this panel generation is still shown
    void refresh(int version) {
        // The loop ends when a newer panel exists, the screen is no longer HOST, or the activity
        // is destroyed.
        if (version != panelEpoch || !activity.screen.equals("HOST") || activity.isDestroyed()) return;
        HostService service = HostService.instance;
        // view(null) is the host-wide state that every panel reading uses; a missing or unready
        // service goes to the catch below.
        try { if (service == null || !service.ready) throw new IllegalStateException(activity.tr(R.string.ui_la_maestra_no_esta_disponible_a4b49)); JSONObject state = service.game.view(null);
            String status = state.getString("status"); activity.connection.setText(activity.tr(R.string.ui_pda_maestra_07afa) + activity.modeName(state.optString("mode", "TEAMS")));
            String roomId = state.getString("id");
            // A new room id resets observedPhase, so the new room's first status only becomes the
            // baseline.
            if (!roomId.equals(observedRoom)) {
                observedRoom = roomId;
                observedPhase = "";
            }
            // True only on a change seen by this loop. For example, RUNNING then FINISHED gives
            // true, while FINISHED on the first reading, or FINISHED twice, gives false.
            boolean roundEnded = status.equals("FINISHED") && !observedPhase.isEmpty() && !observedPhase.equals("FINISHED");
            observedPhase = status;
            if (roundEnded) {
                if (activity.sound) activity.fx.play("FINISHED");
                results();
                // Returns without posting another tick, so the loop ends once results() has taken
                // over.
                return;
            }
            // Rounds the remaining time up. For example, 1001 ms becomes 2 s, 1000 ms becomes 1 s,
            // and 0 stays 0.
            long seconds = (state.getLong("remainingMs") + 999) / 1000;
            StringBuilder text = new StringBuilder(state.getString("name")).append("\n");
            text.append(status.equals("LOBBY") ? activity.tr(R.string.ui_esperando_jugadores_2ae29)
                    : status.equals("COUNTDOWN") ? activity.tr(R.string.ui_salida_en_23107) + ((state.optLong("countdownMs") + 999) / 1000) + " S"
                    : status.equals("RUNNING") ? activity.tr(R.string.ui_partida_en_marcha_d3ae1)
                    : status.equals("PAUSED") ? activity.tr(R.string.ui_en_pausa_6578e)
                    : activity.tr(R.string.ui_finalizada_8e9a4)).append(String.format(java.util.Locale.ROOT, " \u00b7 %02d:%02d\n", seconds / 60, seconds % 60));
            JSONArray players = state.getJSONArray("players");
            boolean allBound = true;
            Set<String> occupiedTeams = new HashSet<>();
            for (int i = 0; i < players.length(); i++) { JSONObject player = players.getJSONObject(i);
                occupiedTeams.add(player.getString("team"));
                // AND across all players. It stays true for an empty list, but start also needs at
                // least two players.
                allBound &= player.getBoolean("bound");
                text.append("\n").append(player.getString("alias")).append(" \u00b7 ")
                    .append(player.optString("teamName", player.getString("team"))).append("\n")
                    .append(player.optString("userCode", "")).append(" \u00b7 ")
                    .append(player.getBoolean("online")
                                    ? activity.tr(R.string.ui_conectado_ef40d)
                                    : activity.tr(R.string.ui_sin_senal_4142e))
                    .append(" \u00b7 ").append(player.getInt("score"))
                    .append(activity.tr(R.string.ui_puntos_103d6)); }
            text.append("\n").append(players.length())
                    .append(activity.tr(R.string.ui_jugadores_fefb2))
                    .append(occupiedTeams.size())
                    .append(activity.tr(R.string.ui_equipos_con_jugadores_d9ba8));
            board.setText(text);
            boolean lobby = status.equals("LOBBY");
            start.setVisibility(lobby ? View.VISIBLE : View.GONE);
            // && binds tighter than ||. Start needs every player bound and at least two players;
            // then ROYALE is enough, or else two occupied teams, and in CTF every team must be
            // occupied. For example, CTF with three teams and players in two stays disabled, while
            // TEAMS in the same case is enabled.
            start.setEnabled(allBound && players.length() >= 2 && (state.optString("mode").equals("ROYALE")
                    || occupiedTeams.size() >= 2 && (!state.optString("mode").equals("CTF")
                    || occupiedTeams.size() == state.getJSONArray("teams").length())));
            // Pause is shown while running or counting down, and resume only while paused.
            pause.setVisibility(status.equals("RUNNING") || status.equals("COUNTDOWN") ? View.VISIBLE : View.GONE); resume.setVisibility(status.equals("PAUSED") ? View.VISIBLE : View.GONE);
            finish.setEnabled(!status.equals("FINISHED"));
        }
        catch (Exception error) { board.setText(activity.message(error.getMessage())); start.setEnabled(false); pause.setEnabled(false); resume.setEnabled(false); }
        activity.ui.postDelayed(() -> refresh(version), 1000);
    }

    /**
     * Sends a command to the room's LocalGame.control; player is only used by commands that target
     * one player, such as "release". Exceptions from the game become toasts.
     */
    void control(String command, String player) {
        try {
            LocalGame game = HostService.instance.game;
            game.control(command, player);
            if (command.equals("finish")) {
                // Marks the phase as FINISHED before showing results, so the refresh loop does not
                // see this as a new change and show results a second time.
                observedPhase = "FINISHED";
                results();
                return;
            }
            // After start, resume or rematch, a device that is also a player in this room moves to
            // its player view. A RuleError means its session is not valid, and the host panel is
            // shown instead.
            if (command.equals("start") || command.equals("resume") || command.equals("rematch")) {
                boolean renewed = false;
                // When this device also plays in the room, switch it to the player view
                if (!activity.session.isEmpty() && activity.room.equals(game.roomId()))
                    try {
                        JSONObject self = game.view(activity.session);
                        activity.screen = "WAITING"; activity.receiveState(self); renewed = true;
                    } catch (LocalGame.RuleError ignored) {}
                if (!renewed) show();
            }
        } catch (Exception error) { message(activity.message(error.getMessage())); }
    }

    /**
     * Shows the round summary only once the room is FINISHED. It uses this device's player view
     * when it has a session in the room, otherwise the host view, and passes the state to
     * activity.rounds through snapshot.
     */
    void results() {
        try {
            LocalGame game = HostService.instance.game;
            JSONObject state = !activity.session.isEmpty() && activity.room.equals(game.roomId())
                    ? game.view(activity.session) : game.view(null);
            if (!state.getString("status").equals("FINISHED")) {
                message(activity.tr(R.string.ui_el_resumen_se_muestra_cuando_termina_la_ronda_57a32));
                return;
            }
            activity.snapshot = state; activity.rounds.results();
        } catch (Exception error) { message(activity.message(error.getMessage())); }
    }

    /**
     * Opens the base-assignment dialog for a team or zone. The current screen is saved for the
     * return, and the screen is set to BASE_ASSIGN so the scan input only accepts input while this
     * dialog is the active screen.
     */
    void assignBase(TeamDraft team) {
        assignmentReturn = activity.screen;
        assigningBase = team;
        activity.screen = "BASE_ASSIGN";
        LinearLayout box = activity.column(); box.setPadding(activity.dp(18), activity.dp(8), activity.dp(18), activity.dp(8));
        box.addView(activity.text(activity.tr(R.string.ui_escanea_el_qr_o_acerca_la_etiqueta_nfc_para_62692) + team.name
                + activity.tr(R.string.ui_por_ejemplo_base_34_f8f12), 16, Color.WHITE));
        EditText input = input("");
        input.setHint(activity.tr(R.string.ui_escanea_una_etiqueta_base_n_36b60));
        box.addView(input, new LinearLayout.LayoutParams(-1, activity.dp(56)));
        baseFeedback = activity.text(activity.nfc.hint(), 14, ArenaActivity.MUTED);
        box.addView(baseFeedback);
        // Scans go to captureBase and input messages go to the feedback line. The guard also needs
        // the activity in the foreground.
        baseInput = new KeyboardScanInput(input, () -> activity.foreground && activity.screen.equals("BASE_ASSIGN"),
                this::captureBase, value -> baseFeedback.setText(activity.message(value)), false);
        // The positive button gets a null listener here and a real one in onShow. Setting the
        // button's click listener after show stops AlertDialog from dismissing itself, so a
        // rejected scan leaves the dialog open.
        baseDialog = new AlertDialog.Builder(activity).setTitle(activity.tr(R.string.ui_asignar_base_fisica_d3ce4))
                .setView(box)
                .setPositiveButton(activity.tr(R.string.ui_validar_ced12), null)
                .setNeutralButton(activity.tr(R.string.ui_introducir_numero_564aa), (d, w) -> {
                    EditText number = new EditText(activity); number.setInputType(InputType.TYPE_CLASS_NUMBER);
                    number.setHint(activity.tr(R.string.ui_por_ejemplo_34_ce6ec));
                    new AlertDialog.Builder(activity).setTitle(activity.tr(R.string.ui_numero_de_la_base_impresa_64abe)).setView(number)
                            .setPositiveButton(activity.tr(R.string.ui_asignar_8e935), (ignored, whichButton) -> {
                                // The typed digits are prefixed with "base:" and normalized by
                                // GenericCodes.base. For example, "34" is checked as "base:34"; a
                                // null result means an invalid number.
                                String code = GenericCodes.base("base:" + number.getText().toString().trim());
                                if (code == null) { message(activity.tr(R.string.ui_numero_de_base_incorrecto_a4af2)); return; }
                                // Compares by reference, so entering the code the same draft
                                // already holds is allowed, while a code held by any other team or
                                // zone is refused.
                                if (physicalBases().stream().anyMatch(item -> item != team && item.baseCode.equals(code))) {
                                    message(activity.tr(R.string.ui_esa_base_ya_esta_asignada_a_otro_equipo_19bff));
                                    return;
                                }
                                team.baseCode = code;
                                // Rebuilds the screen the dialog was opened from, so the new code
                                // appears.
                                if (assignmentReturn.equals("CREATE_RULES")) rulesScreen();
                                else redrawTeams();
                            })
                            .setNegativeButton(activity.tr(R.string.ui_volver_84a71), null).show();
                })
                .setNegativeButton(activity.tr(R.string.ui_cancelar_c111e), null).create();
        // Once shown, validate submits the current input through the scan helper and the field
        // gets focus for a scanner that types like a keyboard.
        baseDialog.setOnShowListener(dialog -> {
            baseDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> baseInput.submit(true));
            baseInput.focus();
        });
        baseDialog.setOnDismissListener(dialog -> {
            // Releases the scan input and the assignment target whether the dialog closed by
            // success, cancel or manual entry.
            if (baseInput != null) baseInput.close(); baseInput = null; assigningBase = null;
            // If nothing else has replaced BASE_ASSIGN, returns to the screen the dialog was
            // opened from and rebuilds it to show any new code.
            if (activity.screen.equals("BASE_ASSIGN")) {
                if (assignmentReturn.equals("CREATE_RULES")) rulesScreen();
                else { activity.screen = "CREATE_TEAMS"; redrawTeams(); }
            }
        });
        baseDialog.show();
    }

    /**
     * Handles one scanned value. It does nothing when no assignment is open, accepts only "base:"
     * followed by digits after normalization, and refuses codes held by another draft. On success
     * it stores the code and dismisses, and the dismiss listener redraws.
     */
    void captureBase(String value) {
        String code = GenericCodes.base(value);
        if (assigningBase == null) return;
        if (code == null || !code.matches("base:[0-9]+")) {
            if (baseFeedback != null) baseFeedback.setText(activity.tr(R.string.ui_lee_una_etiqueta_fija_como_base_34_0b3f2));
            return;
        }
        for (TeamDraft team : physicalBases()) if (team != assigningBase && team.baseCode.equals(code)) {
            baseFeedback.setText(activity.tr(R.string.ui_esa_base_ya_esta_asignada_a_otro_equipo_escan_5be68));
            return;
        }
        assigningBase.baseCode = code;
        if (baseDialog != null) baseDialog.dismiss();
    }

    /**
     * Gives focus back to the scan field while the dialog exists; otherwise it does nothing.
     */
    void focusBaseCapture() { if (baseInput != null) baseInput.focus(); }
    void cancelBaseCapture() {
        // Dismissing runs the dismiss listener, which already closes the input. The next line
        // covers an input left open while the dialog is not showing.
        if (baseDialog != null && baseDialog.isShowing()) baseDialog.dismiss();
        if (baseInput != null) { baseInput.close(); baseInput = null; }
    }

    /**
     * Builds printable entries for personal tags user:1 to user:32, all of type PLAYER. It is
     * static and only needs a Context, so it works without a running host.
     */
    static JSONArray genericLabels(android.content.Context context) throws Exception {
        JSONArray labels = new JSONArray();
        for (int user = 1; user <= 32; user++) labels.put(new JSONObject()
                .put("label", LanguageUi.text(context, R.string.ui_etiqueta_ad047) + user)
                .put("team", LanguageUi.text(context, R.string.ui_personal_y_reutilizable_578d4))
                .put("type", "PLAYER")
                .put("value", "user:" + user));
        return labels;
    }

    /**
     * Lists the room's non-player codes as QR images with a print button. In LOBBY it adds one
     * release button per player. A missing service or room goes to the catch and becomes a toast.
     */
    void codes() {
        try {
            JSONArray codes = HostService.instance.game.codes();
            activity.screen = "CODES"; activity.base();
            activity.content.addView(activity.text(activity.tr(R.string.ui_etiquetas_reutilizables_c7313), 22, Color.WHITE));
            activity.content.addView(activity.text(activity.tr(R.string.ui_cada_persona_lleva_una_etiqueta_con_un_numero_d1649), 15, ArenaActivity.MUTED));
            activity.button(activity.tr(R.string.ui_mostrar_una_etiqueta_personal_a6b29), ArenaActivity.CYAN, () -> {
                // Any personal tag from 1 to 9999 can be shown as a "user:" QR, not only the 32
                // printed ones.
                NumberPicker picker = new NumberPicker(activity); picker.setMinValue(1); picker.setMaxValue(9999); picker.setValue(23);
                new AlertDialog.Builder(activity).setTitle(activity.tr(R.string.ui_numero_de_la_etiqueta_a98ee)).setView(picker)
                        .setPositiveButton(activity.tr(R.string.ui_mostrar_qr_ae0ce),
                                (d, w) -> fullscreen(activity.tr(R.string.ui_etiqueta_ad047) + picker.getValue(),
                                        "user:" + picker.getValue()))
                        .setNegativeButton(activity.tr(R.string.ui_volver_84a71), null).show();
            });
            activity.button(activity.tr(R.string.ui_imprimir_usuarios_1_a_32_2_por_a4_dfef1), ArenaActivity.PANEL, () -> {
                try { QrPrinter.print(activity, genericLabels(activity)); }
                catch (Exception error) { message(activity.message(error.getMessage())); }
            });
            activity.button(activity.tr(R.string.ui_volver_a_la_sala_236c9), ArenaActivity.PANEL, this::show);
            JSONArray stations = new JSONArray();
            // PLAYER entries are skipped. Every other code is drawn with its label and collected
            // into stations for the print button.
            for (int i = 0; i < codes.length(); i++) { JSONObject item = codes.getJSONObject(i); if (!item.getString("type").equals("PLAYER")) {
                stations.put(item); String code = item.getString("value"); String label = activity.message(item.getString("label")); activity.gap(16);
                activity.content.addView(activity.text(label, 20, Color.WHITE)); ImageView image = image(code, 210);
                activity.content.addView(image); image.setOnClickListener(v -> fullscreen(label, code));
            } }
            // Printing is disabled when the room lists no station codes.
            activity.button(activity.tr(R.string.ui_imprimir_bases_escudos_y_cajas_bae8f), ArenaActivity.PANEL, () -> QrPrinter.print(activity, stations)).setEnabled(stations.length() > 0);
            JSONObject state = HostService.instance.game.view(null);
            if (state.getString("status").equals("LOBBY")) {
                JSONArray players = state.getJSONArray("players");
                for (int i = 0; i < players.length(); i++) {
                    JSONObject player = players.getJSONObject(i);
                    String id = player.getString("id");
                    String alias = player.getString("alias");
                    activity.button(activity.tr(R.string.ui_retirar_a_e042e) + alias, ArenaActivity.PANEL,
                            () -> new AlertDialog.Builder(activity).setTitle(activity.tr(R.string.ui_retirar_jugador_e0f52))
                                    .setMessage(activity.tr(R.string.ui_se_liberaran_su_etiqueta_y_su_pda_para_que_pu_7c44c))
                                    .setPositiveButton(activity.tr(R.string.ui_retirar_a8e19), (d, w) -> {
                                        // After the release the screen is rebuilt, so the released
                                        // player's button disappears.
                                        control("release", id);
                                        codes();
                                    })
                                    .setNegativeButton(activity.tr(R.string.ui_volver_84a71), null).show());
                }
            }
        } catch (Exception error) { message(activity.message(error.getMessage())); }
    }

    /**
     * Lets the host device join as a player. A valid saved session in the same room with the same
     * invite goes straight to the waiting room, and a RuleError discards that stale session.
     * Otherwise joining needs a LOBBY room with an open roster and goes through the guided flow on
     * the loopback address, since the host runs on this device.
     */
    void play() {
        try {
            HostService service = HostService.instance;
            if (!activity.session.isEmpty() && activity.room.equals(service.game.roomId())
                    && activity.invite.equals(service.game.invite())) try {
                service.game.view(activity.session);
                activity.waitingRoom(); return;
            } catch (LocalGame.RuleError invalid) {
                activity.session = ""; activity.prefs.edit().remove("session").apply();
            }
            JSONObject state = service.game.view(null);
            if (!state.getString("status").equals("LOBBY")) {
                message(activity.tr(R.string.ui_unete_como_jugador_antes_de_comenzar_2e8bf));
                return;
            }
            if (!state.optBoolean("openRoster")) {
                message(activity.tr(R.string.ui_prepara_una_partida_nueva_para_elegir_equipo__ff44c));
                return;
            }
            activity.guided.local(service.game, "http://127.0.0.1:" + HostService.PORT);
        } catch (Exception error) { message(activity.message(error.getMessage())); }
    }

    /**
     * Null text falls back to a generic failure message; other text goes through activity.message
     * before the long toast.
     */
    void message(String value) { Toast.makeText(activity, value == null ? activity.tr(R.string.ui_no_se_pudo_completar_la_accion_5ed59) : activity.message(value), Toast.LENGTH_LONG).show(); }

    /**
     * Renders a square QR code of size by size pixels with a margin of 4 modules and UTF-8 text,
     * filling a row-major array where pixel (x, y) is at y*size+x. For example, size 640 needs
     * 409,600 ints.
     */
    static Bitmap bitmap(String value, int size) throws Exception {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.MARGIN, 4); hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        BitMatrix matrix = new QRCodeWriter().encode(value, BarcodeFormat.QR_CODE, size, size, hints);
        int[] pixels = new int[size * size];
        for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
    }

    ImageView image(String value, int height) throws Exception {
        // The bitmap is always 640 px, and FIT_CENTER scales it into a full-width view of the
        // requested dp height.
        ImageView view = new ImageView(activity); view.setImageBitmap(bitmap(value, 640));
        view.setBackgroundColor(Color.WHITE); view.setAdjustViewBounds(true); view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, activity.dp(height));
        params.topMargin = activity.dp(8); params.bottomMargin = activity.dp(8); view.setLayoutParams(params);
        view.setContentDescription(activity.tr(R.string.ui_qr_para_escanear_c3410));
        return view;
    }

    /**
     * Shows a QR in a dialog at 330 dp, larger than the 210 dp list images. Encoding errors become
     * a toast.
     */
    void fullscreen(String title, String value) {
        try {
            ImageView image = image(value, 330);
            new AlertDialog.Builder(activity).setTitle(title).setView(image)
                    .setPositiveButton(activity.tr(R.string.ui_volver_84a71), null).show();
        } catch (Exception error) { message(activity.message(error.getMessage())); }
    }

    /**
     * Mutable draft for a team or neutral zone. The default base code drops the id's first
     * character: "T3" becomes "base:3" and "Z2" becomes "base:2".
     */
    static class TeamDraft { String id; String name; String color; String baseCode;
        TeamDraft(String id, String name, String color) { this.id = id; this.name = name; this.color = color; baseCode = "base:" + id.substring(1); } }
}
