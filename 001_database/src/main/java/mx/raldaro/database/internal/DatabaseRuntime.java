/*
 * Drives one database connection from first contact to shutdown. start() queues connect() on the
 * executor. connect() resolves the settings and provider once through prepare(), checks the server
 * through the engine on a raw setup connection, opens the two Hikari pools and the Registry, then
 * marks the service AVAILABLE, starts a fixed-delay heartbeat and runs the onAvailable hooks. A
 * failed attempt reschedules connect(), either after a doubling backoff or after a fixed
 * five-minute wait for an unsupported server. After that, borrow(), heartbeat() and markOutage()
 * share the volatile outage flag: a failure sets it and schedules a quick recheck, and a later
 * heartbeat that gets a connection clears it and reruns the hooks.
 */
package mx.raldaro.database.internal;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.SQLRecoverableException;
import java.sql.SQLTransientConnectionException;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.sql.DataSource;

import mx.raldaro.database.spi.ConnectionSettings;
import mx.raldaro.database.spi.DatabaseProvider;
import mx.raldaro.database.spi.DatabaseUnavailableException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the connection machinery: opening the pools, checking the server,
 * preparing the shared registry, keeping this node's presence fresh, and
 * recovering whenever the database becomes unreachable.
 *
 * <p>Connecting happens on the executor, never on the caller's thread, and a
 * failed attempt is retried with a growing delay.
 */
public final class DatabaseRuntime {

    private static final Logger log = LoggerFactory.getLogger(DatabaseRuntime.class);

    /** Where the service stands. */
    public enum Status {
        /** The settings are missing or unusable. */
        NOT_CONFIGURED,
        /** No usable provider was found. */
        NO_PROVIDER,
        /** Trying to reach the database. */
        CONNECTING,
        /** The server was reached but cannot be supported. */
        UNSUPPORTED,
        /** Connected and ready. */
        AVAILABLE,
        /** The service has been stopped. */
        STOPPED
    }

    /** A snapshot of the service's state. See {@link #health()}. */
    public record Health(
            Status status,
            String detail,
            String server,
            String driver,
            boolean outage,
            Instant lastErrorAt,
            String lastError,
            int poolActive,
            int poolIdle,
            int poolMax
    ) {}

    /** How long a query waits for a free connection before failing fast. */
    static final Duration BORROW_TIMEOUT = Duration.ofSeconds(2);

    /** Socket connect timeout. */
    static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(5);

    /**
     * The per-statement timeout for connections that may run a long
     * statement. Ordinary connections use the configured
     * {@code statementTimeout} instead.
     */
    static final Duration LONG_TIMEOUT = Duration.ofMinutes(30);

    /** How often this node proves that it is alive. */
    static final Duration HEARTBEAT = Duration.ofSeconds(60);

    /** The longest wait between attempts to reach the database. */
    static final Duration MAX_BACKOFF = Duration.ofSeconds(60);

    /** How long to wait before checking an unsupported server again. */
    static final Duration UNSUPPORTED_RETRY = Duration.ofMinutes(5);

    /** Connections opened only to hold a lock, kept apart from the pools. */
    private static final int LOCK_CONNECTIONS = 4;

    /**
     * Called by prepare() on each attempt that finds no config yet; a NoProviderException it
     * throws leads to NO_PROVIDER and an IllegalArgumentException to NOT_CONFIGURED.
     */
    private final Supplier<ProviderChoice.Chosen> source;
    private final Path workDir;
    private final ScheduledExecutorService executor;

    /**
     * The lock connections this server holds, fair so that a waiting thread is
     * not overtaken forever.
     */
    private final Semaphore lockConnections = new Semaphore(LOCK_CONNECTIONS, true);
    /**
     * Copy-on-write, so fireAvailable() can iterate while another thread adds a hook; a hook added
     * after the service is already available first runs at the next recovery.
     */
    private final List<Runnable> onAvailable = new CopyOnWriteArrayList<>();
    /**
     * Locks only stores this reference here; it reads config() and engine() when a lock is taken,
     * so prepare() must have run by then.
     */
    private final Locks locks = new Locks(this);

    /**
     * These fields are volatile because connect() writes them on the executor while health(),
     * available() and borrow() read them from any thread.
     */
    private volatile Status status = Status.CONNECTING;
    private volatile String detail = "starting";
    private volatile String server;
    private volatile String driver;
    private volatile boolean outage;
    private volatile Instant lastErrorAt;
    private volatile String lastError;

    /**
     * prepare() assigns this last, after engine and both raw sources, so a non-null config means
     * those exist; connect() relies on that to skip preparing again.
     */
    private volatile DatabaseConfig config;
    private volatile Engine engine;

    /** The provider's own data sources, which the Hikari pools wrap. */
    private volatile DataSource rawMain;
    /**
     * Used unpooled for the server check, heartbeats and lock connections; its socket timeout is
     * LONG_TIMEOUT plus 60 seconds.
     */
    private volatile DataSource rawSetup;
    /**
     * Created only by openPools(), which returns early once main is set, so a retry after a
     * registry failure reuses the pools already built.
     */
    private volatile HikariDataSource main;
    private volatile HikariDataSource setup;
    /**
     * Published only after ensure() succeeds; heartbeat() does nothing while it is null.
     */
    private volatile Registry registry;

    /** Delay before the next connection attempt, reset once one succeeds. */
    private long backoffMillis = 1_000L;

    /**
     * A runtime that resolves its provider through {@code source}.
     *
     * @param source   supplies the settings and the provider; called on the
     *                 executor
     * @param workDir  where the CA certificate file is written
     * @param executor runs connection attempts, heartbeats and hooks
     */
    public DatabaseRuntime(Supplier<ProviderChoice.Chosen> source, Path workDir,
                           ScheduledExecutorService executor) {
        this.source = Objects.requireNonNull(source, "source");
        this.workDir = Objects.requireNonNull(workDir, "workDir");
        this.executor = Objects.requireNonNull(executor, "executor");
    }

    /**
     * Starts the service. Does not block: the first connection attempt runs on
     * the executor.
     */
    public void start() {
        // Queued rather than called directly, so start() never waits on the network.
        executor.execute(this::connect);
    }

    /**
     * Registers {@code then} to run on the executor each time the service
     * becomes available, and again after every recovery. Hooks are expected
     * to be safe to repeat.
     */
    public void onAvailable(Runnable then) {
        // Adding does not run the hook; it runs at the next transition to available.
        onAvailable.add(then);
    }

    /** Whether this service has what it needs to do its job. */
    public boolean available() {
        // Both conditions are needed because status stays AVAILABLE through an outage, which only
        // the outage flag records.
        return status == Status.AVAILABLE && !outage;
    }

    public Status status() {
        return status;
    }

    public DatabaseConfig config() {
        return config;
    }

    public Engine engine() {
        return engine;
    }

    public Registry registry() {
        return registry;
    }

    Locks locks() {
        return locks;
    }

    Path workDir() {
        return workDir;
    }

    ScheduledExecutorService executor() {
        return executor;
    }

    /** A snapshot of the current state and the main pool's usage. */
    public Health health() {
        // The volatile field is read once so the null check and the reads use the same pool; the
        // MXBean can be null before the pool has started, and zeros are reported then.
        HikariDataSource pool = main;
        int active = 0;
        int idle = 0;
        if (pool != null && pool.getHikariPoolMXBean() != null) {
            active = pool.getHikariPoolMXBean().getActiveConnections();
            idle = pool.getHikariPoolMXBean().getIdleConnections();
        }
        // poolMax reads as 0 until prepare() has stored a config.
        DatabaseConfig c = config;
        return new Health(status, detail, server, driver, outage, lastErrorAt, lastError,
                active, idle, c == null ? 0 : c.poolMax());
    }

    // ---- connecting ----------------------------------------------------------

    /** One attempt; schedules the next on failure. */
    private void connect() {
        // A retry scheduled before stop() still runs; this check ends the chain there.
        if (status == Status.STOPPED) {
            return;
        }

        // Settings and provider are resolved once; later attempts reuse them. An attempt that finds
        // no usable config waits the backoff and looks again, so a provider or setting that
        // arrives later is picked up.
        if (config == null && !prepare()) {
            schedule(nextBackoff());
            return;
        }

        // 1. The server must be one this module can safely run against.
        try (Connection c = rawSetup.getConnection()) {
            // The raw setup source is used because the pools do not exist yet on a first attempt;
            // the engine signals a server it rejects with UnsupportedServerException.
            server = engine.inspectServer(c);
        } catch (UnsupportedServerException e) {
            fail(Status.UNSUPPORTED, e.getMessage(), null);
            // An unsupported server is rechecked on a fixed five-minute delay that leaves the
            // backoff untouched.
            schedule(UNSUPPORTED_RETRY);
            return;
        } catch (SQLException | RuntimeException e) {
            fail(Status.CONNECTING, describe(e), e);
            // Any other failure waits the current backoff: 1, 2, 4 seconds and so on, capped at
            // 60.
            schedule(nextBackoff());
            return;
        }

        // 2. The pools and the registry.
        try {
            // openPools() does nothing once main exists, so a retry after a failed ensure() keeps
            // the pools; a fresh Registry is built on each attempt.
            openPools();
            Registry r = new Registry(this);
            r.ensure();
            registry = r;
        } catch (SQLException | RuntimeException e) {
            fail(Status.CONNECTING, "the registry could not be prepared: " + describe(e), e);
            schedule(nextBackoff());
            return;
        }

        // Status is set before the heartbeat starts and the hooks run, since heartbeat() and
        // borrow() both require AVAILABLE.
        status = Status.AVAILABLE;
        detail = "available";
        outage = false;
        // Reset so the next run of failures starts again from one second.
        backoffMillis = 1_000L;
        log.info("database: connected to {} ({}), namespace '{}'", server, config.provider(), config.namespace());

        // The first beat comes one full interval after connecting, then every 60 seconds after the
        // previous beat ends.
        executor.scheduleWithFixedDelay(this::heartbeat, HEARTBEAT.toMillis(), HEARTBEAT.toMillis(), TimeUnit.MILLISECONDS);
        fireAvailable();
    }

    /** Resolves the provider and the settings, and builds the two raw data sources. */
    private boolean prepare() {
        DatabaseConfig c;
        DatabaseProvider provider;
        try {
            // Only these two exception types are turned into a status here; anything else thrown
            // by the source leaves this method unhandled.
            ProviderChoice.Chosen chosen = source.get();
            c = chosen.config();
            provider = chosen.provider();
        } catch (ProviderChoice.NoProviderException e) {
            status = Status.NO_PROVIDER;
            detail = e.getMessage();
            log.warn("database: {}", detail);
            return false;
        } catch (IllegalArgumentException e) {
            status = Status.NOT_CONFIGURED;
            detail = e.getMessage();
            log.info("database: not configured: {}", e.getMessage());
            return false;
        }
        // Resolved before any field is stored, so an unknown provider id leaves the runtime
        // unprepared and is reported as not configured.
        Engine e;
        try {
            e = engineFor(c.provider());
        } catch (IllegalArgumentException unknown) {
            status = Status.NOT_CONFIGURED;
            detail = unknown.getMessage();
            log.warn("database: {}", detail);
            return false;
        }
        Path ca;
        try {
            ca = writeCa(workDir, c.caCertificate());
        } catch (IOException failure) {
            // The message never carries the certificate itself.
            status = Status.NOT_CONFIGURED;
            // Only the exception's class name goes into detail, not its message.
            detail = "the CA certificate could not be written to the plugin folder: " + failure.getClass().getSimpleName();
            log.warn("database: {}", detail);
            return false;
        }
        // config is stored last, so a step that fails leaves the runtime unprepared.
        driver = provider.driverVersion();
        engine = e;
        // The main socket timeout is the configured statement timeout plus 30 seconds, e.g. 30 s
        // becomes 60 s, leaving room for the statement timeout to fire before the socket gives up.
        try {
            rawMain = provider.dataSource(settings(c, ca, c.statementTimeout().plusSeconds(30)));
            // Setup connections allow 30 minutes plus 60 seconds, 31 minutes in all, above the
            // 30-minute statement timeout set on them.
            rawSetup = provider.dataSource(settings(c, ca, LONG_TIMEOUT.plusSeconds(60)));
        } catch (RuntimeException failure) {
            // A provider that cannot build its data source leaves the runtime unprepared.
            status = Status.NOT_CONFIGURED;
            detail = "the provider could not build a data source: " + describe(failure);
            log.warn("database: {}", detail);
            return false;
        }
        config = c;
        return true;
    }

    /** A new engine for {@code provider}. */
    public static Engine engineFor(String provider) {
        // Only these two ids are known; matching is exact and case-sensitive, and a null provider
        // makes the switch throw NullPointerException.
        return switch (provider) {
            case "postgresql" -> new PostgresEngine();
            case "mariadb" -> new MariaDbEngine();
            default -> throw new IllegalArgumentException("unknown provider: " + provider);
        };
    }

    /**
     * Both raw sources share CONNECT_TIMEOUT; only the socket timeout differs between them.
     */
    static ConnectionSettings settings(DatabaseConfig c, Path ca, Duration socketTimeout) {
        return new ConnectionSettings(c.host(), c.port(), c.database(), c.username(), c.password(),
                c.tls(), ca, CONNECT_TIMEOUT, socketTimeout);
    }

    /**
     * Writes the certificate to a file whose name is derived from its content,
     * so a rotation produces a new file and nothing is overwritten in place.
     */
    static Path writeCa(Path workDir, String pem) throws IOException {
        // With no certificate, null is passed on as the CA path.
        if (pem == null) {
            return null;
        }
        Files.createDirectories(workDir);
        // The name comes from the first 16 characters of Names.sha256Hex of the content, so the
        // same certificate always maps to the same path.
        Path target = workDir.resolve("ca-" + Names.sha256Hex(pem).substring(0, 16) + ".pem");
        // An existing file with that name is reused without rewriting it.
        if (Files.isRegularFile(target)) {
            return target;
        }
        // A temporary file in the same directory lets the move below be atomic, so a reader never
        // sees a partly written certificate.
        Path tmp = Files.createTempFile(workDir, "ca-", ".tmp");
        try {
            // Where the filesystem supports it, only the owner may read or
            // write the file.
            if (FileSystems.getDefault().supportedFileAttributeViews().contains("posix")) {
                // Permissions are set before any content is written, so the certificate is never
                // briefly readable by others.
                Files.setPosixFilePermissions(tmp, PosixFilePermissions.fromString("rw-------"));
            }
            Files.writeString(tmp, pem, StandardCharsets.US_ASCII);
            // REPLACE_EXISTING covers another writer creating the same target between the
            // existence check and this move.
            Files.move(tmp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the temporary file is gone and this does nothing; after a
            // failure it removes the leftover.
            Files.deleteIfExists(tmp);
        }
        return target;
    }

    private void openPools() {
        // The pools are created once per runtime and outlive failed attempts.
        if (main != null) {
            return;
        }
        DatabaseConfig c = config;

        HikariConfig m = new HikariConfig();
        m.setPoolName("runway-database");
        m.setDataSource(rawMain);
        m.setMaximumPoolSize(c.poolMax());
        // Keeps two idle connections, or fewer when poolMax is smaller; e.g. poolMax 1 gives 1.
        m.setMinimumIdle(Math.min(2, c.poolMax()));
        // The two-second borrow timeout makes callers fail fast; borrow() turns that timeout into
        // DatabaseUnavailableException.
        m.setConnectionTimeout(BORROW_TIMEOUT.toMillis());
        m.setValidationTimeout(1_000L);
        // -1 lets the pool be built without reaching the server, so creating it does not fail on
        // an unreachable database.
        m.setInitializationFailTimeout(-1L);
        m.setKeepaliveTime(Duration.ofMinutes(5).toMillis());
        m.setIdleTimeout(Duration.ofMinutes(10).toMillis());
        m.setMaxLifetime(Duration.ofMinutes(30).toMillis());
        // Every new main connection runs the engine's init statements with the configured
        // statement timeout and collation.
        m.setConnectionInitSql(engine.connectionInitSql(c.statementTimeout(), c.collation()));

        HikariConfig s = new HikariConfig();
        s.setPoolName("runway-database-setup");
        s.setDataSource(rawSetup);
        // The setup pool holds at most two connections and opens none until asked; a borrower
        // waits up to 30 seconds.
        s.setMaximumPoolSize(2);
        s.setMinimumIdle(0);
        s.setConnectionTimeout(Duration.ofSeconds(30).toMillis());
        s.setValidationTimeout(1_000L);
        s.setInitializationFailTimeout(-1L);
        s.setIdleTimeout(Duration.ofMinutes(2).toMillis());
        s.setMaxLifetime(Duration.ofMinutes(30).toMillis());
        // Setup connections get the 30-minute statement timeout instead of the configured one.
        s.setConnectionInitSql(engine.connectionInitSql(LONG_TIMEOUT, c.collation()));

        // Both configs are built before either pool, and main, which openPools() checks, is
        // assigned first.
        main = new HikariDataSource(m);
        setup = new HikariDataSource(s);
    }

    // ---- presence and recovery -----------------------------------------------

    /**
     * How soon the database is checked again after an outage is noticed, so
     * the recovery hooks run without waiting for the next regular heartbeat.
     */
    static final Duration OUTAGE_RECHECK = Duration.ofSeconds(2);

    /** Records that this node can reach the database, and notices a recovery. */
    void heartbeat() {
        // The volatile fields are read once so the checks and the work below agree.
        Registry r = registry;
        DataSource raw = rawSetup;
        // Does nothing before the first successful connect, or after stop().
        if (r == null || raw == null || status != Status.AVAILABLE) {
            return;
        }
        Connection c;
        try {
            // The connection comes from the raw setup source, not the main pool, so a fully
            // borrowed main pool cannot hold back the heartbeat.
            c = raw.getConnection();
        } catch (SQLException | RuntimeException e) {
            // Failing to open a connection always counts as an outage.
            markOutage(e);
            return;
        }
        try (c) {
            // The registry expects auto-commit.
            c.setAutoCommit(true);
            r.heartbeat(c);
        } catch (SQLException e) {
            // Only connection-class errors mark an outage; any other registry error is logged and
            // the database is still treated as reachable.
            if (isConnectionFailure(e)) {
                markOutage(e);
                return;
            }
            log.warn("database: could not record this node's heartbeat: {}", describe(e));
        } catch (RuntimeException e) {
            log.warn("database: could not record this node's heartbeat: {}", describe(e));
        }

        // Reached after every outcome except a connection failure, so any heartbeat that got a
        // connection ends an outage and reruns the hooks.
        if (outage) {
            outage = false;
            log.info("database: reachable again");
            fireAvailable();
        }
    }

    private void fireAvailable() {
        for (Runnable hook : onAvailable) {
            // Each hook is its own executor task, so a slow or failing hook does not hold back the
            // others; its runtime exception is logged, not rethrown.
            executor.execute(() -> {
                try {
                    hook.run();
                } catch (RuntimeException e) {
                    log.warn("database: a task after connecting failed: {}", describe(e));
                }
            });
        }
    }

    private void fail(Status s, String why, Throwable cause) {
        // An attempt that fails after stop() keeps STOPPED, so schedule() ends the retry chain.
        if (status != Status.STOPPED) {
            status = s;
        }
        detail = why;
        lastError = why;
        lastErrorAt = Instant.now();
        // No stack trace: the message is what an operator acts on.
        log.warn("database: {}{}", why, cause == null ? "" : " (retrying)");
    }

    /** Schedules {@link #connect()} again, unless the service has been stopped. */
    private void schedule(Duration delay) {
        if (status != Status.STOPPED) {
            // This tests the status at scheduling time; connect() tests it again when it runs.
            executor.schedule(this::connect, delay.toMillis(), TimeUnit.MILLISECONDS);
        }
    }

    private Duration nextBackoff() {
        long now = backoffMillis;
        // Returns the current delay and doubles the stored one for next time, capped at 60 s:
        // 1000, 2000, 4000 up to 32000 ms, then 60000 ms every time.
        backoffMillis = Math.min(MAX_BACKOFF.toMillis(), backoffMillis * 2);
        return Duration.ofMillis(now);
    }

    /** Records an unreachable database: query-time failure and heartbeat failure both call this. */
    void markOutage(Exception e) {
        // Only the first failure of an outage logs and schedules a recheck two seconds later;
        // later failures just refresh the error fields.
        if (!outage) {
            log.warn("database: unreachable: {}", describe(e));
            try {
                // Check again soon rather than waiting for the next heartbeat.
                executor.schedule(this::heartbeat, OUTAGE_RECHECK.toMillis(), TimeUnit.MILLISECONDS);
            } catch (RejectedExecutionException rejected) {
                // The executor is shutting down; nothing rechecks.
            }
        }
        // The flag affects available() and heartbeat(), but not borrow(), which checks status
        // only.
        outage = true;
        lastError = describe(e);
        lastErrorAt = Instant.now();
    }

    /** One line, no stack trace: the message is for an operator. */
    public static String describe(Throwable e) {
        // E.g. an SQLException with state 08001 and message "refused" becomes "SQLException
        // [08001]: refused"; line breaks turn into spaces, and messages over 300 characters are
        // cut and end with an ellipsis.
        StringBuilder b = new StringBuilder(e.getClass().getSimpleName());
        if (e instanceof SQLException sql && sql.getSQLState() != null) {
            b.append(" [").append(sql.getSQLState()).append(']');
        }
        if (e.getMessage() != null) {
            String msg = e.getMessage().replaceAll("[\\r\\n]+", " ");
            b.append(": ").append(msg.length() > 300 ? msg.substring(0, 300) + '\u2026' : msg);
        }
        return b.toString();
    }

    // ---- connections ---------------------------------------------------------

    private void requireAvailable() {
        // Only status is checked, so borrowing goes on during a marked outage and the pool itself
        // reports the failures.
        if (status != Status.AVAILABLE) {
            throw new DatabaseUnavailableException("the database is not available: " + detail);
        }
    }

    /** Borrows a connection from the main pool, noticing an unreachable database. */
    Connection borrow() {
        requireAvailable();
        try {
            return main.getConnection();
        } catch (SQLTransientConnectionException e) {
            // {@code getCause} is {@code null} when Hikari timed out because
            // every connection was in use: the database is likely fine, and
            // marking an outage would only block further queries.
            if (e.getCause() == null) {
                // The error is recorded, but outage stays unset.
                lastError = describe(e);
                lastErrorAt = Instant.now();
                throw new DatabaseUnavailableException("too many database calls in flight; try again shortly", e);
            }
            markOutage(e);
            throw new DatabaseUnavailableException("the database is not reachable", e);
        } catch (SQLException e) {
            // Any other SQLException from the pool is treated as an unreachable database.
            markOutage(e);
            throw new DatabaseUnavailableException("the database is not reachable", e);
        }
    }

    /**
     * Whether {@code e} describes an unreachable database rather than one that
     * answered with an error. A SQLSTATE in the {@code 08} class is a
     * connection exception.
     */
    static boolean isConnectionFailure(SQLException e) {
        String state = e.getSQLState();
        // E.g. SQLSTATE 08006 counts as a connection failure, while 42P01 counts only if the
        // exception is one of the connection subclasses below.
        return (state != null && state.startsWith("08"))
                || e instanceof SQLNonTransientConnectionException
                || e instanceof SQLRecoverableException
                // Hikari's borrow timeout with a cause: unlike the
                // {@code getCause == null} case handled in {@link #borrow()}
                // something really was failing underneath.
                || (e instanceof SQLTransientConnectionException && e.getCause() != null);
    }

    /** Borrows a connection from the setup pool, throwing the checked error. */
    Connection setupConnection() throws SQLException {
        HikariDataSource s = setup;
        // Null until openPools() has run; reported as a checked SQLException rather than
        // DatabaseUnavailableException.
        if (s == null) {
            throw new SQLException("the database is not connected yet");
        }
        return s.getConnection();
    }

    /**
     * Removes a connection from the main pool instead of handing it back,
     * closing it directly if the pool refuses.
     */
    void evict(Connection c) {
        try {
            // If the pool throws at runtime instead of evicting, the connection is closed
            // directly.
            main.evictConnection(c);
        } catch (RuntimeException e) {
            try {
                c.close();
            } catch (SQLException ignored) {
                // Nothing to do with a connection that will not close.
            }
        }
    }

    /** Same, for connections taken from the setup pool. */
    void evictSetup(Connection c) {
        try {
            // Same handling as evict(), against the setup pool.
            setup.evictConnection(c);
        } catch (RuntimeException e) {
            try {
                c.close();
            } catch (SQLException ignored) {
                // Nothing to do with a connection that will not close.
            }
        }
    }

    /**
     * Opens a connection kept aside for a held lock. At most
     * {@link #LOCK_CONNECTIONS} are open at once.
     *
     * @return the connection, or {@code null} when none was free within {@code wait}
     */
    Connection openLockConnection(Duration wait) throws SQLException {
        try {
            // The permit is taken before opening and given back by closeLockConnection(), or below
            // when opening fails, so at most four lock connections exist at once.
            if (!lockConnections.tryAcquire(wait.toMillis(), TimeUnit.MILLISECONDS)) {
                return null;
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored and the result is null, as for a timeout.
            Thread.currentThread().interrupt();
            return null;
        }
        Connection c = null;
        try {
            // Opened from the raw setup source, outside both pools and their limits.
            c = rawSetup.getConnection();
            // The connection must not be left inside a transaction: a lock won
            // on it would die with the transaction, not when the lock is
            // released.
            c.setAutoCommit(true);
            return c;
        } catch (SQLException | RuntimeException e) {
            lockConnections.release();
            if (c != null) {
                try {
                    c.close();
                } catch (SQLException ignored) {
                    // The first failure is the one reported.
                }
            }
            throw e;
        }
    }

    /**
     * Must be called exactly once for each non-null result of openLockConnection(), or the permit
     * count drifts.
     */
    void closeLockConnection(Connection c) {
        try {
            c.close();
        } catch (SQLException ignored) {
            // The permit is released either way.
        } finally {
            // The permit is released even when close fails, so a failing close cannot shrink the
            // cap.
            lockConnections.release();
        }
    }

    // ---- shutdown ------------------------------------------------------------

    /** Stops the service and closes the pools that were opened. */
    public void stop() {
        // STOPPED goes first so connect() and schedule() end the retry chain; the scheduled
        // heartbeat keeps firing but returns at once because status is not AVAILABLE.
        status = Status.STOPPED;
        detail = "stopped";
        HikariDataSource m = main;
        HikariDataSource s = setup;
        // A null pool means no attempt got as far as opening it.
        if (m != null) {
            m.close();
        }
        if (s != null) {
            s.close();
        }
    }
}
