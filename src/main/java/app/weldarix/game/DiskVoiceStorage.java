package app.weldarix.game;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** Guarda cada nota de voz en su propio fichero, para que sobreviva a un reinicio de la maestra. */
final class DiskVoiceStorage implements VoiceStorage {
    private final File folder;

    DiskVoiceStorage(File folder) {
        this.folder = folder;
    }

    @Override
    public void write(String path, byte[] data) throws IOException {
        // Keys look like "ROOM/noteId", so each room gets its own subfolder.
        File target = new File(folder, path);
        if (!target.getParentFile().isDirectory() && !target.getParentFile().mkdirs()) throw new IOException("Nota no disponible");
        Files.write(target.toPath(), data);
    }

    @Override
    public byte[] read(String path) throws IOException {
        File source = new File(folder, path);
        // A missing clip raises IOException, as in VoiceStorage.Memory.
        if (!source.isFile()) throw new IOException("Nota no disponible");
        return Files.readAllBytes(source.toPath());
    }

    @Override
    public void delete(String path) {
        // Deleting an unknown path does nothing.
        new File(folder, path).delete();
    }
}
