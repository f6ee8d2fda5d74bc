/* Stand-in for the runway platform SPI (the real platform is not available): only the members the plug-ins call. */
package mx.raldaro.runway.spi.service;

import java.util.Optional;

/** The calling plug-in's settings. */
public interface PluginSettings {

    /** A secret the host keeps for the plug-in. */
    Optional<String> appSecret(String key);

    /** A value saved on the plug-in's settings page. */
    Optional<String> savedApp(String key);
}
