package app.weldarix.game;

import java.util.Locale;

/** Pequeña función pura para resolver el idioma sin Android. */
final class LanguageTag {
    private LanguageTag() {}

    /** Idiomas admitidos: español, inglés y francés. */
    static String supported(String tag) {
        if (tag == null) return "";
        // Only the root is compared, e.g. " FR_ca" → "fr".
        String root = tag.trim().toLowerCase(Locale.ROOT).replace('_', '-').split("-", 2)[0];
        return root.equals("es") || root.equals("en") || root.equals("fr") ? root : "";
    }

    /** Una elección manual pisa al idioma del sistema; sin idioma admitido vuelve a español. */
    static String resolve(String preference, String system) {
        String chosen = supported(preference);
        if (!chosen.isEmpty()) return chosen;
        chosen = supported(system);
        // Falls back to Spanish when neither tag is supported.
        return chosen.isEmpty() ? "es" : chosen;
    }
}
