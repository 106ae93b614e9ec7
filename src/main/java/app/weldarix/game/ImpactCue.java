package app.weldarix.game;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Decide cuándo una actualización local merece retroalimentación. */
final class ImpactCue {
    /** Eventos de combate: golpe, golpe al escudo o eliminación. */
    static boolean combat(String type) {
        return type.equals("HIT") || type.equals("SHIELD_HIT") || type.equals("ELIMINATED");
    }
    /** Devuelve el daño visual, entre 0 y 10; un golpe al escudo no causa daño. */
    static int damage(JSONObject event, int impact) {
        // Checked before combat() because a shield hit is a combat event but causes no damage.
        if ("SHIELD_HIT".equals(event.optString("type"))) return 0;
        if (!combat(event.optString("type"))) return 0;
        // The event's own damage takes precedence over impact. The value is clamped, e.g. 14 → 10
        // and -3 → 0.
        return Math.max(0, Math.min(10, event.has("damage") ? event.optInt("damage") : impact));
    }

    /** El primer estado nunca cuenta como eliminación nueva. */
    static boolean newElimination(JSONObject state, Set<String> seen, boolean first) {
        if (first) return false;
        JSONObject me = state.optJSONObject("me");
        JSONArray events = state.optJSONArray("events");
        // Only fires when this player has 0 hp or less.
        if (me == null || me.optInt("hp") > 0 || events == null) return false;
        // Scans newest first and reports only an ELIMINATED event targeting this player whose id
        // is not yet in seen.
        for (int i = events.length() - 1; i >= 0; i--) {
            JSONObject event = events.optJSONObject(i);
            if (event != null && "ELIMINATED".equals(event.optString("type"))
                    && event.optString("target").equals(me.optString("id"))
                    && !seen.contains(event.optString("id"))) return true;
        }
        return false;
    }

    /** Identifica la partida y su ronda. */
    static String key(JSONObject state) {
        // round defaults to 1, so {"id":"abc"} gives "abc:1".
        return state.optString("id") + ":" + state.optInt("round", 1);
    }
}
