/*
 * Holds the validated settings a provider turns into a connection pool. The compact constructor
 * rejects null mandatory fields and out-of-range ports, and it turns a null password into an empty
 * string, so readers never see null there. Providers call portOr with their engine default to
 * resolve a port of 0. toString omits the password and timeouts so the record can be logged.
 */
package mx.raldaro.database.spi;

import java.nio.file.Path;
import java.time.Duration;
import java.util.Objects;

/**
 * The resolved settings a {@link DatabaseProvider} needs in order to build
 * a connection pool. Host, database and username are mandatory. Two
 * fields are optional:
 * <ul>
 *   <li>{@code port}: {@code 0} means "not given", and the provider
 *       supplies its engine default (see {@link #portOr(int)}).</li>
 *   <li>{@code password}: {@code null} is stored as the empty string.</li>
 * </ul>
 *
 * <p>{@link #toString()} leaves the password out.</p>
 *
 * @param host           database host
 * @param port           database port; {@code 0} = engine default
 * @param database       database name
 * @param username       login role / user
 * @param password       password, empty when none is given
 * @param tls            transport security mode
 * @param caCertificate  CA certificate file, or {@code null}
 * @param connectTimeout connect timeout
 * @param socketTimeout  socket timeout
 */
public record ConnectionSettings(String host,
                                 int port,
                                 String database,
                                 String username,
                                 String password,
                                 Tls tls,
                                 Path caCertificate,
                                 Duration connectTimeout,
                                 Duration socketTimeout)
{
    /**
     * Validates the settings: host, database, username, tls and both
     * timeouts must not be null, and the port must lie in 0..65535; a
     * null password becomes the empty string.
     */
    public ConnectionSettings {
        // Each check throws NullPointerException with the field name as its message; caCertificate
        // is not checked, so it may stay null.
        Objects.requireNonNull(host, "host");
        Objects.requireNonNull(database, "database");
        Objects.requireNonNull(username, "username");
        Objects.requireNonNull(tls, "tls");
        Objects.requireNonNull(connectTimeout, "connectTimeout");
        Objects.requireNonNull(socketTimeout, "socketTimeout");
        // Port 0 passes as "not given", while -1 or 65536 throw.
        if (port < 0 || port > 65535)
            throw new IllegalArgumentException("port out of range: " + port);
        // Reassigning a parameter inside a compact constructor changes the value stored in the
        // field, so password() returns "" rather than null.
        password = (password == null) ? "" : password;
    }

    /** The port to use: the configured one, or the given default when {@code 0}. */
    public int portOr(int defaultPort) {
        // Example: port 0 with portOr(1234) gives 1234; port 6543 gives 6543 whatever default is
        // passed.
        return (port == 0) ? defaultPort : port;
    }

    /**
     * A diagnostic rendering without the password and the timeouts.
     */
    @Override
    public String toString() {
        // Overrides the generated record toString, which would print every component, the password
        // included.
        return "ConnectionSettings[host=" + host + ", port=" + port
                + ", database=" + database + ", username=" + username
                + ", tls=" + tls + ", caCertificate=" + caCertificate + "]";
    }

    /** Transport security modes. */
    public enum Tls {
        DISABLE, REQUIRE, VERIFY_FULL
    }
}
