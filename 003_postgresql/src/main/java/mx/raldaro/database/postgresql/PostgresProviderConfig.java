package mx.raldaro.database.postgresql;

import mx.raldaro.database.spi.ProviderSettings;
import mx.raldaro.database.spi.ProviderSettingsProps;
import mx.raldaro.runway.spi.service.PluginSettings;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Wires the PostgreSQL {@code DatabaseProvider} — the running {@code ProviderSettingsProps} bound to
 * {@code runway.plugin.database-postgresql} and the provider itself, which also reads the saved region.
 */
@Configuration(proxyBeanMethods = false)
public class PostgresProviderConfig {

  /** Running settings for this provider — {@code runway.plugin.database-postgresql.*}. @return the bound settings */
  @Bean
  @ConfigurationProperties("runway.plugin.database-postgresql")
  public ProviderSettingsProps databasePostgresqlSettings() {

    return new ProviderSettingsProps();
  }

  /**
   * This provider, wired with its two region sources: the running region built from
   * {@code runway.plugin.database-postgresql.*} plus the {@code password} app secret, and the saved region read
   * from the saved app settings.
   * 
   * @param server the bound settings; @param settings the plugin settings reader; @return this provider
   */
  @Bean
  public PostgresProvider databasePostgresqlProvider(@Qualifier("databasePostgresqlSettings") ProviderSettingsProps server, PluginSettings settings) {

    return new PostgresProvider(() -> server.toSettings(settings.appSecret("password")), () -> ProviderSettings.read(settings::savedApp));
  }

}
