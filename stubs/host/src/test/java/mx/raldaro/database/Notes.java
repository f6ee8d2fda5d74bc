package mx.raldaro.database;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

/** Installs the example plug-in's jar, as the build made it or with some entries replaced. */
public final class Notes {

    /** Where the build installs the notes jar (the host module's folder is the working folder). */
    static final Path JAR = Path.of("../../home/plugins/notes/notes.jar");

    private Notes() {
    }

    /** Installs the jar into {@code <home>/plugins/<folder>/notes.jar}. */
    public static void install(Path home, String folder, Map<String, String> replaced) throws IOException {
        Path target = home.resolve("plugins").resolve(folder).resolve("notes.jar");
        Files.createDirectories(target.getParent());
        try (JarFile in = new JarFile(JAR.toFile());
             OutputStream file = Files.newOutputStream(target);
             JarOutputStream out = new JarOutputStream(file, in.getManifest())) {
            for (var e : java.util.Collections.list(in.entries())) {
                if (e.getName().equals(JarFile.MANIFEST_NAME) || replaced.containsKey(e.getName())) {
                    continue;
                }
                out.putNextEntry(new JarEntry(e.getName()));
                try (InputStream data = in.getInputStream(e)) {
                    data.transferTo(out);
                }
            }
            for (var r : replaced.entrySet()) {
                out.putNextEntry(new JarEntry(r.getKey()));
                out.write(r.getValue().getBytes(StandardCharsets.UTF_8));
            }
        }
    }
}
