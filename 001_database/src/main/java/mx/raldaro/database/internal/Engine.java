package mx.raldaro.database.internal;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mx.raldaro.database.spi.Dialect;

/**
 * The database server in use, abstracted behind the differences between the
 * supported engines.
 */
public interface Engine {

    /** The provider id, {@code postgresql} or {@code mariadb}. */
    String id();

    /** The dialect of this engine. */
    Dialect dialect();

    /** The longest identifier this server accepts. */
    int identifierMax();

    /** The port to connect on when none is given. */
    int defaultPort();

    /** Quotes {@code identifier} for an embedded statement. */
    String quote(String identifier);

    /** The engine's own expression for the current instant. */
    String nowSql();

    /** Reads an instant from {@code column} of {@code rs}. */
    Instant instant(ResultSet rs, int column) throws SQLException;

    /**
     * The statements run on every new connection.
     *
     * @param statementTimeout the per-statement timeout
     * @param collation        the collation to use
     */
    String connectionInitSql(Duration statementTimeout, String collation);

    /**
     * Checks that the server may be used at all.
     *
     * @return a one-line description of the server, for the log
     * @throws UnsupportedServerException when the server cannot be supported
     */
    String inspectServer(Connection c) throws SQLException;

    // ---- binding ----------------------------------------------------------

    /**
     * Binds the connection to {@code schema} when the registry in {@code appSchema} maps
     * {@code siteId} to it.
     *
     * @return whether the binding was made
     */
    boolean bindSite(Connection c, String appSchema, String siteId, String schema, Duration timeout) throws SQLException;

    /** Binds the connection to {@code schema}. */
    void bind(Connection c, String schema, Duration timeout) throws SQLException;

    /** Undoes {@link #bindSite} and {@link #bind} on a connection which is going back to its pool. */
    void reset(Connection c) throws SQLException;

    /** Opens a read transaction. */
    void beginRead(Connection c) throws SQLException;

    /** Whether {@code schema} is still bound. */
    boolean stillBound(Connection c, String schema) throws SQLException;

    // ---- schemas ----------------------------------------------------------

    /**
     * Creates {@code schema}.
     *
     * @param collation the collation to use, or {@code null} for the engine's default
     */
    void createSchema(Connection c, String schema, String collation) throws SQLException;

    /** Drops {@code schema} and everything in it. */
    void dropSchema(Connection c, String schema) throws SQLException;

    /** The schemas under {@code namespace}. */
    List<String> listSchemas(Connection c, String namespace) throws SQLException;

    /** The statements that create the shared registry in {@code appSchema}. */
    List<String> registryDdl(String appSchema);

    // ---- per-namespace tables ---------------------------------------------

    /** The statement that creates the migration history table inside {@code schema}. */
    String migrationsDdl(String schema);

    // ---- locks and generations --------------------------------------------

    /** The next value of the generation sequence in {@code appSchema}. */
    long nextGeneration(Connection c, String appSchema) throws SQLException;

    /** Takes the named lock on {@code c}, waiting at most {@code wait}; {@code false} on timeout. */
    boolean lock(Connection c, String key, Duration wait) throws SQLException;

    /** Releases the named lock held on {@code c}. */
    void unlock(Connection c, String key) throws SQLException;

    /** Takes the migration lock named {@code key}, waiting at most {@code wait}. */
    boolean migrationLock(Connection c, String key, Duration wait) throws SQLException;

    /** Releases the migration lock named {@code key}. */
    void migrationUnlock(Connection c, String key) throws SQLException;

    // ---- capability facts ----------------------------------------------------

    /** Whether DDL statements take part in transactions. */
    boolean transactionalDdl();

    /** Sets a long statement timeout on {@code c}. */
    void setLongTimeout(Connection c, Duration timeout) throws SQLException;

    // ---- release removal ------------------------------------------------------

    /** Every object {@code schema} holds, in no particular order. */
    Set<DbObject> ownedObjects(Connection c, String schema) throws SQLException;

    /** The tables of {@code schema} running a storage engine this service cannot manage. */
    List<String> tablesWithWrongEngine(Connection c, String schema) throws SQLException;

    /** Drops one object. */
    void dropObject(Connection c, String schema, DbObject object) throws SQLException;

    // ---- backup -----------------------------------------------------------

    /** Column metadata for every table in {@code schema}, keyed by table. */
    Map<String, List<Column>> tables(Connection c, String schema) throws SQLException;

    /** The sequences of {@code schema} and their positions. */
    List<Sequence> sequences(Connection c, String schema) throws SQLException;

    /** Moves the named sequence of {@code schema} to {@code next}. */
    void setSequence(Connection c, String schema, String sequence, long next) throws SQLException;

    /** Prepares the given tables of {@code schema} for a bulk load. */
    List<String> suspendForLoad(Connection c, String schema, Collection<String> tables) throws SQLException;

    // ---- data -----------------------------------------------------------------

    /** Binds {@code value} for a column of {@code type}. */
    void bindValue(PreparedStatement statement, int index, String type, Object value) throws SQLException;

    /** Reads one column value the way {@link #bindValue} writes it. */
    Object readValue(ResultSet rs, int column, String type) throws SQLException;

    /** The bytes {@code schema} takes. */
    long schemaSize(Connection c, String schema) throws SQLException;

    // ---- value types ----------------------------------------------------

    /** Classifies a failed connection attempt. */
    ConnectFailure classify(SQLException failure);

    /** Why a connection attempt failed. */
    enum ConnectFailure {
        /** The server could not be reached. */
        UNREACHABLE,
        /** TLS failed. */
        TLS,
        /** Credentials were rejected. */
        AUTHENTICATION,
        /** The server answered, but the database is not there. */
        DATABASE_MISSING,
        /** The server cannot be supported. */
        UNSUPPORTED_SERVER,
        /** Something else; the original exception says what. */
        OTHER
    }

    /** One column, as the engine records it. */
    record Column(String name, String type, boolean nullable, boolean hasDefault) {}

    /** A sequence and its position. */
    record Sequence(String name, long next, long increment) {}

    /** A database object; {@code table} is the table it belongs to, if any. */
    record DbObject(String kind, String name, String table) {}
}
