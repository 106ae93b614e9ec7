/*
 * Hosts the game on the local network as a foreground service with an ongoing notification and a
 * partial wake lock. onStartCommand queues setup on a single worker thread: it loads the saved
 * JSON from an AtomicFile into a LocalGame that writes back through the same file, may create a
 * new game from the "create" extra, then starts a LocalHttpServer on PORT and sets ready. While
 * ready, a one-second loop on that same worker checkpoints the game, so setup and checkpoints
 * never overlap. The volatile flags error, ready and creationAccepted report progress to other
 * threads. onDestroy stops the worker first, then the server, and then pauses or saves the game.
 */
package app.weldarix.game;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

// Mantiene viva esta PDA mientras aloja la partida en la red Wi-Fi local.
public final class HostService extends Service {
    /**
     * Fixed listening port for LocalHttpServer; it lies inside the 1024–65535 range that JoinCode
     * accepts.
     */
    static final int PORT = 8787;
    /**
     * Set in onCreate and cleared in onDestroy only if it still points at this object, so a late
     * destroy cannot clear a newer service.
     */
    static volatile HostService instance;
    /**
     * One thread runs both setup tasks and checkpoints in submission order, so game is never built
     * twice at once.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();

    private volatile boolean stopping = false;

    /**
     * An empty error means no error. ready turns true only after the server is started;
     * creationAccepted only after a requested create succeeded.
     */
    volatile String error = ""; volatile boolean ready = false; volatile boolean creationAccepted = false;
    @Override public void onCreate() {
        super.onCreate();
        instance = this;
        Notification n = notification();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            startForeground(41, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
        else startForeground(41, n);
        // The two-hour timeout (2 × 60 × 60 × 1000 = 7,200,000 ms) is renewed by the checkpoint
        // loop whenever the lock has expired.
        wake = ((PowerManager) getSystemService(POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "weldarix:master");
        wake.acquire(2L * 60 * 60 * 1000);
        // Starts after 1 s and repeats 1 s after each run ends. A failed checkpoint stores a
        // localized error, clears ready and stops the server, so the game stops being served until
        // the service is started again.
        worker.scheduleWithFixedDelay(() -> {
            if (!ready || stopping) return;
            try {
                game.checkpoint();
                if (!wake.isHeld()) wake.acquire(2L * 60 * 60 * 1000);
            } catch (Exception e) { error = LanguageUi.text(this, R.string.ui_no_se_pudo_guardar_la_partida_deten_y_revisa__731e5); ready = false;
                if (server != null) { server.stop(); server = null; } }
        }, 1, 1, TimeUnit.SECONDS);
    }
    /**
     * Builds the texts through LanguageUi on each call, so refreshNotification shows the current
     * language.
     */
    private Notification notification() {
        NotificationManager m = getSystemService(NotificationManager.class);
        m.createNotificationChannel(new NotificationChannel("arena-host", LanguageUi.text(this, R.string.ui_partida_alojada_en_esta_pda_83391),
                NotificationManager.IMPORTANCE_LOW));
        // FLAG_SINGLE_TOP reuses ArenaActivity if it is already on top instead of stacking a new
        // copy.
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, ArenaActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, "arena-host").setSmallIcon(R.drawable.ic_arena)
                .setContentTitle(LanguageUi.text(this, R.string.ui_qr_arena_pda_maestra_bf11b))
                .setContentText(LanguageUi.text(this, R.string.ui_la_partida_se_aloja_en_esta_maquina_afe0c)).setContentIntent(open).setOngoing(true).build();
    }
    /**
     * Calling startForeground again with the same id 41 replaces the shown notification.
     */
    void refreshNotification() { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(41, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
        else startForeground(41, notification()); }
    @Override public int onStartCommand(Intent intent, int flags, int id) {
        String create = intent == null ? null : intent.getStringExtra("create");
        if (create != null) {
            // Cleared on the calling thread before the task is queued, so a poller cannot see
            // ready from an earlier start while the new game is still pending.
            ready = false;
            creationAccepted = false;
        }
        worker.execute(() -> {
            if (stopping) return;
            try {
            // The game is loaded only once per service; later starts reuse it and only repeat the
            // steps below.
            if (game == null) {
                String saved = null;
                AtomicFile f = new AtomicFile(new File(getFilesDir(), "master-game.json"));
                // With no saved file, saved stays null and LocalGame receives null.
                if (f.getBaseFile().exists()) {
                    try (InputStream inputStream = f.openRead();
                         ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                        byte[] buffer = new byte[4096];
                        for (int read; (read = inputStream.read(buffer)) != -1; ) out.write(buffer, 0, read);
                        saved = out.toString(StandardCharsets.UTF_8.name());
                    }
                }
                // The save callback uses the same AtomicFile that was read, so each checkpoint
                // replaces master-game.json.
                game = new LocalGame(saved, () -> System.currentTimeMillis(), text -> {
                    // AtomicFile evita dejar la partida truncada si la PDA se apaga durante una escritura.
                    FileOutputStream out = null;
                    try {
                        out = f.startWrite();
                        out.write(text.getBytes(StandardCharsets.UTF_8));
                        f.finishWrite(out);
                    } catch (Exception e) { if (out != null) f.failWrite(out); throw e; }
                });
            }
            game.setVoiceStorage(new DiskVoiceStorage(new File(getFilesDir(), "team-voice")));
            error = "";
            // A rejected create is only reported when a room already exists, and that room keeps
            // being served; with no room the RuleError reaches the outer catch, which stops the
            // service.
            if (create != null) try {
                game.create(new JSONObject(create));
                creationAccepted = true;
            } catch (LocalGame.RuleError e) {
                // Si ya había una partida guardada, conserva su código; la nueva se rechaza sin pérdida.
                if (!game.hasRoom()) throw e;
                error = e.getMessage();
            }
            // A server is created whenever none is serving, bound to the fixed PORT.
            if (server == null) { server = new LocalHttpServer(PORT, game); server.start(5000, false); }
            // The "hostEnabled" preference is written only after the server has started.
            ready = true; getSharedPreferences("arena", MODE_PRIVATE).edit().putBoolean("hostEnabled", true).apply();
            } catch (Exception e) { ready = false; error = e.getMessage() == null ? "No se pudo iniciar la maestra" : e.getMessage(); if (server != null) { server.stop(); server = null; } stopSelf(); }
        });
        // If the system kills the service it is not recreated; the next explicit start reloads
        // master-game.json.
        return START_NOT_STICKY;
    }
    /**
     * server is set to null after every stop, so the next start builds a fresh one.
     */
    volatile LocalGame game; private LocalHttpServer server; private PowerManager.WakeLock wake;
    /** Prioriza Wi-Fi/hotspot propios sobre datos móviles o túneles VPN. */
    static String localIp() {
        try {
            // List.sort is stable, so interfaces of the same rank keep the order the system
            // reported.
            List<NetworkInterface> list = Collections.list(NetworkInterface.getNetworkInterfaces());
            list.sort(Comparator.comparingInt(n -> {
                String name = n.getName();
                if (name.startsWith("wlan") || name.startsWith("ap") || name.startsWith("swlan")) return 0;
                if (name.startsWith("eth")) return 1;
                return 2;
            }));
            for (NetworkInterface n : list) {
                // Down and loopback interfaces, plus the tun and rmnet prefixes, are skipped
                // whatever their rank.
                if (!n.isUp() || n.isLoopback() || n.getName().startsWith("tun") || n.getName().startsWith("rmnet")) continue;
                for (InetAddress a : Collections.list(n.getInetAddresses()))
                    if (a instanceof Inet4Address && JoinCode.privateIp(a.getHostAddress())) return a.getHostAddress();
            }
        } catch (Exception ignored) {}
        // Returns "" when no interface has a private IPv4 address or enumeration throws.
        return "";
    }

    @Override public void onDestroy() {
        // stopping is set first so queued worker tasks return early. shutdownNow then interrupts
        // the worker, and the server and the final save wait until its running task is over.
        stopping = true; ready = false; worker.shutdownNow();
        try { worker.awaitTermination(5, TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
        if (server != null) server.stop();
        if (game != null) try {
            // A running game is paused; any other state only gets a checkpoint. Exceptions are
            // swallowed so the wake lock is still released and instance cleared.
            if (game.hasRoom() && "RUNNING".equals(game.view(null).optString("status")))
                game.control("pause", null); else game.checkpoint();
        } catch (Exception ignored) {}
        if (wake != null && wake.isHeld()) wake.release();
        if (instance == this) instance = null; super.onDestroy();
    }
    /**
     * Binding is not supported; the service is controlled only through start intents.
     */
    @Override public IBinder onBind(Intent i) { return null; }
}
