/*
 * The unchecked base of every failure the database plugin reports to its callers.
 */
package mx.raldaro.database.spi;

/**
 * A database operation could not be carried out.
 */
public class DatabaseException extends RuntimeException {

    /** Serial version UID. */
    private static final long serialVersionUID = 1L;

    /**
     * @param message diagnostic detail.
     * @param cause   the underlying failure, or {@code null}.
     */
    public DatabaseException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
