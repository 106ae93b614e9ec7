/*
 * Runs the guided join flow: read a team invitation QR, pick a team, read a personal sticker code,
 * type a name, then register with the room's server or update an existing profile. The screens
 * step, chooseTeam, sticker and name rebuild the activity's content and read or write the draft
 * fields, which persist saves to preferences as "joinDraft" so restore can resume at the first
 * unfinished step. connect and submit run their requests on the activity's network executor and
 * post results back to the UI thread. Each result is dropped when the activity's epoch has changed
 * or the activity is destroyed.
 */
package app.weldarix.game;

import android.app.AlertDialog;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no UI of its own; every view, the busy flag, the epoch, the current screen name and the
 * preferences belong to the activity.
 */
final class GuidedJoin {
  final ArenaActivity activity;
  GuidedJoin(ArenaActivity activity) { this.activity = activity; }

  /**
   * Draft of the join in progress; an empty string means that part is not chosen yet, and findTeam
   * or GenericCodes.user decide whether a value is usable.
   */
  String url = "", room = "", invite = "", team = "", userCode = "", alias = "";
  /**
   * editing is true when changing the profile of an existing session rather than creating a new
   * player, which switches submit to the profile endpoint and hides the sticker step.
   */
  String roomName = ""; JSONArray teams = new JSONArray(); boolean editing = false;

  /**
   * Maps n to a screen name: 1 gives JOIN_TEAM, 2 gives JOIN_USER, and any other value gives
   * JOIN_NAME. redrawLanguage and the scanner guards later read that name.
   */
  void step(int n, String title, String help) {
    activity.hideKeyboard();
    activity.screen = n == 1 ? "JOIN_TEAM" : n == 2 ? "JOIN_USER" : "JOIN_NAME";
    activity.base(); activity.connection.setText(activity.tr(R.string.ui_unirme_paso_07f30)+n+activity.tr(R.string.ui_de_3_d583f));
    activity.content.addView(activity.text(title,24,Color.WHITE));
    activity.content.addView(activity.text(help,16,ArenaActivity.MUTED)); activity.gap(12);
    LinearLayout progress=new LinearLayout(activity);
    // Each of the three labels has zero width and weight 1, so they share the row equally; only
    // the label for step n is drawn in cyan.
    for(int i=1;i<=3;i++){TextView dot=activity.text(i==1?activity.tr(R.string.ui_1_equipo_84040):i==2?activity.tr(R.string.ui_2_etiqueta_0fef1):activity.tr(R.string.ui_3_nombre_b3e7b),13,i==n?ArenaActivity.CYAN:ArenaActivity.MUTED);dot.setGravity(Gravity.CENTER);progress.addView(dot,new LinearLayout.LayoutParams(0,activity.dp(40),1));}activity.content.addView(progress);activity.gap(12);
  }

  /**
   * Rebuilds whichever join screen is showing; any screen name not listed, including JOIN_NAME,
   * falls through to name().
   */
  void redrawLanguage(){switch(activity.screen){case "JOIN_SCAN":intro();break;case "JOIN_TEAM":chooseTeam();break;case "JOIN_USER":sticker();break;default:name();break;}}
  void intro() {
    // A player who already has a session goes back to the waiting room and never sees the scan
    // screen.
    if(!activity.session.isEmpty()){activity.waitingRoom();return;}
    editing=false;step(1,activity.tr(R.string.ui_elige_tu_equipo_7356d),activity.tr(R.string.ui_en_la_maestra_muestra_el_qr_del_equipo_al_que_2e5f4));
    // Must come after step(1), which sets JOIN_TEAM; the scanner guard below accepts input only on
    // JOIN_SCAN.
    activity.screen="JOIN_SCAN";
    activity.qrField=activity.field(activity.tr(R.string.ui_qr_del_equipo_de_la_maestra_ebeb8),"");
    activity.connectButton=activity.button(activity.tr(R.string.ui_leer_qr_de_equipo_8acbe),ArenaActivity.CYAN,()->activity.connectionKeyboard.submit(true));
    activity.feedback=activity.text(activity.tr(R.string.ui_el_qr_del_equipo_conecta_con_la_partida_autom_e7476),14,ArenaActivity.MUTED);
    // The guard lambda lets the scanner deliver codes only while the activity is in the
    // foreground, this screen is showing and no request is running; accepted codes go to scan.
    activity.content.addView(activity.feedback);activity.connectionKeyboard=new KeyboardScanInput(activity.qrField,()->activity.foreground&&activity.screen.equals("JOIN_SCAN")&&!activity.busy,this::scan,m->activity.feedback.setText(activity.message(m)),false);activity.connectionKeyboard.focus();
    // The resume button appears only when a draft is stored, so restore always has a JSON object
    // to read.
    if(activity.prefs.contains("joinDraft"))activity.button(activity.tr(R.string.ui_continuar_mi_registro_fd9b8),ArenaActivity.PANEL,this::restore);
    activity.button(activity.tr(R.string.ui_volver_al_inicio_1afb1),ArenaActivity.PANEL,activity::setup);
  }

  /**
   * Stores the whole draft as a single JSON string; a JSON error is swallowed, leaving any
   * previously saved draft in place.
   */
  void persist(){try{activity.prefs.edit().putString("joinDraft",new JSONObject().put("url",url).put("room",room).put("invite",invite).put("team",team).put("userCode",userCode).put("alias",alias).put("roomName",roomName).put("teams",teams).toString()).apply();}catch(Exception ignored){}}
  /**
   * url, room, invite and teams are required because getString and getJSONArray throw when a key
   * is missing; the rest default to empty. Any failure deletes the draft and falls back to intro,
   * so a corrupt draft is not offered again.
   */
  void restore(){try{JSONObject d=new JSONObject(activity.prefs.getString("joinDraft","{}"));url=d.getString("url");room=d.getString("room");invite=d.getString("invite");team=d.optString("team");userCode=d.optString("userCode");alias=d.optString("alias");roomName=d.optString("roomName");teams=d.getJSONArray("teams");editing=false;if(findTeam(team)==null)chooseTeam();else if(GenericCodes.user(userCode)==null)sticker();else name();}catch(Exception e){activity.prefs.edit().remove("joinDraft").apply();intro();}}
  /**
   * Linear search by the "id" key; entries that are not objects are skipped, and null is returned
   * when nothing matches.
   */
  JSONObject findTeam(String id){for(int index=0;index<teams.length();index++){JSONObject team=teams.optJSONObject(index);if(team!=null&&team.optString("id").equals(id))return team;}return null;}
  /**
   * Draws nothing when the chosen team is not in the list. A team without a "color" key uses
   * #34B6FF for both text and border.
   */
  void badge(){JSONObject t=findTeam(team);if(t==null)return;TextView b=activity.text(t.optString("name"),22,Color.parseColor(t.optString("color","#34B6FF")));b.setPadding(activity.dp(14),activity.dp(12),activity.dp(14),activity.dp(12));b.setBackground(activity.box(ArenaActivity.PANEL,Color.parseColor(t.optString("color","#34B6FF"))));activity.content.addView(b);activity.content.addView(activity.text(roomName,13,ArenaActivity.MUTED));}

  /**
   * An invitation code always goes to connect, whatever the screen. A personal code is accepted
   * only on the sticker screen, where it advances to the name step; elsewhere the player only gets
   * a hint.
   */
  void scan(String value) { ScanCode.Kind kind=ScanCode.kind(value);if(kind==ScanCode.Kind.INVITATION){connect(value);return;} if(activity.screen.equals("JOIN_USER")){String user=GenericCodes.user(value);if(user==null){activity.feedback.setText(activity.tr(R.string.ui_usa_una_etiqueta_personal_generica_como_user__d24b1));return;}userCode=user;persist();name();return;}if(activity.feedback!=null)activity.feedback.setText(activity.screen.equals("JOIN_NAME")?activity.tr(R.string.ui_escribe_tu_nombre_y_confirma_la_entrada_7ba7b):activity.tr(R.string.ui_primero_escanea_el_qr_del_equipo_que_muestra__7782c)); }
  /**
   * Ignored while another request is running; a code that JoinCode cannot decode only updates the
   * feedback text.
   */
  void connect(String code){if(activity.busy)return;JoinCode join;try{join=JoinCode.decode(code);}catch(Exception e){if(activity.feedback!=null)activity.feedback.setText(activity.tr(R.string.ui_ese_qr_no_es_una_invitacion_de_equipo_valida_0911c));return;} 
    // A player with a session may re-scan only the invitation of their own room and invite (to
    // edit their team); any other invitation gets a dialog whose button leads back to the waiting
    // room.
    if(!activity.session.isEmpty()&&(!activity.room.equals(join.room)||!activity.invite.equals(join.invite))){new AlertDialog.Builder(activity).setTitle(activity.tr(R.string.ui_ya_estas_en_una_sala_38fbb)).setMessage(activity.tr(R.string.ui_sal_primero_desde_tu_sala_de_espera_para_libe_3b0ef)).setPositiveButton(activity.tr(R.string.ui_volver_a_mi_sala_85cea),(d, w)->activity.waitingRoom()).show();return;}
    // Editing through an invitation is refused once the snapshot shows the game has left LOBBY.
    if(!activity.session.isEmpty()&&activity.snapshot!=null&&!activity.snapshot.optString("status").equals("LOBBY")){if(activity.feedback!=null)activity.feedback.setText(activity.tr(R.string.ui_la_partida_ya_esta_en_marcha_el_equipo_se_eli_aa78b));return;}
    // The server must answer with schema 3 or more and status LOBBY, otherwise the thrown message
    // is shown. sameRoom is computed before the fields are overwritten: a new room for a new
    // player clears the sticker and pre-fills the alias from playerName. An edit instead takes
    // userCode and alias from the snapshot's "me". On success, connectButton stays disabled,
    // because the next screen replaces it.
    if(!activity.screen.startsWith("JOIN"))intro();activity.busy=true;if(activity.connectButton!=null)activity.connectButton.setEnabled(false);if(activity.feedback!=null)activity.feedback.setText(activity.tr(R.string.ui_conectando_con_la_maestra_abc36));int epoch=activity.epoch;activity.network.execute(()->{try{JSONObject info=activity.request(join.url,"/api/rooms/"+join.room+"/connect","",new JSONObject().put("invite",join.invite).put("team",join.team));if(info.optInt("schema",0)<3)throw new IllegalArgumentException(activity.tr(R.string.ui_la_maestra_debe_actualizarse_y_crear_una_part_969c1));if(!info.optString("status").equals("LOBBY"))throw new IllegalArgumentException(activity.tr(R.string.ui_esta_partida_ya_ha_comenzado_o_ha_terminado_e_b60c1));activity.ui.post(()->{if(epoch!=activity.epoch||activity.isDestroyed())return;activity.busy=false;boolean sameRoom=room.equals(join.room)&&invite.equals(join.invite);url=join.url;room=join.room;invite=join.invite;teams=info.optJSONArray("teams");roomName=info.optString("name");team=info.optString("selectedTeam",join.team);editing=!activity.session.isEmpty();if(!sameRoom&&!editing){userCode="";alias=activity.prefs.getString("playerName","");}if(editing&&activity.snapshot!=null){JSONObject me=activity.snapshot.optJSONObject("me");if(me!=null){userCode=me.optString("userCode");alias=me.optString("alias");}}persist();if(findTeam(team)==null)chooseTeam();else if(!editing&&GenericCodes.user(userCode)==null)sticker();else name();});}catch(Exception e){activity.ui.post(()->{if(epoch!=activity.epoch||activity.isDestroyed())return;activity.busy=false;if(activity.connectButton!=null)activity.connectButton.setEnabled(true);if(activity.feedback!=null)activity.feedback.setText(activity.message(e.getMessage())==null?activity.tr(R.string.ui_no_se_pudo_conectar_comprueba_que_ambas_pdas__7897c):activity.message(e.getMessage()));});}}); }

  /**
   * Starts a fresh draft from a LocalGame, with no team or sticker chosen; it throws if the game's
   * view has no "name".
   */
  void local(LocalGame game,String url)throws Exception{editing=false;this.url=url;room=game.roomId();invite=game.invite();teams=game.teams();roomName=game.view(null).getString("name");team="";userCode="";alias=activity.prefs.getString("playerName","");persist();chooseTeam();}
  /**
   * With exactly one team the choice is made automatically and this screen is skipped. For
   * example, with one team and a valid userCode it goes straight to name(). Each team button
   * captures its own id; Back returns to the waiting room when editing, otherwise to intro.
   */
  void chooseTeam(){if(teams.length()==1){team=teams.optJSONObject(0).optString("id");persist();if(editing||GenericCodes.user(userCode)!=null)name();else sticker();return;}step(1,activity.tr(R.string.ui_con_que_equipo_juegas_76500),activity.tr(R.string.ui_toca_el_equipo_que_prefieras_la_maestra_vera__0b558));for(int index=0;index<teams.length();index++){JSONObject item=teams.optJSONObject(index);if(item==null)continue;String id=item.optString("id");Button b=activity.button(item.optString("name"),ArenaActivity.PANEL,()->{team=id;persist();if(editing||GenericCodes.user(userCode)!=null)name();else sticker();});b.setTextColor(Color.parseColor(item.optString("color","#34B6FF")));}activity.feedback=activity.text(roomName,14,ArenaActivity.MUTED);activity.content.addView(activity.feedback);activity.button(activity.tr(R.string.ui_volver_84a71),ArenaActivity.PANEL,()->{if(editing)activity.waitingRoom();else intro();});}
  /**
   * The scanner here accepts codes only while the screen is JOIN_USER, so scan routes them to the
   * sticker branch.
   */
  void sticker(){step(2,activity.tr(R.string.ui_escanea_tu_etiqueta_01fc5),activity.tr(R.string.ui_lee_el_qr_que_vas_a_llevar_puesto_es_una_etiq_dd725));badge();activity.qrField=activity.field(activity.tr(R.string.ui_tu_etiqueta_personal_user_n_6506e),"");activity.connectButton=activity.button(activity.tr(R.string.ui_validar_mi_etiqueta_a461c),ArenaActivity.CYAN,()->activity.connectionKeyboard.submit(true));activity.feedback=activity.text(activity.tr(R.string.ui_todavia_no_estas_registrado_despues_podras_es_fc7d1),14,ArenaActivity.MUTED);activity.content.addView(activity.feedback);activity.connectionKeyboard=new KeyboardScanInput(activity.qrField,()->activity.foreground&&activity.screen.equals("JOIN_USER")&&!activity.busy,this::scan,m->activity.feedback.setText(activity.message(m)),false);activity.connectionKeyboard.focus();
    // The typed number is trimmed and prefixed with "user:", so " 23 " is checked as "user:23" by
    // the same GenericCodes.user test as a scanned code. An invalid number only updates the
    // feedback text.
    activity.button(activity.tr(R.string.ui_introducir_el_numero_de_mi_etiqueta_dafaa),ArenaActivity.PANEL,()->{EditText n=new EditText(activity);n.setInputType(InputType.TYPE_CLASS_NUMBER);n.setHint(activity.tr(R.string.ui_por_ejemplo_23_b5aaf));new AlertDialog.Builder(activity).setTitle(activity.tr(R.string.ui_numero_de_tu_etiqueta_qr_db649)).setView(n).setPositiveButton(activity.tr(R.string.ui_usar_etiqueta_70391),(d,w)->{String u=GenericCodes.user("user:"+n.getText().toString().trim());if(u==null){activity.feedback.setText(activity.tr(R.string.ui_escribe_un_numero_de_etiqueta_valido_05afe));return;}userCode=u;persist();name();}).setNegativeButton(activity.tr(R.string.ui_volver_84a71),null).show();});
    // The team switch is shown only when there is more than one team to choose from.
    if(teams.length()>1)activity.button(activity.tr(R.string.ui_cambiar_de_equipo_004b0),ArenaActivity.PANEL,this::chooseTeam);}
  void name(){step(3,activity.tr(R.string.ui_como_te_llamas_3cbb3),activity.tr(R.string.ui_revisa_tu_equipo_y_etiqueta_al_confirmar_apar_18e7a));badge();
    // LengthFilter(24) matches the 24-character limit that submit checks. Every keystroke copies
    // the text into alias and saves the draft, so a resumed draft keeps the partly typed name.
    activity.content.addView(activity.text(activity.tr(R.string.ui_tu_etiqueta_4e43a)+userCode,17,ArenaActivity.CYAN));EditText name=activity.field(activity.tr(R.string.ui_tu_nombre_en_la_partida_a5b25),alias);name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(24)});name.setImeOptions(EditorInfo.IME_ACTION_DONE);name.setOnEditorActionListener((view,id,event)->{if(id==EditorInfo.IME_ACTION_DONE){submit();return true;}return false;});name.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int start,int count,int after){}public void onTextChanged(CharSequence s,int start,int before,int count){alias=s.toString();persist();}public void afterTextChanged(Editable s){}});
    // The change buttons do nothing while a request runs. Changing the sticker is not offered when
    // editing, because the profile request sends only alias and team.
    activity.feedback=activity.text(activity.tr(R.string.ui_la_partida_empezara_cuando_la_maestra_pulse_c_43f2e),15,ArenaActivity.MUTED);activity.content.addView(activity.feedback);activity.button(editing?activity.tr(R.string.ui_guardar_y_volver_a_la_sala_5f120):activity.tr(R.string.ui_entrar_en_la_sala_de_espera_96ac4),ArenaActivity.CYAN,()->submit());if(teams.length()>1)activity.button(activity.tr(R.string.ui_cambiar_de_equipo_004b0),ArenaActivity.PANEL,()->{if(!activity.busy)chooseTeam();});if(!editing)activity.button(activity.tr(R.string.ui_cambiar_de_etiqueta_2b45a),ArenaActivity.PANEL,()->{if(!activity.busy)sticker();});}
  /**
   * The alias must be 1 to 24 characters after trimming, and team and sticker must still be valid.
   * The fields are copied into locals before the background request. For a new join, the request
   * body minus "attempt" serves as a signature: an identical retry reuses the saved attempt id,
   * and a changed body gets a new UUID. commit() writes it before the request is sent. On success
   * the epoch is bumped, which drops any other pending callbacks, and the room's state is reset.
   * The draft and the pending-attempt keys are removed only then.
   */
  void submit(){if(activity.busy)return;alias=alias.trim();if(alias.isEmpty()||alias.length()>24){activity.feedback.setText(activity.tr(R.string.ui_escribe_tu_nombre_antes_de_entrar_1e140));return;}if(findTeam(team)==null||GenericCodes.user(userCode)==null){activity.feedback.setText(activity.tr(R.string.ui_revisa_tu_equipo_y_tu_etiqueta_428f7));return;}activity.hideKeyboard();activity.busy=true;activity.feedback.setText(editing?activity.tr(R.string.ui_guardando_tu_perfil_ec36e):activity.tr(R.string.ui_registrando_tu_jugador_020f5));int epoch=activity.epoch;String server=url,roomId=room,inviteCode=invite,selected=team,sticker=userCode,name=alias,session=activity.session;boolean edit=editing;activity.network.execute(()->{try{JSONObject body=new JSONObject().put("alias",name).put("team",selected);if(!edit){body.put("invite",inviteCode).put("userCode",sticker).put("device",activity.prefs.getString("device",""));String join=body.toString(),saved=activity.prefs.getString("pendingJoinSignature","");String attempt=join.equals(saved)?activity.prefs.getString("pendingJoinAttempt",""):"";if(attempt.isEmpty())attempt=UUID.randomUUID().toString();activity.prefs.edit().putString("pendingJoinSignature",join).putString("pendingJoinAttempt",attempt).commit();body.put("attempt",attempt);}JSONObject response=activity.request(server,"/api/rooms/"+roomId+(edit?"/profile":"/join"),edit?session:"",body);activity.ui.post(()->{if(epoch!=activity.epoch||activity.isDestroyed())return;activity.busy=false;activity.stopStateFeed();activity.epoch++;activity.server=server;activity.room=roomId;activity.invite=inviteCode;activity.session=edit?session:response.optString("session");activity.snapshot=null;activity.connected=false;activity.firstSnapshot=true;activity.seen.clear();activity.resetStateOrder();activity.prefs.edit().putString("server",server).putString("room",roomId).putString("invite",inviteCode).putString("session",activity.session).putString("playerName",name).remove("joinDraft").remove("pendingJoinSignature").remove("pendingJoinAttempt").apply();activity.waitingRoom();});}catch(Exception e){Exception error=e;activity.ui.post(()->{if(epoch!=activity.epoch||activity.isDestroyed())return;activity.busy=false;activity.feedback.setText(activity.message(error.getMessage())==null?activity.tr(R.string.ui_no_se_confirmo_el_registro_puedes_volver_a_in_a75f1):activity.message(error.getMessage()));});}});}
  /**
   * Fills the draft from the current snapshot and opens the name step; any missing key in the
   * snapshot returns to the waiting room instead.
   */
  void edit(){try{JSONObject state=activity.snapshot;JSONObject me=state.getJSONObject("me");editing=true;url=activity.server;room=activity.room;invite=activity.invite;roomName=state.getString("name");teams=state.getJSONArray("teams");team=me.getString("team");alias=me.getString("alias");userCode=me.getString("userCode");name();}catch(Exception e){activity.waitingRoom();}}
}
