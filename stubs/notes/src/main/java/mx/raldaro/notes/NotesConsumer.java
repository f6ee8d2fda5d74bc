/*
 * The notes plug-in's declared database use: its id and the scopes it works in.
 */
package mx.raldaro.notes;

import java.util.Set;

import mx.raldaro.database.spi.DatabaseConsumer;
import mx.raldaro.database.spi.Scope;

/** The notes plug-in keeps notes per site and one counter app-wide. */
public class NotesConsumer implements DatabaseConsumer {

    @Override
    public String pluginId() {
        return "notes";
    }

    @Override
    public Set<Scope.Kind> scopes() {
        return Set.of(Scope.Kind.SITE, Scope.Kind.APP);
    }
}
