/*
 * Runs a local HTTP and WebSocket server for one game room and passes each API call to the shared
 * LocalGame. REST requests under /api/rooms go through serveHttp, which checks the method, size
 * and content type before calling game.api. WebSocket feeds receive the caller's game.view as
 * JSON. Publishing is debounced to a single pending task on one scheduler thread. It is triggered
 * by the game's change callback, by each new feed and by a one-second tick that also drives ping
 * and pong heartbeats.
 */
package app.weldarix.game;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoWSD;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class LocalHttpServer extends NanoWSD {
  private final LocalGame game;
  /**
   * The set is concurrent because WebSocket callbacks add and remove feeds while the scheduler
   * thread iterates over it in publish.
   */
  private final Set<Feed> feeds = ConcurrentHashMap.newKeySet();
  private final ScheduledExecutorService events = Executors.newSingleThreadScheduledExecutor();
  /**
   * Is true while a publish task is pending, so a burst of changes produces only one send to each
   * feed.
   */
  private final AtomicBoolean queued = new AtomicBoolean();
  private volatile boolean stopped;

  LocalHttpServer(int port, LocalGame game) {
    super(port);
    this.game = game;
    game.setOnChange(this::schedulePublish);
    // The fixed tick keeps heartbeats and timeouts running even when the game reports no changes.
    events.scheduleWithFixedDelay(this::schedulePublish, 1, 1, TimeUnit.SECONDS);
  }

  /**
   * Returns the token after the "Bearer " prefix, for example "Bearer abc" gives "abc". A missing
   * or differently prefixed header gives "".
   */
  private static String bearer(IHTTPSession s) {
    String h = s.getHeaders().get("authorization");
    return h != null && h.startsWith("Bearer ") ? h.substring(7) : "";
  }

  /**
   * Rejects a WebSocket upgrade before the handshake unless the path is exactly this room's events
   * path and game.view accepts the token. A RuleError keeps its own status and any other failure
   * gives 400. Plain requests go on to serveHttp.
   */
  @Override public Response serve(IHTTPSession s) {
    if (isWebsocketRequested(s)) {
      try {
        if (!s.getUri().equals("/api/rooms/" + game.roomId() + "/events")) return error(404, "Sala no encontrada");
        game.view(bearer(s));
      } catch (LocalGame.RuleError e) {
        return error(e.status, e.getMessage());
      } catch (Exception e) {
        return error(400, "No se pudo abrir el canal");
      }
    }
    return super.serve(s);
  }

  @Override protected WebSocket openWebSocket(IHTTPSession s) {
    // The token is read once at the handshake and stays fixed for the life of the feed.
    return new Feed(s, bearer(s));
  }

  private void schedulePublish() {
    // compareAndSet lets only the first caller schedule a publish. The flag is cleared before
    // publish runs, so a change made during a send queues a fresh round.
    if (stopped || !queued.compareAndSet(false, true)) return;
    try {
      events.schedule(() -> {
        queued.set(false);
        publish();
      }, 25, TimeUnit.MILLISECONDS);
    } catch (RejectedExecutionException ignored) {
      // After shutdownNow the executor rejects new tasks, so the flag is reset rather than left
      // stuck.
      queued.set(false);
    }
  }

  private void publish() {
    for (Feed feed : feeds) try {
      long now = System.nanoTime();
      // A feed with no pong for more than 8 seconds is closed and dropped. With pings every 2
      // seconds, that allows several unanswered pings.
      if (now - feed.lastPong > TimeUnit.SECONDS.toNanos(8)) {
        feed.close(WebSocketFrame.CloseCode.GoingAway, "Enlace sin respuesta", false);
        feeds.remove(feed);
        continue;
      }
      feed.send(game.view(feed.session).toString());
      if (now - feed.lastPing > TimeUnit.SECONDS.toNanos(2)) {
        feed.lastPing = now;
        feed.ping(new byte[]{1});
      }
    } catch (Exception e) {
      feeds.remove(feed);
      try { feed.close(WebSocketFrame.CloseCode.PolicyViolation, "Sesión finalizada", false); } catch (IOException ignored) {}
    }
  }

  @Override public void stop() {
    // The flag and the callback are cleared first so nothing schedules new work. Feeds are closed
    // before the executor and the server stop.
    stopped = true;
    game.setOnChange(null);
    for (Feed feed : feeds) try { feed.close(WebSocketFrame.CloseCode.GoingAway, "Maestra detenida", false); } catch (IOException ignored) {}
    feeds.clear();
    events.shutdownNow();
    super.stop();
  }

  private Response json(Response.Status status, JSONObject value) {
    Response r = newFixedLengthResponse(status, "application/json; charset=utf-8", value.toString());
    r.addHeader("Cache-Control", "no-store");
    r.addHeader("X-Content-Type-Options", "nosniff");
    return r;
  }

  private Response error(int code, String message) {
    try {
      // Only 401, 403, 404, 409 and 413 keep their own status. Any other code, such as 500,
      // becomes 400.
      Response.Status status = code == 401 ? Response.Status.UNAUTHORIZED
          : code == 403 ? Response.Status.FORBIDDEN
          : code == 404 ? Response.Status.NOT_FOUND
          : code == 409 ? Response.Status.CONFLICT
          : code == 413 ? Response.Status.PAYLOAD_TOO_LARGE
          : Response.Status.BAD_REQUEST;
      Response r = json(status, new JSONObject().put("error", message));
      r.closeConnection(true);
      return r;
    } catch (Exception e) {
      return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "Error");
    }
  }

  @Override protected Response serveHttp(IHTTPSession s) {
    try {
      if (s.getMethod() == Method.GET && s.getUri().equals("/health"))
        return json(Response.Status.OK, new JSONObject().put("ok", true).put("version", "0.8.1").put("mode", "PDA_MASTER"));
      // For example, "/api/rooms/A1B2C3/voice/x" splits into six parts ("", api, rooms, A1B2C3,
      // voice, x). Other API paths must have five parts.
      String[] p = s.getUri().split("/");
      if (p.length == 6 && p[1].equals("api") && p[2].equals("rooms") && p[4].equals("voice") && s.getMethod() == Method.GET) {
        byte[] clip = game.voiceBytes(p[3], bearer(s), p[5]);
        Response r = newFixedLengthResponse(Response.Status.OK, "audio/mp4", new ByteArrayInputStream(clip), clip.length);
        r.addHeader("Cache-Control", "no-store");
        return r;
      }
      if (p.length != 5 || !p[1].equals("api") || !p[2].equals("rooms") || !p[3].matches("[A-F0-9]{6}"))
        return error(404, "Ruta no encontrada");
      String action = p[4];
      boolean state = action.equals("state");
      // The state action must use GET and every other action must use POST. A wrong method is
      // reported as 404, the same as an unknown action.
      if ((state ? s.getMethod() != Method.GET : s.getMethod() != Method.POST)
          || !Arrays.asList("connect", "join", "profile", "leave", "shot", "voice", "scan", "state").contains(action))
        return error(404, "Ruta no encontrada");
      JSONObject body = new JSONObject();
      if (!state) {
        int limit = action.equals("voice") ? 180_000 : 16_384;
        String len = s.getHeaders().get("content-length");
        // A body must declare a Content-Length between 0 and the limit and must not be chunked. A
        // value that is not a number throws and becomes a 400.
        if (len == null || Long.parseLong(len) < 0 || Long.parseLong(len) > limit || s.getHeaders().containsKey("transfer-encoding"))
          return error(413, "Petición demasiado grande o sin tamaño");
        String type = s.getHeaders().get("content-type");
        if (type == null || !type.toLowerCase(Locale.ROOT).startsWith("application/json"))
          return error(400, "Se requiere JSON");
        Map<String, String> files = new HashMap<>();
        // For a JSON body, NanoHTTPD puts the raw text under the "postData" key.
        s.parseBody(files);
        String raw = files.get("postData");
        if (raw == null || raw.length() > limit) return error(400, "Petición incorrecta");
        body = new JSONObject(raw);
      }
      String h = s.getHeaders().get("authorization");
      String session = h != null && h.startsWith("Bearer ") ? h.substring(7) : "";
      return json(Response.Status.OK, game.api(p[3], action, session, body));
    } catch (LocalGame.RuleError e) {
      return error(e.status, e.getMessage());
    } catch (Exception e) {
      return error(400, "No se pudo procesar la petición");
    }
  }

  private final class Feed extends WebSocket {
    /**
     * Starting at construction time gives a new feed a full 8 seconds before its first pong is
     * needed.
     */
    volatile long lastPong = System.nanoTime();
    volatile long lastPing;
    final String session;

    Feed(IHTTPSession request, String session) {
      super(request);
      this.session = session;
    }

    @Override protected void onOpen() {
      // Keeps one feed per session token by closing any older feed that has the same token.
      for (Feed old : feeds) if (old.session.equals(session)) {
        feeds.remove(old);
        try { old.close(WebSocketFrame.CloseCode.GoingAway, "Conexión sustituida", false); } catch (IOException ignored) {}
      }
      feeds.add(this);
      schedulePublish();
    }

    @Override protected void onClose(WebSocketFrame.CloseCode code, String reason, boolean remote) {
      feeds.remove(this);
    }

    /**
     * Clients only receive data, so their messages are ignored.
     */
    @Override protected void onMessage(WebSocketFrame message) {}

    @Override protected void onPong(WebSocketFrame pong) {
      lastPong = System.nanoTime();
    }

    @Override protected void onException(IOException e) {
      feeds.remove(this);
    }
  }
}
