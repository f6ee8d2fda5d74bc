package mx.raldaro.database;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import mx.raldaro.database.console.DatabaseScreens;
import mx.raldaro.database.internal.DatabaseCore;
import mx.raldaro.database.internal.DatabaseRuntime.Status;
import mx.raldaro.runway.spi.model.SiteLifecycleEvent;
import mx.raldaro.runway.spi.service.SiteEventListener;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.util.FileSystemUtils;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.mock.web.MockMultipartFile;

/** Jobs 12–17: sites deleted and created again, backed up and restored, and their database line. */
class SitesTest {

    @TempDir
    Path home;

    static Host started(Path home, String profile, String... more) throws Exception {
        String[] args = Arrays.copyOf(more, more.length + 1);
        args[more.length] = "--spring.profiles.active=" + profile;
        return Host.start(home, args).awaitStatus(Status.AVAILABLE);
    }

    static void add(Host host, String site, String... texts) throws Exception {
        for (String text : texts) {
            assertThat(host.call(post("/sites/" + site + "/notes").param("text", text)).getStatus()).isEqualTo(200);
        }
    }

    static byte[] backup(Host host, String site) throws Exception {
        return host.call(get("/__app/sites/" + site + "/backup")).getContentAsByteArray();
    }

    static String restore(Host host, String site, byte[] archive) throws Exception {
        var result = host.mvc.perform(multipart("/__app/sites/" + site + "/restore")
                .file(new MockMultipartFile("archive", archive))
                .with(user("operator").roles("OPERATOR")).with(csrf()))
                .andReturn();
        return String.valueOf(result.getFlashMap().getOrDefault("message", result.getFlashMap().get("error")));
    }

    static String notes(Host host, String site) throws Exception {
        return host.page("/sites/" + site + "/notes");
    }

    @ParameterizedTest
    @ValueSource(strings = {"postgresql", "mariadb"})
    void restoringABackupBringsBackExactlyItsNotes(String profile) throws Exception {
        Notes.install(home, "notes", Map.of());
        try (Host host = started(home, profile)) {
            host.call(post("/__app/sites").param("id", "alpha"));
            host.call(post("/__app/sites").param("id", "empty"));
            add(host, "alpha", "one", "two");
            String before = notes(host, "alpha");
            // the second round backs up what the first restored, untouched since
            for (int round = 1; round <= 2; round++) {
                byte[] archive = backup(host, "alpha");
                add(host, "alpha", "changed");
                assertThat(restore(host, "alpha", archive)).isEqualTo("restored site alpha");
                assertThat(notes(host, "alpha")).isEqualTo(before);
            }
            add(host, "alpha", "after");
            assertThat(notes(host, "alpha")).startsWith(before).endsWith(": after\n");
            var screens = host.bean("database", DatabaseScreens.class);
            var line = screens.site("alpha");
            assertThat(line.hasData()).isTrue();
            assertThat(line.size()).endsWith("MiB");
            assertThat(line.lastRestore()).contains("restored 1 plugin(s)");
            assertThat(screens.site("empty").hasData()).isFalse();
        }
    }

    @Test
    void aDamagedOrTruncatedArchiveKeepsTheLiveNotes() throws Exception {
        Notes.install(home, "notes", Map.of());
        try (Host host = started(home, "postgresql")) {
            host.call(post("/__app/sites").param("id", "alpha"));
            add(host, "alpha", "one");
            byte[] archive = backup(host, "alpha");
            add(host, "alpha", "two");
            String live = notes(host, "alpha");

            assertThat(restore(host, "alpha", damaged(archive))).contains("does not match its checksum");
            assertThat(notes(host, "alpha")).isEqualTo(live);
            assertThat(restore(host, "alpha", Arrays.copyOf(archive, archive.length / 2)))
                    .contains("the archive cannot be read");
            assertThat(notes(host, "alpha")).isEqualTo(live);
            assertThat(host.page("/__app/database")).contains("alpha — ", ": the archive cannot be read");
            assertThat(host.page("/__app/sites")).contains("FAILED ");
        }
    }

    /** The archive with one byte of a table part changed. */
    static byte[] damaged(byte[] archive) throws Exception {
        var out = new ByteArrayOutputStream();
        try (var in = new ZipInputStream(new ByteArrayInputStream(archive)); var zip = new ZipOutputStream(out)) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                byte[] data = in.readAllBytes();
                if (e.getName().contains("/part-")) {
                    data[data.length / 2] ^= 1;
                }
                zip.putNextEntry(new ZipEntry(e.getName()));
                zip.write(data);
            }
        }
        return out.toByteArray();
    }

    @Test
    void dataOfAnAbsentPluginIsKeptUntilItIsInstalled() throws Exception {
        Notes.install(home, "notes", Map.of());
        String ns = "tdef" + Long.toString(System.nanoTime() % 1_000_000, 36);
        byte[] archive;
        try (Host host = started(home, "postgresql", "--runway.plugin.database.namespace=" + ns)) {
            host.call(post("/__app/sites").param("id", "alpha"));
            add(host, "alpha", "kept");
            archive = backup(host, "alpha");
        }
        try (Host host = started(home, "postgresql", "--runway.plugin.database.namespace=" + ns,
                "--runway.host.plugins=database,database-postgresql")) {
            assertThat(restore(host, "alpha", archive)).isEqualTo("restored site alpha");
        }
        Path kept = home.resolve("sites/alpha/files/database/deferred/notes");
        assertThat(kept.resolve("manifest.json.b64")).exists();
        try (Host host = started(home, "postgresql", "--runway.plugin.database.namespace=" + ns)) {
            assertThat(notes(host, "alpha")).isEqualTo("1: kept\n");
            assertThat(kept).doesNotExist();
        }
    }

    @Test
    void aDeletedSiteLosesItsSchemaAndAReusedIdStartsEmpty() throws Exception {
        Notes.install(home, "notes", Map.of());
        try (Host host = started(home, "postgresql")) {
            host.call(post("/__app/sites").param("id", "alpha"));
            add(host, "alpha", "old");
            String schema = host.bean("database", DatabaseCore.class).schemas().resolve("alpha");
            host.call(post("/__app/sites/alpha/delete"));
            Host.await(() -> !schemaExists(schema), "schema " + schema + " to be dropped");
            host.call(post("/__app/sites").param("id", "alpha"));
            assertThat(notes(host, "alpha")).isEmpty();
            add(host, "alpha", "new");
            assertThat(notes(host, "alpha")).isEqualTo("1: new\n");

            // a site deleted on another node, whose drop did not happen: its id, used again, starts empty
            host.call(post("/__app/sites").param("id", "beta"));
            add(host, "beta", "earlier");
            String earlier = host.bean("database", DatabaseCore.class).schemas().resolve("beta");
            FileSystemUtils.deleteRecursively(home.resolve("sites/beta"));
            host.bean("database", SiteEventListener.class)
                    .onSiteLifecycle(new SiteLifecycleEvent(SiteLifecycleEvent.Kind.DELETED, "beta", false));
            host.call(post("/__app/sites").param("id", "beta"));
            Host.await(() -> {
                try {
                    return host.call(get("/sites/beta/notes")).getStatus() == 200;
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }, "the new site beta to get its data");
            assertThat(notes(host, "beta")).isEmpty();
            assertThat(host.bean("database", DatabaseCore.class).schemas().resolve("beta"))
                    .isNotEqualTo(earlier);
        }
    }

    static boolean schemaExists(String schema) {
        try (var c = StartTest.pg();
             var ps = c.prepareStatement("SELECT 1 FROM pg_namespace WHERE nspname = ?")) {
            ps.setString(1, schema);
            try (var rs = ps.executeQuery()) {
                return rs.next();
            }
        } catch (java.sql.SQLException e) {
            throw new AssertionError(e);
        }
    }
}
