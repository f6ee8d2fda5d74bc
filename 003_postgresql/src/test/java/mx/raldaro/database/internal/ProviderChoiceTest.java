/*
 * Pins how ProviderChoice.running picks the one database provider to use and turns its server
 * settings into a DatabaseConfig. It is given the plug-in's own DatabaseProps and the installed
 * providers. Choosing covers the provider value against what is installed, and the server keys
 * left behind in database.yml. Validating checks host, port, TLS and CA certificate, and the
 * clamping of the tuning values and their fallbacks.
 */
package mx.raldaro.database.internal;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.time.Duration;
import java.util.List;

import mx.raldaro.database.mariadb.MariaDbProvider;
import mx.raldaro.database.postgresql.PostgresProvider;
import mx.raldaro.database.spi.ConnectionSettings;
import mx.raldaro.database.spi.DatabaseProvider;
import mx.raldaro.database.spi.ProviderSettings;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

/** The rules of job 3: which provider is chosen, and how its settings become a DatabaseConfig. */
class ProviderChoiceTest {

    static ProviderSettings server(String host, String port, String tls, String ca) {
        // Database, user and password are fixed and collation is left unset. Only host, port, TLS
        // and certificate vary between cases.
        return new ProviderSettings(host, port, "runway", "runway", "secret", tls, ca, null);
    }

    static final ProviderSettings GOOD = server("db.example", "", "disable", null);

    static DatabaseProvider postgres(ProviderSettings running) {
        // Each provider's settings supplier always returns the given settings.
        return new PostgresProvider(() -> running, () -> null);
    }

    static DatabaseProvider mariadb(ProviderSettings running) {
        return new MariaDbProvider(() -> running, () -> null);
    }

    static DatabaseProps props(String provider) {
        DatabaseProps props = new DatabaseProps();
        props.setProvider(provider);
        return props;
    }

    @Nested
    class Choosing {

        @Test
        void autoTakesTheOnlyInstalledProvider() {
            // An unset provider behaves as auto.
            var chosen = ProviderChoice.running(props(null), List.of(mariadb(GOOD)));
            assertThat(chosen.provider().id()).isEqualTo("mariadb");
            assertThat(chosen.config().provider()).isEqualTo("mariadb");
        }

        @Test
        void noneInstalledIsNoProvider() {
            // Nothing installed is the NoProviderException case, kept apart from the other
            // refusals.
            assertThatThrownBy(() -> ProviderChoice.running(props("auto"), List.of()))
                    .isInstanceOf(ProviderChoice.NoProviderException.class)
                    .hasMessageContaining("no provider plugin is installed");
        }

        @Test
        void bothInstalledUnderAutoAsksForAChoice() {
            var both = List.of(postgres(GOOD), mariadb(GOOD));
            // Auto with both installed is refused as an ordinary error, not as a missing provider.
            // Naming one resolves it, and the name is matched in any case.
            assertThatThrownBy(() -> ProviderChoice.running(props("auto"), both))
                    .isNotInstanceOf(ProviderChoice.NoProviderException.class)
                    .hasMessageContaining("both provider plugins are installed");
            assertThat(ProviderChoice.running(props("PostgreSQL"), both).provider().id()).isEqualTo("postgresql");
        }

        @Test
        void unknownValueIsRefused() {
            // The message lists the three values accepted.
            assertThatThrownBy(() -> ProviderChoice.running(props("oracle"), List.of(postgres(GOOD))))
                    .hasMessage("unknown provider: oracle (auto, postgresql or mariadb)");
        }

        @Test
        void chosenProviderMustBeInstalled() {
            // An explicit choice that is not installed is a missing provider, and the message
            // names its plug-in.
            assertThatThrownBy(() -> ProviderChoice.running(props("mariadb"), List.of(postgres(GOOD))))
                    .isInstanceOf(ProviderChoice.NoProviderException.class)
                    .hasMessageContaining("(database-mariadb) is not installed");
        }

        @Test
        void serverKeysLeftInTheOldPlaceAreNamed() {
            // Port is only blanks, so ProviderSettings.read turns it into null and it is not
            // named. The message lists host and password in ProviderSettings order.
            DatabaseProps props = props(null);
            props.setHost("db.example");
            props.setPort(" ");
            props.setPassword("secret");
            // The provider's own settings are all null, so only the keys left in database.yml
            // could supply a server.
            var noServer = new ProviderSettings(null, null, null, null, null, null, null, null);
            assertThatThrownBy(() -> ProviderChoice.running(props, List.of(postgres(noServer))))
                    .hasMessageContaining("move host, password from plugin-settings/database.yml"
                            + " to plugin-settings/database-postgresql.yml");
        }

        @Test
        void noServerSet() {
            // A password alone does not make a server.
            var noServer = new ProviderSettings(null, null, null, null, "secret", null, null, null);
            assertThatThrownBy(() -> ProviderChoice.running(props(null), List.of(postgres(noServer))))
                    .hasMessage("no server is set: enter it on the database-postgresql plugin's settings page");
        }
    }

    @Nested
    class Validating {

        static DatabaseConfig config(ProviderSettings server) {
            return ProviderChoice.running(props(null), List.of(postgres(server))).config();
        }

        @Test
        void host() {
            // Brackets are stripped from an IPv6 literal and names are lower-cased. A host with a
            // colon is read as IPv6, so host:port fails as IPv6. Dotted digits with an octet above
            // 255 fail as IPv4.
            assertThat(config(server("[::1]", "", "disable", null)).host()).isEqualTo("::1");
            assertThat(config(server("DB.Example", "", "disable", null)).host()).isEqualTo("db.example");
            assertThatThrownBy(() -> config(server("db.example:5432", "", "disable", null)))
                    .hasMessage("database-postgresql settings: the host is not a valid IPv6 address");
            assertThatThrownBy(() -> config(server("999.1.1.1", "", "disable", null)))
                    .hasMessageContaining("not a valid IPv4 address");
        }

        @Test
        void port() {
            // A blank port gives 0.
            assertThat(config(GOOD).port()).isZero();
            assertThat(config(server("db.example", "6543", "disable", null)).port()).isEqualTo(6543);
            assertThatThrownBy(() -> config(server("db.example", "70000", "disable", null)))
                    .hasMessageContaining("the port must be between 1 and 65535");
        }

        @Test
        void tls() {
            // No TLS value means VERIFY_FULL, and values match in any case. Values outside the
            // three accepted ones are refused, even one named by another driver.
            assertThat(config(server("db.example", null, null, null)).tls())
                    .isEqualTo(ConnectionSettings.Tls.VERIFY_FULL);
            assertThat(config(server("db.example", null, "Require", null)).tls())
                    .isEqualTo(ConnectionSettings.Tls.REQUIRE);
            assertThatThrownBy(() -> config(server("db.example", null, "prefer", null)))
                    .hasMessageContaining("tls must be disable, require or verify-full");
        }

        @Test
        void certificate() {
            assertThatThrownBy(() -> config(server("db.example", null, null, "not a certificate")))
                    .hasMessageContaining("must be in PEM form");
            // The PEM armour is present but the body is not a certificate, so the check passes PEM
            // form and fails at X.509 parsing.
            String garbage = "-----BEGIN CERTIFICATE-----\nAAAA\n-----END CERTIFICATE-----";
            assertThatThrownBy(() -> config(server("db.example", null, null, garbage)))
                    .hasMessageContaining("cannot be read as an X.509 certificate");
        }

        @Test
        void tuningIsClampedWithFallbacks() {
            // poolMax 500 is capped at 200, and a 0 s timeout is raised to 1 s. The unset backup
            // budget falls back to 128 MiB and the namespace to rw. An unset pool gives 10.
            DatabaseProps props = props(null);
            props.setPoolMax(500);
            props.setStatementTimeoutSeconds(0);
            var clamped = ProviderChoice.running(props, List.of(postgres(GOOD))).config();
            assertThat(clamped.poolMax()).isEqualTo(200);
            assertThat(clamped.statementTimeout()).isEqualTo(Duration.ofSeconds(1));
            assertThat(clamped.backupBudgetBytes()).isEqualTo(128L * 1024 * 1024);
            assertThat(clamped.namespace()).isEqualTo("rw");
            assertThat(config(GOOD).poolMax()).isEqualTo(10);
        }
    }
}
