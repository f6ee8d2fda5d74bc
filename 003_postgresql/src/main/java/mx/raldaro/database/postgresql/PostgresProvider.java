package mx.raldaro.database.postgresql;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import javax.sql.DataSource;

import mx.raldaro.database.spi.ConnectionSettings;
import mx.raldaro.database.spi.DatabaseProvider;
import mx.raldaro.database.spi.ProviderSettings;

import org.postgresql.ds.PGSimpleDataSource;

/**
 * {@link DatabaseProvider} for PostgreSQL ({@code pgjdbc}): libpq {@code sslmode} (see {@link #dataSource
 * dataSource} for the enforcement mechanics), the {@code tcpKeepAlive} wire option plus connect, login and
 * socket timeouts on the driver.
 * 
 * <h2>Regions</h2>
 * 
 * <p>Two settings regions are exposed (see the SPI's {@link ProviderSettings}): the <b>running</b> region and
 * the <b>saved</b> region, each read from its supplier on every {@link #runningSettings()} and
 * {@link #savedSettings()} call. Both are wired by {@link PostgresProviderConfig}; standalone construction
 * (the {@link #PostgresProvider()} no-arg below) supplies no settings.
 * 
 * <h2>Enforcement mechanics</h2>
 * 
 * <ul>
 * <li>{@code sslmode=disable}: no TLS.</li>
 * <li>{@code sslmode=require} uses {@code NonValidatingFactory}, which accepts any certificate: the connection
 *   is encrypted but the server is not authenticated.</li>
 * <li>{@code sslmode=verify-full} uses {@code LibPQFactory} with the configured CA certificate as root
 *   certificate, or {@code DefaultJavaSSLFactory} (the JVM trust store) when no CA certificate is set.</li>
 * </ul>
 * 
 * @see ConnectionSettings
 */
public final class PostgresProvider implements DatabaseProvider {

  /** Default PostgreSQL port, applied when the settings leave it unset. */
  static final int DEFAULT_PORT = 5432;

  // Class names of the stock pgjdbc SSL factories.
  static final String NON_VALIDATING = "org.postgresql.ssl.NonValidatingFactory";
  static final String JVM_TRUST = "org.postgresql.ssl.DefaultJavaSSLFactory";
  static final String CA_FILE = "org.postgresql.ssl.LibPQFactory";

  // Sources of the two settings regions (see class docs — "Regions"). Both are read on every
  // runningSettings()/savedSettings() call; the collation is never passed on.
  private final Supplier<ProviderSettings> running;
  private final Supplier<ProviderSettings> saved;

  /** Creates a provider with no settings sources; the running and saved regions will be empty.
   *  Production wiring is {@link PostgresProviderConfig}. */
  public PostgresProvider() {
    this(() -> null, () -> null);
  }

  /**
   * Creates a provider reading its settings regions from the given sources.
   * 
   * @param running running region source — must not be {@code null}
   * @param saved saved region source — must not be {@code null}
   */
  public PostgresProvider(Supplier<ProviderSettings> running, Supplier<ProviderSettings> saved) {
    this.running = Objects.requireNonNull(running, "running");
    this.saved = Objects.requireNonNull(saved, "saved");
  }

  @Override
  public String id() {

    return "postgresql";
  }

  @Override
  public String driverVersion() {

    return "pgjdbc 42.7.10";
  }

  @Override
  public DataSource dataSource(ConnectionSettings s) {

    Objects.requireNonNull(s, "settings");

    var ds = new PGSimpleDataSource();
    // IPv6 literals are wrapped in brackets
    var host = s.host().indexOf(':') >= 0 ? "[" + s.host() + "]" : s.host();

    ds.setServerNames(new String[] { host });
    ds.setPortNumbers(new int[] { s.portOr(DEFAULT_PORT) });
    ds.setDatabaseName(s.database());
    ds.setUser(s.username());
    ds.setPassword(s.password());
    ds.setApplicationName("runway");
    ds.setConnectTimeout(seconds(s.connectTimeout().toSeconds()));
    ds.setLoginTimeout(seconds(s.connectTimeout().toSeconds()));
    ds.setSocketTimeout(seconds(s.socketTimeout().toSeconds()));
    ds.setTcpKeepAlive(true);

    switch (s.tls()) {
    case DISABLE -> ds.setSslMode("disable");

    case REQUIRE -> {
      ds.setSslMode("require");
      ds.setSslfactory(NON_VALIDATING);
    }

    case VERIFY_FULL -> {
      ds.setSslMode("verify-full");
      if (s.caCertificate() != null) {
        ds.setSslfactory(CA_FILE);
        ds.setSslRootCert(s.caCertificate().toAbsolutePath().toString());
      } else {
        ds.setSslfactory(JVM_TRUST);
      }
    }

    default -> throw new IllegalArgumentException("unknown TLS policy " + s.tls());
    }

    return ds;
  }

  /** Clamps a number of seconds to the range 1..Integer.MAX_VALUE. */
  private static int seconds(long s) {

    return (int) Math.max(1, Math.min(Integer.MAX_VALUE, s));
  }

  @Override
  public Optional<ProviderSettings> runningSettings() {

    return Optional.ofNullable(withoutCollation(running.get()));
  }

  @Override
  public Optional<ProviderSettings> savedSettings() {

    return Optional.ofNullable(withoutCollation(saved.get()));
  }

  private static ProviderSettings withoutCollation(ProviderSettings s) {

    return s == null ? null
        : new ProviderSettings(s.host(), s.port(), s.database(), s.username(), s.password(), s.tls(), s.caCertificate(), null);
  }

}
