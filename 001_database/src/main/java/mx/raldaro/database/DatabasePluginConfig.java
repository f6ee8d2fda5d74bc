/*
 * Builds the database plugin's Spring beans as one dependency graph. The bound settings and a
 * single scheduled executor feed a runtime. The runtime backs the schema, migration and core
 * services. The core then backs the public facade, backup, site-event, lifecycle, connection-test
 * and console beans. Provider and consumer plugins are looked up lazily through ObjectProvider
 * suppliers, so each call sees the plugins present at that moment rather than a list fixed at
 * startup. The runtime and the connection tester share one work directory under the plugin's
 * install directory.
 */
package mx.raldaro.database;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import mx.raldaro.database.console.DatabaseConsoleController;
import mx.raldaro.database.console.DatabaseScreens;
import mx.raldaro.database.internal.ConnectionTester;
import mx.raldaro.database.internal.DatabaseBackup;
import mx.raldaro.database.internal.DatabaseCore;
import mx.raldaro.database.internal.DatabaseLifecycle;
import mx.raldaro.database.internal.DatabaseProps;
import mx.raldaro.database.internal.DatabaseRuntime;
import mx.raldaro.database.internal.DatabaseSiteEvents;
import mx.raldaro.database.internal.DatabasesImpl;
import mx.raldaro.database.internal.Migrator;
import mx.raldaro.database.internal.ProviderChoice;
import mx.raldaro.database.internal.SiteSchemas;
import mx.raldaro.database.spi.DatabaseConsumer;
import mx.raldaro.database.spi.DatabaseProvider;
import mx.raldaro.runway.spi.model.PluginInfo;
import mx.raldaro.runway.spi.service.Messages;
import mx.raldaro.runway.spi.service.PluginSiteFiles;
import mx.raldaro.runway.spi.service.RequestContext;
import mx.raldaro.runway.spi.service.Sites;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The database plugin's wiring: its settings, its private executor, the runtime and its
 * internal services, the site-lifecycle hooks ({@code DatabaseSiteEvents}), the connection
 * tester and the bundled database console ({@code DatabaseConsoleController}).
 */
@Configuration(proxyBeanMethods = false)
public class DatabasePluginConfig {

    /** The configuration, bound under {@code runway.plugin.database.*}. */
    @Bean
    @ConfigurationProperties("runway.plugin.database")
    public DatabaseProps databaseProps() {
        // Returned empty: Spring binds the runway.plugin.database properties onto this instance
        // after the method returns, so any defaults come from DatabaseProps itself.
        return new DatabaseProps();
    }

    /**
     * The plugin runtime's private workers: a small scheduled pool of daemon threads,
     * stopped with {@code shutdownNow} on context close.
     */
    @Bean(destroyMethod = "shutdownNow")
    public ScheduledExecutorService databaseExecutor() {
        // The counter is shared by every thread this factory creates, so names run
        // runway-database-1, runway-database-2 and so on in creation order, and an AtomicInteger
        // keeps the numbers distinct.
        final AtomicInteger count = new AtomicInteger();
        final ThreadFactory threads = r -> {
            final Thread t = new Thread(r, "runway-database-" + count.incrementAndGet());
            t.setDaemon(true); // a stuck stop must never keep the JVM up
            return t;
        };
        // Four core threads: a ScheduledThreadPoolExecutor keeps a fixed core size with an
        // unbounded queue, so a fifth concurrent task waits instead of starting a thread. The
        // runtime, site events and lifecycle beans all get this same instance and compete for
        // those four threads.
        final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(4, threads);
        executor.setRemoveOnCancelPolicy(true); // cancelled tasks leave no stale queue entries
        return executor;
    }

    /** The plugin runtime, using the provider chosen from the running provider plugins. */
    @Bean
    public DatabaseRuntime databaseRuntime(final DatabaseProps databaseProps,
                                           final ObjectProvider<DatabaseProvider> providers,
                                           final PluginInfo self,
                                           final ScheduledExecutorService databaseExecutor) {
        // Re-materialised on every call: a provider plugin (re)started after us must be found.
        final Supplier<List<DatabaseProvider>> found = () -> providers.orderedStream().toList();
        // The runtime gets a supplier rather than a chosen provider. ProviderChoice.running is
        // evaluated afresh, against the settings and the provider list current at that moment,
        // each time the runtime invokes it.
        return new DatabaseRuntime(() -> ProviderChoice.running(databaseProps, found.get()),
                workDir(self), databaseExecutor);
    }

    @Bean
    public SiteSchemas databaseSiteSchemas(final DatabaseRuntime databaseRuntime,
                                           final PluginSiteFiles files, final Sites sites) {
        return new SiteSchemas(databaseRuntime, files, sites);
    }

    @Bean
    public Migrator databaseMigrator(final DatabaseRuntime databaseRuntime) {
        return new Migrator(databaseRuntime);
    }

    /**
     * The core bundles runtime, schemas, migrator, sites and request context. Later beans take
     * only the core and reach the runtime and migrator through it, as the backup and console do
     * with core.migrator() and core.runtime().
     */
    @Bean
    public DatabaseCore databaseCore(final DatabaseRuntime databaseRuntime,
                                     final SiteSchemas databaseSiteSchemas,
                                     final Migrator databaseMigrator, final Sites sites,
                                     final RequestContext requestContext) {
        return new DatabaseCore(databaseRuntime, databaseSiteSchemas, databaseMigrator, sites,
                requestContext);
    }

    @Bean
    public DatabasesImpl databaseDatabases(final DatabaseCore databaseCore) {
        return new DatabasesImpl(databaseCore);
    }

    /** The backup/restore module, also registered as the migrator's park. */
    @Bean
    public DatabaseBackup databaseBackup(final DatabaseCore databaseCore,
                                         final DatabasesImpl databaseDatabases,
                                         final PluginSiteFiles files) {
        // The backup is linked to the migrator inside this factory method, so that link exists
        // only once Spring has created this bean.
        final DatabaseBackup backup = new DatabaseBackup(databaseCore, databaseDatabases, files);
        databaseCore.migrator().parked(backup);
        return backup;
    }

    /**
     * Site lifecycle hooks run on the same shared plugin executor as the runtime and the lifecycle
     * bean.
     */
    @Bean
    public DatabaseSiteEvents databaseSiteEvents(final DatabaseCore databaseCore,
                                                 final ScheduledExecutorService databaseExecutor) {
        return new DatabaseSiteEvents(databaseCore, databaseExecutor);
    }

    @Bean
    public DatabaseLifecycle databaseLifecycle(final DatabaseCore databaseCore,
                                               final DatabasesImpl databaseDatabases,
                                               final ObjectProvider<DatabaseConsumer> consumers,
                                               final ScheduledExecutorService databaseExecutor) {
        // Consumers are read lazily, like providers, so a plugin exposing DatabaseConsumer that
        // starts later is seen the next time the supplier is called.
        return new DatabaseLifecycle(databaseCore, databaseDatabases,
                () -> consumers.orderedStream().toList(), databaseExecutor);
    }

    @Bean
    public ConnectionTester databaseConnectionTester(final DatabaseRuntime databaseRuntime,
                                                     final DatabaseProps databaseProps,
                                                     final ObjectProvider<DatabaseProvider> providers,
                                                     final PluginInfo self) {
        // The tester gets the same lazily re-read provider list and the same work directory as the
        // runtime, so a test from saved settings uses the provider plugins installed when the test
        // runs.
        return new ConnectionTester(databaseRuntime, databaseProps,
                () -> providers.orderedStream().toList(), workDir(self));
    }

    /** The console screens: health and per-site lines. */
    @Bean
    public DatabaseScreens databaseScreens(final DatabaseCore databaseCore,
                                           final DatabasesImpl databaseDatabases,
                                           final DatabaseBackup databaseBackup) {
        return new DatabaseScreens(databaseCore, databaseDatabases, databaseBackup);
    }

    /** The console controller: health screen, connection tests, recovery actions. */
    @Bean
    public DatabaseConsoleController databaseConsoleController(final DatabaseScreens databaseScreens,
                                                               final ConnectionTester databaseConnectionTester,
                                                               final DatabaseCore databaseCore,
                                                               final DatabasesImpl databaseDatabases,
                                                               final Messages messages) {
        return new DatabaseConsoleController(databaseScreens, databaseConnectionTester,
                databaseCore, databaseDatabases, messages);
    }

    /** The plugin's own work directory, under its install directory. */
    static Path workDir(final PluginInfo self) {
        // Resolves "run" against the install directory; nothing here creates the directory.
        return self.installDir().resolve("run");
    }

}
