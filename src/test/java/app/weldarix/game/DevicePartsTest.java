/*
 * Robolectric tests on top of ArenaHarness. One drives the teams screen with NFC tags that textTag
 * builds and the shadow adapter delivers. Another hosts a room, posts a voice note over HTTP,
 * destroys and recreates HostService, and checks that the note is still listed and downloadable.
 * The last checks the audio cue mapping directly.
 */
package app.weldarix.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.util.Base64;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

/** NFC base tags (J9), team voice notes across a restart of the master (J8, J15) and the synthesized sounds. */
public class DevicePartsTest extends ArenaHarness {
    /**
     * Builds a mock tag whose only NDEF record is a Spanish text record; the bundle supplies what
     * Ndef reads: the message, a maximum size, card state and type.
     */
    static Tag textTag(String text) {
        Bundle ndef = new Bundle();
        ndef.putParcelable(Ndef.EXTRA_NDEF_MSG, new NdefMessage(NdefRecord.createTextRecord("es", text)));
        ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 256); ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, 1); ndef.putInt(Ndef.EXTRA_NDEF_TYPE, 1);
        // Fixed four-byte id and a single technology, NDEF, whose extras are the bundle at the
        // same array index.
        return Tag.createMockTag(new byte[]{1, 2, 3, 4}, new int[]{TagTechnology.NDEF}, new Bundle[]{ndef}, 0);
    }

    /**
     * Needs launch first, because the adapter is looked up through activity.
     */
    void touch(String text) { shadowOf(NfcAdapter.getDefaultAdapter(activity)).dispatchTagDiscovered(textTag(text)); idle(); }

    @Test public void nfcTagsAssignBasesOnTheTeamsScreen() {
        // Both the shadow hardware flag and the package manager feature are set before launch, so
        // the activity finds an NFC adapter when it starts.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        launch();
        // Enabled only after launch, because the adapter instance is obtained from the activity.
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(true);
        click(tr(R.string.ui_crear_partida_soy_la_maestra_962ad));
        String assign = tr(R.string.ui_asignar_base_qr_o_nfc_8b954);
        // Index 1 takes the second assign button in depth-first order, the same draft that
        // drafts.get(1) checks below.
        buttons(assign).get(1).performClick(); idle();
        assertEquals(tr(R.string.ui_nfc_activo_acerca_una_etiqueta_con_texto_base_59a9e), activity.hostUi.baseFeedback.getText().toString());
        // A tag with no base code leaves the screen as it is and only changes the feedback text.
        touch("hola");
        assertEquals(tr(R.string.ui_esta_etiqueta_nfc_no_contiene_una_base_valida_e32bb), activity.hostUi.baseFeedback.getText().toString());
        touch("base:34");
        // An accepted tag keeps the app on the teams screen and stores the code in the second
        // draft.
        assertEquals("CREATE_TEAMS", activity.screen);
        assertEquals("base:34", activity.hostUi.drafts.get(1).baseCode);
        assertTrue(shows(tr(R.string.ui_base_fisica_b16d3) + "base:34"));
    }

    @Test public void aVoiceNoteOutlivesARestartOfTheMaster() throws Exception {
        hostRoom("{\"name\":\"Prueba\",\"teams\":[{\"id\":\"T1\",\"name\":\"Cometas\",\"color\":\"#34B6FF\"},{\"id\":\"T2\",\"name\":\"Meteoros\",\"color\":\"#FF984D\"}]}");
        // Both players join team T1, so the second is a teammate of the sender and can see the
        // note.
        String room = HostService.instance.game.roomId(), ana = join("Ana", "T1", 1), cris = join("Cris", "T1", 3);
        // A 64-byte payload, all zeros except eight bytes copied in at offset 4; it is sent
        // base64-encoded.
        byte[] audio = new byte[64]; System.arraycopy("ftypM4A ".getBytes(), 0, audio, 4, 8);
        String id = UUID.randomUUID().toString();
        Object[] sent = HttpApiTest.call("/api/rooms/" + room + "/voice", ana, new JSONObject().put("id", id).put("audio", Base64.getEncoder().encodeToString(audio)).put("durationMs", 2000));
        assertEquals(200, sent[0]);
        master.destroy();
        // The new intent has no "create" extra and uses start id 2, so the room is not rebuilt
        // from the intent.
        master = Robolectric.buildService(HostService.class, new Intent(RuntimeEnvironment.getApplication(), HostService.class)).create().startCommand(0, 2);
        await(() -> HostService.instance != null && HostService.instance.ready);
        // After the restart, the teammate's view still lists the note under the same id.
        assertEquals(id, HostService.instance.game.view(cris).getJSONArray("voiceNotes").getJSONObject(0).getString("id"));
        // This uses a raw connection instead of call(), because the response is binary audio
        // rather than JSON; the teammate's session goes in the Bearer header.
        java.net.HttpURLConnection download = (java.net.HttpURLConnection) new java.net.URL(HttpApiTest.HOST + "/api/rooms/" + room + "/voice/" + id).openConnection();
        download.setRequestProperty("Authorization", "Bearer " + cris);
        assertEquals(200, download.getResponseCode());
        // The downloaded bytes must equal the uploaded payload exactly.
        try (java.io.InputStream in = download.getInputStream()) { assertArrayEquals(audio, in.readAllBytes()); }
    }

    @Test public void aReceivedEliminationAndAHitHaveTheirCues() {
        assertEquals("RECEIVED_OUT", AudioCues.received("ELIMINATED"));
        // A confirmed hit maps to an impact cue, and an invalid result does not.
        assertTrue(AudioCues.impact(AudioCues.confirmed("HIT"))); assertTrue(!AudioCues.impact(AudioCues.confirmed("INVALID")));
    }
}
