/*
 * Builds a MariaDB `DataSource` from `ConnectionSettings` and reports the connector version and
 * the provider's live and saved settings. `dataSource` delegates to `url`, which assembles a JDBC
 * url from host, port, database and a fixed set of hardening parameters plus a TLS-dependent
 * `sslMode`, then applies the credentials. Every url value, the host and the database name pass
 * through `literal` before being appended. The two settings suppliers are evaluated afresh on every
 * settings call, so callers always see their current result.
 */
package mx.raldaro.database.mariadb;

import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import javax.sql.DataSource;

import mx.raldaro.database.spi.ConnectionSettings;
import mx.raldaro.database.spi.DatabaseProvider;
import mx.raldaro.database.spi.ProviderSettings;

import org.mariadb.jdbc.MariaDbDataSource;

/**
 * The MariaDB {@link DatabaseProvider}: a {@link MariaDbDataSource} configured
 * so that local data is refused, multi-statement queries are off and server
 * redirects are not followed.
 */
public final class MariaDbProvider implements DatabaseProvider {

    /**
     * Used by `portOr` when the settings carry no port of their own.
     */
    static final int DEFAULT_PORT = 3306;

    /**
     * Either supplier may return null, which the settings methods turn into an empty Optional.
     */
    private final Supplier<ProviderSettings> running;
    private final Supplier<ProviderSettings> saved;

    /** A provider reporting neither live nor saved settings. */
    public MariaDbProvider() {

        // Both settings methods therefore always return empty.
        this(() -> null, () -> null);
    }

    /**
     * A provider backed by the given settings suppliers.
     *
     * @param running the live settings, may supply {@code null}
     * @param saved   the saved settings, may supply {@code null}
     */
    public MariaDbProvider(Supplier<ProviderSettings> running, Supplier<ProviderSettings> saved) {

        this.running = Objects.requireNonNull(running, "running");
        this.saved = Objects.requireNonNull(saved, "saved");
    }

    @Override
    public String id() {

        return "mariadb";
    }

    @Override
    public String driverVersion() {

        // When the connector jar's manifest has no implementation version, the result is just the
        // prefix followed by a space.
        var version = MariaDbDataSource.class.getPackage().getImplementationVersion();

        return "MariaDB Connector/J " + (version == null ? "" : version).strip();
    }

    @Override
    public DataSource dataSource(ConnectionSettings settings) {

        Objects.requireNonNull(settings, "settings");

        // The connector's constructor throws `SQLException` for a url it cannot accept, rethrown
        // here as unchecked; the `IllegalArgumentException` from `literal` propagates unchanged.
        try {
            var ds = new MariaDbDataSource(url(settings));
            ds.setUser(settings.username());
            ds.setPassword(settings.password());

            return ds;
        }
        catch (SQLException e) {
            throw new IllegalArgumentException("the MariaDB connection settings are not usable", e);
        }
    }

    /**
     * Builds the JDBC url: local data refused, one statement per call, no
     * redirects — on top of the TLS policy mapped onto the connector's
     * {@code sslMode}.
     */
    static String url(ConnectionSettings settings) {

        // IPv6 literals contain colons, so they are bracketed to keep the port separator
        // unambiguous, e.g. "::1" becomes "[::1]".
        var host = literal(settings.host().indexOf(':') >= 0 ? "[" + settings.host() + "]" : settings.host());
        // Insertion order keeps the query string identical for identical settings.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("allowLocalInfile", "false");
        params.put("allowMultiQueries", "false");
        params.put("permitRedirect", "false");
        params.put("allowPublicKeyRetrieval", "false");
        // The session time zone is fixed to UTC.
        params.put("connectionTimeZone", "UTC");
        params.put("tcpKeepAlive", "true");
        // Zero, negative or sub-millisecond durations are clamped to 1 ms, e.g. 500 µs gives
        // toMillis 0, written as 1.
        params.put("connectTimeout", Long.toString(Math.max(1, settings.connectTimeout().toMillis())));
        params.put("socketTimeout", Long.toString(Math.max(1, settings.socketTimeout().toMillis())));
        switch (settings.tls()) {

            case DISABLE -> params.put("sslMode", "disable");
            // "trust" encrypts the connection without validating the server certificate.
            case REQUIRE -> params.put("sslMode", "trust");
            case VERIFY_FULL -> {
                params.put("sslMode", "verify-full");
                if (settings.caCertificate() != null) {
                    // Made absolute so the connector does not resolve it against its own working
                    // directory.
                    params.put("serverSslCert", settings.caCertificate().toAbsolutePath().toString());
                }
            }
            // Reached only by TLS policies this switch does not list.
            default -> throw new IllegalArgumentException("unknown TLS policy " + settings.tls());
        }

        var url = new StringBuilder("jdbc:mariadb://").append(host).append(':')
                .append(settings.portOr(DEFAULT_PORT)).append('/').append(literal(settings.database()));
        // The first parameter is introduced by '?', every later one by '&'.
        var sep = '?';
        for (var e : params.entrySet()) {

            url.append(sep).append(e.getKey()).append('=').append(literal(e.getValue()));
            sep = '&';
        }

        return url.toString();
    }

    /** Rejects values that would break the url's own grammar (injection, stray parameters). */
    private static String literal(String value) {

        // Values are rejected rather than escaped, so a database named "a?b" fails with this
        // exception instead of producing a url.
        if (value.indexOf('&') >= 0 || value.indexOf('?') >= 0 || value.indexOf('=') >= 0) {

            throw new IllegalArgumentException("a connection value cannot contain '&', '?' or '=': " + value);
        }

        return value;
    }

    @Override
    public Optional<ProviderSettings> runningSettings() {

        return Optional.ofNullable(running.get());
    }

    @Override
    public Optional<ProviderSettings> savedSettings() {

        return Optional.ofNullable(saved.get());
    }
}
