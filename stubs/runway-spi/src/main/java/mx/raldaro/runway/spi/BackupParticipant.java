/* Stand-in for the runway platform SPI (the real platform is not available): only the members the plug-ins call. */
package mx.raldaro.runway.spi;

import java.io.IOException;

import mx.raldaro.runway.spi.model.BackupReader;
import mx.raldaro.runway.spi.model.BackupWriter;
import mx.raldaro.runway.spi.model.SiteRef;

/** A plug-in's part of a site backup: its entries are stored under {@link #key()}. */
public interface BackupParticipant {

    String key();

    void export(BackupWriter out, SiteRef site) throws IOException;

    void importInto(BackupReader in, SiteRef site) throws IOException;
}
