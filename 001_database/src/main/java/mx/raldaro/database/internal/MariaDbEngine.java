/*
 * Adapts a generic database-engine contract to MariaDB 10.11 or later. It does so by building SQL
 * text, running catalog queries on information_schema and mapping server answers to portable
 * values. A connection is first given its session settings, is then checked to be a real MariaDB
 * server, and is then pointed at a site schema, with the statement and lock-wait budgets applied
 * again on each switch. Every identifier that is spliced into SQL goes through quoteIdent.
 * Collation and sequence names are spliced in bare, so they are first passed through
 * Failures.requireSimpleName. Named locks, registry and migration DDL, schema snapshots, bulk-load
 * suspension and failure classification all share the one quoting helper and the one execute
 * helper.
 */
package mx.raldaro.database.internal;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mx.raldaro.database.spi.Dialect;

/**
 * MariaDB implementation of {@link Engine}.
 */
public final class MariaDbEngine implements Engine {

    /**
     * The lowest accepted server version is 10.11, checked as a major number together with a minor
     * number in checkServer.
     */
    static final int MIN_MAJOR = 10;
    static final int MIN_MINOR = 11;

    /**
     * The session sql_mode installed by connectionInitSql; it replaces the whole mode list rather
     * than adding to it.
     */
    static final String SQL_MODE =
            "STRICT_ALL_TABLES,NO_ZERO_DATE,NO_ZERO_IN_DATE,ERROR_FOR_DIVISION_BY_ZERO,NO_ENGINE_SUBSTITUTION";

    /**
     * Anchored at the start, it reads the first three dot-separated numbers of a version string,
     * so "10.11.6-MariaDB-log" gives the groups 10, 11 and 6.
     */
    private static final Pattern VERSION = Pattern.compile("^(\\d+)\\.(\\d+)\\.(\\d+)");

    /**
     * Column type for site and plugin ids. The ascii_bin collation compares byte for byte, so ids
     * that differ only in case are distinct keys.
     */
    private static final String ID = "VARCHAR(255) CHARACTER SET ascii COLLATE ascii_bin";
    /**
     * Column type for schema names, sized to the 64-character identifier limit that identifierMax
     * reports.
     */
    private static final String SCHEMA_NAME = "VARCHAR(64) CHARACTER SET ascii COLLATE ascii_bin";

    private final Dialect dialect = new MariaDbDialect();

    /**
     * Applied by collationOr when no collation is configured.
     */
    private static final String DEFAULT_COLLATION = "utf8mb4_uca1400_ai_ci";

    @Override
    public String id() {
        return "mariadb";
    }

    @Override
    public Dialect dialect() {
        return dialect;
    }

    @Override
    public int identifierMax() {
        return 64;
    }

    @Override
    public int defaultPort() {
        return 3306;
    }

    @Override
    public String quote(String name) {
        // Delegates to the static quoteIdent so that the dialect and the static helpers quote the
        // same way.
        return quoteIdent(name);
    }

    @Override
    public String nowSql() {
        // Six fractional digits match the DATETIME(6) columns in the registry tables. The session
        // time zone is pinned to UTC as well, so stored and read times agree.
        return "UTC_TIMESTAMP(6)";
    }

    @Override
    public Instant instant(ResultSet rs, int column) throws SQLException {
        // DATETIME carries no zone, so the value is read as a LocalDateTime and treated as UTC,
        // the same zone that nowSql writes; a SQL NULL stays null.
        LocalDateTime t = rs.getObject(column, LocalDateTime.class);
        return t == null ? null : t.toInstant(ZoneOffset.UTC);
    }

    static String quoteIdent(String name) {
        // Each embedded backtick is doubled before the name is wrapped, so a`b becomes `a``b` and
        // cannot end the quoted identifier early.
        return '`' + name.replace("`", "``") + '`';
    }

    private static String seconds(Duration d) {
        // Whole seconds with a floor of one. A 500 ms budget truncates to 0 and is sent as 1, and
        // a 90 s budget is sent as 90, so a zero or negative duration never turns into 0.
        return Long.toString(Math.max(1, d.toSeconds()));
    }

    // --- connections ---

    @Override
    public String connectionInitSql(Duration statementTimeout, String collation) {
        // TIME_ZONE is pinned, STRICT_ALL_TABLES rejects truncation, the time budgets
        // keep connections from hanging. The collation is applied as the schema default
        // in createSchema.
        return "SET time_zone = '+00:00'"
                + ", sql_mode = '" + SQL_MODE + "'"
                + ", default_storage_engine = InnoDB"
                + ", explicit_defaults_for_timestamp = 1"
                + ", max_statement_time = " + seconds(statementTimeout)
                + ", innodb_lock_wait_timeout = " + seconds(statementTimeout);
    }

    /**
     * The product name comes from driver metadata, while the version and its comment come from the
     * server itself. All three are passed to checkServer.
     */
    @Override
    public String inspectServer(Connection c) throws SQLException {
        // MySQL is not supported; the product name, version and version comment
        // together tell it apart from MariaDB.
        String product = c.getMetaData().getDatabaseProductName();
        try (Statement s = c.createStatement();
             ResultSet rs = s.executeQuery("SELECT VERSION(), @@version_comment")) {
            // Both scalar functions always return exactly one row, so the result of next() is not
            // tested.
            rs.next();
            return checkServer(product, rs.getString(1), rs.getString(2));
        }
    }

    /**
     * The identity and minimum-version decision, separated from the query.
     * {@code version_comment} naming MySQL rejects the server.
     */
    static String checkServer(String product, String version, String comment)
            throws UnsupportedServerException {
        // A missing comment is treated as empty, so only the product and version checks can fail
        // when the server sends none.
        String c = comment == null ? "" : comment;
        // Every check must pass. For example, product "MariaDB", version "10.11.6-MariaDB" and
        // comment "Source distribution" pass on to the version test, but a comment containing
        // "MySQL" in any case rejects the server.
        if (!"MariaDB".equalsIgnoreCase(product) || version == null
                || !version.contains("MariaDB")
                || c.toLowerCase(Locale.ROOT).contains("mysql")) {
            throw new UnsupportedServerException(
                    "the server is not MariaDB (" + version + ", " + c
                            + "): MySQL is not supported");
        }
        // find() with the anchored pattern needs the version to begin with digits, so a prefix
        // such as "v10.11" is rejected here.
        Matcher m = VERSION.matcher(version);
        if (!m.find()) {
            throw new UnsupportedServerException("cannot read the MariaDB version: " + version);
        }
        int major = Integer.parseInt(m.group(1));
        int minor = Integer.parseInt(m.group(2));
        // For 10.6.12 the major is 10 and the minor is 6, below 11, so it is rejected. For 11.0.2
        // the major alone exceeds 10, so it is accepted even though its minor is 0.
        if (major < MIN_MAJOR || (major == MIN_MAJOR && minor < MIN_MINOR)) {
            throw new UnsupportedServerException(
                    "MariaDB " + version + " is too old: 10.11 or later is needed");
        }
        // m.group() is only the matched numeric part, so "10.11.6-MariaDB-log" is reported as
        // "MariaDB 10.11.6".
        return "MariaDB " + m.group();
    }

    /**
     * Returns false and leaves the connection's current schema untouched when no live registry row
     * ties this site to this schema. The switch and the budgets are applied only after a row is
     * found.
     */
    @Override
    public boolean bindSite(Connection c, String appSchema, String siteId,
            String schema, Duration timeout) throws SQLException {
        // Only a live binding of the site to the schema is switched to.
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT 1 FROM " + quoteIdent(appSchema)
                        + ".rw_sites WHERE site_id = ? AND schema_name = ? AND state = 'live'")) {
            // The site and the schema are bound as parameters. Only the registry schema name is
            // spliced in, through quoteIdent.
            ps.setString(1, siteId);
            ps.setString(2, schema);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return false;
                }
            }
        }
        use(c, schema, timeout);
        return true;
    }

    @Override
    public void bind(Connection c, String schema, Duration timeout) throws SQLException {
        use(c, schema, timeout);
    }

    /**
     * USE runs first and the session budgets are set after it, both on one statement object that
     * is closed afterwards.
     */
    private static void use(Connection c, String schema, Duration timeout) throws SQLException {
        // The budgets are per connection, so a schema change re-applies them.
        try (Statement s = c.createStatement()) {
            s.execute("USE " + quoteIdent(schema));
            s.execute("SET max_statement_time = " + seconds(timeout)
                    + ", innodb_lock_wait_timeout = " + seconds(timeout));
        }
    }

    @Override
    public void reset(Connection c) {
        // Nothing to reset.
    }

    @Override
    public void beginRead(Connection c) throws SQLException {
        // Opens a read-only transaction whose snapshot is fixed at its start, so all reads in it
        // see the same committed state.
        execute(c, "START TRANSACTION WITH CONSISTENT SNAPSHOT, READ ONLY");
    }

    @Override
    public boolean stillBound(Connection c, String schema) throws SQLException {
        // DATABASE() returns NULL when no schema is selected, and the equals test then yields
        // false.
        try (Statement s = c.createStatement();
             ResultSet rs = s.executeQuery("SELECT DATABASE()")) {
            rs.next();
            return schema.equals(rs.getString(1));
        }
    }

    // --- schemas ---

    /** The effective default the DDL applies; null means {@code DEFAULT_COLLATION}. */
    String collationOr(String configured) {
        // For example, null yields utf8mb4_uca1400_ai_ci, while "utf8mb4_bin" is passed through
        // unchanged.
        return configured != null ? configured : DEFAULT_COLLATION;
    }

    @Override
    public void createSchema(Connection c, String schema, String collation) throws SQLException {
        // IF NOT EXISTS makes a repeat call a no-op, and then an existing schema keeps its old
        // character set and collation.
        execute(c, "CREATE DATABASE IF NOT EXISTS " + quoteIdent(schema)
                + " CHARACTER SET utf8mb4 COLLATE "
                + Failures.requireSimpleName(collationOr(collation)));
    }

    @Override
    public void dropSchema(Connection c, String schema) throws SQLException {
        // IF EXISTS makes dropping an absent schema succeed silently.
        execute(c, "DROP DATABASE IF EXISTS " + quoteIdent(schema));
    }

    @Override
    public List<String> listSchemas(Connection c, String namespace) throws SQLException {
        List<String> names = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT SCHEMA_NAME FROM information_schema.SCHEMATA "
                        + "WHERE SCHEMA_NAME LIKE ? ORDER BY SCHEMA_NAME")) {
            // The Java literal yields a LIKE pattern of the namespace, then an escaped underscore
            // that matches only a literal underscore, then any suffix. Namespace "qa" matches
            // "qa_site1" but not "qa1".
            ps.setString(1, namespace + "\\_%");
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    names.add(rs.getString(1));
                }
            }
        }
        return names;
    }

    // --- DDL ---

    @Override
    public List<String> registryDdl(String appSchema) {
        // The registry schema is quoted once and reused. The statements are returned in creation
        // order, and each uses IF NOT EXISTS, so the list can be run again on an existing install.
        String a = quoteIdent(appSchema);
        List<String> statements = new ArrayList<>();
        statements.add("CREATE TABLE IF NOT EXISTS " + a
                + ".rw_install (`key` VARCHAR(64) CHARACTER SET ascii COLLATE ascii_bin "
                + "PRIMARY KEY, value VARCHAR(255) NOT NULL) " + TABLE);
        // The sequence read by nextGeneration to hand out generation numbers.
        statements.add("CREATE SEQUENCE IF NOT EXISTS " + a + ".rw_generation");
        statements.add("CREATE TABLE IF NOT EXISTS " + a + ".rw_sites ("
                + "site_id " + ID + " PRIMARY KEY, "
                + "schema_name " + SCHEMA_NAME + " NOT NULL UNIQUE, "
                + "token CHAR(32) CHARACTER SET ascii COLLATE ascii_bin NOT NULL, "
                + "generation BIGINT NOT NULL, "
                + "state VARCHAR(16) CHARACTER SET ascii COLLATE ascii_bin NOT NULL, "
                + "created_at DATETIME(6) NOT NULL) " + TABLE);
        statements.add("CREATE TABLE IF NOT EXISTS " + a + ".rw_schemas ("
                + "schema_name " + SCHEMA_NAME + " PRIMARY KEY, "
                + "site_id " + ID + " NOT NULL, "
                + "generation BIGINT NOT NULL, "
                + "state VARCHAR(16) CHARACTER SET ascii COLLATE ascii_bin NOT NULL, "
                + "changed_at DATETIME(6) NOT NULL) " + TABLE);
        statements.add("CREATE TABLE IF NOT EXISTS " + a + ".rw_plugins ("
                + "plugin_id " + ID + " PRIMARY KEY, "
                + "prefix VARCHAR(24) CHARACTER SET ascii COLLATE ascii_bin NOT NULL UNIQUE, "
                + "first_seen DATETIME(6) NOT NULL) " + TABLE);
        statements.add("CREATE TABLE IF NOT EXISTS " + a + ".rw_nodes ("
                + "node_id VARCHAR(64) CHARACTER SET ascii COLLATE ascii_bin PRIMARY KEY, "
                + "host VARCHAR(255) NOT NULL, version VARCHAR(32) NOT NULL, "
                + "started_at DATETIME(6) NOT NULL, seen_at DATETIME(6) NOT NULL) " + TABLE);
        // Recorded issues, one row per schema and plugin.
        statements.add("CREATE TABLE IF NOT EXISTS " + a + ".rw_issues ("
                + "schema_name " + SCHEMA_NAME + " NOT NULL, "
                + "plugin_id " + ID + " NOT NULL, "
                + "state VARCHAR(16) NOT NULL, "
                + "version INT NOT NULL, statement INT NOT NULL, "
                + "detail VARCHAR(1000) NOT NULL, "
                + "at DATETIME(6) NOT NULL, "
                + "PRIMARY KEY (schema_name, plugin_id)) " + TABLE);
        // Returns an unmodifiable copy, so callers cannot alter the list.
        return List.copyOf(statements);
    }

    /**
     * Storage engine clause added to every registry and migration table; tablesWithWrongEngine
     * reports base tables that are not InnoDB.
     */
    private static final String TABLE = "ENGINE=InnoDB";

    @Override
    public String migrationsDdl(String schema) {
        // One row per plugin and migration version. last_ok_statement records progress within a
        // migration, and applied_at has no NOT NULL, so it may hold NULL.
        return "CREATE TABLE IF NOT EXISTS " + quoteIdent(schema) + ".rw_migrations ("
                + "plugin_id " + ID + " NOT NULL, "
                + "version INT NOT NULL, "
                + "name VARCHAR(128) CHARACTER SET ascii COLLATE ascii_bin NOT NULL, "
                + "checksum CHAR(64) CHARACTER SET ascii COLLATE ascii_bin NOT NULL, "
                + "state VARCHAR(16) CHARACTER SET ascii COLLATE ascii_bin NOT NULL, "
                + "last_ok_statement INT NOT NULL, "
                + "applied_at DATETIME(6), "
                + "PRIMARY KEY (plugin_id, version)) " + TABLE;
    }

    // --- sequences, ids ---

    @Override
    public long nextGeneration(Connection c, String appSchema) throws SQLException {
        // NEXTVAL advances the sequence on every call, so each caller receives a distinct
        // generation even across connections.
        try (Statement s = c.createStatement();
             ResultSet rs = s.executeQuery("SELECT NEXTVAL("
                     + quoteIdent(appSchema) + ".rw_generation)")) {
            rs.next();
            return rs.getLong(1);
        }
    }

    // --- locks ---

    /**
     * GET_LOCK names are limited to 64 characters, so the key is hashed; up to 12
     * characters before its first colon are kept as a readable prefix.
     */
    static String lockName(String key) {
        // With key "site:abc" the colon is at index 4, and the result is "site:" plus 40 hex
        // digits, 45 characters in total. The head is capped at 12 characters plus a colon, so the
        // name never exceeds 53 characters. A key with no colon gives 40 characters.
        int colon = key.indexOf(':');
        String head = colon < 0 ? "" : key.substring(0, Math.min(colon, 12)) + ":";
        // The digest covers the whole key, not just the shortened head, so keys with the same
        // prefix still get different lock names.
        return head + Names.sha256Hex(key).substring(0, 40);
    }

    @Override
    public boolean lock(Connection c, String key, Duration wait) throws SQLException {
        // GET_LOCK returns 1 when the lock is taken, 0 when the wait runs out and NULL on error,
        // and each case is handled below.
        try (PreparedStatement ps = c.prepareStatement("SELECT GET_LOCK(?, ?)")) {
            ps.setString(1, lockName(key));
            // The wait is sent in fractional seconds, so 250 ms becomes 0.25. A zero or negative
            // wait is raised to 0.001 so that the server never receives a non-positive timeout.
            ps.setDouble(2, Math.max(0.001, wait.toMillis() / 1000.0));
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                int got = rs.getInt(1);
                if (rs.wasNull()) {
                    throw new SQLException("GET_LOCK failed for " + key);
                }
                // A timeout returns false and does not throw, so callers must test the result
                // before going on.
                return got == 1;
            }
        }
    }

    @Override
    public void unlock(Connection c, String key) throws SQLException {
        // Hashes the key with lockName exactly as lock does, so the same key releases the same
        // named lock.
        try (PreparedStatement ps = c.prepareStatement("SELECT RELEASE_LOCK(?)")) {
            ps.setString(1, lockName(key));
            try (ResultSet rs = ps.executeQuery()) {
                // RELEASE_LOCK gives 1 only when this connection held the lock. Any other value or
                // an empty result is reported as an exception.
                if (!rs.next() || rs.getInt(1) != 1) {
                    throw new SQLException("lock was not held: " + key);
                }
            }
        }
    }

    // --- migrations ---

    @Override
    public boolean migrationLock(Connection c, String key, Duration wait) throws SQLException {
        // Migration locks use the same GET_LOCK namespace as ordinary locks, so a migration key
        // and an ordinary key with the same text contend with each other.
        return lock(c, key, wait);
    }

    @Override
    public void migrationUnlock(Connection c, String key) throws SQLException {
        unlock(c, key);
    }

    /**
     * Returning false reports that a failed DDL step cannot be undone by rolling back the
     * surrounding transaction.
     */
    @Override
    public boolean transactionalDdl() {
        // DDL commits implicitly in MariaDB.
        return false;
    }

    @Override
    public void setLongTimeout(Connection c, Duration timeout) throws SQLException {
        // Raises both session budgets without changing the schema. They stay in force on this
        // connection until the next SET, such as the one in use.
        execute(c, "SET max_statement_time = " + seconds(timeout)
                + ", innodb_lock_wait_timeout = " + seconds(timeout));
    }

    @Override
    public Set<DbObject> ownedObjects(Connection c, String schema) throws SQLException {
        // A LinkedHashSet keeps discovery order and drops exact duplicates. Tables, views and
        // sequences come first, then triggers, routines, events and foreign keys.
        Set<DbObject> objects = new LinkedHashSet<>();
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT TABLE_NAME, TABLE_TYPE FROM information_schema.TABLES "
                        + "WHERE TABLE_SCHEMA = ?")) {
            ps.setString(1, schema);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String type = rs.getString(2);
                    // Any table type other than VIEW or SEQUENCE, for example BASE TABLE, maps to
                    // "table". These kind strings must stay the same as the cases in dropObject.
                    String kind = "VIEW".equals(type) ? "view"
                            : "SEQUENCE".equals(type) ? "sequence" : "table";
                    objects.add(new DbObject(kind, rs.getString(1), null));
                }
            }
        }
        collect(c, objects, "SELECT 'trigger', TRIGGER_NAME, NULL FROM information_schema.TRIGGERS"
                + " WHERE TRIGGER_SCHEMA = ?", schema);
        // LOWER turns PROCEDURE and FUNCTION into the "procedure" and "function" kinds that
        // dropObject accepts.
        collect(c, objects, "SELECT LOWER(ROUTINE_TYPE), ROUTINE_NAME, NULL FROM"
                + " information_schema.ROUTINES WHERE ROUTINE_SCHEMA = ?", schema);
        collect(c, objects, "SELECT 'event', EVENT_NAME, NULL FROM information_schema.EVENTS"
                + " WHERE EVENT_SCHEMA = ?", schema);
        // Foreign keys carry their table name as the third field, which dropObject needs to build
        // ALTER TABLE … DROP FOREIGN KEY.
        collect(c, objects, "SELECT 'fk', CONSTRAINT_NAME, TABLE_NAME FROM"
                + " information_schema.REFERENTIAL_CONSTRAINTS WHERE CONSTRAINT_SCHEMA = ?", schema);
        // Sequences are tables in MariaDB, so they are already in the first query above.
        return objects;
    }

    /**
     * Runs a query with one schema parameter whose three columns map directly to kind, name and
     * table.
     */
    private static void collect(Connection c, Set<DbObject> into,
            String sql, String schema) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, schema);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    into.add(new DbObject(rs.getString(1), rs.getString(2), rs.getString(3)));
                }
            }
        }
    }

    @Override
    public List<String> tablesWithWrongEngine(Connection c, String schema) throws SQLException {
        // Base tables whose engine is missing or not InnoDB.
        List<String> tables = new ArrayList<>();
        // ENGINE IS NULL is tested on its own because a NULL engine would fail the <> test.
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT TABLE_NAME FROM information_schema.TABLES"
                        + " WHERE TABLE_SCHEMA = ? AND TABLE_TYPE = 'BASE TABLE'"
                        + " AND (ENGINE IS NULL OR ENGINE <> 'InnoDB')")) {
            ps.setString(1, schema);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    tables.add(rs.getString(1));
                }
            }
        }
        return tables;
    }

    @Override
    public void dropObject(Connection c, String schema, DbObject object) throws SQLException {
        String s = quoteIdent(schema) + ".";
        String n = quoteIdent(object.name());
        // An unknown kind throws before any SQL is sent, so nothing is partly dropped.
        String sql = switch (object.kind()) {
            case "table" -> "DROP TABLE IF EXISTS " + s + n;
            case "view" -> "DROP VIEW IF EXISTS " + s + n;
            case "sequence" -> "DROP SEQUENCE IF EXISTS " + s + n;
            case "trigger" -> "DROP TRIGGER IF EXISTS " + s + n;
            case "procedure" -> "DROP PROCEDURE IF EXISTS " + s + n;
            case "function" -> "DROP FUNCTION IF EXISTS " + s + n;
            case "event" -> "DROP EVENT IF EXISTS " + s + n;
            // A foreign key is not a schema-level object, so it is removed through its owning
            // table.
            case "fk" -> "ALTER TABLE " + s + quoteIdent(object.table()) + " DROP FOREIGN KEY " + n;
            default -> throw new SQLException("cannot drop an object of kind " + object.kind());
        };
        execute(c, sql);
    }

    // --- schema snapshot ---

    @Override
    public Map<String, List<Column>> tables(Connection c, String schema) throws SQLException {
        // A LinkedHashMap together with the ORDER BY keeps tables in name order and their columns
        // in ordinal order.
        Map<String, List<Column>> tables = new LinkedHashMap<>();
        try (PreparedStatement ps = c.prepareStatement("""
                SELECT c.TABLE_NAME, c.COLUMN_NAME, c.DATA_TYPE, c.COLUMN_TYPE,
                       c.CHARACTER_MAXIMUM_LENGTH, c.NUMERIC_PRECISION, c.NUMERIC_SCALE,
                       c.IS_NULLABLE, c.COLUMN_DEFAULT, c.EXTRA
                  FROM information_schema.COLUMNS c
                  JOIN information_schema.TABLES t
                    ON t.TABLE_SCHEMA = c.TABLE_SCHEMA AND t.TABLE_NAME = c.TABLE_NAME
                 WHERE c.TABLE_SCHEMA = ? AND t.TABLE_TYPE = 'BASE TABLE'
                 ORDER BY c.TABLE_NAME, c.ORDINAL_POSITION""")) {
            ps.setString(1, schema);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // EXTRA is lowered once and treated as empty when NULL, so the generated and
                    // auto_increment tests below never meet a null.
                    String extra = rs.getString(10) == null ? "" : rs.getString(10).toLowerCase(Locale.ROOT);
                    if (extra.contains("generated")) {
                        // Generated columns are derived and are left out of the snapshot.
                        continue;
                    }
                    Long length = toLong(rs.getObject(5));
                    Long precision = toLong(rs.getObject(6));
                    Long scale = toLong(rs.getObject(7));
                    String type = portableType(rs.getString(3), rs.getString(4), length, precision, scale);
                    String def = rs.getString(9);
                    // A default reported as the text NULL counts as no default, while an
                    // auto_increment column counts as having one even without a default
                    // expression.
                    boolean hasDefault = (def != null && !def.equalsIgnoreCase("NULL"))
                            || extra.contains("auto_increment");
                    // A column list is created the first time its table name appears. Nullability
                    // is true only for the exact string "YES".
                    tables.computeIfAbsent(rs.getString(1), k -> new ArrayList<>())
                            .add(new Column(rs.getString(2), type, "YES".equals(rs.getString(8)), hasDefault));
                }
            }
        }
        return tables;
    }

    private static Long toLong(Object value) {
        // Catalog numbers may come back as different Number subclasses, so they are widened to
        // long. SQL NULL, and any value that is not a Number, becomes null.
        return value instanceof Number n ? n.longValue() : null;
    }

    /**
     * Canonical portable type of a column. The unsupported branch yields a sentinel
     * that never matches a supported declaration.
     */
    static String portableType(String dataType, String columnType, Long length, Long precision, Long scale) {
        // The data type selects the case, while the full column type is used only to tell
        // tinyint(1) apart from other tinyint widths.
        String type = dataType.toLowerCase(Locale.ROOT);
        String column = columnType == null ? "" : columnType.toLowerCase(Locale.ROOT);
        return switch (type) {
            case "bigint" -> "BIGINT";
            case "int", "mediumint" -> "INTEGER";
            case "smallint" -> "SMALLINT";
            // tinyint(1) maps to BOOLEAN and tinyint(4) maps to SMALLINT. The startsWith test also
            // accepts suffixes such as "tinyint(1) unsigned".
            case "tinyint" -> column.startsWith("tinyint(1)") ? "BOOLEAN" : "SMALLINT";
            // A missing scale prints as 0, so precision 10 with a null scale gives
            // "DECIMAL(10,0)". A null precision prints as the text null.
            case "decimal" -> "DECIMAL(" + precision + "," + (scale == null ? 0 : scale) + ")";
            case "double", "float" -> "DOUBLE";
            // char and varchar both become VARCHAR with the catalog length, so char(10) and
            // varchar(10) snapshot the same way.
            case "varchar", "char" -> "VARCHAR(" + length + ")";
            case "text", "tinytext", "mediumtext", "longtext" -> "TEXT";
            case "date" -> "DATE";
            case "time" -> "TIME";
            case "datetime" -> "TIMESTAMP";
            case "timestamp" -> "TIMESTAMPTZ";
            case "blob", "tinyblob", "mediumblob", "longblob", "varbinary", "binary" -> "BYTES";
            // Every other type is marked unsupported.
            default -> "UNSUPPORTED:" + type;
        };
    }

    @Override
    public List<Sequence> sequences(Connection c, String schema) throws SQLException {
        List<String> names = new ArrayList<>();
        // All the names are gathered and that result set is closed before each sequence is read
        // with its own statement.
        try (PreparedStatement ps = c.prepareStatement("SELECT TABLE_NAME FROM"
                + " information_schema.TABLES WHERE TABLE_SCHEMA = ?"
                + " AND TABLE_TYPE = 'SEQUENCE' ORDER BY TABLE_NAME")) {
            ps.setString(1, schema);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    names.add(rs.getString(1));
                }
            }
        }
        List<Sequence> out = new ArrayList<>();
        for (String name : names) {
            // A MariaDB sequence can be selected like a one-row table, and its
            // next_not_cached_value and increment columns supply the recorded next value and step.
            try (Statement s = c.createStatement();
                 ResultSet rs = s.executeQuery("SELECT next_not_cached_value, increment"
                         + " FROM " + quoteIdent(schema) + "." + quoteIdent(name))) {
                rs.next();
                out.add(new Sequence(name, rs.getLong(1), rs.getLong(2)));
            }
        }
        return out;
    }

    @Override
    public void setSequence(Connection c, String schema, String name, long next) throws SQLException {
        // next is a Java long, so splicing it as a number cannot carry extra SQL.
        execute(c, "ALTER SEQUENCE " + quoteIdent(schema) + "." + quoteIdent(name)
                + " RESTART WITH " + next);
    }

    @Override
    public List<String> suspendForLoad(Connection c, String schema,
            Collection<String> tables) throws SQLException {
        // The undo script for this method: it re-enables foreign key checks first and then holds
        // each dropped trigger's original CREATE statement.
        List<String> restore = new ArrayList<>();
        restore.add("SET FOREIGN_KEY_CHECKS = 1");
        // The guard also keeps an empty IN () list, which is invalid SQL, from being built.
        if (!tables.isEmpty()) {
            // Each trigger's CREATE statement is read while the trigger is still in
            // place, and the DROP runs only once that restore-SQL is in hand.
            String marks = String.join(", ", Collections.nCopies(tables.size(), "?"));
            List<String> triggers = new ArrayList<>();
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT TRIGGER_NAME FROM information_schema.TRIGGERS"
                            + " WHERE TRIGGER_SCHEMA = ? AND EVENT_OBJECT_TABLE IN (" + marks + ") ORDER BY TRIGGER_NAME")) {
                ps.setString(1, schema);
                int i = 2;
                for (String t : tables) {
                    ps.setString(i++, t);
                }
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        triggers.add(rs.getString(1));
                    }
                }
            }
            for (String trigger : triggers) {
                String qualified = quoteIdent(schema) + "." + quoteIdent(trigger);
                try (Statement s = c.createStatement();
                     ResultSet rs = s.executeQuery("SHOW CREATE TRIGGER " + qualified)) {
                    rs.next();
                    // The CREATE text is captured under the "SQL Original Statement" column label,
                    // and the DROP on the next line only runs once that text is in the list.
                    restore.add(rs.getString("SQL Original Statement"));
                }
                execute(c, "DROP TRIGGER " + qualified);
            }
        }
        // Checks are turned off only after the triggers are gone. The restore list's first entry
        // turns them back on, and the setting applies to this session only.
        execute(c, "SET FOREIGN_KEY_CHECKS = 0");
        return restore;
    }

    // --- content ---

    @Override
    public void bindValue(PreparedStatement ps, int index, String portableType, Object value)
            throws SQLException {
        // The false flag is passed the same way in readValue, so values are bound and read under
        // the same setting.
        Portable.bind(ps, index, portableType, value, false);
    }

    @Override
    public Object readValue(ResultSet rs, int index, String portableType) throws SQLException {
        return Portable.read(rs, index, portableType, false);
    }

    @Override
    public long schemaSize(Connection c, String schema) throws SQLException {
        // COALESCE turns the NULL sum of an empty or unknown schema into 0. The figure covers data
        // and index bytes as the catalog reports them.
        try (PreparedStatement ps = c.prepareStatement("SELECT COALESCE(SUM(DATA_LENGTH + INDEX_LENGTH), 0)"
                + " FROM information_schema.TABLES WHERE TABLE_SCHEMA = ?")) {
            ps.setString(1, schema);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getLong(1);
            }
        }
    }

    /**
     * The order of tests decides the result. The server-identity exception is tested first because
     * it is itself an SQLException, and TLS causes come before the code and state tests, so a TLS
     * failure is never reported as unreachable.
     */
    @Override
    public ConnectFailure classify(SQLException failure) {
        if (failure instanceof UnsupportedServerException) {
            return ConnectFailure.UNSUPPORTED_SERVER;
        }
        if (Failures.hasTlsCause(failure)) {
            return ConnectFailure.TLS;
        }
        int code = failure.getErrorCode();
        String state = failure.getSQLState() == null ? "" : failure.getSQLState();
        // 1045 is MariaDB's access-denied error, and SQLState 28000 is the standard
        // invalid-authorization class.
        if (code == 1045 || state.equals("28000")) {
            return ConnectFailure.AUTHENTICATION;
        }
        // 1049 is unknown database and 1044 is access denied to a database; both are reported as a
        // missing database.
        if (code == 1049 || code == 1044) {
            return ConnectFailure.DATABASE_MISSING;
        }
        // SQLState class 08 is the standard connection-exception class, and network causes the
        // driver wraps without that state are caught as well.
        if (state.startsWith("08") || Failures.hasNetworkCause(failure)) {
            return ConnectFailure.UNREACHABLE;
        }
        return ConnectFailure.OTHER;
    }

    /**
     * Runs one statement with no parameters and closes it, so it must only be given SQL whose
     * names are already quoted or checked.
     */
    static void execute(Connection c, String sql) throws SQLException {
        try (Statement s = c.createStatement()) {
            s.execute(sql);
        }
    }

    /** The MariaDB dialect. */
    static final class MariaDbDialect implements Dialect {

        @Override
        public String id() {
            return "mariadb";
        }

        @Override
        public String nextValue(String sequence) {
            // The sequence name is spliced in bare, so it is first checked by requireSimpleName.
            return "NEXTVAL(" + Failures.requireSimpleName(sequence) + ")";
        }

        @Override
        public long lastValue(Connection connection, String sequence) throws SQLException {
            // LASTVAL is tracked per session, so this must run on the same connection that called
            // NEXTVAL.
            try (Statement s = connection.createStatement();
                 ResultSet rs = s.executeQuery("SELECT LASTVAL("
                         + Failures.requireSimpleName(sequence) + ")")) {
                rs.next();
                return rs.getLong(1);
            }
        }

        @Override
        public String quote(String name) {
            // Same backtick quoting as the engine, so dialect SQL and engine SQL name objects
            // alike.
            return quoteIdent(name);
        }
    }
}
