/*
 * Drives the plugin's start and stop. started hooks a callback on the runtime becoming available
 * that registers the consumers, reconciles the site schemas and warms the migrator in that order,
 * then starts the runtime and schedules a schema reconcile every fifteen minutes on the supplied
 * executor. warmUp lists the site rows over a setup connection and warms each consumer for the app
 * schema and for every live site it can still find. stopping stops the runtime, then shuts the
 * executor down.
 */
package mx.raldaro.database.internal;

import java.sql.SQLException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import mx.raldaro.database.spi.DatabaseConsumer;
import mx.raldaro.database.spi.Scope;
import mx.raldaro.runway.spi.model.PluginInfo;
import mx.raldaro.runway.spi.service.PluginLifecycle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The plugin lifecycle: once the runtime is available, register the consumers,
 * reconcile the site schemas and warm up the migrator; reconcile periodically
 * afterwards.
 */
public final class DatabaseLifecycle implements PluginLifecycle {

    private static final Logger log = LoggerFactory.getLogger(DatabaseLifecycle.class);

    /** How often the site schemas are reconciled. */
    static final Duration SWEEP_EVERY = Duration.ofMinutes(15);

    private final DatabaseCore core;
    private final DatabasesImpl databases;
    private final Supplier<List<DatabaseConsumer>> consumers;
    private final ScheduledExecutorService executor;

    /**
     * @param consumers supplies the consumers to register
     * @param executor  the scheduler for the periodic sweep
     */
    public DatabaseLifecycle(DatabaseCore core, DatabasesImpl databases,
                             Supplier<List<DatabaseConsumer>> consumers,
                             ScheduledExecutorService executor) {
        this.core = core;
        this.databases = databases;
        this.consumers = consumers;
        this.executor = executor;
    }

    /**
     * Start the runtime, with the registration, reconcile and warm-up hooked on
     * its availability, then schedule the periodic sweep.
     */
    @Override
    public void started(PluginInfo self) {
        final var runtime = core.runtime();
        // Registration must come first: warmUp reads the registered consumers and does nothing
        // when there are none.
        runtime.onAvailable(() -> {
            // The consumers register before the first reconcile.
            databases.registerAll(consumers.get(),
                    refused -> log.warn("database: a consumer was refused: {}", refused));
            core.schemas().reconcile();
            warmUp();
        });
        runtime.start();
        // The first sweep runs fifteen minutes after start and each later one fifteen minutes
        // after the previous one ends; if a run throws, the executor runs it no more.
        executor.scheduleWithFixedDelay(core.schemas()::reconcile,
                SWEEP_EVERY.toMinutes(), SWEEP_EVERY.toMinutes(), TimeUnit.MINUTES);
    }

    /**
     * Warm the migrator for the app schema and every live site schema. Does
     * nothing when there are no consumers or the database is unavailable.
     */
    void warmUp() {
        final var runtime = core.runtime();
        final var all = databases.consumers();
        if (all.isEmpty() || !runtime.available())
            return;
        // The app schema name is derived from the configured namespace.
        final var app = Names.appSchema(runtime.config().namespace());
        final List<Registry.SiteRow> sites;
        // The setup connection is closed before any warming; if listing fails, the method logs and
        // returns without warming even the app schema.
        try (var c = runtime.setupConnection()) {
            sites = runtime.registry().sites(c);
        } catch (SQLException e) {
            log.warn("database: the warm-up could not list the sites: {}", DatabaseRuntime.describe(e));
            return;
        }
        // App-scoped consumers are warmed once with a null site id; site-scoped ones once per site
        // row in state "live" that Sites still finds.
        for (var c : all) {
            if (c.scopes().contains(Scope.Kind.APP))
                core.migrator().warm(c, Scope.Kind.APP, null, app);
            if (c.scopes().contains(Scope.Kind.SITE))
                for (var row : sites)
                    if ("live".equals(row.state()) && core.sites().find(row.siteId()).isPresent())
                        core.migrator().warm(c, Scope.Kind.SITE, row.siteId(), row.schema());
        }
    }

    /**
     * Stop the runtime and the executor.
     */
    @Override
    public void stopping() {
        // The runtime is stopped before shutdownNow, which also interrupts a sweep that is
        // running.
        core.runtime().stop();
        executor.shutdownNow();
    }
}
