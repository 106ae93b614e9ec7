/*
 * Derives end-of-match display data from a room object: a sorted podium, the winner's color,
 * tie-aware ranks and per-stat awards. In ROYALE the podium holds players ordered through
 * GameModes.compareSolo; in other modes it holds copies of the teams, each with a computed
 * "value", sorted high to low. rank expects that same sorted list and a solo flag that matches the
 * mode, since it only compares neighbours.
 */
package app.weldarix.game;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class VisualScores {
    static List<JSONObject> podium(JSONObject room) throws Exception {
        List<JSONObject> items = new ArrayList<>();
        String mode = room.optString("mode", "TEAMS");
        JSONArray players = room.optJSONArray("players") == null ? new JSONArray() : room.optJSONArray("players");
        if (mode.equals("ROYALE")) {
            for (int i = 0; i < players.length(); i += 1) items.add(players.getJSONObject(i));
            // Order is the reverse of GameModes.compareSolo; a comparison that throws counts as
            // equal.
            items.sort((left, right) -> { try { return -GameModes.compareSolo(left, right); } catch (Exception ignored) { return 0; } });
            return items;
        }
        JSONArray teams = room.optJSONArray("teams");
        JSONObject objectives = room.optJSONObject("objectives");
        JSONObject scores = objectives == null ? null : objectives.optJSONObject("scores");
        // In team modes a room without a teams array yields an empty podium.
        if (teams == null) return items;
        for (int team = 0; team < teams.length(); team += 1) {
            // The team is copied through a string round-trip so that putting "value" leaves the
            // room's own team object untouched.
            JSONObject subject = new JSONObject(teams.getJSONObject(team).toString());
            int score = 0;
            // CTF and DOMINATION take the objective score keyed by team id, 0 if absent; other
            // modes sum the scores of players on that team, e.g. players scoring 5 and 7 give 12.
            // A player without "team" makes getString throw.
            if (mode.equals("CTF") || mode.equals("DOMINATION")) score = scores == null ? 0 : scores.optInt(subject.getString("id"));
            else for (int i = 0; i < players.length(); i += 1) if (players.getJSONObject(i).getString("team").equals(subject.getString("id"))) score += players.getJSONObject(i).optInt("score");
            subject.put("value", score);
            items.add(subject);
        }
        // Highest value first; List.sort is stable, so tied teams keep their array order.
        items.sort((left, right) -> Integer.compare(right.optInt("value"), left.optInt("value")));
        return items;
    }

    static String championColor(JSONObject room) throws Exception {
        JSONObject winners = room.optJSONObject("winners");
        JSONArray ids = winners == null ? null : winners.optJSONArray("ids");
        // Without exactly one winner id the default color is used.
        if (ids == null || ids.length() != 1) return "#39E4EB";
        // A single player winner always gets this fixed color, whatever the id.
        if (winners.optString("kind").equals("PLAYER")) return "#FF9E5C";
        JSONArray teams = room.optJSONArray("teams");
        if (teams == null) return "#39E4EB";
        for (int i = 0; i < teams.length(); i += 1) {
            JSONObject team = teams.getJSONObject(i);
            // A matching team without a color, or no matching team, falls back to the default.
            if (team.optString("id").equals(ids.getString(0))) return team.optString("color", "#39E4EB");
        }
        return "#39E4EB";
    }

    /**
     * Competition ranking over an already sorted list: values 10, 8, 8, 5 give ranks 1, 2, 2, 4,
     * because a tie with the previous item keeps the rank and a break jumps to the position i + 1.
     */
    static int rank(List<JSONObject> items, int index, boolean solo) throws Exception {
        int rank = 1;
        for (int i = 1; i <= index; i += 1) {
            boolean tie = solo ? GameModes.compareSolo(items.get(i - 1), items.get(i)) == 0
                    : items.get(i - 1).optInt("value") == items.get(i).optInt("value");
            if (!tie) rank = i + 1;
        }
        return rank;
    }

    static JSONArray awards(JSONObject room) throws Exception {
        JSONArray players = room.optJSONArray("players");
        JSONArray awards = new JSONArray();
        if (players == null) return awards;
        String mode = room.optString("mode", "TEAMS");
        award(players, awards, "PUNTERÍA", "accuracy", true, "%", "aim");
        award(players, awards, "MÁS BAJAS", "kills", false, " bajas", "crown");
        // Award order is fixed; modes other than CTF and DOMINATION get the block award.
        if (mode.equals("CTF")) {
            award(players, awards, "CAPTURADOR", "flagsCaptured", false, " banderas", "flag");
            award(players, awards, "DEFENSOR", "flagsReturned", false, " devoluciones", "shield");
        } else if (mode.equals("DOMINATION")) {
            award(players, awards, "CONQUISTADOR", "basesCaptured", false, " bases", "zone");
        } else {
            award(players, awards, "MURO", "shieldBlocks", false, " bloqueos", "shield");
        }
        award(players, awards, "DE VUELTA", "revives", false, " restauraciones", "heart");
        return awards;
    }

    /**
     * Appends one award for the highest positive value of a stat, naming every player tied at that
     * value joined by " · "; nothing is added when the top value is 0. Example: kills 4, 6, 6 name
     * both players at 6 with value "6 bajas".
     */
    static void award(JSONArray players, JSONArray output, String title, String stat, boolean minimumShots, String suffix, String icon) throws Exception {
        int max = 0;
        List<String> names = new ArrayList<>();
        for (int i = 0; i < players.length(); i += 1) {
            JSONObject player = players.getJSONObject(i);
            JSONObject stats = player.optJSONObject("stats");
            // The shot filter applies only when minimumShots is set, skipping players with under 3
            // shots or no hits; players without stats are always skipped.
            if (stats == null || minimumShots && (stats.optInt("shots") < 3 || stats.optInt("hits") == 0)) continue;
            int value = stats.optInt(stat);
            // A new maximum clears earlier names before the next line adds this player.
            if (value > max) { max = value; names.clear(); }
            if (value == max && value > 0) names.add(player.optString("alias"));
        }
        if (max > 0) output.put(new JSONObject().put("title", title).put("names", String.join(" · ", names))
                .put("value", max + suffix).put("icon", icon));
    }
}
