/*
 * Defines storage for voice clips addressed by path, with an in-memory implementation backed by a
 * concurrent map.
 */
package app.weldarix.game;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

interface VoiceStorage {
    void write(String path, byte[] data) throws IOException;
    byte[] read(String path) throws IOException;
    void delete(String path);

    final class Memory implements VoiceStorage {
        final ConcurrentHashMap<String, byte[]> clips = new ConcurrentHashMap<>();

        @Override
        public void write(String path, byte[] data) {
            // Stored and returned arrays are copies, so callers cannot change a clip after writing
            // or reading it.
            clips.put(path, data.clone());
        }

        @Override
        public byte[] read(String path) throws IOException {
            byte[] data = clips.get(path);
            // A missing path is reported as an IOException; deleting a missing path does nothing.
            if (data == null) throw new IOException("Nota no disponible");
            return data.clone();
        }

        @Override
        public void delete(String path) {
            clips.remove(path);
        }
    }
}
