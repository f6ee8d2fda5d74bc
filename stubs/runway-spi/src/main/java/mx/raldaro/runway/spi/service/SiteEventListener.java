/* Stand-in for the runway platform SPI (the real platform is not available): only the members the plug-ins call. */
package mx.raldaro.runway.spi.service;

import mx.raldaro.runway.spi.model.SiteLifecycleEvent;

/** Told when a site is created or deleted. */
public interface SiteEventListener {

    void onSiteLifecycle(SiteLifecycleEvent event);
}
