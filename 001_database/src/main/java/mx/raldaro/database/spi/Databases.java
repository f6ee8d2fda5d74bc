package mx.raldaro.database.spi;

/**
 * The access registry: resolves a declared {@link DatabaseConsumer} to its
 * {@link PluginDatabase}.
 */
public interface Databases {

    /**
     * Resolves the database access for the given consumer.
     *
     * @param consumer the declared consumer.
     * @return the database access bound to the consumer.
     */
    PluginDatabase of(DatabaseConsumer consumer);
}
