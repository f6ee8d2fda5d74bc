/*
 * Adapts a generic database engine interface to PostgreSQL. It checks the server at connect time,
 * then binds each pooled session to one site schema through session settings. It also creates and
 * reads the registry and migration tables, serialises shared work with advisory locks keyed by a
 * hash, and inspects catalogs to copy schemas: tables, sequences, owned objects and foreign keys.
 * Every identifier placed in SQL text goes through quoteIdent, and every value that can be bound
 * goes in as a parameter. The nested dialect gives plugin code sequence access in the same
 * quoting.
 */
package mx.raldaro.database.internal;

import java.nio.ByteBuffer;
import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mx.raldaro.database.spi.Dialect;

/**
 * The PostgreSQL provider: session settings bind a connection to a schema, advisory locks guard
 * shared work, and DDL is transactional.
 */
public final class PostgresEngine implements Engine {

    /**
     * Compared with server_version_num, the integer form of the version; the message in
     * inspectServer ties this floor to release 14.
     */
    static final int MIN_VERSION_NUM = 140_000;
    /** lock_timeout expiring while waiting on a lock. */
    private static final String LOCK_NOT_AVAILABLE = "55P03";

    /**
     * One stateless dialect instance is shared by every caller of dialect().
     */
    private final Dialect dialect = new PostgresDialect();

    @Override public String id() { return "postgresql"; }
    @Override public Dialect dialect() { return dialect; }

    /**
     * PostgreSQL's identifier length limit; the server truncates longer names rather than
     * rejecting them.
     */
    @Override public int identifierMax() { return 63; }
    @Override public int defaultPort() { return 5432; }

    @Override public String quote(String name) { return quoteIdent(name); }

    @Override public String nowSql() { return "now()"; }

    @Override
    public Instant instant(ResultSet rs, int column) throws SQLException {
        // The timestamptz is read as an OffsetDateTime. SQL NULL gives null here and so a null
        // Instant, never an exception.
        OffsetDateTime t = rs.getObject(column, OffsetDateTime.class);
        return t == null ? null : t.toInstant();
    }

    /**
     * Wraps the name in double quotes and doubles any inner quote, so a"b becomes "a""b". A quoted
     * name keeps its case and cannot end the identifier early.
     */
    static String quoteIdent(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /** UTC session time zone; the statement timeout also serves as the lock timeout. */
    @Override
    public String connectionInitSql(Duration statementTimeout, String collation) {
        // One string carrying three statements. UTC makes now() and timestamptz text come back in
        // UTC. The same millisecond value bounds both statement run time and lock waits. The
        // collation argument has no effect here.
        long ms = statementTimeout.toMillis();
        return "SET TIME ZONE 'UTC'; SET statement_timeout = " + ms + "; SET lock_timeout = " + ms;
    }

    /** Reads version and encoding in one query. */
    @Override
    public String inspectServer(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery(
                     "SELECT current_setting('server_version_num')::int, current_setting('server_version'), "
                             + "current_setting('server_encoding')")) {
            // Only one row is ever returned, holding the three settings in the order selected.
            rs.next();
            int num = rs.getInt(1);
            String version = rs.getString(2);
            String encoding = rs.getString(3);

            // For example, a server_version_num of 130012 is rejected, while 160002 passes on to
            // the encoding check.
            if (num < MIN_VERSION_NUM) {
                throw new UnsupportedServerException(
                        "PostgreSQL " + version + " is too old: 14 or later is needed");
            }
            // The comparison ignores case, so the server's reported UTF8 matches in any letter
            // case.
            if (!"UTF8".equalsIgnoreCase(encoding)) {
                throw new UnsupportedServerException(
                        "the database's encoding is " + encoding + ": UTF8 is needed");
            }
            return "PostgreSQL " + version;
        }
    }

    /** The schema first, then pg_temp. */
    private static String searchPath(String schema) {
        // For schema site_a this gives "site_a", pg_temp. Naming pg_temp last makes temporary
        // objects resolve after the site schema rather than before it. stillBound compares against
        // this exact text.
        return quoteIdent(schema) + ", pg_temp";
    }

    @Override
    public boolean bindSite(Connection connection, String appSchema, String siteId, String schema,
                            Duration timeout) throws SQLException {
        // set_config runs once per selected row, so the session is changed only when rw_sites
        // holds a live row for this site id and schema; with no match nothing is set. The false
        // argument keeps both settings for the session rather than the transaction.
        String sql = "SELECT set_config('search_path', ?, false), " +
                "set_config('statement_timeout', ?, false) " +
                "FROM " + quoteIdent(appSchema) + ".rw_sites " +
                "WHERE site_id = ? AND schema_name = ? AND state = 'live'";
        try (var ps = connection.prepareStatement(sql)) {
            ps.setString(1, searchPath(schema));
            ps.setString(2, Long.toString(timeout.toMillis()));
            ps.setString(3, siteId);
            ps.setString(4, schema);
            // True only when a matching live row was found and so the settings were applied.
            try (ResultSet rs = ps.executeQuery()) { return rs.next(); }
        }
    }

    @Override
    public void bind(Connection connection, String schema, Duration timeout) throws SQLException {
        // false: session-scoped, not local to the current transaction.
        try (var ps = connection.prepareStatement(
                "SELECT set_config('search_path', ?, false), " +
                        "set_config('statement_timeout', ?, false)")) {
            ps.setString(1, searchPath(schema));
            ps.setString(2, Long.toString(timeout.toMillis()));
            // The row is not needed; only the side effect of set_config matters, so the result set
            // is closed at once.
            ps.executeQuery().close();
        }
    }

    @Override
    public void reset(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            // Drops the session's temporary tables before the connection is reused. The
            // search_path and timeouts set by bind stay as they are.
            statement.execute("DISCARD TEMP");
        }
    }

    /** Nothing to prepare for a read on PostgreSQL. */
    @Override public void beginRead(Connection connection) throws SQLException { }

    /** True while the session's search_path is still the one bind set for this schema. */
    @Override
    public boolean stillBound(Connection connection, String schema) throws SQLException {
        // An exact text comparison, so a search_path set for any other schema, or changed by hand,
        // yields false.
        try (Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("SELECT current_setting('search_path')")) {
            rs.next();
            return searchPath(schema).equals(rs.getString(1));
        }
    }

    @Override
    public void createSchema(Connection connection, String schema, String collation)
            throws SQLException {
        // A schema has no collation, so the argument is unused.
        execute(connection, "CREATE SCHEMA IF NOT EXISTS " + quoteIdent(schema));
    }

    @Override
    public void dropSchema(Connection connection, String schema) throws SQLException {
        // CASCADE removes every object in the schema along with it; a missing schema is not an
        // error.
        execute(connection, "DROP SCHEMA IF EXISTS " + quoteIdent(schema) + " CASCADE");
    }

    @Override
    public List<String> listSchemas(Connection connection, String namespace) throws SQLException {
        List<String> names = new ArrayList<>();
        try (var ps = connection.prepareStatement(
                "SELECT nspname FROM pg_namespace WHERE nspname LIKE ? ESCAPE '\\' ORDER BY nspname")) {
            ps.setString(1, namespace + "\\_%");
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) { names.add(rs.getString(1)); }
            }
        }
        return names;
    }

    @Override
    public List<String> registryDdl(String appSchema) {
        String quotedApp = quoteIdent(appSchema);
        // Every statement uses IF NOT EXISTS, so the list can be run again on each start. The
        // rw_sites state column is what bindSite requires to be live.
        return List.of(
                "CREATE TABLE IF NOT EXISTS " + quotedApp + ".rw_install (" +
                        "key varchar(64) PRIMARY KEY, value varchar(255) NOT NULL)",
                // One generation sequence shared by all sites.
                "CREATE SEQUENCE IF NOT EXISTS " + quotedApp + ".rw_generation",
                "CREATE TABLE IF NOT EXISTS " + quotedApp + ".rw_sites (" +
                        "site_id varchar(255) PRIMARY KEY, " +
                        "schema_name varchar(64) NOT NULL UNIQUE, " +
                        "token char(32) NOT NULL, " +
                        "generation bigint NOT NULL, " +
                        "state varchar(16) NOT NULL, " +
                        "created_at timestamptz NOT NULL)",
                "CREATE TABLE IF NOT EXISTS " + quotedApp + ".rw_schemas (" +
                        "schema_name varchar(64) PRIMARY KEY, " +
                        "site_id varchar(255) NOT NULL, " +
                        "generation bigint NOT NULL, " +
                        "state varchar(16) NOT NULL, " +
                        "changed_at timestamptz NOT NULL)",
                "CREATE TABLE IF NOT EXISTS " + quotedApp + ".rw_plugins (" +
                        "plugin_id varchar(255) PRIMARY KEY, " +
                        "prefix varchar(24) NOT NULL UNIQUE, " +
                        "first_seen timestamptz NOT NULL)",
                "CREATE TABLE IF NOT EXISTS " + quotedApp + ".rw_nodes (" +
                        "node_id varchar(64) PRIMARY KEY, " +
                        "host varchar(255) NOT NULL, " +
                        "version varchar(32) NOT NULL, " +
                        "started_at timestamptz NOT NULL, " +
                        "seen_at timestamptz NOT NULL)",
                // Issues keyed by (site schema, plugin).
                "CREATE TABLE IF NOT EXISTS " + quotedApp + ".rw_issues (" +
                        "schema_name varchar(64) NOT NULL, " +
                        "plugin_id varchar(255) NOT NULL, " +
                        "state varchar(16) NOT NULL, " +
                        "version integer NOT NULL, " +
                        "statement integer NOT NULL, " +
                        "detail varchar(1000) NOT NULL, " +
                        "at timestamptz NOT NULL, " +
                        "PRIMARY KEY (schema_name, plugin_id))");
    }

    @Override
    public String migrationsDdl(String schema) {
        // One table per site schema, keyed by plugin and version. last_ok_statement records
        // progress within a migration, and applied_at may stay null.
        return "CREATE TABLE IF NOT EXISTS " + quoteIdent(schema) + ".rw_migrations (" +
                "plugin_id varchar(255) NOT NULL, " +
                "version integer NOT NULL, " +
                "name varchar(128) NOT NULL, " +
                "checksum char(64) NOT NULL, " +
                "state varchar(16) NOT NULL, " +
                "last_ok_statement integer NOT NULL, " +
                "applied_at timestamptz, " +
                "PRIMARY KEY (plugin_id, version))";
    }

    @Override
    public long nextGeneration(Connection connection, String appSchema) throws SQLException {
        // The sequence name goes in as text cast to regclass. Because the text is schema-qualified
        // and quoted, it resolves regardless of the session's search_path.
        try (var ps = connection.prepareStatement("SELECT nextval(?::regclass)")) {
            ps.setString(1, quoteIdent(appSchema) + ".rw_generation");
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getLong(1);
            }
        }
    }

    /** The advisory-lock key: the first eight bytes of the key's SHA-256. */
    static long lockKey(String key) {
        // The hex digest is parsed to bytes. The first eight are read big-endian into the signed
        // bigint that the advisory lock functions take.
        byte[] digest = HexFormat.of().parseHex(Names.sha256Hex(key));
        return ByteBuffer.wrap(digest, 0, 8).getLong();
    }

    @Override
    public boolean lock(Connection connection, String key, Duration wait) throws SQLException {
        // lock_timeout bounds the wait for the advisory lock. It is clamped to at least 1 ms
        // because zero would switch the timeout off and wait forever, so a zero wait becomes 1 ms.
        execute(connection, "SET lock_timeout = " + Math.max(1, wait.toMillis()));
        try {
            // A session-level lock, held until unlock or the end of the session. Repeated
            // acquisition by the same session stacks and needs as many unlocks.
            try (var ps = connection.prepareStatement("SELECT pg_advisory_lock(?)")) {
                ps.setLong(1, lockKey(key));
                ps.executeQuery().close();
                return true;
            }
        } catch (SQLException e) {
            // Only a lock timeout counts as the lock being busy; any other failure is rethrown to
            // the caller.
            if (LOCK_NOT_AVAILABLE.equals(e.getSQLState())) { return false; }
            throw e;
        }
    }

    @Override
    public void unlock(Connection connection, String key) throws SQLException {
        // pg_advisory_unlock returns false when this session does not hold the lock, and that case
        // becomes an exception.
        try (var ps = connection.prepareStatement("SELECT pg_advisory_unlock(?)")) {
            ps.setLong(1, lockKey(key));
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next() || !rs.getBoolean(1)) {
                    // The lock was not held by this session.
                    throw new SQLException("advisory lock was not held: " + key);
                }
            }
        }
    }

    /**
     * SET LOCAL and a transaction-level advisory lock: both end with the enclosing transaction.
     */
    @Override
    public boolean migrationLock(Connection connection, String key, Duration wait) throws SQLException {
        // SET LOCAL lasts only to the end of the current transaction, so this needs an open
        // transaction, meaning autocommit is off. The 1 ms floor has the same reason as in lock.
        execute(connection, "SET LOCAL lock_timeout = " + Math.max(1, wait.toMillis()));
        try {
            // A transaction-level lock, which cannot be released explicitly; migrationUnlock
            // relies on that.
            try (var ps = connection.prepareStatement("SELECT pg_advisory_xact_lock(?)")) {
                ps.setLong(1, lockKey(key));
                ps.executeQuery().close();
                return true;
            }
        } catch (SQLException e) {
            if (LOCK_NOT_AVAILABLE.equals(e.getSQLState())) { return false; }
            throw e;
        }
    }

    @Override
    public void migrationUnlock(Connection connection, String key) {
        // Released at commit or rollback.
    }

    /**
     * Tells callers that DDL here commits or rolls back with its transaction.
     */
    @Override public boolean transactionalDdl() { return true; }

    /** Session-scoped statement and lock timeouts. */
    @Override
    public void setLongTimeout(Connection connection, Duration timeout) throws SQLException {
        long ms = timeout.toMillis();
        // Session-scoped, so these values replace the statement timeout set by bind or bindSite
        // until the next bind.
        execute(connection, "SET statement_timeout = " + ms + "; SET lock_timeout = " + ms);
    }

    @Override
    public Set<DbObject> ownedObjects(Connection connection, String schema) throws SQLException {
        // Insertion order is kept: relations first, then routines, then types, each in catalog
        // order.
        Set<DbObject> objects = new LinkedHashSet<>();
        // The relkind codes cover tables, partitioned tables, indexes, partitioned indexes,
        // sequences, views, materialized views, foreign tables and composite types.
        collect(connection, schema, objects, "relation",
                "SELECT c.relname FROM pg_class c JOIN pg_namespace n ON n.oid = c.relnamespace"
                        + " WHERE n.nspname = ? AND c.relkind IN ('r','p','i','I','S','v','m','f','c')"
                        + NOT_FROM_EXTENSION.formatted("pg_class", "c.oid"));
        collect(connection, schema, objects, "routine",
                "SELECT p.proname FROM pg_proc p JOIN pg_namespace n ON n.oid = p.pronamespace"
                        + " WHERE n.nspname = ?" + NOT_FROM_EXTENSION.formatted("pg_proc", "p.oid"));
        // typrelid = 0 drops the row types that every table carries, and category A drops the
        // array types created with each type.
        collect(connection, schema, objects, "type",
                "SELECT t.typname FROM pg_type t JOIN pg_namespace n ON n.oid = t.typnamespace"
                        + " WHERE n.nspname = ? AND t.typrelid = 0 AND t.typcategory <> 'A'"
                        + NOT_FROM_EXTENSION.formatted("pg_type", "t.oid"));
        return objects;
    }

    // Excludes objects that belong to an extension.
    private static final String NOT_FROM_EXTENSION =
            " AND NOT EXISTS (SELECT 1 FROM pg_depend d" +
            " WHERE d.classid = '%s'::regclass AND d.objid = %s AND d.deptype = 'e')";

    private static void collect(Connection connection, String schema, Set<DbObject> into, String kind,
                                String sql) throws SQLException {
        try (var ps = connection.prepareStatement(sql)) {
            ps.setString(1, schema);
            try (ResultSet rs = ps.executeQuery()) {
                // Each name is recorded under the given kind; the third DbObject field is left
                // null.
                while (rs.next()) { into.add(new DbObject(kind, rs.getString(1), null)); }
            }
        }
    }

    /** PostgreSQL has no storage engines to check. */
    @Override public List<String> tablesWithWrongEngine(Connection c, String schema) { return List.of(); }

    /** Not supported: migrations are transactional and roll back. */
    @Override
    public void dropObject(Connection connection, String schema, DbObject object) {
        throw new UnsupportedOperationException("PostgreSQL migrations roll back instead");
    }

    @Override
    public Map<String, List<Column>> tables(Connection connection, String schema) throws SQLException {
        // Only base tables are read, so views and foreign tables never appear. A table is added
        // when its first column row arrives, in table and ordinal order.
        Map<String, List<Column>> tables = new LinkedHashMap<>();
        // GENERATED columns are omitted: the engine computes them on write and rejects an
        // explicit value.
        String sql = "SELECT c.table_name, c.column_name, c.data_type, " +
                "c.character_maximum_length, c.numeric_precision, c.numeric_scale, " +
                "c.is_nullable, c.column_default, c.is_identity, c.is_generated " +
                "FROM information_schema.columns c " +
                "JOIN information_schema.tables t " +
                "ON t.table_schema = c.table_schema AND t.table_name = c.table_name " +
                "WHERE c.table_schema = ? AND t.table_type = 'BASE TABLE' " +
                "ORDER BY c.table_name, c.ordinal_position";
        try (var ps = connection.prepareStatement(sql)) {
            ps.setString(1, schema);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Column 10 is is_generated; ALWAYS marks a stored generated column.
                    if ("ALWAYS".equals(rs.getString(10))) { continue; }

                    String type = portableType(rs.getString(3),
                            (Integer) rs.getObject(4),
                            (Integer) rs.getObject(5),
                            (Integer) rs.getObject(6));
                    // A column counts as defaulted when it has a default expression, serial
                    // nextval defaults included, or is an identity column.
                    boolean hasDefault = rs.getString(8) != null ||
                            "YES".equals(rs.getString(9));
                    tables.computeIfAbsent(rs.getString(1), k -> new ArrayList<>())
                            .add(new Column(rs.getString(2), type,
                                    "YES".equals(rs.getString(7)), hasDefault));
                }
            }
        }
        return tables;
    }

    @Override
    public List<Sequence> sequences(Connection connection, String schema) throws SQLException {
        List<Sequence> out = new ArrayList<>();
        String sql = "SELECT sequencename, increment_by " +
                "FROM pg_sequences WHERE schemaname = ? ORDER BY sequencename";
        try (var ps = connection.prepareStatement(sql)) {
            ps.setString(1, schema);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    long increment = rs.getLong(2);
                    // The next value comes from the sequence's own state: pg_sequences.last_value
                    // is null both before the first call and after setval(..., false), as a
                    // restore leaves it, while last_value with is_called false is the next value.
                    // For example, last_value 10 with increment 5 gives 15 once called, else 10.
                    try (Statement s = connection.createStatement();
                         ResultSet state = s.executeQuery("SELECT last_value, is_called FROM "
                                 + quoteIdent(schema) + "." + quoteIdent(rs.getString(1)))) {
                        state.next();
                        long last = state.getLong(1);
                        out.add(new Sequence(rs.getString(1),
                                state.getBoolean(2) ? last + increment : last, increment));
                    }
                }
            }
        }
        return out;
    }

    @Override
    public void setSequence(Connection connection, String schema, String name, long next)
            throws SQLException {
        // Each part quoted separately so the text resolves as schema.sequence.
        String qualified = quoteIdent(schema) + "." + quoteIdent(name);
        // Passing is_called as false makes the next nextval return exactly this value rather than
        // the one after it.
        try (var ps = connection.prepareStatement("SELECT setval(?::regclass, ?, false)")) {
            ps.setString(1, qualified);
            ps.setLong(2, next);          // is_called false: the next nextval returns this value
            ps.executeQuery().close();
        }
    }

    @Override
    public List<String> suspendForLoad(Connection connection, String schema, Collection<String> tables)
            throws SQLException {
        // The returned statements undo the changes and must be run in order after the load, to
        // restore the dropped foreign keys and re-enable the triggers.
        List<String> restore = new ArrayList<>();
        String s = quoteIdent(schema) + ".";
        // The same text array fills both ANY placeholders, catching keys on either side of a
        // listed table.
        Array names = connection.createArrayOf("text", tables.toArray());
        try (var ps = connection.prepareStatement(
                "SELECT t.relname, con.conname, pg_get_constraintdef(con.oid) " +
                "FROM pg_constraint con " +
                "JOIN pg_class t ON t.oid = con.conrelid " +
                "JOIN pg_class r ON r.oid = con.confrelid " +
                "JOIN pg_namespace n ON n.oid = con.connamespace " +
                "WHERE con.contype = 'f' AND n.nspname = ? " +
                "AND (t.relname = ANY(?) OR r.relname = ANY(?)) ORDER BY t.relname, con.conname")) {
            ps.setString(1, schema);
            ps.setArray(2, names);
            ps.setArray(3, names);
            // All keys are read before any ALTER runs, so the result set is closed before the same
            // connection changes the constraints.
            List<String[]> fks = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) { fks.add(new String[] {rs.getString(1), rs.getString(2), rs.getString(3)}); }
            }
            for (String[] fk : fks) {
                execute(connection, "ALTER TABLE " + s + quoteIdent(fk[0]) +
                        " DROP CONSTRAINT " + quoteIdent(fk[1]));
                // pg_get_constraintdef gives the FOREIGN KEY definition, which is re-added
                // verbatim. Re-adding it checks the loaded rows against the key.
                restore.add("ALTER TABLE " + s + quoteIdent(fk[0]) + " ADD CONSTRAINT " +
                        quoteIdent(fk[1]) + " " + fk[2]);
            }
        }
        // USER, not ALL: ALL includes the internal constraint triggers, which cannot be disabled
        // without superuser rights.
        for (String table : tables) {
            execute(connection, "ALTER TABLE " + s + quoteIdent(table) + " DISABLE TRIGGER USER");
            restore.add("ALTER TABLE " + s + quoteIdent(table) + " ENABLE TRIGGER USER");
        }
        return restore;
    }

    @Override
    public void bindValue(PreparedStatement ps, int index, String portableType, Object value)
            throws SQLException {
        // Conversion is delegated to Portable; readValue passes the same true flag.
        Portable.bind(ps, index, portableType, value, true);
    }

    @Override
    public Object readValue(ResultSet rs, int index, String portableType) throws SQLException {
        return Portable.read(rs, index, portableType, true);
    }

    @Override
    public long schemaSize(Connection connection, String schema) throws SQLException {
        // Ordinary and partitioned tables, and materialized views. The total includes indexes
        // and TOAST.
        try (var ps = connection.prepareStatement(
                "SELECT COALESCE(SUM(pg_total_relation_size(c.oid)), 0) " +
                "FROM pg_class c JOIN pg_namespace n ON n.oid = c.relnamespace " +
                "WHERE n.nspname = ? AND c.relkind IN ('r', 'p', 'm')")) {
            ps.setString(1, schema);
            // COALESCE turns the NULL sum of an empty schema into 0.
            try (ResultSet rs = ps.executeQuery()) { rs.next(); return rs.getLong(1); }
        }
    }

    @Override
    public ConnectFailure classify(SQLException failure) {
        // Order matters. Server rejection and TLS causes are checked before any SQLState, and
        // 08004 mentioning SSL counts as TLS before plain 08004 counts as authentication. Other 08
        // states, such as 08001, mean unreachable. A null state becomes the empty string and falls
        // through to the network check or OTHER.
        if (failure instanceof UnsupportedServerException) { return ConnectFailure.UNSUPPORTED_SERVER; }
        if (Failures.hasTlsCause(failure)) { return ConnectFailure.TLS; }
        String state = failure.getSQLState() == null ? "" : failure.getSQLState();
        // '08004' mentioning SSL: the server refused the connection over its encryption.
        if (state.equals("08004") && failure.getMessage() != null
                && failure.getMessage().contains("SSL")) {
            return ConnectFailure.TLS;
        }
        if (state.equals("28P01") || state.equals("28000") || state.equals("08004")) {
            return ConnectFailure.AUTHENTICATION;
        }
        if (state.equals("3D000")) { return ConnectFailure.DATABASE_MISSING; }
        if (state.startsWith("08") || Failures.hasNetworkCause(failure)) {
            return ConnectFailure.UNREACHABLE;
        }
        return ConnectFailure.OTHER;
    }

    /** Maps an information_schema data_type to its portable type name. */
    static String portableType(String dataType, Integer length, Integer precision, Integer scale) {
        // For example, character varying of length 255 gives VARCHAR(255), and numeric(10,2) gives
        // DECIMAL(10,2). Numeric without a precision gives DECIMAL, and real widens to DOUBLE.
        // uuid gives UNSUPPORTED:uuid.
        return switch (dataType) {
            case "integer" -> "INTEGER";
            case "smallint" -> "SMALLINT";
            case "bigint" -> "BIGINT";
            case "real", "double precision" -> "DOUBLE";
            case "boolean" -> "BOOLEAN";
            case "timestamp without time zone" -> "TIMESTAMP";
            case "timestamp with time zone" -> "TIMESTAMPTZ";
            case "date" -> "DATE";
            case "time without time zone" -> "TIME";
            case "bytea" -> "BYTES";
            case "json", "jsonb" -> "JSON";
            case "text" -> "TEXT";
            case "character varying", "character" ->
                    length == null ? "TEXT" : "VARCHAR(" + length + ")";
            case "numeric" -> precision == null ? "DECIMAL"
                    : "DECIMAL(" + precision + "," + (scale == null ? 0 : scale) + ")";
            // Any other type is reported by name, never silently mapped.
            default -> "UNSUPPORTED:" + dataType;
        };
    }

    /**
     * Runs one statement and closes it, discarding any result; exceptions pass straight to the
     * caller.
     */
    static void execute(Connection connection, String sql) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }

    /**
     * The dialect that plugin code uses to write SQL against its site schema.
     */
    static final class PostgresDialect implements Dialect {

        @Override public String id() { return "postgresql"; }

        @Override
        public String nextValue(String sequence) {
            // The checked name goes unquoted into a regclass literal, so it is folded to lower
            // case and resolved through the session's search_path.
            return "nextval('" + Failures.requireSimpleName(sequence) + "')";
        }

        @Override
        public long lastValue(Connection connection, String sequence) throws SQLException {
            // currval is per session: it reports the value this session last drew and fails if
            // this session has not yet called nextval on the sequence.
            try (Statement s = connection.createStatement();
                 ResultSet rs = s.executeQuery(
                         "SELECT currval('" + Failures.requireSimpleName(sequence) + "')")) {
                rs.next();
                return rs.getLong(1);
            }
        }

        /**
         * Uses the same quoting as the engine, so names written by plugins match those in the
         * engine's DDL.
         */
        @Override public String quote(String name) { return quoteIdent(name); }
    }
}
