package mx.raldaro.database.spi;

import mx.raldaro.runway.spi.model.SiteRef;

/**
 * The database access the engine hands a consumer, obtained from
 * {@link Databases}: availability, dialect, object prefix, and the
 * {@link Scope} resolvers.
 */
public interface PluginDatabase {

    /**
     * Whether the consumer's database access is ready to serve.
     *
     * @return {@code true} once ready.
     */
    boolean available();

    /**
     * The database dialect for the consumer's own work.
     *
     * @return the dialect.
     */
    Dialect dialect();

    /**
     * The prefix for the consumer's own objects.
     *
     * @return the prefix.
     */
    String prefix();

    /**
     * The consumer's scope for the current site.
     *
     * @return the current site scope.
     */
    Scope currentSite();

    /**
     * The consumer's scope at the given site.
     *
     * @param site the site to act on.
     * @return the site scope.
     */
    Scope site(final SiteRef site);

    /**
     * The consumer's scope at a site given by id, for background work.
     *
     * @param id the site id.
     * @return the site scope.
     */
    Scope siteInBackground(final String id);

    /**
     * The consumer's app-level scope.
     *
     * @return the app scope.
     */
    Scope app();
}
