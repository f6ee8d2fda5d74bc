/*
 * Builds the data the database console renders. The health snapshot covers runtime state,
 * connection settings, registry contents, consumers and backup figures; the per-site line covers
 * data presence, size and last restore outcome. Registry and size queries run only while the
 * runtime reports itself available. Their failures are caught and turned into text or empty
 * values, so rendering never throws on database errors. Settings-derived fields become empty
 * strings when the runtime has no configuration.
 */
package mx.raldaro.database.console;

import java.io.IOException;
import java.sql.SQLException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.TreeSet;

import mx.raldaro.database.internal.Consumer;
import mx.raldaro.database.internal.DatabaseBackup;
import mx.raldaro.database.internal.DatabaseConfig;
import mx.raldaro.database.internal.DatabaseCore;
import mx.raldaro.database.internal.DatabaseRuntime;
import mx.raldaro.database.internal.DatabasesImpl;
import mx.raldaro.database.internal.Registry;
import mx.raldaro.database.internal.ScreenQueries;

/**
 * The console's data screens: the health panel and one site's database line. Reads
 * tolerate an unavailable database: registry failures are reported as the health
 * snapshot's problem, and site lines fall back to empty text.
 */
public final class DatabaseScreens {

    /** The health snapshot the panel renders; fields the unreachable database cannot answer are empty. */
    public record Health(
            DatabaseRuntime.Health runtime,
            String provider,
            String namespace,
            String target,
            String tls,
            int liveSchemas,
            List<Registry.Node> nodes,
            List<Registry.Issue> issues,
            List<String> consumers,
            List<String> appSchemaPlugins,
            String largestBackup,
            boolean backupBudgetWarning,
            String lastRestoreFailure,
            String problem) {

        /** True when the runtime is available and no outage is in progress. */
        public boolean available() {
            return this.runtime.status() == DatabaseRuntime.Status.AVAILABLE && !this.runtime.outage();
        }
    }

    /** One site's database line; an absent database yields {@link #hasData()} false. */
    public record SiteLine(boolean hasData, String size, String lastRestore, boolean lastRestoreOk) {
    }

    /** The window over which registry nodes are listed. */
    static final Duration NODE_WINDOW = Duration.ofMinutes(5);

    private final DatabaseCore core;

    private final DatabasesImpl databases;

    private final DatabaseBackup backup;

    public DatabaseScreens(final DatabaseCore core, final DatabasesImpl databases,
                           final DatabaseBackup backup) {
        this.core = core;
        this.databases = databases;
        this.backup = backup;
    }

    /** The panel snapshot for the configured database. */
    public Health health() {
        final DatabaseRuntime runtime = this.core.runtime();
        final DatabaseConfig c = runtime.config();
        // These defaults stand when the runtime is unavailable: zero live schemas, empty lists and
        // a null problem.
        int live = 0;
        List<Registry.Node> nodes = List.of();
        List<Registry.Issue> issues = List.of();
        List<String> appPlugins = List.of();
        String problem = null;
        if (runtime.available()) {
            try {
                final Registry registry = runtime.registry();
                live = registry.liveSchemaCount();
                nodes = registry.nodes(NODE_WINDOW);
                issues = registry.issues();
                appPlugins = ScreenQueries.appSchemaPlugins(runtime);
            } catch (final SQLException | RuntimeException e) {
                // One failure stops the remaining reads but keeps values already read. For
                // example, a failing issues() leaves live and nodes filled while issues and
                // appPlugins stay empty.
                problem = DatabaseRuntime.describe(e);
            }
        }
        // The TreeSet drops duplicate plugin ids and sorts them. The list is built even when the
        // database is unavailable.
        final List<String> consumers = new ArrayList<>(new TreeSet<>(
                this.databases.consumers().stream().map(Consumer::pluginId).toList()));
        String largest = null;
        boolean warn = false;
        final Optional<Map.Entry<String, Long>> big = this.backup.largestBackup();
        if (big.isPresent() && c != null) {
            // Text reads "name: used / budget". With a 1024 MiB budget, a 768 MiB backup warns,
            // since 768 × 4 = 3072 ≥ 1024 × 3 = 3072. Multiplying instead of dividing avoids
            // rounding.
            largest = big.get().getKey() + ": " + mib(big.get().getValue()) + " / " + mib(c.backupBudgetBytes());
            // warn once the largest backup reaches three quarters of the budget
            warn = big.get().getValue() * 4 >= c.backupBudgetBytes() * 3;
        }
        // Joins the site key, time and message of the last failed restore; null when none is
        // recorded.
        final String restoreFailure = this.backup.lastFailure()
                .map(entry -> entry.getKey() + " — " + entry.getValue().at() + ": " + entry.getValue().message())
                .orElse(null);
        // The target is the host, then ":port" only for a non-zero port, then "/database":
        // db.local:5432/app, or db.local/app with port 0. The TLS name is lower-cased with
        // underscores turned into hyphens, so VERIFY_FULL shows as verify-full.
        return new Health(runtime.health(), c == null ? "" : c.provider(),
                c == null ? "" : c.namespace(),
                c == null ? "" : c.host() + (c.port() == 0 ? "" : ":" + c.port()) + "/" + c.database(),
                c == null ? "" : c.tls().name().toLowerCase().replace('_', '-'),
                live, nodes, issues, consumers, appPlugins, largest, warn, restoreFailure, problem);
    }

    /** One site's line: whether it has data, its size, and its last restore outcome. */
    public SiteLine site(final String siteId) {
        // A null site yields an empty line with lastRestoreOk true, so no failure is flagged.
        if (siteId == null) {
            return new SiteLine(false, "", "", true);
        }
        boolean has;
        try {
            // Presence comes from the site's token, not from a database query.
            has = this.core.schemas().hasToken(siteId);
        } catch (final IOException unreadable) {
            has = true; // unknown: read as present
        }
        String size = "";
        final DatabaseRuntime runtime = this.core.runtime();
        // Size is queried only for a site with data on an available runtime. An empty OptionalLong
        // also gives empty text.
        if (has && runtime.available()) {
            try {
                final OptionalLong bytes = ScreenQueries.siteSize(runtime, siteId);
                size = bytes.isPresent() ? mib(bytes.getAsLong()) : "";
            } catch (final SQLException | RuntimeException e) {
                size = ""; // derived text: never fail the page
            }
        }
        // With no recorded outcome, both restore fields take defaults: empty text and ok true.
        final Optional<DatabaseBackup.Outcome> outcome = this.backup.outcome(siteId);
        return new SiteLine(has, size,
                outcome.map(o -> o.at().toString() + " — " + o.message()).orElse(""),
                outcome.map(DatabaseBackup.Outcome::ok).orElse(true));
    }

    static String mib(final long bytes) {
        // Divides by 1,048,576, so 1,572,864 bytes gives "1.5 MiB". String.format uses the default
        // locale, so the decimal separator may be a comma.
        return String.format("%.1f MiB", bytes / 1_048_576.0);
    }

    static String at(final Instant at) {
        // Null-tolerant: a null instant gives an empty string, and any other gives the ISO-8601
        // text of Instant.toString.
        return at == null ? "" : at.toString();
    }

}
