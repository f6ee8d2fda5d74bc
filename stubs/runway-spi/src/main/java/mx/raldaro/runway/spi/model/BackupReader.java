/* Stand-in for the runway platform SPI (the real platform is not available): only the members the plug-ins call. */
package mx.raldaro.runway.spi.model;

import java.io.IOException;
import java.io.InputStream;

/** Reads one participant's entries back from a backup archive. */
public interface BackupReader {

    boolean has(String entry);

    InputStream open(String entry) throws IOException;
}
