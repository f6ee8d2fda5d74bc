/*
 * Selects which deployed database provider plugin supplies the server connection settings, and
 * validates those settings into a DatabaseConfig. At boot, running() picks the provider from the
 * provider setting, or detects it automatically among the supported plugins, and checks that
 * provider's running settings. Later, saved() checks the same provider again against its saved
 * settings. Both paths go through check(), which puts the plugin id in front of validation errors,
 * and through tooOld(), used when a provider returns no settings object at all. Every failure is
 * an IllegalArgumentException; the NoProviderException subtype marks a missing, duplicated or
 * outdated provider plugin.
 */
package mx.raldaro.database.internal;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import mx.raldaro.database.spi.DatabaseProvider;
import mx.raldaro.database.spi.ProviderSettings;

/**
 * Decides which database the server connects to (database 2.0.0).
 *
 * <p>The server connection settings are not in {@code plugin-settings/database.yml} anymore; a provider
 * plugin keeps them in {@code database-postgresql.yml} or {@code database-mariadb.yml},
 * that are edited from its settings page, and database only keeps the consumption
 * settings there ({@code provider}, pool and timeouts).
 *
 * <p>The decision of which one to use is made in two times. At boot the running settings of the chosen
 * provider plugin are used. Afterwards, the choice is confirmed with the saved settings of that provider.
 */
public final class ProviderChoice {

    /**
     * Choose automatically the only provider plugin that is deployed.
     */
    public static final String AUTO = "auto";

    /**
     * Holds only static methods, so it is never instantiated.
     */
    private ProviderChoice() {}

    /**
     * The chosen provider, along with the coordinates that it announces.
     *
     * @param provider the provider chosen.
     * @param config   the connection settings that it announces and that were validated.
     */
    public record Chosen(DatabaseProvider provider, DatabaseConfig config) {}

    /**
     * Chooses the provider that opens the first connection, while booting.
     *
     * @param props     the consumption settings read from the environment.
     * @param installed the provider plugins already deployed.
     * @return the provider and the connection settings that it reports.
     * @throws NoProviderException      when no usable provider plugin is deployed.
     * @throws IllegalArgumentException when the settings are wrong and must be corrected.
     */
    public static Chosen running(DatabaseProps props, List<DatabaseProvider> installed) {
        // pick runs before any settings are read, so an unknown provider value or a missing plugin
        // is reported ahead of any problem in the server settings.
        DatabaseProvider provider = pick(props.getProvider(), installed);
        String plugin = plugin(provider.id());
        // An empty Optional means the provider exposes no settings at all, and tooOld reports the
        // plugin as outdated. An empty settings object instead means the plugin is current but no
        // server was entered.
        ProviderSettings server = provider.runningSettings()
                .orElseThrow(() -> tooOld(plugin));
        if (server.isEmpty()) {
            // legacyKeys lists server keys that are still in the consumption settings. When any
            // remain, the message names them; for the postgresql provider it points to
            // plugin-settings/database-postgresql.yml.
            List<String> moved = props.legacyKeys();
            if (!moved.isEmpty()) {
                throw new IllegalArgumentException("the server settings moved to the " + plugin + " plugin in "
                        + "database 2.0.0: move " + String.join(", ", moved) + " from "
                        + "plugin-settings/database.yml to plugin-settings/" + plugin + ".yml (or enter them on "
                        + "that plugin's settings page)");
            }
            throw new IllegalArgumentException("no server is set: enter it on the " + plugin
                    + " plugin's settings page");
        }
        // The config comes from check, so any validation error already carries the plugin id in
        // front.
        return new Chosen(provider, check(props, provider, server));
    }

    /**
     * Confirms the provider chosen with the connection settings that it has saved.
     *
     * @param props    the consumption settings read from the environment.
     * @param provider the provider chosen at the moment of booting.
     * @return the provider and its settings, current.
     */
    public static Chosen saved(DatabaseProps props, DatabaseProvider provider) {
        // Unlike running, this path gives no legacy-key hint: an empty saved setting is reported
        // directly, without looking at the consumption settings for old keys.
        String plugin = plugin(provider.id());
        ProviderSettings server = provider.savedSettings()
                .orElseThrow(() -> tooOld(plugin));
        if (server.isEmpty()) {
            throw new IllegalArgumentException("no server is saved in the " + plugin + " plugin's settings");
        }
        return new Chosen(provider, check(props, provider, server));
    }

    /**
     * Keeps, of the provider plugins deployed, only the ones for a supported product.
     *
     * @param installed the provider plugins deployed.
     * @return only those that provide a supported database.
     */
    public static List<DatabaseProvider> supported(List<DatabaseProvider> installed) {
        // Keeps stream order and keeps duplicates, so pick can still tell when two plugins offer
        // the same product id.
        return installed.stream()
                .filter(provider -> DatabaseConfig.PROVIDERS.contains(provider.id()))
                .toList();
    }

    /**
     * The id of the plugin that keeps the connection settings of a product.
     *
     * @param product {@code postgresql} or {@code mariadb}.
     * @return the id of its plugin.
     */
    public static String plugin(String product) {
        // For example, product mariadb gives database-mariadb. The messages in this class use the
        // same id for the settings file, plugin-settings/database-mariadb.yml.
        return "database-" + product;
    }

    private static DatabaseProvider pick(String setting, List<DatabaseProvider> installed) {
        // When DatabaseConfig.trimToNull returns null, the choice falls back to auto. Lowercasing
        // with Locale.ROOT makes PostgreSQL and postgresql match without locale-specific case
        // rules.
        String choice = Optional.ofNullable(DatabaseConfig.trimToNull(setting))
                .orElse(AUTO).toLowerCase(Locale.ROOT);
        // The value is validated before the installed plugins are looked at, so a typo is reported
        // even when plugins are deployed.
        if (!choice.equals(AUTO) && !DatabaseConfig.PROVIDERS.contains(choice)) {
            throw new IllegalArgumentException("unknown provider: " + choice
                    + " (auto, postgresql or mariadb)");
        }
        List<DatabaseProvider> candidates = supported(installed);
        if (choice.equals(AUTO)) {
            // The ordered set counts two plugins for the same product as one product. For example,
            // two postgresql plugins give a set of size 1, so auto resolves to postgresql, and the
            // matching check below then rejects the pair with NoProviderException.
            Set<String> products = new LinkedHashSet<>(candidates.stream()
                    .map(DatabaseProvider::id).toList());
            if (products.isEmpty()) {
                throw new NoProviderException("no provider plugin is installed: install database-postgresql"
                        + " or database-mariadb");
            }
            // When postgresql and mariadb are both deployed, auto cannot decide. This is a plain
            // IllegalArgumentException because an explicit provider value fixes it.
            if (products.size() > 1) {
                throw new IllegalArgumentException("both provider plugins are installed: choose one"
                        + " in the provider setting");
            }
            choice = products.iterator().next();
        }
        // Copied into an effectively final local because the lambda below cannot capture the
        // reassigned choice.
        final String product = choice;
        List<DatabaseProvider> matching = candidates.stream()
                .filter(provider -> provider.id().equals(product)).toList();
        if (matching.isEmpty()) {
            throw new NoProviderException("the provider plugin for '" + product + "' ("
                    + plugin(product) + ") is not installed");
        }
        if (matching.size() > 1) {
            throw new NoProviderException("two provider plugins offer '" + product + "'; remove one");
        }
        return matching.get(0);
    }

    private static DatabaseConfig check(DatabaseProps props, DatabaseProvider provider,
                                        ProviderSettings server) {
        try {
            // Any IllegalArgumentException from DatabaseConfig.from is rethrown with the plugin id
            // in front, for example "database-mariadb settings: ...". Only the message is carried
            // over; the original exception is not attached as the cause.
            return DatabaseConfig.from(props, provider.id(), server);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(plugin(provider.id()) + " settings: " + e.getMessage());
        }
    }

    /**
     * Returned rather than thrown so it can serve as the supplier for orElseThrow. The declared
     * type is the superclass, but the instance is a NoProviderException, so callers can still tell
     * it apart.
     */
    private static IllegalArgumentException tooOld(String plugin) {
        return new NoProviderException("the " + plugin + " plugin is older than 2.0.0 and holds no server"
                + " settings: install " + plugin + " 2.0.0");
    }

    /**
     * No usable provider plugin is available for this product.
     */
    public static final class NoProviderException extends IllegalArgumentException {

        /**
         * The constructor is package-private, so only this package creates the exception, while
         * the public type lets callers elsewhere catch it.
         */
        NoProviderException(String message) {
            super(message);
        }
    }
}
