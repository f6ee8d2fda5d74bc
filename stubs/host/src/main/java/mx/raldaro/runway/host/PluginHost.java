/*
 * Stand-in for the runway platform: loads each installed plug-in into a context of its own, child
 * of the host's, with its own PluginInfo, PluginSettings and PluginSiteFiles. The three parts of
 * this project are on the host's class path; any other plug-in is a jar in <home>/plugins/<id>/
 * whose manifest names its configuration class (Runway-Plugin-Config), loaded by a class loader of
 * its own. The beans a plug-in offers to others (those of an SPI type) are made visible in the host
 * context, and its controllers are mapped. Once all are loaded, every PluginLifecycle is told
 * started(self); on shutdown, stopping().
 */
package mx.raldaro.runway.host;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import mx.raldaro.runway.spi.model.PluginInfo;
import mx.raldaro.runway.spi.service.PluginLifecycle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Controller;
import org.springframework.util.ClassUtils;

/** The installed plug-ins and their contexts. */
@Component
public class PluginHost implements ApplicationListener<ApplicationReadyEvent>, DisposableBean {

    private static final Logger log = LoggerFactory.getLogger(PluginHost.class);

    /** The plug-ins built into the host, by id. */
    static final Map<String, String> BUILT_IN = Map.of(
            "database", "mx.raldaro.database.DatabasePluginConfig",
            "database-mariadb", "mx.raldaro.database.mariadb.MariaDbProviderConfig",
            "database-postgresql", "mx.raldaro.database.postgresql.PostgresProviderConfig");

    /** The manifest attribute naming a plug-in jar's configuration class. */
    static final String CONFIG_ATTRIBUTE = "Runway-Plugin-Config";

    private final HostProps props;
    private final HostSites sites;
    private final Map<String, AnnotationConfigApplicationContext> contexts = new LinkedHashMap<>();
    private final Map<String, PluginInfo> infos = new LinkedHashMap<>();

    public PluginHost(HostProps props, HostSites sites) {
        this.props = props;
        this.sites = sites;
    }

    /** The context of an installed plug-in. */
    public Optional<ConfigurableApplicationContext> context(String pluginId) {
        return Optional.ofNullable(contexts.get(pluginId));
    }

    /** A bean of an installed plug-in. */
    public <T> Optional<T> bean(String pluginId, Class<T> type) {
        return context(pluginId).flatMap(c -> c.getBeanProvider(type).stream().findFirst());
    }

    /** The beans of a type from every plug-in. */
    public <T> List<T> beans(Class<T> type) {
        return contexts.values().stream().flatMap(c -> c.getBeansOfType(type).values().stream()).toList();
    }

    @Override
    public void onApplicationEvent(ApplicationReadyEvent event) {
        for (String id : props.plugins()) {
            try {
                load(event.getApplicationContext(), id.strip());
            } catch (IOException | ReflectiveOperationException | RuntimeException e) {
                log.error("host: plug-in '{}' could not be loaded: {}", id, e.toString());
            }
        }
        contexts.forEach((id, context) -> context.getBeansOfType(PluginLifecycle.class).values()
                .forEach(lifecycle -> lifecycle.started(infos.get(id))));
        log.info("host: plug-ins started: {}", contexts.keySet());
    }

    private void load(ConfigurableApplicationContext host, String id) throws IOException, ReflectiveOperationException {
        Path dir = props.home().resolve("plugins").resolve(id).toAbsolutePath();
        Files.createDirectories(dir);
        ClassLoader loader = host.getClassLoader();
        String config = BUILT_IN.get(id);
        if (config == null) {
            List<Path> jars;
            try (Stream<Path> files = Files.list(dir)) {
                jars = files.filter(p -> p.getFileName().toString().endsWith(".jar")).sorted().toList();
            }
            if (jars.isEmpty()) {
                throw new IOException("no plug-in jar in " + dir);
            }
            try (JarFile jar = new JarFile(jars.get(0).toFile())) {
                config = jar.getManifest() == null ? null
                        : jar.getManifest().getMainAttributes().getValue(CONFIG_ATTRIBUTE);
            }
            if (config == null) {
                throw new IOException(jars.get(0) + " names no " + CONFIG_ATTRIBUTE);
            }
            List<URL> urls = new ArrayList<>();
            for (Path jar : jars) {
                urls.add(jar.toUri().toURL());
            }
            loader = new URLClassLoader("plugin-" + id, urls.toArray(URL[]::new), loader);
        }
        PluginInfo info = new PluginInfo(id, dir);
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.setId("plugin:" + id);
        context.setParent(host);
        context.setEnvironment(host.getEnvironment());
        context.setClassLoader(loader);
        var beans = context.getBeanFactory();
        beans.registerSingleton("pluginInfo", info);
        beans.registerSingleton("pluginSettings", new HostPluginSettings(host.getEnvironment(), props.home(), id));
        beans.registerSingleton("pluginSiteFiles", new HostSiteFiles(sites, id));
        context.register(HostServices.PluginContext.class, ClassUtils.forName(config, loader));
        context.refresh();
        contexts.put(id, context);
        infos.put(id, info);
        // What the plug-in offers to others: its beans of an SPI type.
        var hostBeans = host.getBeanFactory();
        for (String name : context.getBeanDefinitionNames()) {
            Object bean = context.getBean(name);
            if (ClassUtils.getAllInterfacesAsSet(bean).stream().anyMatch(i -> i.getPackageName().contains(".spi"))) {
                hostBeans.registerSingleton(id + ":" + name, bean);
            }
        }
        var mapping = host.getBean("requestMappingHandlerMapping", HostServices.PluginHandlerMapping.class);
        for (String name : context.getBeanNamesForAnnotation(Controller.class)) {
            mapping.register(context.getBean(name));
        }
        log.info("host: loaded plug-in '{}' from {}", id, BUILT_IN.containsKey(id) ? "the host" : dir);
    }

    @Override
    public void destroy() {
        List<String> ids = new ArrayList<>(contexts.keySet());
        java.util.Collections.reverse(ids);
        for (String id : ids) {
            var context = contexts.remove(id);
            try {
                context.getBeansOfType(PluginLifecycle.class).values().forEach(PluginLifecycle::stopping);
            } catch (RuntimeException e) {
                log.warn("host: plug-in '{}' failed to stop: {}", id, e.toString());
            }
            context.close();
        }
    }
}
