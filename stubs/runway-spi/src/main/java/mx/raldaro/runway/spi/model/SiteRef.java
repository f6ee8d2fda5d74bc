/* Stand-in for the runway platform SPI (the real platform is not available): only the members the plug-ins call. */
package mx.raldaro.runway.spi.model;

/** A reference to a site by id. */
public record SiteRef(String id) {
}
