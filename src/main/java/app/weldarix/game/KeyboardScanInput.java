/*
 * Turns an EditText into the target of a scanner that types like a keyboard. Each text change
 * restarts a 250 ms timer, which runs only when the text already parses as a ScanCode. Enter
 * submits at once, and with keepFocus the field takes focus back 100 ms after losing it. submit
 * normalizes and checks the text, clears the field and passes the value to read. close removes the
 * listeners and cancels pending tasks, after which nothing fires.
 */
package app.weldarix.game;

import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Lector de escáner que escribe como teclado: envía tras una pausa corta o con Enter y recupera el foco. */
final class KeyboardScanInput implements AutoCloseable {
    /**
     * Main-looper handler, so delayed submits and focus restores run on the UI thread like the
     * field's own callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final EditText field; private final BooleanSupplier enabled;
    private final Consumer<String> read, error;
    /**
     * changing mutes the watcher while submit clears the field, so the clearing does not schedule
     * another submit.
     */
    private boolean closed, changing;
    private final Runnable quiet = () -> submit(false), restore = this::focus;
    private final TextWatcher watcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
        public void onTextChanged(CharSequence s, int a, int b, int c) {}
        public void afterTextChanged(Editable value) {
            // Every change cancels the pending submit, so the 250 ms count starts from the last
            // character; invalid text only cancels.
            if (closed || changing) return; handler.removeCallbacks(quiet);
            if (enabled.getAsBoolean() && ScanCode.kind(value.toString()) != ScanCode.Kind.INVALID)
                handler.postDelayed(quiet, 250);
        }
    };
    KeyboardScanInput(EditText field, BooleanSupplier enabled, Consumer<String> read, Consumer<String> error, boolean keepFocus) {
        this.field = field; this.enabled = enabled; this.read = read; this.error = error;
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        field.setSingleLine(true); field.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // The soft keyboard stays hidden on focus, since input comes from the scanner.
        field.setShowSoftInputOnFocus(false);
        field.setFilters(new InputFilter[] {new InputFilter.LengthFilter(2048)});
        field.addTextChangedListener(watcher);
        field.setOnEditorActionListener((v, action, event) -> {
            // Keys other than Enter are not handled here, so ordinary typing passes through.
            if (event != null && event.getKeyCode() != KeyEvent.KEYCODE_ENTER
                    && event.getKeyCode() != KeyEvent.KEYCODE_NUMPAD_ENTER) return false;
            // An IME action (null event) or the Enter key-up submits; the key-down is consumed
            // without submitting, so one press submits once.
            if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) submit(false); return true;
        });
        if (keepFocus) field.setOnFocusChangeListener((v, focused) -> {
            if (!focused && !closed) { handler.removeCallbacks(restore); handler.postDelayed(restore, 100); }
        });
    }
    /**
     * With explicit false, used by the timer and Enter, empty or invalid text is dropped silently;
     * with true it is reported through error.
     */
    void submit(boolean explicit) {
        handler.removeCallbacks(quiet); if (closed || !enabled.getAsBoolean()) return;
        String value = ScanCode.normalize(field.getText().toString());
        if (value.isEmpty()) { if (explicit) error.accept("Escanea primero el código QR."); return; }
        if (ScanCode.kind(value) == ScanCode.Kind.INVALID) {
            if (explicit) error.accept("El código está incompleto o no es un QR de QR Arena."); return;
        }
        // The field is cleared before read runs, so the callback already sees an empty field.
        changing = true; field.setText(""); changing = false; read.accept(value);
    }
    void focus() {
        // Moves the caret to the end so further scanner input is appended.
        if (closed || !enabled.getAsBoolean()) return; field.requestFocus(); field.setSelection(field.getText().length());
    }
    /** Cancela el envío y la recuperación de foco pendientes. */
    void pause() { handler.removeCallbacksAndMessages(null); }
    @Override public void close() {
        closed = true; pause(); field.removeTextChangedListener(watcher);
        field.setOnEditorActionListener(null); field.setOnFocusChangeListener(null);
    }
}
