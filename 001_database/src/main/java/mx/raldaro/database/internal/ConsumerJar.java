/*
 * Finds the jar that a plugin's bean class was loaded from, confirms that it sits in a folder
 * named after the plugin, and serves entries read straight from that file. The of factory does all
 * the checking, and read only works on a path it accepted. Each read opens the jar anew and closes
 * it before returning, so no file handle is held between calls, and an entry is capped at 1048576
 * bytes.
 */
package mx.raldaro.database.internal;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSource;
import java.util.Optional;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 * A plugin's own jar, read directly as a file rather than through the
 * classloader.
 */
public final class ConsumerJar implements ScriptSource {

    private final String pluginId;
    private final Path jar;

    private ConsumerJar(String pluginId, Path jar) {
        this.pluginId = pluginId;
        this.jar = jar;
    }

    /**
     * @param beanClass the class of the plugin's own {@code DatabaseConsumer} bean
     * @param pluginId the plugin the bean is said to belong to
     */
    public static ConsumerJar of(Class<?> beanClass, String pluginId) {
        CodeSource source = beanClass.getProtectionDomain().getCodeSource();
        if (source == null || source.getLocation() == null) {
            throw new IllegalArgumentException("cannot tell which jar " + beanClass.getName() + " comes from");
        }
        Path path;
        try {
            // toURI can fail with URISyntaxException, and Path.of fails with
            // IllegalArgumentException on a URI that is not a file URI. Both give the same
            // refusal.
            path = Path.of(source.getLocation().toURI());
        } catch (URISyntaxException | IllegalArgumentException e) {
            throw new IllegalArgumentException("cannot tell which jar " + beanClass.getName() + " comes from");
        }
        // The jar must sit in a folder named after the plugin it claims to be of.
        var folder = path.getParent();
        // For example, plugins/foo/foo-1.0.jar passes for the id foo. A class loaded from a
        // directory, a file that does not end in .jar, or a jar in a folder of another name is
        // refused.
        if (!Files.isRegularFile(path) || !path.getFileName().toString().endsWith(".jar")
                || folder == null || folder.getFileName() == null
                || !folder.getFileName().toString().equals(pluginId)) {
            throw new IllegalArgumentException("the DatabaseConsumer bean " + beanClass.getName()
                    + " is not in the jar of plugin '" + pluginId + "' (it comes from " + path + ")");
        }
        return new ConsumerJar(pluginId, path);
    }

    @Override
    public String pluginId() {
        return pluginId;
    }

    @Override
    public Optional<byte[]> read(String entry) throws IOException {
        try (JarFile file = new JarFile(jar.toFile())) {
            ZipEntry e = file.getEntry(entry);
            // A missing entry or a directory gives an empty result rather than an exception.
            if (e == null || e.isDirectory()) {
                return Optional.empty();
            }
            try (InputStream in = file.getInputStream(e)) {
                // One byte past the bound, so that overrunning it is
                // distinguishable from landing on it.
                byte[] bytes = in.readNBytes(Scripts.MAX_SCRIPT_BYTES + 1);
                // An entry of exactly 1048576 bytes comes back whole and passes. An entry of
                // 1048577 bytes or more comes back at 1048577 bytes and is refused.
                if (bytes.length > Scripts.MAX_SCRIPT_BYTES) {
                    throw new IOException(entry + " is larger than " + Scripts.MAX_SCRIPT_BYTES + " bytes");
                }
                return Optional.of(bytes);
            }
        }
    }

    @Override
    public String toString() {
        // Shows the jar's path, so messages that print this source name the file.
        return jar.toString();
    }
}
