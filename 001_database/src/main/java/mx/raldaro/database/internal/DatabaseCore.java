/*
 * Holds the plugin's wired collaborators and hands them out through plain accessors, refusing null
 * at construction. It also keeps the semaphores that bound connection use: one shared app-wide
 * semaphore and one fair semaphore per site id, created lazily from the runtime's current pool cap
 * and dropped with forgetSite.
 */
package mx.raldaro.database.internal;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import mx.raldaro.runway.spi.service.RequestContext;
import mx.raldaro.runway.spi.service.Sites;

/**
 * The assembled core of the plugin - the runtime, the site schemas, the
 * migrator, and the site and request services, plus the connection slot pools.
 */
public final class DatabaseCore {

    private final DatabaseRuntime runtime;
    private final SiteSchemas schemas;
    private final Migrator migrator;
    private final Sites sites;
    private final RequestContext requestContext;
    /**
     * computeIfAbsent on a concurrent map gives every concurrent caller for an id the same
     * semaphore.
     */
    private final Map<String, Semaphore> perSite = new ConcurrentHashMap<>();
    /**
     * Starts with Integer.MAX_VALUE permits, so acquiring from it blocks only once that many are
     * held.
     */
    private final Semaphore app = new Semaphore(Integer.MAX_VALUE);

    /**
     * @throws NullPointerException a null argument
     */
    public DatabaseCore(DatabaseRuntime runtime, SiteSchemas schemas,
                        Migrator migrator, Sites sites,
                        RequestContext requestContext) {
        this.runtime = Objects.requireNonNull(runtime, "runtime");
        this.schemas = Objects.requireNonNull(schemas, "schemas");
        this.migrator = Objects.requireNonNull(migrator, "migrator");
        this.sites = Objects.requireNonNull(sites, "sites");
        this.requestContext = Objects.requireNonNull(requestContext, "requestContext");
    }

    public DatabaseRuntime runtime() {
        return runtime;
    }

    public SiteSchemas schemas() {
        return schemas;
    }

    public Migrator migrator() {
        return migrator;
    }

    public Sites sites() {
        return sites;
    }

    public RequestContext requestContext() {
        return requestContext;
    }

    /**
     * The per-site slot pool - half the configured cap, so one site's burst
     * never occupies the whole pool - created on first use.
     */
    Semaphore siteSlots(String siteId) {
        final var c = runtime.config();
        // With no config the site gets one permit; a pool cap of 10 gives 5 and a cap of 3 gives
        // 1. The count only applies when the semaphore is first made, so a later config change
        // does not resize existing ones.
        final int permits = c == null ? 1 : Math.max(1, c.poolMax() / 2);
        return perSite.computeIfAbsent(siteId, id -> new Semaphore(permits, true));
    }

    Semaphore appSlots() {
        return app;
    }

    /** Forget a site's slot pool. */
    void forgetSite(String siteId) {
        // A later siteSlots call makes a fresh semaphore with full permits, while holders of the
        // removed one release into the old object.
        perSite.remove(siteId);
    }
}
