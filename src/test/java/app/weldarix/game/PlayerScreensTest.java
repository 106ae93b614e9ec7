/*
 * Tests the screens a registered player sees by pushing views of a real LocalGame into the
 * activity, with the game also served over loopback for the activity's own requests. Time comes
 * from the field now, so the countdown and the timer move only when a test moves them. Setup
 * creates a two-team room with no hit protection and no shot cooldown, joins Ana and Bea, and
 * stores Ana's session in preferences so launch opens straight onto her waiting room. state() must
 * follow every game change, because the screens only update from receiveState.
 */
package app.weldarix.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The screens of a registered player, driven by states of a real LocalGame served on loopback (J4 to J7). */
public class PlayerScreensTest extends ArenaHarness {
    /**
     * Virtual milliseconds read by the game's clock supplier, so tests add to it to move time
     * forward.
     */
    long now = 1_000_000;
    LocalGame game;
    LocalHttpServer server;
    String room, ana, bea;

    /**
     * Joins directly through the game API with tag N as code "user:N" and returns the new session
     * token.
     */
    String member(String alias, String team, int tag) throws Exception {
        return game.api(room, "join", "", new JSONObject().put("invite", game.invite()).put("userCode", "user:" + tag).put("alias", alias).put("team", team)
                .put("device", "device-" + alias).put("attempt", "attempt-" + alias + "-00000000")).getString("session");
    }

    @Before public void enterTheRoom() throws Exception {
        game = new LocalGame(null, () -> now, json -> { });
        JSONArray teams = new JSONArray("[{\"id\":\"T1\",\"name\":\"Cometas\",\"color\":\"#34B6FF\"},{\"id\":\"T2\",\"name\":\"Meteoros\",\"color\":\"#FF984D\"}]");
        // Zero hit protection and zero shot cooldown let repeated shots in one test all count at
        // once.
        room = game.create(new JSONObject().put("name", "Prueba").put("teams", teams).put("config", new JSONObject().put("hitProtection", 0).put("shotCooldown", 0))).getString("id");
        // Port 8787 matches the server URL stored in preferences, and @After stops it so the next
        // test can bind the port again.
        server = new LocalHttpServer(8787, game); server.start(5000, false);
        ana = member("Ana", "T1", 1); bea = member("Bea", "T2", 2);
        RuntimeEnvironment.getApplication().getSharedPreferences("arena", 0).edit().putString("server", "http://127.0.0.1:8787").putString("room", room)
                .putString("session", ana).putString("invite", game.invite()).commit();
        launch();
        state();
    }

    @After public void stopServer() { server.stop(); }

    void state() throws Exception { activity.receiveState(game.view(ana)); idle(); }

    /**
     * The first state() shows the countdown, and 10 000 ms later the second one shows the game.
     */
    void running() throws Exception { game.control("start", null); state(); now += 10_000; state(); }

    JSONObject shoot(String session, String code) throws Exception {
        // A fresh requestId is sent with each scan.
        return game.api(room, "scan", session, new JSONObject().put("qr", code).put("requestId", UUID.randomUUID().toString()));
    }

    @Test public void waitingRoomListsTheRosterEditsMeAndLeavesTheRoom() throws Exception {
        assertEquals("WAITING", activity.screen);
        assertTrue(activity.waitingRoster.getText().toString().contains("Ana"));
        assertTrue(activity.waitingRoster.getText().toString().contains("Bea · Meteoros"));
        assertTrue(activity.waitingMe.getText().toString().contains("Ana · user:1"));
        click(tr(R.string.ui_editar_mi_nombre_o_equipo_6c24f));
        assertEquals("JOIN_NAME", activity.screen);
        field("Ana").setText("Anabel");
        click(tr(R.string.ui_guardar_y_volver_a_la_sala_5f120));
        await(() -> activity.screen.equals("WAITING") && activity.waitingMe.getText().toString().contains("Anabel"));
        click(tr(R.string.ui_salir_de_la_sala_de_espera_ee852));
        press(AlertDialog.BUTTON_POSITIVE);
        // Leaving is confirmed once the session is cleared, and the server then keeps only Bea.
        await(() -> activity.session.isEmpty());
        assertEquals("JOIN_SCAN", activity.screen);
        JSONArray players = game.view(null).getJSONArray("players");
        assertEquals(1, players.length()); assertEquals("Bea", players.getJSONObject(0).getString("alias"));
    }

    @Test public void countdownShowsTheCount() throws Exception {
        game.control("start", null); state();
        assertEquals("COUNTDOWN", activity.screen);
        assertEquals("10", activity.rounds.number.getText().toString());
        // A user code scanned during the countdown only shows a waiting notice.
        scan("user:2");
        assertTrue(shows(tr(R.string.ui_ya_estas_registrado_espera_a_que_la_maestra_c_34a95)));
    }

    @Test public void combatShowsLifeTimerScansHitsAndALostLink() throws Exception {
        running();
        assertEquals("GAME", activity.screen);
        assertEquals(tr(R.string.ui_vida_17560) + "3/3", activity.health.getText().toString());
        // At the exact start time the timer reads 10:00.
        assertEquals("10:00", activity.timer.getText().toString());
        assertTrue(activity.fire.isEnabled());
        scan("user:2");
        await(() -> activity.feedback.getText().toString().equals(activity.message("Impacto a Bea")));
        assertEquals(2, game.view(bea).getJSONObject("me").getInt("hp"));
        shoot(bea, "user:1"); state();
        assertEquals(tr(R.string.ui_vida_17560) + "2/3", activity.health.getText().toString());
        assertEquals(2, activity.visuals.life.hp);
        // With the server stopped, one poll is enough to disable firing and show the reconnecting
        // notice.
        server.stop(); activity.poll(); idle();
        assertFalse(activity.fire.isEnabled());
        assertEquals(tr(R.string.ui_reconectando_tu_vida_se_conserva_en_la_maestr_85906), activity.subtitle.getText().toString());
        scan("user:2");
        // Shots tried while offline are blocked locally with feedback.
        assertEquals(tr(R.string.ui_sin_enlace_los_disparos_estan_bloqueados_ae3b2), activity.feedback.getText().toString());
        // A domination board whose zones arrive before any team still draws.
        ArenaArt.Objectives board = activity.visuals.objectives; board.layout(0, 0, 600, 400);
        board.state(new JSONObject().put("mode", "DOMINATION").put("teams", new JSONArray())
                .put("objectives", new JSONObject().put("zones", new JSONArray().put(new JSONObject().put("code", "base:34").put("owner", "")))));
        // The draw must complete without failing even though the zone's empty owner matches no
        // team.
        board.draw(new Canvas(Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888)));
    }

    @Test public void resultsShowTheWinnerAndMedalsWithoutTheMastersRematch() throws Exception {
        running();
        // Three hits take Bea from 3 hp to zero, which gives Ana one kill with every shot landing,
        // so her accuracy shows as 100%.
        for (int i = 0; i < 3; i++) shoot(ana, "user:2");
        game.control("finish", null); state();
        assertEquals("RESULTS", activity.screen);
        assertTrue(shows(tr(R.string.ui_gana_ea731) + "COMETAS"));
        assertTrue(shows(activity.message("MÁS BAJAS") + " · Ana · " + activity.message("1 bajas")));
        assertTrue(shows(activity.message("PUNTERÍA") + " · Ana · 100%"));
        // A player's results screen has no rematch button, because that control belongs to the
        // master.
        assertTrue(buttons(tr(R.string.ui_lanzar_revancha_10_segundos_817a5)).isEmpty());
    }
}
