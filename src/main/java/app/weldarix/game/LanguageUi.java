/*
 * Picks the UI language from the "language" preference, or else the system locale, and reads
 * strings from Resources built for that locale. Each thread caches one Catalog and rebuilds it
 * when the resolved tag changes. message translates the game's internal Spanish messages by giving
 * TemplateMessages the Spanish pattern array and the same array in the current language. The
 * static helpers use ArenaActivity's own methods when given that activity; otherwise they build a
 * new LanguageUi each call.
 */
package app.weldarix.game;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Arrays;
import java.util.Locale;

/** Textos de la interfaz en el idioma elegido.
 *  El catálogo español sirve de clave para traducir los mensajes internos del juego. */
final class LanguageUi {
    private final Context context;
    /**
     * One cache per thread, so the UI thread and background threads each get their own Catalog
     * without locking.
     */
    private final ThreadLocal<Catalog> catalogs = new ThreadLocal<>();

    LanguageUi(Context context) {
        this.context = context;
    }

    String tag() {
        return LanguageTag.resolve(
                context.getSharedPreferences("arena", Context.MODE_PRIVATE).getString("language", ""),
                Locale.getDefault().getLanguage());
    }

    /**
     * createConfigurationContext returns Resources for the given locale without changing the
     * context's own configuration.
     */
    private Resources localized(String tag) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(Locale.forLanguageTag(tag));
        return context.createConfigurationContext(configuration).getResources();
    }

    private Catalog catalog() {
        String tag = tag();
        Catalog catalog = catalogs.get();
        // tag() rereads the preference on every call, so a language change made elsewhere takes
        // effect at this thread's next lookup.
        if (catalog == null || !tag.equals(catalog.tag)) {
            catalog = new Catalog(tag, localized(tag));
            catalogs.set(catalog);
        }
        return catalog;
    }

    String text(int resource, Object... values) {
        Resources resources = catalog().resources;
        return values.length == 0 ? resources.getString(resource) : resources.getString(resource, values);
    }

    String message(String internal) {
        Catalog catalog = catalog();
        // Built lazily, at most once per Catalog; message() calls that never happen never load the
        // arrays.
        if (catalog.messages == null) catalog.messages = new TemplateMessages(
                localized("es").getStringArray(R.array.game_message_patterns),
                catalog.resources.getStringArray(R.array.game_message_patterns));
        return catalog.messages.translate(internal);
    }

    /**
     * Outside ArenaActivity, every call makes a new LanguageUi with an empty cache and builds a
     * new Resources.
     */
    static String text(Context context, int resource) {
        return context instanceof ArenaActivity ? ((ArenaActivity) context).tr(resource)
                : new LanguageUi(context).text(resource);
    }

    static String message(Context context, String internal) {
        return context instanceof ArenaActivity ? ((ArenaActivity) context).message(internal)
                : new LanguageUi(context).message(internal);
    }

    static String mode(Context context, String internal) {
        return message(context, GameModes.name(internal));
    }

    /** Diálogo para elegir idioma; al cambiarlo se refresca la actividad. */
    void choose(ArenaActivity activity) {
        String[] tags = {"es", "fr", "en"}, labels = {"Español", "Français", "English"};
        // resolve only returns es, en or fr, so indexOf always finds the current tag.
        int checked = Arrays.asList(tags).indexOf(tag());
        new AlertDialog.Builder(activity).setTitle("Idioma / Language / Langue")
                .setSingleChoiceItems(labels, checked, (dialog, index) -> {
                    if (!tag().equals(tags[index])) {
                        activity.prefs.edit().putString("language", tags[index]).apply();
                        // Drops only this thread's Catalog; other threads rebuild theirs on their
                        // next call because the tag no longer matches.
                        catalogs.remove();
                        dialog.dismiss();
                        activity.refreshLanguage();
                    } else dialog.dismiss();
                }).setNegativeButton(activity.tr(R.string.ui_cancelar_c111e), null).show();
    }

    /**
     * Pairs a tag with its Resources and the messages built lazily for it; each instance is used
     * by a single thread.
     */
    private static final class Catalog {
        final String tag;
        final Resources resources;
        TemplateMessages messages;

        Catalog(String tag, Resources resources) {
            this.tag = tag;
            this.resources = resources;
        }
    }
}
