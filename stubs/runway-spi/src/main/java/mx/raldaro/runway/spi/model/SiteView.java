/* Stand-in for the runway platform SPI (the real platform is not available): only the members the plug-ins call. */
package mx.raldaro.runway.spi.model;

/** A site as the platform shows it to plug-ins. */
public record SiteView(String id) {
}
