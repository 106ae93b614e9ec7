/*
 * Translates message strings through a catalog given as parallel source and translation arrays.
 * Sources without "%1$s" go into an exact lookup; the rest become regex entries tried in catalog
 * order, where the first match wins. A message that matches nothing comes back unchanged, and null
 * becomes "".
 */
package app.weldarix.game;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class TemplateMessages {
    private final Map<String, String> exact = new HashMap<>();
    private final List<Entry> dynamic = new ArrayList<>();

    TemplateMessages(String[] sources, String[] translations) {
        if (sources.length != translations.length) throw new IllegalArgumentException("Catalog length mismatch");
        for (int i = 0; i < sources.length; i += 1) {
            // Only "%1$s" marks a source as dynamic; a source containing just "%2$s" is stored as
            // an exact string.
            if (sources[i].contains("%1$s")) dynamic.add(new Entry(sources[i], translations[i]));
            else exact.put(sources[i], translations[i]);
        }
    }

    String translate(String message) {
        if (message == null) return "";
        String direct = exact.get(message);
        if (direct != null) return direct;
        for (Entry entry : dynamic) {
            String translated = entry.translate(message);
            if (translated != null) return translated;
        }
        return message;
    }

    private static final class Entry {
        final Pattern pattern;
        final String translated;

        Entry(String source, String translated) {
            this.translated = translated;
            // The -1 limit keeps a trailing empty part, so text after the last placeholder still
            // anchors the pattern. Example: "Jugador %1$s entró" gives ^\QJugador \E(.+?)\Q
            // entró\E$.
            String[] parts = source.split("%[0-9]+\\$s", -1);
            StringBuilder expression = new StringBuilder("^");
            for (int i = 0; i < parts.length; i += 1) {
                if (i > 0) expression.append("(.+?)");
                expression.append(Pattern.quote(parts[i]));
            }
            // DOTALL lets a placeholder capture span line breaks.
            pattern = Pattern.compile(expression.append('$').toString(), Pattern.DOTALL);
        }

        String translate(String message) {
            Matcher matcher = pattern.matcher(message);
            if (!matcher.matches()) return null;
            Object[] values = new Object[matcher.groupCount()];
            // Captures are numbered by their position in the source text, not by the placeholder
            // index, and are fed to the translation as format arguments.
            for (int i = 0; i < values.length; i += 1) values[i] = matcher.group(i + 1);
            return String.format(Locale.ROOT, translated, values);
        }
    }
}
