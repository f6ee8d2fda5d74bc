/*
 * Builds and checks the identifiers an install uses in the database: the namespace, the single
 * application schema, the per-site schemas derived from it, and the table prefix each plugin gets.
 * Every schema name starts with the validated namespace and an underscore, and isOwnSchema,
 * isSiteSchema and requireOwnSchema depend on that when they recognise names. Site ids and plugin
 * ids pass through fold first, so generated names hold only lower-case letters, digits and
 * underscores. All methods are static and keep no state.
 */
package mx.raldaro.database.internal;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

/** Pure-logic naming: site-schema names, plugin table prefixes, and validation for both. */
public final class Names {

    /** The shape of a valid namespace. */
    public static final Pattern NAMESPACE = Pattern.compile("[a-z][a-z0-9]{0,11}");

    /** The longest plugin table prefix, including its {@code __} terminator. */
    public static final int PREFIX_MAX = 24;

    /** Prefixes beginning with this are reserved. */
    public static final String RESERVED_PREFIX = "rw_";

    /**
     * Matches the part after "<namespace>_" in a site schema as siteSchema builds it: "s_", then
     * the folded site id, an underscore and the generation digits.
     */
    private static final Pattern SITE_SCHEMA_TAIL = Pattern.compile("s_[a-z0-9_]+");

    private Names() {
    }

    /** Validates and returns a namespace. */
    public static String namespace(String namespace) {
        // Null fails the same check as a badly shaped value, so callers always get
        // IllegalArgumentException rather than a NullPointerException.
        if (namespace == null || !NAMESPACE.matcher(namespace).matches()) {
            throw new IllegalArgumentException(
                    "the namespace must be a lower-case letter followed by up to 11 lower-case letters or digits: " + namespace);
        }
        return namespace;
    }

    /** The application schema. */
    public static String appSchema(String namespace) {
        return namespace(namespace) + "_app";
    }

    /**
     * A site schema's name: {@code <namespace>_s_<folded site id>_<generation>}, with the site part
     * truncated so the whole name fits within {@code maxIdentifierLength}.
     */
    public static String siteSchema(String namespace, String siteId, long generation, int maxIdentifierLength) {
        Objects.requireNonNull(siteId, "siteId");
        if (siteId.isEmpty()) {
            throw new IllegalArgumentException("empty site id");
        }
        if (generation < 1) {
            throw new IllegalArgumentException("generation must be positive: " + generation);
        }
        String stem = namespace(namespace) + "_s_";
        String suffix = "_" + generation;
        // Example: namespace "acme", generation 3 and a limit of 63 give stem "acme_s_" (7
        // characters), suffix "_3" (2) and a budget of 54 for the site part, so "Main Site"
        // becomes "acme_s_main_site_3".
        int budget = maxIdentifierLength - stem.length() - suffix.length();
        // Only the site part is ever cut, because the namespace and the generation must fit whole.
        // A limit too small for even one site character is therefore an error, not a shortened
        // name.
        if (budget < 1) {
            throw new IllegalArgumentException(
                    "no room for a site name within " + maxIdentifierLength + " characters");
        }
        String sanitized = fold(siteId);
        // Truncation happens after folding, so the budget counts folded characters.
        if (sanitized.length() > budget) {
            sanitized = sanitized.substring(0, budget);
        }
        return stem + sanitized + suffix;
    }

    /** True if {@code schema} is one of this namespace's own schemas, site schemas or the app schema. */
    public static boolean isOwnSchema(String namespace, String schema, int maxIdentifierLength) {
        // Anything longer than the identifier limit cannot be a name this class produced, so it is
        // rejected before any prefix test.
        if (schema == null || schema.length() > maxIdentifierLength) {
            return false;
        }
        // The underscore belongs to the prefix so that namespace "acme" does not claim the schemas
        // of namespace "acme2".
        String prefix = namespace(namespace) + "_";
        if (!schema.startsWith(prefix)) {
            return false;
        }
        String rest = schema.substring(prefix.length());
        return rest.equals("app") || SITE_SCHEMA_TAIL.matcher(rest).matches();
    }

    /** True only for a schema that holds one site's tables. */
    public static boolean isSiteSchema(String namespace, String schema, int maxIdentifierLength) {
        // The app schema also passes isOwnSchema, so it is excluded here by its exact name.
        return isOwnSchema(namespace, schema, maxIdentifierLength) && !schema.equals(appSchema(namespace));
    }

    /** Returns {@code schema} when it is one of this namespace's own, otherwise throws. */
    public static String requireOwnSchema(String namespace, String schema, int maxIdentifierLength) {
        if (isOwnSchema(namespace, schema, maxIdentifierLength)) {
            return schema;
        }
        throw new IllegalStateException("refusing a schema name outside this install's namespace: " + schema);
    }

    /** The fixed table prefix for a plugin: {@code <folded plugin id>__}. */
    public static String pluginPrefix(String pluginId) {
        Objects.requireNonNull(pluginId, "pluginId");
        if (pluginId.isEmpty()) {
            throw new IllegalArgumentException("empty plugin id");
        }
        String folded = fold(pluginId);
        String unhashed = folded + "__";
        // A folded id of up to 22 characters fits together with its "__" terminator and is used as
        // it is.
        if (unhashed.length() <= PREFIX_MAX) {
            return unhashed;
        }
        // Too long: truncate and append a short hash of the original id, keeping the `__` terminator.
        String hash = sha256Hex(pluginId).substring(0, 6);
        // The head keeps 24 - 3 - 6 = 15 characters, leaving room for "_", six hash digits and
        // "__", so a hashed prefix is exactly PREFIX_MAX long. The hash is taken over the original
        // id, so ids that fold or truncate to the same text still differ unless the first six hash
        // digits agree.
        String head = folded.substring(0, PREFIX_MAX - 3 - hash.length());
        return head + "_" + hash + "__";
    }

    /** True when either prefix starts with the other. */
    public static boolean prefixesClash(String a, String b) {
        // Example: plugin ids "blog" and "blog__tags" give prefixes "blog__" and "blog__tags__".
        // The second starts with the first, so a table named for one plugin could be read as
        // belonging to the other.
        return a.startsWith(b) || b.startsWith(a);
    }

    /** True if the prefix begins with the reserved prefix. */
    public static boolean isReservedPrefix(String prefix) {
        return prefix.startsWith(RESERVED_PREFIX);
    }

    /** Lower-cases a value and replaces every character outside a-z and 0-9 with an underscore. */
    static String fold(String value) {
        // Locale.ROOT keeps the result independent of the JVM's default locale. Characters that
        // lower-case to something outside a-z, such as accented letters, then become underscores:
        // "Café-1" gives "caf__1".
        String down = value.toLowerCase(Locale.ROOT);
        StringBuilder folded = new StringBuilder(down.length());
        for (int i = 0; i < down.length(); i++) {
            char c = down.charAt(i);
            folded.append(c >= 'a' && c <= 'z' || c >= '0' && c <= '9' ? c : '_');
        }
        return folded.toString();
    }

    /** SHA-256 of a string's UTF-8 bytes, as lower-case hex. */
    public static String sha256Hex(String value) {
        return sha256Hex(value.getBytes(StandardCharsets.UTF_8));
    }

    /** SHA-256 of arbitrary bytes, as lower-case hex. */
    public static String sha256Hex(byte[] bytes) {
        try {
            // The result is 64 lower-case hex characters, and pluginPrefix uses only the first
            // six.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is missing from this JVM", impossible);
        }
    }
}
