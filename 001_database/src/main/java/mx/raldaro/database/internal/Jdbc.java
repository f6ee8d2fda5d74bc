/*
 * Runs one plain statement on a connection the caller owns.
 */
package mx.raldaro.database.internal;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/** Statement helpers shared by the migrator, the site schemas and the backup. */
final class Jdbc {

    private Jdbc() {
    }

    /**
     * Runs one statement and closes it, discarding any result; exceptions pass straight to the
     * caller. The SQL must hold only quoted or checked names.
     */
    static void execute(Connection c, String sql) throws SQLException {
        try (Statement s = c.createStatement()) {
            s.execute(sql);
        }
    }
}
