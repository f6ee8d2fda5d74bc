/*
 * Stand-in for the runway platform: one plug-in's settings. Secrets come from the host's settings
 * (runway.secrets.<plugin-id>.<key>); saved values from <home>/plugin-settings/<plugin-id>.yml,
 * read again on every call.
 */
package mx.raldaro.runway.host;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import mx.raldaro.runway.spi.service.PluginSettings;

import org.springframework.beans.factory.config.YamlPropertiesFactoryBean;
import org.springframework.core.env.Environment;
import org.springframework.core.io.FileSystemResource;

/** The settings of one plug-in. */
final class HostPluginSettings implements PluginSettings {

    private final Environment environment;
    private final String pluginId;
    private final Path saved;

    HostPluginSettings(Environment environment, Path home, String pluginId) {
        this.environment = environment;
        this.pluginId = pluginId;
        this.saved = home.resolve("plugin-settings").resolve(pluginId + ".yml");
    }

    @Override
    public Optional<String> appSecret(String key) {
        return Optional.ofNullable(environment.getProperty("runway.secrets." + pluginId + "." + key));
    }

    @Override
    public Optional<String> savedApp(String key) {
        if (!Files.isRegularFile(saved)) {
            return Optional.empty();
        }
        YamlPropertiesFactoryBean yaml = new YamlPropertiesFactoryBean();
        yaml.setResources(new FileSystemResource(saved));
        return Optional.ofNullable(yaml.getObject().getProperty(key));
    }
}
