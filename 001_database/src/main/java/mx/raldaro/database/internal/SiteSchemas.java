package mx.raldaro.database.internal;

import java.io.IOException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.Duration;
import java.time.Instant;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import mx.raldaro.database.spi.DatabaseUnavailableException;
import mx.raldaro.database.spi.ScopeNotReadyException;
import mx.raldaro.runway.spi.service.PluginSiteFiles;
import mx.raldaro.runway.spi.service.Sites;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The mapping from site ids to schemas: which schema holds a site's
 * data.
 *
 * <p>The database records the mapping in its registry
 * ({@link Registry}). The site's own folder carries a token in a
 * plugin-owned file; a mapping is used only while the folder's token
 * names it. A folder without a matching token is either adopted
 * (a restored folder or an adopt marker), waited for (an absent
 * folder), or its mapping is retired and a fresh schema allocated.</p>
 *
 * <p>Registry rows are inserted before a schema is created and a
 * mapping is removed before its schema is dropped; the state columns
 * let the reconcile sweep finish or clean up whatever a failed step
 * left. An unreadable folder is never decided either way: its data is
 * left alone.</p>
 */
public final class SiteSchemas {
    private static final Logger log = LoggerFactory.getLogger(SiteSchemas.class);

    /** The plugin-owned file that carries the token. */
    public static final String TOKEN_FILE = "schema.yml";

    /** The two marker lines a site folder may carry. */
    static final String ADOPT_LINE = "adopt: live";
    static final String FRESH_LINE = "fresh: new site";

    /** How long a first access waits for a live site's prepare before failing. */
    static final Duration PREPARE_WAIT = Duration.ofSeconds(10);
    /** How long a deletion waits for a short in-flight prepare before finishing later. */
    static final Duration DROP_WAIT = Duration.ofSeconds(60);

    /** Grace period before a retired schema is dropped. */
    static final Duration RETIRED_GRACE = Duration.ofMinutes(10);

    // The schema states of the registry.
    static final String CREATING = "creating";
    static final String LIVE = "live";
    static final String STAGING = "staging";
    static final String RETIRED = "retired";
    static final String DROPPING = "dropping";

    private static final SecureRandom RANDOM = new SecureRandom();

    private final DatabaseRuntime runtime;
    private final PluginSiteFiles files;
    private final Sites sites;
    private final Map<String, String> cache = new ConcurrentHashMap<>();
    /** Counts evictions; a mapping read before one is not cached after it. */
    private final AtomicLong evictions = new AtomicLong();

    /** Live mappings whose plugin folder was absent in the previous sweep. */
    private final Set<String> absentLastSweep = ConcurrentHashMap.newKeySet();

    /** Runs after the sweep's snapshot read and before its rows are processed. */
    volatile Runnable afterSweepSnapshot = () -> {};

    public SiteSchemas(DatabaseRuntime runtime, PluginSiteFiles files, Sites sites) {
        this.runtime = runtime;
        this.files = files;
        this.sites = sites;
    }

    /**
     * The schema of {@code siteId}, creating and recording it when
     * this is the first access.
     */
    public String resolve(String siteId) {
        String cached = cache.get(siteId);
        if (cached != null) return cached;
        long seen = evictions.get();
        Folder folder = folderOrUnavailable(siteId);
        Optional<Registry.SiteRow> row;
        try (Connection c = runtime.borrow()) {
            row = runtime.registry().site(c, siteId);
        } catch (SQLException e) {
            if (DatabaseRuntime.isConnectionFailure(e)) runtime.markOutage(e);
            throw new DatabaseUnavailableException("the database is not reachable", e);
        }
        if (row.isPresent() && LIVE.equals(row.get().state())
                && folder.names(row.get())) {
            cache.compute(siteId, (id, old) -> evictions.get() == seen ? row.get().schema() : old);
            return row.get().schema();
        }
        return allocate(siteId, seen);
    }

    /** Drops the cached mapping of {@code siteId}. */
    public void evict(String siteId) {
        evictions.incrementAndGet();
        cache.remove(siteId);
    }

    /** Drops every cached mapping. */
    void evictAll() {
        evictions.incrementAndGet();
        cache.clear();
    }

    /** The first-access work, under the per-site lock, on a setup connection. */
    private String allocate(String siteId, long seen) {
        try {
            String schema = runtime.locks().site(siteId, PREPARE_WAIT,
                    () -> allocateLocked(siteId));
            cache.compute(siteId, (id, old) -> evictions.get() == seen ? schema : old);
            return schema;
        } catch (Locks.LockTimeoutException e) {
            throw new ScopeNotReadyException(ScopeNotReadyException.Reason.PREPARING,
                    "site data is being prepared; try again shortly");
        } catch (SQLException e) {
            if (DatabaseRuntime.isConnectionFailure(e)) runtime.markOutage(e);
            throw new DatabaseUnavailableException("the site's schema could not be prepared: "
                    + DatabaseRuntime.describe(e), e);
        } catch (UnreadableFolderException e) {
            throw unavailable(e);
        }
    }

    private String allocateLocked(String siteId) throws SQLException {
        Registry registry = runtime.registry();
        Engine engine = runtime.engine();
        String ns = runtime.config().namespace();
        try (Connection c = runtime.setupConnection()) {
            c.setAutoCommit(true);
            Folder folder = folder(siteId);
            Optional<Registry.SiteRow> row = registry.site(c, siteId);
 
            // a mapping the folder names: use it, finishing a creation if needed
            if (row.isPresent() && folder.names(row.get())) {
                Registry.SiteRow r = row.get();
                if (LIVE.equals(r.state())) return r.schema();
                if (CREATING.equals(r.state())) {
                    create(c, siteId, r.schema());
                    return r.schema();
                }
            }

            // a live mapping and a restored or adopt-marked folder: adopt it
            if (row.isPresent() && LIVE.equals(row.get().state()) && folder.adoptable()) {
                adopt(siteId, row.get(), folder);
                return row.get().schema();
            }
            // a live mapping and no folder file yet: wait rather than decide now
            if (row.isPresent() && LIVE.equals(row.get().state())
                    && folder.state() == FolderState.ABSENT) {
                throw new ScopeNotReadyException(ScopeNotReadyException.Reason.PREPARING,
                        "site data is being prepared; try again shortly");
            }

            // fresh schema: only when the site object exists
            if (sites.find(siteId).isEmpty()) {
                throw new IllegalArgumentException("no site with id " + siteId);
            }
            String fresh = newToken();
            long generation = registry.nextGeneration(c);
            String schema = Names.requireOwnSchema(ns,
                    Names.siteSchema(ns, siteId, generation, engine.identifierMax()),
                    engine.identifierMax());

            // the registry changes share one transaction
            c.setAutoCommit(false);
            try {
                if (row.isPresent()) {
                    // an earlier site's mapping for the same id: retire it
                    log.info("database: site '{}' has a schema '{}' from an earlier site with the"
                            + " same id; retiring it", siteId, row.get().schema());
                    registry.deleteSite(c, siteId);
                    registry.schemaState(c, row.get().schema(), RETIRED);
                }
                registry.insertSchema(c, schema, siteId, generation, CREATING);
                registry.putSite(c, siteId, schema, fresh, generation, CREATING);
                c.commit();
            } catch (SQLException | RuntimeException e) {
                c.rollback();
                throw e; // reconciliation settles what the failed step left
            } finally {
                c.setAutoCommit(true);
            }
            writeToken(siteId, fresh);
            create(c, siteId, schema);
            log.info("database: site '{}' now keeps its data in schema '{}'", siteId, schema);
            return schema;
        }
    }

    /**
     * Creates the schema, applies the engine objects, and switches
     * both state columns in one transaction. The state transition is
     * the completion point: a failure keeps the creating row for the
     * sweep.
     */
    private void create(Connection c, String siteId, String schema) throws SQLException {
        Engine engine = runtime.engine();
        Names.requireOwnSchema(runtime.config().namespace(), schema,
                engine.identifierMax());
        engine.createSchema(c, schema, runtime.config().collation());
        Jdbc.execute(c, engine.migrationsDdl(schema));
        c.setAutoCommit(false);
        try {
            runtime.registry().schemaState(c, schema, LIVE);
            runtime.registry().siteState(c, siteId, schema, LIVE);
            c.commit();
        } catch (SQLException | RuntimeException e) {
            c.rollback();
            throw e;
        } finally {
            c.setAutoCommit(true);
        }
    }

    /**
     * Removes a site's mapping, marks its schema retired, and evicts
     * the cached schema. The caller owns {@code c}; its auto-commit
     * setting is restored afterwards. The schema stays until the
     * retired grace period has passed.
     */
    void retire(Connection c, String siteId, String schema) throws SQLException {
        boolean auto = c.getAutoCommit();
        c.setAutoCommit(false);
        try {
            runtime.registry().deleteSite(c, siteId);
            runtime.registry().schemaState(c, schema, RETIRED);
            c.commit();
        } catch (SQLException | RuntimeException e) {
            c.rollback();
            throw e;
        } finally {
            c.setAutoCommit(auto);
        }
        evict(siteId);
    }

    /**
     * Creates the staging schema for an import: registered as
     * {@code staging} first, then created with objects, and returned.
     * Nothing maps it yet, so abandoning it is a drop.
     */
    String createStaging(String siteId) throws SQLException {
        Engine engine = runtime.engine();
        String ns = runtime.config().namespace();
        try (Connection c = runtime.setupConnection()) {
            c.setAutoCommit(true);
            long generation = runtime.registry().nextGeneration(c);
            String schema = Names.requireOwnSchema(ns,
                    Names.siteSchema(ns, siteId, generation, engine.identifierMax()),
                    engine.identifierMax());
            runtime.registry().insertSchema(c, schema, siteId, generation, STAGING);
            engine.createSchema(c, schema, runtime.config().collation());
            Jdbc.execute(c, engine.migrationsDdl(schema));
            return schema;
        }
    }

    /** The generation a recorded schema carries. */
    long generationOf(Connection c, String schema) throws SQLException {
        return runtime.registry().schemas(c).rows().stream()
                .filter(r -> r.schema().equals(schema))
                .mapToLong(Registry.SchemaRow::generation)
                .findFirst().orElseThrow(() -> new SQLException(
                        "schema not recorded: " + schema));
    }

    /**
     * Redirects {@code siteId} from its current schema to the staged
     * {@code staging} one as a single transaction: the old schema
     * becomes retired and the staging schema live. Then the site's
     * plugin folder gets the new token (best effort): a failed write
     * is logged and the token is written on the next use.
     */
    void switchTo(String siteId, String staging) throws SQLException {
        Registry registry = runtime.registry();
        String fresh = newToken();
        try (Connection c = runtime.setupConnection()) {
            c.setAutoCommit(true);
            Optional<Registry.SiteRow> previous = registry.site(c, siteId);
            long generation = generationOf(c, staging);
            c.setAutoCommit(false);
            try {
                if (previous.isPresent()) {
                    registry.schemaState(c, previous.get().schema(), RETIRED);
                }
                registry.putSite(c, siteId, staging, fresh, generation, LIVE);
                registry.schemaState(c, staging, LIVE);
                c.commit();
            } catch (SQLException | RuntimeException e) {
                c.rollback();
                throw e;
            } finally {
                c.setAutoCommit(true);
            }
        }
        evict(siteId);
        try {
            writeToken(siteId, fresh);
        } catch (RuntimeException e) {
            log.warn("database: site '{}' now uses schema '{}', but its folder could not take"
                    + " the new token; it is written on the next use: {}",
                    siteId, staging, DatabaseRuntime.describe(e));
        }
    }

    /**
     * After a restore, re-checks the site's live mapping against its
     * folder under the site lock: an absent or adoptable folder is
     * adopted, any other folder that does not name the mapping gets it
     * retired. When the database is unavailable or the check fails, a
     * folder that was absent gets an adopt marker.
     */
    void keepLiveDataAcrossRestore(String siteId, Duration wait) {
        Folder folder = folder(siteId);
        if (runtime.available()) {
            try {
                runtime.locks().site(siteId, wait, () -> {
                    try (Connection c = runtime.setupConnection()) {
                        c.setAutoCommit(true);
                        Optional<Registry.SiteRow> row = runtime.registry().site(c, siteId);
                        Folder now = folder(siteId); // re-read under the lock
                        if (row.isPresent() && LIVE.equals(row.get().state())
                                && !now.names(row.get())) {
                            if (now.state() == FolderState.ABSENT || now.adoptable()) {
                                adopt(siteId, row.get(), now);
                            } else {
                                retire(c, siteId, row.get().schema());
                            }
                        }
                    }
                    return null;
                });
                return;
            } catch (SQLException | RuntimeException e) {
                log.warn("database: could not re-check the live data of restored site '{}': {}",
                        siteId, DatabaseRuntime.describe(e));
            }
        }
        if (folder.state() == FolderState.ABSENT) {
            writeFile(siteId, "# Written by the database plugin during a restore: keep the"
                    + " site's live data.\n" + ADOPT_LINE + "\n");
        }
    }

    /** Marks the site's folder as owning none of the data recorded for its id. */
    void markFresh(String siteId) {
        writeFile(siteId, "# Written by the database plugin: none of the data the"
                + " database has for this id is this site's.\n" + FRESH_LINE + "\n");
    }

    boolean isLive(String siteId, String schema) throws SQLException {
        try (Connection c = runtime.setupConnection()) {
            c.setAutoCommit(true);
            Optional<Registry.SiteRow> row = runtime.registry().site(c, siteId);
            return row.isPresent() && row.get().schema().equals(schema)
                    && LIVE.equals(row.get().state());
        }
    }

    /**
     * Adopts a returning or explicitly restored folder as the site: the
     * schema stays live and the folder gets the mapping's token.
     */
    private void adopt(String siteId, Registry.SiteRow row, Folder folder) {
        writeToken(siteId, row.token());
        evict(siteId);
        log.info("database: site '{}' {}; keeping its live data in schema '{}'",
                siteId,
                folder.state() == FolderState.ADOPT
                        ? "was restored while the database was unreachable"
                        : "has a restored folder that names another generation of its data",
                row.schema());
    }

    /** Drops an abandoned import's schema (best effort; a failure leaves it for the sweep). */
    void abandonStaging(String staging) {
        try (Connection c = runtime.setupConnection()) {
            c.setAutoCommit(true);
            if (runtime.registry().schemaStateIfUnmapped(c, staging, STAGING, RETIRED)) {
                dropRecorded(c, staging);
            } else {
                log.warn("database: schema '{}' is no longer a staging generation; it is not"
                        + " dropped", staging);
            }
        } catch (SQLException | RuntimeException e) {
            log.warn("database: could not drop the abandoned schema '{}' now; the sweep will: {}",
                    staging, DatabaseRuntime.describe(e));
        }
    }

    /**
     * Whether the site's folder carries a token or an adopt marker.
     * An unreadable folder is reported as an {@link IOException}.
     */
    public boolean hasToken(String siteId) throws IOException {
        try {
            FolderState state = folder(siteId).state();
            return state == FolderState.TOKEN || state == FolderState.ADOPT;
        } catch (UnreadableFolderException e) {
            throw new IOException(e.getMessage(), e.getCause());
        }
    }

    /**
     * Removes the data of a deleted site: retires its mapping, then
     * drops the schema, unless the site still exists and its folder
     * names the mapping. The mapping is removed before the schema is
     * dropped, so a failed drop is finished by the sweep. The lock
     * wait is bounded; a failure is logged and left for the sweep.
     */
    public void dropDeleted(String siteId) {
        evict(siteId);
        if (!runtime.available()) return;
        try {
            runtime.locks().site(siteId, DROP_WAIT, () -> {
                try (Connection c = runtime.setupConnection()) {
                    c.setAutoCommit(true);
                    Optional<Registry.SiteRow> row = runtime.registry().site(c, siteId);
                    if (row.isEmpty()) return null;
                    Folder folder = folder(siteId);
                    if (sites.find(siteId).isPresent() && folder.names(row.get())) {
                        return null; // the site exists and its folder names the mapping
                    }
                    retire(c, siteId, row.get().schema());
                    dropRecorded(c, row.get().schema());
                }
                return null;
            });
        } catch (SQLException | RuntimeException e) {
            log.warn("database: could not remove the data of deleted site '{}' now; the sweep"
                    + " will: {}", siteId, DatabaseRuntime.describe(e));
        }
    }

    /**
     * The periodic sweep: lock-free reads take a snapshot of the
     * mappings and report unrecorded schemas, then every row is
     * re-checked under the site lock the data paths use. A failure on
     * one site does not block the rest.
     */
    public void reconcile() {
        if (!runtime.available()) return;
        try {
            List<Registry.SiteRow> mappings;
            Registry.Schemas recorded;
            try (Connection c = runtime.setupConnection()) {
                mappings = runtime.registry().sites(c);
                recorded = runtime.registry().schemas(c);
                reportUnrecorded(c, recorded);
            }
            afterSweepSnapshot.run();
            Set<String> absentNow = new HashSet<>();
            for (Registry.SiteRow row : mappings) {
                try { reconcile(row, absentNow); } catch (UnreadableFolderException e) {
                    // the folder cannot be read: neither adopt nor retire, leave the site alone
                    log.warn("database: {}; the sweep leaves its data alone", e.getMessage());
                } catch (RuntimeException e) {
                    log.warn("database: the sweep skipped site '{}': {}", row.siteId(),
                            DatabaseRuntime.describe(e));
                }
            }
            absentLastSweep.clear();
            absentLastSweep.addAll(absentNow);

            Set<String> mapped = mappings.stream().map(Registry.SiteRow::schema)
                    .collect(Collectors.toSet());
            for (Registry.SchemaRow s : recorded.rows()) {
                if (droppable(s, mapped, recorded.now())) {
                    dropIfStillDroppable(s.siteId(), s.schema());
                }
            }
        } catch (SQLException | RuntimeException e) {
            log.warn("database: the reconcile sweep stopped early: {}", DatabaseRuntime.describe(e));
        }
    }

    /** Settles one mapping's divergences under its site lock. */
    private void reconcile(Registry.SiteRow row, Set<String> absentNow) {
        String siteId = row.siteId();
        Folder folder = folder(siteId);
        boolean gone = sites.find(siteId).isEmpty();
        boolean diverges = gone
                || (LIVE.equals(row.state()) && !folder.names(row));
        if (!diverges) return;
        // a live mapping whose folder is absent for the first time: decide in the next sweep
        if (!gone && folder.state() == FolderState.ABSENT
                && !absentLastSweep.contains(siteId)) {
            absentNow.add(siteId);
            return;
        }
        boolean wasAbsent = !gone && folder.state() == FolderState.ABSENT;
        // re-verify under the lock
        lockedSilently(siteId, c -> {
            Optional<Registry.SiteRow> again = runtime.registry().site(c, siteId);
            Folder now = folder(siteId);
            if (again.isEmpty() || now.names(again.get())) return; // healed meanwhile
            if (sites.find(siteId).isEmpty()) {
                // deleted: retire, never reactivate, because another site may own the id
                log.info("database: site '{}' no longer exists; retiring its data", siteId);
                retire(c, siteId, again.get().schema());
            } else {
                if (!LIVE.equals(again.get().state())) return;
                if (now.adoptable()) {
                    adopt(siteId, again.get(), now);
                } else if (now.state() == FolderState.ABSENT && !wasAbsent) {
                    // absent only since the snapshot: leave it for the next sweep
                } else {
                    // no token naming the mapping: retire it
                    log.info("database: site '{}' has no token naming schema '{}'; retiring it",
                            siteId, again.get().schema());
                    retire(c, siteId, again.get().schema());
                }
            }
        });
    }

    /**
     * For a new site, retires an earlier site's mapping for the same id
     * that its folder does not name. When the database is unavailable,
     * the folder is marked fresh unless it carries a token or a fresh
     * marker already. Failures are logged.
     */
    public void retireEarlierSite(String siteId) {
        try {
            if (!runtime.available()) {
                FolderState state = folder(siteId).state();
                if (state != FolderState.TOKEN && state != FolderState.FRESH) {
                    markFresh(siteId);
                }
                return;
            }
            runtime.locks().site(siteId, DROP_WAIT, () -> {
                try (Connection c = runtime.setupConnection()) {
                    c.setAutoCommit(true);
                    Optional<Registry.SiteRow> row = runtime.registry().site(c, siteId);
                    if (row.isPresent() && !folder(siteId).names(row.get())) {
                        log.info("database: new site '{}' has an id an earlier site used; retiring"
                                + " that site's data in schema '{}'", siteId, row.get().schema());
                        retire(c, siteId, row.get().schema());
                    }
                }
                return null;
            });
        } catch (SQLException | RuntimeException e) {
            log.warn("database: could not check new site '{}' for an earlier site's data now;"
                    + " its first use will: {}", siteId, DatabaseRuntime.describe(e));
        }
    }

    /**
     * Drops {@code schema} under its site's lock, only if a fresh read
     * of the registry still finds it droppable.
     */
    void dropIfStillDroppable(String siteId, String schema) {
        lockedSilently(siteId, c -> {
            Registry.Schemas fresh = runtime.registry().schemas(c);
            Set<String> mappedNow = runtime.registry().sites(c).stream()
                    .map(Registry.SiteRow::schema)
                    .collect(Collectors.toSet());
            for (Registry.SchemaRow now : fresh.rows()) {
                if (now.schema().equals(schema) && droppable(now, mappedNow, fresh.now())) {
                    dropRecorded(c, now.schema());
                }
            }
        });
    }

    /** A registry row is droppable when no mapping holds it and its state allows it. */
    static boolean droppable(Registry.SchemaRow s, Set<String> mapped,
                             Instant now) {
        if (mapped.contains(s.schema())) return false;
        return switch (s.state()) {
            // a retired schema is kept for the grace period
            case RETIRED -> s.changedAt() != null && s.changedAt().plus(RETIRED_GRACE).isBefore(now);
            case DROPPING, STAGING, CREATING -> true;
            default -> false;
        };
    }

    /** Drops one recorded schema: {@code dropping}, drop, delete row. */
    private void dropRecorded(Connection c, String schema) throws SQLException {
        Engine engine = runtime.engine();
        String ns = runtime.config().namespace();
        // never drop a schema that is another install's or is not a
        // generation schema of ours
        if (!Names.isSiteSchema(ns, schema, engine.identifierMax())) {
            throw new IllegalStateException("refusing to drop a schema that is not a site"
                    + " schema: " + schema);
        }
        if (runtime.registry().isMapped(c, schema)) {
            throw new IllegalStateException("refusing to drop a schema a site maps to: "
                    + schema);
        }
        runtime.registry().schemaState(c, schema, DROPPING);
        engine.dropSchema(c, schema);
        runtime.registry().deleteSchema(c, schema);
        log.info("database: dropped schema '{}'", schema);
    }

    /**
     * Reports namespace schemas that are neither the app schema nor
     * recorded. They are left untouched.
     */
    private void reportUnrecorded(Connection c, Registry.Schemas recorded)
            throws SQLException {
        String ns = runtime.config().namespace();
        Set<String> known = recorded.rows().stream().map(Registry.SchemaRow::schema)
                .collect(Collectors.toCollection(HashSet::new));
        known.add(Names.appSchema(ns));
        for (String name : runtime.engine().listSchemas(c, ns)) {
            if (!known.contains(name)) {
                log.warn("database: schema '{}' is in this install's namespace but not in"
                        + " its registry; leaving it alone (another install sharing the"
                        + " namespace?)", name);
            }
        }
    }

    /** {@link #lockedSilently} for step bodies that may throw. */
    @FunctionalInterface
    private interface ConnectionWork { void run(Connection c) throws SQLException; }

    /** Runs {@code work} under the site lock on a setup connection, logging instead of throwing. */
    private void lockedSilently(String siteId, ConnectionWork work) {
        try {
            runtime.locks().site(siteId, DROP_WAIT, () -> {
                try (Connection c = runtime.setupConnection()) {
                    c.setAutoCommit(true);
                    work.run(c);
                }
                return null;
            });
        } catch (SQLException | RuntimeException e) {
            log.warn("database: sweep step for site '{}' failed: {}", siteId,
                    DatabaseRuntime.describe(e));
        }
    }

    // folder state

    /** The state of a site's token file. */
    enum FolderState {
        /** No token file, or one without a token or marker. */
        ABSENT,
        /** A token for this site. */
        TOKEN,
        /** A token under another site's line. */
        FOREIGN,
        /** An adopt marker: keep the site's live data. */
        ADOPT,
        /** A fresh marker: none of the data recorded for this id is this site's. */
        FRESH
    }

    /** A parsed token file. */
    record Folder(FolderState state, String token) {
        /** Whether the folder's token names the mapping. */
        boolean names(Registry.SiteRow row) {
            return state == FolderState.TOKEN && token.equals(row.token());
        }

        /** Whether the folder may adopt a live mapping. */
        boolean adoptable() {
            return state == FolderState.TOKEN || state == FolderState.ADOPT;
        }
    }

    /** The site's token file could not be read. */
    static final class UnreadableFolderException extends RuntimeException {
        private static final long serialVersionUID = 1L;
        UnreadableFolderException(String siteId, Exception cause) {
            super("the database folder of site '" + siteId + "' cannot be read ("
                    + DatabaseRuntime.describe(cause) + ")", cause);
        }
    }

    /** The site's token file through the plugin file capability, parsed. */
    Folder folder(String siteId) {
        Optional<String> text;
        try {
            text = files.readText(siteId, TOKEN_FILE);
        } catch (IOException | RuntimeException e) {
            // an absent file is the empty result; a failed read cannot be decided
            throw new UnreadableFolderException(siteId, e);
        }
        if (text.isEmpty()) return new Folder(FolderState.ABSENT, null);
        return parse(siteId, text.get());
    }

    static Folder parse(String siteId, String text) {
        List<String> lines = text.lines().map(String::strip).toList();
        Optional<String> token = parseToken(text);
        if (token.isPresent()) {
            // every site line must name this site; otherwise the token is another site's
            boolean ours = lines.stream().filter(l -> l.startsWith("site:"))
                    .allMatch(l -> l.substring("site:".length()).strip().equals(siteId));
            return ours
                    ? new Folder(FolderState.TOKEN, token.get())
                    : new Folder(FolderState.FOREIGN, null);
        }
        if (lines.contains(FRESH_LINE)) {
            return new Folder(FolderState.FRESH, null);
        }
        return new Folder(lines.contains(ADOPT_LINE) ? FolderState.ADOPT
                : FolderState.ABSENT, null);
    }

    private Folder folderOrUnavailable(String siteId) {
        try {
            return folder(siteId);
        } catch (UnreadableFolderException e) {
            throw unavailable(e);
        }
    }

    /** The refusal for a site whose folder cannot be read. */
    private static DatabaseUnavailableException unavailable(UnreadableFolderException e) {
        return new DatabaseUnavailableException(e.getMessage()
                + "; its data is left as it is", e);
    }

    /** Extracts a well-formed {@code token:} line, if any. */
    static Optional<String> parseToken(String text) {
        for (String line : text.split("\n")) {
            String t = line.strip();
            if (t.startsWith("token:")) {
                String v = t.substring("token:".length()).strip();
                if (v.matches("[0-9a-f]{32}")) return Optional.of(v);
            }
        }
        return Optional.empty();
    }

    /** Writes the site's token file, replacing whatever was there. */
    private void writeToken(String siteId, String token) {
        writeFile(siteId, "# Written by the database plugin: which database schema holds"
                + " this site's data.\n# Do not edit or copy it; a site without it gets a"
                + " fresh schema.\nsite: " + siteId + "\ntoken: " + token + '\n');
    }

    private void writeFile(String siteId, String text) {
        try {
            files.writeText(siteId, TOKEN_FILE, text);
        } catch (IOException | RuntimeException e) {
            throw new IllegalArgumentException(
                    "the site's folder cannot take the database token (deleted site?)", e);
        }
    }

    /** A random 128-bit hex token. */
    static String newToken() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }
}
