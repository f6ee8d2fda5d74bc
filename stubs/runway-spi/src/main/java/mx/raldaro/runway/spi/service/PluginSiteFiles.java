/* Stand-in for the runway platform SPI (the real platform is not available): only the members the plug-ins call. */
package mx.raldaro.runway.spi.service;

import java.io.IOException;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Optional;

/** The calling plug-in's own files in a site's folder, by path relative to that folder. */
public interface PluginSiteFiles {

    /** The file's text, empty when the file or the site is not there. */
    Optional<String> readText(String siteId, String path) throws IOException;

    void writeText(String siteId, String path, String text) throws IOException;

    void delete(String siteId, String path) throws IOException;

    void deleteTree(String siteId, String path) throws IOException;

    Optional<BasicFileAttributes> stat(String siteId, String path) throws IOException;
}
