/*
 * Gives one plugin, represented by its Consumer, access to the shared DatabaseCore. Availability
 * and the dialect come from the core's runtime, and the table prefix comes from the consumer. Each
 * scope method returns a new ScopeImpl tied to the same core and consumer, carrying either a site
 * id or, for the app scope, null.
 */
package mx.raldaro.database.internal;

import java.util.Objects;

import mx.raldaro.database.spi.DatabaseUnavailableException;
import mx.raldaro.database.spi.Dialect;
import mx.raldaro.database.spi.PluginDatabase;
import mx.raldaro.database.spi.Scope;
import mx.raldaro.runway.spi.model.SiteRef;
import mx.raldaro.runway.spi.model.SiteView;

final class PluginDatabaseImpl implements PluginDatabase {

    private final DatabaseCore core;
    private final Consumer consumer;

    PluginDatabaseImpl(DatabaseCore core, Consumer consumer) {
        this.core = core;
        this.consumer = consumer;
    }

    Consumer consumer() {
        return consumer;
    }

    @Override
    public boolean available() {
        return core.runtime().available();
    }

    @Override
    public Dialect dialect() {
        Engine engine = core.runtime().engine();
        // The engine is tested for null before available() is asked, so a missing engine and a
        // database that is down both surface as DatabaseUnavailableException.
        if (engine == null || !available()) {
            throw new DatabaseUnavailableException("the database is not available");
        }
        return engine.dialect();
    }

    @Override
    public String prefix() {
        return consumer.prefix();
    }

    @Override
    public Scope currentSite() {
        SiteView site = core.requestContext().site()
                .orElseThrow(() -> new IllegalStateException(
                        "there is no site in this request (an application-console request or a background thread)"));
        // Unlike siteInBackground, this path does not look the request's site id up again in
        // core.sites().
        return new ScopeImpl(core, consumer, Scope.Kind.SITE, site.id());
    }

    @Override
    public Scope site(SiteRef site) {
        Objects.requireNonNull(site, "site");
        return siteInBackground(site.id());
    }

    @Override
    public Scope siteInBackground(String siteId) {
        Objects.requireNonNull(siteId, "siteId");
        // An unknown id fails here, when the scope is created, rather than later when the scope is
        // used.
        if (core.sites().find(siteId).isEmpty()) {
            throw new IllegalArgumentException("no site with id " + siteId);
        }
        return new ScopeImpl(core, consumer, Scope.Kind.SITE, siteId);
    }

    @Override
    public Scope app() {
        return new ScopeImpl(core, consumer, Scope.Kind.APP, null);
    }
}
