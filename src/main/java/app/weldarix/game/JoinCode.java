/*
 * Holds the data a client needs to join the host: a private-IPv4 http URL with a port, a
 * six-character room, a 32-character invite and an optional team. Both constructors validate every
 * field and throw IllegalArgumentException on the first bad one. encode writes the compact qra or
 * qrat text, and decode reads it back or reads the QRAJOIN1 Base64 JSON form; in both cases the
 * result goes through the same constructor checks.
 */
package app.weldarix.game;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;

// Datos para unirse a la maestra: IP, puerto, sala, invitación y equipo opcional, codificados en el QR.
public final class JoinCode {
    public final String url, room, invite; public final String team;
    public JoinCode(String url, String room, String invite) throws Exception { this(url, room, invite, ""); }
    public JoinCode(String url, String room, String invite, String team) throws Exception {
        URI u = new URI(url);
        if (!"http".equals(u.getScheme()) || u.getUserInfo() != null || u.getQuery() != null
                || u.getFragment() != null || !u.getPath().isEmpty() || u.getPort() < 1024 || u.getPort() > 65535
                || !privateIp(u.getHost()) || !room.matches("[A-F0-9]{6}") || !invite.matches("[A-Za-z0-9_-]{32}"))
            throw new IllegalArgumentException("El QR de la maestra no es válido");
        // An empty team means no team; otherwise only 1–24 uppercase letters, digits, "_" or "-"
        // are allowed.
        if (!team.isEmpty() && !team.matches("[A-Z0-9_-]{1,24}")) throw new IllegalArgumentException("Equipo no válido");
        this.url = url; this.room = room; this.invite = invite; this.team = team;
    }
    public String encode() throws Exception {
        URI u = new URI(url);
        return team.isEmpty() ? "qra:" + u.getHost() + ":" + u.getPort() + ":" + room + ":" + invite
                : "qrat:" + u.getHost() + ":" + u.getPort() + ":" + room + ":" + team + ":" + invite;
    }
    /** Acepta QRAJOIN1 y los formatos compactos qra y qrat. */
    public static JoinCode decode(String qr) throws Exception {
        // The 2048-character cap matches the LengthFilter on the scanner field.
        if (qr == null || qr.length() > 2048) throw new IllegalArgumentException("Escanea el QR del equipo de la maestra");
        if (qr.startsWith("QRAJOIN1:")) {
            // The QRAJOIN1 form carries no team, so the result always has an empty team.
            JSONObject j = new JSONObject(new String(Base64.getUrlDecoder().decode(qr.substring("QRAJOIN1:".length())), StandardCharsets.UTF_8));
            return new JoinCode(j.getString("url"), j.getString("room"), j.getString("invite"));
        }
        // A limit of -1 keeps trailing empty fields, so an extra colon changes the field count and
        // the text is rejected.
        String[] p = qr.split(":", -1);
        if (p.length == 5 && p[0].equals("qra")) return new JoinCode("http://" + p[1] + ":" + p[2], p[3], p[4]);
        if (p.length == 6 && p[0].equals("qrat")) return new JoinCode("http://" + p[1] + ":" + p[2], p[3], p[5], p[4]);
        throw new IllegalArgumentException("Escanea el QR del equipo de la maestra");
    }
    public static boolean privateIp(String h) {
        // Only dotted-quad IPv4 is accepted; host names and IPv6 return false.
        if (h == null) return false; var p = h.split("\\.");
        if (p.length != 4) return false; int[] n = new int[4];
        try { for (int i = 0; i < 4; i++) {
            n[i] = Integer.parseInt(p[i]);
            // The round-trip check rejects leading zeros and signs: "010" parses to 10 but prints
            // as "10".
            if (n[i] < 0 || n[i] > 255 || !Integer.toString(n[i]).equals(p[i])) return false;
        } } catch (NumberFormatException e) { return false; }
        return n[0] == 10 || (n[0] == 192 && n[1] == 168) || (n[0] == 172 && n[1] >= 16 && n[1] <= 31);
    }
}
