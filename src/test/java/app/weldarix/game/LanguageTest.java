/*
 * Drives the launched activity through the home screen, the language picker and the message
 * translator, and checks that one language choice reaches later screens and game messages. Each
 * test starts from launch() on the shared harness and reads its results from visible labels or
 * from activity.message.
 */
package app.weldarix.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

/** The home screen (J1) and the user's language on every screen and game message (J2). */
public class LanguageTest extends ArenaHarness {
    @Test public void homeScreenOffersItsChoices() {
        launch();
        assertEquals("HOME", activity.screen);
        for (String label : new String[]{"HOW WILL YOU PLAY?", "Create game · I'm the master", tr(R.string.ui_unirme_a_un_equipo_9ea01), tr(R.string.ui_ajustes_de_wi_fi_da79e), "Idioma / Language / Langue", tr(R.string.ui_acerca_de_qr_arena_16a46)})
            assertTrue(label, shows(label));
        // Opening this entry raises a dialog, and its message must contain the version text the
        // test checks for.
        click(tr(R.string.ui_acerca_de_qr_arena_16a46));
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("0.8.1"));
    }

    @Test public void frenchChosenAtHomeReachesTheNextScreens() {
        launch();
        click("Idioma / Language / Langue");
        // Item 1 of the picker list is the one that makes the next screen French, so this test
        // fixes the list order.
        shadowOf(dialog()).clickOnItem(1);
        idle();
        assertTrue(shows("COMMENT VAS-TU JOUER ?"));
        click("Créer une partie · je suis le PDA maître");
        assertTrue(shows("MODE ET ÉQUIPES"));
    }

    @Test public void gameMessagesComeOutInTheChosenLanguage() {
        launch();
        assertEquals("Wait for at least two players to join", activity.message("Espera a que se unan al menos dos jugadores"));
        assertEquals("Ana has Meteoros's flag", activity.message("Ana lleva la bandera de Meteoros"));
        assertEquals("Bea eliminated", activity.message("Bea eliminado"));
        // Words before the colon are translated and the scanned code after it is kept as it is.
        assertEquals("Dominate base:52", activity.message("Dominar base:52"));
        // A message with no known translation comes back unchanged instead of failing.
        assertEquals("Mensaje sin traducción", activity.message("Mensaje sin traducción"));
        // No relaunch follows this write, yet the next message() calls answer in French, so the
        // language preference is read after launch.
        activity.prefs.edit().putString("language", "fr").commit();
        assertEquals("Attends qu'au moins deux joueurs aient rejoint la partie", activity.message("Espera a que se unan al menos dos jugadores"));
        assertEquals("Ana porte le drapeau de Meteoros", activity.message("Ana lleva la bandera de Meteoros"));
        assertEquals("Bea éliminé", activity.message("Bea eliminado"));
    }
}
