/*
 * Adds the home screen's language and "about" buttons, and shows the about dialog. The dialog
 * displays the installed version name and the contact address, and offers to copy that address to
 * the clipboard. Layout and translated text come from ArenaActivity's gap, button and tr helpers.
 */
package app.weldarix.game;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.Toast;

/** Pie de la pantalla de inicio: idioma y "Acerca de". */
final class AuthorUi {
    /**
     * The contact address is shown in the about dialog and is also the text put on the clipboard.
     */
    static final String EMAIL = "contacto@weldarix.app";
    private AuthorUi() {}

    static void addHomeFooter(ArenaActivity activity) {
        activity.gap(18);
        // The language button hands control to activity.languages.choose, and the about button
        // opens the dialog below.
        activity.button(activity.tr(R.string.ui_idioma_language_langue_3d163), ArenaActivity.PANEL, () -> activity.languages.choose(activity));
        activity.button(activity.tr(R.string.ui_acerca_de_qr_arena_16a46), ArenaActivity.PANEL, () -> about(activity));
    }

    static void about(ArenaActivity activity) {
        // Any failure reading the package info shows "?" in place of the version instead of
        // aborting the dialog.
        String version; try { version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName; } catch (Exception e) { version = "?"; }
        new AlertDialog.Builder(activity).setTitle(activity.tr(R.string.ui_acerca_de_qr_arena_16a46))
                .setMessage(activity.tr(R.string.ui_version_fc34c) + version + "\n" + activity.tr(R.string.ui_creado_por_2bd69) + "\n" + activity.tr(R.string.ui_contacto_d8a53) + EMAIL)
                .setPositiveButton(activity.tr(R.string.ui_copiar_correo_a7140), (d, w) -> {
                    // Copying happens only from the positive button; the negative button has no
                    // listener and just dismisses the dialog.
                    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setPrimaryClip(ClipData.newPlainText(activity.tr(R.string.ui_contacto_qr_arena_c4a35), EMAIL));
                    // The toast confirms the copy, because nothing else on screen changes.
                    Toast.makeText(activity, activity.tr(R.string.ui_correo_copiado_a7c06), Toast.LENGTH_SHORT).show(); })
                .setNegativeButton(activity.tr(R.string.ui_cerrar_4b081), null).show();
    }
}
