/*
 * Registers the MariaDB provider with Spring together with a properties bean bound from the
 * plugin's configuration prefix. The provider's live settings combine those bound properties with
 * the plugin's "password" app secret, and its saved settings are read through
 * `PluginSettings.savedApp`. Both are passed as lambdas, so they are re-read each time the
 * provider is asked.
 */
package mx.raldaro.database.mariadb;

import mx.raldaro.database.spi.ProviderSettings;
import mx.raldaro.database.spi.ProviderSettingsProps;
import mx.raldaro.runway.spi.service.PluginSettings;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Wires the {@link MariaDbProvider} and binds its plugin settings.
 */
@Configuration(proxyBeanMethods = false)
public class MariaDbProviderConfig {

    /**
     * The server-level settings, bound from {@code runway.plugin.database-mariadb.*}.
     */
    @Bean
    @ConfigurationProperties("runway.plugin.database-mariadb")
    public ProviderSettingsProps databaseMariadbSettings() {

        // Returned empty; Spring fills it from the configuration prefix after creation.
        return new ProviderSettingsProps();
    }

    @Bean
    public MariaDbProvider databaseMariadbProvider(
            @Qualifier("databaseMariadbSettings") ProviderSettingsProps server,
            PluginSettings settings) {

        // The qualifier matches the properties bean by its method name.
        return new MariaDbProvider(
                () -> server.toSettings(settings.appSecret("password")),
                () -> ProviderSettings.read(settings::savedApp));
    }
}
