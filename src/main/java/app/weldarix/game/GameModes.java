/*
 * Applies the rules of the advanced game modes (team combat, capture the flag, domination and
 * battle royale) to a room held as a JSONObject. Objective state is kept under the room's
 * "objectives" key: team scores, flags, zones and box cooldowns. state() builds it through init()
 * the first time it is needed. base() and box() handle scanned codes and return an outcome object
 * with ok, message and effect. death(), afterHit() and tick() react to game events and report
 * announcements and the end of the match through a Sink. shift() moves stored timestamps by a
 * delta, and winners() and publicState() summarise the result.
 */
package app.weldarix.game;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reglas de los modos avanzados. El estado se guarda en JSONObject y
 * los objetivos solo se crean cuando la partida los necesita.
 */
final class GameModes {
  /**
   * Mode identifiers are compared against config.mode; note that SOLO's stored value is "ROYALE".
   */
  static final String TEAMS = "TEAMS";
  static final String CTF = "CTF";
  static final String DOM = "DOMINATION";
  static final String SOLO = "ROYALE";

  /**
   * Callback through which base, death, afterHit and tick publish global events and end the match;
   * both methods may throw, and the exception propagates to the caller.
   */
  interface Sink {
    void event(String type, String text, String actor, String target) throws Exception;

    void finish(String reason) throws Exception;
  }

  /**
   * Falls back to TEAMS both when the room has no config object and when config has no mode key.
   */
  static String mode(JSONObject room) {
    return room.optJSONObject("config") != null
        ? room.optJSONObject("config").optString("mode", TEAMS)
        : TEAMS;
  }

  /**
   * Any unrecognised mode string falls through to the team-combat display name.
   */
  static String name(String mode) {
    switch (mode) {
      case CTF:
        return "Capturar la bandera";
      case DOM:
        return "Dominar bases";
      case SOLO:
        return "Battle royale";
      case TEAMS:
      default:
        return "Combate por equipos";
    }
  }

  /**
   * Throws instead of returning an outcome, so a failed rule aborts the whole call with status
   * 400.
   */
  static void require(boolean ok, String message) throws LocalGame.RuleError {
    if (!ok) throw new LocalGame.RuleError(message, 400);
  }

  /**
   * Normalises a box code, for example " box:007 " becomes "box:7"; "box:0" and anything else
   * return null. The nine-digit limit keeps parseInt below Integer.MAX_VALUE.
   */
  static String boxCode(String raw) {
    if (raw == null || !raw.trim().matches("box:[0-9]{1,9}")) return null;
    int n = Integer.parseInt(raw.trim().substring(4));
    return n > 0 ? "box:" + n : null;
  }

  static JSONObject outcome(boolean ok, String message, String effect) throws Exception {
    return new JSONObject().put("ok", ok).put("message", message).put("effect", effect);
  }

  /**
   * Failed actions share the effect "INVALID" so callers can tell them apart from real effects.
   */
  static JSONObject invalid(String message) throws Exception {
    return outcome(false, message, "INVALID");
  }

  /**
   * Adds to a per-player counter; a missing key counts as 0, but the player must already have a
   * stats object or getJSONObject throws.
   */
  static void inc(JSONObject p, String key, int amount) throws Exception {
    JSONObject stats = p.getJSONObject("stats");
    stats.put(key, stats.optInt(key) + amount);
  }

  /**
   * Battle royale uses this single team T1 with spawn base base:1.
   */
  static JSONArray soloTeams() throws Exception {
    return new JSONArray("[{\"id\":\"T1\",\"name\":\"Todos contra todos\",\"color\":\"#A68AFF\",\"baseCode\":\"base:1\"}]");
  }

  /**
   * Builds fresh objective state and replaces any existing one: score 0 and a home flag with no
   * carrier for every team, plus one unowned zone per configured zoneCode in domination.
   */
  static void init(JSONObject room) throws Exception {
    JSONObject state = new JSONObject()
        .put("scores", new JSONObject())
        .put("flags", new JSONArray())
        .put("zones", new JSONArray())
        .put("boxReadyAt", new JSONObject());
    JSONArray teams = room.getJSONArray("teams");
    for (int i = 0; i < teams.length(); i++) {
      String id = teams.getJSONObject(i).getString("id");
      state.getJSONObject("scores").put(id, 0);
      state.getJSONArray("flags").put(new JSONObject()
          .put("team", id).put("home", true).put("carrier", "").put("returnAt", 0));
    }
    if (mode(room).equals(DOM)) {
      JSONArray codes = room.getJSONObject("config").getJSONArray("zoneCodes");
      Set<String> used = new HashSet<>();
      // The set is seeded with each team's spawn base (default "base:" + id), so a zone code equal
      // to a spawn base or to an earlier zone fails require. The RuleError then leaves the room's
      // objectives unchanged.
      for (int i = 0; i < teams.length(); i++) used.add(teams.getJSONObject(i).optString("baseCode", "base:" + teams.getJSONObject(i).getString("id")));
      for (int i = 0; i < codes.length(); i++) {
        String code = codes.getString(i);
        require(used.add(code), "Las bases a dominar deben ser diferentes de las bases de reaparición");
        state.getJSONArray("zones").put(new JSONObject()
            .put("code", code).put("owner", "").put("nextScoreAt", 0));
      }
    }
    room.put("objectives", state);
  }

  /**
   * Lazily creates the objective state, so every reader below may trigger init() and its
   * RuleError.
   */
  static JSONObject state(JSONObject room) throws Exception {
    JSONObject state = room.optJSONObject("objectives");
    if (state == null) {
      init(room);
      state = room.getJSONObject("objectives");
    }
    return state;
  }

  /**
   * Returns null when no flag belongs to the given team.
   */
  static JSONObject flag(JSONObject room, String team) throws Exception {
    JSONArray flags = state(room).getJSONArray("flags");
    for (int i = 0; i < flags.length(); i++) {
      if (flags.getJSONObject(i).getString("team").equals(team)) return flags.getJSONObject(i);
    }
    return null;
  }

  /**
   * Falls back to the raw team id when the id has no matching team.
   */
  static String teamName(JSONObject room, String team) throws Exception {
    JSONArray teams = room.getJSONArray("teams");
    for (int i = 0; i < teams.length(); i++) {
      if (teams.getJSONObject(i).getString("id").equals(team)) return teams.getJSONObject(i).getString("name");
    }
    return team;
  }

  /**
   * A team without baseCode owns "base:" + its id; for example team T2 matches "base:T2". An empty
   * string means no team owns the code.
   */
  static String baseTeam(JSONObject room, String code) throws Exception {
    JSONArray teams = room.getJSONArray("teams");
    for (int i = 0; i < teams.length(); i++) {
      JSONObject t = teams.getJSONObject(i);
      if (t.optString("baseCode", "base:" + t.getString("id")).equals(code)) return t.getString("id");
    }
    return "";
  }

  /**
   * Finds the flag whose carrier is this player's id, or null when the player carries nothing.
   */
  static JSONObject carried(JSONObject room, JSONObject player) throws Exception {
    JSONArray flags = state(room).getJSONArray("flags");
    for (int i = 0; i < flags.length(); i++) {
      if (flags.getJSONObject(i).getString("carrier").equals(player.getString("id"))) return flags.getJSONObject(i);
    }
    return null;
  }

  /**
   * A null return means these mode rules do not handle the scan: team mode, a non-zone code in
   * domination, or an eliminated player at their own base in capture the flag. Every other path
   * returns an outcome.
   */
  static JSONObject base(JSONObject room, JSONObject p, String code, long now, Sink sink) throws Exception {
    String mode = mode(room);
    if (mode.equals(SOLO)) return invalid("Battle royale: no hay reaparición. Espera al resumen o la revancha.");
    if (!mode.equals(CTF) && !mode.equals(DOM)) return null;

    String own = p.getString("team");
    String pid = p.getString("id");
    JSONObject config = room.getJSONObject("config");
    if (mode.equals(DOM)) {
      JSONArray zones = state(room).getJSONArray("zones");
      for (int i = 0; i < zones.length(); i++) {
        JSONObject zone = zones.getJSONObject(i);
        if (!zone.getString("code").equals(code)) continue;
        // Player checks run only after the code matched a zone, so unknown codes still return
        // null.
        if (p.getInt("hp") <= 0) return invalid("Estás eliminado. Vuelve a tu base de reaparición");
        if (p.getLong("protectedUntil") > now) {
          return invalid("Espera a que termine tu protección para conquistar");
        }
        if (zone.getString("owner").equals(own)) return invalid("Tu equipo ya controla esta base");
        // Capture hands the zone over and restarts its scoring clock one interval later; with
        // dominationInterval 30 this gives now + 30000.
        zone.put("owner", own).put("nextScoreAt", now + config.getLong("dominationInterval") * 1000L);
        inc(p, "basesCaptured", 1);
        sink.event("GLOBAL_ZONE", teamName(room, own) + " conquista " + code, pid, null);
        return outcome(true, "¡Base conquistada! Suma puntos mientras siga siendo vuestra", "ZONE_CAPTURE");
      }
      return null;
    }

    // From here on the mode is capture the flag.
    String target = baseTeam(room, code);
    if (target.isEmpty()) return invalid("Esta base no está asignada a la partida");
    if (p.getInt("hp") <= 0) {
      return target.equals(own) ? null : invalid("Estás eliminado. Vuelve a tu propia base");
    }
    if (p.getLong("protectedUntil") > now) {
      return invalid("Espera a que termine tu protección para jugar la bandera");
    }

    JSONObject targetFlag = flag(room, target);
    JSONObject carried = carried(room, p);
    if (target.equals(own)) {
      boolean returnedFlag = false;
      // A dropped own flag (not home and not carried) is sent home just by visiting the own base,
      // and in the same scan a carried rival flag can still be delivered.
      if (!targetFlag.getBoolean("home") && targetFlag.getString("carrier").isEmpty()) {
        home(targetFlag);
        returnedFlag = true;
        inc(p, "flagsReturned", 1);
        sink.event("GLOBAL_FLAG", teamName(room, own) + " recupera su bandera", pid, null);
      }
      if (carried != null) {
        // With returnOwnFlag set, delivery needs the own flag at home; a flag returned a few lines
        // above already counts as home.
        if (config.getBoolean("returnOwnFlag") && !targetFlag.getBoolean("home")) {
          return invalid("Tu bandera está fuera. Recupérala antes de entregar la rival");
        }
        String stolen = carried.getString("team");
        home(carried);
        JSONObject scores = state(room).getJSONObject("scores");
        scores.put(own, scores.optInt(own) + 1);
        inc(p, "flagsCaptured", 1);
        sink.event("GLOBAL_FLAG", p.getString("alias") + " entrega la bandera de "
            + teamName(room, stolen), pid, null);
        // finish is called before the outcome is built, and the delivery outcome is still
        // returned.
        if (scores.getInt(own) >= config.getInt("captureGoal")) sink.finish("Meta de banderas alcanzada");
        return outcome(true, "¡Bandera entregada! +1 captura para tu equipo", "FLAG_CAPTURE");
      }
      if (returnedFlag) return outcome(true, "Bandera propia devuelta a casa", "FLAG_RETURN");
      return invalid("Recoge una bandera rival y tráela a esta base");
    }

    // Steal path at a rival base: the player may carry only one flag, and it must be at home.
    if (carried != null) return invalid("Ya llevas una bandera. Entrégala en tu base");
    if (!targetFlag.getBoolean("home")) return invalid("La bandera rival está fuera o regresando");
    // returnAt is cleared because a carried flag never returns by timer.
    targetFlag.put("home", false).put("carrier", pid).put("returnAt", 0);
    inc(p, "flagsStolen", 1);
    sink.event("GLOBAL_FLAG", p.getString("alias") + " lleva la bandera de "
        + teamName(room, target), pid, null);
    return outcome(true, "¡Bandera recogida! Vuelve a tu propia base", "FLAG_TAKEN");
  }

  static void home(JSONObject flag) throws Exception {
    flag.put("home", true).put("carrier", "").put("returnAt", 0);
  }

  /**
   * Clears double damage in every mode. In capture the flag a carried flag is dropped with a
   * return time; for example, 10 seconds at now 50000 gives returnAt 60000, which tick() handles
   * later. With a delay of 0 the flag goes home immediately.
   */
  static void death(JSONObject room, JSONObject player, long now, Sink sink) throws Exception {
    player.put("doubleUntil", 0);
    if (!mode(room).equals(CTF)) return;
    JSONObject flag = carried(room, player);
    if (flag == null) return;
    long delay = room.getJSONObject("config").getLong("flagReturnSeconds") * 1000L;
    flag.put("carrier", "").put("returnAt", now + delay);
    if (delay == 0) home(flag);
    sink.event("GLOBAL_FLAG", "La bandera de " + teamName(room, flag.getString("team"))
        + (delay == 0 ? " vuelve a casa" : " está regresando"), null, null);
  }

  /**
   * Only running battle royale matches end here: one player with hp above 0 wins, and none alive
   * ends the match with no survivors.
   */
  static void afterHit(JSONObject room, Sink sink) throws Exception {
    if (!mode(room).equals(SOLO) || !room.getString("status").equals("RUNNING")) return;
    int alive = 0;
    JSONArray ps = room.getJSONArray("players");
    for (int i = 0; i < ps.length(); i++) if (ps.getJSONObject(i).getInt("hp") > 0) alive++;
    if (alive <= 1) sink.finish(alive == 1 ? "Último superviviente" : "Sin supervivientes");
  }

  /**
   * Timed events are processed only up to min(now, endAt), so nothing returns or scores after the
   * scheduled end.
   */
  static void tick(JSONObject room, long now, Sink sink) throws Exception {
    if (!room.getString("status").equals("RUNNING")) return;
    JSONObject state = state(room);
    JSONObject config = room.getJSONObject("config");
    long limit = Math.min(now, room.getLong("endAt"));
    JSONArray flags = state.getJSONArray("flags");
    if (mode(room).equals(CTF)) {
      for (int i = 0; i < flags.length(); i++) {
        JSONObject f = flags.getJSONObject(i);
        // A positive returnAt separates a dropped flag on its way home from one that is carried or
        // at home, whose returnAt is 0.
        if (!f.getBoolean("home") && f.getString("carrier").isEmpty()
            && f.optLong("returnAt") > 0 && f.getLong("returnAt") <= limit) {
          home(f);
          sink.event("GLOBAL_FLAG", "La bandera de " + teamName(room, f.getString("team")) + " vuelve a casa", null, null);
        }
      }
    }

    if (!mode(room).equals(DOM)) return;
    JSONArray zones = state.getJSONArray("zones");
    long interval = config.getLong("dominationInterval") * 1000L;
    JSONObject scores = state.getJSONObject("scores");
    // Each pass takes the earliest nextScoreAt among owned zones and pays every zone due at that
    // moment. It advances those zones by one interval, then checks the goal, so missed intervals
    // are caught up in time order. For example, with a 10 s interval, nextScoreAt 100000 and now
    // 125000, the zone scores at 100000, 110000 and 120000 and ends at 130000.
    while (true) {
      long next = Long.MAX_VALUE;
      for (int i = 0; i < zones.length(); i++) {
        JSONObject z = zones.getJSONObject(i);
        if (!z.getString("owner").isEmpty()) next = Math.min(next, z.getLong("nextScoreAt"));
      }
      if (next > limit) return;
      for (int i = 0; i < zones.length(); i++) {
        JSONObject z = zones.getJSONObject(i);
        if (!z.getString("owner").isEmpty() && z.getLong("nextScoreAt") == next) {
          String owner = z.getString("owner");
          scores.put(owner, scores.optInt(owner) + config.getInt("dominationPoints"));
          z.put("nextScoreAt", next + interval);
        }
      }
      boolean reached = false;
      Iterator<String> keys = scores.keys();
      while (keys.hasNext()) if (scores.getInt(keys.next()) >= config.getInt("dominationGoal")) reached = true;
      if (reached) {
        sink.finish("Meta de dominación alcanzada");
        return;
      }
    }
  }

  /**
   * Adds delta to every time stored as a positive value (doubleUntil, flag returnAt, zone
   * nextScoreAt), so unset zeros stay zero. Box ready times are all shifted.
   */
  static void shift(JSONObject room, long delta) throws Exception {
    JSONArray ps = room.getJSONArray("players");
    for (int i = 0; i < ps.length(); i++) {
      JSONObject p = ps.getJSONObject(i);
      if (p.optLong("doubleUntil") > 0) p.put("doubleUntil", p.getLong("doubleUntil") + delta);
    }
    // With no objective state created yet there is nothing else to shift, and init() is not
    // triggered here.
    JSONObject state = room.optJSONObject("objectives");
    if (state == null) return;
    for (String list : new String[]{"flags", "zones"}) {
      JSONArray rows = state.getJSONArray(list);
      String key = list.equals("flags") ? "returnAt" : "nextScoreAt";
      for (int i = 0; i < rows.length(); i++) {
        JSONObject item = rows.getJSONObject(i);
        if (item.optLong(key) > 0) item.put(key, item.getLong(key) + delta);
      }
    }
    JSONObject boxes = state.getJSONObject("boxReadyAt");
    Iterator<String> it = boxes.keys();
    while (it.hasNext()) {
      String key = it.next();
      boxes.put(key, boxes.getLong(key) + delta);
    }
  }

  /**
   * Expects an already normalised "box:N" code, such as one returned by boxCode(), because the
   * number is read from index 4. Only rewards the player can use are eligible, and one is picked
   * uniformly with the given random source.
   */
  static JSONObject box(JSONObject room, JSONObject p, String code, long now, SecureRandom random) throws Exception {
    JSONObject config = room.getJSONObject("config");
    if (!config.optBoolean("boxEnabled")) return invalid("Las cajas sorpresa no están activadas");
    if (Integer.parseInt(code.substring(4)) > config.getInt("boxCount")) return invalid("Esta caja no está incluida en la partida");
    if (p.getInt("hp") <= 0) return invalid("Los eliminados no pueden abrir cajas");
    if (p.getLong("protectedUntil") > now) return invalid("Espera a que termine tu protección para abrir la caja");
    JSONObject times = state(room).getJSONObject("boxReadyAt");
    if (times.optLong(code) > now) {
      // Remaining time is rounded up to whole seconds: 1500 ms left gives (1500 + 999) / 1000 = 2
      // s.
      return invalid("Esta caja recarga · " + ((times.getLong(code) - now + 999) / 1000) + " s");
    }
    List<String> rewards = new ArrayList<>();
    if (config.getBoolean("boxShield") && config.getBoolean("shieldEnabled")
        && p.getInt("shield") < config.getInt("shieldCapacity")) rewards.add("BOX_SHIELD");
    if (config.getBoolean("boxHealing") && p.getInt("hp") < config.getInt("lives")) rewards.add("BOX_HEAL");
    // Double damage is offered only when none is active.
    if (config.getBoolean("boxDouble") && p.optLong("doubleUntil") <= now) rewards.add("BOX_DOUBLE");
    if (rewards.isEmpty()) return invalid("No necesitas ninguno de los premios habilitados. Vuelve más tarde");
    String effect = rewards.get(random.nextInt(rewards.size()));
    String message;
    if (effect.equals("BOX_SHIELD")) {
      p.put("shield", config.getInt("shieldCapacity"));
      inc(p, "shieldsCollected", 1);
      message = "¡Caja sorpresa! Escudo equipado";
    } else if (effect.equals("BOX_HEAL")) {
      int hp = p.getInt("hp");
      // Healing stops at the lives cap: boxHeal 3, lives 5 and hp 4 give a gain of 1.
      int gain = Math.min(config.getInt("boxHeal"), config.getInt("lives") - hp);
      p.put("hp", hp + gain);
      inc(p, "healed", gain);
      message = "¡Caja sorpresa! +" + gain + " de vida";
    } else {
      p.put("doubleUntil", now + config.getLong("doubleDamageSeconds") * 1000L);
      inc(p, "doublePickups", 1);
      message = "¡Doble daño durante " + config.getInt("doubleDamageSeconds") + " segundos!";
    }
    // The cooldown is keyed by box code only, so it applies to all players.
    times.put(code, now + config.getLong("boxCooldown") * 1000L);
    inc(p, "boxesOpened", 1);
    return outcome(true, message, effect);
  }

  /**
   * The string round-trip gives a separate copy, so removing box cooldowns from the public view
   * leaves the room untouched.
   */
  static JSONObject publicState(JSONObject room) throws Exception {
    JSONObject out = new JSONObject(state(room).toString());
    out.remove("boxReadyAt");
    return out.put("mode", mode(room)).put("name", name(mode(room))).put("winners", winners(room));
  }

  /**
   * Ranks royale players by alive first, then hp, stats.kills and score. The result is positive
   * when left ranks higher, and 0 means a full tie.
   */
  static int compareSolo(JSONObject left, JSONObject right) throws Exception {
    for (String key : new String[]{"alive", "hp", "kills", "score"}) {
      int av = key.equals("alive") ? (left.getInt("hp") > 0 ? 1 : 0) : key.equals("kills") ? left.getJSONObject("stats").optInt("kills") : left.optInt(key);
      int bv = key.equals("alive") ? (right.getInt("hp") > 0 ? 1 : 0) : key.equals("kills") ? right.getJSONObject("stats").optInt("kills") : right.optInt(key);
      if (av != bv) return Integer.compare(av, bv);
    }
    return 0;
  }

  /**
   * Returns kind, ids and label; when several players or teams share the top value, all their ids
   * are listed and the label is "Empate".
   */
  static JSONObject winners(JSONObject room) throws Exception {
    String mode = mode(room);
    JSONArray ids = new JSONArray();
    String label = "";
    if (mode.equals(SOLO)) {
      JSONObject best = null;
      JSONArray ps = room.getJSONArray("players");
      for (int i = 0; i < ps.length(); i++) {
        JSONObject p = ps.getJSONObject(i);
        // The first player becomes best at once; players equal to best are appended, and a better
        // one restarts the list.
        int cmp = best == null ? 1 : compareSolo(p, best);
        if (cmp > 0) {
          best = p;
          ids = new JSONArray();
          label = p.getString("alias");
        }
        if (cmp >= 0) ids.put(p.getString("id"));
      }
      return new JSONObject().put("kind", "PLAYER").put("ids", ids)
          .put("label", ids.length() == 1 ? label : "Empate");
    }
    JSONObject scores = new JSONObject();
    JSONArray teams = room.getJSONArray("teams");
    JSONArray ps = room.getJSONArray("players");
    for (int i = 0; i < teams.length(); i++) scores.put(teams.getJSONObject(i).getString("id"), 0);
    // Capture the flag and domination use objective scores directly; other modes add up player
    // scores per team, starting from 0 for every team.
    if (mode.equals(CTF) || mode.equals(DOM)) scores = state(room).getJSONObject("scores");
    else for (int i = 0; i < ps.length(); i++) {
      JSONObject p = ps.getJSONObject(i);
      scores.put(p.getString("team"), scores.optInt(p.getString("team")) + p.getInt("score"));
    }
    // Starting at -1 lets the first team qualify even with 0 points; for example, scores 3, 5 and
    // 5 give ids [second, third] and the label "Empate".
    int best = -1;
    for (int i = 0; i < teams.length(); i++) {
      JSONObject t = teams.getJSONObject(i);
      int value = scores.optInt(t.getString("id"));
      if (value > best) {
        best = value;
        ids = new JSONArray();
        label = t.getString("name");
      }
      if (value >= best) ids.put(t.getString("id"));
    }
    return new JSONObject().put("kind", "TEAM").put("ids", ids)
        .put("label", ids.length() == 1 ? label : "Empate");
  }
}
