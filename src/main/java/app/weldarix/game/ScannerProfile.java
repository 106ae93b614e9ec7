/*
 * Configures a hardware scanner service through broadcast intents, only on devices whose
 * Build.MANUFACTURER contains the checked name; elsewhere both methods do nothing. configure
 * creates a profile for this package that reads QR codes and delivers them as app.weldarix.SCAN
 * intents. notifications toggles scanner status notifications for the same package.
 */
package app.weldarix.game;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Locale;

final class ScannerProfile {
    /**
     * Builds one PLUGIN_CONFIG entry from the plugin name, RESET_CONFIG set to false, and the
     * plugin's parameter bundle nested under PARAM_LIST.
     */
    private static Bundle plugin(String name, Bundle parameters) {
        Bundle result = new Bundle();
        result.putString("PLUGIN_NAME", name);
        result.putString("RESET_CONFIG", "false");
        result.putBundle("PARAM_LIST", parameters);
        return result;
    }

    static void notifications(Context context, boolean enabled) {
        if (!Build.MANUFACTURER.toLowerCase(Locale.ROOT).contains("zebra")) return;
        Bundle registration = new Bundle();
        registration.putString("com.symbol.datawedge.api.APPLICATION_NAME", context.getPackageName());
        registration.putString("com.symbol.datawedge.api.NOTIFICATION_TYPE", "SCANNER_STATUS");
        Intent intent = new Intent("com.symbol.datawedge.api.ACTION");
        intent.setPackage("com.symbol.datawedge");
        // The same registration bundle goes under either the register or the unregister extra,
        // chosen by enabled.
        intent.putExtra(
                enabled
                        ? "com.symbol.datawedge.api.REGISTER_FOR_NOTIFICATION"
                        : "com.symbol.datawedge.api.UNREGISTER_FOR_NOTIFICATION",
                registration);
        context.sendBroadcast(intent);
    }

    static void configure(Context context) {
        if (!Build.MANUFACTURER.toLowerCase(Locale.ROOT).contains("zebra")) return;
        Bundle profile = new Bundle();
        profile.putString("PROFILE_NAME", "QR Arena");
        profile.putString("PROFILE_ENABLED", "true");
        // CREATE_IF_NOT_EXIST creates the profile when none exists, and the ACTIVITY_LIST entry
        // "*" ties it to every activity of this package.
        profile.putString("CONFIG_MODE", "CREATE_IF_NOT_EXIST");

        Bundle app = new Bundle();
        app.putString("PACKAGE_NAME", context.getPackageName());
        app.putStringArray("ACTIVITY_LIST", new String[] {"*"});
        profile.putParcelableArray("APP_LIST", new Bundle[] {app});

        Bundle barcode = new Bundle();
        barcode.putString("scanner_selection", "auto");
        barcode.putString("scanner_input_enabled", "true");
        barcode.putString("decoder_qrcode", "true");

        Bundle output = new Bundle();
        output.putString("intent_output_enabled", "true");
        output.putString("intent_action", "app.weldarix.SCAN");
        output.putString("intent_category", Intent.CATEGORY_DEFAULT);
        output.putString("intent_delivery", "2");

        Bundle keyboard = new Bundle();
        // With keystroke output off, scans arrive only as app.weldarix.SCAN intents and are never
        // typed into focused fields.
        keyboard.putString("keystroke_output_enabled", "false");

        ArrayList<Bundle> plugins = new ArrayList<>();
        plugins.add(plugin("BARCODE", barcode));
        plugins.add(plugin("INTENT", output));
        plugins.add(plugin("KEYSTROKE", keyboard));
        profile.putParcelableArrayList("PLUGIN_CONFIG", plugins);

        Intent intent = new Intent("com.symbol.datawedge.api.ACTION");
        intent.setPackage("com.symbol.datawedge");
        intent.putExtra("com.symbol.datawedge.api.SET_CONFIG", profile);
        // Asks for the result of this command, tagged with the QR_ARENA_PROFILE identifier.
        intent.putExtra("SEND_RESULT", "LAST_RESULT");
        intent.putExtra("COMMAND_IDENTIFIER", "QR_ARENA_PROFILE");
        context.sendBroadcast(intent);
    }
}
