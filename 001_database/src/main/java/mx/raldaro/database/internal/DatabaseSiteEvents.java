/*
 * Keeps the database service in step with site lifecycle events. On deletion, the site's cached
 * schema and the core's entry for it are dropped on the calling thread, and when the event is
 * local the schema drop is queued on the executor. On a local creation, retiring an earlier site's
 * data under a reused id is queued the same way, and other kinds are ignored.
 */
package mx.raldaro.database.internal;

import java.util.concurrent.Executor;

import mx.raldaro.runway.spi.model.SiteLifecycleEvent;
import mx.raldaro.runway.spi.service.SiteEventListener;

/**
 * Reacts to site lifecycle events. Cached state is dropped at once; schema
 * work for local events is deferred to {@code executor}.
 */
public final class DatabaseSiteEvents implements SiteEventListener {

    private final DatabaseCore core;
    private final Executor executor;

    /**
     * @param core     the database service
     * @param executor where the schema work is deferred to
     */
    public DatabaseSiteEvents(DatabaseCore core, Executor executor) {
        this.core = core;
        this.executor = executor;
    }

    @Override
    public void onSiteLifecycle(SiteLifecycleEvent event) {
        switch (event.kind()) {
            case DELETED -> {
                // Forget the site right away; the schema is dropped later.
                core.schemas().evict(event.siteId());
                core.forgetSite(event.siteId());
                if (event.local()) {
                    String siteId = event.siteId();
                    // Runs after the listener returns, so whoever fires the event does not wait
                    // for the drop.
                    executor.execute(() -> core.schemas().dropDeleted(siteId));
                }
            }
            // A new site may reuse an id: data of an earlier site under that id
            // is retired.
            case CREATED -> {
                if (event.local()) {
                    String siteId = event.siteId();
                    executor.execute(() -> core.schemas().retireEarlierSite(siteId));
                }
            }
            default -> {
            }
        }
    }
}
