package mx.raldaro.database;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.concurrent.ScheduledExecutorService;

import mx.raldaro.database.internal.DatabaseRuntime.Status;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

/** Jobs 1–6 and 18: the host starts the plug-ins against a real server, the operator's screens. */
public class StartTest {

    @TempDir
    Path home;

    static final String PG_URL = "jdbc:postgresql://" + env("RUNWAY_PG_HOST", "localhost") + ":"
            + env("RUNWAY_PG_PORT", "5432") + "/" + env("RUNWAY_PG_DATABASE", "runway");

    /** A connection of its own to the test PostgreSQL server, not counted as the plug-in's. */
    static Connection pg() throws SQLException {
        return DriverManager.getConnection(PG_URL + "?ApplicationName=check",
                env("RUNWAY_PG_USER", "runway"), env("RUNWAY_PG_PASSWORD", "runway"));
    }

    public static String env(String name, String fallback) {
        String value = System.getenv(name);
        return value == null || value.isBlank() ? fallback : value;
    }

    @ParameterizedTest
    @CsvSource({"postgresql, PostgreSQL, pgjdbc 42.7.10, :5432/runway", "mariadb, MariaDB, MariaDB Connector/J, :3306/runway"})
    void startsAvailableAndShowsItsHealth(String profile, String server, String driver, String target) throws Exception {
        try (Host host = Host.start(home, "--spring.profiles.active=" + profile)) {
            host.awaitStatus(Status.AVAILABLE);
            String health = host.page("/__app/database");
            assertThat(health).contains("AVAILABLE", server, driver, target, host.namespace,
                    host.runtime().registry().nodeId());
            assertThat(host.runtime().registry().appSchema()).isEqualTo(host.namespace + "_app");
            assertThat(host.postThenFollow("/__app/database/test-running"))
                    .contains("class=\"ok\">Connected: " + server);
        }
    }

    @Test
    void notReadyStatesShowOnTheHealthScreen() throws Exception {
        try (Host host = Host.start(home, "--runway.host.plugins=database")) {
            host.awaitStatus(Status.NO_PROVIDER);
            assertThat(host.page("/__app/database")).contains("NO_PROVIDER", "no provider plugin is installed");
            assertThat(host.postThenFollow("/__app/database/test-running"))
                    .contains("class=\"error\">The database is not in use: no provider plugin is installed");
        }
        try (Host host = Host.start(home, "--spring.profiles.active=postgresql",
                "--runway.plugin.database-postgresql.port=1")) {
            host.awaitStatus(Status.CONNECTING);
            Host.await(() -> host.runtime().health().lastError() != null, "a failed attempt");
            assertThat(host.page("/__app/database")).contains("CONNECTING", "refused");
        }
    }

    @Test
    void stoppingClosesThePoolsAndTheWorkers() throws Exception {
        Host host = Host.start(home, "--spring.profiles.active=postgresql");
        var runtime = host.awaitStatus(Status.AVAILABLE).runtime();
        var executor = host.bean("database", ScheduledExecutorService.class);
        assertThat(runwayConnections()).isPositive();
        host.close();
        assertThat(runtime.status()).isEqualTo(Status.STOPPED);
        assertThat(executor.isShutdown()).isTrue();
        Host.await(() -> runwayConnections() == 0, "the pools to close");
    }

    static int runwayConnections() {
        try (var c = pg();
             var rs = c.createStatement().executeQuery(
                     "SELECT count(*) FROM pg_stat_activity WHERE application_name = 'runway'")) {
            rs.next();
            return rs.getInt(1);
        } catch (SQLException e) {
            throw new AssertionError(e);
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"postgresql", "mariadb"})
    void testsTheSavedSettingsOfOneProvider(String provider) throws Exception {
        try (Host host = Host.start(home, "--spring.profiles.active=" + provider)) {
            String prefix = provider.equals("postgresql") ? "RUNWAY_PG_" : "RUNWAY_MARIADB_";
            String port = env(prefix + "PORT", provider.equals("postgresql") ? "5432" : "3306");
            String good = "host: " + env(prefix + "HOST", "localhost") + "\nport: " + port + "\ndatabase: "
                    + env(prefix + "DATABASE", "runway") + "\nusername: " + env(prefix + "USER", "runway")
                    + "\npassword: " + env(prefix + "PASSWORD", "runway") + "\n";
            assertThat(saved(host, provider, "")).contains("The settings cannot be used: no server is saved");
            assertThat(saved(host, provider, good + "tls: disable\n")).contains("class=\"ok\">Connected: ");
            assertThat(saved(host, provider, good.replaceFirst("password: .*", "password: wrong") + "tls: disable\n"))
                    .contains("The server refused the username or password.");
            assertThat(saved(host, provider, good.replaceFirst("database: .*", "database: nosuchdb") + "tls: disable\n"))
                    .contains("The database does not exist on the server");
            assertThat(saved(host, provider, good.replace("port: " + port, "port: 1") + "tls: disable\n"))
                    .contains("The server could not be reached.");
            if (provider.equals("postgresql")) {
                assertThat(saved(host, provider, good + "tls: verify-full\n")).contains("The TLS handshake failed");
                assertThat(host.postThenFollow("/__app/database/test-saved", "provider", "mariadb"))
                        .contains("The provider plugin database-mariadb is not installed.");
            }
        }
    }

    static String saved(Host host, String provider, String yml) throws Exception {
        Path file = host.home.resolve("plugin-settings/database-" + provider + ".yml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, yml);
        return host.postThenFollow("/__app/database/test-saved", "provider", provider);
    }
}
