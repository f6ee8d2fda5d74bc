/*
 * Tests connection details in two ways: by borrowing a connection from the running resource, or by
 * building a one-off data source from the saved settings of a single provider under short
 * timeouts. Both paths hand the open connection to the engine's inspectServer and return its text
 * as an OK result. Failures are logged and turned into a Category: SQL failures go through the
 * engine's classify and then category, and everything else falls to a fixed category. The instance
 * holds only its collaborators and keeps no state between calls, so the tests can run in any
 * order.
 */
package mx.raldaro.database.internal;

import java.nio.file.Path;
import java.sql.SQLException;
import java.time.Duration;
import java.util.List;
import java.util.function.Supplier;

import mx.raldaro.database.spi.ConnectionSettings;
import mx.raldaro.database.spi.DatabaseProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Proves a set of connection details against a real server.
 *
 * <p>It answers two questions: whether the running connection still works
 * ({@link #running()}), and whether the saved configuration reaches a working
 * database ({@link #saved(String)}).
 *
 * <p>The saved-settings test builds its own data source from the available
 * {@link DatabaseProvider}s, borrows one connection and lets the engine
 * inspect it.
 */
public final class ConnectionTester {

    private static final Logger log = LoggerFactory.getLogger(ConnectionTester.class);

    /** The tighter timeouts a saved-settings test runs under. */
    static final Duration TEST_CONNECT = Duration.ofSeconds(5);
    /**
     * Both durations go into the ConnectionSettings that saved builds; the running test never uses
     * them.
     */
    static final Duration TEST_SOCKET = Duration.ofSeconds(15);

    private final DatabaseRuntime runtime;
    private final DatabaseProps props;
    private final Supplier<List<DatabaseProvider>> providers;
    private final Path workDir;

    /** What an administrator can be told about the outcome of a test. */
    public enum Category {
        OK,
        INVALID_SETTINGS,
        NO_PROVIDER,
        UNREACHABLE,
        TLS,
        AUTHENTICATION,
        DATABASE_MISSING,
        UNSUPPORTED_SERVER,
        /**
         * Returned only by running, when the runtime reports itself unavailable.
         */
        NOT_AVAILABLE,
        /**
         * The catch-all for failures the engine cannot classify, for settings that cannot be read,
         * and for certificates or data sources that fail to start.
         */
        OTHER
    }

    /**
     * The engine's reading of the server behind a successful test, or the
     * category and detail of a failure; the detail is empty when there is
     * nothing to show.
     */
    public record Result(Category category, String detail) {
    }

    /**
     * @param runtime the running resource, consulted for the first test
     * @param props the stored settings
     * @param providers the possible {@linkplain DatabaseProvider}s
     * @param workDir where a saved configuration's CA certificate is written
     */
    public ConnectionTester(DatabaseRuntime runtime, DatabaseProps props,
                            Supplier<List<DatabaseProvider>> providers, Path workDir) {
        this.runtime = runtime;
        this.props = props;
        this.providers = providers;
        this.workDir = workDir;
    }

    /** The supported provider ids, each once. */
    public List<String> testable() {
        // The ids are deduplicated, so two supported providers that share an id are listed once
        // here, even though saved refuses that id as ambiguous.
        return ProviderChoice.supported(providers.get()).stream()
                .map(DatabaseProvider::id).distinct().toList();
    }

    /** Borrows one connection from the running resource and lets the engine inspect it. */
    public Result running() {
        // Borrowing is skipped entirely in this case, and the runtime's health detail becomes the
        // result's detail.
        if (!runtime.available()) {
            return new Result(Category.NOT_AVAILABLE, runtime.health().detail());
        }
        // Try-with-resources closes the borrowed connection whether inspection returns or throws.
        try (var c = runtime.borrow()) {
            return new Result(Category.OK, runtime.engine().inspectServer(c));
        } catch (SQLException | RuntimeException e) {
            log.warn("database: running-connection test failed: {}",
                    DatabaseRuntime.describe(e));
            // Only an SQLException is classified by the engine; any RuntimeException counts as
            // UNREACHABLE. The detail stays empty, so the failure text appears only in the log.
            return new Result(e instanceof SQLException sql
                    ? category(runtime.engine().classify(sql)) : Category.UNREACHABLE, "");
        }
    }

    /**
     * Proves the saved configuration against the chosen provider: the host,
     * the database, the credentials and the certificate attached for them.
     */
    public Result saved(String product) {
        var supported = ProviderChoice.supported(providers.get());
        var matching = supported.stream().filter(p -> p.id().equals(product)).toList();
        // A null product matches no provider, and String.valueOf keeps the detail call from
        // receiving null.
        if (matching.size() != 1) {
            // No choice at all and an ambiguous one are the same refusal.
            return new Result(Category.NO_PROVIDER, ProviderChoice.plugin(String.valueOf(product)));
        }

        DatabaseConfig config;
        try {
            config = ProviderChoice.saved(props, matching.get(0)).config();
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException from reading the settings is shown to the administrator
            // with its message, as invalid settings.
            return new Result(Category.INVALID_SETTINGS, e.getMessage());
        } catch (RuntimeException e) {
            // Only the exception's class name is logged here, not its message.
            log.warn("database: the saved settings of {} could not be read ({})",
                    ProviderChoice.plugin(product), e.getClass().getSimpleName());
            return new Result(Category.OTHER, "");
        }
        // The engine is resolved before the try so that the SQLException branch can classify with
        // it.
        var engine = DatabaseRuntime.engineFor(config.provider());
        try {
            var ca = DatabaseRuntime.writeCa(workDir, config.caCertificate());
            var source = matching.get(0).dataSource(new ConnectionSettings(config.host(),
                    config.port(), config.database(), config.username(), config.password(),
                    config.tls(), ca, TEST_CONNECT, TEST_SOCKET));
            try (var c = source.getConnection()) {
                return new Result(Category.OK, engine.inspectServer(c));
            }
        } catch (SQLException e) {
            log.warn("database: saved-settings test against {} failed: {}", config,
                    DatabaseRuntime.describe(e));
            // Only an unsupported-server failure passes its message on as detail; every other
            // category has an empty detail.
            return new Result(category(engine.classify(e)),
                    e instanceof UnsupportedServerException ? e.getMessage() : "");
        } catch (Exception e) {
            // A certificate or data source that could not even start.
            log.warn("database: saved-settings test against {} failed: {}", config,
                    DatabaseRuntime.describe(e));
            return new Result(Category.OTHER, "");
        }
    }

    /**
     * Each engine failure maps to the category of the same name, and any other constant falls to
     * OTHER.
     */
    private static Category category(Engine.ConnectFailure failure) {
        return switch (failure) {
            case UNREACHABLE -> Category.UNREACHABLE;
            case TLS -> Category.TLS;
            case AUTHENTICATION -> Category.AUTHENTICATION;
            case DATABASE_MISSING -> Category.DATABASE_MISSING;
            case UNSUPPORTED_SERVER -> Category.UNSUPPORTED_SERVER;
            default -> Category.OTHER;
        };
    }
}
