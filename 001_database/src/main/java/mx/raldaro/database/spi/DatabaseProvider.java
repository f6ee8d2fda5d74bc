/*
 * Defines the contract for a database engine plug-in: a provider names itself and its driver, and
 * it turns ConnectionSettings into a DataSource. A provider that keeps no stored settings inherits
 * both lookups, which return empty.
 */
package mx.raldaro.database.spi;

import java.util.Optional;

import javax.sql.DataSource;

/**
 * The pluggable contract of the database engine: how to turn connection
 * settings into a {@link DataSource}, and the identity of the engine
 * behind it.
 */
public interface DatabaseProvider {

    /** The engine's identity. */
    String id();

    /** The driver version. */
    String driverVersion();

    /**
     * Builds the {@link DataSource} for the given settings.
     */
    DataSource dataSource(ConnectionSettings settings);

    /**
     * The settings the database is currently running on; empty by default.
     */
    default Optional<ProviderSettings> runningSettings() {
        // Returns an empty Optional rather than null, so callers need no null check.
        return Optional.empty();
    }

    /**
     * The most recently saved settings; empty by default.
     */
    default Optional<ProviderSettings> savedSettings() {
        return Optional.empty();
    }
}
