/*
 * Starts a LocalHttpServer on loopback port 8787 over an in-memory LocalGame that uses the real
 * clock, then plays a client's part: a health check, connect with a wrong and then a right invite,
 * two joins, authorised state reads, a StateChannel that streams states into a queue, and refusals
 * of an early scan and of leaving. call is the shared request helper that ArenaHarness and
 * DevicePartsTest also use against a HostService at the same address. The finally block closes the
 * feed and stops the server even when an assertion fails.
 */
package app.weldarix.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The HTTP API and events feed that the other PDAs use, served by a real LocalHttpServer on loopback (J16). */
public class HttpApiTest {
    /**
     * The same address serves the HostService masters reached by ArenaHarness and DevicePartsTest.
     */
    static final String HOST = "http://127.0.0.1:8787";

    /** Returns the status code and the JSON answer. */
    static Object[] call(String path, String session, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(HOST + path).openConnection();
        // An empty session sends no Authorization header at all.
        if (!session.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + session);
        // A body makes the request a JSON POST; a null body leaves the default GET.
        if (body != null) { connection.setRequestMethod("POST"); connection.setDoOutput(true); connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); } }
        int status = connection.getResponseCode();
        // Status 400 and above is read from the error stream, so the JSON error body comes back
        // with its status instead of as an exception.
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            ByteArrayOutputStream data = new ByteArrayOutputStream(); in.transferTo(data);
            // Every response body is parsed as a JSON object, so a body that is not a JSON object
            // throws here.
            return new Object[]{status, new JSONObject(data.toString(StandardCharsets.UTF_8.name()))};
        } finally { connection.disconnect(); }
    }

    @Test public void playersConnectJoinFollowAndScanThroughTheApi() throws Exception {
        // Real clock, because the server and the feed run on real threads.
        LocalGame game = new LocalGame(null, System::currentTimeMillis, json -> { });
        JSONArray teams = new JSONArray("[{\"id\":\"T1\",\"name\":\"Cometas\",\"color\":\"#34B6FF\"},{\"id\":\"T2\",\"name\":\"Meteoros\",\"color\":\"#FF984D\"}]");
        String room = game.create(new JSONObject().put("name", "Prueba").put("teams", teams).put("config", new JSONObject().put("hitProtection", 0))).getString("id");
        LocalHttpServer server = new LocalHttpServer(8787, game); server.start(5000, false);
        StateChannel feed = null;
        try {
            Object[] health = call("/health", "", null);
            assertEquals(200, health[0]); assertEquals("0.8.1", ((JSONObject) health[1]).getString("version"));
            // A wrong invite gets 401 and a message in the error field.
            Object[] refused = call("/api/rooms/" + room + "/connect", "", new JSONObject().put("invite", "wrong"));
            assertEquals(401, refused[0]); assertEquals("Invitación no válida. Escanea otra vez a la maestra", ((JSONObject) refused[1]).getString("error"));
            // connect with the right invite and a team returns the room information without any
            // session.
            JSONObject info = (JSONObject) call("/api/rooms/" + room + "/connect", "", new JSONObject().put("invite", game.invite()).put("team", "T2"))[1];
            assertEquals(3, info.getInt("schema")); assertEquals("T2", info.getString("selectedTeam")); assertEquals(2, info.getJSONArray("teams").length());
            String[] sessions = new String[2];
            // The device and attempt strings differ per player.
            for (int i = 0; i < 2; i++) sessions[i] = ((JSONObject) call("/api/rooms/" + room + "/join", "", new JSONObject().put("invite", game.invite()).put("userCode", "user:" + (i + 1))
                    .put("alias", i == 0 ? "Ana" : "Bea").put("team", "T" + (i + 1)).put("device", "device-" + i + "-abcdef").put("attempt", "attempt-" + i + "-0123456789"))[1]).getString("session");
            // Reading state without a session gives 401.
            assertEquals(401, call("/api/rooms/" + room + "/state", "", null)[0]);
            // A valid session against an unknown room id gives the room-not-found error.
            assertEquals("Sala no encontrada", ((JSONObject) call("/api/rooms/ABCDEF/state", sessions[0], null)[1]).getString("error"));
            JSONObject state = (JSONObject) call("/api/rooms/" + room + "/state", sessions[0], null)[1];
            assertEquals("Ana", state.getJSONObject("me").getString("alias")); assertEquals(2, state.getJSONArray("players").length());

            LinkedBlockingQueue<JSONObject> states = new LinkedBlockingQueue<>();
            // The feed uses the second player's session and puts each received state on the queue;
            // the callback given a reason ignores it.
            feed = new StateChannel(HOST, room, sessions[1], states::add, reason -> { }); feed.start();
            // Waits up to 10 s for the first pushed state, which is the lobby; on a timeout poll
            // returns null and the chained call throws.
            assertEquals("LOBBY", states.poll(10, TimeUnit.SECONDS).getString("status"));
            game.control("start", null);
            // More LOBBY states may arrive before the start is pushed, so they are skipped;
            // assertNotNull fails if 10 s pass with nothing.
            JSONObject next; do { next = states.poll(10, TimeUnit.SECONDS); assertNotNull(next); } while (next.getString("status").equals("LOBBY"));
            assertEquals("COUNTDOWN", next.getString("status"));

            // During the countdown a scan is answered with a message in the body rather than an
            // HTTP error.
            JSONObject early = (JSONObject) call("/api/rooms/" + room + "/scan", sessions[0], new JSONObject().put("qr", "user:2").put("requestId", "request-0001"))[1];
            assertEquals("La partida no está activa", early.getString("message"));
            // Leaving once the countdown has begun is refused with 400.
            Object[] leave = call("/api/rooms/" + room + "/leave", sessions[0], new JSONObject());
            assertEquals(400, leave[0]); assertEquals("Solo puedes salir libremente antes de comenzar", ((JSONObject) leave[1]).getString("error"));
        } finally { if (feed != null) feed.close(); server.stop(); }
    }
}
