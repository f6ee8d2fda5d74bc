/*
 * Stand-in for the runway platform: the host's own settings, bound under runway.host.*.
 */
package mx.raldaro.runway.host;

import java.nio.file.Path;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.bind.DefaultValue;

/**
 * @param home    the host's folder: plugins/&lt;id&gt;/, sites/&lt;id&gt;/, plugin-settings/&lt;id&gt;.yml
 * @param plugins the installed plug-ins, by id, in load order
 */
@ConfigurationProperties("runway.host")
public record HostProps(@DefaultValue("home") Path home, @DefaultValue List<String> plugins) {
}
