package mx.raldaro.database.spi;

import java.util.Set;

/**
 * The declared contract of a component that calls
 * {@link Databases#of(DatabaseConsumer)}.
 *
 * @see Databases
 */
public interface DatabaseConsumer {

    /**
     * The id of this consumer.
     */
    String pluginId();

    /**
     * The {@link Scope.Kind}s this consumer declares.
     */
    Set<Scope.Kind> scopes();
}
