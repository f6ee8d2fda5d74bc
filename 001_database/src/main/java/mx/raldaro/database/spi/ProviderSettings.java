/*
 * Carries a provider's stored connection settings as raw strings, with no parsing or validation;
 * port and tls stay text. read pulls each field through a caller-supplied accessor keyed by the
 * string constants below, and it maps a null Optional, an empty Optional or a blank value to null.
 * isEmpty then tests whether the identifying fields are absent, and toString hides the secrets so
 * the record can be logged.
 */
package mx.raldaro.database.spi;

import java.util.Optional;
import java.util.function.Function;

/**
 * The connection settings of a {@link DatabaseProvider} as stored strings,
 * built through {@link #read} from a per-key accessor.
 *
 * <p>All fields are the stored strings, {@code null} when unset or blank.</p>
 *
 * @param host          host
 * @param port          port, as text
 * @param database      database name
 * @param username      login role / user
 * @param password      password
 * @param tls           transport security mode
 * @param caCertificate CA certificate file
 * @param collation     collation
 */
public record ProviderSettings(String host,
                               String port,
                               String database,
                               String username,
                               String password,
                               String tls,
                               String caCertificate,
                               String collation)
{
    /** The keys a provider's settings are read by. */
    public static final String HOST  = "host";
    /**
     * These constants are the only keys read passes to the accessor, so an accessor must answer to
     * these exact strings.
     */
    public static final String PORT  = "port";
    public static final String DATABASE  = "database";
    public static final String USERNAME  = "username";
    public static final String PASSWORD  = "password";
    public static final String TLS  = "tls";
    public static final String CA_CERTIFICATE = "caCertificate";
    public static final String COLLATION   = "collation";

    /**
     * Builds the record from per-key stored values, normalizing blanks
     * to {@code null}.
     *
     * @param setting reads a value by its key constant; may return
     *                {@code null}
     * @return the normalized settings.
     */
    public static ProviderSettings read(Function<String, Optional<String>> setting) {
        // Asks the accessor once per key, in component order; a key it cannot answer leaves that
        // component null.
        return new ProviderSettings(
                value(setting, HOST),
                value(setting, PORT),
                value(setting, DATABASE),
                value(setting, USERNAME),
                value(setting, PASSWORD),
                value(setting, TLS),
                value(setting, CA_CERTIFICATE),
                value(setting, COLLATION));
    }

    /** True when no host, database, or username is stored. */
    public boolean isEmpty() {
        // All three must be blank for true, so a record with only a host set is not empty. Port,
        // password and the other fields are ignored, so a record holding just a password counts as
        // empty.
        return blank(host) && blank(database) && blank(username);
    }

    /** Diagnostic render without the password; the CA certificate shows only as set/none. */
    @Override
    public String toString() {
        // Overrides the generated record toString, which would print every component, the password
        // included.
        return "ProviderSettings[host=" + host
                + ", port=" + port
                + ", database=" + database
                + ", username=" + username
                + ", tls=" + tls
                + ", caCertificate=" + (blank(caCertificate) ? "none" : "set")
                + ", collation=" + collation
                + "]";
    }

    private static String value(Function<String, Optional<String>> setting, String field) {
        // The accessor may return null instead of an empty Optional.
        Optional<String> v = setting.apply(field);
        // Example: Optional.of("  ") is blank and becomes null, and Optional.of("db1") stays
        // "db1". A null return is mapped to null before filter is called on it, since calling
        // filter on null would throw.
        return v == null ? null : v.filter(s -> !s.isBlank()).orElse(null);
    }

    private static boolean blank(String s) { return s == null || s.isBlank(); }
}
