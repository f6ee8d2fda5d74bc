/* Stand-in for the runway platform SPI (the real platform is not available): only the members the plug-ins call. */
package mx.raldaro.runway.spi.model;

import java.nio.file.Path;

/** One installed plug-in: its id and its install folder. */
public record PluginInfo(String id, Path installDir) {
}
