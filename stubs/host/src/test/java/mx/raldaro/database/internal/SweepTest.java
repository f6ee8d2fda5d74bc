package mx.raldaro.database.internal;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.nio.file.Path;
import java.util.Map;

import mx.raldaro.database.Host;
import mx.raldaro.database.Notes;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.util.FileSystemUtils;

/** Job 14: the reconcile sweep finishes or cleans what a failed step left. */
class SweepTest {

    @Test
    void theSweepDropsLeftoverStagingAndRetiresTheDataOfVanishedSites(@TempDir Path home) throws Exception {
        Notes.install(home, "notes", Map.of());
        try (Host host = Host.start(home, "--spring.profiles.active=postgresql")) {
            host.awaitStatus(DatabaseRuntime.Status.AVAILABLE);
            host.call(post("/__app/sites").param("id", "alpha"));
            host.call(post("/__app/sites").param("id", "beta"));
            host.call(post("/sites/alpha/notes").param("text", "one"));
            host.call(post("/sites/beta/notes").param("text", "two"));
            var core = host.bean("database", DatabaseCore.class);
            String staging = core.schemas().createStaging("alpha"); // a restore that stopped before its switch
            FileSystemUtils.deleteRecursively(home.resolve("sites/beta")); // a deletion this node was not told of
            core.schemas().reconcile();
            var runtime = core.runtime();
            try (var c = runtime.setupConnection()) {
                assertThat(runtime.registry().schemas(c).rows()).noneMatch(row -> row.schema().equals(staging));
                assertThat(runtime.engine().listSchemas(c, host.namespace)).doesNotContain(staging);
                assertThat(runtime.registry().site(c, "beta")).isEmpty();
                assertThat(runtime.registry().site(c, "alpha").orElseThrow().state()).isEqualTo(SiteSchemas.LIVE);
            }
            assertThat(host.page("/sites/alpha/notes")).isEqualTo("1: one\n");
        }
    }
}
