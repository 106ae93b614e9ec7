/*
 * Drives LocalGame directly, with no server. create builds a fresh game whose clock is read from
 * the now field and whose save callback keeps the last JSON in saved; helpers then join players,
 * scan codes through the api entry point and read views. Time moves only when a test adds to now,
 * so countdowns, cooldowns, protection and timers are checked by stepping the clock exactly.
 * Refusals come back either as a message in the scan answer or as a RuleError caught by refusal.
 * Calling create again inside a test replaces game and room and discards the earlier round.
 */
package app.weldarix.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The rules of LocalGame and GameModes that the master's API serves (J16). */
public class GameRulesTest {
    /**
     * Like Runnable but allowed to throw checked exceptions, so lambdas that call game.control can
     * be passed to refusal.
     */
    interface Action { void run() throws Exception; }

    /**
     * Virtual clock in milliseconds, read by the game through the supplier given in create; only
     * the tests change it.
     */
    long now = 1_000_000;
    /**
     * Last JSON handed to the game's save callback; persistence tests build a new LocalGame from
     * it.
     */
    String saved;
    LocalGame game;
    String room;

    void create(String mode, String config, String... teamNames) throws Exception {
        // A null first argument starts with no saved state.
        game = new LocalGame(null, () -> now, json -> saved = json);
        JSONArray teams = new JSONArray(); String[] colors = {"#34B6FF", "#FF984D", "#A68AFF"};
        // Team i gets id T(i+1), the colour at index i and base code base:(i+1), so at most three
        // names fit the colours array.
        for (int i = 0; i < teamNames.length; i++) teams.put(new JSONObject().put("id", "T" + (i + 1)).put("name", teamNames[i]).put("color", colors[i]).put("baseCode", "base:" + (i + 1)));
        // The mode is written into the config object, so the config strings in the tests never
        // need to carry it.
        room = game.create(new JSONObject().put("name", "Prueba").put("teams", teams).put("config", new JSONObject(config).put("mode", mode))).getString("id");
    }

    void create(String mode, String config) throws Exception { create(mode, config, "Cometas", "Meteoros"); }

    String join(String alias, String team, int tag) throws Exception {
        // Same fields as ArenaHarness.join, but sent through game.api with an empty session,
        // because the player has none yet.
        return game.api(room, "join", "", new JSONObject().put("invite", game.invite()).put("userCode", "user:" + tag).put("alias", alias)
                .put("team", team).put("device", "device-" + alias).put("attempt", "attempt-" + alias + "-00000000")).getString("session");
    }

    JSONObject scan(String session, String qr) throws Exception {
        // Each scan gets a fresh random requestId.
        return game.api(room, "scan", session, new JSONObject().put("qr", qr).put("requestId", UUID.randomUUID().toString()));
    }

    JSONObject me(String session) throws Exception { return game.view(session).getJSONObject("me"); }

    /**
     * start enters the countdown, and advancing 10 s then checkpointing moves the round to
     * RUNNING, which is asserted so later scans are not refused as inactive.
     */
    void run() throws Exception { game.control("start", null); now += 10_000; game.checkpoint(); assertEquals("RUNNING", game.view(null).getString("status")); }

    static String refusal(Action action) throws Exception {
        // Only RuleError counts as a refusal: other exceptions propagate, and a normal return
        // fails the test.
        try { action.run(); } catch (LocalGame.RuleError error) { return error.getMessage(); }
        fail("expected a rule error"); return null;
    }

    @Test public void startNeedsEnoughBoundPlayersOnEnoughTeams() throws Exception {
        create("TEAMS", "{}");
        join("Ana", "T1", 1);
        // A single joined player is not enough to start.
        assertEquals("Espera a que se unan al menos dos jugadores", refusal(() -> game.control("start", null)));
        join("Bea", "T1", 2);
        // Two players on the same team are still refused, because players are needed on at least
        // two teams.
        assertEquals("Tiene que haber jugadores en al menos dos equipos", refusal(() -> game.control("start", null)));
        // With three teams, capture the flag needs players on every team, so two occupied teams
        // are refused.
        create("CTF", "{}", "Cometas", "Meteoros", "Nebulosas");
        join("Ana", "T1", 1); join("Bea", "T2", 2);
        assertEquals("Bandera: tiene que haber jugadores en todos los equipos", refusal(() -> game.control("start", null)));
        join("Cris", "T3", 3);
        assertEquals("COUNTDOWN", game.control("start", null).getString("status"));
        // A second start during the countdown is refused.
        assertEquals("La partida ya ha comenzado", refusal(() -> game.control("start", null)));
        now += 10_000;
        assertEquals("RUNNING", game.view(null).getString("status"));
    }

    @Test public void hitsCostLifeScorePointsAndEliminate() throws Exception {
        // Two lives and no protection or cooldown, so two back-to-back hits eliminate with no
        // waiting.
        create("TEAMS", "{\"lives\":2,\"hitProtection\":0,\"shotCooldown\":0}");
        String ana = join("Ana", "T1", 1), bea = join("Bea", "T2", 2); join("Cris", "T1", 3);
        // Before run() the round is not active, and the scan answers with a message instead of
        // throwing.
        assertEquals("La partida no está activa", scan(ana, "user:2").getString("message"));
        run();
        JSONObject hit = scan(ana, "user:2");
        assertEquals("HIT", hit.getString("effect")); assertEquals("Impacto a Bea", hit.getString("message"));
        // One hit takes the target from 2 to 1 hp and gives the shooter 100 points.
        assertEquals(1, me(bea).getInt("hp")); assertEquals(100, me(ana).getInt("score"));
        JSONObject out = scan(ana, "user:2");
        assertEquals("ELIMINATED", out.getString("effect")); assertEquals("Bea eliminado", out.getString("message")); assertEquals(0, me(bea).getInt("hp"));
        assertEquals("El rival ya está eliminado", scan(ana, "user:2").getString("message"));
        // Each refused scan returns a message: shooting oneself, then a teammate (tag 3 joined
        // T1), then a tag no player holds.
        assertEquals("No puedes dispararte", scan(ana, "user:1").getString("message"));
        assertEquals("Es de tu equipo", scan(ana, "user:3").getString("message"));
        assertEquals("Jugador desconocido", scan(ana, "user:9").getString("message"));
        // An eliminated player cannot shoot.
        assertEquals("Estás eliminado. Vuelve a tu base", scan(bea, "user:1").getString("message"));
    }

    @Test public void shieldsAbsorbHitsAndTheStationRecharges() throws Exception {
        // startingShield gives each player a shield at the start, so using the station first is
        // refused.
        create("TEAMS", "{\"startingShield\":true,\"hitProtection\":0,\"shotCooldown\":0,\"shieldCooldown\":60}");
        String ana = join("Ana", "T1", 1), bea = join("Bea", "T2", 2); run();
        assertEquals("Ya tienes escudo", scan(bea, "shield:1").getString("message"));
        JSONObject blocked = scan(ana, "user:2");
        assertEquals("SHIELD_HIT", blocked.getString("effect")); assertEquals("Escudo de Bea alcanzado", blocked.getString("message"));
        // A shielded hit costs the shield and no hp: the target keeps 3 hp, the default life count
        // in these tests.
        assertEquals(3, me(bea).getInt("hp")); assertEquals(0, me(bea).getInt("shield"));
        // The station refills one shield, and the next hit removes it again.
        assertEquals("SHIELD", scan(bea, "shield:1").getString("effect")); assertEquals(1, me(bea).getInt("shield"));
        scan(ana, "user:2");
        // The station cooldown is per player, counted from that player's last use.
        assertEquals("La estación está recargando para ti", scan(bea, "shield:1").getString("message"));
        // After exactly 60 000 ms the station serves the player again.
        now += 60_000;
        assertEquals("SHIELD", scan(bea, "shield:1").getString("effect"));
    }

    @Test public void protectionAndCooldownBlockShots() throws Exception {
        // Values are in seconds: 1 s of protection for the hit player and a 2 s shot cooldown for
        // the shooter.
        create("TEAMS", "{\"hitProtection\":1,\"shotCooldown\":2}");
        String ana = join("Ana", "T1", 1), bea = join("Bea", "T2", 2); run();
        assertEquals("HIT", scan(ana, "user:2").getString("effect"));
        assertEquals("El rival está protegido", scan(ana, "user:2").getString("message"));
        // The hit player is also blocked from shooting while protected.
        assertEquals("Protección activa. Espera para disparar", scan(bea, "user:1").getString("message"));
        now += 1000;
        // At 1 s the target's protection has ended but the shooter's 2 s cooldown has not, so the
        // refusal reason changes.
        assertEquals("Tu bláster está recargando", scan(ana, "user:2").getString("message"));
        now += 1000;
        // At 2 s both timers have lapsed.
        assertEquals("HIT", scan(ana, "user:2").getString("effect"));
    }

    @Test public void onlyAnEliminatedPlayerRestoresAtTheOwnBase() throws Exception {
        // One life, so a single hit eliminates; respawnProtection is in seconds and reads back as
        // 5000 ms after the restore.
        create("TEAMS", "{\"lives\":1,\"hitProtection\":0,\"respawnProtection\":5}");
        String ana = join("Ana", "T1", 1), bea = join("Bea", "T2", 2); run();
        // A base restores only eliminated players.
        assertEquals("Todavía estás en juego", scan(ana, "base:1").getString("message"));
        scan(ana, "user:2");
        // create gives base:1 to T1 and base:2 to T2, so the T2 player must use base:2.
        assertEquals("Esta no es tu base", scan(bea, "base:1").getString("message"));
        // A code that no team holds is refused with a different message.
        assertEquals("Esta base no está asignada a ningún equipo de la partida", scan(bea, "base:9").getString("message"));
        JSONObject back = scan(bea, "base:2");
        assertEquals("RESTORED", back.getString("effect")); assertEquals("Sistema restaurado. Vuelve a la arena", back.getString("message"));
        // The restore sets hp back to the configured single life.
        assertEquals(1, me(bea).getInt("hp")); assertEquals(5000, me(bea).getLong("protectionMs"));
    }

    @Test public void flagsAreTakenDeliveredDroppedAndReturned() throws Exception {
        // Two captures win, and a dropped flag goes home after 10 s.
        create("CTF", "{\"lives\":1,\"hitProtection\":0,\"shotCooldown\":0,\"captureGoal\":2,\"flagReturnSeconds\":10,\"returnOwnFlag\":true}");
        String ana = join("Ana", "T1", 1), bea = join("Bea", "T2", 2); run();
        // Scanning one's own base without carrying a flag only gives a hint.
        assertEquals("Recoge una bandera rival y tráela a esta base", scan(ana, "base:1").getString("message"));
        // Scanning the rival base takes its flag, and delivering it at one's own base scores 1 for
        // T1.
        assertEquals("FLAG_TAKEN", scan(ana, "base:2").getString("effect"));
        assertEquals("T2", me(ana).getString("carryingFlag"));
        assertEquals("FLAG_CAPTURE", scan(ana, "base:1").getString("effect"));
        assertEquals(1, game.view(null).getJSONObject("objectives").getJSONObject("scores").getInt("T1"));
        // The T1 player takes T2's flag again, and the T2 player takes T1's flag.
        scan(ana, "base:2"); scan(bea, "base:1");
        // While its own flag is out, a team cannot deliver the rival flag.
        assertEquals("Tu bandera está fuera. Recupérala antes de entregar la rival", scan(ana, "base:1").getString("message"));
        // With one life, hitting the carrier eliminates them and drops the flag: no carrier, and
        // the flag is not home.
        scan(bea, "user:1");
        assertEquals("", me(ana).getString("carryingFlag"));
        // Index 1 is T2's flag, the one that was dropped.
        JSONObject dropped = game.view(null).getJSONObject("objectives").getJSONArray("flags").getJSONObject(1);
        assertEquals(false, dropped.getBoolean("home")); assertEquals("", dropped.getString("carrier"));
        // 10 000 ms matches flagReturnSeconds, so the dropped flag is home again.
        now += 10_000;
        assertTrue(game.view(null).getJSONObject("objectives").getJSONArray("flags").getJSONObject(1).getBoolean("home"));
        // The T2 player still carries T1's flag from earlier and delivers it at base:2.
        assertEquals("FLAG_CAPTURE", scan(bea, "base:2").getString("effect"));
        assertEquals("FLAG_TAKEN", scan(bea, "base:1").getString("effect"));
        // The second T2 capture reaches the goal of 2, so the round finishes with T2 as winner.
        assertEquals("FLAG_CAPTURE", scan(bea, "base:2").getString("effect"));
        JSONObject view = game.view(null);
        assertEquals("FINISHED", view.getString("status")); assertEquals("Meta de banderas alcanzada", view.getJSONObject("result").getString("reason"));
        assertEquals("Meteoros", view.getJSONObject("result").getJSONObject("winners").getString("label"));
    }

    @Test public void dominatedZonesScoreEachIntervalUntilTheGoal() throws Exception {
        // Interval 5 s, 50 points per interval and a goal of 100, so two full intervals win.
        create("DOMINATION", "{\"dominationInterval\":5,\"dominationPoints\":50,\"dominationGoal\":100}");
        String ana = join("Ana", "T1", 1); join("Bea", "T2", 2); run();
        // base:34 works as a zone even though no team holds that code.
        JSONObject captured = scan(ana, "base:34");
        assertEquals("ZONE_CAPTURE", captured.getString("effect"));
        assertEquals("Tu equipo ya controla esta base", scan(ana, "base:34").getString("message"));
        // One millisecond short of the interval gives no points, so points fall only on the full 5
        // 000 ms boundary.
        now += 4_999;
        assertEquals(0, game.view(null).getJSONObject("objectives").getJSONObject("scores").getInt("T1"));
        now += 1;
        assertEquals(50, game.view(null).getJSONObject("objectives").getJSONObject("scores").getInt("T1"));
        // The second interval brings T1 to 100, the goal.
        now += 5_000;
        JSONObject view = game.view(null);
        assertEquals("FINISHED", view.getString("status")); assertEquals("Meta de dominación alcanzada", view.getJSONObject("result").getString("reason"));
        // A saved room whose teams keep the default base codes still gets its zones.
        JSONObject file = new JSONObject(saved), stored = file.getJSONObject("room"); stored.remove("objectives");
        // Both objectives and each team's baseCode are removed, so the two zones counted below
        // must be rebuilt when the room loads.
        for (int i = 0; i < 2; i++) stored.getJSONArray("teams").getJSONObject(i).remove("baseCode");
        assertEquals(2, new LocalGame(file.toString(), () -> now, json -> { }).view(null).getJSONObject("objectives").getJSONArray("zones").length());
    }

    @Test public void boxesGiveOnlyUsefulPrizesAndRecharge() throws Exception {
        // Two boxes, so box:3 is outside the round; shield and double prizes are off, healing adds
        // 1, and each box recharges for 30 s.
        create("TEAMS", "{\"hitProtection\":0,\"shotCooldown\":0,\"boxEnabled\":true,\"boxCount\":2,\"boxShield\":false,\"boxDouble\":false,\"boxHeal\":1,\"boxCooldown\":30}");
        String ana = join("Ana", "T1", 1), bea = join("Bea", "T2", 2); run();
        // At full health the only enabled prize is useless, so the box gives nothing.
        assertEquals("No necesitas ninguno de los premios habilitados. Vuelve más tarde", scan(ana, "box:1").getString("message"));
        assertEquals("Esta caja no está incluida en la partida", scan(ana, "box:3").getString("message"));
        // This hit drops the T1 player to 2 hp, so healing now applies.
        scan(bea, "user:1");
        JSONObject healed = scan(ana, "box:1");
        // 2 + 1 = 3 hp.
        assertEquals("BOX_HEAL", healed.getString("effect")); assertEquals("¡Caja sorpresa! +1 de vida", healed.getString("message")); assertEquals(3, me(ana).getInt("hp"));
        scan(bea, "user:1");
        // The same box within 30 s is refused with its recharge time.
        assertEquals("Esta caja recarga · 30 s", scan(ana, "box:1").getString("message"));
        // Second round with only double damage left enabled, lasting 20 s.
        create("TEAMS", "{\"hitProtection\":0,\"boxEnabled\":true,\"boxShield\":false,\"boxHealing\":false,\"doubleDamageSeconds\":20}");
        ana = join("Ana", "T1", 1); bea = join("Bea", "T2", 2); run();
        assertEquals("BOX_DOUBLE", scan(ana, "box:1").getString("effect"));
        scan(ana, "user:2");
        // A doubled hit takes the target from 3 to 1 hp.
        assertEquals(1, me(bea).getInt("hp"));
    }

    @Test public void battleRoyaleEndsWithTheLastSurvivor() throws Exception {
        create("ROYALE", "{\"lives\":1,\"hitProtection\":0,\"shotCooldown\":0}");
        // Battle royale overrides the chosen team: the player who asked for T2 is placed in T1,
        // and players in the same team can still shoot each other.
        String ana = join("Ana", "T2", 1); join("Bea", "T1", 2); join("Cris", "T1", 3); run();
        assertEquals("T1", me(ana).getString("team"));
        scan(ana, "user:2");
        // With one of two rivals eliminated, the round keeps running.
        assertEquals("RUNNING", game.view(null).getString("status"));
        assertEquals("Battle royale: no hay reaparición. Espera al resumen o la revancha.", scan(ana, "base:1").getString("message"));
        scan(ana, "user:3");
        JSONObject result = game.view(null).getJSONObject("result");
        assertEquals("Último superviviente", result.getString("reason"));
        // The winner is a player, not a team.
        assertEquals("PLAYER", result.getJSONObject("winners").getString("kind")); assertEquals("Ana", result.getJSONObject("winners").getString("label"));
    }

    @Test public void rematchStartsAFreshRoundWithTheSamePlayers() throws Exception {
        create("TEAMS", "{\"hitProtection\":0}");
        String ana = join("Ana", "T1", 1), bea = join("Bea", "T2", 2); run();
        // A rematch is refused while the round is still running.
        assertEquals("Finaliza la ronda antes de lanzar la revancha", refusal(() -> game.control("rematch", null)));
        scan(ana, "user:2");
        game.control("finish", null);
        assertEquals("Finalizada por la maestra", game.view(null).getJSONObject("result").getString("reason"));
        JSONObject next = game.control("rematch", null);
        assertEquals("COUNTDOWN", next.getString("status")); assertEquals(2, next.getInt("round"));
        // The new round resets hp to 3 and scores to 0 and keeps both players.
        assertEquals(3, me(bea).getInt("hp")); assertEquals(0, me(ana).getInt("score"));
        assertEquals(2, next.getJSONArray("players").length());
        // A scan tagged with round 1 is refused once round 2 has begun.
        assertEquals("Este disparo pertenece a la ronda anterior", game.api(room, "scan", ana, new JSONObject().put("qr", "user:2").put("requestId", UUID.randomUUID().toString()).put("round", 1)).getString("message"));
    }

    @Test public void pauseFreezesTheClockAndResumeShiftsTimers() throws Exception {
        // 5 s protection and a 600 s round, which is 600 000 ms.
        create("TEAMS", "{\"hitProtection\":5,\"duration\":600}");
        String ana = join("Ana", "T1", 1), bea = join("Bea", "T2", 2); run();
        scan(ana, "user:2");
        now += 100_000;
        JSONObject paused = game.control("pause", null);
        // 100 000 ms after running began: 600 000 - 100 000 = 500 000 remaining.
        assertEquals("PAUSED", paused.getString("status")); assertEquals(500_000, paused.getLong("remainingMs"));
        assertEquals("La partida no está activa", scan(bea, "user:1").getString("message"));
        now += 60_000;
        // The 60 s spent paused does not reduce the time remaining.
        assertEquals(500_000, game.view(null).getLong("remainingMs"));
        // The first resume succeeds and the second throws, which refusal catches.
        assertEquals("La partida no está en pausa", refusal(() -> { game.control("resume", null); game.control("resume", null); }));
        // Resuming restores the same remaining time, because now has not moved since.
        assertEquals(500_000, game.view(null).getLong("remainingMs"));
        assertEquals("RUNNING", game.view(null).getString("status"));
    }

    @Test public void aSavedRunningRoundComesBackPausedWithItsPlayers() throws Exception {
        create("TEAMS", "{\"duration\":600}");
        join("Ana", "T1", 1); join("Bea", "T2", 2); run();
        // The checkpoint 20 s into the round writes the state into saved.
        now += 20_000; game.checkpoint();
        // These 300 s pass after the last save and are never recorded.
        now += 300_000;
        LocalGame reloaded = new LocalGame(saved, () -> now, json -> saved = json);
        JSONObject view = reloaded.view(null);
        // The reload comes back PAUSED with 600 000 - 20 000 = 580 000 ms left, so time after the
        // last save is not counted.
        assertEquals("PAUSED", view.getString("status")); assertEquals(580_000, view.getLong("remainingMs"));
        assertEquals(2, view.getJSONArray("players").length());
        reloaded.control("resume", null);
        assertEquals("RUNNING", reloaded.view(null).getString("status"));
    }
}
