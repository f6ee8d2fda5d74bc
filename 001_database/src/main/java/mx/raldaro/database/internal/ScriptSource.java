package mx.raldaro.database.internal;

import java.io.IOException;
import java.util.Optional;

/**
 * A plugin's migrations, as the database service reads them.
 */
public interface ScriptSource {

    /** The plugin id this source speaks for. */
    String pluginId();

    /** The bytes of one named script, or empty when it isn't there. */
    Optional<byte[]> read(String fileName) throws IOException;
}
