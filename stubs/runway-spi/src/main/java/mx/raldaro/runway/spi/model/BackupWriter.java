/* Stand-in for the runway platform SPI (the real platform is not available): only the members the plug-ins call. */
package mx.raldaro.runway.spi.model;

import java.io.IOException;
import java.io.OutputStream;

/** Writes one participant's entries into a backup archive; closing the stream ends the entry. */
public interface BackupWriter {

    OutputStream put(String entry) throws IOException;
}
