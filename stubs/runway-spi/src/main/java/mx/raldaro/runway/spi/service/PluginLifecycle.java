/* Stand-in for the runway platform SPI (the real platform is not available): only the members the plug-ins call. */
package mx.raldaro.runway.spi.service;

import mx.raldaro.runway.spi.model.PluginInfo;

/** Told when the plug-in has started and when it is stopping. */
public interface PluginLifecycle {

    void started(PluginInfo self);

    void stopping();
}
