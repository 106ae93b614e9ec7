/*
 * Keeps a WebSocket subscription to one room's event stream, passing each accepted state event to
 * one callback and reporting drops to another. The constructor only builds the client; start()
 * opens it, healthy() checks that a valid event arrived recently, and close() marks the channel
 * ended so later socket callbacks stay silent. The volatile fields are written by socket callbacks
 * and read by callers.
 */
package app.weldarix.game;

import java.net.URI;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

final class StateChannel implements AutoCloseable {
    private final WebSocketClient socket;
    private volatile long lastMessage = 0;
    private volatile boolean ended = false;

    StateChannel(String host, String room, String token, Consumer<JSONObject> state, Consumer<String> disconnected) throws Exception {
        URI http = new URI(host);
        // Any scheme other than "http" maps to wss; a missing port stays -1, so the scheme's
        // default port applies.
        URI uri = new URI("http".equals(http.getScheme()) ? "ws" : "wss", null, http.getHost(), http.getPort(),
                "/api/rooms/" + room + "/events", null, null);
        socket = new WebSocketClient(uri, Collections.singletonMap("Authorization", "Bearer " + token)) {
            @Override
            public void onOpen(ServerHandshake handshake) {
            }

            @Override
            public void onMessage(String message) {
                // Parse errors and exceptions thrown by the state callback are swallowed, so a bad
                // frame is just dropped.
                try {
                    if (ended || message.length() > 512 * 1024) return;
                    JSONObject event = new JSONObject(message);
                    // Events for another room or without a "me" object neither refresh health nor
                    // reach the callback.
                    if (!event.optString("id").equals(room) || event.optJSONObject("me") == null) return;
                    lastMessage = System.nanoTime();
                    state.accept(event);
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                // Zeroing the timestamp makes healthy() false at once, until a new valid event
                // arrives after reconnecting.
                lastMessage = 0;
                if (!ended) disconnected.accept(reason);
            }

            @Override
            public void onError(Exception exception) {
                lastMessage = 0;
                if (!ended) disconnected.accept("Reconectando");
            }
        };
        socket.setConnectionLostTimeout(3);
    }

    void start() {
        socket.connect();
    }

    /**
     * Example: last accepted event 2.5 s ago gives true; 3.1 s ago, or none since the last drop,
     * gives false.
     */
    boolean healthy() {
        return !ended && socket.isOpen() && lastMessage != 0
                && System.nanoTime() - lastMessage < TimeUnit.SECONDS.toNanos(3);
    }

    @Override
    public void close() {
        // ended is set before closing, so the onClose callback this triggers does not report a
        // disconnect.
        ended = true;
        lastMessage = 0;
        socket.close();
    }
}
