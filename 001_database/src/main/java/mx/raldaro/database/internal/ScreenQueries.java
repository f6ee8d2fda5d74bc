/*
 * Answers read-only questions for the screens. Each method borrows a connection from the runtime
 * and holds it only for one query, through try-with-resources. It asks the registry for either the
 * plugin prefixes or a site's row, then asks the engine for table names or a schema's size. Plugin
 * ownership is decided by DatabaseBackup.owner, so these screens use the same prefix rule as the
 * backup.
 */
package mx.raldaro.database.internal;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.TreeSet;

/**
 * Read-only queries for the screens: the registry holds a site's schema, the engine
 * reports sizes, the backup keeps the plugin-prefix rule.
 */
public final class ScreenQueries {

    private ScreenQueries() {}

    /** Plugins owning at least one table in the app-level schema. */
    public static List<String> appSchemaPlugins(DatabaseRuntime runtime) throws SQLException {
        try (Connection c = runtime.borrow()) {
            Map<String, String> prefixes = runtime.registry().prefixes(c);
            // A sorted set removes duplicates, since one plugin usually owns several tables, and
            // it returns the ids in order.
            TreeSet<String> plugins = new TreeSet<>();
            for (String table : runtime.engine().tables(c, runtime.registry().appSchema()).keySet()) {
                // A null owner means no prefix matched, so tables that belong to no plugin are
                // left out of the list.
                String owner = DatabaseBackup.owner(table, prefixes);
                if (owner != null) plugins.add(owner);
            }
            return List.copyOf(plugins);
        }
    }

    /**
     * Total stored size of the site's schema, or empty for an unknown site or one whose
     * schema is not a site schema.
     */
    public static OptionalLong siteSize(DatabaseRuntime runtime, String siteId) throws SQLException {
        try (Connection c = runtime.borrow()) {
            Optional<Registry.SiteRow> row = runtime.registry().site(c, siteId);
            // An empty result covers two cases: a site id with no registry row, and a row whose
            // schema fails the site-schema naming check.
            if (row.isEmpty() || !Names.isSiteSchema(runtime.config().namespace(), row.get().schema(),
                    runtime.engine().identifierMax()))
                return OptionalLong.empty();
            return OptionalLong.of(runtime.engine().schemaSize(c, row.get().schema()));
        }
    }
}
