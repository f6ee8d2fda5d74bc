/*
 * Signals that the database cannot be reached, with or without an underlying cause.
 */
package mx.raldaro.database.spi;

/**
 * The database cannot be reached.
 */
public class DatabaseUnavailableException extends DatabaseException {

    /** Serial version UID. */
    private static final long serialVersionUID = 1L;

    /** @param message diagnostic detail. */
    public DatabaseUnavailableException(final String message) {
        // Passes null as the cause, so this form records no underlying failure.
        super(message, null);
    }

    /**
     * @param message diagnostic detail.
     * @param cause   the underlying failure.
     */
    public DatabaseUnavailableException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
