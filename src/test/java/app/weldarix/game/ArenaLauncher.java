/*
 * A single test that builds the activity with a launcher-style main intent, drains the main
 * looper, and prints the non-empty text of every visible text view in the window, walking the view
 * tree depth first. It asserts nothing and fails only if startup throws.
 */
package app.weldarix.game;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Starts the app as Android's launcher does, with Robolectric as its host, and prints what the first screen shows. */
@RunWith(RobolectricTestRunner.class)
public class ArenaLauncher {
    @Test public void start() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName("app.weldarix.game", "app.weldarix.game.ArenaActivity");
        ArenaActivity activity = Robolectric.buildActivity(ArenaActivity.class, launch).setup().get();
        ShadowLooper.idleMainLooper();
        print(activity.getWindow().getDecorView());
    }

    static void print(View view) {
        // Visibility is checked only on the text view itself, so visible children of a hidden
        // group are still visited and printed.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0) System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
