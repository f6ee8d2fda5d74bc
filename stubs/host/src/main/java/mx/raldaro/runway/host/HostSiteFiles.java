/*
 * Stand-in for the runway platform: one plug-in's files in each site's folder, under
 * <home>/sites/<site>/files/<plugin-id>/.
 */
package mx.raldaro.runway.host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Comparator;
import java.util.Optional;
import java.util.stream.Stream;

import mx.raldaro.runway.spi.service.PluginSiteFiles;

/** The site files of one plug-in. */
final class HostSiteFiles implements PluginSiteFiles {

    private final HostSites sites;
    private final String pluginId;

    HostSiteFiles(HostSites sites, String pluginId) {
        this.sites = sites;
        this.pluginId = pluginId;
    }

    private Path file(String siteId, String path) throws IOException {
        Path base = sites.folder(siteId).resolve("files").resolve(pluginId);
        Path file = base.resolve(path).normalize();
        if (!file.startsWith(base)) {
            throw new IOException("not a path inside the plug-in's files: " + path);
        }
        return file;
    }

    @Override
    public Optional<String> readText(String siteId, String path) throws IOException {
        Path file = file(siteId, path);
        try {
            return Optional.of(Files.readString(file, StandardCharsets.UTF_8));
        } catch (NoSuchFileException missing) {
            return Optional.empty();
        }
    }

    @Override
    public void writeText(String siteId, String path, String text) throws IOException {
        if (sites.find(siteId).isEmpty()) {
            throw new IOException("there is no site " + siteId);
        }
        Path file = file(siteId, path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, text, StandardCharsets.UTF_8);
    }

    @Override
    public void delete(String siteId, String path) throws IOException {
        Files.deleteIfExists(file(siteId, path));
    }

    @Override
    public void deleteTree(String siteId, String path) throws IOException {
        deleteTree(file(siteId, path));
    }

    static void deleteTree(Path root) throws IOException {
        if (!Files.exists(root)) {
            return;
        }
        try (Stream<Path> all = Files.walk(root)) {
            for (Path p : all.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(p);
            }
        }
    }

    @Override
    public Optional<BasicFileAttributes> stat(String siteId, String path) throws IOException {
        Path file = file(siteId, path);
        return Files.exists(file)
                ? Optional.of(Files.readAttributes(file, BasicFileAttributes.class)) : Optional.empty();
    }
}
