package mx.raldaro.database.internal;

import static mx.raldaro.database.StartTest.env;
import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import mx.raldaro.database.postgresql.PostgresProvider;
import mx.raldaro.database.spi.ProviderSettings;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 3: an attempt that finds no usable settings is tried again, and a later one connects. */
class DatabaseRuntimeTest {

    @Test
    void aFailedPrepareIsRetriedUntilTheSettingsArrive(@TempDir Path work) throws Exception {
        var server = new ProviderSettings(env("RUNWAY_PG_HOST", "localhost"), env("RUNWAY_PG_PORT", "5432"),
                env("RUNWAY_PG_DATABASE", "runway"), env("RUNWAY_PG_USER", "runway"),
                env("RUNWAY_PG_PASSWORD", "runway"), "disable", null, null);
        var props = new DatabaseProps();
        props.setNamespace("tretry");
        AtomicInteger calls = new AtomicInteger();
        var executor = Executors.newScheduledThreadPool(2);
        var runtime = new DatabaseRuntime(() -> {
            // no server set on the first attempt; the provider is given its settings afterwards
            var settings = calls.incrementAndGet() == 1 ? new ProviderSettings(null, null, null, null, null, null, null, null) : server;
            return ProviderChoice.running(props, List.of(new PostgresProvider(() -> settings, () -> null)));
        }, work, executor);
        try {
            runtime.start();
            long end = System.currentTimeMillis() + 20_000;
            while (runtime.status() != DatabaseRuntime.Status.AVAILABLE && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
            assertThat(runtime.status()).isEqualTo(DatabaseRuntime.Status.AVAILABLE);
            assertThat(calls.get()).isEqualTo(2);
        } finally {
            runtime.stop();
            executor.shutdownNow();
        }
    }
}
