/*
 * Describes one managed plugin, and its compact constructor checks that the id, prefix and scripts
 * are non-null and that at least one scope is given. The of factory derives the prefix from the
 * id, so callers never supply it.
 */
package mx.raldaro.database.internal;

import java.util.Objects;
import java.util.Set;

import mx.raldaro.database.spi.Scope;

/**
 * One plugin that asked to be managed.
 *
 * @param pluginId the plugin, by id
 * @param prefix {@link Names#pluginPrefix(String)}, computed once
 * @param scopes the scopes it uses. Non-empty.
 * @param scripts where its schema files are
 */
public record Consumer(String pluginId, String prefix, Set<Scope.Kind> scopes,
                       ScriptSource scripts) {

    public Consumer {
        Objects.requireNonNull(pluginId, "pluginId");
        Objects.requireNonNull(prefix, "prefix");
        // Set.copyOf throws on a null set or a null element and yields an unmodifiable set. The
        // emptiness check below runs on this copy.
        scopes = Set.copyOf(scopes);
        Objects.requireNonNull(scripts, "scripts");
        if (scopes.isEmpty()) {
            throw new IllegalArgumentException("plugin '" + pluginId + "' declares no database scope");
        }
    }

    public static Consumer of(String pluginId, Set<Scope.Kind> scopes,
                              ScriptSource scripts) {
        return new Consumer(pluginId, Names.pluginPrefix(pluginId), scopes, scripts);
    }
}
