/*
 * Keeps one game room as a single JSON tree, checks each teacher and player request against the
 * game rules, and writes the whole tree through Store after each change. Public instance methods
 * lock on this; control() and api() snapshot the room as text, apply the change, call save(), and
 * on any exception restore the snapshot and rethrow. tick() runs at the start of most operations:
 * it moves COUNTDOWN to RUNNING, lets GameModes advance objectives, and ends the round once endAt
 * passes. view() builds a per-caller projection without tokens or sessions, control() serves the
 * teacher, api() serves player devices, and scan() turns QR reads into shots, shields, respawns,
 * boxes and base captures.
 */
package app.weldarix.game;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** @noinspection SpellCheckingInspection, IfCanBeSwitch */
public final class LocalGame {
    /**
     * Receives the full snapshot {"room":…, "savedAt":…} on each save(). If it throws, create(),
     * control() and api() put back their earlier room and the error propagates.
     */
    public interface Store { void save(String json) throws Exception; }
    /**
     * Millisecond timestamps from now() drive every deadline stored in the room (startAt, endAt,
     * protectedUntil, cooldowns), and savedAt is taken from it too.
     */
    public interface Clock { long now(); }
    /**
     * Rule violation with a status code: 400 for bad input, 401 for unknown sessions or invites,
     * 403 for another team's voice note, 404 for a missing room, route or note, and 409 for join
     * and alias conflicts.
     */
    public static final class RuleError extends Exception {
        public final int status; RuleError(String message, int status) { super(message); this.status = status; }
    }

    private final Store store;
    private final Clock clock;
    /**
     * Runs after every successful save(). A RuntimeException from it is swallowed, because letting
     * it escape would make control() or api() roll back a room that the store already holds.
     */
    private Runnable onChange = () -> { };
    /**
     * Holds voice-note audio under keys "<roomId>/<noteId>"; the room JSON keeps only the note
     * metadata.
     */
    private VoiceStorage voiceStorage = new VoiceStorage.Memory();
    /**
     * Source for invite, session, QR and base tokens and room ids, and the random source handed to
     * GameModes.box.
     */
    private final SecureRandom random = new SecureRandom();
    /**
     * Whole game state as JSON; null until create() or a saved snapshot supplies one. control()
     * and api() replace it with a reparsed copy on failure, so references to its inner objects are
     * only valid within one call.
     */
    private JSONObject room;
    /**
     * Lets GameModes append events and end the round through this class's own event() and
     * finishRound(), so a round ended by a mode also freezes a result.
     */
    private final GameModes.Sink modeSink = new GameModes.Sink() {
        @Override public void event(String type, String message, String actor, String target) throws Exception { LocalGame.this.event(type, message, actor, target); }
        @Override public void finish(String reason) throws Exception { LocalGame.this.finishRound(reason); }
    };

    /**
     * Restores a saved snapshot, or starts with no room when saved is null or empty. A round that
     * was RUNNING or COUNTDOWN when saved comes back PAUSED, so the time the process was stopped
     * is not played.
     */
    public LocalGame(String saved, Clock clock, Store store) throws Exception {
        this.clock = clock; this.store = store;
        if (saved != null && !saved.isEmpty()) {
            JSONObject s = new JSONObject(saved); room = s.optJSONObject("room");
            // LOBBY, PAUSED and FINISHED rooms need no adjustment and are used as saved.
            if (room != null && ("RUNNING".equals(room.getString("status")) || "COUNTDOWN".equals(room.getString("status")))) {
                long savedAt = s.getLong("savedAt"), now = clock.now(); boolean countdown = room.getString("status").equals("COUNTDOWN");
                // For RUNNING, remaining is the time left at save: endAt 160000 and savedAt 100000
                // give 60000. A COUNTDOWN round had not begun, so it keeps its full duration (600
                // s becomes 600000), and the countdown left is stored separately below.
                long remaining = countdown ? room.getJSONObject("config").getLong("duration")*1000L : Math.max(0L, room.getLong("endAt")-savedAt);
                if (countdown) room.put("pausedCountdownMs", Math.max(0L, room.optLong("startAt")-savedAt));
                // Timestamps move forward by the downtime so cooldowns and protections keep the
                // same time left. A RUNNING round saved at or after endAt has remaining 0 and is
                // finished here with a frozen result and no finish reason.
                shiftTimers(now-savedAt); room.put("remaining", remaining).put("pausedAt", now).put("status", remaining > 0 ? "PAUSED" : "FINISHED"); if (remaining == 0) freezeResult(); save();
            }
        }
    }
    /**
     * Replaces the audio backend; notes already written to the previous backend are not carried
     * over.
     */
    public synchronized void setVoiceStorage(VoiceStorage storage) { voiceStorage = storage; }
    /**
     * null installs a no-op, so save() never has to check for null.
     */
    public synchronized void setOnChange(Runnable r) { onChange = r != null ? r : () -> { }; }
    private static void require(boolean cond, String message) throws RuleError { if (!cond) throw new RuleError(message, 400); }
    /**
     * 24 random bytes encode to exactly 32 URL-safe Base64 characters with no padding. The tokens
     * therefore contain no ':' and survive the four-part QRA1 split in scan().
     */
    private String token() { byte[] b = new byte[24]; random.nextBytes(b); return Base64.getUrlEncoder().withoutPadding().encodeToString(b); }
    /**
     * Room id: 3 random bytes as 6 uppercase hex digits, so bytes 0A FF 03 give "0AFF03".
     */
    private String id() { byte[] b = new byte[3]; random.nextBytes(b); StringBuilder r = new StringBuilder(); for (byte x : b) r.append(String.format(Locale.ROOT, "%02X", x & 255)); return r.toString(); }
    /**
     * Compares tokens in time that does not depend on where they differ. null on either side
     * yields false, so an unset value never matches.
     */
    private static boolean equal(String a, String b) { return a != null && b != null && MessageDigest.isEqual(a.getBytes(StandardCharsets.UTF_8), b.getBytes(StandardCharsets.UTF_8)); }
    /**
     * Bumps revision before writing so that successive snapshots differ. The store receives the
     * room (or JSON null) plus savedAt, which the constructor later uses to measure downtime.
     */
    private void save() throws Exception {
        if (room != null) room.put("revision", room.optLong("revision", 0) + 1);
        store.save(new JSONObject().put("room", room != null ? room : JSONObject.NULL).put("savedAt", clock.now()).toString()); try { onChange.run(); } catch (RuntimeException ignored) { }
    }
    /**
     * Lets a host persist time-driven transitions (countdown end, timeout, mode ticks) when no
     * request arrives. Does nothing when there is no room.
     */
    public synchronized void checkpoint() throws Exception { if (room != null) { tick(); save(); } }
    public synchronized boolean hasRoom() { return room != null; }
    public synchronized String roomId() { return room == null ? "" : room.optString("id"); }
    public synchronized String invite() { return room == null ? "" : room.optString("invite"); }
    /**
     * Every room-dependent path goes through this method, which turns a missing room into a 404
     * RuleError.
     */
    private JSONObject current() throws RuleError { if (room == null) throw new RuleError("La maestra todavía no tiene partida", 404); return room; }
    private JSONArray players() throws Exception { return current().getJSONArray("players"); }
    private JSONObject config() throws Exception { return current().getJSONObject("config"); }
    /**
     * Builds the printed code "QRA1:<roomId>:<type>:<value>". scan() splits it back on ':' into
     * exactly four parts, so the room id and value must contain no colon.
     */
    private String qr(String type, String value) throws Exception { return "QRA1:" + current().getString("id") + ":" + type + ":" + value; }

    /**
     * Merges a client config over the defaults and returns the merged object; null returns the
     * defaults unchanged. Every rejection is a 400 RuleError.
     */
    public static JSONObject validateConfig(JSONObject source) throws Exception {
        // The defaults also act as the whitelist. A key absent here is rejected, and the type of
        // each default (boolean, number, mode string, zone list) decides how an incoming value is
        // checked.
        JSONObject d = new JSONObject("{\"lives\":3,\"duration\":600,\"shieldEnabled\":true,\"startingShield\":false,\"shieldCapacity\":1,\"shieldCooldown\":60,\"respawnShield\":false,\"respawnProtection\":5,\"hitProtection\":1,\"shotCooldown\":2,\"friendlyFire\":false,\"mode\":\"TEAMS\",\"captureGoal\":3,\"returnOwnFlag\":true,\"flagReturnSeconds\":10,\"dominationGoal\":100,\"dominationInterval\":5,\"dominationPoints\":5,\"zoneCodes\":[\"base:34\",\"base:52\"],\"boxEnabled\":false,\"boxCount\":3,\"boxCooldown\":30,\"boxHeal\":1,\"doubleDamageSeconds\":20,\"boxShield\":true,\"boxHealing\":true,\"boxDouble\":true}");
        if (source == null) return d;
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next(); require(d.has(key), "Ajuste desconocido: " + key); Object value = source.get(key);
            if (key.equals("mode")) require(value instanceof String && Arrays.asList("TEAMS", "CTF", "DOMINATION", "ROYALE").contains(value), "Modo de juego incorrecto");
            else if (key.equals("zoneCodes")) {
                // Each zone code is normalized by GenericCodes.base and must then read "base:"
                // followed by digits. The normalized form replaces the input, and a repeat after
                // normalization is rejected, leaving 1 to 6 distinct zones.
                require(value instanceof JSONArray, "Las bases a dominar deben ser una lista"); JSONArray in = (JSONArray) value, out = new JSONArray(); Set<String> seen = new HashSet<>(); require(in.length() >= 1 && in.length() <= 6, "Elige de una a seis bases a dominar"); for (int i = 0; i < in.length(); i++) { Object o = in.get(i); String clean = o instanceof String ? GenericCodes.base((String) o) : null; require(clean != null && clean.matches("base:[0-9]+") && seen.add(clean), "Las bases a dominar deben ser numéricas y distintas"); out.put(clean); } value = out;
            } else if (d.get(key) instanceof Boolean) require(value instanceof Boolean, "Valor incorrecto: " + key);
            else { require(value instanceof Number && ((Number) value).doubleValue() == ((Number) value).intValue(), "Valor incorrecto: " + key); int min=0,max=10; switch(key){case"lives":min=1;max=10;break;case"duration":min=30;max=3600;break;case"shieldCapacity":min=1;max=3;break;case"shieldCooldown":case"boxCooldown":min=5;max=600;break;case"respawnProtection":max=30;break;case"flagReturnSeconds":max=60;break;case"doubleDamageSeconds":min=1;max=120;break;case"captureGoal":case"boxCount":min=1;max=20;break;case"dominationGoal":min=10;max=5000;break;case"dominationInterval":min=1;max=60;break;case"dominationPoints":min=1;max=100;break;case"boxHeal":min=1;break;} int n=((Number)value).intValue(); require(n>=min&&n<=max,"Valor fuera de rango: "+key); }
            d.put(key, value);
        }
        // Checked after all keys are merged because it spans several of them. With boxes on,
        // healing, double damage, or a shield prize with shields enabled must be available.
        require(!d.getBoolean("boxEnabled") || d.getBoolean("boxHealing") || d.getBoolean("boxDouble") || (d.getBoolean("boxShield") && d.getBoolean("shieldEnabled")), "Activa al menos un premio útil para las cajas"); return d;
    }

    /**
     * Checks a custom team list and returns normalized copies that hold only id, name, color and
     * baseCode; any failure is a 400.
     */
    public static JSONArray validateTeams(JSONArray source) throws Exception {
        // Ids default to T1, T2… by position and must be T1..T6 without repeats. Names are trimmed
        // and must be unique ignoring case. Colors are uppercased before the #RRGGBB check, so
        // "#34b6ff" and "#34B6FF" collide. Base codes default to "base:"+id, pass through
        // GenericCodes.base and must be distinct.
        require(source != null && source.length() >= 2 && source.length() <= 6, "Configura entre dos y seis equipos"); JSONArray out = new JSONArray(); Set<String> ids=new HashSet<>(), names=new HashSet<>(), colors=new HashSet<>(), bases=new HashSet<>(); for (int i=0;i<source.length();i++){ JSONObject t=source.getJSONObject(i); String id=t.optString("id", "T"+(i+1)), name=t.getString("name").trim(), color=t.getString("color").toUpperCase(Locale.ROOT); require(id.matches("T[1-6]")&&ids.add(id),"Identificador de equipo incorrecto"); require(!name.isEmpty()&&name.length()<=24&&names.add(name.toLowerCase(Locale.ROOT)),"Cada equipo necesita un nombre distinto de hasta 24 caracteres"); require(color.matches("#[0-9A-F]{6}")&&colors.add(color),"Elige un color distinto para cada equipo"); String base=GenericCodes.base(t.optString("baseCode", "base:"+id)); require(base!=null&&bases.add(base),"Cada equipo necesita una base diferente. Escanea una etiqueta base:n"); out.put(new JSONObject().put("id",id).put("name",name).put("color",color).put("baseCode",base)); } return out;
    }
    /**
     * Returns a deep copy made by a text round trip, so callers can edit it without touching room.
     * A room without a teams array falls back to the two fixed teams AZUL and NARANJA.
     */
    public synchronized JSONArray teams() throws Exception { JSONArray t=current().optJSONArray("teams"); if(t==null) t=new JSONArray("[{\"id\":\"AZUL\",\"name\":\"Azul\",\"color\":\"#34B6FF\"},{\"id\":\"NARANJA\",\"name\":\"Naranja\",\"color\":\"#FF984D\"}]"); return new JSONArray(t.toString()); }
    /**
     * Looks up a team by exact id; it also serves as the check that a requested team exists,
     * throwing 400 otherwise.
     */
    private JSONObject team(String id) throws Exception { JSONArray t=teams(); for(int i=0;i<t.length();i++) if(t.getJSONObject(i).getString("id").equals(id)) return t.getJSONObject(i); throw new RuleError("Ese equipo no pertenece a esta partida",400); }
    /**
     * Starts a player with full lives and zeroed timers. A value of 0 for protectedUntil, lastShot
     * and lastShield means "never": shiftTimers() skips it and scan() treats it as no cooldown.
     * session and device stay empty until a device binds.
     */
    private JSONObject newPlayer(String alias, String team, JSONObject cfg) throws Exception {
        // The shield starts at capacity only when shields are enabled and startingShield is set.
        // The qr token is what a fixed-roster player's printed code carries.
        return new JSONObject().put("id", UUID.randomUUID().toString()).put("alias", alias).put("team", team).put("qr", token()).put("session", "").put("device", "")
                .put("hp", cfg.getInt("lives")).put("shield", cfg.getBoolean("shieldEnabled") && cfg.getBoolean("startingShield") ? cfg.getInt("shieldCapacity") : 0).put("score", 0).put("protectedUntil", 0).put("lastShot", 0).put("lastShield", 0).put("lastSeen", 0).put("requests", new JSONObject()).put("requestOrder", new JSONArray()).put("stats", emptyStats()).put("shotIds", new JSONObject()).put("shotOrder", new JSONArray());
    }

    /**
     * Builds a new room in LOBBY and returns the teacher view. Allowed only when there is no room
     * or the last one is FINISHED.
     */
    public synchronized JSONObject create(JSONObject body) throws Exception {
        require(room == null || room.getString("status").equals("FINISHED"), "Finaliza la partida anterior antes de crear otra");
        // A teams key in the body selects an open roster, where devices join later with user:n
        // tags. Without it the roster is fixed, the players are supplied here, and only TEAMS mode
        // is allowed.
        JSONObject cfg=validateConfig(body.optJSONObject("config")); boolean open=body.has("teams"); require(open||cfg.getString("mode").equals("TEAMS"),"Crea una sala nueva para elegir otro modo");
        // ROYALE ignores any supplied teams and uses GameModes.soloTeams() instead; a fixed roster
        // uses AZUL and NARANJA.
        JSONArray teams=cfg.getString("mode").equals("ROYALE")?GameModes.soloTeams():open?validateTeams(body.getJSONArray("teams")):new JSONArray("[{\"id\":\"AZUL\",\"name\":\"Azul\",\"color\":\"#34B6FF\"},{\"id\":\"NARANJA\",\"name\":\"Naranja\",\"color\":\"#FF984D\"}]");
        String name=body.optString("name","Arena espacial").trim(); require(!name.isEmpty()&&name.length()<=60,"Nombre incorrecto");
        JSONArray players=new JSONArray(); if(!open){
        // Fixed roster: 2..32 players, each on AZUL or NARANJA, with trimmed aliases of 1..24
        // characters that are unique ignoring case.
        JSONArray src=body.getJSONArray("players"); require(src.length()>=2&&src.length()<=32,"Se necesitan entre 2 y 32 jugadores"); Set<String> aliases=new HashSet<>();
        for(int i=0;i<src.length();i++){JSONObject p=src.getJSONObject(i); String a=p.getString("alias").trim(), t=p.getString("team"); require(!a.isEmpty()&&a.length()<=24,"Alias incorrecto"); require(t.equals("AZUL")||t.equals("NARANJA"),"Equipo incorrecto"); require(aliases.add(a.toLowerCase(Locale.ROOT)),"Los alias deben ser distintos"); players.put(newPlayer(a,t,cfg));}
        }
        // Each team gets a hidden base token. Fixed-roster base QR codes carry it, and scan()
        // resolves printed open-roster base codes back to it.
        JSONObject bases=new JSONObject(); for(int i=0;i<teams.length();i++) bases.put(teams.getJSONObject(i).getString("id"),token());
        // remaining starts as the full duration in ms (600 s gives 600000) and is the clock for
        // the first round. The previous room is kept so that a failure below can restore it.
        JSONObject old=room; room=new JSONObject().put("id",id()).put("name",name).put("invite",token()).put("config",cfg).put("status","LOBBY").put("endAt",0).put("remaining",cfg.getLong("duration")*1000L).put("pausedAt",0).put("players",players).put("teams",teams).put("openRoster",open).put("round",1).put("startAt",0).put("voiceNotes",new JSONArray()).put("events",new JSONArray()).put("bases",bases).put("supply",token());
        // If GameModes.init or the store fails, the earlier room comes back and the error
        // propagates, so a failed create leaves no half-built room.
        try{GameModes.init(room); save(); return view(null);}catch(Exception e){room=old; throw e;}
    }

    /**
     * Per-round counters; a rematch resets them, and result() copies them into the archived
     * standings.
     */
    private static JSONObject emptyStats() throws Exception { return new JSONObject("{\"shots\":0,\"hits\":0,\"kills\":0,\"deaths\":0,\"revives\":0,\"receivedHits\":0,\"shieldBlocks\":0,\"shieldsCollected\":0,\"flagsStolen\":0,\"flagsCaptured\":0,\"flagsReturned\":0,\"basesCaptured\":0,\"boxesOpened\":0,\"healed\":0,\"doublePickups\":0}"); }
    /**
     * A player object may lack stats, so the counters are created on first use.
     */
    private JSONObject stats(JSONObject p) throws Exception { if(!p.has("stats")) p.put("stats", emptyStats()); return p.getJSONObject("stats"); }
    private void inc(JSONObject p,String k) throws Exception { JSONObject s=stats(p); s.put(k,s.optInt(k)+1); }
    /**
     * Returns a copy with derived fields: 7 shots and 3 hits give misses 4 and accuracy 300/7 = 42
     * (integer division). No shots gives accuracy 0, and more hits than shots clamps misses to 0
     * and accuracy to 100.
     */
    private JSONObject safeStats(JSONObject p) throws Exception { JSONObject s=new JSONObject(stats(p).toString()); int shots=s.optInt("shots"), hits=s.optInt("hits"); return s.put("misses", Math.max(0, shots-hits)).put("accuracy", shots==0?0:Math.min(100,hits*100/shots)); }
    /**
     * Counts each shot id once per player, so the "shot" route and a later scan with the same id
     * add one shot between them. An id is stored as false (fired) until scan() marks it true on a
     * hit. Only the latest 500 ids are kept, so an id older than that would count again.
     */
    private void countShot(JSONObject p, String shot) throws Exception { require(shot.matches("[A-Za-z0-9_-]{8,100}"), "Disparo incorrecto"); if(!p.has("shotIds")) p.put("shotIds", new JSONObject()).put("shotOrder", new JSONArray()); JSONObject ids=p.getJSONObject("shotIds"); if(ids.has(shot)) return; inc(p,"shots"); ids.put(shot,false); JSONArray order=p.getJSONArray("shotOrder"); order.put(shot); if(order.length()>500) ids.remove(order.remove(0).toString()); }
    /**
     * Requests without a round field are accepted. Otherwise the round must match, which keeps
     * late requests from an earlier round out after a rematch.
     */
    private boolean currentRound(JSONObject body){ return !body.has("round")||body.optInt("round")==room.optInt("round",1); }
    /**
     * Open rosters get a 10 s countdown: now 50000 and remaining 600000 give startAt 60000 and
     * endAt 660000. Fixed rosters start RUNNING with startAt = now. GameModes state is
     * reinitialized for each round.
     */
    private void beginRound(long now) throws Exception { GameModes.init(room); boolean open=room.optBoolean("openRoster"); room.put("status", open?"COUNTDOWN":"RUNNING").put("startAt", now+(open?10000:0)).put("endAt", now+(open?10000:0)+room.getLong("remaining")); room.remove("pausedCountdownMs"); }
    /**
     * Snapshot of the round for the teacher and the history: per-player rows with derived stats,
     * plus mode, objectives, winners and reason from GameModes and the room.
     */
    private JSONObject result() throws Exception { JSONArray rows=new JSONArray(); for(int i=0;i<players().length();i++){JSONObject p=players().getJSONObject(i); rows.put(new JSONObject().put("id",p.getString("id")).put("alias",p.getString("alias")).put("team",p.getString("team")).put("userCode",p.optString("userCode","")).put("hp",p.getInt("hp")).put("score",p.getInt("score")).put("stats",safeStats(p)));} return new JSONObject().put("mode",GameModes.mode(room)).put("objectives",GameModes.publicState(room)).put("winners",GameModes.winners(room)).put("reason",room.optString("finishReason","")).put("round",room.optInt("round",1)).put("name",room.getString("name")).put("at",clock.now()).put("teams",teams()).put("players",rows); }
    /**
     * Ends a round for timeouts, the teacher and GameModes alike. The result is frozen before the
     * FINISHED event is logged.
     */
    private void finishRound(String reason) throws Exception { room.put("status","FINISHED").put("remaining",0).put("finishReason",reason); freezeResult(); event("FINISHED",reason,null,null); }
    /**
     * Stored so that the final standings survive later changes and can be archived by a rematch.
     */
    private void freezeResult() throws Exception { room.put("result", result()); }
    /**
     * Finds the player bound to a session using constant-time comparison. Empty or unknown
     * sessions get a 401, and an unbound player (empty session) can never match.
     */
    private JSONObject player(String session) throws Exception {
        if (session == null || session.isEmpty()) throw new RuleError("Sesión no válida", 401);
        for (int i=0; i<players().length(); i++) {
            JSONObject p = players().getJSONObject(i);
            if (equal(p.getString("session"), session)) return p;
        }
        throw new RuleError("Sesión no válida", 401);
    }
    /**
     * 401 when the token differs from the room's invite, including when the token is missing.
     */
    private void invitation(String token) throws Exception { if (!equal(current().getString("invite"), token)) throw new RuleError("Invitación no válida. Escanea otra vez a la maestra", 401); }
    /**
     * Appends to the room log, keeping the newest 150, and returns the stored object so that
     * callers such as scan() can attach extra fields that are saved with it. actor and target are
     * player ids or "".
     */
    private JSONObject event(String type, String msg, String actor, String target) throws Exception { JSONArray a=current().getJSONArray("events"); JSONObject e=new JSONObject().put("id",UUID.randomUUID().toString()).put("at",clock.now()).put("type",type).put("message",msg).put("actor",actor==null?"":actor).put("target",target!=null?target:""); a.put(e); if(a.length()>150) a.remove(0); return e; }
    /**
     * Advances time-driven state. Callers run it before reading status so that their decisions use
     * the state as of now.
     */
    private void tick() throws Exception {
        // Runs before the timeout check, so a countdown and an end time that both passed while
        // idle are handled in one call.
        if (current().getString("status").equals("COUNTDOWN") && clock.now() >= current().getLong("startAt")) { room.put("status","RUNNING"); event("STARTED","¡Comienza la partida!",null,null); }
        // GameModes may end the round here through modeSink; the status is then FINISHED and the
        // timeout below no longer applies.
        GameModes.tick(room, clock.now(), modeSink);
        if (current().getString("status").equals("RUNNING") && clock.now() >= current().getLong("endAt")) finishRound("Tiempo agotado");
    }

    /**
     * Moves every nonzero player timer, and the GameModes timers, forward by amount, so pauses and
     * downtime do not use up protections or cooldowns. Zero values mean "never" and stay zero.
     */
    private void shiftTimers(long amount) throws Exception {
        GameModes.shift(room, amount);
        for (int i=0; i<players().length(); i++) {
            JSONObject p = players().getJSONObject(i);
            for (String k : new String[]{"protectedUntil", "lastShot", "lastShield"})
                if (p.getLong(k) != 0) p.put(k, p.getLong(k) + amount);
        }
    }

    /**
     * Teacher actions. The method runs tick(), applies the action, logs a CONTROL event and saves;
     * any failure restores the room as it was before the call. Returns the teacher view.
     */
    public synchronized JSONObject control(String action, String playerId) throws Exception {
        current();
        // The snapshot is taken before tick(), so time-driven changes are also undone on failure.
        String rollback = room.toString();
        try {
            tick(); long now = clock.now(); String status = room.getString("status");
            switch(action) {
                case "start": {
                    require(status.equals("LOBBY"), "La partida ya ha comenzado");
                    require(players().length() >= 2, "Espera a que se unan al menos dos jugadores");
                    // In open rooms other than ROYALE, players must span at least two teams, and
                    // in CTF every team needs a player.
                    if (room.optBoolean("openRoster") && !GameModes.mode(room).equals("ROYALE")) {
                        Set<String> used=new HashSet<>();
                        for (int i=0;i<players().length();i++) used.add(players().getJSONObject(i).getString("team"));
                        require(used.size()>=2,"Tiene que haber jugadores en al menos dos equipos");
                        if (GameModes.mode(room).equals("CTF")) require(used.size()==teams().length(),"Bandera: tiene que haber jugadores en todos los equipos");
                    }
                    // Open-roster players receive a session when they join, so this check only
                    // constrains fixed rosters whose printed codes have not all been scanned.
                    for(int i=0;i<players().length();i++) require(!players().getJSONObject(i).getString("session").isEmpty(),"Faltan jugadores por vincular");
                    beginRound(now); break;
                }
                case "pause":
                    require(status.equals("RUNNING")||status.equals("COUNTDOWN"),"La partida no está activa");
                    boolean countdown=status.equals("COUNTDOWN");
                    // Pausing during the countdown stores only the countdown time left and keeps
                    // remaining at the full round; pausing a RUNNING round stores the time left in
                    // remaining. tick() ran first, so a round whose time has expired is already
                    // FINISHED and cannot be paused.
                    if(countdown) room.put("pausedCountdownMs",Math.max(0,room.getLong("startAt")-now)); else room.put("remaining",room.getLong("endAt")-now);
                    room.put("pausedAt",now).put("status","PAUSED"); break;
                case "resume":
                    require(status.equals("PAUSED"),"La partida no está en pausa");
                    // Timers shift by the length of the pause. A pause taken during the countdown
                    // restarts it with the stored time left: pausedCountdownMs 4000, remaining
                    // 600000 and now 90000 give startAt 94000, endAt 694000 and status COUNTDOWN.
                    shiftTimers(now-room.getLong("pausedAt")); long pre=room.optLong("pausedCountdownMs",0);
                    room.put("startAt", pre>0?now+pre:room.optLong("startAt",now)).put("endAt", now+pre+room.getLong("remaining")).put("status",pre>0?"COUNTDOWN":"RUNNING"); room.remove("pausedCountdownMs"); break;
                case "finish":
                    // Accepted in any status, ending the round with a fixed reason.
                    finishRound("Finalizada por la maestra"); break;
                case "rematch": {
                    require(status.equals("FINISHED"),"Finaliza la ronda antes de lanzar la revancha");
                    require(players().length()>=2,"Se necesitan al menos dos jugadores");
                    // Archives the frozen result, or a freshly built one if none was frozen, as
                    // the newest of at most 5 history entries.
                    JSONObject finalResult=room.optJSONObject("result"); JSONArray history=room.optJSONArray("history"); if(history==null) history=new JSONArray(); history.put(finalResult==null?result():new JSONObject(finalResult.toString())); if(history.length()>5) history.remove(0); room.put("history",history);
                    // Bindings (session, device, alias, team, user code) survive. Combat state,
                    // stats and the request and shot records are reset as in newPlayer().
                    for(int i=0;i<players().length();i++){ JSONObject p=players().getJSONObject(i); p.put("doubleUntil",0).put("hp",config().getInt("lives")).put("shield", config().getBoolean("shieldEnabled")&&config().getBoolean("startingShield")?config().getInt("shieldCapacity"):0).put("score",0).put("stats",emptyStats()).put("protectedUntil",0).put("lastShot",0).put("lastShield",0).put("requests",new JSONObject()).put("requestOrder",new JSONArray()).put("shotIds",new JSONObject()).put("shotOrder",new JSONArray()); }
                    // The new round gets the full duration again and starts with no voice notes.
                    room.put("round", room.optInt("round",1)+1).put("remaining",config().getLong("duration")*1000L).put("voiceNotes",new JSONArray()); room.remove("result"); room.remove("finishReason"); beginRound(now); break;
                }
                case "release":
                    require(status.equals("LOBBY"),"Solo puedes liberar una PDA antes del inicio");
                    boolean found=false;
                    // Open rosters drop the player entirely. Fixed rosters keep the slot but clear
                    // its binding and request log, so another device can join with the same
                    // printed code.
                    for(int i=0;i<players().length();i++){JSONObject p=players().getJSONObject(i); if(p.getString("id").equals(playerId)){ if(room.optBoolean("openRoster")) players().remove(i); else p.put("session","").put("device","").put("requests",new JSONObject()).put("requestOrder",new JSONArray()); found=true; break; }}
                    require(found,"Jugador no encontrado"); break;
                default: throw new RuleError("Acción desconocida", 400);
            }
            event("CONTROL","Control de partida: "+action,null,null); save();
            // Audio of the previous round is deleted only after the save succeeds, using the note
            // ids from the pre-call snapshot because the room now has none.
            if(action.equals("rematch")){ JSONObject old=new JSONObject(rollback); JSONArray notes=old.optJSONArray("voiceNotes"); if(notes!=null) for(int i=0;i<notes.length();i++) voiceStorage.delete(old.getString("id")+"/"+notes.getJSONObject(i).getString("id")); }
            return view(null);
        } catch (Exception e) { room=new JSONObject(rollback); throw e; }
    }
    /**
     * Lists the codes to print for the room. A player's code is their user:n tag when present,
     * otherwise a QRA1 PLAYER code. Bases (except in ROYALE) and the shield station use printed
     * generic codes in open rosters but hidden-token QRA1 codes in fixed ones. DOMINATION zones
     * and numbered boxes are added when those features are active.
     */
    public synchronized JSONArray codes() throws Exception { JSONArray a=new JSONArray(); boolean open=current().optBoolean("openRoster"); for(int i=0;i<players().length();i++){JSONObject p=players().getJSONObject(i); a.put(new JSONObject().put("label",p.getString("alias")).put("team",team(p.getString("team")).getString("name")).put("type","PLAYER").put("value", p.optString("userCode", qr("PLAYER",p.getString("qr")))).put("playerId",p.getString("id")));} JSONArray t=teams(); for(int i=0;!GameModes.mode(room).equals("ROYALE")&&i<t.length();i++){ JSONObject to=t.getJSONObject(i); String tid=to.getString("id"); a.put(new JSONObject().put("label","Base "+to.getString("name")).put("team",to.getString("name")).put("type","BASE").put("value", open?to.optString("baseCode","base:"+tid):qr("BASE",room.getJSONObject("bases").getString(tid)))); } if(config().getBoolean("shieldEnabled")) a.put(new JSONObject().put("label","Estación de escudo").put("team","Neutral").put("type","SHIELD").put("value", open?"shield:1":qr("SHIELD",room.getString("supply")))); if(GameModes.mode(room).equals("DOMINATION")){ JSONArray zones=GameModes.state(room).getJSONArray("zones"); for(int i=0;i<zones.length();i++){ String code=zones.getJSONObject(i).getString("code"); a.put(new JSONObject().put("label","Dominar "+code).put("team","Neutral").put("type","BASE").put("value",code));} } if(config().optBoolean("boxEnabled")) for(int i=1;i<=config().getInt("boxCount");i++) a.put(new JSONObject().put("label","Caja sorpresa "+i).put("team","Neutral").put("type","BOX").put("value","box:"+i)); return a; }

    /**
     * Caller-specific snapshot: null gives the teacher view with all recent events, and a session
     * gives a player view with "me", filtered events and team voice notes. Changes made by tick()
     * here are not saved by this method.
     */
    public JSONObject view(String session) throws Exception {
        synchronized(this) {
            // While PAUSED, player timers are measured from pausedAt, so the displayed protection
            // and double-damage time stands still during a pause.
            tick(); JSONObject me=session==null?null:player(session); long now=clock.now(); if(me!=null) me.put("lastSeen",now); long reference=room.getString("status").equals("PAUSED")?room.getLong("pausedAt"):now;
            JSONArray players=new JSONArray(), events=new JSONArray(); JSONObject mine=null;
            // Only public fields are copied; qr, session, device and request logs stay out. online
            // means bound and seen within the last 5000 ms. "me" is matched by identity with the
            // object the session lookup returned.
            for(int i=0;i<players().length();i++){JSONObject p=players().getJSONObject(i), v=new JSONObject(); String[] keys={"id","alias","team","hp","shield","score"}; for(String k:keys) v.put(k,p.get(k)); JSONObject t=team(p.getString("team")); v.put("teamName",t.getString("name")).put("teamColor",t.getString("color")).put("userCode",p.optString("userCode","")).put("ready",!p.getString("session").isEmpty()); v.put("stats",safeStats(p)); JSONObject carried=GameModes.carried(room,p); v.put("carryingFlag", carried==null?"":carried.getString("team")).put("doubleDamageMs", Math.max(0,p.optLong("doubleUntil")-reference)); v.put("bound",!p.getString("session").isEmpty()).put("online",!p.getString("session").isEmpty()&&now-p.getLong("lastSeen")<5000).put("protectionMs",Math.max(0,p.getLong("protectedUntil")-reference)); players.put(v); if(me==p) mine=v;}
            // Of the last 30 events, a player sees those naming them as actor or target plus
            // GLOBAL_*, CONTROL and FINISHED; the teacher sees all 30. The events are copies, so
            // callers cannot edit the log.
            JSONArray source=room.getJSONArray("events"); for(int i=Math.max(0,source.length()-30); i<source.length(); i++){JSONObject e=source.getJSONObject(i); if(me==null||e.getString("actor").equals(me.getString("id"))||e.getString("target").equals(me.getString("id"))||e.getString("type").startsWith("GLOBAL_")||e.getString("type").equals("CONTROL")||e.getString("type").equals("FINISHED")) events.put(new JSONObject(e.toString()));}
            // Voice notes go only to players, only for their own team and the current round, and
            // never in ROYALE.
            JSONArray notes=new JSONArray(); JSONArray allNotes=room.optJSONArray("voiceNotes"); if(!GameModes.mode(room).equals("ROYALE")&&me!=null&&allNotes!=null) for(int i=0;i<allNotes.length();i++){JSONObject n=allNotes.getJSONObject(i); if(n.getString("team").equals(me.getString("team"))&&n.optInt("round")==room.optInt("round",1)) notes.put(new JSONObject(n.toString()));}
            // remainingMs counts down live only while RUNNING. In other statuses the stored
            // remaining is shown: the full duration in LOBBY and COUNTDOWN, frozen while PAUSED,
            // and 0 once FINISHED.
            return new JSONObject().put("mode",GameModes.mode(room)).put("objectives",GameModes.publicState(room)).put("voiceNotes",notes).put("round",room.optInt("round",1)).put("countdownMs",room.getString("status").equals("COUNTDOWN")?Math.max(0,room.optLong("startAt")-now):0).put("startAt",room.optLong("startAt",0)).put("result",room.optJSONObject("result")==null?JSONObject.NULL:new JSONObject(room.getJSONObject("result").toString())).put("teams",teams()).put("openRoster",room.optBoolean("openRoster")).put("revision",room.optLong("revision",0)).put("serverNow",now).put("id",room.getString("id")).put("name",room.getString("name")).put("status",room.getString("status")).put("remainingMs",room.getString("status").equals("RUNNING")?Math.max(0,room.getLong("endAt")-now):room.getLong("remaining")).put("config",new JSONObject(config().toString())).put("players",players).put("me",mine==null?JSONObject.NULL:mine).put("events",events);
        }
    }
    /**
     * Device requests for room id. Changes are saved after the route succeeds. On failure the room
     * reverts and audio written in this call is removed, and displaced notes' audio is deleted
     * only after the save.
     */
    public synchronized JSONObject api(String id, String route, String session, JSONObject body) throws Exception {
        // A wrong room id fails with 400 before anything is changed.
        require(current().getString("id").equals(id),"Sala no encontrada"); String backup=room.toString();
        // voice records a note whose audio was written in this call, so it can be removed if a
        // later step fails. evictedVoice holds displaced note ids until the save has succeeded.
        String voice=null; JSONArray evictedVoice=null;
        try{JSONObject response; switch(route){
            // connect and state answer without saving
            case"connect": invitation(body.optString("invite")); tick(); String selected=body.optString("team",""); if(!selected.isEmpty()) team(selected); return new JSONObject().put("mode",GameModes.mode(room)).put("schema",room.optBoolean("openRoster")?3:2).put("teams",teams()).put("selectedTeam",selected).put("id",id).put("name",room.getString("name")).put("status",room.getString("status"));
            // A userCode in the body selects the open-roster join; otherwise the fixed-roster QR
            // binding is used.
            case"join": response=body.has("userCode")?joinGeneric(body):join(body); break;
            case"profile": response=profile(player(session),body); break;
            // Allowed only in an open-roster lobby; the player is removed by identity with the
            // session's own object.
            case"leave":{JSONObject p=player(session); require(room.getString("status").equals("LOBBY")&&room.optBoolean("openRoster"),"Solo puedes salir libremente antes de comenzar"); for(int i=0;i<players().length();i++) if(players().getJSONObject(i)==p){players().remove(i);break;} event("LEFT",p.getString("alias")+" ha salido",null,null); response=new JSONObject().put("ok",true); break;}
            // A missing session becomes "", so player() rejects it with 401 instead of returning
            // the teacher view.
            case"state": return view(session==null?"":session);
            case"scan": response=scan(player(session),body); break;
            // Records a fired shot before any target is scanned, so misses count toward shots. The
            // shooter must be alive and unprotected, in a RUNNING round with the same round
            // number.
            case"shot":{JSONObject p=player(session); tick(); require(currentRound(body),"Este disparo pertenece a otra ronda"); require(room.getString("status").equals("RUNNING")&&p.getInt("hp")>0&&p.getLong("protectedUntil")<=clock.now(),"El bláster no está activo"); countShot(p,body.getString("requestId")); response=new JSONObject().put("ok",true); break;}
            // The internal _created and _evicted markers are stripped before the response reaches
            // the device.
            case"voice": response=sendVoice(player(session),body); if(response.optBoolean("_created")) voice=response.getJSONObject("note").getString("id"); response.remove("_created"); evictedVoice=response.optJSONArray("_evicted"); response.remove("_evicted"); break;
            default: throw new RuleError("Ruta no encontrada",404);
        } save(); if(evictedVoice!=null) for(int i=0;i<evictedVoice.length();i++) voiceStorage.delete(id+"/"+evictedVoice.getString(i)); return response; }catch(Exception e){ if(voice!=null) voiceStorage.delete(id+"/"+voice); room=new JSONObject(backup); throw e; }
    }
    /**
     * Open-roster join or rejoin in the lobby. The same device with the same attempt id, tag,
     * alias and team gets its existing session back, so a retried request returns the same player.
     * Any other reuse of that device, tag or alias is a 409.
     */
    private JSONObject joinGeneric(JSONObject body) throws Exception {
        invitation(body.optString("invite")); require(room.optBoolean("openRoster"),"La maestra debe crear una partida nueva con el flujo de equipos y etiquetas user:n"); require(room.getString("status").equals("LOBBY"),"La partida ya ha comenzado; espera a la siguiente ronda");
        // In ROYALE every player is put in T1, whatever team was sent.
        String code=GenericCodes.user(body.optString("userCode")), alias=body.optString("alias").trim(), team=body.optString("team"), device=body.optString("device"), attempt=body.optString("attempt"); if(GameModes.mode(room).equals("ROYALE")) team="T1";
        // GenericCodes.user returns null for text that is not a user tag, which is refused here.
        require(code!=null,"Escanea tu etiqueta personal, por ejemplo user:23"); require(!alias.isEmpty()&&alias.length()<=24,"Escribe tu nombre, de 1 a 24 caracteres"); team(team); require(device.length()>=8&&device.length()<=100,"Dispositivo incorrecto"); require(attempt.matches("[A-Za-z0-9_-]{16,100}"),"Registro de unión incorrecto");
        for(int i=0;i<players().length();i++){JSONObject p=players().getJSONObject(i);
            // For each player the device check comes first, so a retry finds its own record before
            // the tag and alias checks would flag it.
            if(p.getString("device").equals(device)){ if(!equal(p.optString("joinAttempt"),attempt)||!p.optString("userCode").equals(code)||!p.getString("alias").equals(alias)||!p.getString("team").equals(team)) throw new RuleError("Esta PDA ya tiene un jugador en la sala. Vuelve a la sala o pide a la maestra que lo retire",409); return new JSONObject().put("session",p.getString("session")).put("playerId",p.getString("id")); }
            if(p.optString("userCode").equals(code)) throw new RuleError("Esa etiqueta ya está vinculada a otro jugador. Escanea tu propia etiqueta",409);
            if(p.getString("alias").equalsIgnoreCase(alias)) throw new RuleError("Ese nombre ya está en uso. Elige otro",409);
        }
        // The player limit is checked after the duplicate scan, so a retry still gets its session
        // when the room is full.
        require(players().length()<32,"La sala está completa");
        // The player gets a session at once, so open-roster players count as bound for the start
        // check in control().
        JSONObject p=newPlayer(alias,team,config()).put("userCode",code).put("device",device).put("session",token()).put("joinAttempt",attempt).put("lastSeen",clock.now()); players().put(p); event("JOINED",alias+" se ha unido",p.getString("id"),null); return new JSONObject().put("session",p.getString("session")).put("playerId",p.getString("id"));
    }
    /**
     * Renames or moves a player in the lobby. Alias uniqueness ignores case and skips the player
     * itself, so changing only capitalization is allowed; in ROYALE the team stays T1.
     */
    private JSONObject profile(JSONObject p,JSONObject b) throws Exception { require(room.getString("status").equals("LOBBY"),"El nombre y el equipo se eligen antes de comenzar"); String alias=b.optString("alias").trim(), team=b.optString("team"); if(GameModes.mode(room).equals("ROYALE")) team="T1"; require(!alias.isEmpty()&&alias.length()<=24,"Escribe un nombre de 1 a 24 caracteres"); team(team); for(int i=0;i<players().length();i++){JSONObject o=players().getJSONObject(i); if(o!=p&&o.getString("alias").equalsIgnoreCase(alias)) throw new RuleError("Ese nombre ya está en uso",409);} p.put("alias",alias).put("team",team); event("PROFILE",alias+" ha actualizado su perfil",p.getString("id"),null); return new JSONObject().put("ok",true); }
    /**
     * Fixed-roster binding: the scanned text must equal a player's full QRA1 PLAYER code. One
     * device can hold one player and one player one device; releasing through control() frees the
     * slot. No event is logged.
     */
    private JSONObject join(JSONObject body) throws Exception { invitation(body.optString("invite")); require(room.getString("status").equals("LOBBY"),"La vinculación se realiza antes de iniciar la partida"); String device=body.getString("device"); require(device.length()>=8&&device.length()<=100,"Dispositivo incorrecto"); JSONObject found=null; for(int i=0;i<players().length();i++){JSONObject p=players().getJSONObject(i); if(p.getString("device").equals(device)) throw new RuleError("Esta PDA ya tiene un jugador",409); if(qr("PLAYER",p.getString("qr")).equals(body.getString("qr"))) found=p;} require(found!=null,"Escanea un QR de jugador de esta sala"); if(!found.getString("session").isEmpty()) throw new RuleError("Jugador ya vinculado. Libera su PDA desde la maestra",409); found.put("device",device).put("session",token()).put("lastSeen",clock.now()); return new JSONObject().put("session",found.getString("session")).put("playerId",found.getString("id")); }
    /**
     * Stores a team voice note. Resending an existing id by its sender returns the stored note
     * without rewriting audio, and another player's id is rejected. Note ids are 36 characters of
     * lowercase hex and dashes, the length of a UUID string.
     */
    private JSONObject sendVoice(JSONObject p,JSONObject b) throws Exception { require(!GameModes.mode(room).equals("ROYALE"),"Battle royale no tiene canal de voz de equipo"); require(currentRound(b),"La nota pertenece a otra ronda"); require(!room.getString("status").equals("FINISHED"),"La ronda ya ha terminado"); String id=b.optString("id"); require(id.matches("[a-f0-9-]{36}"),"Nota de voz incorrecta"); JSONArray notes=room.optJSONArray("voiceNotes"); if(notes==null){notes=new JSONArray(); room.put("voiceNotes",notes);} for(int i=0;i<notes.length();i++){JSONObject note=notes.getJSONObject(i); if(note.getString("id").equals(id)){ require(note.getString("sender").equals(p.getString("id")),"Nota de otro jugador"); return new JSONObject().put("ok",true).put("note",new JSONObject(note.toString())); }}
        // 180000 Base64 characters decode to at most 135000 bytes, so the 131072-byte cap is the
        // tighter limit. The 32-byte minimum is checked first, so reading bytes 4..7 cannot run
        // past the end; those bytes must read "ftyp", the file-type box that opens ISO base media
        // files. Audio is written before the note joins the list. Each team keeps its newest 8
        // notes, and the oldest are evicted and returned for deletion after the save.
        long durationMs=b.optLong("durationMs"); require(durationMs>=500&&durationMs<=15000,"Graba una nota de entre medio segundo y quince segundos"); String audio=b.optString("audio"); require(audio.length()<=180000,"Nota de voz demasiado grande"); byte[] bytes; try{bytes=Base64.getDecoder().decode(audio);}catch(IllegalArgumentException e){throw new RuleError("Grabación incorrecta",400);} require(bytes.length>=32&&bytes.length<=131072&&new String(bytes,4,4,StandardCharsets.US_ASCII).equals("ftyp"),"Formato de grabación no válido"); String key=room.getString("id")+"/"+id; voiceStorage.write(key,bytes); JSONObject note=new JSONObject().put("id",id).put("sender",p.getString("id")).put("senderName",p.getString("alias")).put("team",p.getString("team")).put("round",room.optInt("round",1)).put("at",clock.now()).put("durationMs",durationMs); notes.put(note); JSONArray evicted=new JSONArray(); int count=0; for(int i=0;i<notes.length();i++) if(notes.getJSONObject(i).getString("team").equals(p.getString("team"))) count++; while(count>8){ for(int i=0;i<notes.length();i++) if(notes.getJSONObject(i).getString("team").equals(p.getString("team"))){ evicted.put(notes.getJSONObject(i).getString("id")); notes.remove(i); count--; break; } } return new JSONObject().put("ok",true).put("note",new JSONObject(note.toString())).put("_created",true).put("_evicted",evicted); }
    /**
     * Returns audio only to players of the note's team in the current round, otherwise 403; an
     * unknown or evicted note gets a 404.
     */
    public synchronized byte[] voiceBytes(String id,String session,String noteId) throws Exception { require(current().getString("id").equals(id),"Sala no encontrada"); require(!GameModes.mode(room).equals("ROYALE"),"Battle royale no tiene canal de voz de equipo"); JSONObject p=player(session); JSONArray notes=room.optJSONArray("voiceNotes"); if(notes!=null) for(int i=0;i<notes.length();i++){JSONObject n=notes.getJSONObject(i); if(n.getString("id").equals(noteId)){ if(!n.getString("team").equals(p.getString("team"))||n.optInt("round")!=room.optInt("round",1)) throw new RuleError("Esta nota es de otro equipo o ronda",403); return voiceStorage.read(id+"/"+noteId); }} throw new RuleError("La nota de voz ya no está disponible",404); }
    /**
     * Caches the outcome under the request id so that a retried scan replays it; each player keeps
     * the newest 500.
     */
    private JSONObject remember(JSONObject p,String request,boolean ok,String message,String effect) throws Exception { JSONObject r=new JSONObject().put("ok",ok).put("message",message).put("effect",effect); p.getJSONObject("requests").put(request,r); JSONArray order=p.getJSONArray("requestOrder"); order.put(request); if(order.length()>500) p.getJSONObject("requests").remove(order.remove(0).toString()); return r; }
    /**
     * Refusals are cached too, so a retry gets the same refusal even if conditions have since
     * changed.
     */
    private JSONObject reject(JSONObject p,String request,String msg) throws Exception { return remember(p,request,false,msg,"INVALID"); }
    /**
     * Resolves one QR read by a player, remembering the outcome per request id so that a retry
     * replays the first answer. Boxes and mode bases go to GameModes first. Other text is then
     * decoded to a type and value and handled as a respawn, a shield pickup or a shot.
     */
    private JSONObject scan(JSONObject p,JSONObject b) throws Exception {
        // Malformed requests throw instead of being remembered, so they are not cached.
        String requestId=b.getString("requestId"), qr=b.getString("qr"); require(requestId.matches("[\\w-]{8,80}")&&qr.length()<=300,"Lectura incorrecta");
        // The replay happens before tick(), so a retry gets the same answer even after the round
        // has changed.
        JSONObject old=p.getJSONObject("requests"); if(old.has(requestId)) return new JSONObject(old.getJSONObject(requestId).toString()); tick(); long now=clock.now(); p.put("lastSeen",now);
        if(!currentRound(b)) return reject(p,requestId,"Este disparo pertenece a la ronda anterior");
        if(!room.getString("status").equals("RUNNING")) return reject(p,requestId,"La partida no está activa");
        // Box codes are settled entirely by GameModes.box, which also receives the shared random
        // source.
        String boxCode=GameModes.boxCode(qr); if(boxCode!=null){ JSONObject r=GameModes.box(room,p,boxCode,now,random); return remember(p,requestId,r.getBoolean("ok"),r.getString("message"),r.getString("effect")); }
        // A base code that GameModes handles (non-null result) ends the request here; null falls
        // through to the decoding below.
        String capturedBase=GenericCodes.base(qr); if(capturedBase!=null){ JSONObject r=GameModes.base(room,p,capturedBase,now,modeSink); if(r!=null) return remember(p,requestId,r.getBoolean("ok"),r.getString("message"),r.getString("effect")); }
        // Decoding yields a type and value. A user tag names a player, a printed team base becomes
        // that team's hidden base token, "shield:1" becomes the supply token, and anything else
        // must be a QRA1 code of this room. From here on, open and fixed codes are checked the
        // same way.
        String userCode=GenericCodes.user(qr), baseTeam=GenericCodes.baseTeam(qr); String type,value;
        if(userCode!=null){type="PLAYER";value=userCode;}
        else if(baseTeam!=null){ type="BASE"; value=""; String qrBase=GenericCodes.base(qr); JSONArray teams=teams(); JSONObject bases=room.getJSONObject("bases"); for(int i=0;i<teams.length();i++){JSONObject t=teams.getJSONObject(i); if(t.optString("baseCode","base:"+t.getString("id")).equals(qrBase==null?qr:qrBase)) value=bases.optString(t.getString("id"),"");} if(value.isEmpty()) return reject(p,requestId,"Esta base no está asignada a ningún equipo de la partida"); }
        else if(qr.equals("shield:1")){type="SHIELD";value=room.getString("supply");}
        else { String[] parts=qr.split(":",-1); if(parts.length!=4||!parts[0].equals("QRA1")||!parts[1].equals(room.getString("id"))) return reject(p,requestId,"QR ajeno a esta partida"); type=parts[2]; value=parts[3]; }
        JSONObject c=config(); String pid=p.getString("id");
        // Respawn is allowed only at the player's own team base and only when eliminated. hp
        // returns to full, the shield refills only with respawnShield, and protection lasts
        // respawnProtection seconds, so 5 gives now+5000.
        if(type.equals("BASE")){ if(!equal(value,room.getJSONObject("bases").getString(p.getString("team")))) return reject(p,requestId,"Esta no es tu base"); if(p.getInt("hp")>0) return reject(p,requestId,"Todavía estás en juego"); p.put("hp",c.getInt("lives")).put("shield",c.getBoolean("shieldEnabled")&&c.getBoolean("respawnShield")?c.getInt("shieldCapacity"):0).put("protectedUntil",now+c.getLong("respawnProtection")*1000); inc(p,"revives"); event("RESTORED","Sistema restaurado",null,pid); return remember(p,requestId,true,"Sistema restaurado. Vuelve a la arena","RESTORED"); }
        // An eliminated player can do nothing but respawn, and protection from a respawn or a hit
        // also blocks shooting and shield pickups.
        if(p.getInt("hp")<=0) return reject(p,requestId,"Estás eliminado. Vuelve a tu base");
        if(p.getLong("protectedUntil")>now) return reject(p,requestId,"Protección activa. Espera para disparar");
        // A shield pickup needs shields enabled, the station token, an empty shield and
        // shieldCooldown elapsed since the last pickup. lastShield 0 means no pickup yet, so the
        // first one is not delayed.
        if(type.equals("SHIELD")){ if(!c.getBoolean("shieldEnabled")||!equal(value,room.getString("supply"))) return reject(p,requestId,"Escudo no válido"); if(p.getInt("shield")>0) return reject(p,requestId,"Ya tienes escudo"); if(p.getLong("lastShield")!=0&&now-p.getLong("lastShield")<c.getLong("shieldCooldown")*1000) return reject(p,requestId,"La estación está recargando para ti"); p.put("shield",c.getInt("shieldCapacity")).put("lastShield",now); inc(p,"shieldsCollected"); event("SHIELD","Escudo equipado",null,pid); return remember(p,requestId,true,"Escudo equipado","SHIELD"); }
        if(!type.equals("PLAYER")) return reject(p,requestId,"Tipo de QR desconocido");
        // The shot is counted before the target checks, so shots at teammates, protected or
        // unknown targets still lower accuracy. A shot id already marked as a hit is refused.
        String shotId=b.optString("shotId",requestId); countShot(p,shotId); if(p.getJSONObject("shotIds").optBoolean(shotId)) return reject(p,requestId,"Este disparo ya ha sido resuelto");
        // Targets are matched by user tag for generic codes, otherwise by constant-time comparison
        // with each player's QR token.
        JSONObject target=null; for(int i=0;i<players().length();i++){JSONObject o=players().getJSONObject(i); if(userCode!=null?userCode.equals(o.optString("userCode")):equal(value,o.getString("qr"))) target=o;}
        if(target==null) return reject(p,requestId,"Jugador desconocido"); if(target==p) return reject(p,requestId,"No puedes dispararte"); if(target.getString("session").isEmpty()) return reject(p,requestId,"El rival no tiene PDA"); if(!GameModes.mode(room).equals("ROYALE")&&!c.getBoolean("friendlyFire")&&p.getString("team").equals(target.getString("team"))) return reject(p,requestId,"Es de tu equipo");
        // The shooter's cooldown is checked last, and lastShot is set only on a hit, so refused
        // scans do not start a cooldown.
        if(target.getInt("hp")<=0) return reject(p,requestId,"El rival ya está eliminado"); if(target.getLong("protectedUntil")>now) return reject(p,requestId,"El rival está protegido"); if(p.getLong("lastShot")!=0&&now-p.getLong("lastShot")<c.getLong("shotCooldown")*1000) return reject(p,requestId,"Tu bláster está recargando");
        // A hit gives +100 score and protects the target for hitProtection seconds. A shield takes
        // the hit instead of hp; otherwise damage is 2 while the shooter's doubleUntil is ahead of
        // now, else 1, clamped at 0, so hp 3 with double damage becomes 1 and hp 1 becomes 0.
        // Reaching 0 counts a kill and a death and notifies GameModes, and the event records the
        // hp before and after.
        p.getJSONObject("shotIds").put(shotId,true); inc(p,"hits"); inc(target,"receivedHits"); p.put("lastShot",now).put("score",p.getInt("score")+100); target.put("protectedUntil",c.getLong("hitProtection")*1000+now); int oldHp=target.getInt("hp"); boolean shieldAbsorbed=target.getInt("shield")>0; if(shieldAbsorbed){target.put("shield",target.getInt("shield")-1);inc(target,"shieldBlocks");} else target.put("hp",Math.max(0,target.getInt("hp")-(p.optLong("doubleUntil")>now?2:1))); if(target.getInt("hp")==0){inc(p,"kills");inc(target,"deaths");GameModes.death(room,target,now,modeSink);} String evt=target.getInt("hp")==0?"ELIMINATED":shieldAbsorbed?"SHIELD_HIT":"HIT"; event(evt,p.getString("alias")+" alcanza a "+target.getString("alias"),pid,target.getString("id")).put("damage",oldHp-target.getInt("hp")).put("hpBefore",oldHp).put("hpAfter",target.getInt("hp")).put("shieldLoss",shieldAbsorbed?1:0); GameModes.afterHit(room,modeSink); return remember(p,requestId,true,evt.equals("ELIMINATED")?target.getString("alias")+" eliminado":!shieldAbsorbed?"Impacto a "+target.getString("alias"):"Escudo de "+target.getString("alias")+" alcanzado",evt);
    }
}
