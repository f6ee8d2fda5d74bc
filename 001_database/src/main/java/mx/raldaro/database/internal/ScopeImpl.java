/*
 * Implements a plugin's database scope, either application-wide or per site. transaction() and
 * read() both go through one gate: it checks the declared scopes, runtime availability and a
 * concurrency semaphore, then resolves and migrates the target schema, binds a pooled connection
 * to it and runs the work. A thread-local records the outermost call, so a nested call on the same
 * scope reuses its connection and a nested call on another scope fails. The outer call owns the
 * connection: it commits or rolls back, clears the thread-local, restores autocommit and resets
 * the connection, and evicts it from the pool when any of that cannot be done.
 */
package mx.raldaro.database.internal;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import mx.raldaro.database.spi.DatabaseException;
import mx.raldaro.database.spi.DatabaseUnavailableException;
import mx.raldaro.database.spi.Scope;
import mx.raldaro.database.spi.ScopeNotReadyException;
import mx.raldaro.database.spi.SqlWork;

final class ScopeImpl implements Scope {

    /**
     * The call in progress on this thread, so that a nested call on the same scope joins its connection
     * and a nested call on another scope is refused.
     */
    private static final ThreadLocal<Active> ACTIVE = new ThreadLocal<>();

    /**
     * key identifies the scope, connection is shared with nested calls, and readOnly stops a
     * nested write.
     */
    private record Active(String key, Connection connection, boolean readOnly) {}

    private final DatabaseCore core;
    private final Consumer consumer;
    private final Kind kind;
    private final String siteId; // null for the application scope
    private final String key;

    ScopeImpl(DatabaseCore core, Consumer consumer, Kind kind, String siteId) {
        this.core = core;
        this.consumer = consumer;
        this.kind = kind;
        this.siteId = siteId;
        // Joins the plugin id, kind and site id with '|'; the application scope ends with an empty
        // site part. Two instances built with the same values get equal keys, so nesting across
        // them joins the same connection.
        this.key = consumer.pluginId() + "|" + kind + "|"
                + (siteId == null ? "" : siteId);
    }

    @Override
    public Kind kind() {
        return kind;
    }

    @Override
    public String siteId() {
        return siteId;
    }

    @Override
    public <T> T transaction(SqlWork<T> work) {
        return call(work, false);
    }

    @Override
    public <T> T read(SqlWork<T> work) {
        return call(work, true);
    }

    /**
     * The only gate of {@code transaction} and {@code read}: inside a call already in progress of the
     * same scope it joins (re-entrant, never a nested transaction). Inside one of another scope
     * it stops. Outside: declared scope, an available runtime, prepared schema and a slot of the
     * concurrency limit.
     */
    private <T> T call(SqlWork<T> work, boolean readOnly) {
        Objects.requireNonNull(work, "work");
        Active active = ACTIVE.get();
        if (active != null) {
            if (!active.key().equals(key)) {
                throw new IllegalStateException(
                        "a database call on one scope from inside a call on another scope; finish the "
                                + "first call before starting the second");
            }
            // read() nested inside transaction() is allowed and joins the writable connection; the
            // reverse is refused.
            if (active.readOnly() && !readOnly) {
                throw new IllegalStateException(
                        "transaction() inside read(): a read-only call cannot write");
            }
            // A joined call skips the whole gate below. It takes no second slot from the semaphore
            // the outer call already holds, and it does not resolve the schema again.
            return runJoined(work, active.connection());
        }
        // Checked only for the outermost call; joined calls passed this check when the outer call
        // began.
        if (!consumer.scopes().contains(kind)) {
            throw new IllegalStateException("plugin '" + consumer.pluginId()
                    + "' did not declare the " + kind + " scope in its DatabaseConsumer");
        }
        DatabaseRuntime runtime = core.runtime();
        if (!runtime.available()) {
            throw new DatabaseUnavailableException("the database is not available");
        }
        // Site calls are limited per site; application calls share one semaphore.
        Semaphore slots =
                kind == Kind.SITE ? core.siteSlots(siteId) : core.appSlots();
        try {
            // Waits at most DatabaseRuntime.BORROW_TIMEOUT for a slot before refusing the call.
            if (!slots.tryAcquire(DatabaseRuntime.BORROW_TIMEOUT.toMillis(),
                    TimeUnit.MILLISECONDS)) {
                throw new DatabaseUnavailableException("too many database calls in flight for site '"
                        + siteId + "'");
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the unavailability is reported, so callers up
            // the stack still see it.
            Thread.currentThread().interrupt();
            throw new DatabaseUnavailableException("interrupted while waiting for a database connection");
        }
        // The try starts only after a slot was acquired, so the finally releases only a slot this
        // call actually holds.
        try {
            // At most two passes. For example, the first bind returns false because the site was
            // reassigned, the cached schema is dropped, and the second pass binds to the new
            // schema; if that also fails, the caller gets ScopeNotReadyException.
            for (int attempt = 0; attempt < 2; attempt++) {
                // the schema is resolved on each attempt: the site's assignment may have moved
                String schema = kind == Kind.SITE
                        ? core.schemas().resolve(siteId)
                        : Names.appSchema(runtime.config().namespace());
                // Migrations are ensured before a connection is borrowed, so this call holds no
                // pooled connection while they run.
                core.migrator().ensure(consumer, kind, siteId, schema);
                Connection c = runtime.borrow();
                boolean bound;
                try {
                    bound = bind(c, schema);
                } catch (SQLException | RuntimeException e) {
                    // After a failed bind the session state is unknown, so the connection is
                    // evicted rather than returned to the pool.
                    runtime.evict(c);
                    throw new DatabaseUnavailableException(
                            "the connection could not be bound to the site's data", e);
                }
                if (bound) {
                    return runOuter(work, c, readOnly);
                }
                // the site's assignment moved between the resolution and the bind: resolve again,
                // to the schema that the site carries now
                close(c, false);
                // Drops the site's entry in core.schemas() so the next pass resolves it again.
                core.schemas().evict(siteId);
            }
            throw new ScopeNotReadyException(ScopeNotReadyException.Reason.PREPARING,
                    "the site's data moved while the call started; try again");
        } finally {
            slots.release();
        }
    }

    /**
     * Binds a fresh connection to the call's schema, together with the verification of the
     * assignment for a site scope.
     */
    private boolean bind(Connection c, String schema) throws SQLException {
        DatabaseRuntime runtime = core.runtime();
        Engine engine = runtime.engine();
        // For a site scope, the engine also receives the registry's application schema and the
        // site id, and its result says whether the assignment still points to this schema. The
        // application scope always binds.
        if (kind == Kind.SITE) {
            return engine.bindSite(c, runtime.registry().appSchema(), siteId, schema,
                    runtime.config().statementTimeout());
        }
        engine.bind(c, schema, runtime.config().statementTimeout());
        return true;
    }

    private <T> T runOuter(SqlWork<T> work, Connection c, boolean readOnly) {
        Engine engine = core.runtime().engine();
        boolean broken = false;
        try {
            // Autocommit is turned off so the work runs as one transaction; close turns it back on
            // before the connection is reused.
            c.setAutoCommit(false);
            if (readOnly) {
                c.setReadOnly(true);
                // Repeatable read, so repeated reads within one read() call see the same data.
                c.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
                engine.beginRead(c);
            }
        } catch (SQLException e) {
            // Fails before any work ran; the connection is evicted because its state is uncertain.
            close(c, true);
            throw new DatabaseUnavailableException("the connection could not start a transaction", e);
        }
        // Set only after the transaction was started, so a nested call never joins a connection
        // that failed to start.
        ACTIVE.set(new Active(key, c, readOnly));
        try {
            T result = work.run(c);
            // Commits only when the work returned normally. A failing commit throws SQLException,
            // which the catch below handles with a rollback.
            c.commit();
            return result;
        } catch (SQLException e) {
            // When the rollback also fails, broken is set and the connection is evicted instead of
            // reused.
            broken = !rollback(c);
            throw new DatabaseException("the database call failed: "
                    + DatabaseRuntime.describe(e), e);
        } catch (RuntimeException | Error e) {
            broken = !rollback(c);
            throw e;
        } finally {
            // Cleared before the connection goes back to the pool, so this thread never keeps a
            // reference to a pooled connection.
            ACTIVE.remove();
            close(c, broken);
        }
    }

    /**
     * Work on the joined connection: the outer call commits and does the reset. An {@link Error} is
     * not translated.
     */
    private static <T> T runJoined(SqlWork<T> work, Connection c) {
        try {
            // Nothing is committed or rolled back here; that stays with the outer runOuter.
            return work.run(c);
        } catch (SQLException e) {
            throw new DatabaseException("the database call failed: "
                    + DatabaseRuntime.describe(e), e);
        }
    }

    /**
     * Reports failure as false instead of throwing, so the exception from the work is the one that
     * propagates.
     */
    private static boolean rollback(Connection c) {
        try {
            c.rollback();
            return true;
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * Returns the connection to the pool after restoring autocommit and resetting it.
     * Whatever cannot be vouched for is evicted instead of returned.
     */
    private void close(Connection c, boolean broken) {
        DatabaseRuntime runtime = core.runtime();
        if (!broken) {
            try {
                c.setAutoCommit(true);
                // The session is reset through the engine before reuse; any failure here marks the
                // connection broken.
                runtime.engine().reset(c);
            } catch (SQLException | RuntimeException e) {
                broken = true;
            }
        }
        if (broken) {
            // An evicted connection is not closed here; it is handed to the runtime instead.
            runtime.evict(c);
            return;
        }
        try {
            c.close();
        } catch (SQLException ignored) {
            // a failed close is ignored
        }
    }
}
