/*
 * Runs the SQL on the rw_ coordination tables in the application schema: the install format, live
 * nodes, site-to-schema assignments, schema states, plugin prefixes and migration issues. Table
 * references are built from the quoted application schema name, computed once in the constructor.
 * The Engine supplies the timestamps, generations, quoting and DDL, so every stored time comes
 * from the database clock. ensure() runs first to create the schema and tables under the global
 * lock and to register this node. The row methods take a connection from the caller and leave
 * transactions to it, while issues(), nodes() and liveSchemaCount() borrow their own pooled
 * connection.
 */
package mx.raldaro.database.internal;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * SQL access to the coordination tables of the application schema: nodes, schemas, sites,
 * plugin prefixes and issues.
 *
 * <p>Each method corresponds to a simple SQL statement: table names are qualified here, engine-dependent
 * SQL is delegated to the {@link Engine}.
 *
 * <p>The current format is {@code rw_install.format = 1}.
 *
 * <p>Connection-level methods do not begin or end transactions: the caller decides which
 * statements are grouped.
 */
public final class Registry {

    /**
     * A row from {@code rw_sites}: an association between a site and its schema.
     *
     * @param siteId     external ID of the site.
     * @param schema     internal name of the schema.
     * @param token      identity token for this assignment.
     * @param generation increasing value assigned at creation.
     * @param state      a schema state of {@link SiteSchemas}, such as {@link SiteSchemas#LIVE}.
     */
    public record SiteRow(String siteId, String schema, String token, long generation, String state) {}

    /**
     * A row of {@code rw_schemas}: a schema treated by the subsystem.
     *
     * @param schema     schema name.
     * @param siteId     ID of the site associated with the schema.
     * @param generation generation of the site at the time of assignment.
     * @param state      a schema state of {@link SiteSchemas}, such as {@link SiteSchemas#LIVE}.
     * @param changedAt  DB time of the last state change.
     */
    public record SchemaRow(String schema, String siteId, long generation, String state, Instant changedAt) {}

    /**
     * A row from {@code rw_issues}: a failed migration for a plugin on a schema.
     *
     * @param schema    schema name.
     * @param pluginId  plugin ID.
     * @param state     reported issue state, such as {@link Migrator#ISSUE_FAILED}.
     * @param version   target version.
     * @param statement ordinal of the failed statement.
     * @param detail    last step and error reported by the driver.
     * @param at        DB time of record.
     */
    public record Issue(String schema, String pluginId, String state, int version, int statement, String detail, Instant at) {}

    /**
     * A row of {@code rw_nodes}: a JVM that coordinates access to the registry.
     *
     * @param nodeId    ID of the JVM.
     * @param host      host of the node.
     * @param version   node version.
     * @param startedAt DB time at node start.
     * @param seenAt    DB time of the last heartbeat.
     */
    public record Node(String nodeId, String host, String version, Instant startedAt, Instant seenAt) {}

    /** How long {@link #ensure()} waits for the global registry lock. */
    static final Duration GLOBAL_LOCK_WAIT = Duration.ofSeconds(30);

    /** Registry format written to {@code rw_install}. */
    static final String FORMAT = "1";

    /**
     * The runtime supplies the engine, config, locks and connections; the engine and schema name
     * are taken from it once, at construction.
     */
    private final DatabaseRuntime runtime;
    private final Engine engine;
    // application schema name and its quoted form, to build statements
    private final String app;
    /**
     * Only identifiers such as this quoted schema name are concatenated into statements; every
     * value goes through a PreparedStatement placeholder.
     */
    private final String quotedApp;
    // identity of this node; the host is computed once, and the version is the implementation version of the artifact
    private final String nodeId = UUID.randomUUID().toString();
    private final String host;
    private final String version;

    /**
     * The version comes from the package's Implementation-Version manifest attribute; when that is
     * absent the value is null, and the other constructor records "dev".
     */
    Registry(DatabaseRuntime runtime) {
        this(runtime, Registry.class.getPackage().getImplementationVersion());
    }

    /**
     * Takes the version directly; a null version is stored as "dev".
     */
    Registry(DatabaseRuntime runtime, String registeredVersion) {
        this.runtime = runtime;
        this.engine = runtime.engine();
        this.app = Names.appSchema(runtime.config().namespace());
        this.quotedApp = engine.quote(app);
        // The host name is resolved once here, not on every heartbeat.
        this.host = hostName();
        this.version = registeredVersion == null ? "dev" : registeredVersion;
    }

    /**
     * Application schema with {@code rw_} coordination tables.
     *
     * @return name of the application schema.
     */
    public String appSchema() {
        return app;
    }

    /**
     * Identifier of this node; stable during the life of the JVM.
     *
     * @return identifier of this node.
     */
    public String nodeId() {
        return nodeId;
    }

    private static String hostName() {
        try {
            String h = java.net.InetAddress.getLocalHost().getHostName();
            // Capped at 255 characters before being stored in rw_nodes.
            return h.length() > 255 ? h.substring(0, 255) : h;
        } catch (Exception e) {
            return "unknown";
        }
    }

    /**
     * Creates the registry if it did not exist, in the configured collation, and records the current format,
     * holding the global lock for the duration. Then records this node's presence.
     *
     * @throws SQLException if the registry cannot be created.
     */
    void ensure() throws SQLException {
        // The whole creation sequence runs inside the global "registry" lock with a 30-second
        // wait, so nodes that start together do not race on the DDL or on inserting the format
        // row. The callback returns null because only its side effects matter.
        runtime.locks().global("registry", GLOBAL_LOCK_WAIT, () -> {
            // DDL runs on a setup connection, under the global lock
            try (Connection c = runtime.setupConnection()) {
                // With autocommit on, each DDL statement and the format insert take effect at once
                // instead of waiting for a commit.
                c.setAutoCommit(true);
                // Called before any DDL runs, so if it throws, nothing is created.
                Names.requireOwnSchema(runtime.config().namespace(), app, engine.identifierMax());
                engine.createSchema(c, app, runtime.config().collation());
                try (Statement s = c.createStatement()) {
                    // Runs on every call to ensure, including when the registry already exists:
                    // first the engine's registry statements in order, then the migrations table
                    // DDL.
                    for (String ddl : engine.registryDdl(app)) {
                        s.execute(ddl);
                    }
                    s.execute(engine.migrationsDdl(app));
                }
                // The column name is quoted through the engine because key is a reserved word in
                // some SQL dialects.
                String key = engine.quote("key");
                boolean present;
                try (PreparedStatement ps = c.prepareStatement("SELECT COUNT(*) FROM " + quotedApp
                        + ".rw_install WHERE " + key + " = 'format'");
                     ResultSet rs = ps.executeQuery()) {
                    // COUNT(*) always returns exactly one row, so the result of next() is not
                    // checked.
                    rs.next();
                    present = rs.getInt(1) > 0;
                }
                // The format row is written only when it is absent; an existing value is never
                // overwritten.
                if (!present) {
                    try (PreparedStatement ps = c.prepareStatement(
                            "INSERT INTO " + quotedApp + ".rw_install (" + key + ", value) VALUES ('format', ?)")) {
                        ps.setString(1, FORMAT);
                        ps.executeUpdate();
                    }
                }
            }
            return null;
        });
        // registers this node's presence, outside the global lock
        try (Connection c = runtime.setupConnection()) {
            c.setAutoCommit(true);
            heartbeat(c);
        }
    }

    /**
     * Registers this node's presence (in {@code rw_nodes}) using the DB time of the provider (the JVM
     * clock is not reliable) and purges nodes that have not updated within {@value NODE_RETENTION}.
     * Without transaction: it is a direct operation.
     */
    void heartbeat(Connection c) throws SQLException {
        // Updates the row first and inserts only when no row matched, so repeated heartbeats keep
        // the original started_at.
        int updated;
        try (PreparedStatement ps = c.prepareStatement("UPDATE " + quotedApp
                + ".rw_nodes SET seen_at = " + engine.nowSql() + " WHERE node_id = ?")) {
            ps.setString(1, nodeId);
            updated = ps.executeUpdate();
        }
        // No row was updated when this is the node's first heartbeat, or when another node's purge
        // removed a row older than the retention interval. In both cases a fresh row is inserted,
        // with started_at equal to the current database time.
        if (updated == 0) {
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + quotedApp
                    + ".rw_nodes (node_id, host, version, started_at, seen_at) VALUES (?, ?, ?, "
                    + engine.nowSql() + ", " + engine.nowSql() + ")")) {
                ps.setString(1, nodeId);
                ps.setString(2, host);
                // the version is cut to 32 characters
                ps.setString(3, version.length() > 32 ? version.substring(0, 32) : version);
                ps.executeUpdate();
            }
        }
        try (Statement s = c.createStatement()) {
            // Runs on every heartbeat of every node. For example, with one day of retention, a
            // node last seen 25 hours ago is deleted; if that node is still alive, its next
            // heartbeat inserts it again.
            s.executeUpdate("DELETE FROM " + quotedApp + ".rw_nodes WHERE seen_at < "
                    + engine.nowSql() + " - " + NODE_RETENTION);
        }
    }

    /** Interval after which a node is purged from the registry. */
    static final String NODE_RETENTION = "INTERVAL '1' DAY";

    /**
     * Reads the current site-schema assignment.
     *
     * @param c      open registry connection.
     * @param siteId site identifier.
     * @return current assignment, if present.
     * @throws SQLException if the read fails.
     */
    Optional<SiteRow> site(Connection c, String siteId) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("SELECT site_id, schema_name, token, "
                + "generation, state FROM " + quotedApp + ".rw_sites WHERE site_id = ?")) {
            ps.setString(1, siteId);
            try (ResultSet rs = ps.executeQuery()) {
                // Only the first matching row is read; no row gives an empty Optional.
                if (!rs.next()) return Optional.empty();
                return Optional.of(new SiteRow(rs.getString(1), rs.getString(2), rs.getString(3),
                        rs.getLong(4), rs.getString(5)));
            }
        }
    }

    /**
     * Lists all site-schema assignments ordered by site ID.
     *
     * @param c open registry connection.
     * @return assignments in the registry.
     * @throws SQLException if the read fails.
     */
    List<SiteRow> sites(Connection c) throws SQLException {
        List<SiteRow> rows = new ArrayList<>();
        try (Statement s = c.createStatement();
             ResultSet rs = s.executeQuery("SELECT site_id, schema_name, token, generation, "
                     + "state FROM " + quotedApp + ".rw_sites ORDER BY site_id")) {
            while (rs.next()) {
                rows.add(new SiteRow(rs.getString(1), rs.getString(2), rs.getString(3),
                        rs.getLong(4), rs.getString(5)));
            }
        }
        return rows;
    }

    /**
     * Next generation of assignment (see {@link Engine#nextGeneration}).
     */
    long nextGeneration(Connection c) throws SQLException {
        // Delegates to the engine, so how the increasing value is produced depends on the engine.
        return engine.nextGeneration(c, app);
    }

    /**
     * Inserts a schema entry in the registry with its starting state.
     *
     * @param c          open registry connection.
     * @param schema     schema name.
     * @param siteId     site identifier associated with the schema.
     * @param generation generation assigned to the schema.
     * @param state      a schema state of {@link SiteSchemas}, such as {@link SiteSchemas#LIVE}.
     * @throws SQLException if the insertion fails.
     */
    void insertSchema(Connection c, String schema, String siteId, long generation, String state) throws SQLException {
        // changed_at is set from the database clock, like every timestamp this class writes.
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + quotedApp
                + ".rw_schemas (schema_name, site_id, generation, state, changed_at) VALUES (?, ?, ?, ?, "
                + engine.nowSql() + ")")) {
            ps.setString(1, schema);
            ps.setString(2, siteId);
            ps.setLong(3, generation);
            ps.setString(4, state);
            ps.executeUpdate();
        }
    }

    /**
     * Updates the state of a schema already registered in the system.
     *
     * @param c      open registry connection.
     * @param schema schema name to update.
     * @param state  a schema state of {@link SiteSchemas}, such as {@link SiteSchemas#LIVE}.
     * @throws SQLException if the update fails.
     */
    void schemaState(Connection c, String schema, String state) throws SQLException {
        // Unconditional: when no row has this schema name, nothing changes and no error is raised.
        try (PreparedStatement ps = c.prepareStatement("UPDATE " + quotedApp
                + ".rw_schemas SET state = ?, changed_at = " + engine.nowSql() + " WHERE schema_name = ?")) {
            ps.setString(1, state);
            ps.setString(2, schema);
            ps.executeUpdate();
        }
    }

    /**
     * Updates a schema's state only when the state currently present matches and no site points
     * to the schema (the condition {@code NOT EXISTS}).
     *
     * @param c      open registry connection.
     * @param schema schema name to update.
     * @param from   expected state before update.
     * @param to     new state to save.
     * @return {@code true} if the transition could be applied.
     * @throws SQLException if the update fails.
     */
    boolean schemaStateIfUnmapped(Connection c, String schema, String from, String to) throws SQLException {
        // The expected state and the absence of any site mapping are checked in the same UPDATE,
        // so the test and the change are one statement rather than a read followed by a write.
        try (PreparedStatement ps = c.prepareStatement("UPDATE " + quotedApp + ".rw_schemas SET state = ?, "
                + "changed_at = " + engine.nowSql() + " WHERE schema_name = ? AND state = ? "
                + "AND NOT EXISTS (SELECT 1 FROM " + quotedApp + ".rw_sites WHERE schema_name = ?)")) {
            ps.setString(1, to);
            ps.setString(2, schema);
            ps.setString(3, from);
            ps.setString(4, schema);
            // A count of 1 means the row moved from 'from' to 'to'. A count of 0 means the state
            // already differed, the schema is unknown, or a site still points to it.
            return ps.executeUpdate() == 1;
        }
    }

    /**
     * Check whether a schema is currently associated with a site in the registry.
     *
     * @param c      open registry connection.
     * @param schema schema name to verify.
     * @return {@code true} if there is a site pointing to that schema.
     * @throws SQLException if lookup fails.
     */
    boolean isMapped(Connection c, String schema) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT 1 FROM " + quotedApp + ".rw_sites WHERE schema_name = ?")) {
            ps.setString(1, schema);
            try (ResultSet rs = ps.executeQuery()) {
                // Only checks whether a first row exists; the mappings are not counted.
                return rs.next();
            }
        }
    }

    /**
     * Deletes entries from {@code rw_schemas} and {@code rw_issues} for a schema.
     *
     * @param c      open registry connection.
     * @param schema schema name to delete.
     * @throws SQLException if deletion fails.
     */
    void deleteSchema(Connection c, String schema) throws SQLException {
        // The two deletes run on the caller's connection without their own transaction, so
        // grouping them, and undoing the first if the second fails, is up to the caller.
        try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + quotedApp + ".rw_schemas WHERE schema_name = ?")) {
            ps.setString(1, schema);
            ps.executeUpdate();
        }
        try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + quotedApp + ".rw_issues WHERE schema_name = ?")) {
            ps.setString(1, schema);
            ps.executeUpdate();
        }
    }

    /** Schemas with the provider's clock, in the same query: ages computed against another clock go wrong. */
    record Schemas(List<SchemaRow> rows, Instant now) {}

    /**
     * Lists all schemas treated (ordered by schema name).
     *
     * @param c open registry connection.
     * @return schemas persisted in the registry.
     * @throws SQLException if the query fails.
     */
    Schemas schemas(Connection c) throws SQLException {
        List<SchemaRow> rows = new ArrayList<>();
        Instant now = null;
        // The database time is selected in the same query as the rows, so ages computed from
        // changed_at use one clock. The value from the last row read is kept.
        try (Statement s = c.createStatement();
             ResultSet rs = s.executeQuery("SELECT schema_name, site_id, generation, state, "
                     + "changed_at, " + engine.nowSql() + " FROM " + quotedApp + ".rw_schemas ORDER BY schema_name")) {
            while (rs.next()) {
                rows.add(new SchemaRow(rs.getString(1), rs.getString(2), rs.getLong(3),
                        rs.getString(4), engine.instant(rs, 5)));
                now = engine.instant(rs, 6);
            }
        }
        // An empty table leaves now unset, so a second query reads the clock alone and the result
        // never carries a null time.
        if (now == null) {
            // No rows: the provider's clock is read on its own.
            try (Statement s = c.createStatement();
                 ResultSet rs = s.executeQuery("SELECT " + engine.nowSql())) {
                rs.next();
                now = engine.instant(rs, 1);
            }
        }
        return new Schemas(rows, now);
    }

    /**
     * Writes site assignment replacing any previous assignment.
     *
     * @param c          open registry connection.
     * @param siteId     site identifier to save.
     * @param schema     the schema associated with the site.
     * @param token      site-schema pairing token.
     * @param generation generation assigned to the assignment.
     * @param state      a schema state of {@link SiteSchemas}, such as {@link SiteSchemas#LIVE}.
     * @throws SQLException if the insertion fails.
     */
    void putSite(Connection c, String siteId, String schema, String token, long generation, String state) throws SQLException {
        // Replacement is a delete of any existing row followed by an insert, both on the caller's
        // connection and inside whatever transaction it has open.
        deleteSite(c, siteId);
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + quotedApp
                + ".rw_sites (site_id, schema_name, token, generation, state, created_at) VALUES (?, ?, ?, ?, ?, "
                + engine.nowSql() + ")")) {
            ps.setString(1, siteId);
            ps.setString(2, schema);
            ps.setString(3, token);
            ps.setLong(4, generation);
            ps.setString(5, state);
            ps.executeUpdate();
        }
    }

    /**
     * Updates the state of an association if it is still bound to the same schema.
     *
     * @param c      open registry connection.
     * @param siteId site identifier.
     * @param schema schema expected by the assignment.
     * @param state  a schema state of {@link SiteSchemas}, such as {@link SiteSchemas#LIVE}.
     * @throws SQLException if the update fails.
     */
    void siteState(Connection c, String siteId, String schema, String state) throws SQLException {
        // Because of the schema_name condition, an update aimed at an old assignment changes
        // nothing once the site has been moved to another schema.
        try (PreparedStatement ps = c.prepareStatement("UPDATE " + quotedApp
                + ".rw_sites SET state = ? WHERE site_id = ? AND schema_name = ?")) {
            ps.setString(1, state);
            ps.setString(2, siteId);
            ps.setString(3, schema);
            ps.executeUpdate();
        }
    }

    /**
     * Removes the site-schema entry if present from the registry.
     *
     * @param c      open registry connection.
     * @param siteId site identifier to remove.
     * @throws SQLException if the deletion fails.
     */
    void deleteSite(Connection c, String siteId) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "DELETE FROM " + quotedApp + ".rw_sites WHERE site_id = ?")) {
            ps.setString(1, siteId);
            ps.executeUpdate();
        }
    }

    /**
     * Returns the registered prefixes by plugin ID (ordered by plugin ID).
     *
     * @param c open registry connection.
     * @return prefixes persisted by plugin ID.
     * @throws SQLException if the query fails.
     */
    Map<String, String> prefixes(Connection c) throws SQLException {
        // A LinkedHashMap keeps the ORDER BY plugin_id order of the query.
        Map<String, String> map = new LinkedHashMap<>();
        try (Statement s = c.createStatement();
             ResultSet rs = s.executeQuery("SELECT plugin_id, prefix FROM " + quotedApp
                     + ".rw_plugins ORDER BY plugin_id")) {
            while (rs.next()) {
                map.put(rs.getString(1), rs.getString(2));
            }
        }
        return map;
    }

    /**
     * Inserts a plugin's prefix in the registry.
     *
     * @param c        open registry connection.
     * @param pluginId plugin identifier to register.
     * @param prefix   fixed prefix for the plugin.
     * @throws SQLException if the insertion fails.
     */
    void insertPrefix(Connection c, String pluginId, String prefix) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + quotedApp
                + ".rw_plugins (plugin_id, prefix, first_seen) VALUES (?, ?, " + engine.nowSql() + ")")) {
            ps.setString(1, pluginId);
            ps.setString(2, prefix);
            ps.executeUpdate();
        }
    }

    /**
     * Records the last failed migration of a plugin in a schema, overwriting any previous issue.
     *
     * @param c         open registry connection.
     * @param schema    affected schema.
     * @param pluginId  plugin that failed migrating.
     * @param state     the issue state, such as {@link Migrator#ISSUE_FAILED}.
     * @param version   version attempted to upgrade.
     * @param statement ordering of the failed statement.
     * @param detail    detail from the last step and the error reported by the driver.
     * @throws SQLException if registration fails.
     */
    void putIssue(Connection c, String schema, String pluginId, String state, int version, int statement, String detail) throws SQLException {
        // only the most recent issue is kept
        clearIssue(c, schema, pluginId);
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + quotedApp
                + ".rw_issues (schema_name, plugin_id, state, version, statement, detail, at) VALUES "
                + "(?, ?, ?, ?, ?, ?, " + engine.nowSql() + ")")) {
            ps.setString(1, schema);
            ps.setString(2, pluginId);
            ps.setString(3, state);
            ps.setInt(4, version);
            ps.setInt(5, statement);
            // the detail is cut to 1000 characters
            ps.setString(6, detail.length() > 1000 ? detail.substring(0, 999) + "…" : detail);
            ps.executeUpdate();
        }
    }

    /**
     * Reads the record of failure of a plugin in a schema if it still exists in the registry.
     *
     * @param c        open registry connection.
     * @param schema   affected schema.
     * @param pluginId plugin identifier to evaluate.
     * @return last failed migration record, if any.
     * @throws SQLException if the read fails.
     */
    Optional<Issue> issue(Connection c, String schema, String pluginId) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("SELECT schema_name, plugin_id, state, "
                + "version, statement, detail, at FROM " + quotedApp + ".rw_issues WHERE schema_name = ? "
                + "AND plugin_id = ?")) {
            ps.setString(1, schema);
            ps.setString(2, pluginId);
            try (ResultSet rs = ps.executeQuery()) {
                // Reads at most one row, the one issue left by putIssue's clear-then-insert.
                return rs.next() ? Optional.of(new Issue(rs.getString(1), rs.getString(2),
                        rs.getString(3), rs.getInt(4), rs.getInt(5), rs.getString(6), engine.instant(rs, 7)))
                        : Optional.empty();
            }
        }
    }

    /**
     * Remove the record of failure of a plugin in a schema, without touching {@code rw_plugins}.
     *
     * @param c        open registry connection.
     * @param schema   affected schema.
     * @param pluginId plugin identifier whose incident is removed.
     * @throws SQLException if deletion fails.
     */
    void clearIssue(Connection c, String schema, String pluginId) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + quotedApp + ".rw_issues "
                + "WHERE schema_name = ? AND plugin_id = ?")) {
            ps.setString(1, schema);
            ps.setString(2, pluginId);
            ps.executeUpdate();
        }
    }

    /**
     * Read-only query of all failure records.
     *
     * @return persisted problems ordered by schema and plugin.
     * @throws SQLException if the query fails.
     */
    public List<Issue> issues() throws SQLException {
        List<Issue> issues = new ArrayList<>();
        // The borrowed connection is closed by try-with-resources, which hands it back to the
        // pool.
        try (Connection c = runtime.borrow();
             Statement s = c.createStatement();
             ResultSet rs = s.executeQuery("SELECT schema_name, plugin_id, state, version, "
                     + "statement, detail, at FROM " + quotedApp + ".rw_issues ORDER BY schema_name, plugin_id")) {
            while (rs.next()) {
                issues.add(new Issue(rs.getString(1), rs.getString(2), rs.getString(3),
                        rs.getInt(4), rs.getInt(5), rs.getString(6), engine.instant(rs, 7)));
            }
        }
        return issues;
    }

    /**
     * Lists the nodes that coordinate the registry and considers a node alive if it has updated its presence
     * within {@code window}.
     *
     * @param window maximum window to consider the node to be active.
     * @return nodes visible within the heartbeat window.
     * @throws SQLException if the query fails.
     */
    public List<Node> nodes(Duration window) throws SQLException {
        List<Node> nodes = new ArrayList<>();
        Instant now = null;
        try (Connection c = runtime.borrow();
             Statement s = c.createStatement();
             ResultSet rs = s.executeQuery("SELECT node_id, host, version, started_at, "
                     + "seen_at, " + engine.nowSql() + " FROM " + quotedApp + ".rw_nodes ORDER BY seen_at DESC")) {
            while (rs.next()) {
                // now is read from the same row, so the comparison uses the database clock of this
                // query.
                now = engine.instant(rs, 6);
                // For example, with a 60-second window and a database time of 12:00:00, a node
                // seen at 11:59:30 is listed, while one seen at 11:58:00 is skipped. A node seen
                // exactly 60 seconds ago is also skipped, because isAfter is strict.
                Instant seen = engine.instant(rs, 5);
                // compare against DB time: nodes can run on other hosts with other clocks
                if (seen != null && seen.isAfter(now.minus(window))) {
                    nodes.add(new Node(rs.getString(1), rs.getString(2), rs.getString(3),
                            engine.instant(rs, 4), seen));
                }
            }
        }
        return nodes;
    }

    /**
     * Number of sites mapped to a schema.
     *
     * @return live site count.
     * @throws SQLException if the count fails.
     */
    public int liveSchemaCount() throws SQLException {
        // Counts the rows of rw_sites, that is, the assigned sites, not distinct schemas.
        try (Connection c = runtime.borrow();
             Statement s = c.createStatement();
             ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM " + quotedApp + ".rw_sites")) {
            rs.next();
            return rs.getInt(1);
        }
    }
}
