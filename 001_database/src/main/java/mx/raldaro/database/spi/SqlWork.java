package mx.raldaro.database.spi;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A unit of database work run on a connection.
 *
 * @param <T> the work's result type.
 */
@FunctionalInterface
public interface SqlWork<T> {

    /**
     * Executes the work with the given connection.
     *
     * @param conn the connection.
     * @return the work's result.
     * @throws SQLException on any database failure.
     */
    T run(final Connection conn) throws SQLException;
}
