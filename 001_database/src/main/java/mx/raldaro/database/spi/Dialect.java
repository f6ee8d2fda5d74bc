/*
 * Gathers the SQL differences between engines behind one interface: allocating and reading
 * sequence values, quoting identifiers, and the paging text. Only paging has a default, which
 * checks its arguments and emits limit/offset text. Each dialect must supply the other methods.
 */
package mx.raldaro.database.spi;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The dialect-difference seam: sequence value syntax, identifier quoting,
 * and the paging form.
 */
public interface Dialect {

    /**
     * The dialect's identity.
     *
     * @return the dialect id.
     */
    String id();

    /**
     * The SQL expression that allocates the next value of the named
     * sequence.
     *
     * @param sequence the sequence name.
     * @return a dialect-correct allocating expression.
     */
    String nextValue(String sequence);

    /**
     * Reads the sequence's last allocated value.
     *
     * @param conn     an open connection.
     * @param sequence the sequence name.
     * @return the last allocated value.
     * @throws SQLException on a database failure.
     */
    long lastValue(Connection conn, String sequence) throws SQLException;

    /**
     * Quotes an identifier for interpolation into dialect SQL.
     *
     * @param identifier the bare identifier.
     * @return the quoted form.
     */
    String quote(String identifier);

    /**
     * Paging fragment. Defaults to limit/offset form.
     *
     * @param limit  maximum rows.
     * @param offset rows to skip.
     * @return the paging fragment text.
     */
    default String limitOffset(final int limit, final int offset) {
        // Negative values are rejected before any text is built; zero is allowed, so
        // limitOffset(0, 0) gives "LIMIT 0 OFFSET 0".
        if (limit < 0 || offset < 0) {
            throw new IllegalArgumentException("limit and offset must not be negative");
        }
        // Example: limitOffset(10, 20) returns "LIMIT 10 OFFSET 20" with no leading or trailing
        // space, so the caller adds any separator.
        return "LIMIT " + limit + " OFFSET " + offset;
    }
}
