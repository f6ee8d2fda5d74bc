/*
 * Thrown when a scope cannot serve work. It carries a Reason that separates migration failures,
 * schema version conflicts, preparation still in progress and a plugin refusal without parsing the
 * message.
 */
package mx.raldaro.database.spi;

/**
 * A scope cannot be served, typed by {@link Reason}.
 */
public class ScopeNotReadyException extends DatabaseException {

    /** The class of not-ready condition. */
    public enum Reason {
        /** Migration application failed. */
        MIGRATION_FAILED,
        /** An applied migration's checksum does not match. */
        CHECKSUM_MISMATCH,
        /** The schema is newer than the installed version. */
        NEWER_THAN_INSTALLED,
        /** The scope is still being prepared. */
        PREPARING,
        /** The plugin refused. */
        PLUGIN_REFUSED
    }

    /** Serial version UID. */
    private static final long serialVersionUID = 1L;

    /** The not-ready class. */
    private final Reason reason;

    /**
     * @param reason  the not-ready class.
     * @param message diagnostic detail.
     */
    public ScopeNotReadyException(final Reason reason, final String message) {
        // Passes no cause. The reason is stored as given without a null check, so reason() can
        // return null.
        super(message, null);
        this.reason = reason;
    }

    /**
     * @return this not-ready class.
     */
    public Reason reason() {
        return this.reason;
    }
}
