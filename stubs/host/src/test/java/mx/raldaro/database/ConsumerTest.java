package mx.raldaro.database;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import mx.raldaro.database.internal.DatabaseCore;
import mx.raldaro.database.internal.DatabaseRuntime.Status;
import mx.raldaro.database.internal.DatabasesImpl;
import mx.raldaro.database.internal.ScriptSource;
import mx.raldaro.database.spi.DatabaseConsumer;
import mx.raldaro.database.spi.Scope;
import mx.raldaro.database.spi.ScopeNotReadyException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Jobs 7–11: a consumer plug-in registers, works in its app and site scopes, and its migrations are gated. */
class ConsumerTest {

    @TempDir
    Path home;

    @ParameterizedTest
    @ValueSource(strings = {"postgresql", "mariadb"})
    void eachSiteKeepsItsOwnNotesInItsOwnSchema(String profile) throws Exception {
        Notes.install(home, "notes", Map.of());
        try (Host host = Host.start(home, "--spring.profiles.active=" + profile)) {
            host.awaitStatus(Status.AVAILABLE);
            host.call(post("/__app/sites").param("id", "alpha"));
            host.call(post("/__app/sites").param("id", "beta"));
            assertThat(host.call(post("/sites/alpha/notes").param("text", "one")).getContentAsString())
                    .isEqualTo("note 1 added to site alpha\n");
            host.call(post("/sites/alpha/notes").param("text", "two"));
            host.call(post("/notes/site/beta").param("text", "three"));
            assertThat(host.page("/sites/alpha/notes")).isEqualTo("1: one\n2: two\n");
            assertThat(host.page("/sites/alpha/notes?page=1")).isEmpty();
            assertThat(host.page("/notes/site/beta")).isEqualTo("1: three\n");
            var schemas = host.bean("database", DatabaseCore.class).schemas();
            assertThat(schemas.resolve("alpha")).matches(host.namespace + "_s_alpha_\\d+");
            assertThat(schemas.resolve("beta")).matches(host.namespace + "_s_beta_\\d+");
            assertThat(host.home.resolve("sites/beta/files/database/schema.yml")).content().contains("token: ");
            assertThat(host.call(post("/notes/app")).getContentAsString()).isEqualTo("app actions: 1\n");
            var unknown = host.call(get("/notes/site/nosuch"));
            assertThat(unknown.getStatus()).isEqualTo(404);
            assertThat(unknown.getContentAsString()).isEqualTo("no site with id nosuch\n");
            assertThat(host.page("/__app/database")).contains("<li>notes</li>");
        }
    }

    @Test
    void aConsumerOutsideItsOwnJarFolderIsRefused() throws Exception {
        Notes.install(home, "notes-copy", Map.of());
        try (Host host = Host.start(home, "--spring.profiles.active=postgresql",
                "--runway.host.plugins=database,database-postgresql,notes-copy")) {
            host.awaitStatus(Status.AVAILABLE);
            host.call(post("/__app/sites").param("id", "alpha"));
            assertThat(host.call(post("/sites/alpha/notes").param("text", "x")).getContentAsString())
                    .contains("is not in the jar of plugin 'notes'");
            assertThat(host.bean("database", DatabasesImpl.class).consumers()).isEmpty();
        }
    }

    /** A consumer whose scripts are held in memory. */
    record Memo(String pluginId, Set<Scope.Kind> scopes) implements DatabaseConsumer {
    }

    static ScriptSource scripts(String pluginId, Map<String, String> files) {
        return new ScriptSource() {
            @Override
            public String pluginId() {
                return pluginId;
            }

            @Override
            public Optional<byte[]> read(String fileName) {
                return Optional.ofNullable(files.get(fileName.replaceFirst("^db/[^/]+/[^/]+/", ""))).map(String::getBytes);
            }
        };
    }

    @Test
    void registrationAndScopeRules() throws Exception {
        Notes.install(home, "notes", Map.of());
        try (Host host = Host.start(home, "--spring.profiles.active=postgresql")) {
            host.awaitStatus(Status.AVAILABLE);
            var core = host.bean("database", DatabaseCore.class);
            var table = Map.of("app/index", "V1__memo.sql", "app/V1__memo.sql", "CREATE TABLE memo__m (x int)");
            var databases = new DatabasesImpl(core, (type, id) -> scripts(id, table));
            var memo = new Memo("memo", Set.of(Scope.Kind.APP));
            assertThat(databases.of(memo)).isSameAs(databases.of(memo));
            assertThatThrownBy(() -> databases.of(new Memo("memo", Set.of(Scope.Kind.APP))))
                    .hasMessage("plugin 'memo' already has a DatabaseConsumer bean");
            assertThatThrownBy(() -> databases.of(new Memo("empty", Set.of())))
                    .hasMessage("plugin 'empty' declares no database scope");
            assertThatThrownBy(() -> databases.of(memo).siteInBackground("nosuch")).hasMessage("no site with id nosuch");
            host.call(post("/__app/sites").param("id", "alpha"));
            assertThatThrownBy(() -> databases.of(memo).siteInBackground("alpha").read(c -> 1))
                    .hasMessage("plugin 'memo' did not declare the SITE scope in its DatabaseConsumer");

            // two plug-ins migrating the app schema at once see only their own objects
            var slow = new DatabasesImpl(core, (type, id) -> scripts(id, Map.of("app/index", "V1__t.sql",
                    "app/V1__t.sql", "CREATE TABLE " + id + "__t (x int)\n-- runway:next\nSELECT pg_sleep(0."
                            + id.length() + ")")));
            CompletableFuture.allOf(
                    CompletableFuture.runAsync(() -> slow.of(new Memo("slowest", Set.of(Scope.Kind.APP))).app().read(c -> 1)),
                    CompletableFuture.runAsync(() -> slow.of(new Memo("slow", Set.of(Scope.Kind.APP))).app().read(c -> 1)))
                    .join();

            // prefixes are claimed once: a clashing or reserved one is refused
            databases.of(memo).app().transaction(c -> c.createStatement().execute("SELECT x FROM memo__m"));
            for (String id : new String[] {"memo_", "rw_x"}) {
                var other = new Memo(id, Set.of(Scope.Kind.APP));
                assertThatThrownBy(() -> databases.of(other).app().read(c -> 1))
                        .isInstanceOfSatisfying(ScopeNotReadyException.class,
                                e -> assertThat(e.reason()).isEqualTo(ScopeNotReadyException.Reason.PLUGIN_REFUSED));
            }
        }
    }

    static final String V1 = "db/notes/postgresql/site/V1__notes.sql";
    static final String INDEX = "db/notes/postgresql/site/index";
    static final String TWO = "V1__notes.sql\nV2__more.sql\n";
    static final String V2 = "db/notes/postgresql/site/V2__more.sql";

    @Test
    void aFailedOrChangedMigrationRefusesThePluginUntilTheOperatorRecovers() throws Exception {
        String ns = "tmig" + Long.toString(System.nanoTime() % 1_000_000, 36);
        String[] args = {"--spring.profiles.active=postgresql", "--runway.plugin.database.namespace=" + ns};
        Notes.install(home, "notes", Map.of());
        try (Host host = Host.start(home, args)) {
            host.awaitStatus(Status.AVAILABLE);
            for (String site : new String[] {"alpha", "beta"}) {
                host.call(post("/__app/sites").param("id", site));
                host.call(post("/sites/" + site + "/notes").param("text", "before"));
            }
        }
        Notes.install(home, "notes", Map.of(INDEX, TWO, V2,
                "CREATE TABLE notes__more (x int)\n-- runway:next\nSELECT * FROM notes__nosuch"));
        String alpha;
        try (Host host = Host.start(home, args)) {
            host.awaitStatus(Status.AVAILABLE);
            var refused = host.call(post("/sites/alpha/notes").param("text", "x"));
            assertThat(refused.getStatus()).isEqualTo(503);
            assertThat(refused.getContentAsString()).startsWith("MIGRATION_FAILED: script V2__more.sql of plugin 'notes' failed");
            assertThat(host.call(post("/sites/beta/notes").param("text", "x")).getStatus()).isEqualTo(503);
            assertThat(host.page("/__app/database")).contains("V2__more.sql", "FAILED", "mark_applied");
            var schemas = host.bean("database", DatabaseCore.class).schemas();
            alpha = schemas.resolve("alpha");
            assertThat(host.postThenFollow("/__app/database/recover", "schema", schemas.resolve("beta"),
                    "plugin", "notes", "action", "mark_applied")).contains("Done.");
            assertThat(host.call(post("/sites/beta/notes").param("text", "after")).getStatus()).isEqualTo(200);
        }
        Notes.install(home, "notes", Map.of(INDEX, TWO, V2, "CREATE TABLE notes__more (x int)"));
        try (Host host = Host.start(home, args)) {
            host.awaitStatus(Status.AVAILABLE);
            assertThat(host.call(post("/sites/alpha/notes").param("text", "x")).getStatus()).isEqualTo(503);
            host.postThenFollow("/__app/database/recover", "schema", alpha, "plugin", "notes", "action", "retry");
            assertThat(host.call(post("/sites/alpha/notes").param("text", "after")).getStatus()).isEqualTo(200);
        }
        String v1 = Files.readString(Path.of("../notes/src/main/resources/" + V1)).replace("1000", "2000");
        Notes.install(home, "notes", Map.of(INDEX, TWO, V2, "CREATE TABLE notes__more (x int)", V1, v1));
        try (Host host = Host.start(home, args)) {
            host.awaitStatus(Status.AVAILABLE);
            assertThat(host.call(get("/sites/alpha/notes")).getContentAsString())
                    .startsWith("CHECKSUM_MISMATCH: script V1__notes.sql of plugin 'notes' changed after it was applied");
            host.postThenFollow("/__app/database/recover", "schema", alpha, "plugin", "notes", "action", "accept_checksum");
            assertThat(host.page("/sites/alpha/notes")).isEqualTo("1: before\n2: after\n");
        }
    }
}
