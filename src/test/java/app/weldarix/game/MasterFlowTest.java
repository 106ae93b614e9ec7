/*
 * Runs the master's side of the app from a fresh launch: creating teams and rules, assigning
 * physical bases, running rounds from the panel, printing tags, playing on the master device,
 * resuming a saved join draft, and surviving a service restart. Most tests go through createGame,
 * which needs startMaster() after the rules screen because the activity waits on HOST_WAIT until
 * the service is up. Game state is checked through HostService.instance.game.view, where a null
 * session gives the master-wide view and a player session adds a "me" object. A shadow of the
 * print service captures print documents so that their page counts can be measured with pages().
 */
package app.weldarix.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.CancellationSignal;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import android.widget.EditText;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/** The master's jobs run from the app's start (J10 to J15). */
public class MasterFlowTest extends ArenaHarness {
    /** Home → create → teams → rules → the service starts → the panel opens. */
    void createGame() {
        // Each click depends on the previous screen's default values, so this path only works from
        // an unedited form.
        launch();
        click(tr(R.string.ui_crear_partida_soy_la_maestra_962ad));
        click(tr(R.string.ui_continuar_con_las_reglas_8ed43));
        click(tr(R.string.ui_crear_sala_y_recibir_jugadores_2bebd));
        startMaster();
        await(() -> activity.screen.equals("HOST"));
    }

    @Test public void createAGameWithItsChecks() throws Exception {
        launch();
        click(tr(R.string.ui_crear_partida_soy_la_maestra_962ad));
        assertEquals("CREATE_TEAMS", activity.screen);
        // Lower-case "cometas" clashes with the other team's "Cometas", so the name check ignores
        // letter case and keeps the screen.
        field("Meteoros").setText("cometas");
        click(tr(R.string.ui_continuar_con_las_reglas_8ed43));
        assertEquals("CREATE_TEAMS", activity.screen);
        assertEquals(activity.message("Cada equipo necesita un nombre distinto de hasta 24 caracteres"), activity.feedback.getText().toString());
        field("cometas").setText("Meteoros");
        click(tr(R.string.ui_continuar_con_las_reglas_8ed43));
        assertEquals("CREATE_RULES", activity.screen);
        // A duration of 0 is refused and the form stays on the rules screen until a valid value is
        // entered.
        field("10").setText("0");
        click(tr(R.string.ui_crear_sala_y_recibir_jugadores_2bebd));
        assertEquals("CREATE_RULES", activity.screen);
        assertEquals(tr(R.string.ui_elige_una_duracion_de_1_a_60_minutos_b0593), activity.feedback.getText().toString());
        field("0").setText("10");
        click(tr(R.string.ui_crear_sala_y_recibir_jugadores_2bebd));
        assertEquals("HOST_WAIT", activity.screen);
        // Submitting the rules only reaches HOST_WAIT, and the panel opens once the service has
        // been started.
        startMaster();
        await(() -> activity.screen.equals("HOST"));
        assertTrue(shows(tr(R.string.ui_mostrar_qr_de_42919) + "Cometas"));
        // With no players yet, the start button stays disabled and the game is still in the lobby.
        assertFalse(activity.hostUi.start.isEnabled());
        assertEquals("LOBBY", HostService.instance.game.view(null).getString("status"));
    }

    @Test public void assignPhysicalBasesByNumberAndByScan() {
        launch();
        click(tr(R.string.ui_crear_partida_soy_la_maestra_962ad));
        String assign = tr(R.string.ui_asignar_base_qr_o_nfc_8b954), base = tr(R.string.ui_base_fisica_b16d3);
        // Each team row has its own assign button, and index 0 belongs to the first team.
        buttons(assign).get(0).performClick(); idle();
        // The neutral button opens manual entry, where the typed number 34 becomes the code
        // "base:34".
        press(AlertDialog.BUTTON_NEUTRAL);
        ((EditText) shadowOf(dialog()).getView()).setText("34");
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(shows(base + "base:34"));
        // The second team's assign button opens a scanning screen instead of a dialog.
        buttons(assign).get(1).performClick(); idle();
        assertEquals("BASE_ASSIGN", activity.screen);
        scan("base:34");
        // A code that already belongs to another team is refused and the scanner stays open for
        // another try.
        assertEquals(tr(R.string.ui_esa_base_ya_esta_asignada_a_otro_equipo_escan_5be68), activity.hostUi.baseFeedback.getText().toString());
        scan("base:7");
        // A free code is accepted and the scanner returns straight to the teams screen.
        assertEquals("CREATE_TEAMS", activity.screen);
        assertTrue(shows(base + "base:7"));
    }

    @Test public void runTheGameFromTheMasterPanel() throws Exception {
        createGame();
        click(tr(R.string.ui_mostrar_qr_de_42919) + "Cometas");
        AlertDialog invitation = dialog();
        // Either a dialog titled with the team or this specific toast counts as a pass, so the
        // check holds on both branches the panel can take.
        assertTrue(invitation != null ? shadowOf(invitation).getTitle().toString().endsWith("Cometas")
                : ShadowToast.getTextOfLatestToast().equals(tr(R.string.ui_conecta_la_maestra_a_wi_fi_o_a_un_punto_de_ac_b8575)));
        if (invitation != null) invitation.dismiss();
        join("Ana", "T1", 1);
        await(() -> activity.hostUi.board.getText().toString().contains("Ana"));
        assertFalse(activity.hostUi.start.isEnabled());
        join("Bea", "T2", 2);
        // The start button turns on only once a second player has joined.
        await(() -> activity.hostUi.start.isEnabled());
        LocalGame game = HostService.instance.game;
        click(tr(R.string.ui_comenzar_cuenta_atras_de_10_s_566f2));
        assertEquals("COUNTDOWN", game.view(null).getString("status"));
        await(() -> activity.hostUi.board.getText().toString().contains(tr(R.string.ui_salida_en_23107)));
        click(tr(R.string.ui_pausar_8e0f5));
        assertEquals("PAUSED", game.view(null).getString("status"));
        await(() -> activity.hostUi.resume.getVisibility() == android.view.View.VISIBLE);
        click(tr(R.string.ui_reanudar_3eb70));
        // Resuming puts the game back into the countdown it was paused from.
        assertEquals("COUNTDOWN", game.view(null).getString("status"));
        click(tr(R.string.ui_finalizar_partida_27c7b));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("RESULTS", activity.screen);
        click(tr(R.string.ui_lanzar_revancha_10_segundos_817a5));
        // A rematch reuses the same game, raises the round to 2 and returns to the panel.
        assertEquals(2, game.view(null).getInt("round"));
        assertEquals("HOST", activity.screen);
        click(tr(R.string.ui_resumen_de_la_ronda_b5af0));
        // Asking for the summary while a round is still open gives a toast instead of a summary.
        assertEquals(tr(R.string.ui_el_resumen_se_muestra_cuando_termina_la_ronda_57a32), ShadowToast.getTextOfLatestToast());
        click(tr(R.string.ui_preparar_otra_partida_765af));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("CREATE_TEAMS", activity.screen);
        // Preparing another game ends the current one as FINISHED but keeps the service running,
        // so the panel can still be reopened.
        assertEquals("FINISHED", game.view(null).getString("status"));
        click(tr(R.string.ui_volver_84a71));
        click(tr(R.string.ui_volver_a_mi_pda_maestra_e545e));
        await(() -> activity.screen.equals("HOST"));
        click(tr(R.string.ui_detener_pda_maestra_24b62));
        press(AlertDialog.BUTTON_POSITIVE);
        // Stopping the master stops the service, returns to HOME and clears hostEnabled, so a
        // later launch will not wait for the master again.
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
        assertEquals("HOME", activity.screen);
        assertFalse(activity.prefs.getBoolean("hostEnabled", true));
    }

    /** Android's print service: keeps each document that the app hands over. */
    @Implements(PrintManager.class)
    public static class ShadowPrinting {
        /**
         * The list is static and outlives single tests, so any test that reads it clears it before
         * printing.
         */
        static final List<PrintDocumentAdapter> documents = new ArrayList<>();
        /**
         * Each adapter is recorded and no real job is made, so the caller gets null back.
         */
        @Implementation protected PrintJob print(String name, PrintDocumentAdapter document, PrintAttributes attributes) { documents.add(document); return null; }
    }

    /**
     * Lays the document out on A4 and returns the page count reported to the callback, or -1 if
     * layout does not report a result before onLayout returns.
     */
    static int pages(PrintDocumentAdapter document) {
        int[] count = {-1};
        document.onLayout(null, new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build(), new CancellationSignal(),
                new PrintDocumentAdapter.LayoutResultCallback() { @Override public void onLayoutFinished(PrintDocumentInfo info, boolean changed) { count[0] = info.getPageCount(); } }, null);
        return count[0];
    }

    /**
     * The shadow replaces PrintManager only in this test, so the print clicks add documents to
     * ShadowPrinting.documents.
     */
    @Config(shadows = ShadowPrinting.class)
    @Test public void tagsScreenShowsPrintsAndReleasesPlayers() throws Exception {
        createGame();
        join("Ana", "T1", 1);
        click(tr(R.string.ui_etiquetas_personales_bases_y_escudos_de794));
        assertEquals("CODES", activity.screen);
        assertTrue(shows(activity.message("Base Cometas")));
        assertTrue(shows(activity.message("Estación de escudo")));
        click(tr(R.string.ui_mostrar_una_etiqueta_personal_a6b29));
        press(AlertDialog.BUTTON_POSITIVE);
        // Confirming without editing the number produces a tag titled with 23.
        assertEquals(tr(R.string.ui_etiqueta_ad047) + "23", shadowOf(dialog()).getTitle().toString());
        dialog().dismiss();
        ShadowPrinting.documents.clear();
        // The documents are stored in click order, so get(0) is the users sheet and get(1) is the
        // bases sheet.
        click(tr(R.string.ui_imprimir_usuarios_1_a_32_2_por_a4_dfef1));
        click(tr(R.string.ui_imprimir_bases_escudos_y_cajas_bae8f));
        // The users print takes 16 A4 pages and the bases print takes 6.
        assertEquals(16, pages(ShadowPrinting.documents.get(0)));
        assertEquals(6, pages(ShadowPrinting.documents.get(1)));
        click(tr(R.string.ui_retirar_a_e042e) + "Ana");
        press(AlertDialog.BUTTON_POSITIVE);
        // Removing Ana leaves the room empty and takes her remove button off the screen.
        assertEquals(0, HostService.instance.game.view(null).getJSONArray("players").length());
        assertFalse(shows(tr(R.string.ui_retirar_a_e042e) + "Ana"));
    }

    @Test public void playOnTheMasterPdaToo() throws Exception {
        createGame();
        click(tr(R.string.ui_jugar_tambien_con_esta_pda_00613));
        assertEquals("JOIN_TEAM", activity.screen);
        click("Cometas");
        assertEquals("JOIN_USER", activity.screen);
        click(tr(R.string.ui_introducir_el_numero_de_mi_etiqueta_dafaa));
        ((EditText) shadowOf(dialog()).getView()).setText("23");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("JOIN_NAME", activity.screen);
        field("").setText("Ana");
        click(tr(R.string.ui_entrar_en_la_sala_de_espera_96ac4));
        await(() -> activity.screen.equals("WAITING") && activity.waitingRoster.getText().toString().contains("Ana"));
        // A player on the master device talks to its own server over loopback port 8787.
        assertEquals("http://127.0.0.1:8787", activity.server);
        assertEquals("user:23", HostService.instance.game.view(activity.session).getJSONObject("me").getString("userCode"));
    }

    @Test public void aPlayerRegistersFromASavedDraft() throws Exception {
        hostRoom("{\"name\":\"Prueba\",\"teams\":[{\"id\":\"T1\",\"name\":\"Cometas\",\"color\":\"#34B6FF\"},{\"id\":\"T2\",\"name\":\"Meteoros\",\"color\":\"#FF984D\"}]}");
        LocalGame game = HostService.instance.game;
        // hostEnabled is false and a joinDraft is saved with an empty team, code and alias, so
        // launch resumes the join at team choice instead of waiting for the master.
        RuntimeEnvironment.getApplication().getSharedPreferences("arena", 0).edit().putBoolean("hostEnabled", false).putString("joinDraft", new JSONObject().put("url", "http://127.0.0.1:8787")
                .put("room", game.roomId()).put("invite", game.invite()).put("team", "").put("userCode", "").put("alias", "").put("roomName", "Prueba").put("teams", game.teams()).toString()).commit();
        launch();
        assertEquals("JOIN_TEAM", activity.screen);
        click("Meteoros");
        click(tr(R.string.ui_introducir_el_numero_de_mi_etiqueta_dafaa));
        ((EditText) shadowOf(dialog()).getView()).setText("0");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(tr(R.string.ui_escribe_un_numero_de_etiqueta_valido_05afe), activity.feedback.getText().toString());
        // Scanning a user code is enough to move on to the name screen.
        scan("user:7");
        assertEquals("JOIN_NAME", activity.screen);
        // Trying to enter with an empty name is refused with feedback.
        click(tr(R.string.ui_entrar_en_la_sala_de_espera_96ac4));
        assertEquals(tr(R.string.ui_escribe_tu_nombre_antes_de_entrar_1e140), activity.feedback.getText().toString());
        field("").setText("Lucía");
        click(tr(R.string.ui_entrar_en_la_sala_de_espera_96ac4));
        await(() -> activity.screen.equals("WAITING") && activity.waitingRoster.getText().toString().contains("Lucía"));
        JSONObject me = game.view(activity.session).getJSONObject("me");
        // The team comes from the earlier Meteoros click and the code comes from the scan.
        assertEquals("T2", me.getString("team")); assertEquals("user:7", me.getString("userCode")); assertEquals("Lucía", me.getString("alias"));
    }

    @Test public void theMasterOutlivesARestart() throws Exception {
        createGame();
        join("Ana", "T1", 1); join("Bea", "T2", 2);
        await(() -> activity.hostUi.start.isEnabled());
        click(tr(R.string.ui_comenzar_cuenta_atras_de_10_s_566f2));
        // The status is read inside try because the view can throw while the countdown is still
        // moving, and a failure counts as not yet running.
        await(() -> { try { return HostService.instance.game.view(null).getString("status").equals("RUNNING"); } catch (Exception e) { return false; } });
        // A running master keeps a foreground notification.
        assertNotNull(shadowOf(master.get()).getLastForegroundNotification());
        // Destroying the service clears the static instance, which the check below confirms.
        master.destroy(); master = null;
        assertNull(HostService.instance);
        activity = Robolectric.buildActivity(ArenaActivity.class).setup().get();
        // The new activity waits on HOST_WAIT because hostEnabled was left true.
        assertEquals("HOST_WAIT", activity.screen);
        startMaster();
        await(() -> activity.screen.equals("HOST"));
        JSONObject state = HostService.instance.game.view(null);
        // A game that was running before the restart comes back paused with both players.
        assertEquals("PAUSED", state.getString("status"));
        assertEquals(2, state.getJSONArray("players").length());
        await(() -> activity.hostUi.board.getText().toString().contains(tr(R.string.ui_en_pausa_6578e)));
        // A failed save stops serving; starting the master again from its panel serves the game once more.
        File blocker = new File(RuntimeEnvironment.getApplication().getFilesDir(), "master-game.json.new");
        assertTrue(blocker.mkdir());
        await(() -> !HostService.instance.ready);
        assertTrue(blocker.delete());
        // Deleting the blocker does not resume serving by itself, and this button queues a new
        // start of the service.
        button(tr(R.string.ui_actualizar_conexion_wi_fi_b2c76)).performClick();
        // The queued start intent is handed to the existing service controller by hand, because
        // Robolectric does not deliver it.
        master.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 2);
        await(() -> activity.screen.equals("HOST"));
        // The health endpoint answering 200 shows the server is serving again.
        assertEquals(200, HttpApiTest.call("/health", "", null)[0]);
    }
}
