/*
 * A checked failure for an unsupported database server; as an SQLException it reaches the same
 * catch blocks as other SQL errors.
 */
package mx.raldaro.database.internal;

import java.sql.SQLException;

/**
 * The configured database server is not supported.
 *
 * It is a {@link SQLException} so it travels like the other
 * failures of the connection's startup steps.
 */
public class UnsupportedServerException extends SQLException {
    private static final long serialVersionUID = 1L;

    /**
     * Only the message is set, so the SQL state stays null and the vendor code zero.
     */
    public UnsupportedServerException(String reason) {
        super(reason);
    }
}
