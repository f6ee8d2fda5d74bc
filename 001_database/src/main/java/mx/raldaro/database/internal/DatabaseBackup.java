/*
 * Backs up a site's database schema into an archive and restores it, either into a staging schema
 * that replaces the live one or into the site files for plugins that are not installed. Export
 * opens one read-only transaction and sends each plugin-owned table through writeTable and flush
 * into a disk Spool. It then drains the spool into the target and writes state.json and
 * manifest.json after it. Restore reads state.json first and splits the archive's plugins into
 * those restored now and those parked. Under the site lock it migrates the restored ones into a
 * staging schema, with load feeding their rows, and then switches the site over. Parked data comes
 * back through parkedEntries, version and the load override, which reuse the same load; two
 * concurrent maps keep per-site results for the reporting methods.
 */
package mx.raldaro.database.internal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

import mx.raldaro.database.spi.Scope;
import mx.raldaro.runway.spi.BackupParticipant;
import mx.raldaro.runway.spi.model.BackupReader;
import mx.raldaro.runway.spi.model.BackupWriter;
import mx.raldaro.runway.spi.model.SiteRef;
import mx.raldaro.runway.spi.service.PluginSiteFiles;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Backing up and restoring the database data of sites. Rows are written as gzipped JSON Lines
 * parts per table, with a manifest naming each plugin's version, tables and sequences.
 *
 * <p>Export reads one REPEATABLE READ snapshot so every table of a site shows the same moment.
 * Runway's own tables and tables whose plugin cannot be identified by prefix stay out of the
 * archive. Parts are spooled to disk and handed to the archive writer once the read is done; the
 * compressed total is held to the configured backup budget.
 *
 * <p>Import builds a staging schema under the site lock, migrates each installed plugin with a
 * site scope to the backup's version while loading its data, and then switches the site to the
 * staging schema, so a failed import leaves the previous data live. Data of plugins that are not
 * installed with a site scope is kept under {@code deferred/<plugin>/} in the site files and is
 * loaded when the plugin arrives; a backup newer than an installed plugin fails before anything
 * is changed.
 */
public final class DatabaseBackup implements BackupParticipant, Migrator.Parked {

  /** One outcome of a restore. */
  public record Outcome(Instant at, boolean ok, String message) {}

  private static final Logger log = LoggerFactory.getLogger(DatabaseBackup.class);

  /** The key under which this participant stores its entries in a site's backup archive. */
  public static final String KEY = "database";

  /** Compressed bytes after which a part is closed and a new one begins. */
  static final int PART_MAX = 4 * 1024 * 1024;

  /** Rows fetched per round trip — bounds a table's footprint during the read. */
  static final int FETCH = 500;

  /** Rows per batch on import. */
  static final int BATCH = 500;

  /** Folder, under the site's files, where the data of plugins not installed is kept. */
  static final String PARKED = "deferred/";

  /** How long a restore waits for the site lock. */
  static final Duration RESTORE_LOCK_WAIT = Duration.ofMinutes(5);

  /**
   * core supplies the runtime, the schema operations and the migrator; databases lists the
   * installed consumers that restore matches against the archive's plugin ids.
   */
  private final DatabaseCore core;
  private final DatabasesImpl databases;

  /** The site files, where the data of plugins not installed is kept. */
  private final PluginSiteFiles files;

  /** The last restore outcome per site. */
  private final Map<String, Outcome> outcomes = new ConcurrentHashMap<>();

  /** The last export's compressed byte total per site. */
  private final Map<String, Long> exportBytes = new ConcurrentHashMap<>();

  public DatabaseBackup(DatabaseCore core, DatabasesImpl databases, PluginSiteFiles files) {
    this.core = core;
    this.databases = databases;
    this.files = files;
  }

  @Override
  public String key() {
    return KEY;
  }

  /** The last restore outcome of a site, absent when the site never ran one. */
  public Optional<Outcome> outcome(String siteId) {
    return Optional.ofNullable(outcomes.get(siteId));
  }

  /** The site whose last export was largest, with its compressed byte total. */
  public Optional<Map.Entry<String, Long>> largestBackup() {
    // Empty until some export has finished, since exportBytes is written only as the last step of
    // a successful export. When totals are equal, which site wins depends on the map's iteration
    // order.
    return exportBytes.entrySet().stream().max(Map.Entry.comparingByValue());
  }

  /** The most recent failed restore anywhere, with its site and when it happened. */
  public Optional<Map.Entry<String, Outcome>> lastFailure() {
    // The map keeps one outcome per site, so a site whose last restore succeeded has replaced its
    // earlier failure and never shows up here. Among failing sites, the one with the latest
    // timestamp is returned.
    return outcomes.entrySet().stream()
        .filter(e -> !e.getValue().ok())
        .max(Map.Entry.comparingByValue((a, b) -> a.at().compareTo(b.at())));
  }

  // --- EXPORT -----------------------------------------------------------------------------

  @Override
  public void export(BackupWriter out, SiteRef site) throws IOException {
    var siteId = site.id();
    // A site that never got a schema token still gets a state.json saying none, so restoring this
    // backup later retires whatever schema the site has at that time (see restore).
    if (!core.schemas().hasToken(siteId)) {
      writeJson(out, "state.json", Map.of("schema", "none"));
      return;
    }
    var runtime = core.runtime();
    // Unlike the no-schema case, an unreachable database fails the export instead of writing none,
    // which on restore would retire the site's data.
    if (!runtime.available()) {
      throw new IOException(
          "the database is not reachable, so the database data of site '"
              + siteId
              + "' cannot be backed up");
    }
    String schema;
    try {
      schema = core.schemas().resolve(siteId);
    } catch (RuntimeException exception) {
      throw new IOException(
          "the database schema of site '"
              + siteId
              + "' cannot be resolved: "
              + exception.getMessage(),
          exception);
    }
    var engine = runtime.engine();
    // A one-element array lets flush, called once per part, add to a single running compressed
    // total that is checked against budget across all tables of the site.
    var spent = new long[] {0};
    var budget = runtime.config().backupBudgetBytes();
    var tableEntries = new ArrayList<Map<String, Object>>();
    var sequenceEntries = new ArrayList<Map<String, Object>>();
    Map<String, Integer> versions;
    // Parts spool to disk instead of accumulating in memory; they reach the target once the
    // read is done.
    try (var spool = new Spool(runtime.workDir().resolve("spool"))) {
      try (var c = runtime.setupConnection()) {
        // The plugin prefixes are read in auto-commit mode before the read transaction starts, so
        // that query is not part of the snapshot that follows.
        c.setAutoCommit(true);
        var prefixes = runtime.registry().prefixes(c);
        c.setAutoCommit(false);
        c.setReadOnly(true);
        // The isolation level is set before beginRead starts the transaction, so every later query
        // on c sees the same snapshot.
        c.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
        try {
          engine.bind(c, schema, DatabaseRuntime.LONG_TIMEOUT);
          engine.beginRead(c);
          var tables = engine.tables(c, schema);
          // Read inside the snapshot so the versions match the rows being written. Plugins without
          // an applied migration are absent here and are added at 0 below when they own anything.
          versions = appliedVersions(c, engine, schema);
          // Copying into a TreeMap sends the tables out in name order, so entries and manifest
          // lists come out in the same order for the same data.
          for (var t : new TreeMap<>(tables).entrySet()) {
            var table = t.getKey();
            if (table.startsWith("rw_")) {
              continue; // runway's own tables stay out of the backup
            }
            var plugin = owner(table, prefixes);
            if (plugin == null) {
              log.warn(
                  "database: table '{}' of site '{}' carries no known plugin prefix; it is not in the backup",
                  table,
                  siteId);
              continue;
            }
            // A plugin that owns tables but has no applied migration is listed at version 0.
            versions.putIfAbsent(plugin, 0);
            tableEntries.add(Map.of("name", table, "plugin", plugin));
            // The spool is passed as the writer, so both the parts and the index of this table go
            // to disk first, not to the target.
            writeTable(spool, c, engine, table, t.getValue(), budget, spent);
          }
          // Unlike tables, sequences without a known prefix are dropped without a log line.
          for (var s : engine.sequences(c, schema)) {
            var plugin = owner(s.name(), prefixes);
            if (plugin != null) {
              versions.putIfAbsent(plugin, 0);
              sequenceEntries.add(
                  Map.of(
                      "name",
                      s.name(),
                      "plugin",
                      plugin,
                      "next",
                      Long.toString(s.next()),
                      "increment",
                      Long.toString(s.increment())));
            }
          }
          // After a successful commit, the rollback in the finally block has nothing to undo; it
          // only matters when an exception skipped the commit.
          c.commit();
        } finally {
          try {
            c.rollback(); // end the snapshot on the error paths
          } catch (SQLException ignored) {
            // best effort
          }
          // Puts the connection back to writable auto-commit before it is closed, whichever path
          // left the try block.
          c.setReadOnly(false);
          c.setAutoCommit(true);
        }
      } catch (SQLException exception) {
        // Also catches SQL failures raised by the reset steps in the finally block above.
        throw new IOException(
            "reading the database data of site '"
                + siteId
                + "' failed: "
                + DatabaseRuntime.describe(exception),
            exception);
      }
      // Runs after the connection is closed, so the time spent writing the archive never keeps the
      // snapshot open. It runs inside the spool's try, so close deletes the directory only after
      // everything has been copied.
      spool.drainTo(out);
    }
    // Sorted by plugin id. A plugin with applied migrations but no tables or sequences still
    // appears, because appliedVersions already listed it.
    var plugins = new TreeMap<String, Object>();
    versions.forEach((id, v) -> plugins.put(id, Map.of("version", v)));
    var manifest = new LinkedHashMap<String, Object>();
    manifest.put("format", Archive.FORMAT);
    manifest.put("dialect", engine.id());
    manifest.put("plugins", plugins);
    manifest.put("tables", tableEntries);
    manifest.put("sequences", sequenceEntries);
    // state.json and the manifest are written straight to the target after all spooled entries,
    // and only when the read succeeded.
    writeJson(out, "state.json", Map.of("schema", "present"));
    writeJson(out, "manifest.json", manifest);
    // Only a finished export records its total; a failed one leaves the previous figure in place.
    exportBytes.put(siteId, spent[0]);
  }

  /** The plugin a table or sequence name belongs to, by prefix; null when unknown. */
  static String owner(String name, Map<String, String> prefixes) {
    // The first entry in the map's iteration order whose prefix matches wins. For example, with
    // prefixes {p1: "ab_", p2: "a"} and name "ab_x", the result is whichever of the two entries
    // the map yields first.
    for (var e : prefixes.entrySet()) {
      if (name.startsWith(e.getValue())) {
        return e.getKey();
      }
    }
    return null;
  }

  /** The highest applied migration version per plugin, read from the schema's migration table. */
  private static Map<String, Integer> appliedVersions(
      Connection c, Engine engine, String schema) throws SQLException {
    // Holds one entry per plugin with at least one applied row, mapped to MAX(version); plugins
    // without applied rows are not in the map.
    var versions = new HashMap<String, Integer>();
    try (var ps =
            c.prepareStatement(
                "SELECT plugin_id, MAX(version) FROM "
                    + engine.quote(schema)
                    + ".rw_migrations"
                    + " WHERE state = 'applied' GROUP BY plugin_id");
        var rs = ps.executeQuery()) {
      while (rs.next()) {
        versions.put(rs.getString(1), rs.getInt(2));
      }
    }
    return versions;
  }

  /**
   * Writes one table's index and rows: the typed schema in the index, the rows as gzipped JSON
   * Lines parts, split at {@link #PART_MAX} compressed bytes.
   */
  private void writeTable(
      BackupWriter out,
      Connection c,
      Engine engine,
      String table,
      List<Engine.Column> columns,
      long budget,
      long[] spent)
      throws IOException, SQLException {
    // Every column is checked before any row is read, so a table with an unsupported column fails
    // the export before any of its parts are written.
    var header = new ArrayList<Map<String, Object>>();
    var select = new StringBuilder("SELECT ");
    for (int i = 0; i < columns.size(); i++) {
      var col = columns.get(i);
      if (col.type().startsWith("UNSUPPORTED:")) {
        throw new IOException(
            "column "
                + table
                + "."
                + col.name()
                + " has a type the backup cannot carry ("
                + col.type().substring("UNSUPPORTED:".length())
                + ")");
      }
      header.add(Map.of("name", col.name(), "type", col.type()));
      // The select list and the header follow the same column order, so position i in each row
      // matches header entry i.
      select.append(i == 0 ? "" : ", ").append(engine.quote(col.name()));
    }
    select.append(" FROM ").append(engine.quote(table));
    // The header line is placed at the start of every part, so each part carries its own column
    // list.
    var headerLine = line(Map.of("columns", header));
    var parts = new ArrayList<Map<String, Object>>();
    long total = 0;
    try (var ps =
            c.prepareStatement(
                select.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY)) {
      // With a forward-only, read-only cursor, the fetch size bounds how many rows the driver
      // holds for this table at once.
      ps.setFetchSize(FETCH);
      try (var rs = ps.executeQuery()) {
        var part = new PartBuffer(headerLine);
        // One array is reused for every row; line encodes it right away, so no row keeps a
        // reference to it.
        var row = new Object[columns.size()];
        while (rs.next()) {
          for (int i = 0; i < row.length; i++) {
            // JDBC columns are numbered from 1 while the array starts at 0.
            row[i] = engine.readValue(rs, i + 1, columns.get(i).type());
          }
          part.add(line(row));
          total++;
          // size counts compressed bytes the deflater has already emitted, so a part closes on the
          // first row after which that count reaches PART_MAX. It can end somewhat above 4194304
          // bytes once finish writes out what was still buffered.
          if (part.size() >= PART_MAX) {
            // Parts are numbered from 1, which gives the names part-00001, part-00002 and so on.
            parts.add(flush(out, table, parts.size() + 1, part, budget, spent));
            part = new PartBuffer(headerLine);
          }
        }
        // An empty table still gets one part holding only the header, so every index lists at
        // least one part. An empty part left over after a full one is not written.
        if (part.rows() > 0 || parts.isEmpty()) {
          parts.add(flush(out, table, parts.size() + 1, part, budget, spent));
        }
      }
    }
    // The index is written last so its row and part counts are the ones actually written.
    var index = new LinkedHashMap<String, Object>();
    index.put("table", table);
    index.put("columns", header);
    index.put("rows", total);
    index.put("parts", parts);
    writeJson(out, "tables/" + table + "/index.json", index);
  }

  /** Writes one closed part and returns its index entry, enforcing the backup budget. */
  private Map<String, Object> flush(
      BackupWriter out, String table, int number, PartBuffer part, long budget, long[] spent)
      throws IOException {
    // finish writes the gzip trailer; after this the buffer takes no more rows.
    var bytes = part.finish();
    // The budget is checked after the part's size is added, so the part that crosses it fails the
    // export before it is written anywhere.
    spent[0] += bytes.length;
    if (spent[0] > budget) {
      throw new IOException(
          "the database data is larger than the backup budget ("
              + (budget / (1024 * 1024))
              + " MiB compressed); raise backupBudgetMiB or back the database up "
              + "with its own dump tools");
    }
    var name = "part-%05d.jsonl.gz".formatted(number);
    try (var o = out.put("tables/" + table + "/" + name)) {
      o.write(bytes);
    }
    var entry = new LinkedHashMap<String, Object>();
    entry.put("name", name);
    entry.put("rows", part.rows());
    // The checksum covers the compressed bytes exactly as stored in the entry.
    entry.put("sha256", Names.sha256Hex(bytes));
    return entry;
  }

  /**
   * Receives compressed parts on disk, then streams them into the export target in write order.
   * <p>The directory is owner-only where the file system allows it and is removed by
   * {@link #close()}.
   */
  static final class Spool implements BackupWriter, AutoCloseable {

    private final Path dir;
    /**
     * Entry names in put order; the bytes of entry i are in the file named by i padded to six
     * digits.
     */
    private final List<String> entries = new ArrayList<>();

    /**
     * Opens a fresh scratch directory under {@code parent}, clearing ones older than a day.
     *
     * @throws IOException when the scratch directory cannot be created
     */
    Spool(Path parent) throws IOException {
      Files.createDirectories(parent);
      try (var old = Files.newDirectoryStream(parent, "export-*")) {
        for (var p : old) {
          // Scratch directories whose last change is more than a day old are removed before a new
          // one is made.
          if (Files.getLastModifiedTime(p).toInstant().isBefore(Instant.now().minus(Duration.ofDays(1)))) {
            deleteQuietly(p);
          }
        }
      }
      Path made;
      try {
        // createTempDirectory picks a unique name, so several exports can spool under the same
        // parent.
        made =
            Files.createTempDirectory(
                parent,
                "export-",
                PosixFilePermissions.asFileAttribute(
                    PosixFilePermissions.fromString("rwx------")));
      } catch (UnsupportedOperationException noPosix) {
        // Non-POSIX file systems keep the platform default permissions.
        made = Files.createTempDirectory(parent, "export-");
      }
      dir = made;
    }

    @Override
    public OutputStream put(String entry) throws IOException {
      // The file index is taken before the name is added, so file i always holds entry i. For
      // example, the third put writes file 000002.
      var file = dir.resolve(String.format("%06d", entries.size()));
      entries.add(entry);
      // CREATE_NEW never writes into a file that is already there.
      return Files.newOutputStream(
          file, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
    }

    /** Streams every spooled entry, in write order, into the target archive. */
    void drainTo(BackupWriter out) throws IOException {
      // Replays the entries in the order they were put, under their original names, so the target
      // sees the same sequence a direct write would have produced.
      for (int i = 0; i < entries.size(); i++) {
        try (var o = out.put(entries.get(i));
            var in = Files.newInputStream(dir.resolve(String.format("%06d", i)))) {
          in.transferTo(o);
        }
      }
    }

    @Override
    public void close() {
      deleteQuietly(dir);
    }

    private static void deleteQuietly(Path folder) {
      // The spool only ever holds the flat files created by put, so deleting one level empties the
      // directory before it is removed.
      try (var files = Files.newDirectoryStream(folder)) {
        for (var f : files) {
          Files.deleteIfExists(f);
        }
        Files.deleteIfExists(folder);
      } catch (IOException exception) {
        // A failed cleanup never fails the export; a leftover directory is removed by a later
        // Spool once it is a day old.
        log.warn(
            "database: could not delete the export spool {}: {}",
            folder,
            exception.getMessage());
      }
    }
  }

  /** Accumulates one gzipped part: the table header line first, then rows until the part closes. */
  private static final class PartBuffer {

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final GZIPOutputStream gzip;
    /**
     * Counts row lines only; the header line is not included.
     */
    private long rows;

    PartBuffer(byte[] header) throws IOException {
      // The second argument sets the deflater's output buffer size; the compressed output lands in
      // bytes.
      gzip = new GZIPOutputStream(bytes, 64 * 1024);
      gzip.write(header);
    }

    void add(byte[] line) throws IOException {
      gzip.write(line);
      rows++;
    }

    long rows() {
      return rows;
    }

    /**
     * Counts compressed bytes already written to the underlying array, not the uncompressed input.
     */
    int size() {
      return bytes.size();
    }

    byte[] finish() throws IOException {
      gzip.finish();
      return bytes.toByteArray();
    }
  }

  /** Encodes a value as one newline-terminated JSON line. */
  private static byte[] line(Object value) {
    // The row array and the header map are each encoded as one JSON value, and the newline that
    // follows ends the line.
    var json = Archive.json().writeValueAsBytes(value);
    var withNewline = new byte[json.length + 1];
    System.arraycopy(json, 0, withNewline, 0, json.length);
    withNewline[json.length] = '\n';
    return withNewline;
  }

  /** Writes one JSON entry. */
  private static void writeJson(BackupWriter out, String entry, Object value) throws IOException {
    // Unlike line, no newline is added; closing the stream ends the entry.
    try (var o = out.put(entry)) {
      o.write(Archive.json().writeValueAsBytes(value));
    }
  }

  // --- IMPORT -----------------------------------------------------------------------------

  @Override
  public void importInto(BackupReader in, SiteRef site) throws IOException {
    var siteId = site.id();
    try {
      // Everything the restore reads goes through entries, so the per-entry size limit applies to
      // the whole restore.
      restore(entries(in), siteId);
    } catch (IOException | RuntimeException exception) {
      // Every failed restore, expected or not, is recorded as an outcome.
      var why =
          exception.getMessage() == null ? exception.getClass().getSimpleName() : exception.getMessage();
      outcomes.put(siteId, new Outcome(Instant.now(), false, why));
      log.error(
          "database: restoring the database data of site '{}' failed: {}; "
              + "its previous data is still live",
          siteId,
          why);
      // IOExceptions pass through unchanged; anything else is wrapped with the same message so
      // callers only see IOException.
      throw exception instanceof IOException io ? io : new IOException(why, exception);
    }
  }

  /** Exposes the host's backup reader as the entries the restore reads; entries over 16 MiB are refused. */
  private static Archive.Entries entries(BackupReader in) {
    return new Archive.Entries() {
      @Override
      public boolean has(String entry) {
        return in.has(entry);
      }

      @Override
      public byte[] read(String entry) throws IOException {
        try (var stream = in.open(entry)) {
          // Reading one byte past the limit tells an entry of exactly LINE_MAX (16 MiB) bytes,
          // which is accepted, from a larger one, which returns one byte more and is refused.
          var bytes = stream.readNBytes(Archive.LINE_MAX + 1);
          if (bytes.length > Archive.LINE_MAX) {
            throw new IOException(entry + " is too large");
          }
          return bytes;
        }
      }
    };
  }

  private void restore(Archive.Entries in, String siteId) throws IOException {
    var runtime = core.runtime();
    Optional<String> state;
    try {
      state = Archive.state(in);
    } catch (IOException | RuntimeException failure) {
      // An unreadable state keeps the live data across the restore, as any other state does.
      core.schemas().keepLiveDataAcrossRestore(siteId, RESTORE_LOCK_WAIT);
      throw failure;
    }
    // Only a state of none leads to a retire. Every other path, including the failures below,
    // first keeps the live data through keepLiveDataAcrossRestore.
    if (state.isPresent() && "none".equals(state.get())) {
      // The backup held no database data: the site's current schema is retired.
      retireIfAny(siteId);
      outcomes.put(
          siteId, new Outcome(Instant.now(), true, "the backup held no database data"));
      return;
    }
    core.schemas().keepLiveDataAcrossRestore(siteId, RESTORE_LOCK_WAIT);
    if (state.isEmpty()) {
      // No state entry at all: the database data is left as it is and no outcome is recorded.
      log.warn(
          "database: the backup of site '{}' has no database state (taken without the "
              + "database plugin); its database data is left as it is",
          siteId);
      return;
    }
    if (!"present".equals(state.get())) {
      throw new IOException("the backup's database state is unknown: " + state.get());
    }
    // Checked only after the state is known to be present, so a backup without database data can
    // be applied while the database is down.
    if (!runtime.available()) {
      throw new IOException(
          "the database is not reachable; the site's files were restored but not its database data");
    }
    var engine = runtime.engine();
    // The budget and the engine flag are passed to Archive.read, which parses the manifest and
    // table indexes that the loop and load use below.
    var archive =
        Archive.read(
            in,
            runtime.config().backupBudgetBytes(),
            engine instanceof PostgresEngine);
    // Keyed by plugin id; if two consumers share an id, the later one replaces the earlier.
    var installed = new HashMap<String, Consumer>();
    for (var consumer : databases.consumers()) {
      installed.put(consumer.pluginId(), consumer);
    }
    // Plugins installed with a site scope are restored now; the data of the others is kept
    // until they are installed.
    var restore = new ArrayList<Consumer>();
    var park = new ArrayList<String>();
    // Every plugin is checked before the lock is taken, so a plugin older than the backup fails
    // the restore before any staging schema exists.
    for (var p : new TreeMap<>(archive.plugins).entrySet()) {
      var consumer = installed.get(p.getKey());
      if (consumer == null || !consumer.scopes().contains(Scope.Kind.SITE)) {
        park.add(p.getKey());
        continue;
      }
      // The number of site migrations the plugin ships is the highest version it can reach. For
      // example, 7 shipped against backup version 9 fails, while 9 or more passes.
      var shipped = core.migrator().shipped(consumer, Scope.Kind.SITE).size();
      if (shipped < p.getValue()) {
        // The installed plugin cannot reach the data's version.
        throw new IOException(
            "plugin '"
                + p.getKey()
                + "' is older than the backup (its data is at version "
                + p.getValue()
                + ", the installed plugin ships "
                + shipped
                + "); upgrade it first");
      }
      restore.add(consumer);
    }
    // The staging build and the switch run under the site lock, so a deletion or a second
    // restore cannot interleave.
    try {
      runtime
          .locks()
          .site(
              siteId,
              RESTORE_LOCK_WAIT,
              () -> {
                // The staging schema is made inside the lock, so only one restore builds or
                // switches a site at a time.
                var staging = core.schemas().createStaging(siteId);
                try {
                  // Plugins run in id order. Each migrates the staging schema to the backup's
                  // version and calls load at the point the migrator chooses.
                  for (var consumer : restore) {
                    core.migrator()
                        .migrateWithData(
                            consumer,
                            Scope.Kind.SITE,
                            staging,
                            archive.plugins.get(consumer.pluginId()),
                            s -> load(in, archive, consumer, s));
                  }
                  // Until this switch the live schema is untouched, so any failure before it
                  // leaves the previous data in use.
                  core.schemas().switchTo(siteId, staging);
                  return null;
                } catch (SQLException | RuntimeException failure) {
                  // The error may have come after the switch was made: the pointer then names
                  // the staging schema, and abandoning it would delete the site's only data.
                  if (switchCommitted(siteId, staging)) {
                    log.warn(
                        "database: switching site '{}' to its restored data reported an error "
                            + "after it was made: {}",
                        siteId,
                        DatabaseRuntime.describe(failure));
                    // The restore is then treated as a success and the cached schema of the site
                    // is dropped.
                    core.schemas().evict(siteId);
                    return null;
                  }
                  // The staging schema is dropped before the error is rethrown; the lock wrapper
                  // passes the failure out to the catches below.
                  core.schemas().abandonStaging(staging);
                  throw failure;
                }
              });
    } catch (Locks.LockTimeoutException exception) {
      // Raised when the lock is not granted within RESTORE_LOCK_WAIT.
      throw new IOException(
          "the site's data is busy (another restore or a removal); try again later");
    } catch (SQLException exception) {
      throw new IOException(
          "the database restore failed: " + DatabaseRuntime.describe(exception), exception);
    }
    // The data of plugins not installed is kept after the lock is released; a failure there
    // only logs.
    for (var plugin : park) {
      park(in, archive, siteId, plugin);
    }
    // The message counts restored plugins and names parked ones, for example "restored 2
    // plugin(s), kept data of a, b until installed".
    outcomes.put(
        siteId,
        new Outcome(
            Instant.now(),
            true,
            "restored " + restore.size() + " plugin(s)"
                + (park.isEmpty() ? "" : ", kept data of " + String.join(", ", park)
                    + " until installed")));
    log.info("database: restored the database data of site '{}'", siteId);
  }

  /** True when the site's pointer names the staging schema after a failure. */
  private boolean switchCommitted(String siteId, String staging) {
    try {
      // Any read failure makes the caller abandon the staging schema and rethrow.
      return core.schemas().isLive(siteId, staging);
    } catch (SQLException | RuntimeException failure) {
      // When the pointer cannot be read, the switch is taken as not made.
      return false;
    }
  }

  /**
   * Retires the site's current schema under the site lock when the database is reachable; when
   * it is not, or the retire fails, the site is marked fresh instead.
   */
  private void retireIfAny(String siteId) {
    var runtime = core.runtime();
    // Without a database, the site is only marked fresh and no lock is taken.
    if (!runtime.available()) {
      core.schemas().markFresh(siteId);
      return;
    }
    try {
      runtime
          .locks()
          .site(
              siteId,
              RESTORE_LOCK_WAIT,
              () -> {
                try (var c = runtime.setupConnection()) {
                  c.setAutoCommit(true);
                  // A site with no registry row has nothing to retire; the lock is still taken and
                  // released.
                  var row = runtime.registry().site(c, siteId);
                  if (row.isPresent()) {
                    core.schemas().retire(c, siteId, row.get().schema());
                  }
                }
                return null;
              });
    } catch (SQLException | RuntimeException exception) {
      // Lock timeouts and SQL or other runtime failures all fall back to markFresh instead of
      // failing the restore.
      log.warn(
          "database: could not retire the old data of site '{}' now; the sweep will: {}",
          siteId,
          DatabaseRuntime.describe(exception));
      core.schemas().markFresh(siteId);
    }
  }

  /**
   * Loads one plugin's backed-up tables into {@code schema} in one transaction: the plugin's own
   * tables are emptied, the rows inserted while the engine's load suspensions are in place, and
   * the plugin's sequences set to their backed-up values.
   */
  void load(Archive.Entries in, Archive archive, Consumer consumer, String schema)
      throws SQLException, IOException {
    var runtime = core.runtime();
    var engine = runtime.engine();
    // The flag only switches the insert to OVERRIDING SYSTEM VALUE in Plan.insert.
    boolean postgres = engine instanceof PostgresEngine;
    try (var c = runtime.setupConnection()) {
      // bind runs in auto-commit mode; auto-commit is turned off only afterwards, so deletes,
      // inserts and sequence updates share one transaction.
      c.setAutoCommit(true);
      engine.bind(c, schema, DatabaseRuntime.LONG_TIMEOUT);
      c.setAutoCommit(false);
      boolean done = false;
      try {
        var catalog = engine.tables(c, schema); // one introspection pass for the whole load
        // Own tables are chosen by the consumer's prefix and sorted, so the deletes run in name
        // order.
        var own =
            catalog.keySet().stream().filter(t -> t.startsWith(consumer.prefix())).sorted().toList();
        // Every table's column mapping is resolved before anything is deleted.
        var plans = new LinkedHashMap<Archive.Table, Plan>();
        // Planning every archived table first means a mapping error throws before any row is
        // deleted.
        for (var table : archive.tables(consumer.pluginId())) {
          plans.put(table, plan(table, catalog, consumer));
        }
        // The engine suspends what would slow or block the load; the returned statements put it
        // back once the rows are in.
        List<String> putBack = engine.suspendForLoad(c, schema, own);
        // Every table of the plugin is emptied, whether the backup carries it or not.
        for (String table : own) {
          Jdbc.execute(c, "DELETE FROM " + engine.quote(table));
        }
        // The decompressed rows of the whole load are capped at twenty times the backup budget.
        var decompressed = new long[] {0};
        long cap = runtime.config().backupBudgetBytes() * 20L;
        for (var e : plans.entrySet()) {
          var plan = e.getValue();
          // One prepared statement per table, built from the plan's live column names.
          try (var ps = c.prepareStatement(plan.insert(engine, postgres))) {
            // A one-element array so the row callback can update the batch count.
            int[] pending = {0};
            for (var part : e.getKey().parts()) {
              Archive.forEachRow(
                  in.read(part.entry()),
                  e.getKey().name(),
                  e.getKey().columns(),
                  cap,
                  decompressed,
                  values -> {
                    try {
                      for (int i = 0; i < values.length; i++) {
                        engine.bindValue(ps, i + 1, plan.types().get(i), values[i]);
                      }
                      ps.addBatch();
                      // Rows are sent in batches of BATCH. For example, 1200 rows run as 500, then
                      // 500, and the remaining 200 are sent after the parts.
                      if (++pending[0] >= BATCH) {
                        ps.executeBatch();
                        pending[0] = 0;
                      }
                    } catch (SQLException
                        | IllegalArgumentException
                        | DateTimeException
                        | ArithmeticException exception) {
                      // A value the target column cannot hold fails the load with its table named.
                      throw new IOException(
                          "a value of table "
                              + e.getKey().name()
                              + " does not fit its column: "
                              + exception.getMessage(),
                          exception);
                    }
                  });
            }
            if (pending[0] > 0) {
              ps.executeBatch();
            }
          }
        }
        // The put-back statements run only after every row is in and before the commit, so they
        // are part of the same transaction.
        for (String statement : putBack) {
          Jdbc.execute(c, statement);
        }
        // Only sequences that exist here and carry the plugin's prefix are set.
        var sequences =
            engine.sequences(c, schema).stream().map(Engine.Sequence::name).toList();
        for (var s : archive.sequences(consumer.pluginId())) {
          // Archived sequences without a live match or outside the prefix are skipped without an
          // error.
          if (sequences.contains(s.name()) && s.name().startsWith(consumer.prefix())) {
            engine.setSequence(c, schema, s.name(), s.next());
          }
        }
        // done is set only after the commit succeeds, so any earlier exception takes the rollback
        // path below.
        c.commit();
        done = true;
      } finally {
        if (done) {
          c.setAutoCommit(true);
        } else {
          try {
            c.rollback(); // never return an open transaction with locks into the setup pool
          } catch (SQLException ignored) {
            // best effort; the connection is evicted below
          }
          // A failed load's connection is evicted, so it is never reused with state left over from
          // the failure.
          runtime.evictSetup(c);
        }
      }
    }
  }

  /** A resolved table mapping: the live table and its column names and types, in archive column order. */
  private record Plan(String table, List<String> columns, List<String> types) {

    /**
     * Produces INSERT INTO t (a, b) VALUES (?, ?) with one placeholder per column, in the order
     * the archived row values are bound.
     */
    String insert(Engine engine, boolean postgres) {
      var sql = new StringBuilder("INSERT INTO ").append(engine.quote(table)).append(" (");
      for (int i = 0; i < columns.size(); i++) {
        sql.append(i == 0 ? "" : ", ").append(engine.quote(columns.get(i)));
      }
      // Postgres needs OVERRIDING SYSTEM VALUE to write backed-up values into identity columns.
      sql.append(")").append(postgres ? " OVERRIDING SYSTEM VALUE" : "").append(" VALUES (");
      for (int i = 0; i < columns.size(); i++) {
        sql.append(i == 0 ? "?" : ", ?");
      }
      return sql.append(")").toString();
    }
  }

  /**
   * Maps one archived table onto the live table, or fails with an operator-facing reason: the
   * table must carry the plugin's prefix, exist here by exact name, have every archived column
   * with a compatible type, and leave out only columns that are nullable or have a default.
   */
  private static Plan plan(
      Archive.Table table,
      Map<String, List<Engine.Column>> catalog,
      Consumer consumer)
      throws IOException {
    // The prefix is checked against the archived name before the catalog is searched, so an
    // archive cannot direct rows into another plugin's tables.
    if (!table.name().startsWith(consumer.prefix())) {
      throw new IOException(
          "table "
              + table.name()
              + " is outside the prefix of plugin '"
              + consumer.pluginId()
              + "'");
    }
    String target = null;
    for (var name : catalog.keySet()) {
      // The match is exact and case-sensitive.
      if (name.equals(table.name())) {
        target = name;
      }
    }
    if (target == null) {
      throw new IOException(
          "plugin '"
              + consumer.pluginId()
              + "' has no table "
              + table.name()
              + " at the backup's version");
    }
    // Live columns by their stored spelling; matched ones are removed, the rest checked below.
    var targetColumns = new LinkedHashMap<String, Engine.Column>();
    for (var col : catalog.get(target)) {
      targetColumns.put(col.name(), col);
    }
    var names = new ArrayList<String>();
    var types = new ArrayList<String>();
    for (var col : table.columns()) {
      // Removing matched columns means an archived column named twice fails on its second
      // occurrence, because the first one already took it.
      var t = targetColumns.remove(col.name());
      if (t == null) {
        throw new IOException(
            "table " + table.name() + " has no column " + col.name());
      }
      // Compatibility is decided by Portable.compatible on the archived and live type strings.
      if (!Portable.compatible(col.type(), t.type())) {
        throw new IOException(
            "column "
                + table.name()
                + "."
                + col.name()
                + " is "
                + t.type()
                + " here but "
                + col.type()
                + " in the backup");
      }
      // The live name and type are kept, so the insert and bindValue follow the live table's
      // definition.
      names.add(t.name());
      types.add(t.type());
    }
    // Columns the backup does not carry must accept being left out of the insert.
    for (var rest : targetColumns.values()) {
      if (!rest.nullable() && !rest.hasDefault()) {
        throw new IOException(
            "column "
                + table.name()
                + "."
                + rest.name()
                + " is required but not in the backup");
      }
    }
    // Immutable copies, since the plan is shared by the insert builder and the bind loop.
    return new Plan(target, List.copyOf(names), List.copyOf(types));
  }

  // --- PARKED DATA ------------------------------------------------------------------------

  /**
   * Keeps one absent plugin's backed-up data in the site files under {@code deferred/<plugin>/}:
   * the folder is replaced, each table index and part is stored Base64-encoded, and a manifest
   * naming only this plugin is written last. A failure only logs.
   */
  private void park(
      Archive.Entries in, Archive archive, String siteId, String plugin) {
    // Entries are stored under their archive paths plus .b64, so parkedEntries can read them back
    // by the same names.
    var folder = PARKED + plugin + "/";
    try {
      // Removing the old folder first means data from an earlier park never mixes with this one.
      files.deleteTree(siteId, PARKED + plugin);
      var manifest = new LinkedHashMap<String, Object>();
      manifest.put("format", Archive.FORMAT);
      manifest.put("dialect", archive.dialect);
      manifest.put("plugins", Map.of(plugin, Map.of("version", archive.plugins.get(plugin))));
      var tables = new ArrayList<Map<String, Object>>();
      for (var t : archive.tables(plugin)) {
        tables.add(Map.of("name", t.name(), "plugin", plugin));
        // The index is copied byte for byte from the archive, not rebuilt, so its part names and
        // checksums stay as they were.
        files.writeText(
            siteId,
            folder + "tables/" + t.name() + "/index.json.b64",
            Base64.getEncoder().encodeToString(in.read("tables/" + t.name() + "/index.json")));
        for (var p : t.parts()) {
          files.writeText(
              siteId, folder + p.entry() + ".b64", Base64.getEncoder().encodeToString(in.read(p.entry())));
        }
      }
      manifest.put("tables", tables);
      var sequences = new ArrayList<Map<String, Object>>();
      for (var s : archive.sequences(plugin)) {
        sequences.add(
            Map.of(
                "name", s.name(),
                "plugin", plugin,
                "next", Long.toString(s.next()),
                "increment", Long.toString(s.increment())));
      }
      manifest.put("sequences", sequences);
      // Written last: if any earlier write fails, no manifest exists and version reports no kept
      // data for the plugin.
      files.writeText(
          siteId,
          folder + "manifest.json.b64",
          Base64.getEncoder().encodeToString(Archive.json().writeValueAsBytes(manifest)));
      log.info(
          "database: kept the data of plugin '{}' for site '{}' until that plugin is installed",
          plugin,
          siteId);
    } catch (IOException | RuntimeException exception) {
      log.warn(
          "database: could not keep the data of absent plugin '{}' for site '{}': {}",
          plugin,
          siteId,
          exception.getMessage());
    }
  }

  /** A {@link Archive.Entries} view over one plugin's parked entries, named in archive paths. */
  private Archive.Entries parkedEntries(String siteId, String plugin) {
    var folder = PARKED + plugin + "/";
    return new Archive.Entries() {
      @Override
      public boolean has(String entry) throws IOException {
        // An entry counts as present when its .b64 file exists; its content is not checked here.
        return files.stat(siteId, folder + entry + ".b64").isPresent();
      }

      @Override
      public byte[] read(String entry) throws IOException {
        var text =
            files
                .readText(siteId, folder + entry + ".b64")
                .orElseThrow(() -> new IOException("parked entry missing: " + entry));
        try {
          // Surrounding whitespace is stripped before decoding, so a trailing newline in the
          // stored text does no harm.
          return Base64.getDecoder()
              .decode(text.strip().getBytes(StandardCharsets.US_ASCII));
        } catch (IllegalArgumentException damaged) {
          // A decoding failure is reported as a damaged entry, naming only the entry.
          throw new IOException("parked entry is damaged: " + entry);
        }
      }
    };
  }

  @Override
  public Optional<Integer> version(String siteId, Consumer consumer) throws IOException {
    // The parked manifest decides everything: without it, empty is returned and nothing else is
    // read.
    var in = parkedEntries(siteId, consumer.pluginId());
    if (!in.has("manifest.json")) {
      return Optional.empty();
    }
    // Reads the parked manifest and indexes the same way a restore reads an archive, with the same
    // budget.
    var version =
        Archive.read(
                in,
                core.runtime().config().backupBudgetBytes(),
                core.runtime().engine() instanceof PostgresEngine)
            .plugins
            .get(consumer.pluginId());
    // A manifest that parses but does not name this plugin is an error, not an absence.
    if (version == null) {
      throw new IOException("the kept data does not name plugin '" + consumer.pluginId() + "'");
    }
    return Optional.of(version);
  }

  @Override
  public void load(String siteId, Consumer consumer, String schema)
      throws SQLException, IOException {
    // Fails in Archive.read when the parked manifest is missing, since parkedEntries raises an
    // error for missing entries.
    var in = parkedEntries(siteId, consumer.pluginId());
    var archive =
        Archive.read(
            in,
            core.runtime().config().backupBudgetBytes(),
            core.runtime().engine() instanceof PostgresEngine);
    // Uses the same transactional load as a restore, so a failure rolls back and leaves the kept
    // data in place.
    load(in, archive, consumer, schema);
    // The manifest is removed only after the data is loaded, so the kept data stays loadable
    // until then.
    files.delete(siteId, PARKED + consumer.pluginId() + "/manifest.json.b64");
    log.info(
        "database: loaded the kept data of plugin '{}' into site '{}'",
        consumer.pluginId(),
        siteId);
    try {
      // Runs after the manifest is gone, so even partial leftovers are no longer seen as kept data
      // by version.
      files.deleteTree(siteId, PARKED + consumer.pluginId());
    } catch (IOException | RuntimeException exception) {
      // The data is loaded and the manifest is gone; the leftovers are only logged.
      log.warn(
          "database: the rest of the kept data of plugin '{}' in site '{}' could not be removed: {}",
          consumer.pluginId(),
          siteId,
          DatabaseRuntime.describe(exception));
    }
  }
}
