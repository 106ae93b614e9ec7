/*
 * Builds the Android views for the in-game status board and the end-of-round results from the JSON
 * snapshots held by ArenaActivity. addCombat creates the board once, and update rewrites it from
 * activity.snapshot while the screen is "GAME". renderResults appends a winner heading and then
 * either a ranked solo list or sections grouped by team, and each player becomes a card made by
 * playerCard.
 */
package app.weldarix.game;

import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class ModeUi {
  /**
   * board stays null until addCombat runs, and update does nothing until then.
   */
  final ArenaActivity activity; TextView board;
  ModeUi(ArenaActivity activity) { this.activity = activity; }
  void addCombat() { board = activity.text("", 16, Color.WHITE); board.setPadding(activity.dp(12), activity.dp(10), activity.dp(12), activity.dp(10)); board.setBackground(activity.box(ArenaActivity.PANEL, ArenaActivity.CYAN)); activity.content.addView(board); update(); }

  /**
   * Searches the snapshot's teams by id. If the array is missing or no team matches, it returns
   * the localized neutral label.
   */
  String teamName(JSONObject s, String id) { JSONArray teams=s.optJSONArray("teams"); if(teams!=null) for(int i=0;i<teams.length();i++) { JSONObject t=teams.optJSONObject(i); if(t.optString("id").equals(id)) return t.optString("name"); } return activity.tr(R.string.ui_neutral_4bd29); }
  /**
   * Works like teamName but matches players and returns their alias, falling back to the localized
   * rival label.
   */
  String playerName(JSONObject s, String id) { JSONArray players=s.optJSONArray("players"); if(players!=null) for(int i=0;i<players.length();i++) { JSONObject p=players.optJSONObject(i); if(p.optString("id").equals(id)) return p.optString("alias"); } return activity.tr(R.string.ui_rival_9ba5e); }
  /**
   * Any mode other than CTF, DOMINATION or ROYALE, such as the default TEAMS, gets the generic
   * elimination text.
   */
  String instructions(String mode) { switch(mode) { case "CTF": return activity.tr(R.string.ui_recoge_una_bandera_rival_en_su_base_y_entrega_dfb40); case "DOMINATION": return activity.tr(R.string.ui_lee_una_base_neutral_para_controlarla_da_punt_a69c6); case "ROYALE": return activity.tr(R.string.ui_todos_contra_todos_ultimo_superviviente_sin_r_82424); default: return activity.tr(R.string.ui_alcanza_a_los_rivales_si_te_eliminan_vuelve_a_9d240); } }

  void update() {
    // Returns early unless the board exists, a snapshot is loaded and the game screen is showing.
    // A missing mode is treated as TEAMS.
    if(board==null || activity.snapshot==null || !activity.screen.equals("GAME")) return; JSONObject s=activity.snapshot,c=s.optJSONObject("config"),o=s.optJSONObject("objectives"),me=s.optJSONObject("me"); String mode=s.optString("mode","TEAMS"); StringBuilder b=new StringBuilder(activity.modeName(mode));
    if(o!=null && (mode.equals("CTF")||mode.equals("DOMINATION"))) {
      JSONObject scores=o.optJSONObject("scores"); JSONArray teams=s.optJSONArray("teams");
      // The goal comes from the config key that matches the mode, captureGoal for CTF and
      // dominationGoal for DOMINATION.
      b.append(activity.tr(R.string.ui_meta_0cf2f)).append(c.optInt(mode.equals("CTF")?"captureGoal":"dominationGoal"));
      if(teams!=null&&scores!=null) for(int i=0;i<teams.length();i++){JSONObject t=teams.optJSONObject(i);b.append("\n").append(t.optString("name")).append(": ").append(scores.optInt(t.optString("id"))).append(mode.equals("CTF")?activity.tr(R.string.ui_banderas_519a5):activity.tr(R.string.ui_puntos_d2a9c));}
      // A DOMINATION zone shows its code and owner. A CTF flag shows "at home", or "returning"
      // when it has no carrier, or else the carrier's alias.
      JSONArray items=o.optJSONArray(mode.equals("CTF")?"flags":"zones"); if(items!=null) for(int i=0;i<items.length();i++){JSONObject z=items.optJSONObject(i);b.append("\n"); if(mode.equals("DOMINATION")) b.append(z.optString("code")).append(" · ").append(teamName(s,z.optString("owner"))); else b.append(activity.tr(R.string.ui_bandera_226aa)).append(teamName(s,z.optString("team"))).append(": ").append(z.optBoolean("home")?activity.tr(R.string.ui_en_casa_faf4b):z.optString("carrier").isEmpty()?activity.tr(R.string.ui_regresando_a59c0):playerName(s,z.optString("carrier")));}
    } else if(mode.equals("ROYALE")) { int alive=0; JSONArray players=s.optJSONArray("players"); if(players!=null) for(int i=0;i<players.length();i++) if(players.optJSONObject(i).optInt("hp")>0) alive++; b.append(" · ").append(alive).append(activity.tr(R.string.ui_supervivientes_e3343)); }
    // The remaining double-damage time is doubleDamageMs minus the elapsed round time, counted
    // only while the round is RUNNING. It is rounded up to whole seconds, so 1500 ms shows 2 s and
    // 1000 ms shows 1 s.
    if(me!=null) { String carry=me.optString("carryingFlag"); if(!carry.isEmpty()) b.append(activity.tr(R.string.ui_llevas_bandera_regresa_a_tu_base_fa5ab)); long left=me.optLong("doubleDamageMs")-(s.optString("status").equals("RUNNING")?activity.rounds.elapsed():0); if(left>0) b.append(activity.tr(R.string.ui_doble_dano_9b51b)).append((left+999)/1000).append(" s"); }
    // The board turns orange while doubleDamageMs is greater than the elapsed time.
    board.setText(b); board.setTextColor(me!=null && me.optLong("doubleDamageMs")>activity.rounds.elapsed()?ArenaActivity.ORANGE:Color.WHITE);
  }

  void renderResults(JSONObject results) {
    // The mode comes from the results, then from the current snapshot, then defaults to TEAMS.
    String mode=results.optString("mode",activity.snapshot.optString("mode","TEAMS")); JSONObject win=results.optJSONObject("winners"); String label=win==null?activity.tr(R.string.ui_resultado_c7589):win.optString("label",activity.tr(R.string.ui_empate_09d03)); JSONArray ids=win==null?null:win.optJSONArray("ids");
    // A named winner is shown only when winners.ids holds exactly one id. Otherwise the heading
    // reads as a draw.
    activity.content.addView(activity.text(ids!=null&&ids.length()==1?activity.tr(R.string.ui_gana_ea731)+label.toUpperCase(Locale.ROOT):activity.tr(R.string.ui_empate_691f4),27,Color.WHITE));
    activity.content.addView(activity.text(activity.modeName(mode)+" · "+activity.message(results.optString("reason",activity.tr(R.string.ui_ronda_finalizada_5cf83))),15,ArenaActivity.MUTED));
    // Missing arrays become empty arrays, so the loops below simply add nothing.
    JSONArray players=results.optJSONArray("players"),teams=results.optJSONArray("teams"); if(players==null) players=new JSONArray(); if(teams==null) teams=new JSONArray();
    // Solo players are shown in the reverse of GameModes.compareSolo order, and a comparison that
    // throws counts as a tie. Ranks start at "1. ". The return skips the team sections.
    if(mode.equals("ROYALE")) { List<JSONObject> list=new ArrayList<>(); for(int i=0;i<players.length();i++) list.add(players.optJSONObject(i)); list.sort((x,y)->{try{return -GameModes.compareSolo(x,y);}catch(Exception e){return 0;}}); activity.gap(12); for(int i=0;i<list.size();i++) playerCard(list.get(i),ArenaActivity.CYAN,mode,(i+1)+". "); return;}
    JSONObject o=results.optJSONObject("objectives"), scores=o==null?null:o.optJSONObject("scores");
    // Each team takes its own players, adds up their scores and sorts them from highest score to
    // lowest. A team without a color uses the default cyan hex.
    for(int i=0;i<teams.length();i++) { JSONObject t=teams.optJSONObject(i); String id=t.optString("id"); int color=Color.parseColor(t.optString("color","#39E4EB")); int total=0; List<JSONObject> list=new ArrayList<>(); for(int j=0;j<players.length();j++) {JSONObject p=players.optJSONObject(j); if(p.optString("team").equals(id)) {list.add(p); total+=p.optInt("score");}} list.sort((x,y)->Integer.compare(y.optInt("score"),x.optInt("score")));
      // CTF and DOMINATION headers show the team's objective score, or 0 if none was recorded.
      // Other modes show the summed player scores, so players with 30 and 12 give 42.
      String extra=mode.equals("CTF")?" · "+(scores==null?0:scores.optInt(id))+activity.tr(R.string.ui_banderas_519a5):mode.equals("DOMINATION")?" · "+(scores==null?0:scores.optInt(id))+activity.tr(R.string.ui_de_control_a2c02):" · "+total+activity.tr(R.string.ui_puntos_d2a9c); activity.gap(16); activity.content.addView(activity.text(t.optString("name")+extra,22,color)); for(JSONObject p:list) playerCard(p,color,mode,"");
    }
  }

  void playerCard(JSONObject p,int color,String mode,String rank) {
    // Missing stats become an empty object, so every counter shows 0.
    JSONObject st=p.optJSONObject("stats")==null?new JSONObject():p.optJSONObject("stats"); LinearLayout card=activity.column(); card.setPadding(activity.dp(12),activity.dp(10),activity.dp(12),activity.dp(12)); card.setBackground(activity.box(ArenaActivity.PANEL,color)); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2); lp.topMargin=activity.dp(10); activity.content.addView(card,lp); card.addView(activity.text(rank+p.optString("alias")+" · "+p.optInt("score")+activity.tr(R.string.ui_puntos_d2a9c),19,Color.WHITE));
    // In ROYALE, the user code line also says whether the player survived, based on hp being above
    // zero.
    card.addView(activity.text(p.optString("userCode")+(mode.equals("ROYALE")?(p.optInt("hp")>0?activity.tr(R.string.ui_superviviente_8488a):activity.tr(R.string.ui_eliminado_91c57)):""),12,ArenaActivity.MUTED));
    card.addView(activity.text(activity.tr(R.string.ui_disparos_974a6)+st.optInt("shots")+activity.tr(R.string.ui_impactos_d9ba9)+st.optInt("hits")+activity.tr(R.string.ui_precision_c3bc3)+st.optInt("accuracy")+"%",14,Color.WHITE)); card.addView(activity.text(activity.tr(R.string.ui_bajas_b9ec3)+st.optInt("kills")+activity.tr(R.string.ui_muertes_cb5e5)+st.optInt("deaths")+activity.tr(R.string.ui_vueltas_93a56)+st.optInt("revives"),14,Color.WHITE));
    if(mode.equals("CTF")) card.addView(activity.text(activity.tr(R.string.ui_banderas_entregadas_80938)+st.optInt("flagsCaptured")+activity.tr(R.string.ui_robadas_25db1)+st.optInt("flagsStolen")+activity.tr(R.string.ui_devueltas_52800)+st.optInt("flagsReturned"),14,color));
    // Only DOMINATION adds the captured-bases line. The box and shield lines are added for every
    // mode.
    if(mode.equals("DOMINATION")) card.addView(activity.text(activity.tr(R.string.ui_bases_conquistadas_32cba)+st.optInt("basesCaptured"),14,color)); card.addView(activity.text(activity.tr(R.string.ui_cajas_d6e39)+st.optInt("boxesOpened")+activity.tr(R.string.ui_curacion_98293)+st.optInt("healed")+activity.tr(R.string.ui_doble_dano_3c788)+st.optInt("doublePickups"),13,ArenaActivity.MUTED)); card.addView(activity.text(activity.tr(R.string.ui_escudos_1c77b)+st.optInt("shieldsCollected")+activity.tr(R.string.ui_bloqueos_32047)+st.optInt("shieldBlocks"),13,ArenaActivity.MUTED));
  }
}
