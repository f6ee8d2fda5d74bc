/* Stand-in for the runway platform SPI (the real platform is not available): only the members the plug-ins call. */
package mx.raldaro.runway.spi.model;

/** A site was created or deleted; {@code local} when it happened on this node. */
public record SiteLifecycleEvent(Kind kind, String siteId, boolean local) {

    public enum Kind { CREATED, DELETED }
}
