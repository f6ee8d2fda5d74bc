/*
 * Migrates each plugin's tables in a schema to the script series the plugin ships, and gates the
 * plugin's traffic on the outcome. ensure and warm start at most one background run per
 * schema-and-plugin key through the inflight map. run calls migrate, which claims the plugin's
 * prefix in the registry, optionally loads data kept from a restore, and runs the pending scripts
 * under a per-schema migration lock. Outcomes land in rw_migrations rows, in a
 * registry issue, and in the verified and failures maps, which answer later calls without the
 * database. Only recover clears a recorded failure: it rewrites rows and drops the issue and
 * in-memory state, so the next ensure migrates again.
 */
package mx.raldaro.database.internal;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import mx.raldaro.database.spi.DatabaseException;
import mx.raldaro.database.spi.DatabaseUnavailableException;
import mx.raldaro.database.spi.Scope;
import mx.raldaro.database.spi.ScopeNotReadyException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Brings a plugin's tables in a schema up to date with the migration scripts it ships, and keeps
 * the plugin refused while they are not.
 * <p>
 * Each shipped script is one version, recorded per plugin in the schema's {@code rw_migrations}
 * as applied, failed or to retry. A failure, a changed checksum or a schema newer than the installed
 * plugin leaves an issue in the registry until a migration succeeds or it is acknowledged through
 * {@link #recover(Consumer, Scope.Kind, String, Recovery)}. Plugins must keep their objects within
 * their own prefix; {@code rw_} is reserved.
 */
public final class Migrator {

    private static final Logger log = LoggerFactory.getLogger(Migrator.class);

    /**
     * Values of the state column of rw_migrations. Applied rows count toward the schema's version.
     * Failed rows block every further run until recovered. Retry rows are run again, and stepwise
     * engines resume them from their last_ok_statement.
     */
    static final String APPLIED = "applied";
    static final String FAILED = "failed";
    static final String RETRY = "retry";

    /**
     * Issue states written to the registry through issue(). pending() reuses a FAILED issue as is
     * when its version matches the latest failed row, rather than rewriting it.
     */
    public static final String ISSUE_FAILED = "FAILED";
    public static final String ISSUE_CHECKSUM = "CHECKSUM";
    public static final String ISSUE_NEWER = "NEWER";
    public static final String ISSUE_PARKED = "PARKED";

    /** How long an ensure waits inline for a migration before answering PREPARING. */
    static final Duration WAIT = Duration.ofSeconds(10);

    /** How long a migration waits for the migration lock before answering PREPARING. */
    static final Duration LOCK_WAIT = Duration.ofSeconds(60);

    /** How long a decided refusal is remembered before the migration is tried again. */
    static final Duration FAILURE_MEMORY = Duration.ofSeconds(30);

    /** A shipped script: its version, its file name, its checksum and its statements. */
    public record Shipped(int version, String name, String checksum, List<String> statements) {
    }

    /** One recorded row of the schema's {@code rw_migrations} table. */
    record Applied(int version, String name, String checksum, String state, int lastOk) {
    }

    /** A remembered refusal: enough to throw it again without reconsidering. */
    private record Failure(ScopeNotReadyException.Reason reason, String message, long untilNanos) {
    }

    private final DatabaseRuntime runtime;
    /**
     * Parsed script series keyed by pluginId|folder, so each plugin, engine and scope kind is read
     * once per process. A failing read leaves no entry, so it is read again on the next call.
     */
    private final Map<String, List<Shipped>> shipped = new ConcurrentHashMap<>();
    /**
     * Keys (schema|pluginId) whose migration finished in this process. ensure and warm return at
     * once for them until forget or recover drops the key.
     */
    private final Set<String> verified = ConcurrentHashMap.newKeySet();
    /**
     * Plugin ids whose prefix the registry accepted. Kept per process rather than per schema,
     * since checkPrefix consults the registry without any schema.
     */
    private final Set<String> prefixesChecked = ConcurrentHashMap.newKeySet();
    /**
     * The one running migration per key. ensure and warm share it through computeIfAbsent, and run
     * removes it when it ends either way, so a later call starts a fresh run.
     */
    private final Map<String, CompletableFuture<Void>> inflight = new ConcurrentHashMap<>();
    /**
     * Decided refusals by key, each with an expiry on the System.nanoTime clock. PREPARING
     * outcomes are never stored here, so they are tried again on the next call.
     */
    private final Map<String, Failure> failures = new ConcurrentHashMap<>();
    /**
     * Source of restored data. migrate reads it once into a local, so one run sees a single source
     * even if parked(...) swaps it meanwhile.
     */
    private volatile Parked parked;

    /**
     * Data kept from a restore for a site's plugin. {@link #version(String, Consumer)} answers
     * whether such data is there and at which version, and {@link #load(String, Consumer, String)}
     * loads it into a schema.
     */
    public interface Parked {

        /**
         * Empty when nothing is kept for this site and plugin. A present value is the script
         * version the data was taken at; migrate compares it with the shipped count and with the
         * highest recorded row.
         */
        Optional<Integer> version(String siteId, Consumer consumer) throws IOException;

        /**
         * migrate calls this through a Loader, only after the scripts up to the data's version
         * have run in the schema.
         */
        void load(String siteId, Consumer consumer, String schema) throws SQLException, IOException;
    }

    /**
     * Loads data into the schema, after the scripts up to the data's version have run and before
     * the remaining ones do.
     */
    @FunctionalInterface
    public interface Loader {

        /**
         * Receives the schema name. migrateWithData turns an IOException into an SQLException, so
         * run() reports it like a driver failure.
         */
        void load(String schema) throws SQLException, IOException;
    }

    public Migrator(DatabaseRuntime runtime) {
        this.runtime = runtime;
    }

    /** Sets the source of data kept from a restore. */
    public void parked(Parked source) {
        parked = source;
    }

    /** The key of a plugin within a schema, used by the in-memory maps. */
    private static String key(String schema, String pluginId) {
        // forget relies on this schema|pluginId format and drops keys by their schema| prefix.
        return schema + "|" + pluginId;
    }

    /**
     * Makes sure the scope's tables are ready, migrating on first use and waiting briefly for that.
     * Returns when ready for the plugin's own traffic; throws {@code PREPARING} while a migration
     * continues in the background (the next call finds it ready) and a decided refusal otherwise.
     */
    public void ensure(Consumer consumer, Scope.Kind kind, String siteId, String schema) {
        String key = key(schema, consumer.pluginId());
        // Fast path with no lock and no database round trip. It holds until forget or recover
        // removes the key.
        if (verified.contains(key)) {
            return;
        }
        // A decided refusal is answered from memory for FAILURE_MEMORY (30 s), so repeated calls
        // in that window do no database work. Once it expires, a fresh run re-reads the recorded
        // state.
        Failure remembered = failures.get(key);
        if (remembered != null && System.nanoTime() < remembered.untilNanos()) {
            throw new ScopeNotReadyException(remembered.reason(), remembered.message());
        }
        // computeIfAbsent makes concurrent callers for the same key share one run on the runtime's
        // executor instead of migrating twice.
        CompletableFuture<Void> future = inflight.computeIfAbsent(key, k -> CompletableFuture.runAsync(
                () -> run(consumer, kind, siteId, schema, k), runtime.executor()));
        try {
            // Waits at most WAIT (10 s). A run blocked on the migration lock for up to LOCK_WAIT
            // (60 s) therefore answers PREPARING here while it keeps going. A later call then
            // finds its outcome in verified or failures.
            future.get(WAIT.toMillis(), TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            throw new ScopeNotReadyException(ScopeNotReadyException.Reason.PREPARING,
                    "the plugin's tables are being prepared; try again shortly");
        } catch (InterruptedException e) {
            // Restores the interrupt flag before answering PREPARING, so the caller's thread still
            // sees it. The background run is not cancelled.
            Thread.currentThread().interrupt();
            throw new ScopeNotReadyException(ScopeNotReadyException.Reason.PREPARING,
                    "interrupted while the tables were being prepared");
        } catch (ExecutionException e) {
            // Unwraps one CompletionException layer if present, so refusals thrown inside run()
            // reach the caller as their own type.
            Throwable cause = e.getCause() instanceof CompletionException ce && ce.getCause() != null
                    ? ce.getCause() : e.getCause();
            // DatabaseException instances pass through unchanged. Anything else, such as an
            // unexpected runtime failure inside migrate, is wrapped in a generic one.
            if (cause instanceof DatabaseException de) {
                throw de;
            }
            throw new DatabaseException("the plugin's tables could not be prepared", cause);
        }
    }

    /**
     * Migrates the scope and waits for it to finish; a failure is only logged, not thrown, and is
     * remembered like any other.
     */
    public void warm(Consumer consumer, Scope.Kind kind, String siteId, String schema) {
        // Unlike ensure, this neither consults failures nor times out. It joins or starts the run
        // and blocks until the run ends.
        String key = key(schema, consumer.pluginId());
        if (verified.contains(key)) {
            return;
        }
        try {
            inflight.computeIfAbsent(key, k -> CompletableFuture.runAsync(
                    () -> run(consumer, kind, siteId, schema, k), runtime.executor())).get();
        } catch (InterruptedException e) {
            // Keeps the interrupt on the thread. The run itself goes on in the background.
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            // run() already recorded or converted the refusal; the warming caller has no answer to give
            log.debug("database: warm-up of plugin '{}' in schema '{}' did not finish: {}",
                    consumer.pluginId(), schema, e.getCause() == null ? e.toString() : e.getCause().getMessage());
        }
    }

    /** One inflight run: migrate, remember the outcome, convert driver trouble. */
    void run(Consumer consumer, Scope.Kind kind, String siteId, String schema, String key) {
        try {
            // Only on success is the key marked verified and any earlier refusal forgotten.
            migrate(consumer, kind, siteId, schema);
            verified.add(key);
            failures.remove(key);
        } catch (ScopeNotReadyException e) {
            // PREPARING means the outcome is still open, for example the lock was busy, so it is
            // not remembered. Every other reason is kept for FAILURE_MEMORY.
            if (e.reason() != ScopeNotReadyException.Reason.PREPARING) {
                failures.put(key, new Failure(e.reason(), e.getMessage(),
                        System.nanoTime() + FAILURE_MEMORY.toNanos()));
            }
            throw e;
        } catch (SQLException e) {
            // Only connection-level failures mark an outage. Every SQLException leaves as
            // DatabaseUnavailableException, including a loader IOException converted by
            // migrateWithData.
            if (DatabaseRuntime.isConnectionFailure(e)) {
                runtime.markOutage(e);
            }
            throw new DatabaseUnavailableException(
                    "the database failed while preparing the plugin's tables: " + DatabaseRuntime.describe(e), e);
        } finally {
            // Removed whatever the outcome, so a call after a PREPARING or an error can start
            // again. verified and failures carry the result instead.
            inflight.remove(key);
        }
    }

    /** Drops remembrance of a scope, so the next request migrates it afresh. */
    public void forget(String schema) {
        // Matches keys by the schema| prefix built in key(). Inflight runs, checked prefixes and
        // the script cache are kept.
        verified.removeIf(k -> k.startsWith(schema + "|"));
        failures.keySet().removeIf(k -> k.startsWith(schema + "|"));
    }

    /** The plugin's shipped series for this engine and scope, read and checked once. */
    public List<Shipped> shipped(Consumer consumer, Scope.Kind kind) {
        // Example: plugin blog, engine id x and Kind SITE give the folder db/blog/x/site/.
        String folder = "db/" + consumer.pluginId() + "/" + runtime.engine().id() + "/"
                + kind.name().toLowerCase(Locale.ROOT) + "/";
        // Cached per plugin and folder. computeIfAbsent stores nothing when load throws, so a
        // refused series is read again on the next call.
        return shipped.computeIfAbsent(consumer.pluginId() + "|" + folder, k -> load(consumer.scripts(), folder));
    }

    /**
     * Reads folder + index, then every file it lists, in index order. Each checksum is taken over
     * the normalized text, so differences that normalize removes do not change it.
     */
    static List<Shipped> load(ScriptSource source, String folder) {
        try {
            Optional<byte[]> index = source.read(folder + "index");
            // No index means the plugin ships no scripts for this engine and scope. The empty
            // series reaches version 0 with nothing pending.
            if (index.isEmpty()) {
                return List.of();
            }
            List<Shipped> scripts = new ArrayList<>();
            for (Scripts.Entry entry : Scripts.parseIndex(Scripts.normalize(index.get()))) {
                // A listed file that is missing is turned below into PLUGIN_REFUSED, the same as
                // an unreadable index.
                byte[] bytes = source.read(folder + entry.fileName()).orElseThrow(() -> new IllegalArgumentException(
                        "the index lists " + entry.fileName() + " but the jar does not hold it"));
                String text = Scripts.normalize(bytes);
                // The version comes from the index entry. pending() and recover look scripts up by
                // version - 1, so the index is expected to list versions 1..n in order.
                scripts.add(new Shipped(entry.version(), entry.fileName(), Scripts.checksum(text), Scripts.split(text)));
            }
            // An immutable copy, since the cached list is shared across threads.
            return List.copyOf(scripts);
        } catch (IOException | IllegalArgumentException e) {
            throw new ScopeNotReadyException(ScopeNotReadyException.Reason.PLUGIN_REFUSED,
                    "plugin '" + source.pluginId() + "' ships unusable migration scripts in " + folder + ": "
                            + e.getMessage());
        }
    }

    /**
     * Claims the prefix in the registry: its own recorded prefix again is fine, a different one or
     * one clashing with another plugin's is refused.
     */
    void checkPrefix(Consumer consumer) throws SQLException {
        // Checked once per process per plugin. Only a successful claim is cached, so a refused one
        // is checked again next time.
        if (prefixesChecked.contains(consumer.pluginId())) {
            return;
        }
        String prefix = consumer.prefix();
        // The reserved prefix is refused before any lock or connection is taken.
        if (Names.isReservedPrefix(prefix)) {
            throw refused(consumer, "its prefix '" + prefix + "' starts with the reserved 'rw_'");
        }
        // Reading and inserting happen under the same global plugins lock, so two claims are
        // checked one after the other. The lambda returns a problem text or null, and the refusal
        // is thrown only after the lock is left.
        String problem = runtime.locks().global("plugins", Registry.GLOBAL_LOCK_WAIT, () -> {
            try (Connection c = runtime.setupConnection()) {
                c.setAutoCommit(true);
                Map<String, String> recorded = runtime.registry().prefixes(c);
                String own = recorded.get(consumer.pluginId());
                // A recorded prefix is final. The same prefix passes; a different one is refused
                // even if it would clash with nothing.
                if (own != null) {
                    return own.equals(prefix) ? null
                            : "the registry records the prefix '" + own + "', not '" + prefix + "'";
                }
                // First claim: the new prefix must not clash with any recorded one, as decided by
                // Names.prefixesClash.
                for (Map.Entry<String, String> other : recorded.entrySet()) {
                    if (Names.prefixesClash(prefix, other.getValue())) {
                        return "its prefix '" + prefix + "' clashes with '" + other.getValue()
                                + "' of plugin '" + other.getKey() + "'";
                    }
                }
                // Written in autocommit, so the claim stands even if the migration later fails.
                runtime.registry().insertPrefix(c, consumer.pluginId(), prefix);
                return null;
            }
        });
        if (problem != null) {
            throw refused(consumer, problem);
        }
        prefixesChecked.add(consumer.pluginId());
    }

    private static ScopeNotReadyException refused(Consumer consumer, String why) {
        return new ScopeNotReadyException(ScopeNotReadyException.Reason.PLUGIN_REFUSED,
                "plugin '" + consumer.pluginId() + "' cannot use the database: " + why);
    }

    /** Runs the migration now (prefix gate and the re-imported data included); failures leave a recorded refusal. */
    void migrate(Consumer consumer, Scope.Kind kind, String siteId, String schema) throws SQLException {
        // The prefix gate and the script series come first, so a refused plugin or a broken series
        // fails before any restored data is touched.
        checkPrefix(consumer);
        List<Shipped> scripts = shipped(consumer, kind);
        Parked source = parked;
        // Restored data is considered only for site scopes with a known site and a configured
        // source. Otherwise the plain script path runs.
        if (kind == Scope.Kind.SITE && siteId != null && source != null) {
            Optional<Integer> version;
            try {
                version = source.version(siteId, consumer);
            } catch (IOException | RuntimeException e) {
                throw recordIssue(schema, consumer, ISSUE_PARKED, 0, ScopeNotReadyException.Reason.PLUGIN_REFUSED,
                        "the data kept for plugin '" + consumer.pluginId()
                                + "' from a restore (deferred/" + consumer.pluginId()
                                + "/ in the site's folder) cannot be read: " + DatabaseRuntime.describe(e)
                                + "; the plugin is refused on this site until it can");
            }
            if (version.isPresent()) {
                // Example: data at version 7 with 5 shipped scripts is refused as NEWER. Data at
                // version 5 or below goes on.
                if (version.get() > scripts.size()) {
                    throw recordIssue(schema, consumer, ISSUE_NEWER, version.get(),
                            ScopeNotReadyException.Reason.NEWER_THAN_INSTALLED,
                            "data kept for plugin '" + consumer.pluginId() + "' from a restore is at version "
                                    + version.get() + ", newer than the " + scripts.size()
                                    + " scripts the installed plugin ships; install that version or later"
                                    + " (the data is kept until then)");
                }
                // Counts rows in any state, so a failed or retry row above the data's version also
                // refuses.
                int recorded = highestRecorded(consumer, schema);
                // Example: data at 3 with rows up to 4 is refused, because script 4 already ran
                // without the data. Rows up to 3, or none at all, go on to load it.
                if (recorded > version.get()) {
                    throw recordIssue(schema, consumer, ISSUE_PARKED, version.get(),
                            ScopeNotReadyException.Reason.PLUGIN_REFUSED,
                            "data kept for plugin '" + consumer.pluginId() + "' from a restore is at version "
                                    + version.get() + ", but its tables in this schema are already at version "
                                    + recorded + "; restore the site's backup again, or remove deferred/"
                                    + consumer.pluginId()
                                    + "/ from the site's folder to go on without that data");
                }
                // The loader closes over the local source and siteId. migrateWithData also marks
                // the key verified on success.
                migrateWithData(consumer, kind, schema, version.get(), s -> source.load(siteId, consumer, s));
                return;
            }
        }
        // No restored data: run whatever the recorded history leaves pending.
        migrateScripts(consumer, schema, scripts);
    }

    /**
     * Migrates the schema up to the data's version, loads the data, then runs the remaining
     * scripts on top of it. Refused when the data is newer than the shipped series.
     */
    public void migrateWithData(Consumer consumer, Scope.Kind kind, String schema, int version, Loader loader)
            throws SQLException {
        // A public entry point that repeats migrate's prefix and version gates, since callers can
        // reach it without going through migrate.
        checkPrefix(consumer);
        List<Shipped> scripts = shipped(consumer, kind);
        if (version > scripts.size()) {
            throw new ScopeNotReadyException(ScopeNotReadyException.Reason.NEWER_THAN_INSTALLED,
                    "the data is at version " + version + " of plugin '" + consumer.pluginId()
                            + "', newer than the installed plugin's " + scripts.size()
                            + "; install that version or later (the data is kept until then)");
        }
        // First pass covers only scripts 1..version, so the data meets the tables in the shape it
        // was taken from. For data at 3 of 5 scripts, this runs whatever of 1..3 is still pending.
        migrateScripts(consumer, schema, scripts.subList(0, version));
        try {
            loader.load(schema);
        } catch (IOException e) {
            // Converted so run() handles it together with driver errors. The message keeps the IO
            // cause.
            throw new SQLException("loading the data failed: " + e.getMessage(), e);
        }
        // Second pass with the full series. Rows for 1..version now read applied, so only the
        // later scripts run on top of the data.
        migrateScripts(consumer, schema, scripts);
        verified.add(key(schema, consumer.pluginId()));
    }

    /** The highest version recorded for the plugin in the schema, in any state, 0 if none. */
    private int highestRecorded(Consumer consumer, String schema) throws SQLException {
        // A connection of its own in autocommit, closed at once. The read is independent of any
        // migration transaction.
        try (Connection c = runtime.setupConnection()) {
            c.setAutoCommit(true);
            // Any state counts here, unlike appliedVersion, which counts applied rows only.
            return readApplied(c, schema, consumer.pluginId()).keySet().stream()
                    .mapToInt(Integer::intValue).max().orElse(0);
        }
    }

    /** Logs and records an issue decided outside the migration loop, and returns the refusal to throw. */
    private ScopeNotReadyException recordIssue(String schema, Consumer consumer, String state, int version,
                                               ScopeNotReadyException.Reason reason, String message) throws SQLException {
        // Uses a fresh autocommit connection and statement 0, since these issues are decided
        // before any script runs.
        log.warn("database: plugin '{}' in schema '{}': {}", consumer.pluginId(), schema, message);
        try (Connection c = runtime.setupConnection()) {
            c.setAutoCommit(true);
            return issue(c, schema, consumer, state, version, 0, reason, message);
        }
    }

    /**
     * Runs the pending scripts under the migration lock, in one transaction where the engine's DDL
     * is transactional and statement by statement otherwise.
     */
    private void migrateScripts(Consumer consumer, String schema, List<Shipped> scripts) throws SQLException {
        // One lock name per schema: the check for objects outside a plugin's prefix looks at the
        // whole schema, so plugins migrating one schema wait on each other. Different schemas do
        // not.
        String lockKey = "migrate:" + schema;
        try (Connection c = runtime.setupConnection()) {
            try {
                // The engine decides: transactional DDL makes the run all-or-nothing, otherwise
                // progress is tracked per statement.
                if (runtime.engine().transactionalDdl()) {
                    migrateInTransaction(c, consumer, schema, scripts, lockKey);
                } else {
                    migrateStepwise(c, consumer, schema, scripts, lockKey);
                }
            } finally {
                // Restores autocommit before the connection is closed, whichever path ran or
                // failed.
                c.setAutoCommit(true);
            }
        } catch (Locks.LockTimeoutException e) {
            // run() does not remember PREPARING, so the next ensure tries the lock again.
            throw new ScopeNotReadyException(ScopeNotReadyException.Reason.PREPARING,
                    "another node is migrating; try again shortly");
        }
    }

    /**
     * Transactional-DDL engines: the whole run is one transaction, and a failed script rolls back
     * everything the run did; the scripts undone with it are recorded as failed.
     */
    private void migrateInTransaction(Connection c, Consumer consumer, String schema, List<Shipped> scripts,
                                      String lockKey) throws SQLException {
        Engine engine = runtime.engine();
        // Autocommit goes off before the lock and every read, so the whole run, history rows
        // included, sits in one transaction.
        c.setAutoCommit(false);
        boolean committed = false;
        try {
            // Unlike migrateStepwise, this path never calls migrationUnlock.
            if (!engine.migrationLock(c, lockKey, LOCK_WAIT)) {
                throw new Locks.LockTimeoutException(lockKey);
            }
            // Binds after the lock. stillBound later checks that each statement left this binding
            // in place.
            engine.bind(c, schema, DatabaseRuntime.LONG_TIMEOUT);
            Map<Integer, Applied> applied = readApplied(c, schema, consumer.pluginId());
            List<Shipped> pending = pending(c, consumer, schema, scripts, applied);
            // Nothing pending: commit the empty transaction and clear any stale issue, for example
            // after a recover that marked everything applied.
            if (pending.isEmpty()) {
                c.commit();
                committed = true;
                clearIssue(c, schema, consumer);
                return;
            }
            // Snapshot of the schema's objects before any script. foreign() compares it once, at
            // the end of the run.
            Set<Engine.DbObject> before = engine.ownedObjects(c, schema);
            for (int k = 0; k < pending.size(); k++) {
                Shipped script = pending.get(k);
                // Only retry rows can be found here, since pending() returns shipped versions that
                // have no row or a retry row.
                if (applied.containsKey(script.version())) {
                    // the row of an earlier attempt is replaced by the one written once the whole
                    // script has run again
                    deleteRow(c, schema, consumer.pluginId(), script.version());
                }
                for (int i = 0; i < script.statements().size(); i++) {
                    try {
                        // A retried script runs from its first statement on this path, and
                        // last_ok_statement plays no part, because a failed attempt was rolled
                        // back whole.
                        Jdbc.execute(c, script.statements().get(i));
                    } catch (SQLException e) {
                        // Rolls back first, then records in autocommit. The earlier scripts of
                        // this run become failed rows, and fail() records this one. Example:
                        // pending 3, 4, 5 failing in 5 leaves 3, 4 and 5 failed, and the message
                        // lists 3 and 4 as to run again.
                        c.rollback();
                        markRolledBack(c, schema, consumer, pending.subList(0, k));
                        throw fail(c, schema, consumer, script, i, "statement " + (i + 1) + " failed: "
                                + DatabaseRuntime.describe(e) + rolledBackNote(pending.subList(0, k)));
                    }
                    // A statement that moves the connection off the schema fails the script with
                    // the same rollback and records as a failed statement.
                    if (!engine.stillBound(c, schema)) {
                        c.rollback();
                        markRolledBack(c, schema, consumer, pending.subList(0, k));
                        throw fail(c, schema, consumer, script, i,
                                "statement " + (i + 1) + " moved the connection to another schema" + rolledBackNote(
                                        pending.subList(0, k)));
                    }
                }
                // The row is written inside the transaction, so it commits or rolls back together
                // with the script's own changes.
                insertRow(c, schema, consumer.pluginId(), script, APPLIED, script.statements().size());
            }
            // Objects outside the prefix are checked once for the whole run, since one transaction
            // cannot tell which script made them. Any created or removed one rolls everything
            // back.
            List<String> foreign = foreign(before, engine.ownedObjects(c, schema), consumer.prefix());
            if (!foreign.isEmpty()) {
                c.rollback();
                // The last pending script takes the blame and the others are recorded as rolled
                // back. Example: pending 2, 3 with a foreign table fails 3 at statement 1 and
                // marks 2 failed.
                Shipped last = pending.get(pending.size() - 1);
                markRolledBack(c, schema, consumer, pending.subList(0, pending.size() - 1));
                throw fail(c, schema, consumer, last, 0, "the scripts touch objects outside the prefix '"
                        + consumer.prefix() + "': " + String.join(", ", foreign)
                        + rolledBackNote(pending.subList(0, pending.size() - 1)));
            }
            // The commit comes before the issue is cleared, so a failed commit leaves the issue
            // standing.
            c.commit();
            committed = true;
            log.info("database: plugin '{}' in schema '{}' is at version {}", consumer.pluginId(), schema, scripts.size());
            clearIssue(c, schema, consumer);
        } finally {
            // Any exit without a commit rolls back again, including thrown refusals and a lock
            // timeout. An error from that rollback is dropped, so the original exception
            // propagates.
            if (!committed) {
                try {
                    c.rollback();
                } catch (SQLException ignored) {
                }
            }
        }
    }

    /**
     * Engines without transactional DDL: each statement commits on its own, and the script's row
     * records after each one how far it got, so a retry resumes there.
     */
    private void migrateStepwise(Connection c, Consumer consumer, String schema, List<Shipped> scripts,
                                 String lockKey) throws SQLException {
        Engine engine = runtime.engine();
        // Every statement and every row write commits on its own, so the row states are the only
        // record of progress.
        c.setAutoCommit(true);
        engine.bind(c, schema, DatabaseRuntime.LONG_TIMEOUT);
        // From here on, the finally block always tries migrationUnlock.
        if (!engine.migrationLock(c, lockKey, LOCK_WAIT)) {
            throw new Locks.LockTimeoutException(lockKey);
        }
        try {
            Map<Integer, Applied> applied = readApplied(c, schema, consumer.pluginId());
            List<Shipped> pending = pending(c, consumer, schema, scripts, applied);
            if (pending.isEmpty()) {
                clearIssue(c, schema, consumer);
                return;
            }
            Set<Engine.DbObject> current = engine.ownedObjects(c, schema);
            // Baseline of tables already on a wrong engine. Only tables added to it during this
            // run are dropped and refused.
            Set<String> wrongEngine = new LinkedHashSet<>(engine.tablesWithWrongEngine(c, schema));
            for (Shipped script : pending) {
                Applied row = applied.get(script.version());
                // A retried script resumes at its last finished statement; a new one starts at 0.
                // Example: a 6-statement script that failed at its 4th statement has
                // last_ok_statement 3, so the retry starts at index 3.
                int start = row != null && RETRY.equals(row.state()) ? row.lastOk() : 0;
                // The row reads failed before the first statement runs. A crash in mid-script
                // therefore leaves a failed row that blocks until recover.
                if (row == null) {
                    insertRow(c, schema, consumer.pluginId(), script, FAILED, 0);
                } else {
                    setState(c, schema, consumer.pluginId(), script.version(), FAILED);
                }
                for (int i = start; i < script.statements().size(); i++) {
                    try {
                        Jdbc.execute(c, script.statements().get(i));
                    } catch (SQLException e) {
                        // fail() records last_ok_statement = i, which a later RETRY resumes from.
                        throw fail(c, schema, consumer, script, i,
                                "statement " + (i + 1) + " failed: " + DatabaseRuntime.describe(e));
                    }
                    if (!engine.stillBound(c, schema)) {
                        // Rebinds before recording, so the row writes and the unlock run with the
                        // schema bound again.
                        engine.bind(c, schema, DatabaseRuntime.LONG_TIMEOUT);
                        throw fail(c, schema, consumer, script, i,
                                "statement " + (i + 1) + " moved the connection to another database");
                    }
                    // Diffs against the objects seen after the previous good statement, so each
                    // offending object is blamed on the statement that made it.
                    Set<Engine.DbObject> after = engine.ownedObjects(c, schema);
                    List<Engine.DbObject> added = new ArrayList<>();
                    for (Engine.DbObject o : after) {
                        if (!current.contains(o) && !o.name().startsWith(consumer.prefix())) {
                            added.add(o);
                        }
                    }
                    List<String> removed = new ArrayList<>();
                    for (Engine.DbObject o : current) {
                        if (!after.contains(o) && !o.name().startsWith(consumer.prefix())) {
                            removed.add(o.kind() + " " + o.name());
                        }
                    }
                    List<String> newWrongEngine = new ArrayList<>();
                    for (String t : engine.tablesWithWrongEngine(c, schema)) {
                        if (!wrongEngine.contains(t)) {
                            newWrongEngine.add(t);
                        }
                    }
                    // Created objects and wrong-engine tables are dropped again. Removed objects
                    // cannot be brought back and are only reported.
                    if (!added.isEmpty() || !removed.isEmpty() || !newWrongEngine.isEmpty()) {
                        // drop what was created outside the prefix or with the wrong engine,
                        // then fail like a broken statement
                        for (Engine.DbObject o : added) {
                            engine.dropObject(c, schema, o);
                        }
                        for (String t : newWrongEngine) {
                            engine.dropObject(c, schema, new Engine.DbObject("table", t, null));
                        }
                        StringBuilder why = new StringBuilder("statement " + (i + 1));
                        if (!added.isEmpty()) {
                            why.append(" created objects outside the prefix '").append(consumer.prefix())
                                    .append("' (dropped again): ").append(names(added));
                        }
                        if (!removed.isEmpty()) {
                            why.append(" removed objects outside the prefix: ").append(String.join(", ", removed));
                        }
                        if (!newWrongEngine.isEmpty()) {
                            why.append(" created tables that are not InnoDB (dropped again): ")
                                    .append(String.join(", ", newWrongEngine));
                        }
                        throw fail(c, schema, consumer, script, i, why.toString());
                    }
                    // The baseline moves only after a statement has passed every check.
                    current = after;
                    // Progress is saved after each statement, so last_ok_statement counts finished
                    // statements and a retry skips exactly those.
                    setLastOk(c, schema, consumer.pluginId(), script.version(), i + 1);
                }
                // Marking the row applied also stamps applied_at, through setState.
                setState(c, schema, consumer.pluginId(), script.version(), APPLIED);
            }
            log.info("database: plugin '{}' in schema '{}' is at version {}", consumer.pluginId(), schema, scripts.size());
            clearIssue(c, schema, consumer);
        } finally {
            try {
                engine.migrationUnlock(c, lockKey);
            } catch (SQLException e) {
                // the connection may still hold the lock; take it out of circulation instead of returning it
                runtime.evictSetup(c);
            }
        }
    }

    /** Checks the recorded history against the shipped series and returns the scripts still to run. */
    private List<Shipped> pending(Connection c, Consumer consumer, String schema, List<Shipped> scripts,
                                  Map<Integer, Applied> applied) throws SQLException {
        int highest = 0;
        // Any row above the shipped count, in any state, is refused as NEWER. This check runs
        // first so that later lookups by version - 1 stay inside the series.
        for (Applied a : applied.values()) {
            if (a.version() > scripts.size()) {
                throw issue(c, schema, consumer, ISSUE_NEWER, a.version(), 0, ScopeNotReadyException.Reason.NEWER_THAN_INSTALLED,
                        "the schema is at version " + a.version() + " of plugin '" + consumer.pluginId()
                                + "', newer than the " + scripts.size()
                                + " scripts the installed plugin ships; install that version or later");
            }
        }
        // only rows still marked failed block; rows marked for retry run again below. The latest
        // failure is reported, with the earlier failed scripts listed as to run again
        List<Applied> failed = applied.values().stream().filter(r -> FAILED.equals(r.state()))
                .sorted(Comparator.comparingInt(Applied::version)).toList();
        // Failed rows block before any checksum is compared.
        if (!failed.isEmpty()) {
            // worst is the highest failed version. Example: failed rows 3, 4, 5 report 5, with 3
            // and 4 named as to run again.
            Applied worst = failed.get(failed.size() - 1);
            Optional<Registry.Issue> recorded = runtime.registry().issue(c, schema, consumer.pluginId());
            // When the same failure is already recorded, its stored detail is rethrown, keeping
            // the original statement error instead of overwriting it with the generic text below.
            if (recorded.isPresent() && ISSUE_FAILED.equals(recorded.get().state())
                    && recorded.get().version() == worst.version()) {
                throw new ScopeNotReadyException(ScopeNotReadyException.Reason.MIGRATION_FAILED, recorded.get().detail());
            }
            // Maps failed rows to shipped scripts by version - 1. This is in range because every
            // row was bounded above.
            List<Shipped> undone = failed.subList(0, failed.size() - 1).stream()
                    .map(r -> scripts.get(r.version() - 1)).toList();
            // Statements are reported 1-based: last_ok_statement 3 is reported as statement 4.
            throw issue(c, schema, consumer, ISSUE_FAILED, worst.version(), worst.lastOk() + 1,
                    ScopeNotReadyException.Reason.MIGRATION_FAILED, "script " + scripts.get(worst.version() - 1).name()
                            + " of plugin '" + consumer.pluginId() + "' failed at statement " + (worst.lastOk() + 1)
                            + rolledBackNote(undone) + "; retry it or mark it applied on the database screen");
        }
        // Only applied rows are compared, so a retry row's recorded checksum is not checked before
        // it runs again.
        for (Applied a : applied.values()) {
            Shipped s = scripts.get(a.version() - 1);
            if (APPLIED.equals(a.state()) && !a.checksum().equals(s.checksum())) {
                throw issue(c, schema, consumer, ISSUE_CHECKSUM, a.version(), 0, ScopeNotReadyException.Reason.CHECKSUM_MISMATCH,
                        "script " + s.name() + " of plugin '" + consumer.pluginId()
                                + "' changed after it was applied; released scripts must not change. Accept the shipped"
                                + " checksum on the database screen once the change is understood");
            }
            // highest counts applied rows only, so a retry row does not raise it.
            if (APPLIED.equals(a.state())) {
                highest = Math.max(highest, a.version());
            }
        }
        for (Shipped s : scripts) {
            // A shipped version below the highest applied one with no row is a gap. pending runs
            // only versions above highest, so it would never run. Example: applied rows 1 and 3
            // out of 4 make version 2 a gap.
            if (s.version() < highest && !applied.containsKey(s.version())) {
                throw issue(c, schema, consumer, ISSUE_FAILED, s.version(), 0, ScopeNotReadyException.Reason.MIGRATION_FAILED,
                        "script " + s.name() + " of plugin '" + consumer.pluginId()
                                + "' was never applied, but a later one was; apply it by hand and then use Mark applied"
                                + " (Retry cannot run it), or restore the schema");
            }
        }
        List<Shipped> pending = new ArrayList<>();
        for (Shipped s : scripts) {
            Applied a = applied.get(s.version());
            // A retry row at or below highest is neither run here nor refused as a gap.
            if (s.version() > highest && (a == null || RETRY.equals(a.state()))) {
                pending.add(s);
            }
        }
        return pending;
    }

    /**
     * Formats objects as kind and name, comma-joined, for refusal messages.
     */
    private static String names(List<Engine.DbObject> objects) {
        List<String> out = new ArrayList<>();
        for (Engine.DbObject o : objects) {
            out.add(o.kind() + " " + o.name());
        }
        return String.join(", ", out);
    }

    /** The objects outside the prefix that were created or removed between the two snapshots. */
    static List<String> foreign(Set<Engine.DbObject> before, Set<Engine.DbObject> after, String prefix) {
        // Relies on DbObject equality for set membership. Example: before {t_a}, after {t_a,
        // cache}, prefix t_ gives [created table cache] when cache's kind is table.
        List<String> out = new ArrayList<>();
        for (Engine.DbObject o : after) {
            if (!before.contains(o) && !o.name().startsWith(prefix)) {
                out.add("created " + o.kind() + " " + o.name());
            }
        }
        for (Engine.DbObject o : before) {
            if (!after.contains(o) && !o.name().startsWith(prefix)) {
                out.add("removed " + o.kind() + " " + o.name());
            }
        }
        return out;
    }

    /** After a rollback, records each undone script as failed with no finished statements. */
    private void markRolledBack(Connection c, String schema, Consumer consumer, List<Shipped> undone) throws SQLException {
        // An empty list means nothing besides the failing script was undone, and fail() records
        // that one.
        if (undone.isEmpty()) {
            return;
        }
        // Switches to autocommit after the rollback so these rows persist. The caller's mode is
        // restored afterwards.
        boolean auto = c.getAutoCommit();
        c.setAutoCommit(true);
        Map<Integer, Applied> rows = readApplied(c, schema, consumer.pluginId());
        for (Shipped s : undone) {
            // A row exists here only for a retry script whose deletion the rollback undid.
            // Otherwise the rolled-back insert left no row, so one is written.
            if (rows.containsKey(s.version())) {
                // the rollback took the statements the existing row counts as finished
                setState(c, schema, consumer.pluginId(), s.version(), FAILED);
                setLastOk(c, schema, consumer.pluginId(), s.version(), 0);
            } else {
                insertRow(c, schema, consumer.pluginId(), s, FAILED, 0);
            }
        }
        c.setAutoCommit(auto);
    }

    /**
     * Empty when nothing else was undone; otherwise appended to the refusal message.
     */
    private static String rolledBackNote(List<Shipped> undone) {
        return undone.isEmpty() ? "" : "; rolled back with it, and to run again: "
                + undone.stream().map(Shipped::name).collect(Collectors.joining(", "));
    }

    /** Records the failing script, writes the issue, and returns the refusal to throw. */
    private ScopeNotReadyException fail(Connection c, String schema, Consumer consumer, Shipped script,
                                        int statement, String why) throws SQLException {
        // written in autocommit so the record is kept whatever happens to an open transaction
        boolean auto = c.getAutoCommit();
        c.setAutoCommit(true);
        // Updates a retry row or an earlier stepwise row, or else inserts a new failed row. In
        // both cases last_ok_statement becomes the 0-based index of the failing statement.
        if (readApplied(c, schema, consumer.pluginId()).containsKey(script.version())) {
            setState(c, schema, consumer.pluginId(), script.version(), FAILED);
            setLastOk(c, schema, consumer.pluginId(), script.version(), statement);
        } else {
            insertRow(c, schema, consumer.pluginId(), script, FAILED, statement);
        }
        // Restores the caller's mode. If that mode is a transaction, issue() rolls back again
        // before writing the registry.
        c.setAutoCommit(auto);
        log.warn("database: plugin '{}' in schema '{}': script {} {}", consumer.pluginId(), schema, script.name(), why);
        // The issue's statement number is 1-based, hence statement + 1.
        return issue(c, schema, consumer, ISSUE_FAILED, script.version(), statement + 1,
                ScopeNotReadyException.Reason.MIGRATION_FAILED, "script " + script.name()
                        + " of plugin '" + consumer.pluginId() + "' failed: " + why);
    }

    /**
     * Writes the issue to the registry and returns the refusal to throw. An open transaction is
     * rolled back first and the issue written in autocommit.
     */
    private ScopeNotReadyException issue(Connection c, String schema, Consumer consumer, String state, int version,
                                         int statement, ScopeNotReadyException.Reason reason,
                                         String message) throws SQLException {
        // Rolling back discards any uncommitted migration work, so the registry write commits on
        // its own.
        boolean auto = c.getAutoCommit();
        if (!auto) {
            c.rollback();
            c.setAutoCommit(true);
        }
        // Written on the caller's connection, so the issue stands even though the refusal is
        // thrown right after.
        runtime.registry().putIssue(c, schema, consumer.pluginId(), state, version, statement, message);
        c.setAutoCommit(auto);
        return new ScopeNotReadyException(reason, message);
    }

    /**
     * On the run's own connection, in autocommit, called only after a run has committed or found
     * nothing pending: asking the setup pool for a second connection while holding the first
     * would let two runs at once wait on each other.
     */
    private void clearIssue(Connection c, String schema, Consumer consumer) throws SQLException {
        c.setAutoCommit(true);
        runtime.registry().clearIssue(c, schema, consumer.pluginId());
    }

    private String table(String schema) {
        // Qualified with the engine-quoted schema, so the history comes from that schema whatever
        // the connection is bound to.
        return runtime.engine().quote(schema) + ".rw_migrations";
    }

    /**
     * Keyed by version in ascending order, kept by ORDER BY and the LinkedHashMap. Empty when the
     * plugin has no rows. The plugin id goes in as a bind parameter.
     */
    Map<Integer, Applied> readApplied(Connection c, String schema, String pluginId) throws SQLException {
        Map<Integer, Applied> rows = new LinkedHashMap<>();
        try (PreparedStatement ps = c.prepareStatement("SELECT version, name, checksum, state, last_ok_statement FROM "
                + table(schema) + " WHERE plugin_id = ? ORDER BY version")) {
            ps.setString(1, pluginId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    rows.put(rs.getInt(1), new Applied(rs.getInt(1), rs.getString(2),
                            rs.getString(3), rs.getString(4), rs.getInt(5)));
                }
            }
        }
        return rows;
    }

    private void insertRow(Connection c, String schema, String pluginId, Shipped script, String state,
                           int lastOk) throws SQLException {
        // applied_at gets the engine's current time only for applied rows and is NULL otherwise.
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + table(schema)
                + " (plugin_id, version, name, checksum, state, last_ok_statement, applied_at) VALUES"
                + " (?, ?, ?, ?, ?, ?, " + (APPLIED.equals(state) ? runtime.engine().nowSql() : "NULL") + ")")) {
            ps.setString(1, pluginId);
            ps.setInt(2, script.version());
            ps.setString(3, script.name());
            ps.setString(4, script.checksum());
            ps.setString(5, state);
            ps.setInt(6, lastOk);
            ps.executeUpdate();
        }
    }

    private void setState(Connection c, String schema, String pluginId, int version, String state) throws SQLException {
        // applied_at is restamped for APPLIED and otherwise kept by assigning the column to
        // itself.
        try (PreparedStatement ps = c.prepareStatement("UPDATE " + table(schema)
                + " SET state = ?, applied_at = " + (APPLIED.equals(state) ? runtime.engine().nowSql() : "applied_at")
                + " WHERE plugin_id = ? AND version = ?")) {
            ps.setString(1, state);
            ps.setString(2, pluginId);
            ps.setInt(3, version);
            ps.executeUpdate();
        }
    }

    private void setLastOk(Connection c, String schema, String pluginId, int version, int lastOk) throws SQLException {
        // last_ok_statement counts the script's finished statements, 0 meaning none.
        try (PreparedStatement ps = c.prepareStatement("UPDATE " + table(schema)
                + " SET last_ok_statement = ? WHERE plugin_id = ? AND version = ?")) {
            ps.setInt(1, lastOk);
            ps.setString(2, pluginId);
            ps.setInt(3, version);
            ps.executeUpdate();
        }
    }

    private void deleteRow(Connection c, String schema, String pluginId, int version) throws SQLException {
        // Called only on the transactional path, where the delete rolls back with the run if the
        // script fails.
        try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + table(schema)
                + " WHERE plugin_id = ? AND version = ?")) {
            ps.setString(1, pluginId);
            ps.setInt(2, version);
            ps.executeUpdate();
        }
    }

    /** The highest version recorded as applied, 0 if none. */
    int appliedVersion(Connection c, String schema, String pluginId) throws SQLException {
        // Ignores failed and retry rows, unlike highestRecorded.
        int highest = 0;
        for (Applied a : readApplied(c, schema, pluginId).values()) {
            if (APPLIED.equals(a.state())) {
                highest = Math.max(highest, a.version());
            }
        }
        return highest;
    }

    /** The database screen's three acknowledgments. */
    public enum Recovery {
        /** Run the failed scripts again, from their finished statements where recorded. */
        RETRY,
        /** Record the failed or retried scripts as applied. */
        MARK_APPLIED,
        /** Accept the shipped checksum of scripts changed after they were applied. */
        ACCEPT_CHECKSUM
    }

    /**
     * The screen's acknowledgment: flips the recorded rows and clears the recorded issue and the
     * in-memory state, so the next call migrates from the recorded truth.
     */
    public void recover(Consumer consumer, Scope.Kind kind, String schema, Recovery action) throws SQLException {
        // The shipped series supplies ACCEPT_CHECKSUM's new values and MARK_APPLIED's gap filling.
        List<Shipped> scripts = shipped(consumer, kind);
        try (Connection c = runtime.setupConnection()) {
            // Each row change commits on its own. No migration lock is taken here.
            c.setAutoCommit(true);
            Map<Integer, Applied> applied = readApplied(c, schema, consumer.pluginId());
            for (Applied a : applied.values()) {
                switch (action) {
                    case RETRY -> {
                        // Only failed rows flip. A stepwise engine then resumes the script from
                        // last_ok_statement; a transactional one reruns it whole.
                        if (FAILED.equals(a.state())) {
                            setState(c, schema, consumer.pluginId(), a.version(), RETRY);
                        }
                    }
                    case MARK_APPLIED -> {
                        // Failed and retry rows become applied with applied_at stamped.
                        // last_ok_statement is left as recorded.
                        if (!FAILED.equals(a.state()) && !RETRY.equals(a.state())) {
                            continue;
                        }
                        setState(c, schema, consumer.pluginId(), a.version(), APPLIED);
                    }
                    case ACCEPT_CHECKSUM -> {
                        // Rows beyond the shipped series are skipped, since no shipped checksum
                        // exists for them.
                        if (APPLIED.equals(a.state()) && a.version() <= scripts.size()) {
                            try (PreparedStatement ps = c.prepareStatement("UPDATE " + table(schema)
                                    + " SET checksum = ? WHERE plugin_id = ? AND version = ?")) {
                                ps.setString(1, scripts.get(a.version() - 1).checksum());
                                ps.setString(2, consumer.pluginId());
                                ps.setInt(3, a.version());
                                ps.executeUpdate();
                            }
                        }
                    }
                    default -> throw new IllegalArgumentException("unknown action " + action);
                }
            }
            // Fills gaps after marking. Example: rows 1 applied and 3 failed, with 4 shipped,
            // become 1 and 3 applied plus a new applied row for 2, so pending() finds no gap.
            if (action == Recovery.MARK_APPLIED) {
                Map<Integer, Applied> now = readApplied(c, schema, consumer.pluginId());
                int highest = now.values().stream().filter(r -> APPLIED.equals(r.state()))
                        .mapToInt(Applied::version).max().orElse(0);
                for (Shipped s : scripts) {
                    if (s.version() < highest && !now.containsKey(s.version())) {
                        // an unrecorded script below the highest applied one is taken as applied by hand
                        insertRow(c, schema, consumer.pluginId(), s, APPLIED, s.statements().size());
                    }
                }
            }
            // Cleared for every action. The next run writes a new issue if the rows still block.
            runtime.registry().clearIssue(c, schema, consumer.pluginId());
        }
        // In-memory state is dropped only after the database changes, so the next ensure reruns
        // pending() from the rows. A run already in flight is not touched.
        String key = key(schema, consumer.pluginId());
        failures.remove(key);
        verified.remove(key);
    }
}
