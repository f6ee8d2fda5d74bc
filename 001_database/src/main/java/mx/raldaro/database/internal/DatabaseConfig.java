/*
 * Validates the raw plugin properties and the provider-reported settings into one immutable
 * record, refusing bad input with an IllegalArgumentException whose message names the field. The
 * static from method is the entry point: it trims every text value to null first, hands host,
 * port, TLS mode and CA certificate to their own checkers, matches names against fixed patterns,
 * and clamps the numeric tuning values into ranges with defaults. The checkers are package-visible
 * so they can be called on their own, and toString is overridden so the password and certificate
 * never appear in the text form.
 */
package mx.raldaro.database.internal;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.time.Duration;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import mx.raldaro.database.spi.ConnectionSettings;
import mx.raldaro.database.spi.ProviderSettings;

/**
 * The validated, immutable configuration the plugin boots from.
 *
 * <p>Built from the plugin's properties and the provider's settings. The
 * password is carried in memory only ({@link #toString()} omits it).
 *
 * @param provider             {@code postgresql} or {@code mariadb}
 * @param namespace            the instance namespace
 * @param host                 database host or IP literal (IPv6 bare)
 * @param port                 database port, or {@code 0} for the default
 * @param database             database name
 * @param username             database role
 * @param password             plaintext password (memory only, never logged)
 * @param tls                  the TLS mode
 * @param caCertificate        PEM (newline-normalized) or {@code null}
 * @param poolMax              whole-app connection cap
 * @param statementTimeout     the statement timeout
 * @param backupBudgetBytes    the backup size budget
 * @param collation            the MariaDB default collation, validated
 *                             {@code [a-z0-9_]{1,64}}, or {@code null}
 */
public record DatabaseConfig(
        String provider,
        String namespace,
        String host,
        int port,
        String database,
        String username,
        String password,
        ConnectionSettings.Tls tls,
        String caCertificate,
        int poolMax,
        Duration statementTimeout,
        long backupBudgetBytes,
        String collation) {

    /** The two backends this plugin bundles. */
    public static final Set<String> PROVIDERS = Set.of("postgresql", "mariadb");

    /** A DNS label: alphanumerics and interior hyphens, RFC 1123. */
    private static final Pattern LABEL =
            Pattern.compile("[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?");
    private static final Pattern IPV4 =
            Pattern.compile("(25[0-5]|2[0-4][0-9]|1[0-9]{2}|[1-9]?[0-9])(\\."
                    + "(25[0-5]|2[0-4][0-9]|1[0-9]{2}|[1-9]?[0-9])){3}");
    /** A bracket-free IPv6 candidate, validated further with {@link #isIpv6(String)}. */
    private static final Pattern IPV6_CHARS = Pattern.compile("[0-9A-Fa-f:.]{2,45}");
    /** A database name: letters, digits, '_', '$' or '-'. */
    private static final Pattern DATABASE = Pattern.compile("[A-Za-z0-9_$-]{1,63}");
    /** A MariaDB collation name. */
    private static final Pattern COLLATION = Pattern.compile("[a-z0-9_]{1,64}");

    /**
     * Length caps in chars: the username and password are refused beyond these, and the PEM cap is
     * checked on the raw text before line endings are normalized.
     */
    private static final int USERNAME_MAX = 128;
    private static final int PASSWORD_MAX = 1024;
    private static final int PEM_MAX = 64 * 1024;

    /**
     * Bounds for the tuning values; from clamps into them rather than refusing values outside
     * them.
     */
    static final int POOL_MIN = 2;
    static final int POOL_MAX = 200;
    static final int TIMEOUT_MIN_S = 1;
    static final int TIMEOUT_MAX_S = 3600;
    static final int BUDGET_MIN_MIB = 1;
    static final int BUDGET_MAX_MIB = 4096;

    /**
     * Unlike the generated record form, the password, certificate and tuning values are left out.
     */
    @Override
    public String toString() {
        return "DatabaseConfig[" + "provider=" + provider
                + ", namespace=" + namespace
                + ", host=" + host
                + ", port=" + port
                + ", database=" + database
                + ", username=" + username
                + ", tls=" + tls + "]";
    }

    /**
     * Validate the plugin properties and provider settings into a configuration.
     *
     * @throws IllegalArgumentException an invalid value (the message names it)
     */
    public static DatabaseConfig from(
            DatabaseProps props, String provider,
            ProviderSettings server) {
        // Trimmed and lower-cased with Locale.ROOT, so " MariaDB " becomes "mariadb" whatever the
        // default locale's case rules are.
        final var chosen = trimToNull(provider);
        if (chosen == null)
            throw new IllegalArgumentException("no provider is chosen");
        final var name = chosen.toLowerCase(Locale.ROOT);
        if (!PROVIDERS.contains(name))
            throw new IllegalArgumentException("unknown provider: " + name);

        // A blank or absent namespace property falls back to "rw" before it is passed on.
        final var namespace = Names.namespace(
                Optional.ofNullable(trimToNull(props.getNamespace())).orElse("rw"));
        final var host = checkHost(server.host());
        final var port = port(server.port());
        // Trimmed before the pattern match, so surrounding spaces are dropped rather than refused.
        final var database = trimToNull(server.database());
        if (database == null || !DATABASE.matcher(database).matches())
            throw new IllegalArgumentException(
                    "the database name must be 1 to 63 letters, digits, '_', '$' or '-'");
        final var username = trimToNull(server.username());
        if (username == null || username.length() > USERNAME_MAX || hasControl(username))
            throw new IllegalArgumentException(
                    "the username must be 1 to " + USERNAME_MAX
                            + " characters, without control characters");
        // A null password becomes the empty string, so an empty password is accepted while an
        // empty username is not; the password is not trimmed, so spaces in it are kept.
        final var secret = server.password() == null ? "" : server.password();
        if (secret.length() > PASSWORD_MAX || hasControl(secret))
            throw new IllegalArgumentException(
                    "the password is too long or holds control characters");
        final var tls = tls(server.tls());
        // Blank means no CA certificate; otherwise the normalized PEM returned by checkPem
        // replaces the input.
        var ca = trimToNull(server.caCertificate());
        if (ca != null)
            ca = checkPem(ca);
        // The collation is optional but, when given, must be all lower case: "utf8mb4_bin" passes
        // and "UTF8MB4_BIN" is refused.
        var collation = trimToNull(server.collation());
        if (collation != null && !COLLATION.matcher(collation).matches())
            throw new IllegalArgumentException(
                    "the collation must be a MariaDB collation name such as"
                            + " utf8mb4_uca1400_ai_ci");

        // Absent values take the fallback and out-of-range values are pulled to the nearest bound:
        // a pool cap of 500 becomes 200, 1 becomes 2 and null becomes 10.
        final int poolMax = clamp(props.getPoolMax(), 10, POOL_MIN, POOL_MAX);
        final int timeout = clamp(props.getStatementTimeoutSeconds(), 10, TIMEOUT_MIN_S, TIMEOUT_MAX_S);
        final int budget = clamp(props.getBackupBudgetMiB(), 128, BUDGET_MIN_MIB, BUDGET_MAX_MIB);

        // The budget is widened to long before scaling from MiB to bytes: the 4096 MiB cap is
        // 4294967296 bytes, past the int range.
        return new DatabaseConfig(
                name, namespace, host, port, database, username, secret,
                tls, ca, poolMax, Duration.ofSeconds(timeout),
                budget * 1024L * 1024L, collation);
    }

    /**
     * The port the provider reported - blank is {@code 0}, for the default.
     */
    static int port(String value) {
        // Blank means 0 for the default; "0", "70000" and "abc" all end at the same error, and
        // parseInt also accepts a leading sign such as "+5432".
        final var s = trimToNull(value);
        if (s == null)
            return 0;
        try {
            final var port = Integer.parseInt(s);
            if (port >= 1 && port <= 65535)
                return port;
        } catch (NumberFormatException ignored) {
            // fall through to the error message
        }
        throw new IllegalArgumentException(
                "the port must be between 1 and 65535, or blank for the default");
    }

    /** The TLS mode the provider reported - blank is full verification. */
    static ConnectionSettings.Tls tls(String value) {
        final var s = trimToNull(value);
        if (s == null)
            return ConnectionSettings.Tls.VERIFY_FULL;
        // Matched case-insensitively, so "VERIFY-FULL" is accepted, while "verify_full" or
        // "prefer" is refused.
        return switch (s.toLowerCase(Locale.ROOT)) {
            case "disable" -> ConnectionSettings.Tls.DISABLE;
            case "require" -> ConnectionSettings.Tls.REQUIRE;
            case "verify-full" -> ConnectionSettings.Tls.VERIFY_FULL;
            default -> throw new IllegalArgumentException(
                    "tls must be disable, require or verify-full");
        };
    }

    /** Accept an IPv4 literal, an IPv6 literal (bare or bracketed), or a RFC 1123 name. */
    static String checkHost(String value) {
        // Brackets are stripped only when both are present, so "[::1]" becomes "::1" and "[::1"
        // goes on to the IPv6 check with its bracket and fails.
        var host = trimToNull(value);
        if (host == null)
            throw new IllegalArgumentException("no host is set");
        if (host.startsWith("[") && host.endsWith("]"))
            host = host.substring(1, host.length() - 1);
        // Any colon sends the value down the IPv6 path, so a "host:5432" form is refused as an
        // invalid IPv6 address.
        if (host.indexOf(':') >= 0)
            if (IPV6_CHARS.matcher(host).matches() && isIpv6(host))
                return host.toLowerCase(Locale.ROOT);
            else
                throw new IllegalArgumentException("the host is not a valid IPv6 address");
        // IPv4 literals are returned unchanged; names and IPv6 literals are lower-cased below.
        if (IPV4.matcher(host).matches())
            return host;
        // 253 is the longest dotted name allowed; a trailing dot is refused here because it would
        // leave an empty last label.
        if (host.length() > 253 || host.endsWith("."))
            throw new IllegalArgumentException("the host is not a valid host name");
        // The -1 limit keeps empty labels, so "a..b" yields an empty label that the pattern
        // refuses.
        for (var label : host.split("\\.", -1))
            if (!LABEL.matcher(label).matches())
                throw new IllegalArgumentException("the host is not a valid host name");
        // An all-numeric name that is not a valid IPv4 address is refused.
        if (host.chars().allMatch(c -> Character.isDigit(c) || c == '.'))
            throw new IllegalArgumentException("the host is not a valid IPv4 address");
        // Names are lower-cased so that differently cased inputs give the same host string.
        return host.toLowerCase(Locale.ROOT);
    }

    /** Whether the candidate is a well-formed IPv6 literal. */
    private static boolean isIpv6(String s) {
        // More than one "::" is refused, since the elided run of zero groups could not be placed.
        final int doubleColon = s.indexOf("::");
        if (doubleColon >= 0 && s.indexOf("::", doubleColon + 1) >= 0)
            return false;
        // The -1 limit keeps empty parts; those come from "::" or a leading or trailing colon and
        // are skipped without counting as groups.
        final var parts = s.split(":", -1);
        int groups = 0;
        for (int i = 0; i < parts.length; i++) {
            final var p = parts[i];
            if (p.isEmpty())
                continue;
            if (i == parts.length - 1 && p.indexOf('.') >= 0) {
                if (!IPV4.matcher(p).matches())
                    return false;
                groups += 2;
            } else if (p.length() > 4 || !p.chars().allMatch(c -> Character.digit(c, 16) >= 0))
                return false;
            else
                groups++;
        }
        return doubleColon >= 0 ? groups < 8 : groups == 8 && !s.startsWith(":") && !s.endsWith(":");
    }

    /**
     * Checks the certificate as a complete X.509 certificate, not only its
     * PEM heading.
     *
     * @return the PEM, normalized to {@code \n} line endings
     * @throws IllegalArgumentException not a readable certificate, with the reason
     */
    static String checkPem(String pem) {
        if (pem.length() > PEM_MAX)
            throw new IllegalArgumentException("the CA certificate is too large");
        // CRLF is turned into LF and outer whitespace stripped before the marker checks, so a
        // certificate pasted with Windows line endings or trailing blank lines is accepted.
        final var body = pem.replace("\r\n", "\n").strip();
        if (!body.startsWith("-----BEGIN CERTIFICATE-----")
                || !body.endsWith("-----END CERTIFICATE-----"))
            throw new IllegalArgumentException(
                    "the CA certificate must be in PEM form (-----BEGIN CERTIFICATE-----)");
        try {
            // The certificate factory parses every certificate in the text, so a bundle of several
            // PEM blocks passes as long as at least one is read.
            final var certificates = CertificateFactory.getInstance("X.509")
                    .generateCertificates(new ByteArrayInputStream(
                            body.getBytes(StandardCharsets.US_ASCII)));
            // This IllegalArgumentException is thrown inside the try but is not a
            // CertificateException, so it reaches the caller unchanged.
            if (certificates.isEmpty())
                throw new IllegalArgumentException("the CA certificate holds no certificate");
        } catch (CertificateException e) {
            // The parser's own message is not carried into this error.
            throw new IllegalArgumentException(
                    "the CA certificate cannot be read as an X.509 certificate");
        }
        // The stored PEM always ends with exactly one newline.
        return body + "\n";
    }

    /**
     * A null value takes the fallback, then the result is bounded to min and max: clamp(0, 128, 1,
     * 4096) gives 1.
     */
    private static int clamp(Integer value, int fallback, int min, int max) {
        final int v = value == null ? fallback : value;
        return Math.max(min, Math.min(max, v));
    }

    /**
     * ISO control characters are U+0000 to U+001F and U+007F to U+009F, so tabs and line breaks
     * are refused too.
     */
    private static boolean hasControl(String s) {
        return s.chars().anyMatch(Character::isISOControl);
    }

    /**
     * strip removes Unicode whitespace at both ends, and text that is whitespace only becomes
     * null, which callers treat as unset.
     */
    static String trimToNull(String s) {
        if (s == null)
            return null;
        final var t = s.strip();
        return t.isEmpty() ? null : t;
    }
}
