/*
 * Base class for the Robolectric UI tests. launch builds and sets up the activity. startMaster or
 * hostRoom create HostService and block until its static instance reports ready, and the other
 * helpers find visible text views, buttons and fields in the activity window or drive the latest
 * dialog. Tests share two fields, activity and master, and the @After hook destroys whichever
 * service controller was stored last. Waiting uses two clocks: idle only advances the main
 * looper's virtual time, while await also sleeps in real time so the service's own threads can
 * make progress.
 */
package app.weldarix.game;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/** Runs the app as Android would under Robolectric: the activity, the system's start of HostService, dialogs and the main looper. */
@RunWith(RobolectricTestRunner.class)
public abstract class ArenaHarness {
    /**
     * Set by launch; tr, scan, touch-style helpers and every view lookup read it, so they need
     * launch to have run first.
     */
    ArenaActivity activity;
    /**
     * Controller of the current HostService, kept so stopMaster can destroy it; startMaster,
     * hostRoom and tests that restart the service overwrite it.
     */
    ServiceController<HostService> master;

    /**
     * The idle after setup runs work posted to the main looper during creation before the test
     * inspects the screen.
     */
    ArenaActivity launch() { activity = Robolectric.buildActivity(ArenaActivity.class).setup().get(); idle(); return activity; }

    /**
     * Advances the main looper's virtual clock by 200 ms, running tasks due in that window; it
     * does not wait for background threads.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); }

    /** Lets the app's own threads and the looper run until the condition holds. */
    static void await(BooleanSupplier condition) {
        // The deadline uses wall-clock time because the awaited work runs on real threads; after
        // 15 s the test fails.
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            // The real sleep lets other threads run, then the looper idle runs callbacks they
            // posted to the main thread; an interrupt becomes an unchecked failure.
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Plays the system's part: whatever service the activity asked for is created and started. */
    void startMaster() {
        // Takes the next intent the app passed to startService, so the service receives the same
        // extras the activity sent.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        master = Robolectric.buildService(HostService.class, intent).create().startCommand(0, 1);
        // The instance is checked for null first, so the lambda never dereferences a missing
        // service while waiting for ready.
        await(() -> HostService.instance != null && HostService.instance.ready);
    }

    /** Starts a master that already holds a room, as the master PDA of a player's room. */
    void hostRoom(String creation) {
        // Unlike startMaster, this builds its own intent carrying the room JSON under the "create"
        // extra, so no activity is needed.
        master = Robolectric.buildService(HostService.class, new Intent(RuntimeEnvironment.getApplication(), HostService.class).putExtra("create", creation)).create().startCommand(0, 1);
        // Also waits for the room from the extra to exist, not just for the service to be ready.
        await(() -> HostService.instance != null && HostService.instance.ready && HostService.instance.game.hasRoom());
    }

    /** A code read by the DataWedge scanner, delivered as its intent. */
    void scan(String code) { activity.sendBroadcast(new Intent(ArenaActivity.ACTION).putExtra("com.symbol.datawedge.data_string", code)); idle(); }

    /**
     * Runs after every test, including failed ones, so no master outlives its test; clearing the
     * field makes a repeated call do nothing.
     */
    @After public void stopMaster() { if (master != null) master.destroy(); master = null; }

    String tr(int id) { return activity.tr(id); }

    /**
     * Only the activity window is walked; dialogs have their own windows and are reached through
     * dialog().
     */
    List<TextView> texts() { List<TextView> out = new ArrayList<>(); collect(activity.getWindow().getDecorView(), out); return out; }

    static void collect(View view, List<TextView> out) {
        // A view that is not VISIBLE is skipped together with its whole subtree, so text under a
        // hidden container is never matched.
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons and EditTexts are TextView subclasses, so they land in this same list and
        // buttons() and field() filter it.
        if (view instanceof TextView) out.add((TextView) view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    /**
     * Substring match: shows("base:34") also matches a label with text before the code.
     */
    boolean shows(String text) { for (TextView view : texts()) if (view.getText().toString().contains(text)) return true; return false; }

    List<Button> buttons(String label) {
        List<Button> out = new ArrayList<>();
        // Exact label equality, unlike shows; buttons sharing a label come out in depth-first view
        // order, which tests rely on when they pick one by index.
        for (TextView view : texts()) if (view instanceof Button && view.getText().toString().equals(label)) out.add((Button) view);
        return out;
    }

    /**
     * Returns the first match in depth-first order, or fails the test if there is none.
     */
    Button button(String label) { List<Button> found = buttons(label); if (found.isEmpty()) fail("no button " + label); return found.get(0); }

    /** Joins a player the way another PDA does, through the master's HTTP API on loopback. */
    static String join(String alias, String team, int tag) throws Exception {
        // Needs a running master, since the room id and invite are read from the static service
        // instance.
        LocalGame game = HostService.instance.game;
        // tag becomes the user code "user:<tag>", and the device and attempt strings are built
        // from the alias so each join is distinct; the session token is read from the JSON at
        // index 1 of call's result.
        return ((org.json.JSONObject) HttpApiTest.call("/api/rooms/" + game.roomId() + "/join", "", new org.json.JSONObject().put("invite", game.invite()).put("userCode", "user:" + tag)
                .put("alias", alias).put("team", team).put("device", "device-" + alias).put("attempt", "attempt-" + alias + "-00000000"))[1]).getString("session");
    }

    EditText field(String value) {
        // Finds the field by its current text, matched exactly.
        for (TextView view : texts()) if (view instanceof EditText && view.getText().toString().equals(value)) return (EditText) view;
        fail("no field " + value); return null;
    }

    void click(String label) { button(label).performClick(); idle(); }

    /**
     * The most recent dialog shown anywhere; press clicks one of its buttons by the AlertDialog
     * constant (for example BUTTON_POSITIVE) and then idles.
     */
    static AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    static void press(int which) { dialog().getButton(which).performClick(); idle(); }
}
