package mx.raldaro.database.spi;

/**
 * An access context for one consumer's data, either within one site or
 * app-wide.
 */
public interface Scope {

    /**
     * Which kind of scope this is.
     */
    enum Kind {
        /** A site scope. */
        SITE,

        /** The app scope. */
        APP
    }

    /**
     * @return this scope's kind.
     */
    Kind kind();

    /**
     * @return the site id this scope is bound to.
     */
    String siteId();

    /**
     * Runs the work in a transaction, returning its result.
     *
     * @param work     the work to perform.
     * @param <T>      the work's result type.
     * @return the work's result.
     */
    <T> T transaction(final SqlWork<T> work);

    /**
     * Runs read-only work, returning its result.
     *
     * @param query    the read to perform.
     * @param <T>      the read's result type.
     * @return the read's result.
     */
    <T> T read(final SqlWork<T> query);
}
