/* Stand-in for the runway platform SPI (the real platform is not available): only the members the plug-ins call. */
package mx.raldaro.runway.spi.service;

import java.util.Optional;

import mx.raldaro.runway.spi.model.SiteView;

/** The request being served on this thread. */
public interface RequestContext {

    /** The site the request is for; empty outside a site request. */
    Optional<SiteView> site();
}
