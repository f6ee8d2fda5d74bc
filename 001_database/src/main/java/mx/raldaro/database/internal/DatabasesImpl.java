/*
 * Hands each plugin one PluginDatabaseImpl, keyed by the plugin id its DatabaseConsumer reports.
 * of() is synchronized, so the lookup, the building of the Consumer and the two puts act as one
 * step, and beans and handles are always filled together. registerAll() feeds every collected bean
 * through of() and reports refusals instead of stopping at the first.
 */
package mx.raldaro.database.internal;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

import mx.raldaro.database.spi.DatabaseConsumer;
import mx.raldaro.database.spi.Databases;
import mx.raldaro.database.spi.PluginDatabase;

/**
 * The per-plugin registry of {@link Databases}.
 *
 * <p>Handles and their {@link Consumer}s are cached per plugin id, and each
 * plugin may have only one {@link DatabaseConsumer} bean.
 */
public final class DatabasesImpl implements Databases {

    private final DatabaseCore core;

    /** Turns the calling bean's class and plugin id into that plugin's source. */
    private final BiFunction<Class<?>, String, ScriptSource> locator;

    /** The bean behind each plugin, to tell two plugins apart by their bean. */
    private final Map<String, DatabaseConsumer> beans = new ConcurrentHashMap<>();

    private final Map<String, PluginDatabaseImpl> handles = new ConcurrentHashMap<>();

    /**
     * The registry that finds the jar's scripts.
     *
     * @param core the database service
     */
    public DatabasesImpl(DatabaseCore core) {
        // Uses ConsumerJar::of as the locator.
        this(core, ConsumerJar::of);
    }

    /**
     * The registry with an explicit way to turn a bean's class into that
     * plugin's script source.
     *
     * @param core    the database service
     * @param locator from the bean's class and its plugin id to that source
     */
    public DatabasesImpl(DatabaseCore core,
                         BiFunction<Class<?>, String, ScriptSource> locator) {
        this.core = Objects.requireNonNull(core, "core");
        this.locator = Objects.requireNonNull(locator, "locator");
    }

    /** {@inheritDoc} */
    @Override
    public synchronized PluginDatabase of(DatabaseConsumer me) {
        Objects.requireNonNull(me, "me");
        String pluginId = Objects.requireNonNull(me.pluginId(), "pluginId");

        PluginDatabaseImpl handle = handles.get(pluginId);
        if (handle != null) {
            // Compared by identity: the same bean asking again gets its cached handle, while a
            // different bean claiming the same id is refused.
            if (beans.get(pluginId) != me) {
                throw new IllegalArgumentException("plugin '" + pluginId + "' already has a DatabaseConsumer bean");
            }
            return handle;
        }

        // Both the locator and Consumer.of may throw; nothing is recorded in that case, so a later
        // call for that id can try again.
        ScriptSource source = locator.apply(me.getClass(), pluginId);
        Consumer consumer = Consumer.of(pluginId, me.scopes(), source);

        // Recorded only once the consumer has been built, so a failure above
        // leaves nothing behind.
        handle = new PluginDatabaseImpl(core, consumer);
        beans.put(pluginId, me);
        handles.put(pluginId, handle);

        return handle;
    }

    /** The {@link Consumer}s of every plugin that has asked so far. */
    public List<Consumer> consumers() {
        // Order follows the concurrent map, not the order in which plugins registered.
        return handles.values().stream().map(PluginDatabaseImpl::consumer).toList();
    }

    /**
     * Registers every given bean.
     *
     * <p>A bean that is rejected is reported through the {@code refused}
     * callback, one line per refusal, and the rest are still registered.
     *
     * @param collected every bean that was found
     * @param refused   called with a one-line reason for each refusal
     */
    public void registerAll(Collection<DatabaseConsumer> collected, java.util.function.Consumer<String> refused) {
        for (DatabaseConsumer bean : collected) {
            try {
                // Each bean gets its own try, so one refusal does not stop the rest; refused beans
                // never appear in consumers().
                of(bean);
            } catch (RuntimeException e) {
                // Only runtime exceptions are reported this way; the line is the bean's class name
                // followed by the exception message.
                refused.accept(bean.getClass().getName() + ": " + e.getMessage());
            }
        }
    }
}
