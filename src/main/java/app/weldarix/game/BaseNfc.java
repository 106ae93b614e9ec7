package app.weldarix.game;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Lee etiquetas NFC de base (registro de texto "base:N") mientras la actividad está al frente. */
final class BaseNfc implements NfcAdapter.ReaderCallback {
    static final int FLAGS = NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_NFC_F | NfcAdapter.FLAG_READER_NFC_V;
    final ArenaActivity activity; final NfcAdapter adapter;

    BaseNfc(ArenaActivity activity) { this.activity = activity; adapter = NfcAdapter.getDefaultAdapter(activity); }

    // Without an adapter there is nothing to start or stop.
    void start() { if (adapter != null) adapter.enableReaderMode(activity, this, FLAGS, null); }
    void stop() { if (adapter != null) adapter.disableReaderMode(activity); }

    String hint() {
        return activity.tr(adapter == null ? R.string.ui_tambien_puedes_usar_el_qr_impreso_bd507
                : adapter.isEnabled() ? R.string.ui_nfc_activo_acerca_una_etiqueta_con_texto_base_59a9e : R.string.ui_nfc_desactivado_activalo_en_ajustes_o_utiliza_91b55);
    }

    /** Runs on the NFC thread; the tag's text goes to the UI thread, where read() routes it. */
    @Override public void onTagDiscovered(Tag tag) {
        String text = text(tag);
        activity.ui.post(() -> {
            if (activity.isDestroyed()) return;
            if (GenericCodes.base(text) != null) { activity.read(text); return; }
            TextView target = activity.screen.equals("BASE_ASSIGN") ? activity.hostUi.baseFeedback : activity.feedback;
            if (target != null) target.setText(activity.tr(R.string.ui_esta_etiqueta_nfc_no_contiene_una_base_valida_e32bb));
        });
    }

    /** The first NDEF text record of the tag, or "" when it has none. */
    static String text(Tag tag) {
        Ndef ndef = Ndef.get(tag);
        if (ndef == null) return "";
        NdefMessage message = ndef.getCachedNdefMessage();
        if (message == null) try { ndef.connect(); message = ndef.getNdefMessage(); } catch (Exception ignored) { } finally { try { ndef.close(); } catch (Exception ignored) { } }
        if (message == null) return "";
        for (NdefRecord record : message.getRecords()) {
            byte[] payload = record.getPayload();
            if (record.getTnf() != NdefRecord.TNF_WELL_KNOWN || !Arrays.equals(record.getType(), NdefRecord.RTD_TEXT) || payload.length == 0) continue;
            // The status byte holds the encoding in bit 7 and the language code length in bits 0-5.
            int skip = 1 + (payload[0] & 0x3F);
            if (skip > payload.length) continue;
            return new String(payload, skip, payload.length - skip, (payload[0] & 0x80) != 0 ? StandardCharsets.UTF_16 : StandardCharsets.UTF_8).trim();
        }
        return "";
    }
}
