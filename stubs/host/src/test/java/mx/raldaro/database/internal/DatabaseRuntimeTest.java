package mx.raldaro.database.internal;

import static mx.raldaro.database.StartTest.env;
import static org.assertj.core.api.Assertions.assertThat;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import mx.raldaro.database.mariadb.MariaDbProvider;
import mx.raldaro.database.postgresql.PostgresProvider;
import mx.raldaro.database.spi.ProviderSettings;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 3: an attempt that finds no usable settings is tried again, and a later one connects; a
 * provider that cannot build its data source shows as not configured.
 */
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

    @Test
    void aProviderThatCannotBuildItsDataSourceIsReportedNotConfigured(@TempDir Path work) throws Exception {
        // The MariaDB url refuses '=' in a value, here in the folder that holds the CA certificate.
        var jdk = KeyStore.getInstance(new File(System.getProperty("java.home"), "lib/security/cacerts"),
                "changeit".toCharArray());
        var pem = "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII))
                .encodeToString(jdk.getCertificate(jdk.aliases().nextElement()).getEncoded()) + "\n-----END CERTIFICATE-----\n";
        var server = new ProviderSettings("localhost", "3306", "runway", "runway", "runway", "verify-full", pem, null);
        var props = new DatabaseProps();
        var executor = Executors.newScheduledThreadPool(2);
        var runtime = new DatabaseRuntime(() -> ProviderChoice.running(props,
                List.of(new MariaDbProvider(() -> server, () -> null))), work.resolve("a=b"), executor);
        try {
            runtime.start();
            long end = System.currentTimeMillis() + 5_000;
            while (runtime.status() != DatabaseRuntime.Status.NOT_CONFIGURED && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            assertThat(runtime.status()).isEqualTo(DatabaseRuntime.Status.NOT_CONFIGURED);
            assertThat(runtime.health().detail()).contains("could not build a data source");
        } finally {
            runtime.stop();
            executor.shutdownNow();
        }
    }
}
